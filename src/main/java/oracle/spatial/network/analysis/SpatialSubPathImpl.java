/*
 * Pairs a SubPath with a JGeometry; every SubPath getter forwards to the wrapped subpath, so only
 * the geometry is held here.
 */
package oracle.spatial.network.analysis;

import oracle.spatial.geometry.JGeometry;

public class SpatialSubPathImpl implements SpatialSubPath {

  private SubPath subPath;
  private JGeometry geometry;

  /**
   * Widens the float percentages to double through SubPathImpl, so a start of 0.25f reads back as
   * 0.25 from getStartPercentage.
   */
  public SpatialSubPathImpl(Path path, int startIndex, float startPercentage, int endIndex, float endPercentage, double cost,
      JGeometry geometry) {
    this.subPath = new SubPathImpl(path, startIndex, startPercentage, endIndex, endPercentage, cost);
    this.geometry = geometry;
  }

  /**
   * The subpath is stored as given; if it is null, every getter except getGeometry throws
   * NullPointerException.
   */
  public SpatialSubPathImpl(SubPath subPath, JGeometry geometry) {
    this.subPath = subPath;
    this.geometry = geometry;
  }

  public JGeometry getGeometry() {
    return geometry;
  }

  @Override
  public Path getReferencePath() {
    return subPath.getReferencePath();
  }

  @Override
  public int getStartIndex() {
    return subPath.getStartIndex();
  }

  @Override
  public double getStartPercentage() {
    return subPath.getStartPercentage();
  }

  @Override
  public int getEndIndex() {
    return subPath.getEndIndex();
  }

  @Override
  public double getEndPercentage() {
    return subPath.getEndPercentage();
  }

  @Override
  public double getCost() {
    return subPath.getCost();
  }
}
