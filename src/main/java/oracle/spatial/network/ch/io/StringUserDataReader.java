package oracle.spatial.network.ch.io;

/**
 * An interface that concrete classes can implement in order to
 * make string userdata available to other components for random access (e.g.
 * pricing).
 */
public interface StringUserDataReader {
	
	/**
	 * Reads user data identified by the address and returns the value.
	 * 
	 * @param address
	 * @throws oracle.spatial.network.analysis.NetworkAccessException
	 */
	String readString(int address) throws oracle.spatial.network.analysis.NetworkAccessException;

	/**
	 * Reads user data identified by the row addresses and returns the values as
	 * an array.
	 * 
	 * @param addresses
	 * @throws oracle.spatial.network.analysis.NetworkAccessException
	 */
	String[] readStringArray(int[] addresses) throws oracle.spatial.network.analysis.NetworkAccessException;
}
