package oracle.spatial.network.ch.model;

/**
 * 
 * This class is used to iterate over the incoming or outgoing 
 * links of a node.
 *
 */
public interface LinkIteratorForNode extends LinkAttributesReader {

	public abstract boolean next();

	/**
	 * Call before next() to pick the node whose links are walked.
	 */
	public abstract void setRangeForNode(int nodeId);
	
	public abstract int getAdjacentNodeId();


}
