/*
 * A bean of two boxed coordinates filled only through setters. Both stay null until set, since
 * there is no constructor that takes values.
 */
package oracle.spatial.network.ch.rest.models;

/**
 * A location given by its coordinates, longitude first.
 */
public class GeoLocation {

    private Double longitude;
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }
}
