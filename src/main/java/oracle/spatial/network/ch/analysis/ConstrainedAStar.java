/*
 * Runs the constrained search of ConstrainedBfs with a binary heap as its queue, so the path list
 * whose first path compares lowest is expanded next. Each new path element also carries a
 * heuristic cost that AStar computes from the node's geometry, the end point's geometry and the
 * cost converter.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IdentifiableBinaryHeap;
import oracle.spatial.util.Logger;

class ConstrainedAStar extends ConstrainedBfs {

  private static final Logger logger = Logger.getLogger(ConstrainedAStar.class.getName());

  private GeometryReader nodeGeometryReader;
  private double[] endPointGeometry;
  private InternalExternalCostConverter costConverter;

  public ConstrainedAStar(Network network, ShortcutLinkMap shortcutLinkMap,
      Direction direction, int costBound, int searchSpaceBound,
      int nodeCapacity, int seedCapacity, Constraint constraint,
      GeometryReader nodeGeometryReader, double[] endPointGeometry,
      InternalExternalCostConverter costConverter) {
    // seedCapacity sizes the heap; the bounds and the constraint pass to ConstrainedBfs unchanged.
    super(network, shortcutLinkMap, direction, costBound, searchSpaceBound,
        nodeCapacity, new IdentifiableBinaryHeap(seedCapacity), constraint);
    this.nodeGeometryReader = nodeGeometryReader;
    this.endPointGeometry = endPointGeometry;
    this.costConverter = costConverter;
  }

  @Override
  protected AbstractPathToNode createNextElement(int nextNodeId, int prevLinkId, int depth,
      PathToNode currNode, int currCost) throws NetworkAccessException {

    // Called for start nodes and for each relaxed link, so every queued element has a heuristic;
    // depth + 1 turns a start node's depth of -1 into 0, and a start point's 0 into 1.
    int heuristicCost = AStar.getHeuristicCost(nextNodeId, nodeGeometryReader, endPointGeometry,
        costConverter);
    return new AStar.AStarPathToNodeImpl(nextNodeId, depth + 1, prevLinkId, currNode, currCost,
        heuristicCost);

  }

}
