/*
 * Cursor-style contract that yields node ids with their costs and can be positioned at one node id
 * or over an id range.
 */
package oracle.spatial.network.ch.model;

public interface NodeIterator {

  public boolean next();

  public int getNodeId();

  public int getCost();

  public void setNodeId(int nodeId);
  
  public void setNodeIdRange(int fromNodeId, int toNodeId);

}
