/*
 * Wraps one network configuration request in three nullable slots: metadata lookup, network
 * creation and network loading. Callers fill these slots through the setters.
 * NetworkConfigurationResponse holds one matching result slot for each.
 */
package oracle.spatial.network.ch.rest.models;

import oracle.spatial.network.ch.rest.models.metadata.CreateNetworkRequest;
import oracle.spatial.network.ch.rest.models.metadata.LoadNetworkRequest;
import oracle.spatial.network.ch.rest.models.metadata.MetadataRequest;

public class NetworkConfigurationRequest
{
    /**
     * The class checks neither which slots are set nor how many, so whoever reads a request must
     * test each one for null.
     */
    private MetadataRequest metadataRequest;
    private CreateNetworkRequest createNetworkRequest;
    private LoadNetworkRequest loadNetworkRequest;

    public MetadataRequest getMetadataRequest() {
        return metadataRequest;
    }

    public void setMetadataRequest(MetadataRequest metadataRequest) {
        this.metadataRequest = metadataRequest;
    }

    public CreateNetworkRequest getCreateNetworkRequest() {
        return createNetworkRequest;
    }

    public void setCreateNetworkRequest(CreateNetworkRequest createNetworkRequest) {
        this.createNetworkRequest = createNetworkRequest;
    }

    public LoadNetworkRequest getLoadNetworkRequest() {
        return loadNetworkRequest;
    }

    public void setLoadNetworkRequest(LoadNetworkRequest loadNetworkRequest) {
        this.loadNetworkRequest = loadNetworkRequest;
    }
}
