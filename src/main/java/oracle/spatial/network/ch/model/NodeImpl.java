/*
 * Stores one node's outgoing and incoming link ids in two growable int lists, and its cost and
 * partition in plain fields. Links are appended by default. The BeforeDeletedLinks variants ask
 * the owning DynamicNetwork which ids are deleted and insert the new id at the first deleted one,
 * so live links stay ahead of deleted ones. Deletion removes only the first occurrence of an id,
 * and the move methods are a delete followed by an append.
 */
package oracle.spatial.network.ch.model;

import java.io.Serializable;

import oracle.spatial.network.util.IntArrayList;

public class NodeImpl implements Node, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Owning network; it is consulted only by the BeforeDeletedLinks methods, to test whether a link
   * is deleted.
   */
  private Network network;

  private IntArrayList outgoingLinks;
  private IntArrayList incomingLinks;

  private int cost;
  private int partition;

  public NodeImpl(Network network) {
    this.network = network;
    // Both lists start with capacity 4 and grow as links are added.
    this.incomingLinks = new IntArrayList(4);
    this.outgoingLinks = new IntArrayList(4);
  }

  @Override
  public int getCost() {
    return this.cost;
  }

  @Override
  public void setCost(int cost) {
    this.cost = cost;
  }

  @Override
  public int getPartition() {
    return this.partition;  
  }
  
  @Override
  public void setPartition(int id) {
    this.partition = id;  
  }

  @Override
  public void addOutgoingLink(final int linkId) {
    this.outgoingLinks.add(linkId);
  }

  @Override
  public void addOutgoingLinkBeforeDeletedLinks(final int linkId) {
	// Only a DynamicNetwork can report deleted links, so any other network type is rejected here,
	// before the cast below.
	if (!(network instanceof DynamicNetwork)) {
		throw new UnsupportedOperationException();
	}
	// appended at the end when no deleted link is found
	int loc = this.outgoingLinks.size();
    // Linear scan for the first deleted link. With [5, 9, 3] where 9 is deleted, loc becomes 1 and
    // the list becomes [5, new, 9, 3].
    for (int i = 0; i < this.outgoingLinks.size(); i++) {
      final int testLinkId = this.outgoingLinks.get(i);
      final boolean linkDeleted = ((DynamicNetwork)network).isLinkDeleted(testLinkId);
      if (linkDeleted) {
    	loc = i;
        break;
      }
    }
    this.outgoingLinks.add(loc, linkId);
  }

  @Override
  public void addIncomingLink(final int linkId){
	  this.incomingLinks.add(linkId);
  }
	
  @Override
  public void addIncomingLinkBeforeDeletedLinks(final int linkId){
	// appended at the end when no deleted link is found
	int loc = this.incomingLinks.size();
    for (int i = 0; i < this.incomingLinks.size(); i++) {
      final int testLinkId = this.incomingLinks.get(i);
      final boolean linkDeleted = ((DynamicNetwork)network).isLinkDeleted(testLinkId);
      if (linkDeleted) {
        loc = i;
        break;
      }
    }
    this.incomingLinks.add(loc, linkId);  
  } 

  @Override
  public IntArrayList getOutgoingLinks() {
    // Returns the live list held in the field, so a caller's changes alter this node directly.
    return this.outgoingLinks;
  }

  @Override
  public IntArrayList getIncomingLinks() {
    return this.incomingLinks;
  }
	
  @Override
  public void deleteIncomingLink(final int linkId) {
    final int linkCt = this.incomingLinks.size();
    // Removes only the first match and stops, so a duplicate id stays in the list and an absent id
    // leaves it unchanged. The break also keeps the loop from running on with linkCt after the
    // list has shrunk.
    for (int i = 0; i < linkCt; i++) {
      final int incomingLink = this.incomingLinks.get(i);
      if (incomingLink == linkId) {
        this.incomingLinks.remove(i);    
        break; 
      }
    }
  }
	
  @Override
  public void deleteOutgoingLink(final int linkId) {
    final int linkCt = this.outgoingLinks.size();
    for (int i = 0; i < linkCt; i++) {
      final int outgoingLink = this.outgoingLinks.get(i);
      if (outgoingLink == linkId) {
    	this.outgoingLinks.remove(i);
        break; 
      }
    }
  }
  
  @Override
  public void moveIncomingLinkToEnd(final int linkId) {
    // Deleting first avoids a duplicate entry; an id that was not present is simply appended.
    this.deleteIncomingLink(linkId);
    this.incomingLinks.add(linkId);
  }

  @Override
  public void moveOutgoingLinkToEnd(final int linkId) {
    this.deleteOutgoingLink(linkId);
    this.outgoingLinks.add(linkId);
  }
  
}
