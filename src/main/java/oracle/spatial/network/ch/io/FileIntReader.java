/*
 * Reads int values from a file laid out as an int count followed by four-byte ints, with entry i
 * at byte 4 + 4*i. The constructor stores the count in size, and only readAll uses it to know how
 * many entries to read. readInt and readIntArray use the caller's indices directly. Each call
 * opens the file afresh and closes it in finally.
 */
package oracle.spatial.network.ch.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.util.Logger;

public class FileIntReader implements IntUserDataReader{
    
	private static final Logger logger = Logger.getLogger(FileIntReader.class.getName());
	File file;
    /**
     * Entry count from the file header, set once by the constructor.
     */
    int size;    
	
	public FileIntReader(String data)throws NetworkAccessException 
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
			throw new NetworkAccessException(exception);			
		}
		finally{
			IOUtility.close(af);
		}
	
	}

	@Override
	public int readInt(int index) throws NetworkAccessException
	{
		int result=0;
		RandomAccessFile af=null;
		try{
			af=new RandomAccessFile(file,"r");
			// Index 0 sits at byte 4, just after the count, and index 10 sits at byte 44.
			af.seek(4+index*4);		
			result=af.readInt();
		}
		catch(IOException exception)
		{
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		finally{
			IOUtility.close(af);
		}
		return result;
	
	}

	@Override
	public int[] readIntArray(int[] ids)throws NetworkAccessException
	{
		int length=ids.length;
		int[] result=new int[length];
		RandomAccessFile af=null;
		try{
			af=new RandomAccessFile(file,"r");
			// The handle stays open across the loop, so a batch costs one open instead of one per
			// id.
			for(int i=0;i<length;i++)
			{
				af.seek(4+ids[i]*4);		
				result[i]=af.readInt();
			}

		}
		catch(IOException exception)
		{
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		finally{
			IOUtility.close(af);
		}
		
		return result;
	}
	
	@Override
	public int[] readAll()throws NetworkAccessException{
		// A header count of 0 gives an empty array and no reads.
		int[] result= new int[size];
		RandomAccessFile af=null;
		try{
			af=new RandomAccessFile(file,"r");
			// Entries are read in order, so each seek lands where the previous read ended.
			for(int i=0;i<size;i++)
			{
				af.seek(4+i*4);		
				result[i]=af.readInt();
			}

		}
		catch(IOException exception){
			logger.error(exception);
			throw new NetworkAccessException(exception);
		} 
		finally{
			IOUtility.close(af);
		}
		return result;
	}
	
}
