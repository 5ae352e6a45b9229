/*
 * Pairs a SubPath with a geometry and forwards every SubPath getter to the wrapped object. The
 * geometry is not checked against the path. One constructor builds a SubPathImpl from raw
 * positions, and the other wraps an existing sub-path.
 */
package oracle.spatial.network.ch.model;

import oracle.spatial.geometry.JGeometry;

public class SpatialSubPathImpl implements SpatialSubPath {
  private SubPath subPath;
  private JGeometry geometry;

  /**
   * The float percentages widen to double when passed on to SubPathImpl.
   */
  public SpatialSubPathImpl(Path referencePath, int startIndex, float startPercentage, int endIndex, float endPercentage, int cost, JGeometry geometry) {
    this.subPath = new SubPathImpl(referencePath, startIndex, startPercentage, endIndex, endPercentage, cost);
    this.geometry = geometry;
  }

  public SpatialSubPathImpl(SubPath subPath, JGeometry geometry) {
    this.subPath = subPath;
    this.geometry = geometry;
  }

  @Override
  public JGeometry getGeometry() {
    return this.geometry;
  }

  @Override
  public Path getReferencePath() {
    return this.subPath.getReferencePath();
  }

  @Override
  public int getStartIndex() {
    return this.subPath.getStartIndex();
  }

  @Override
  public double getStartPercentage() {
    return this.subPath.getStartPercentage();
  }

  @Override
  public int getEndIndex() {
    return this.subPath.getEndIndex();
  }

  @Override
  public double getEndPercentage() {
    return this.subPath.getEndPercentage();
  }

  @Override
  public int getCost() {
    return this.subPath.getCost();
  }

}
