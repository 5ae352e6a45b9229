/*
 * Runs an alternative-paths algorithm between start and end points that lie on a network. The
 * constructor attaches both point sets to the network as search nodes, the start set in the search
 * direction and the end set in its reverse. computeAlternativePaths then asks the algorithm for
 * paths between those nodes and converts each resulting Path back into a SubPath relative to the
 * original points.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class CHAlternativePathsFinderOriginal implements AlternativePathsFinder {
    private Network myOriginalNetwork;
    private PointOnNet[] startPoints;
    private PointOnNet[] endPoints;
    private int k;
    private SearchNodeInfo[] myStartSearchNodeInfo;
    private SearchNodeInfo[] myEndSearchNodeInfo;
    private AlternativePathsAlgorithm algo;
    
    public CHAlternativePathsFinderOriginal(Network network,
                                            PointOnNet[] startPoints,
                                            PointOnNet[] endPoints,
                                            int k,
                                            Direction searchDirection,
                                            AlternativePathsAlgorithm algo) {
        this.startPoints = startPoints;
        this.endPoints = endPoints;
        this.k = k;
        this.myOriginalNetwork = network;
        this.myStartSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(startPoints, myOriginalNetwork, searchDirection);
        // The end points use the reversed direction because the search grows backward from them.
        this.myEndSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(endPoints, myOriginalNetwork, searchDirection.getReverseDirection());
        this.algo = algo;
    }
    
    @Override
    public SubPath[] computeAlternativePaths(int goals) throws NetworkAnalysisException {
        // goals is handed to the algorithm unchanged. Only its result length decides how many
        // SubPaths come back.
        Path[] paths = algo.alternativePaths(myStartSearchNodeInfo, myEndSearchNodeInfo, goals);
        
        SubPath[] result = new SubPath[paths.length];
        for(int i = 0; i < paths.length; i++) {
            // Output order follows the algorithm's path order, one SubPath per Path.
            result[i] = AnalysisUtility.pathToSubPath(paths[i], startPoints, endPoints, myOriginalNetwork);
        }
        return result;
    }
}
