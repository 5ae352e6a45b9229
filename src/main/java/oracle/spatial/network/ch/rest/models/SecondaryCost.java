/*
 * Wraps a list of CostType values; JsonProperty maps the field to the key "secondaryCost" instead
 * of its plural name.
 */
package oracle.spatial.network.ch.rest.models;

import java.util.List;

import oracle.spatial.util.jsonproc.annotation.JsonProperty;

public class SecondaryCost {
    @JsonProperty("secondaryCost")
    private List<CostType> secondaryCosts;

    public List<CostType> getSecondaryCosts() {
        return secondaryCosts;
    }

    public void setSecondaryCosts(List<CostType> secondaryCosts) {
        this.secondaryCosts = secondaryCosts;
    }
}
