/*
 * Holds a node ordering as two inverse int arrays, built in one pass in the constructor:
 * nodeAtLevel maps a level to a node id, and nodeLevel maps a node id back to its level.
 */
package oracle.spatial.network.ch.model;

public class NodeOrder {

  private int[] nodeLevel;
  private int[] nodeAtLevel;

  /**
   * Requires nodeAtLevel to be a permutation of 0..n-1; for example, [2,0,1] gives nodeLevel
   * [1,2,0]. An id at or above the length throws, and a repeated id leaves some entry at 0.
   */
  public NodeOrder(int[] nodeAtLevel) {
    this.nodeAtLevel = nodeAtLevel;
    nodeLevel = new int[nodeAtLevel.length];

    for (int i = 0; i < nodeAtLevel.length; i++) {
      int nodeId = nodeAtLevel[i];
      nodeLevel[nodeId] = i;
    }

  }

  public int getNumNodes() {
    return nodeLevel.length;
  }

  public int getNodeLevel(final int nodeId) {
    return nodeLevel[nodeId];
  }

  public int getNodeAtLevel(final int level) {
    return nodeAtLevel[level];
  }
  
  public int[] getNodeLevels() {
    return nodeLevel;
  }

  public int[] getNodeOrder() {
    return nodeAtLevel;
  }

}
