/*
 * Contract for a route made of node ids and link ids, with a cost and a direction. Paths order by
 * cost, can be reversed, and can have a backward path appended.
 */
package oracle.spatial.network.ch.model;

import oracle.spatial.network.analysis.Direction;

public interface Path extends Comparable<Path> {

  public int getNodeId(int index);

  public int getDepth();

  public int getLinkId(int index);

  public int getCost();

  public Direction getDirection();

  public Path getEquivalentReversePath();

  public Path append(Path backwardPath, int connectorNodeCost);

}
