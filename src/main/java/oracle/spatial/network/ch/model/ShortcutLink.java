/*
 * A link that replaces two consecutive links joined at a contracted node. It records that node,
 * the two link ids and an original-link count, alongside the id, end nodes and cost kept by
 * LinkImpl.
 */
package oracle.spatial.network.ch.model;

import java.io.Serializable;

public class ShortcutLink extends LinkImpl implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private int contractedNodeId = Integer.MIN_VALUE;
  private int contractedLinkId1 = -1;
  private int contractedLinkId2 = -1;
  
  /**
   * Stored as a byte, which holds values from -128 to 127.
   */
  private byte numOriginalLinks = -1;
  private int firstOriginalLinkId = -1;
  private int lastOriginalLinkId = -1;

  /**
   * Passes the id, end nodes and cost to LinkImpl, and stores the contracted node, both contracted
   * link ids and the original-link count as given.
   */
  public ShortcutLink(int id, int fromNodeId, int toNodeId, int cost, int contractedNodeId, int contractedLinkId1, int contractedLinkId2, byte numOriginalLinks) {
    super(id, fromNodeId, toNodeId, cost);
    this.contractedNodeId = contractedNodeId;
    this.contractedLinkId1 = contractedLinkId1;
    this.contractedLinkId2 = contractedLinkId2;
    this.numOriginalLinks = numOriginalLinks;
    this.firstOriginalLinkId = firstOriginalLinkId;
    this.lastOriginalLinkId = lastOriginalLinkId;
  }
  
  public byte getNumOriginalLinks(){
    return numOriginalLinks;
  }

	public int getContractedNodeId() {
		return contractedNodeId;
	}    

	public int getContractedLinkId1() {
		return contractedLinkId1;
	}

	public int getContractedLinkId2() {
		return contractedLinkId2;
	}
	
	public int getFirstOriginalLinkId() {
		return firstOriginalLinkId;
	}
	
	public int getLastOriginalLinkId(){
		return lastOriginalLinkId;
	}

}
