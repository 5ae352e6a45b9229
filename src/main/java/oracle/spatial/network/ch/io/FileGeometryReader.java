/*
 * Reads point or line geometries from a file whose header holds type, dimension and SRID ints, a
 * count, and count+1 long byte offsets. The constructor loads that header once into
 * geometryMetadata and geomOffsets. A read then seeks to a geometry's offset, reads the ints up to
 * the next offset, and decodes them into ordinates with JGeometryUtility.decodePoints. Both public
 * read methods open their own RandomAccessFile with try-with-resources and pass it to the private
 * readGeometry helper, which depends on the metadata the constructor set.
 */
package oracle.spatial.network.ch.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

public class FileGeometryReader implements GeometryReader{
	
	private static final Logger logger = Logger.getLogger(FileGeometryReader.class.getName());
	private File file;
	private GeometryMetadata geometryMetadata;
	/**
	 * Entry i is where geometry i starts and entry i+1 is where it ends, so valid ids run from 0
	 * to size-1.
	 */
	private long[] geomOffsets;
	
	public FileGeometryReader(String data) throws NetworkAccessException
	{
		file=new File(data);
		try(RandomAccessFile af=new RandomAccessFile(file,"r"))
		{
			af.seek(0);
			int type=af.readInt();
			int dimension=af.readInt();
			int srid=af.readInt();
			geometryMetadata=new GeometryMetadata(type,dimension,srid);
			int size=af.readInt();
			// A count of 5 is followed by six longs, and geometry 4 spans offsets[4] to
			// offsets[5].
			geomOffsets=new long[size+1];
			for(int i=0;i<=size;i++)
			  geomOffsets[i]=af.readLong();
		}
		catch(IOException exception)
		{
			throw new NetworkAccessException(exception);			
		}	
    }
    
	@Override
	public GeometryMetadata getGeometryMetadata() {	
		return geometryMetadata;
	}

	@Override
	public JGeometry[] readGeometries(int[] ids) throws NetworkAccessException
	{
		int length=ids.length;
		JGeometry[] result=new JGeometry[length];	
		try(RandomAccessFile af=new RandomAccessFile(file,"r"))
		{
			// All ids reuse one open file, and result[i] always belongs to ids[i].
			for(int i=0;i<length;i++)
			{
			  long geomOffset=geomOffsets[ids[i]];
			  // The offset difference divided by 4 sets how many ints are read; offsets 100 and
			  // 148 give 12.
			  int geomSize=(int)(geomOffsets[ids[i]+1]-geomOffset)/4;
			  result[i]=readGeometry(af, geomOffset, geomSize);
			}
		}
		catch(IOException exception)
		{
			// I/O failures are logged, then rethrown wrapped in NetworkAccessException.
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		return result;
	}


	@Override
	public JGeometry readGeometry(int id) throws NetworkAccessException
	{
		try(RandomAccessFile af=new RandomAccessFile(file,"r"))
		{
			long geomOffset=geomOffsets[id];
			int geomSize=(int)(geomOffsets[id+1]-geomOffset)/4;
			return readGeometry(af, geomOffset, geomSize);	
		}
		catch(IOException exception)
		{
			logger.error(exception);
			throw new NetworkAccessException(exception);
		}
		
	}
	
	private JGeometry readGeometry(RandomAccessFile af,long offset,int size)throws IOException
	{
		af.seek(offset);
		int[] geomRawData=new int[size];
		for(int k=0;k<size;k++)
			geomRawData[k]=af.readInt();
		double[] decodeGeom=JGeometryUtility.decodePoints(geomRawData);
		// Type 1 builds a point. Any other type value is built as a linear line string with the
		// same dimension and SRID.
		if (geometryMetadata.getType()==1) {
			return JGeometry.createPoint(decodeGeom,geometryMetadata.getDimension(), geometryMetadata.getSrid());
		} else {
			return JGeometry.createLinearLineString(decodeGeom,geometryMetadata.getDimension(), geometryMetadata.getSrid());
		}
	}
}
