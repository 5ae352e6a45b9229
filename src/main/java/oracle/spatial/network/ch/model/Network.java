package oracle.spatial.network.ch.model;

/**
 * 
 * The interface for network implementations. 
 *
 */
public interface Network {

	public abstract int getNumberOfNodes();

	public abstract int getNumberOfLinks();

	public abstract NodeIterator newNodeIterator();
	
	/**
	 * Outgoing and incoming iterators let a search walk links forward and backward; each is
	 * positioned with setRangeForNode before calling next().
	 */
	public abstract LinkIteratorForNode newOutgoingLinkIteratorForNode();
	
	public abstract LinkIteratorForNode newIncomingLinkIteratorForNode();
	
	public abstract LinkIterator newLinkIterator();

	public abstract boolean nodeExists(int nodeId);

	public abstract boolean isDirected();
	
	public abstract void setIsDirected(boolean directed);

	/**
	 * LinkIteratorForLinkImpl treats a null result as a missing link and has next() return false.
	 */
	public abstract LinkAttributes getLinkAttributes(int linkId);
	
	public abstract NodeAttributes getNodeAttributes(int nodeId);
	
	public abstract int getNodeLevelFilter();

	/**
	 * @return Returns the number of partitions
	 */
	public abstract int getNumberOfPartitions();
	
	/**
	 * 
	 * @param partitionId
	 * @return Returns the number of internal nodes in the given partition
	 */
	public abstract int getNumberOfInternalNodesInPartition(int partitionId);
	
	/**
	 * 
	 * @param partitionId
	 * @return Returns the number of boundary nodes in the given partition
	 */

	public abstract int getNumberOfBoundaryNodesInPartition(int partitionId);
	
	/**
	 * 
	 * @param partitionId
	 * @return Returns the number of all nodes in the given partition
	 */
	public abstract int getNumberOfNodesInPartition(int partitionId);

	
	public abstract int getPartitionId(int nodeId);
	
	/**
	 * Each array should agree with the matching getNumber...InPartition count for the same
	 * partition.
	 */
	public abstract int[] getNodesInPartition(int partitionId);
	
	public abstract int[] getInternalNodesInPartition(int partitionId);
	
	public abstract int[] getBoundaryNodesInPartition(int partitionId);

	/**
	 * 
	 * @param nodeId
	 * @return true if the given node is a boundary node
	 */
	public abstract boolean isBoundaryNode(int nodeId);
}
