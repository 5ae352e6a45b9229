/*
 * Holds the list of ShortestPathResponse results for a multi-stop query and an error message
 * string; the getters return each value as stored, or null if it was never set.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import java.util.List;

public class MultiStopShortestPathResponse {

    private List<ShortestPathResponse> shortestPath;
    private String error;

    public List<ShortestPathResponse> getShortestPath() {
        return shortestPath;
    }

    public void setShortestPath(List<ShortestPathResponse> shortestPath) {
        this.shortestPath = shortestPath;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
