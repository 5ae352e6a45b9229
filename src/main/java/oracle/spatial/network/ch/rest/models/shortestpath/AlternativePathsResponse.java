/*
 * Wraps a list of ShortestPathResponse entries and an error message string; both fields are plain
 * nullable values with no checks or defaults.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import java.util.List;

public class AlternativePathsResponse {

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
