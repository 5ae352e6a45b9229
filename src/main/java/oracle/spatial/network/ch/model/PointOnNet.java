/*
 * Identifies a location on the network either as a whole node or as a fractional position along a
 * link, with one id field serving both cases. The isNode flag decides how the id is read and how
 * equals and hashCode compare instances.
 */
package oracle.spatial.network.ch.model;

public class PointOnNet {

  private int id;
  private float percentage;
  private boolean isNode;

  public PointOnNet(int nodeId) {
    this.id = nodeId;
    this.isNode = true;
  }

  public PointOnNet(int linkId, float percentage) {
    this.id = linkId;
    this.percentage = percentage;
    this.isNode = false;
  }

  public boolean isNode(){
    return this.isNode;
  }
  
  public boolean isPointOnLink(){
    return !this.isNode();
  }
  
  /**
   * getNodeId and getLinkId return the same field, so check isNode to know which kind of id it is.
   */
  public int getNodeId(){
    return id;
  }	
  
  public int getLinkId(){
    return id;
  }
  
  public float getPercentage(){
    return percentage;
  }

  @Override
  public boolean equals(final Object o){
    if (o == null || !(o instanceof PointOnNet)){
      return false;
    }
    final PointOnNet pon = (PointOnNet)o;
    // A node point never equals a link point with the same id, and link points match only when
    // their float percentages are exactly equal.
    if (isNode){
      return pon.isNode && this.id == pon.id;	
    } else {
      return !pon.isNode && this.id == pon.id && this.percentage == pon.percentage;
    }
  }

  @Override
  public int hashCode() {
    long num;
    if (isNode) {
      num = this.id;
    } else {
      // The hash is id times percentage, truncated: link 10 at 0.55 hashes to 5, and any
      // percentage below 1/id hashes to 0. Equal points still hash alike.
      num = (int) (id * percentage);
    }
    num = num % Integer.MAX_VALUE;
    return (int) num;
  }

  @Override
  public String toString() {
    try {
      return isNode() ? "" + getNodeId() : "" + getLinkId() + '@' + getPercentage();
    } catch (final Exception e) {
      return null;
    }
  }	
	
}
