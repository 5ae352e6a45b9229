package oracle.spatial.network.ch.io;

import oracle.spatial.network.analysis.NetworkAccessException;

/**
 * Implementations of this interface reads Byte data from any source.
 * Implementing classes can be passed to extractors to be used for collecting user data 
 * for each node or link from the source they read.
 * 
 */
public interface ByteUserDataReader {
	/**
	 * Provides the Byte for the given index. 
	 * @param index for which to provide a Byte
	 * @return Byte
	 * @throws NetworkAccessException
	 */
	byte readByte(int index) throws NetworkAccessException;
	
	/**
	 * Provides a list of Bytes for the given indices.
	 * @param ids
	 * @return list of Bytes
	 * @throws NetworkAccessException
	 */
	byte[] readByteArray(int[] ids) throws NetworkAccessException;
}
