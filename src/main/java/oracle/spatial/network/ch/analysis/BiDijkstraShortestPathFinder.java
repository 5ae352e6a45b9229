/*
 * Builds one bidirectional Dijkstra search for a fixed set of source and target points and passes
 * shortest-path queries to a finder that wraps it. The constructors pick the finder: the
 * original-network finder, or the dual finder, which takes both an overlay and an original network
 * while the search itself runs on the original network. Both query methods forward to whichever
 * finder was built.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class BiDijkstraShortestPathFinder {

	private ShortestPathFinder finder;
	/**
	 * The bounds are set to Integer.MAX_VALUE and nothing here changes them, so every search this
	 * class builds receives these values.
	 */
	private int depthBound = Integer.MAX_VALUE;
	private int costBound = Integer.MAX_VALUE;
	private int searchSpaceBound = Integer.MAX_VALUE;
	/**
	 * Passed on multiplied by ten, so each search gets 10 * 1000 = 10000 as its expected path
	 * depth.
	 */
	private int expectedPathDepth = 1000;

	public BiDijkstraShortestPathFinder(Network network, PointOnNet[] sourcePoints, PointOnNet[] targetPoints,
			Direction direction) throws NetworkAccessException {
		initWithOriginalNetwork(network, sourcePoints, targetPoints, direction);
	}

	public BiDijkstraShortestPathFinder(Network overlayNetwork, Network originalNetwork, PointOnNet[] sourcePoints,
			PointOnNet[] targetPoints, Direction direction, boolean isDualNetwork) throws NetworkAccessException {
		// When isDualNetwork is false, the originalNetwork argument is ignored and the overlay is
		// searched as a plain network.
		if (!isDualNetwork) {
			initWithOriginalNetwork(overlayNetwork, sourcePoints, targetPoints, direction);
		} else {
			initWithDualNetwork(overlayNetwork, originalNetwork, sourcePoints, targetPoints, direction);
		}
	}

	private void initWithOriginalNetwork(Network network, PointOnNet[] sourcePoints, PointOnNet[] targetPoints,
			Direction direction) {
		BidirectionalDijkstra bi = new BidirectionalDijkstra(network, null, depthBound, costBound, searchSpaceBound,
				10 * expectedPathDepth);
		finder = new ShortestPathFinderOriginal(network, sourcePoints, targetPoints, direction, bi);
	}

	private void initWithDualNetwork(Network overlayNetwork, Network originalNetwork, PointOnNet[] sourcePoints,
			PointOnNet[] targetPoints, Direction direction) {
		// Even in dual mode the search runs on the original network; only ShortestPathFinderDual
		// receives the overlay.
		BidirectionalDijkstra bi = new BidirectionalDijkstra(originalNetwork, null, depthBound, costBound,
				searchSpaceBound, 10 * expectedPathDepth);
		finder = new ShortestPathFinderDual(overlayNetwork, originalNetwork, sourcePoints, targetPoints, direction, bi);
	}

	public SubPath computeShortestPath() throws NetworkAnalysisException {
		return finder.computeShortestPath();
	}

	public int computeShortestPathCost() throws NetworkAnalysisException {
		return finder.computeShortestPathCost();
	}
}
