/*
 * Loads one string per object from a file and answers lookups by object index. After an int count
 * of strings, each string is stored as a short length followed by that many chars.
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

public class InMemoryStringReader implements StringUserDataReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryStringReader.class.getName());
	
	String[] value;
	
	public InMemoryStringReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(fis);
			
			int length = in.readInt();
			value = new String[length];
			for (int index = 0; index < length; index++) {
				// A short length limits each string to 32767 chars. A negative value makes the
				// char array allocation throw NegativeArraySizeException, which propagates as is
				// rather than as NetworkAccessException.
				short lenString = in.readShort();
				char[] charArr = new char[lenString];
				for(int i = 0; i < lenString; i ++) {
					charArr[i] = in.readChar();
				}
				// A zero length gives the empty string.
				value[index] = String.valueOf(charArr);
			}
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}
		finally{
			// The file stream is closed on its own only if the object stream was never created;
			// otherwise closing the object stream below closes both.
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
	public String readString(int objectIndex) {
		return value[objectIndex];
	}
	
	@Override
	public String[] readStringArray(int[] objectIndexArr) {
		String[] result = new String[objectIndexArr.length];
		for(int i = 0; i < objectIndexArr.length; i ++) {
			result[i] = value[objectIndexArr[i]];
		}
		return result;
	}
}
