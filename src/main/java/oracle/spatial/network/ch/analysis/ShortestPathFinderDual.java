/*
 * Answers a shortest path request on a dual network and reports the result on the original one.
 * The constructor turns the start and end points into search endpoint records on the dual network,
 * using the reversed direction for the end points. Both compute methods reuse these same records
 * and the same algorithm. computeShortestPath maps the dual path back into a SubPath of the
 * original network, while computeShortestPathCost returns the algorithm's cost unchanged.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class ShortestPathFinderDual implements ShortestPathFinder {
    private Network originalNetwork;
    private Network myDualNetwork;
    private PointOnNet[] startPoint;
    private PointOnNet[] endPoint;
    private Direction direction;
    private SearchNodeInfo[] myStartSearchNodeInfo;
    private SearchNodeInfo[] myEndSearchNodeInfo;
    private ShortestPathAlgorithm algo;

    public ShortestPathFinderDual(Network originalNetwork,
                                 Network myDualNetwork,
                                 PointOnNet[] startPoint,
                                 PointOnNet[] endPoint,
                                 Direction direction,
                                 ShortestPathAlgorithm algo) {
        this.direction = direction;
        this.startPoint = startPoint;
        this.endPoint = endPoint;

        this.originalNetwork = originalNetwork;
        this.myDualNetwork = myDualNetwork;
      
        this.myStartSearchNodeInfo = AnalysisUtility.addPointsToDualNetwork(startPoint, myDualNetwork, direction);
        this.myEndSearchNodeInfo = AnalysisUtility.addPointsToDualNetwork(endPoint, myDualNetwork, direction.getReverseDirection());
        
        this.algo = algo;
    }

    @Override
    public SubPath computeShortestPath() throws NetworkAnalysisException {
        // The algorithm works on the endpoint records built in the constructor, so its Path refers
        // to the dual network and cannot be returned directly.
        Path dualPath = algo.shortestPath(myStartSearchNodeInfo, myEndSearchNodeInfo);
        return AnalysisUtility.dualPathToSubPath(dualPath, startPoint, endPoint, originalNetwork);
    }

    @Override
    public int computeShortestPathCost() throws NetworkAnalysisException {
        return algo.shortestPathCost(myStartSearchNodeInfo, myEndSearchNodeInfo);
    }
}
