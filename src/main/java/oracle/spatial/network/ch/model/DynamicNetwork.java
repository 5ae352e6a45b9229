/*
 * Extends Network with mutation: adding nodes with a partition id, adding, replacing and deleting
 * links, setting partition and boundary data, and producing a static Network through
 * toStaticNetwork.
 */
package oracle.spatial.network.ch.model;

public interface DynamicNetwork extends Network
{
    void compact();
    
    Network toStaticNetwork();
    
    void addNode(int networkPointId, int partitionId);
    
    void addLink(int startNodeId, int endNodeId, int linkId, int networkId);
    
    void setNodePartitions(int[] nodePartitions);
    
    void setIsBoundaryNode(int nodeId, boolean isBoundaryNode);
    
    void populatePartitionNodes();
    
    @Override
    Node getNodeAttributes(int nodeId);

    @Override
    Link getLinkAttributes(int linkId);

    int addLinkBeforeDeletedLinks(Link link);
    
    void deleteLink(int linkId);
    
    boolean isLinkDeleted(int linkId);
    
    void setLink(int linkId, Link link);

    int getNumberOfShortcutLinks();
    
    void setNodeLevelFilter(int nodeLevelFilter);
}
