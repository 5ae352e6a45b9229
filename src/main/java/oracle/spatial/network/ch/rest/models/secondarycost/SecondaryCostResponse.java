/*
 * Holds a list of CostType values and an error message string. Both start null and are read and
 * written only through plain getters and setters, with no checks.
 */
package oracle.spatial.network.ch.rest.models.secondarycost;

import java.util.List;

import oracle.spatial.network.ch.rest.models.CostType;

public class SecondaryCostResponse {

    private String error;
    private List<CostType> secondaryCost;

    public List<CostType> getSecondaryCost() {
        return secondaryCost;
    }

    public void setSecondaryCost(List<CostType> secondaryCost) {
        this.secondaryCost = secondaryCost;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
