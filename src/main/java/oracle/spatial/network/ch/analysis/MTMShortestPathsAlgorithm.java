/*
 * Contract for many-to-many searches. Each argument holds one group of search node infos per
 * source or target, and each returned matrix is indexed [source group][target group].
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Path;

interface MTMShortestPathsAlgorithm
{
    public int[][] manyToManyShortestPathCosts(SearchNodeInfo[][] sourceInfos, SearchNodeInfo[][] targetInfos)
        throws NetworkAnalysisException, NetworkAccessException;

    public Path [][] manyToManyShortestPaths(SearchNodeInfo[][] sourceInfos, SearchNodeInfo[][] targetInfos)
        throws NetworkAnalysisException, NetworkAccessException;
}
