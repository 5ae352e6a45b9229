/*
 * Finds alternative routes between sets of start and end points on a contraction hierarchy. Each
 * constructor builds a BidirectionalBfs over the hierarchy's network and shortcut link map. That
 * search gets the caller's cost limit and similarity threshold, and a
 * CHAlternativePathsFinderOriginal is wrapped around it. computeAlternativePaths passes straight
 * through to that wrapped finder, so all setup happens at construction time.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

/**
 * Both constructors build a CHAlternativePathsFinderOriginal that searches the hierarchy's own
 * network through a bidirectional Dijkstra in the requested direction.
 */
class CHAlternativePathsFinder implements AlternativePathsFinder {
    /**
     * The depth and search-space bounds are passed as Integer.MAX_VALUE, so only the cost limit
     * and the similarity threshold can restrict the search.
     */
    private int depthBound = Integer.MAX_VALUE;   // not set
    private int maxCost = Integer.MAX_VALUE;   // not set
    private int searchSpaceBound = Integer.MAX_VALUE;
    /**
     * Passed to the search as 10 * 1000 = 10000.
     */
    private int expectedPathDepth = 1000;
    
    private double maxSimilarity = 0.5;
    
    private AlternativePathsFinder finder;
    
    public CHAlternativePathsFinder(ContractionHierarchy ch,
                                    PointOnNet[] startPoints,
                                    PointOnNet[] endPoints,
                                    int goal,
                                    int maxCost,
                                    double maxSimilarity,
                                    Direction searchDirection)
                                      throws NetworkAccessException {
        initWithOriginalNetwork(ch, startPoints, endPoints, goal, maxCost, maxSimilarity, searchDirection);
    }
    
    public CHAlternativePathsFinder(Network network,
                                    ContractionHierarchy ch,
                                    PointOnNet[] startPoints,
                                    PointOnNet[] endPoints,
                                    int goal,
                                    int maxCost,
                                    double maxSimilarity,
                                    Direction searchDirection, 
                                    boolean isOriginal)
                                      throws NetworkAccessException {
        initWithOriginalNetwork(ch, startPoints, endPoints, goal, maxCost, maxSimilarity, searchDirection);
    }
    
    private void initWithOriginalNetwork(ContractionHierarchy ch, PointOnNet[] startPoints, PointOnNet[] endPoints, int goal, int maxCost,
                                         double maxSimilarity, Direction searchDirection) {
        // The same hierarchy network is both searched by the algorithm and handed to the wrapped
        // finder, which attaches the start and end points to it.
        Network network = ch.getNetwork();
        // The maxCost parameter, not the field, is what reaches the search here.
        BidirectionalBfs algo = new BidirectionalBfs(ch.getNetwork(), ch.getShortcutLinkMap(), searchDirection, depthBound, maxCost,
                                                                   searchSpaceBound,
                                                                   10*expectedPathDepth);
        // set max similarity threshold
        algo.setMaxSimilarity(maxSimilarity);
        // goal becomes the wrapped finder's k. The number of paths returned is set by the goals
        // argument of computeAlternativePaths.
        finder = new CHAlternativePathsFinderOriginal(network, startPoints, endPoints, goal, searchDirection, algo);
    }

    @Override
    public SubPath[] computeAlternativePaths(int goals) throws NetworkAnalysisException, NetworkAccessException {
        return finder.computeAlternativePaths(goals);
    }

}
