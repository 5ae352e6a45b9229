package oracle.spatial.network.ch.io;

import oracle.spatial.network.analysis.NetworkAccessException;

/**
 * Float user data addressed by object index. The array form returns one value per index, in the
 * order given.
 */
public interface FloatUserDataReader {

	/**
	 * Reads one float value
	 * 
	 * @param objectIndex
	 * @return the read float
	 * @throws NetworkAccessException
	 */
	float readFloat(int objectIndex) throws NetworkAccessException;
	
	/**
	 * Reads an array of float values
	 * 
	 * @param objectIndexs
	 * @return the read floats
	 * @throws NetworkAccessException
	 */
	float[] readFloatArray(int[] objectIndexs) throws NetworkAccessException;
}
