/*
 * Carries a multi-stop route query whose stops can be given three ways: as a list of single
 * network points, a list of point sets, or a list of locations. The getters return these lists as
 * stored, so any of them may be null. Geometry and logicalPath are boxed flags whose getters
 * supply defaults of false and true.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import java.util.List;

import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.PointOnNet;
import oracle.spatial.network.ch.rest.models.PointOnNets;

public class MultiStopShortestPathRequest {

    private List<PointOnNet> waypoint;
    private List<PointOnNets> waypoints;
    private List<Location> location;
    private Boolean geometry;
    private Boolean logicalPath;
    private Double threshold;

    public List<PointOnNet> getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(List<PointOnNet> waypoint) {
        this.waypoint = waypoint;
    }

    /**
     * Null-safe read: an unset flag yields false.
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

    public List<Location> getLocation() {
        return location;
    }

    public void setLocation(List<Location> location) {
        this.location = location;
    }

    /**
     * An unset flag yields true, the opposite default to geometry; setLogicalPath takes a
     * primitive, so once it is called the default is gone.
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

    public List<PointOnNets> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<PointOnNets> waypoints) {
        this.waypoints = waypoints;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }
}
