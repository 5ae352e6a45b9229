/*
 * Request body naming by chName the network to load, with flags for turn restrictions and
 * partition use. The flags are primitive booleans, so each reads as false when not set.
 */
package oracle.spatial.network.ch.rest.models.metadata;

public class LoadNetworkRequest {

    private String chName;
    private boolean considerTurnRestrictions;
    private boolean usePartition;

    public boolean isConsiderTurnRestrictions() {
        return considerTurnRestrictions;
    }

    public void setConsiderTurnRestrictions(boolean considerTurnRestrictions) {
        this.considerTurnRestrictions = considerTurnRestrictions;
    }

    public boolean isUsePartition() {
        return usePartition;
    }

    public void setUsePartition(boolean usePartition) {
        this.usePartition = usePartition;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

}
