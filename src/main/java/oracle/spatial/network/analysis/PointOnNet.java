/*
 * A network location that is either a node or a point partway along a link. One id field holds the
 * node or link id and isNode tells which, so getNodeId and getLinkId return the same value.
 */
package oracle.spatial.network.analysis;

public class PointOnNet {
  private long id;
  private float percentage;
  private boolean isNode;

  public PointOnNet(long nodeId) {
    this.id = nodeId;
    this.isNode = true;
  }

  public PointOnNet(long linkId, float percentage) {
    this.id = linkId;
    this.percentage = percentage;
    this.isNode = false;
  }

  public boolean isNode() {
    return isNode;
  }

  public boolean isPointOnLink() {
    return !isNode();
  }

  public long getNodeId() {
    return id;
  }

  public long getLinkId() {
    return id;
  }

  public float getPercentage() {
    return percentage;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof PointOnNet)) {
      return false;
    }

    PointOnNet pOn = (PointOnNet) obj;
    if (isNode) {
      return (pOn.isNode && this.id == pOn.id);
    } else {
      return (!pOn.isNode && this.id == pOn.id && this.percentage == pOn.percentage);
    }
  }

  @Override
  public int hashCode() {
    // Node 7 hashes to 7; link 10 at 0.5 gives key 5, since id times percentage is truncated to
    // int.
    long key = isNode ? id : (int) (id * percentage);
    return (int) (key % Integer.MAX_VALUE);
  }

  public String toString() {
    try {
      if (isNode()) {
        return "" + getNodeId();
      } else {
        return "" + getLinkId() + '@' + getPercentage();
      }
    } catch (Exception e) {
    }

    return null;
  }

}
