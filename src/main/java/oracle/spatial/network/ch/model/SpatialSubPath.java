/*
 * Sub-path that also carries a JGeometry for its shape.
 */
package oracle.spatial.network.ch.model;

import oracle.spatial.geometry.JGeometry;

public interface SpatialSubPath extends SubPath {
  public JGeometry getGeometry();
}
