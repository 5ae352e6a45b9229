/*
 * Mutable path built from node and link id lists plus a cost and a direction. The lists are kept
 * by reference, so append grows the caller's link list, while getEquivalentReversePath builds
 * fresh lists.
 */
package oracle.spatial.network.analysis;

import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.util.Logger;

public class PathImpl implements Path {
  @SuppressWarnings("unused")
  private static final Logger logger = Logger.getLogger(PathImpl.class.getName());
  private Direction direction;
  private LongArrayList nodeIds;
  private LongArrayList linkIds;
  private double cost;

  protected PathImpl() {
  }

  public PathImpl(Direction direction, LongArrayList nodeIds, LongArrayList linkIds, double cost) {
    this.direction = direction;
    this.nodeIds = nodeIds;
    this.linkIds = linkIds;
    this.cost = cost;
  }

  protected void setDirection(Direction direction) {
    this.direction = direction;
  }

  /**
   * Takes an int, so only whole-number costs can be set this way; the value is stored as a double.
   */
  protected void setCost(int cost) {
    this.cost = cost;
  }

  @Override
  public PathImpl append(Path subPath) {
    // Adds each of subPath's links in order and then adds its cost, changing and returning this
    // same path rather than a copy.
    for (int i = 0; i < subPath.getDepth(); i++) {
      linkIds.add(subPath.getLinkId(i));
    }

    cost += subPath.getCost();

    return this;
  }

  @Override
  public long getNodeId(int index) {
    return nodeIds.get(index);
  }

  @Override
  public long getLinkId(int index) {
    return linkIds.get(index);
  }

  @Override
  public double getCost() {
    return cost;
  }

  @Override
  public Direction getDirection() {
    return direction;
  }

  @Override
  public int getDepth() {
    // A path built with the protected no-argument constructor has null lists and reports depth 0.
    if (linkIds == null)
      return 0;
    else
      return linkIds.size();
  }

  /**
   * Reverses both lists and keeps the same cost. For example, nodes [1,2,3,4] and links [a,b,c]
   * become [4,3,2,1] and [c,b,a].
   */
  @Override
  public PathImpl getEquivalentReversePath() {
    // Needs nodeIds to hold at least depth + 1 entries: for depth 3, the loop reads node indexes
    // 3, 2 and 1, and index 0 is added last.
    int length = linkIds.size();
    LongArrayList reversedNodeIds = new LongArrayList(length + 1);
    LongArrayList reversedLinkIds = new LongArrayList(length);
    for (int i = 0; i < length; i++) {
      reversedNodeIds.add(i, nodeIds.get(length - i));
      reversedLinkIds.add(linkIds.get(length - 1 - i));
    }
    reversedNodeIds.add(nodeIds.get(0));

    return new PathImpl(direction.getReverseDirection(), reversedNodeIds, reversedLinkIds, cost);
  }

  @Override
  public String toString() {
    StringBuilder output = new StringBuilder();
    output.append(direction).append(System.getProperty("line.separator"));
    output.append("costs ").append(cost).append(System.getProperty("line.separator"));
    output.append("depth ").append(getDepth()).append(System.getProperty("line.separator"));
    for (int i = 0; i < getDepth(); i++) {
      output.append('[').append(i).append("] ").append(linkIds.get(i)).append(": ").append(System.getProperty("line.separator"));
    }

    return output.toString();
  }
}
