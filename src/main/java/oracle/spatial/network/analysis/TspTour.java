package oracle.spatial.network.analysis;

/**
 * Represents a Tsp tour.
 */
public interface TspTour {

  /**
   * Returns the stop visiting order of the input stop points.
   */
  public int[] getOrder();

  /**
   * Returns the subpaths between the consecutive stop points.
   */
  public SubPath[] getPaths();

}
