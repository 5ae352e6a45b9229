/*
 * Answers a shortest path request directly on the original network. The constructor converts the
 * start points with the given direction, and the end points with its reverse, into search endpoint
 * records. Both compute methods hand these same records to the algorithm. computeShortestPath
 * wraps the returned Path into a SubPath together with the original points, and
 * computeShortestPathCost returns the algorithm's cost unchanged.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class ShortestPathFinderOriginal implements ShortestPathFinder {
    private Network myOriginalNetwork;
    private PointOnNet[] startPoint;
    private PointOnNet[] endPoint;
    private SearchNodeInfo[] myStartSearchNodeInfo;
    private SearchNodeInfo[] myEndSearchNodeInfo;
    private ShortestPathAlgorithm algo;

    public ShortestPathFinderOriginal(Network myOriginalNetwork,
                                      PointOnNet[] startPoint,
                                      PointOnNet[] endPoint,
                                      Direction direction,
                                      ShortestPathAlgorithm algo) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;

        // Unlike the dual finder, no direction is stored; it is used only here to prepare the
        // endpoint records.
        this.myOriginalNetwork = myOriginalNetwork;
        this.myStartSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(startPoint, myOriginalNetwork, direction);
        this.myEndSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(endPoint, myOriginalNetwork, direction.getReverseDirection());
        this.algo = algo;
    }

    @Override
    public SubPath computeShortestPath() throws NetworkAnalysisException {
        // Path is relative to the original network
        Path path = algo.shortestPath(myStartSearchNodeInfo, myEndSearchNodeInfo);
        return AnalysisUtility.pathToSubPath(path, startPoint, endPoint, myOriginalNetwork);
    }


    @Override
    public int computeShortestPathCost() throws NetworkAnalysisException {
        return algo.shortestPathCost(myStartSearchNodeInfo, myEndSearchNodeInfo);
    }

}
