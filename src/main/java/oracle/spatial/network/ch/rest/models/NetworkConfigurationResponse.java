/*
 * Carries the result of one network configuration request: a nullable slot each for metadata,
 * creation and loading results, matching the three slots of NetworkConfigurationRequest, plus
 * error text. Only setters fill it, and nothing links the slots to one another or to the error.
 */
package oracle.spatial.network.ch.rest.models;

import oracle.spatial.network.ch.rest.models.metadata.CreateNetworkResponse;
import oracle.spatial.network.ch.rest.models.metadata.LoadNetworkResponse;
import oracle.spatial.network.ch.rest.models.metadata.MetadataResponse;

public class NetworkConfigurationResponse
{
    private MetadataResponse metadataResponse;
    private CreateNetworkResponse createNetworkResponse;
    private LoadNetworkResponse loadNetworkResponse;

    /**
     * Error text, held next to the three result slots rather than replacing them.
     */
    private String error;


    public CreateNetworkResponse getCreateNetworkResponse()
    {
        return createNetworkResponse;
    }

    public void setCreateNetworkResponse(CreateNetworkResponse createNetworkResponse)
    {
        this.createNetworkResponse = createNetworkResponse;
    }

    public LoadNetworkResponse getLoadNetworkResponse()
    {
        return loadNetworkResponse;
    }

    public void setLoadNetworkResponse(LoadNetworkResponse loadNetworkResponse)
    {
        this.loadNetworkResponse = loadNetworkResponse;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        // Returns the fixed label "NetworkConfigurationRequest: " and none of the fields. Logging
        // a response this way therefore shows neither its results nor its error.
        StringBuilder sb = new StringBuilder();
        sb.append("NetworkConfigurationRequest: ");

        return sb.toString();
    }

    public MetadataResponse getMetadataResponse() {
        return metadataResponse;
    }

    public void setMetadataResponse(MetadataResponse metadataResponse) {
        this.metadataResponse = metadataResponse;
    }
}
