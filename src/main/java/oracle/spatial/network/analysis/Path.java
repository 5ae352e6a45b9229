/*
 * Read-only view of a route as indexed links and nodes, with cost, direction, reversal and
 * appending.
 */
package oracle.spatial.network.analysis;

public interface Path {
  public long getLinkId(int index);

  public long getNodeId(int index);

  public int getDepth();

  public double getCost();

  public Direction getDirection();

  public Path getEquivalentReversePath();

  public Path append(Path subpath);
}
