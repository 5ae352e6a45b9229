package oracle.spatial.network.ch.analysis;

/**
 * One entry per way of reaching a node. prevLinkId and pathToPrevNode chain back toward the
 * source, and subclasses decide the cost.
 */
abstract class AbstractPathToNode implements PathToNode {
  
  /** The destination node. */
  private int nodeId;
  /** The link leading to the destination node. */
  private int prevLinkId;
  /** The path to previous node built so far. */
  private PathToNode pathToPrevNode;
  /** The number of hops to this destination node. */
  private int depth;
  
  /** The next equivalent nodes */
  private PathToNode nextEquivalentNode;

  AbstractPathToNode(int nodeId, int depth, int prevLinkId, PathToNode pathToPrevNode) {
    this.nodeId = nodeId;
    this.depth = depth;
    this.prevLinkId = prevLinkId;
    this.pathToPrevNode = pathToPrevNode;
  }
  
  /**
   * Orders by cost only. A result of 0 means equal cost, not the same node or path.
   */
  public int compareTo(Object o) {
    int thisCost = getCost();
    int otherCost = ((PathToNode) o).getCost();
    return thisCost > otherCost ? 1 : (thisCost < otherCost ? -1 : 0);
  }
  
  public int getId() {
    return nodeId;
  }
  
  /** {@inheritDoc} */
  abstract public int getCost();
  
  /** {@inheritDoc} */
  public int getPrevLinkId() {
    return prevLinkId;
  }
  
  /** {@inheritDoc} */
  public PathToNode getPrevNode() {
    return pathToPrevNode;
  }
  
  /** {@inheritDoc} */
  public int getDepth() {
    return depth;
  }
  
  public PathToNode getNextEquivalentNode() {
    return nextEquivalentNode;
  }
  
  public void setNextEquivalentNode(PathToNode nextEquivalentNode){
    this.nextEquivalentNode = nextEquivalentNode;
  }
  
  /**
   * Entries for the same node share a hash code, while equality stays by identity since equals is
   * not overridden.
   */
  public int hashCode() {
    return nodeId;
  }
}
