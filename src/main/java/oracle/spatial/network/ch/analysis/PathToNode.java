package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.util.Identifiable;

/** Represents a path to a node, which is an element in the PathToNode priority queue 
 * for finding the shortest path. */
public interface PathToNode extends Identifiable, Comparable {

  /** Returns the link ID of the previous link ID of the path. */
  int getPrevLinkId();

  /** Returns the cost of the shortest path to this node. */
  int getCost();

  /** Returns the previous node on the shortest path. */
  PathToNode getPrevNode();

  /** Returns the depth of the shortest path to this node.
   */
  int getDepth();
}
