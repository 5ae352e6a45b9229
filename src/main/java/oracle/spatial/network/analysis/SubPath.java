package oracle.spatial.network.analysis;

/**
 * Represents a subpath from a path.
 */
public interface SubPath {

  /**
   * Start and end are positions in the reference path, each with a percentage.
   */
  public Path getReferencePath();

  public int getStartIndex();

  public double getStartPercentage();

  public int getEndIndex();

  public double getEndPercentage();

  public double getCost();
}
