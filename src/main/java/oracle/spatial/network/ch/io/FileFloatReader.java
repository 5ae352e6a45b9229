/*
 * Reads float values from a file that starts with a four-byte int count followed by four-byte
 * floats, one per index. The constructor reads only that count. Each read call opens the file,
 * seeks to 4 + index*4, reads, and closes the file again in finally, even when the read fails.
 */
package oracle.spatial.network.ch.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.util.Logger;

public class FileFloatReader implements FloatUserDataReader{
	private static final Logger logger = Logger.getLogger(FileFloatReader.class.getName());
	File file;
    int size;
    
	public FileFloatReader(String data)throws NetworkAccessException 
	{
		file=new File(data);
		
		RandomAccessFile af=null;
		try{
			af=new RandomAccessFile(file,"r");
			af.seek(0);
			size=af.readInt();

		}
		catch(IOException exception)
		{
			// Constructor failures are wrapped without logging, unlike failures in the read
			// methods.
			throw new NetworkAccessException(exception);			
		}
		finally
		{
			IOUtility.close(af);
		}
	
	}

	@Override
	public float readFloat(int index) throws NetworkAccessException
	{
		float result=0;
		RandomAccessFile af=null;
		try{
			 af=new RandomAccessFile(file,"r");
			// The 4-byte count header is skipped, so index 3 lands at byte 16.
			af.seek(4+index*4);		
			result=af.readFloat();
		}
		catch(IOException exception)
		{
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		finally
		{
			IOUtility.close(af);
		}
		return result;
	
	}

	@Override
	public float[] readFloatArray(int[] ids)throws NetworkAccessException
	{
		int length=ids.length;
		float[] result= new float[length];
		RandomAccessFile af=null;
		try{
			af=new RandomAccessFile(file,"r");
			// One file handle serves every id, and each id is sought on its own, so ids may come
			// in any order or repeat.
			for(int i=0;i<length;i++)
			{
				af.seek(4+ids[i]*4);		
				result[i]=af.readFloat();
			}

		}
		catch(IOException exception)
		{
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		finally
		{
			IOUtility.close(af);
		}
		
		return result;
	}
}
