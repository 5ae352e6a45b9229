/*
 * Serves link geometries from byte-compressed polylines held in memory. The file provides geometry
 * metadata, a bit per object marking reversed links, an object-to-geometry index, and per-geometry
 * row and column positions into a set of byte rows. readGeometry maps an object to its stored
 * geometry, cuts that geometry's bytes out of its row and decompresses them into a line string. It
 * then reverses the line when the object's bit is set, so two objects can share one stored
 * geometry.
 */
package oracle.spatial.network.ch.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.BitSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

public class InMemoryCompressedGeometryReader implements GeometryReader {
	
	private static final Logger logger = Logger.getLogger(InMemoryCompressedGeometryReader.class.getName());
	
	protected GeometryMetadata geometryMetadata;
	
	protected BitSet isNegativeLink;
	
	/**
	 * geometryIndex maps an object index to a stored geometry. rowIndex and colIndex give that
	 * geometry's row in encodedOrdinates and its start offset in the row, with one entry past the
	 * last geometry so a length can always be taken from the next entry.
	 */
	protected int[] geometryIndex;
	protected byte[] rowIndex;
	protected int[] colIndex;
	protected byte[][] encodedOrdinates;
	
	/**
	 * Leaves every field null, so all of them must be set before any read.
	 */
	public InMemoryCompressedGeometryReader() {
		
	}

	public InMemoryCompressedGeometryReader(String file) throws NetworkAccessException{
		File f = new File(file);
		DataInput in = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			in = new ObjectInputStream(new BufferedInputStream(fis));
			
			int type = in.readInt();
			int dimension = in.readInt();
			int srid = in.readInt();
			this.geometryMetadata = new GeometryMetadata(type, dimension, srid);
			
			this.isNegativeLink = IOUtility.readBitSet(in);
			
			this.geometryIndex = IOUtility.readIntArray(in);
			
			// this value is read but not used
			in.readInt();
			
			this.rowIndex = IOUtility.readByteArray(in);
			this.colIndex = IOUtility.readIntArray(in);
			this.encodedOrdinates = IOUtility.readDoubleByteArray(in);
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
	public GeometryMetadata getGeometryMetadata() {
		return this.geometryMetadata;
	}

	@Override
	public JGeometry[] readGeometries(int[] objectIndexArr) {
		int numberOfObjects = objectIndexArr.length;
		JGeometry[] geometries = new JGeometry[numberOfObjects];
		for(int i = 0; i < numberOfObjects; i ++) {
			geometries[i] = readGeometry(objectIndexArr[i]);
		}
		return geometries;
	}
	
	@Override
	public JGeometry readGeometry(int objectIndex) {
		JGeometry geometry = readGeometryWithGeomIndex(geometryIndex[objectIndex]);
		if(isNegativeLink.get(objectIndex)) {
			geometry = JGeometryUtility.reverseGeometry(geometry);
		}
		return geometry;
	}
	
	protected JGeometry readGeometryWithGeomIndex(int geomIndex) {
		byte row = rowIndex[geomIndex];
		int startCol = colIndex[geomIndex];
		// In the same row, the length is the gap to the next start: column offsets 100 and 140
		// give 40 bytes. If the slice starts at 980 in a 1000-byte row, the row-end rule below
		// gives 20 bytes.
		int len = colIndex[geomIndex + 1] - startCol;
		// a next entry in another row means the geometry runs to the end of its row
		if(rowIndex[geomIndex + 1] != row) {
			len = encodedOrdinates[row].length - startCol;
		}
		byte[] encodedOrdinate = new byte[len];
		System.arraycopy(encodedOrdinates[row], startCol, encodedOrdinate, 0, len);
		// The result is always a line string, whatever type the metadata holds.
		return JGeometry.createLinearLineString(
				JGeometryUtility.decompressPolyline(encodedOrdinate), 
				geometryMetadata.getDimension(), geometryMetadata.getSrid());
	}
}
