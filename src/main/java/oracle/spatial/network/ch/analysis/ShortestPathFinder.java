package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.SubPath;

/**
 * Holds a prepared request so that either the path or only its cost can be computed from the same
 * seeds.
 */
interface ShortestPathFinder {
    /**
     * Returns a sub path corresponding to the shortest path request.
     * @throws NetworkAnalysisException
     */
    public SubPath computeShortestPath() throws NetworkAnalysisException;

    /**
     * Return the cost of shortest path.
     * @throws NetworkAnalysisException
     */
    public int computeShortestPathCost() throws NetworkAnalysisException;
}
