/*
 * Read-only view of a node's integer cost and partition id; NodeAttributes adds the matching
 * setters.
 */
package oracle.spatial.network.ch.model;

public interface NodeAttributesReader {
  public int getCost();
  public int getPartition();
  
}
