/*
 * Holds one byte per object in an array, supplied directly or read from a file as an int count
 * followed by that many bytes, and returns values by object index.
 */
package oracle.spatial.network.ch.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.util.Logger;

public class InMemoryByteReader implements ByteUserDataReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryByteReader.class.getName());
	
	byte[] value;
	
	/**
	 * Stores the caller's array itself, so later changes to it show through the reader.
	 */
	public InMemoryByteReader(byte[] value) {
		this.value = value;
	}
	
	public InMemoryByteReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			
			// The count sizes the array exactly; a file holding fewer bytes ends in an
			// EOFException, rethrown as NetworkAccessException.
			int byteLength = in.readInt();
			value = new byte[byteLength];
			for (int index = 0; index < byteLength; index++) {
				value[index] = in.readByte();
			}
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}
		finally{
			// Closing the object stream also closes the file stream. The file stream is closed on
			// its own only when the object stream was never created, for example when its header
			// read failed.
			if(in != null && (in instanceof Closeable)){
				try{
					((Closeable)in).close();
				}catch(IOException e){
					//ignored
				}
			}else if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					//ignored
				}
			}
		}
	}

	@Override
	public byte readByte(int objectIndex) {
		return value[objectIndex];
	}

	@Override
	public byte[] readByteArray(int[] objectIndexArr) {
		byte[] result = new byte[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value[objectIndexArr[i]];
		}
		return result;
	}
}
