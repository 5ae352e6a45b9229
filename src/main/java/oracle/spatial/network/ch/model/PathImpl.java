/*
 * Concrete path holding parallel node and link id lists, where node i and node i+1 are the ends of
 * link i, so nodeIds has one more entry than linkIds. append grows this path in place by a
 * backward path that starts at its last node. getEquivalentReversePath builds a new path with both
 * lists reversed and the direction flipped.
 */
package oracle.spatial.network.ch.model;

import java.util.Iterator;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.util.Logger;

public class PathImpl implements Path {

  private static final Logger logger = Logger.getLogger(PathImpl.class.getName());

  private Direction direction;

  /**
   * Stored as handed to the constructor, not copied; append mutates these same lists.
   */
  private IntArrayList nodeIds;
  private IntArrayList linkIds;
  private int cost;

  /**
   * Leaves the lists null and the cost zero, for subclasses that set direction and cost through
   * the protected setters.
   */
  protected PathImpl() {
  }

  public PathImpl(Direction direction, IntArrayList nodeIds, IntArrayList linkIds, int cost) {
    this.direction = direction;
    this.nodeIds = nodeIds;
    this.linkIds = linkIds;
    this.cost = cost;
  }

  protected void setDirection(final Direction direction) {
    this.direction = direction;
  }

  protected void setCost(final int cost) {
    this.cost = cost;
  }

  @Override
  public PathImpl append(final Path backwardPath, final int connectorNodeCost) {
    // Adds the backward path's cost plus the cost of the shared connector node where the two
    // halves meet, for example 40 + 25 + 3 = 68.
    cost += backwardPath.getCost() + connectorNodeCost;
    final int depth = backwardPath.getDepth();
    // Node 0 of the backward path is skipped because it is this path's last node. For nodes
    // [7,8,9] and links [a,b], nodes 8 and 9 and links a and b are appended.
    for (int i = 0; i < depth; i++) {
      nodeIds.add(backwardPath.getNodeId(i + 1));
      linkIds.add(backwardPath.getLinkId(i));
    }

    // Returns this same object, so the receiver itself has changed.
    return this;
  }

  @Override
  public int getNodeId(final int index) {
    return nodeIds.get(index);
  }

  @Override
  public int getLinkId(final int index) {
    return linkIds.get(index);
  }

  @Override
  public int getCost() {
    return cost;
  }

  @Override
  public Direction getDirection() {
    return direction;
  }

  @Override
  public int getDepth() {
    // A path built with the protected constructor has no link list and reports depth 0.
    if (linkIds == null) {
      return 0;
    }
    return linkIds.size();
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(direction).append(System.getProperty("line.separator")).append("costs ").append(cost)
        .append(System.getProperty("line.separator")).append("depth ").append(getDepth())
        .append(System.getProperty("line.separator"));
    // Prints each link between its two end nodes, relying on nodeIds having one more entry than
    // linkIds.
    for (int i = 0; i < linkIds.size(); i++) {
      builder.append('[').append(i).append("] ").append(linkIds.get(i)).append(": ").append(nodeIds.get(i))
          .append(" - ").append(nodeIds.get(i + 1)).append(System.getProperty("line.separator"));
    }
    return builder.toString();
  }

  @Override
  public int compareTo(final Path other) {
    // Equal costs return 0, so different routes of equal cost compare as equal.
    if (getCost() < other.getCost()) {
      return -1;
    } else if (getCost() > other.getCost()) {
      return 1;
    }
    return 0;
  }

  private static class ArrayIterable implements Iterable {
    Object[] array;
    int cursor = 0;

    ArrayIterable(final Object[] array) {
      this.array = array;
    }

    @Override
    public Iterator iterator() {
      return new Iterator() {

        @Override
        public boolean hasNext() {
          return cursor < array.length;
        }

        @Override
        public Object next() {
          return array[cursor++];
        }

        @Override
        public void remove() {
          throw new InternalError("remove not supported.");
        }

      };
    }

  }

  @Override
  public PathImpl getEquivalentReversePath() {

    int nodeCt = nodeIds.size();
    int linkCt = linkIds.size();

    IntArrayList reverseNodes = new IntArrayList(nodeCt);
    IntArrayList reverseLinks = new IntArrayList(linkCt);

    for (int i = 0; i < nodeCt; i++) {
      // Fills the lists back to front: nodes [1,2,3] become [3,2,1] and links [a,b] become [b,a],
      // which keeps link i between node i and node i+1.
      reverseNodes.add(i, nodeIds.get(nodeCt - 1 - i));
    }
    for (int i = 0; i < linkCt; i++) {
      reverseLinks.add(linkIds.get(linkCt - 1 - i));
    }

    // The cost is carried over unchanged; only the direction is flipped.
    return new PathImpl(direction.getReverseDirection(), reverseNodes, reverseLinks, cost);

  }

}
