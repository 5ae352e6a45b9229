package oracle.spatial.network.ch.model;

/**
 * 
 * This class is used to iterate over multiple links. 
 *
 */
public interface LinkIterator extends LinkAttributesReader {

	/**
	 * Getters read the link loaded by the last successful next().
	 */
	public abstract boolean next();
	public abstract void setLinkId(int linkId);

}
