/*
 * Builds the response that lists contraction hierarchies networks. setNetworksFromBuiltNetworks
 * turns each ChData into a Network entry, and each Network asks AnalysisEngine for its state once,
 * when it is constructed. An empty input produces an error message instead of a list.
 */
package oracle.spatial.network.ch.rest.models.metadata;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.models.Status;
import oracle.spatial.network.ch.rest.utls.ChData;

public class AvailableNetworksResponse {

    private List<Network> networks;
    private String error;

    public List<Network> getNetworks() {
        return networks;
    }

    public void setNetworks(List<Network> networks) {
        this.networks = networks;
    }

    /**
     * Replaces networks with a new list in input order, and neither reads nor clears error. An
     * empty input sets error and returns, leaving networks as it was. A null input throws at
     * size().
     */
    public void setNetworksFromBuiltNetworks(List<ChData> builtNetworks) {
        if (builtNetworks.size() == 0) {
            error = "No available contraction hierarchies network model.";
            return;
        }
        networks = new ArrayList<>();
        builtNetworks.forEach(n -> {
            Network network = new Network(n.getChName(), n.getNetworkName());
            networks.add(network);
        });
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public static class Network {

        private String chName;
        private String networkName;
        private Status status;

        Network() {
        }

        /**
         * Status is a snapshot taken here from AnalysisEngine, tested in the order loaded, failed,
         * built, and the first true check wins. So a name reported both loaded and failed shows
         * Loaded, and if no check holds the status is Building. Later engine changes are not
         * reflected unless setStatus is called.
         */
        Network(String chName, String networkName) {
            this.chName = chName;
            this.networkName = networkName;

            if (AnalysisEngine.isLoaded(chName)) {
                status = Status.Loaded;
            } else if (AnalysisEngine.isFailed(chName)) {
                status = Status.Failed;
            } else if (AnalysisEngine.isBuilt(chName)) {
                status = Status.ReadyToLoad;
            } else {
                status = Status.Building;
            }
        }

        public String getNetworkName() {
            return networkName;
        }

        public void setNetworkName(String networkName) {
            this.networkName = networkName;
        }

        public String getChName() {
            return chName;
        }

        public void setChName(String chName) {
            this.chName = chName;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

    }
}
