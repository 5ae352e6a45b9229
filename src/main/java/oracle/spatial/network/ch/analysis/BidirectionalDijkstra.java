/*
 * Bidirectional search whose two halves are Dijkstra searches fixed to FORWARD and BACKWARD,
 * rather than taking the backward direction from an argument. All search logic comes from
 * BidirectionalBfs. The second constructor wraps two prebuilt Dijkstra searches unchanged.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.util.Logger;

class BidirectionalDijkstra extends BidirectionalBfs {
	private static final Logger logger = Logger.getLogger(BidirectionalDijkstra.class.getName());

	public BidirectionalDijkstra(Network network, ShortcutLinkMap shortcutLinkMap, int depthBound, int costBound,
			int searchSpaceBound, int expectedPathDepth) {
		super(new Dijkstra(network, shortcutLinkMap, Direction.FORWARD, depthBound, costBound, searchSpaceBound,
				expectedPathDepth),
				new Dijkstra(network, shortcutLinkMap, Direction.BACKWARD, depthBound, costBound, searchSpaceBound,
						expectedPathDepth),
				costBound);
	}

	public BidirectionalDijkstra(Dijkstra fs, Dijkstra bs, int costBound2) {
		super(fs, bs, costBound2);
	}

}
