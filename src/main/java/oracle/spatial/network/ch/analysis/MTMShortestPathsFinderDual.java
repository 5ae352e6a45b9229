/*
 * Answers many-to-many queries on a dual network and reports the paths against the original
 * network. The constructor converts each start point group into dual-network search infos in the
 * query direction, and each end group in the reverse direction, once, so both compute methods
 * reuse them. The supplied algorithm runs over those groups, and each path it finds is mapped back
 * to a SubPath on the original network together with its matching start and end point groups.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;
import oracle.spatial.network.ch.model.SubPathImpl;
import oracle.spatial.network.util.IntArrayList;

class MTMShortestPathsFinderDual implements MTMShortestPathsFinder
{
    private Network originalNetwork;
    private Network dualNetwork;
    private PointOnNet[][] startPoints;
    private PointOnNet[][] endPoints;
    private Direction direction;
    private SearchNodeInfo[][] myStartNodeIds;
    private SearchNodeInfo[][] myEndNodeIds;
    private MTMShortestPathsAlgorithm algo;

    public MTMShortestPathsFinderDual(Network originalNetwork, Network dualNetwork,
        PointOnNet[][] startPoints, PointOnNet[][] endPoints, Direction direction, MTMShortestPathsAlgorithm algo)
    {
        this.direction = direction;
        this.startPoints = startPoints;
        this.endPoints = endPoints;
        this.originalNetwork = originalNetwork;
        this.dualNetwork = dualNetwork;
        // One infos array per point group at the same index, so matrix cell [i][j] lines up with
        // startPoints[i] and endPoints[j].
        myStartNodeIds = new SearchNodeInfo[startPoints.length][];
        myEndNodeIds = new SearchNodeInfo[endPoints.length][];
        for (int i = 0; i < startPoints.length; i++)
        {
            myStartNodeIds[i] = AnalysisUtility.addPointsToDualNetwork(startPoints[i], dualNetwork, direction);
        }
        for (int i = 0; i < endPoints.length; i++)
        {
            // End groups are converted in the reverse direction because searches from the targets
            // run backward.
            myEndNodeIds[i] = AnalysisUtility.addPointsToDualNetwork(endPoints[i], dualNetwork, direction.getReverseDirection());
        }
        this.algo = algo;
    }

    @Override
    public SubPath[][] computeMTMShortestPaths() 
        throws NetworkAnalysisException, NetworkAccessException
    {
        Path[][] paths = null;
        paths = algo.manyToManyShortestPaths(myStartNodeIds, myEndNodeIds);

        // A null matrix from the algorithm is passed through as null.
        if (paths == null)
            return null;
        SubPath[][] subPaths = new SubPath[paths.length][];
        for (int i = 0; i < paths.length; i++)
        {
            subPaths[i] = new SubPath[paths[i].length];
            for (int j = 0; j < paths[i].length; j++)
            {
                // Cells without a path stay null in the result.
                if (paths[i][j] != null)    
                    subPaths[i][j] = AnalysisUtility.dualPathToSubPath(paths[i][j], 
                        startPoints[i], endPoints[j], originalNetwork);
            }
        }
        
        return subPaths;
    }

    @Override
    public int[][] computeMTMShortestPathCosts()
        throws NetworkAnalysisException, NetworkAccessException
    {
        // Costs are returned as the algorithm computed them on the dual network; they are not
        // mapped back to the original network.
        return algo.manyToManyShortestPathCosts(myStartNodeIds, myEndNodeIds);
    }

    /**
     * Builds a path with one node, no links and zero cost, and wraps it as a SubPath with zero for
     * every remaining argument.
     */
    private SubPath constructSingleNodeSubPath(int nodeId)
    {
        IntArrayList nodeIds = new IntArrayList(1);
        IntArrayList linkIds = new IntArrayList(0);
        nodeIds.add(0, nodeId);
        PathImpl path = new PathImpl(direction, nodeIds, linkIds, 0); 
        return new SubPathImpl(path, 0, 0.0, 0, 0.0, 0);
    }

}
