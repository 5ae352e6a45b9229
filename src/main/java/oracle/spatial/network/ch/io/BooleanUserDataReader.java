package oracle.spatial.network.ch.io;

import oracle.spatial.network.analysis.NetworkAccessException;

/**
 * Implementations of this interface reads Boolean data from any source.
 * Implementing classes can be passed to extractors to be used for collecting user data 
 * for each node or link from the source they read.
 * 
 */
public interface BooleanUserDataReader {
	/**
	 * Provides the Boolean for the given index. 
	 * @param index for which to provide a Boolean
	 * @return Boolean
	 * @throws NetworkAccessException
	 */
	boolean readBoolean(int index) throws NetworkAccessException;
	
	/**
	 * Provides a list of Booleans for the given indices.
	 * @param ids
	 * @return list of Booleans
	 * @throws NetworkAccessException
	 */
	boolean[] readBooleanArray(int[] ids) throws NetworkAccessException;
}
