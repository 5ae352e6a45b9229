package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;

/**
 * Snap node points to the nearest nodes.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 */
public interface NodeSnapper {
  /**
   * Finds the nearest network node ids for the given point geometries.
   */
  public long[] nearestNodes(JGeometry[] nodes) throws NetworkAccessException;
}
