package oracle.spatial.network.ch.io;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.GeometryMetadata;

/**
 * Geometries addressed by object index. The array form returns results in the same order as the
 * indexes passed in.
 */
public interface GeometryReader {

	/**
	 * Type, dimension and SRID shared by every geometry this reader returns.
	 */
	GeometryMetadata getGeometryMetadata();
	
	/**
	 * Reads one geometry.
	 * 
	 * @param objectIndex The index of the object which should be read.
	 * @return The <code>Geometry</code> object.
	 * @throws NetworkAccessException If there's an error acessing the data.
	 */
	JGeometry readGeometry(int objectIndex) throws NetworkAccessException;
	
	/**
	 * Reads several geometries.
	 * 
	 * @param objectIndexArr An array containing the indexes of the objects to read.
	 * @return An array containing the read geometries.
	 * @throws NetworkAccessException If there's an error accessing the data.
	 */
	JGeometry[] readGeometries(int[] objectIndexArr) throws NetworkAccessException;
}
