/*
 * Pairs a path cost with the name of its unit. The constructor takes a primitive double, but the
 * boxed field and setter also accept null later.
 */
package oracle.spatial.network.ch.rest.models;

/**
 * One cost of a path together with its unit.
 */
public class CostType {

    private Double cost;
    private String unit;

    public CostType(double cost, String unit) {
        this.cost = cost;
        this.unit = unit;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
