/*
 * Runs the constrained search of ConstrainedBfs with a binary heap sized by seedCapacity instead
 * of the FIFO queue, so each step expands the path list whose cheapest path compares lowest, with
 * no heuristic added.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IdentifiableBinaryHeap;
import oracle.spatial.util.Logger;

class ConstrainedDijkstra extends ConstrainedBfs {

  private static final Logger logger = Logger.getLogger(ConstrainedDijkstra.class.getName());

  public ConstrainedDijkstra(Network network, ShortcutLinkMap shortcutLinkMap,
      Direction direction, int costBound, int searchSpaceBound,
      int nodeCapacity, int seedCapacity, Constraint constraint) {
    super(network, shortcutLinkMap, direction, costBound, searchSpaceBound,
        nodeCapacity, new IdentifiableBinaryHeap(seedCapacity), constraint);

  }

}
