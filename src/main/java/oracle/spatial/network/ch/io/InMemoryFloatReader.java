/*
 * Loads one float per object from a file, stored as an int count followed by that many floats, and
 * answers lookups by object index from the in-memory array.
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

public class InMemoryFloatReader implements FloatUserDataReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryFloatReader.class.getName());
	
	float[] value;
	
	public InMemoryFloatReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			
			int length = in.readInt();
			// The array is sized by the count. If the file holds fewer floats, readFloat hits end
			// of file and the EOFException is rethrown as NetworkAccessException.
			value = new float[length];
			for (int index = 0; index < length; index++) {
				value[index] = in.readFloat();
			}
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}
		finally{
			// Closing the object stream also closes the file; the file stream is closed directly
			// only if the object stream was never built.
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

	/**
	 * Reads one float value
	 * 
	 * @param objectIndex
	 * @return the read float
	 */
	@Override
	public float readFloat(int objectIndex) {
		return value[objectIndex];
	}
	
	/**
	 * Reads an array of float values
	 * 
	 * @param objectIndexArr
	 * @return the read floats
	 */
	@Override
	public float[] readFloatArray(int[] objectIndexArr) {
		// Values come back in the order of the given indexes; a repeated index is copied each
		// time, and an empty index array gives an empty result.
		float[] result = new float[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value[objectIndexArr[i]];
		}
		return result;
	}

}
