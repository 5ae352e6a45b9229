/*
 * Answers shortest-path queries between source and destination points over two contraction
 * hierarchies. It builds a MultiLayeredBiDijkstra across both layers and wraps it in a
 * ShortestPathFinderOriginal that works on the first hierarchy's network. Both compute methods
 * delegate to that wrapped finder.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class MultiLayeredCHShortestPathFinder implements ShortestPathFinder {

    /**
     * Integer.MAX_VALUE leaves depth, cost and search space effectively unbounded.
     */
    private int depthBound = Integer.MAX_VALUE;
    private int costBound = Integer.MAX_VALUE;
    private int searchSpaceBound = Integer.MAX_VALUE;
    /**
     * Sizes the search queue: 10 * 1000 = 10000 entries.
     */
    private int expectedPathDepth = 1000;

    private ShortestPathFinder finder;

    public MultiLayeredCHShortestPathFinder(ContractionHierarchy ch, ContractionHierarchy ch2, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, PointOnNet[] source, PointOnNet[] destination, Direction direction) throws NetworkAccessException {
        // Field initializers run before this body, so the bounds and queue size are already set
        // when they are read here.
        initWithOriginalNetwork(ch, ch2, nodeIdMap, linkIdMap, source, destination, direction);
    }


    private void initWithOriginalNetwork(ContractionHierarchy ch, ContractionHierarchy ch2, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, PointOnNet[] source, PointOnNet[] destination, Direction direction) {
        // nodeIdMap becomes nodeIdMap2, mapping the second hierarchy's node ordinals to the first
        // hierarchy's ids.
        MultiLayeredBiDijkstra bibfs = new MultiLayeredBiDijkstra(ch.getNetwork(), ch.getShortcutLinkMap(), ch2.getNetwork(), ch2.getShortcutLinkMap(), nodeIdMap, linkIdMap, depthBound, costBound, searchSpaceBound, 10 * expectedPathDepth);
        finder = new ShortestPathFinderOriginal(ch.getNetwork(), source, destination, direction, bibfs);
    }

    private void initWithDualNetwork(Network originalNetwork, ContractionHierarchy ch, PointOnNet[] source, PointOnNet[] destination, Direction direction) {
        // Single-layer alternative: a plain BidirectionalDijkstra on one hierarchy, wrapped in
        // ShortestPathFinderDual together with originalNetwork.
        BidirectionalDijkstra bibfs = new BidirectionalDijkstra(ch.getNetwork(), ch.getShortcutLinkMap(), depthBound, costBound, searchSpaceBound, 10 * expectedPathDepth);
        finder = new ShortestPathFinderDual(originalNetwork, ch.getNetwork(), source, destination, direction, bibfs);
    }


    @Override
    public SubPath computeShortestPath() throws NetworkAnalysisException {
        // The result and any exception come straight from the wrapped finder.
        return finder.computeShortestPath();
    }


    @Override
    public int computeShortestPathCost() throws NetworkAnalysisException {
        return finder.computeShortestPathCost();
    }

}
