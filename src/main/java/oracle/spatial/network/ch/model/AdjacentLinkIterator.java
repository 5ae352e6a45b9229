package oracle.spatial.network.ch.model;

/**
 * An iterator for a node's adjacent links (moves along incoming and outgoing
 * links of a node).
 */
public interface AdjacentLinkIterator {
	
	/**
	 * Returns true when there is a next adjacent link. Moves to the next link
	 * (if there is any).
	 */
	boolean next();
	
	/**
	 * Returns the id of the adjacent link .
	 */
	int getLinkId();
	
	/**
	 * Returns the id of the adjacent node.
	 */
	int getAdjacentNodeId();
	
	/**
	 * Returns the cost of the adjacent link.
	 */
	int getCost();
}
