/*
 * Keeps one short per object in memory, supplied as an array or read from a file holding an int
 * count followed by that many shorts, and answers lookups by object index.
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

public class InMemoryShortReader implements ShortUserDataReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryShortReader.class.getName());
	
	short[] value;
	
	/**
	 * Keeps the given array without copying, so later changes to it show up in reads.
	 */
	public InMemoryShortReader(short[] value) {
		this.value = value;
	}
	
	public InMemoryShortReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			
			// The leading count fixes the array size; a shorter file ends in EOFException,
			// rethrown as NetworkAccessException.
			int length = in.readInt();
			value = new short[length];
			for (int index = 0; index < length; index++) {
				value[index] = in.readShort();
			}
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}
		finally{
			if(in != null && (in instanceof Closeable)){
				try{
					((Closeable)in).close();
				}catch(IOException e){
					//ignored
				}
			}
			// Reached only when the object stream was never created, for example when its header
			// read failed, so the bare file stream still needs closing.
			if(in == null && fis != null){
				try{
					fis.close();
				}catch(IOException e){
					//ignored
				}
			}
		}
	}

	@Override
	public short readShort(int objectIndex) {
		return value[objectIndex];
	}
	
	@Override
	public short[] readShortArray(int[] objectIndexArr) {
		short[] result = new short[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value[objectIndexArr[i]];
		}
		return result;
	}
}
