/*
 * Read-only id map backed by a file written through an object stream: an int count, then one long
 * external id per internal id in order. External-to-internal lookups use a hash map loaded once in
 * the constructor. Internal-to-external lookups reopen the file and seek to the entry. The Old
 * methods handle a headerless layout of 8-byte big-endian longs, whose count is the file length
 * divided by 8.
 */
package oracle.spatial.network.ch.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.network.util.LongToIntHashMap;

public class FileBasedIdMap implements InternalExternalIdMap
{
    /**
     * Entry i of this file holds the external id of internal id i.
     */
    private File i2eFile;
    private LongToIntHashMap e2iMap;
       
    /**
     * Set from the file header during construction; -1 only before that.
     */
    private int size = -1;

    public FileBasedIdMap(String fileName) throws NetworkAccessException
    {
        super();
        this.i2eFile = new File(fileName);
        fillExternalToIntenralMap();        
        
    }
   
    /**
     * Folds eight bytes into a long, most significant first; bytes 00 00 00 00 00 00 01 02 give
     * 258.
     */
    private static long bytesToLong(BufferedInputStream buffer) throws IOException
    {
        long value = 0;
        for (int i = 0; i < Long.SIZE/Byte.SIZE; i++)
        {
           value = (value << Byte.SIZE) | (buffer.read() & 0xff);
        }
        return value;
    }
    
    private void fillExternalToIntenralMap() throws NetworkAccessException 
    {
        
        e2iMap = new LongToIntHashMap(size, 1f);
        try (ObjectInputStream buffer = new ObjectInputStream(new BufferedInputStream(new FileInputStream(i2eFile))))
        {
            // The header count decides how many longs are read; position i becomes internal id i.
            size = buffer.readInt();
            for (int i = 0; i < size; i++) {
            	long v = buffer.readLong();
                e2iMap.put(v, i);
            }
        }
        catch (IOException e)
        {
            throw new NetworkAccessException(e);
        }
    }
    
    private void fillExternalToIntenralMapOld() throws NetworkAccessException 
    {
        size = (int) i2eFile.length() >>3;
        e2iMap = new LongToIntHashMap(size, 1f);
        try
        {
            BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(i2eFile));
            for (int i = 0; i < size; i++) {
                long v = bytesToLong(buffer);
                e2iMap.put(v, i);
            }
        }
        catch (IOException e)
        {
            throw new NetworkAccessException(e);
        }
    }
    
    /**
     * Reads the headerless layout and returns an InMemoryIdMap with both directions in memory,
     * ignoring this instance's state. A 24-byte file yields three ids, internal ids 0 to 2.
     */
    public InternalExternalIdMap readInternal2ExternalMapOld(String fileName) throws NetworkAccessException
	{
		File i2e = new File(fileName);
	    int size = (int) i2e.length() >>3;
	    LongArrayList internalToExternal = new LongArrayList(size);
	    BufferedInputStream buffer = null;
	    try
	    {
		    buffer = new BufferedInputStream(new FileInputStream(i2e));
		    for (int i = 0; i < size; i++) {
		        internalToExternal.add(bytesToLong(buffer));
		    }
	    }
	    catch (FileNotFoundException e)
	    {
	        throw new NetworkAccessException(e);
	    }
	    catch (IOException e)
	    {
	        throw new NetworkAccessException(e);
	    } 
	    finally
	    {
	        if (buffer != null)
	        {
	            try
	            {
                    buffer.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
	        }
	    }
	    // Filled only after the whole file is read, using the list position as the internal id.
	    LongToIntHashMap externalToInternal = new LongToIntHashMap(size, 1f);
	    for (int i = 0; i < size; i++) {
	        externalToInternal.put(internalToExternal.get(i), i);
	    }
	    
	    return new InMemoryIdMap(internalToExternal, externalToInternal);
	}
    
    
	/**
	 * Writes each external id in internal id order as 8 bytes, reusing one buffer; this is the
	 * layout readInternal2ExternalMapOld reads back.
	 */
	public void writeInternal2ExternalMapOld(String fileName, InternalExternalIdMap internalToExternalMap) throws NetworkAccessException
	{
		File i2e = new File(fileName);
	    BufferedOutputStream buffer = null;
	    try
	    {
		    buffer = new BufferedOutputStream(new FileOutputStream(i2e));
		    byte[] temp = new byte[Long.SIZE/Byte.SIZE];
		    for (int i = 0; i < internalToExternalMap.size(); i++) {
		        long externalId = internalToExternalMap.getExternalId(i);
		        IOUtility.longToBytes(externalId, temp);
		        buffer.write(temp);
		    }	    
		    buffer.flush();
	    }
	    catch (FileNotFoundException e)
	    {
	        throw new NetworkAccessException(e);
	    }
	    catch (IOException e)
	    {
	        throw new NetworkAccessException(e);
	    } 
	    finally
	    {
	        if (buffer != null)
	        {
	            try
	            {
                    buffer.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
	        }
	    }
		
		
	}

    @Override
    public int addExternalId(long externalId)
    {
        // Every call throws, because the file is never written through this class.
        throw new UnsupportedOperationException("Readonly map!");
        
    }

    
    @Override
    public int getInternalId(long externalId)
    {
        return e2iMap.get(externalId);
    }

    @Override
    public long getExternalId(int internalId)
    {
        RandomAccessFile f = null;
        try
        {
            // Opens and closes the file on every lookup. The id is read from the object stream after
            // the count, skipping internalId * 8 bytes of data, so id 3 starts 24 bytes in.
            f = new RandomAccessFile(i2eFile, "r");
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f.getFD())));
            in.readInt();
            in.skipBytes(internalId << 3);
            return in.readLong();
        }
        catch (IOException e)
        {
            // Any read failure is printed, and the method then falls through to return
            // Long.MIN_VALUE.
            e.printStackTrace();
        }
        finally
        {
            if (f != null)
            {
                try
                {
                    f.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return Long.MIN_VALUE;
    }

    @Override
    public int size()
    {
        // The constructor always sets size from the header, so after construction the cached value
        // is returned; the file-length branch runs only while size is still -1.
        if (size > -1)
        {
            return size;
        }
        else
        {
            RandomAccessFile f = null;
            try
            {
                f = new RandomAccessFile(i2eFile, "r");
                size = (int) (f.length() >>> 3);
                return size;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new InternalError(e);
            }
            finally
            {
                if (f != null)
                {
                    try
                    {
                        f.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }

    @Override
    public Iterator<oracle.spatial.network.ch.model.InternalExternalIdMap.Entry> entries()
    {
        return null;
    }



    
}
