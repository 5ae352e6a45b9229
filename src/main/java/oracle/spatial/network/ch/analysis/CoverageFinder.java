package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.lod.LongHashSet;

/**
 * An interface for finding the set of nodes and links that are inside 
 * a given set of concave hulls.
 */
public interface CoverageFinder
{ 
	/**
	 * Returns the set of link IDs for all links covered by the specified set of 
	 * JGeometries.
	 * 
	 * @param concaveHulls The set of input JGeometries.
	 * 
	 * @return The set of link IDs for all links covered by the specified set of 
	 *         JGeometries.
	 *         
	 * @throws NetworkAccessException
	 */
	public LongHashSet getCoveredLinks(JGeometry[] concaveHulls) 
	throws NetworkAccessException;
	
	/**
	 * Returns the set of node IDs for all nodes covered by the specified set of 
	 * JGeometries.
	 * 
	 * @param concaveHulls The set of input JGeometries.
	 * 
	 * @return The set of node IDs for all nodes covered by the specified set of 
	 *         JGeometries.
	 *         
	 * @throws NetworkAccessException
	 */
	public LongHashSet getCoveredNodes(JGeometry[] concaveHulls) 
	throws NetworkAccessException;
}
