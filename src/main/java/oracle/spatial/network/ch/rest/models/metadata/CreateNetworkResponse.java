package oracle.spatial.network.ch.rest.models.metadata;

/**
 * Carries the message that answers the request.
 */
public class CreateNetworkResponse {

    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
