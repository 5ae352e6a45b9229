/*
 * Stores a reference path, start and end positions each given as an index plus a percentage, and a
 * cost, all exactly as passed, with no range checks and no setters.
 */
package oracle.spatial.network.analysis;

/**
 * Represents a subpath from a path.
 */
public class SubPathImpl implements SubPath {

  private Path path;
  private int startIndex;
  private double startPercentage;
  private int endIndex;
  private double endPercentage;
  private double cost;

  /**
   * The cost is not derived from the path here, so the caller has to supply one that matches the
   * chosen stretch.
   */
  public SubPathImpl(Path path, int startIndex, double startPercentage, int endIndex, double endPercentage, double cost) {
    this.path = path;
    this.startIndex = startIndex;
    this.startPercentage = startPercentage;
    this.endIndex = endIndex;
    this.endPercentage = endPercentage;
    this.cost = cost;
  }

  @Override
  public Path getReferencePath() {
    return path;
  }

  @Override
  public int getStartIndex() {
    return startIndex;
  }

  @Override
  public double getStartPercentage() {
    return startPercentage;
  }

  @Override
  public int getEndIndex() {
    return endIndex;
  }

  @Override
  public double getEndPercentage() {
    return endPercentage;
  }

  @Override
  public double getCost() {
    return cost;
  }
}
