/*
 * Mutable request bean carrying the parameters of a within-cost polygon query, built around the
 * center points and a cost value. Every field is a boxed type or String that starts as null and
 * stays null until its setter runs. The getters and setters store and return values with no
 * checks, so readers must handle absent values themselves.
 */
package oracle.spatial.network.ch.rest.models.withincost;

import oracle.spatial.network.ch.rest.models.PointOnNets;

public class WithinCostPolygonRequest {
    
    /**
     * Network location the cost is measured from; the setter keeps the reference it is given.
     */
    private PointOnNets centerPoints;
    private Double cost;
    /**
     * Free-form text; no check limits it to particular values here.
     */
    private String direction;
    /**
     * Held as a String rather than a number; any parsing happens wherever it is read.
     */
    private String smoothFactor;
    private Boolean useDb;
    private Double threshold;
    private Boolean usePartition;
    private Integer sampleSize;
    private Double accuracy;
    
    public PointOnNets getCenterPoints() {
        return centerPoints;
    }

    public void setCenterPoints(PointOnNets centerPoints) {
        this.centerPoints = centerPoints;
    }
    
    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }
    
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
    
    public String getSmoothFactor() {
        return smoothFactor;
    }

    public void setSmoothFactor(String smoothFactor) {
        this.smoothFactor = smoothFactor;
    }
    
    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }
    
    public Boolean getUseDb() {
        return useDb;
    }

    public void setUseDb(Boolean useDb) {
        this.useDb = useDb;
    }
    
    public Boolean getUsePartition() {
        return usePartition;
    }

    public void setUsePartition(Boolean usePartition) {
        this.usePartition = usePartition;
    }
    
    public Integer getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(Integer sampleSize) {
        this.sampleSize = sampleSize;
    }
    
    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }
}
