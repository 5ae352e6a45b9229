/*
 * Wraps a list of PointOnNet values; JsonProperty maps the field to the singular key "pointOnNet"
 * instead of its own name.
 */
package oracle.spatial.network.ch.rest.models;

import java.util.List;

import oracle.spatial.util.jsonproc.annotation.JsonProperty;

public class PointOnNets {
    @JsonProperty("pointOnNet")
    private List<PointOnNet> pointOnNets;

    public List<PointOnNet> getPointOnNets() {
        return pointOnNets;
    }

    public void setPointOnNets(List<PointOnNet> pointOnNets) {
        this.pointOnNets = pointOnNets;
    }
}
