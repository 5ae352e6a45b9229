/*
 * Computes many-to-many shortest paths or their costs between two groups of point sets on a
 * contraction hierarchy. Construction builds an MTMBidirectionalDijkstra over the hierarchy's
 * network, shortcut link map, direction and cost limit. It then wraps that search in a finder for
 * either the original or the dual network. The two compute methods only delegate to that finder.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class CHMTMShortestPathsFinder {
    private MTMShortestPathsFinder finder;
    private int costBound;

    public CHMTMShortestPathsFinder(ContractionHierarchy ch, 
                                   PointOnNet[][] points1, 
                                   PointOnNet[][] points2,
                                   Direction searchDirection, int maxCost) throws NetworkAccessException {
        initWithOriginalNetwork(ch, points1, points2, searchDirection, maxCost);            
    }

    public CHMTMShortestPathsFinder(Network network, ContractionHierarchy ch, 
                                   PointOnNet[][] points1, 
                                   PointOnNet[][] points2,
                                   Direction searchDirection, int maxCost, boolean isOriginal) throws NetworkAccessException {
        // An isOriginal value of false selects the original-network finder and true selects the
        // dual finder. Both setups build the same search, differing only in the finder wrapped
        // around it.
        if(!isOriginal) {
            initWithOriginalNetwork(ch, points1, points2, searchDirection, maxCost);            
        } else {
            initWithDualNetwork(network, ch, points1, points2, searchDirection, maxCost);            
        }
    }
    
    private void initWithOriginalNetwork(ContractionHierarchy ch, 
                                   PointOnNet[][] points1, 
                                   PointOnNet[][] points2,
                                   Direction searchDirection, int maxCost) {
        Network network = ch.getNetwork();
        MTMBidirectionalDijkstra algo = new MTMBidirectionalDijkstra(network, ch.getShortcutLinkMap(), searchDirection, maxCost);
        // The hierarchy network serves as both the searched network and the one the points are
        // mapped onto.
        finder = new MTMShortestPathsFinderOriginal(network, points1, points2, searchDirection, algo);
    }
    
    private void initWithDualNetwork(Network originalNetwork, ContractionHierarchy ch, 
                                   PointOnNet[][] points1, 
                                   PointOnNet[][] points2,
                                   Direction searchDirection, int maxCost) {
        Network network = ch.getNetwork();
        MTMBidirectionalDijkstra algo = new MTMBidirectionalDijkstra(network, ch.getShortcutLinkMap(), searchDirection, maxCost);
        // The dual finder also receives the caller's originalNetwork alongside the hierarchy
        // network that the search runs on.
        finder = new MTMShortestPathsFinderDual(originalNetwork, network, points1, points2, searchDirection, algo);
    }
    
    public SubPath[][] computeMTMShortestPaths() throws NetworkAnalysisException, NetworkAccessException {
        // Full paths are returned as a two-dimensional array in the layout the wrapped finder
        // produces.
        return finder.computeMTMShortestPaths();
    }
    
    public int[][] computeMTMShortestPathCosts() throws NetworkAnalysisException, NetworkAccessException {
        // Returns costs only, in the same two-dimensional shape as computeMTMShortestPaths.
        return finder.computeMTMShortestPathCosts();
    }

}
