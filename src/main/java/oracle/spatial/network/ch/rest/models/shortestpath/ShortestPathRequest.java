/*
 * Carries a single shortest-path query, with start and end each given as one network point, as
 * point sets, or as locations, plus a threshold and two output flags. Fields are nullable
 * wrappers, and every getter except the two flag getters returns them unchanged. Callers must
 * therefore handle null for whichever inputs were not supplied. The flag getters map null to a
 * default, false for geometry and true for logicalPath. Because the setters take primitives, a
 * flag once set can never be null again.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.PointOnNet;
import oracle.spatial.network.ch.rest.models.PointOnNets;

public class ShortestPathRequest {

// <editor-fold defaultstate="collapsed" desc="Members">
    /**
     * For given start and end point return the shortest path with displacement 
     * for each start and end point listed as a JSON file.
     */
    private PointOnNet startPoint;
    private PointOnNet endPoint;
    /**
     * Kept as Boolean rather than boolean so an absent value can be detected and defaulted in
     * getGeometry.
     */
    private Boolean geometry;
    private Boolean logicalPath;
    private Location startLocation;
    private Location endLocation;
    private Double threshold;
    private PointOnNets startPoints;
    private PointOnNets endPoints;
// </editor-fold>

    public PointOnNet getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(PointOnNet startPoint) {
        this.startPoint = startPoint;
    }

    public PointOnNet getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(PointOnNet endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Gives the same result as returnGeometry: true only when the flag was set to true.
     */
    public boolean getGeometry() {
        return geometry != null && geometry.booleanValue();
    }

    /**
     * Like getGeometry, this reads an unset flag as false, so callers can test it without a null
     * check.
     */
    public boolean returnGeometry() {
        if (geometry == null) {
            return false;
        }
        return geometry.booleanValue();
    }

    public void setGeometry(boolean geometry) {
        this.geometry = geometry;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * Defaults to true when unset; for example, a request that never calls setLogicalPath reads
     * true here.
     */
    public boolean getLogicalPath() {
        if (logicalPath == null) {
            return true;
        }
        return logicalPath.booleanValue();
    }

    public void setLogicalPath(boolean logicalPath) {
        this.logicalPath = logicalPath;
    }

    public PointOnNets getStartPoints() {
        return startPoints;
    }

    public void setStartPoints(PointOnNets startPoints) {
        this.startPoints = startPoints;
    }

    public PointOnNets getEndPoints() {
        return endPoints;
    }

    public void setEndPoints(PointOnNets endPoints) {
        this.endPoints = endPoints;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }
}
