/*
 * Carries a tour query over a list of stops, given as single network points, point sets, or
 * locations, plus a tour flag string and a threshold. List and string getters return the stored
 * values, or null if unset, and nothing here checks the list sizes or the tour flag's content. The
 * geometry and logicalPath flags are boxed and read through getters that default null to false and
 * true respectively.
 */
package oracle.spatial.network.ch.rest.models.tsp;

import java.util.List;

import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.PointOnNet;
import oracle.spatial.network.ch.rest.models.PointOnNets;

public class TspRequest {

// <editor-fold defaultstate="collapsed" desc="Members">
    private List<PointOnNet> tspPoint;
    private List<Location> tspLocation;
    private List<PointOnNets> tspPoints;
    private Boolean geometry;
    private Boolean logicalPath;
    /**
     * Kept as a free-form string; its accepted values are not checked in this class.
     */
    private String tourFlag;
    private Double threshold;
// </editor-fold>

    public List<PointOnNet> getTspPoint() {
        return tspPoint;
    }

    public void setTspPoint(List<PointOnNet> tspPoint) {
        this.tspPoint = tspPoint;
    }

    /**
     * Null-safe: reads false until setGeometry(true) is called.
     */
    public boolean getGeometry() {
        return geometry != null && geometry.booleanValue();
    }

    /**
     * Like getGeometry, this reads an unset flag as false.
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

    public String getTourFlag() {
        return tourFlag;
    }

    public void setTourFlag(String tourFlag) {
        this.tourFlag = tourFlag;
    }

    public List<Location> getTspLocation() {
        return tspLocation;
    }

    public void setTspLocation(List<Location> tspLocation) {
        this.tspLocation = tspLocation;
    }

    /**
     * Null yields true; only setLogicalPath(false) makes this return false.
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

    public List<PointOnNets> getTspPoints() {
        return tspPoints;
    }

    public void setTspPoints(List<PointOnNets> tspPoints) {
        this.tspPoints = tspPoints;
    }
    
    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }
}
