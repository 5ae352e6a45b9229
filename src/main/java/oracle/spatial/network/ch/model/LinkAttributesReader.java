/*
 * Read-only view of one link: its id, integer cost, and start and end node ids.
 */
package oracle.spatial.network.ch.model;

public interface LinkAttributesReader {

	public abstract int getLinkId();

	public abstract int getCost();

	public abstract int getStartNodeId();

	public abstract int getEndNodeId();

}
