/*
 * Contract for a mutable graph node that keeps its outgoing and incoming link ids as int lists,
 * and inherits an integer cost and partition. Besides plain add and delete, links can be inserted
 * ahead of deleted links or moved to the end of their list.
 */
package oracle.spatial.network.ch.model;

import oracle.spatial.network.util.IntArrayList;

public interface Node extends NodeAttributes 
{
 
  public void addOutgoingLink(final int linkId);
  
  public void addIncomingLink(final int linkId);
  
  public void deleteIncomingLink(final int linkId);
  
  public void deleteOutgoingLink(final int linkId);
  
  public IntArrayList getOutgoingLinks(); 
  
  public IntArrayList getIncomingLinks();

  public void addOutgoingLinkBeforeDeletedLinks(int linkId);

  public void addIncomingLinkBeforeDeletedLinks(int linkId);

  public void moveIncomingLinkToEnd(int endNodeId);
  
  public void moveOutgoingLinkToEnd(int linkId);
   

}
