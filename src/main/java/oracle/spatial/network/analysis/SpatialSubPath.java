package oracle.spatial.network.analysis;

import oracle.spatial.geometry.JGeometry;

/**
 * Represents a subpath from a path or path fragment.
 */
public interface SpatialSubPath extends SubPath {

  /**
   * Returns the geometry for this subpath.
   */
  public JGeometry getGeometry();
}
