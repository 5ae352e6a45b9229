/*
 * Contract for a search that takes start and end endpoint descriptions and returns either the
 * cheapest Path between them or just its integer cost, failing with NetworkAnalysisException.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Path;

interface ShortestPathAlgorithm {

    public Path shortestPath(SearchNodeInfo[] startSearchNodeInfo,
                             SearchNodeInfo[] endSearchNodeInfo)
                              throws NetworkAnalysisException;

    public int shortestPathCost(SearchNodeInfo[] startSearchNodeInfo,
                             SearchNodeInfo[] endSearchNodeInfo)
                              throws NetworkAnalysisException;

}
