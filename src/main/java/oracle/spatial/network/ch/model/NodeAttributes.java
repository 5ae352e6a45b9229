/*
 * Adds setters for the node cost and partition id to the read-only attribute view.
 */
package oracle.spatial.network.ch.model;

public interface NodeAttributes extends NodeAttributesReader {

  public void setCost(int cost);
  
  public void setPartition(int id);
  
}
