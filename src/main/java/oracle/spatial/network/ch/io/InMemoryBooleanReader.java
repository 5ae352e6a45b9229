/*
 * Keeps one boolean flag per object in a BitSet and answers lookups by object index. The set is
 * either passed in or loaded from a file holding a bit count followed by the packed bytes.
 */
package oracle.spatial.network.ch.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.BitSet;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.util.Logger;

public class InMemoryBooleanReader implements BooleanUserDataReader {

	private static final Logger logger = Logger.getLogger(InMemoryBooleanReader.class.getName());

	BitSet value;

	public InMemoryBooleanReader(BitSet value) {
		this.value = value;
	}

	public InMemoryBooleanReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			// The leading int is a bit count, rounded up to whole bytes: 13 bits need (13 + 7) / 8
			// = 2 bytes.
			int byteLength = (in.readInt() + 7) / 8;
			byte[] bytes = new byte[byteLength];
			for (int index = 0; index < byteLength; index++) {
				bytes[index] = in.readByte();
			}
			// BitSet.valueOf orders bits little-endian, so object n maps to bit n % 8 of bytes[n /
			// 8].
			value = BitSet.valueOf(bytes);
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
	public boolean readBoolean(int objectIndex) {
		// An index past the loaded bits reads as false rather than failing; a negative index
		// throws IndexOutOfBoundsException.
		return value.get(objectIndex);
	}

	@Override
	public boolean[] readBooleanArray(int[] objectIndexArr) {
		boolean[] result = new boolean[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value.get(objectIndexArr[i]);
		}
		return result;
	}
}
