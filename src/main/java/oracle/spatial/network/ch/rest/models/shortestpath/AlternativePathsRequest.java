/*
 * Carries the inputs of an alternative-paths query. Each endpoint can be given as a single point
 * on the network, as a point set or as a location, alongside k, the cost and similarity limits and
 * a threshold. Every field is a nullable wrapper, so an absent value stays null until it is set.
 * The two boolean flags are read through getters that turn null into a default. Every other getter
 * hands back the raw value, null included, for the caller to check.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.PointOnNet;
import oracle.spatial.network.ch.rest.models.PointOnNets;

public class AlternativePathsRequest {

    /**
     * For given start and end point return k shortest paths with a optional maximum travel cost for each path and each 
     * path must have less similarity than the max_similarity
     */
    private PointOnNet startPoint;
    private PointOnNet endPoint;
    /**
     * Boxed so that an unset flag can be told apart from false; getGeometry and getLogicalPath
     * each apply their own default to null.
     */
    private Boolean geometry;
    private Boolean logicalPath;
    private Integer k;
    private Double maxCost;
    private Double maxSimilarity;
    private Location startLocation;
    private Location endLocation;
    private Double threshold;
    private PointOnNets startPoints;
    private PointOnNets endPoints;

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
     * Short-circuit evaluation keeps booleanValue from running on null, so an unset flag yields
     * false.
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

    /**
     * Takes a primitive, so after any call the flag is non-null and the getters' default no longer
     * applies.
     */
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
     * Returned as the raw Integer: null means k was not given, and nothing here checks that it is
     * positive.
     */
    public Integer getK() {
        return k;
    }

    public void setK(Integer k) {
        this.k = k;
    }

    public Double getMaxCost() {
        return maxCost;
    }

    public void setMaxCost(Double maxCost) {
        this.maxCost = maxCost;
    }

    public Double getMaxSimilarity() {
        return maxSimilarity;
    }

    public void setMaxSimilarity(Double maxSimilarity) {
        this.maxSimilarity = maxSimilarity;
    }

    /**
     * Unlike geometry, an unset logicalPath defaults to true; only an explicit false gives false.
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
