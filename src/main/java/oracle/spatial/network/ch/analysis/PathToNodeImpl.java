/*
 * Path element holding a fixed path cost; the node, previous link, depth and previous node are
 * handed to AbstractPathToNode.
 */
package oracle.spatial.network.ch.analysis;

/** Implementation of PathToNode */
class PathToNodeImpl extends AbstractPathToNode {

  private int cost;

  PathToNodeImpl(int nodeId, int prevLinkId, int depth, PathToNode prevNode, int cost) {
    super(nodeId, prevLinkId, depth, prevNode);
    this.cost = cost;
  }

  public int getCost() {
    return cost;
  }
}
