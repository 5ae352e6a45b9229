/*
 * Request body carrying only the chName whose metadata is requested.
 */
package oracle.spatial.network.ch.rest.models.metadata;

public class MetadataRequest {

    private String chName;

    public MetadataRequest() {
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

}
