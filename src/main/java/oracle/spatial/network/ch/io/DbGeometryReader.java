/*
 * Maps each internal id to an external id through the InternalExternalIdMap, then asks NdmDao for
 * node or link geometries; the TableType given at construction picks which. readGeometry wraps one
 * id in a one-element array and goes through readGeometries, so both use the same id mapping and
 * DAO call.
 */
package oracle.spatial.network.ch.io;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.ch.model.InternalExternalIdMap;

/**
 * Reads node/link geometry from the NDM tables.
 * 
 */
public class DbGeometryReader implements GeometryReader {
	/**
	 * Chooses which DAO read method readGeometries calls.
	 */
	public enum TableType {
		NODE, 	// reads from the NODE table
		LINK	// reads from the LINK table
	};
	
	private NdmDao dao;
	private InternalExternalIdMap linkIdMap;
	private TableType tableType;

	public DbGeometryReader(NdmDao dao, InternalExternalIdMap linkIdMap,
			TableType tableType) {
		this.dao = dao;
		this.linkIdMap = linkIdMap;
		this.tableType = tableType;
	}

	@Override
	public GeometryMetadata getGeometryMetadata() {
		// This reader supplies no geometry metadata, so callers get null.
		return null;
	}

	@Override
	public JGeometry[] readGeometries(int[] internalIds)
			throws NetworkAccessException {
		// map internal ids to the external ids used in the tables
		long[] externalIds = new long[internalIds.length];
		for (int i=0;i<internalIds.length;i++) {
			externalIds[i] = linkIdMap.getExternalId(internalIds[i]);
		}
		JGeometry[] geometries = null;
		switch(tableType) {
		case LINK:
			// The external ids keep the order of internalIds, so externalIds[i] belongs to
			// internalIds[i].
			geometries = dao.readLinkGeometries(externalIds);
			break;
		case NODE:
			geometries = dao.readNodeGeometries(externalIds);
			break;
		default:
			throw new IllegalArgumentException("Only NODE and LINK table types are supported.");
		}
		return geometries;
	}

	@Override
	public JGeometry readGeometry(int internalId)
			throws NetworkAccessException {
		JGeometry[] geoms = readGeometries(new int[]{internalId});
		// A null or empty result from the DAO gives null rather than an exception.
		if (geoms != null && geoms.length > 0) {
			return geoms[0];
		} else {
			return null;
		}
	}

}
