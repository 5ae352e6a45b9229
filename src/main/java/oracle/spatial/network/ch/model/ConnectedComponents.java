package oracle.spatial.network.ch.model;

/**
 * Stores the connected components of a network.
 */
public class ConnectedComponents {
	private int[] nodeComponentId;
	private int[][] componentNodes;
}
