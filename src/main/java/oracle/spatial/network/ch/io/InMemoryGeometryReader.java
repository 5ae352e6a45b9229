/*
 * Holds point or line geometries in memory as integer-encoded coordinates, using parallel
 * longitude and latitude arrays plus an offset array that marks where each geometry's points
 * start. The data comes from a file (metadata, a geometry count, count + 1 offsets, then
 * interleaved longitude/latitude ints), from a list of interleaved coordinate arrays, or from
 * arrays passed in directly. A read slices a geometry's points by its offsets, interleaves them
 * back into a lon/lat int array, decodes that to doubles and builds a JGeometry from the metadata.
 * Object index and geometry index are the same here, and no remapping or reversal is done.
 */
package oracle.spatial.network.ch.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

public class InMemoryGeometryReader implements GeometryReader{

	private final static Logger logger = Logger.getLogger(InMemoryGeometryReader.class.getName());

	protected GeometryMetadata geometryMetadata;

	/**
	 * Geometry i owns points ordinateIndex[i] up to ordinateIndex[i + 1] - 1. The array therefore
	 * holds one more entry than there are geometries, and its last entry is the total point count.
	 */
	protected int[] ordinateIndex;

	/**
	 * Parallel arrays: entry k of each holds one half of the same point.
	 */
	protected int[] encodedLons;
	protected int[] encodedLats;

	/**
	 * Leaves every field null, so they must be set before any read.
	 */
	public InMemoryGeometryReader() {

	}

	public InMemoryGeometryReader(GeometryMetadata geometryMetadata, int[] ordinateIndex, int[] encodedLons,
			int[] encodedLats) {
		this.geometryMetadata = geometryMetadata;
		this.ordinateIndex = ordinateIndex;
		this.encodedLons = encodedLons;
		this.encodedLats = encodedLats;
	}

	public InMemoryGeometryReader(String file) throws NetworkAccessException{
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

			int length = in.readInt();
			// Reading length + 1 offsets keeps the closing total, which loadOrdinates uses to size
			// the coordinate arrays.
			this.ordinateIndex = new int[length + 1];
			for(int i = 0; i <= length; i ++) {
				ordinateIndex[i] = in.readInt();
			}
			loadOrdinates(in);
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

	public InMemoryGeometryReader(GeometryMetadata geometryMetadata, List<int[]> coordsList) {
		this.geometryMetadata = geometryMetadata;

		int length = coordsList.size();
		ordinateIndex = new int[length + 1];
		ordinateIndex[0] = 0;
		for(int i = 0; i < length; i ++) {
			int[] coords = coordsList.get(i);
			// Each array holds interleaved lon/lat values, so its point count is half its length:
			// arrays of 4 and 6 ints give offsets {0, 2, 5}.
			ordinateIndex[i + 1] = ordinateIndex[i] + (coords.length >>> 1);
		}
		int totalLength = ordinateIndex[length];
		encodedLons = new int[totalLength];
		encodedLats = new int[totalLength];
		int index = 0;
		for(int i = 0; i < length; i ++) {
			int[] coords = coordsList.get(i);
			for(int j = 0; j < coords.length; j += 2) {
				encodedLons[index] = coords[j];
				encodedLats[index] = coords[j +1];
				index ++;
			}
		}
	}

	@Override
	public GeometryMetadata getGeometryMetadata() {
		return this.geometryMetadata;
	}

	public int readNumberOfGeometries() {
		// One less than the offset count, because the last offset only closes the final geometry.
		return ordinateIndex.length - 1;
	}

	@Override
	public JGeometry[] readGeometries(int[] objectIndexArr) throws NetworkAccessException {
		int numberOfObjects = objectIndexArr.length;
		JGeometry[] geometries = new JGeometry[numberOfObjects];
		for(int i = 0; i < numberOfObjects; i ++) {
			geometries[i] = readGeometry(objectIndexArr[i]);
		}
		return geometries;
	}

	@Override
	public JGeometry readGeometry(int objectIndex) {
		return readGeometryWithGeomIndex(objectIndex);
	}

	protected JGeometry readGeometryWithGeomIndex(int geomIndex) {
		double[] values = JGeometryUtility.decodePoints(readOrdinatesWithGeomIndex(geomIndex));
		// type 1 is a point geometry
		if(geometryMetadata.getType() == 1) {
			return JGeometry.createPoint(
					values, geometryMetadata.getDimension(), geometryMetadata.getSrid());
		}else {
			return JGeometry.createLinearLineString(
					values, geometryMetadata.getDimension(), geometryMetadata.getSrid());
		}
	}

	public int readNumberOfPoints(int objectIndex) {
		return readNumberOfPointsWithGeomIndex(objectIndex);
	}

	public int readNumberOfPointsWithGeomIndex(int geomIndex) {
		// Offsets {0, 2, 5} give geometry 1 a point count of 5 - 2 = 3.
		return ordinateIndex[geomIndex + 1] - ordinateIndex[geomIndex];
	}

	public int[] readOrdinates(int objectIndex) {
		return readOrdinatesWithGeomIndex(objectIndex);
	}

	public int[] readOrdinatesWithGeomIndex(int geomIndex) {
		int startPoint = ordinateIndex[geomIndex];
		int len = ordinateIndex[geomIndex + 1] - startPoint;
		if(len <= 0) {
			System.out.println("Got ya");
		}
		// Points are written back interleaved, so a 3-point geometry yields 6 ints: lon0, lat0,
		// lon1, lat1, lon2, lat2.
		int[] coords = new int[len << 1];
		for(int i = 0; i < len; i ++) {
			int index = startPoint + i;
			coords[i << 1] = encodedLons[index];
			coords[(i << 1) + 1] = encodedLats[index];
		}
		return coords;
	}

	protected void loadOrdinates(DataInput in) throws IOException {
		// The last offset is the total point count. In the file, the points follow the offsets as
		// lon/lat int pairs.
		int length = ordinateIndex[ordinateIndex.length - 1];

		logger.info("Number of gometries: " + (ordinateIndex.length - 1));
		logger.info("Ordinates length: " + length);
		// With zero geometries this divides 0.0 by 0 and logs NaN.
		logger.info("Average points in a geometry: " + (((double)length) / (ordinateIndex.length - 1)));

		encodedLons = new int[length];
		encodedLats = new int[length];
		for(int i = 0; i < length; i ++) {
			encodedLons[i] = in.readInt();
			encodedLats[i] = in.readInt();
		}
	}
}
