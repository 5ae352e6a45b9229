/*
 * Response bean for a travelling-salesman request: the visiting order of the points as indexes,
 * one shortest-path response per leg, and an error text for a failed request.
 */
package oracle.spatial.network.ch.rest.models.tsp;

import java.util.List;

import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathResponse;

/**
 * Holds the visiting order of the TSP points and one ShortestPathResponse per leg, or an error.
 */
public class TspResponse {

    private List<ShortestPathResponse> shortestPath;
    /**
     * Indexes into the request's list of points, in the order they are visited.
     */
    private List<Integer> order;
    private String error;

    public List<ShortestPathResponse> getShortestPath() {
        return shortestPath;
    }

    public void setShortestPath(List<ShortestPathResponse> shortestPath) {
        this.shortestPath = shortestPath;
    }

    public List<Integer> getOrder() {
        return order;
    }

    public void setOrder(List<Integer> order) {
        this.order = order;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
