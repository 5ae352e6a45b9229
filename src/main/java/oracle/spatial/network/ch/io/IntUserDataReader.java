package oracle.spatial.network.ch.io;

import oracle.spatial.network.analysis.NetworkAccessException;

public interface IntUserDataReader {

	/**
	 * Reads one int value
	 * 
	 * @param objectIndex
	 * @return the read int
	 * @throws NetworkAccessException
	 */
	int readInt(int objectIndex) throws NetworkAccessException;
	
	/**
	 * Reads an array of int values
	 * 
	 * @param objectIndexs
	 * @return the read ints
	 * @throws NetworkAccessException
	 */
	int[] readIntArray(int[] objectIndexs) throws NetworkAccessException;

	/**
	 * Returns every value at once, positioned by object index.
	 */
	int[] readAll() throws NetworkAccessException;
}
