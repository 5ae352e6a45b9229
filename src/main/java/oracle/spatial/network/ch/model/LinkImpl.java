/*
 * Holds one network link as four ints: its id, the ids of the nodes it runs from and to, and its
 * cost. The id and the cost can be replaced later through the setters, while the two end node ids
 * stay as the constructor set them.
 */
package oracle.spatial.network.ch.model;

import java.io.Serializable;

/**
 * A link held as its internal id, start and end node ids and integer cost.
 */
public class LinkImpl implements Link, Serializable {

  /**
   * A fixed serial version keeps serialized links readable as long as the field layout stays the
   * same.
   */
  private static final long serialVersionUID = 1L;

  private int linkId;
  private int startNodeId;
  private int endNodeId;
  private int cost;

  public LinkImpl(int linkId, int startNodeId, int endNodeId, int cost) {
    this.linkId = linkId;
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.cost = cost;
  }

  @Override
  public int getLinkId() {
    return linkId;
  }

  @Override
  public void setLinkId(int linkId) {
    this.linkId = linkId;
  }

  @Override
  public int getCost() {
    return cost;
  }

  @Override
  public void setCost(int cost) {
    this.cost = cost;
  }

  @Override
  public int getStartNodeId() {
    return startNodeId;
  }

  @Override
  public int getEndNodeId() {
    return endNodeId;
  }
}
