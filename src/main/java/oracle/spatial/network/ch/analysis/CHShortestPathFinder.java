/*
 * Finds a single shortest path, or just its cost, between start and end point sets on a
 * contraction hierarchy. Each setup builds a BidirectionalBfs over the hierarchy's network and
 * shortcut link map and wraps it in either the original-network or the dual-network finder. Both
 * public compute methods forward to that finder, so the choice is fixed at construction.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

/**
 * Picks a shortest path finder for either the original or the dual network. Both share one
 * bidirectional Dijkstra setup over the hierarchy's network.
 */
class CHShortestPathFinder implements ShortestPathFinder {
    /**
     * None of these bounds is changed after construction, so the search runs without depth, cost
     * or search-space limits.
     */
    private int depthBound = Integer.MAX_VALUE;   // not set
    private int costBound = Integer.MAX_VALUE;   // not set
    private int searchSpaceBound = Integer.MAX_VALUE;
    private int expectedPathDepth = 1000;
    
    private ShortestPathFinder finder;
    
    public CHShortestPathFinder(ContractionHierarchy ch, PointOnNet[] startPoints, PointOnNet[] endPoints, Direction searchDirection)
                                                                                                                 throws NetworkAccessException {
        initWithOriginalNetwork(ch, startPoints, endPoints, searchDirection);
    }
    
    public CHShortestPathFinder(Network originalNetwork, ContractionHierarchy ch, PointOnNet[] startPoints, PointOnNet[] endPoints,
                                Direction searchDirection, boolean isOriginal) throws NetworkAccessException {
        // isOriginal false gives the original-network finder and true gives the dual finder, whose
        // setup also needs originalNetwork.
        if(!isOriginal) {
            initWithOriginalNetwork(ch, startPoints, endPoints, searchDirection);
        } else {
            initWithDualNetwork(originalNetwork, ch, startPoints, endPoints, searchDirection);
        }
    }
    
    
    private void initWithOriginalNetwork(ContractionHierarchy ch, PointOnNet[] startPoints, PointOnNet[] endPoints, Direction searchDirection) {
        // The depth, cost and search-space bounds stay at Integer.MAX_VALUE. The last argument is
        // 10 * 1000 = 10000. The search from the start points runs in searchDirection.
        BidirectionalBfs algo = new BidirectionalBfs(ch.getNetwork(), ch.getShortcutLinkMap(), searchDirection, depthBound, costBound,
                                                               searchSpaceBound,
                                                               10*expectedPathDepth);
        // Start and end points are placed on the hierarchy network itself.
        finder = new ShortestPathFinderOriginal(ch.getNetwork(), startPoints, endPoints, searchDirection, algo);
    }
    
    private void initWithDualNetwork(Network originalNetwork, ContractionHierarchy ch, PointOnNet[] startPoints, PointOnNet[] endPoints, Direction searchDirection) {
        // The search is configured exactly as in initWithOriginalNetwork, and only the wrapping
        // finder changes.
        BidirectionalBfs algo = new BidirectionalBfs(ch.getNetwork(), ch.getShortcutLinkMap(), searchDirection, depthBound, costBound,
                                                               searchSpaceBound,
                                                               10*expectedPathDepth);
        // The dual finder gets both the caller's originalNetwork and the hierarchy network.
        finder = new ShortestPathFinderDual(originalNetwork, ch.getNetwork(), startPoints, endPoints, searchDirection, algo);
    }
    

    @Override
    public SubPath computeShortestPath() throws NetworkAnalysisException {
        return finder.computeShortestPath();
    }

    @Override
    public int computeShortestPathCost() throws NetworkAnalysisException {
        return finder.computeShortestPathCost();
    }
}
