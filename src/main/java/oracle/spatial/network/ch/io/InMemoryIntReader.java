/*
 * Keeps one int per object in memory, supplied as an array or read from a file holding an int
 * count followed by that many ints, and answers lookups by object index.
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

public class InMemoryIntReader implements IntUserDataReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryIntReader.class.getName());
	
	int[] value;
	
	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public InMemoryIntReader(int[] value) {
		this.value = value;
	}
	
	public InMemoryIntReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			
			// The count sizes the array; a shorter file ends in EOFException, rethrown as
			// NetworkAccessException.
			int length = in.readInt();
			value = new int[length];
			for (int index = 0; index < length; index++) {
				value[index] = in.readInt();
			}
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}
		finally{
			// The file stream is closed directly only when the object stream was never created,
			// for example when its header read failed; otherwise closing the object stream closes
			// it.
			if(in == null && fis != null){
				try{
					fis.close();
				}catch(IOException e){
					//ignored
				}
			}
			if(in != null && (in instanceof Closeable)){
				try{
					((Closeable)in).close();
				}catch(IOException e){
					//ignored
				}
			}
		}
	}

	@Override
	public int readInt(int objectIndex) {
		return value[objectIndex];
	}
	
	@Override
	public int[] readIntArray(int[] objectIndexArr) {
		int[] result = new int[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value[objectIndexArr[i]];
		}
		return result;
	}

	@Override
	public int[] readAll() {
		// Hands out the backing array itself, so any change a caller makes to it changes what
		// later reads return.
		return value;
	}

}
