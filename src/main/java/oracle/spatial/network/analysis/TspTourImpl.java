/*
 * Holds a visiting order and its subpaths as passed in; both getters return the same array
 * references.
 */
package oracle.spatial.network.analysis;

public class TspTourImpl implements TspTour {
  int[] order;
  SubPath[] paths;

  public TspTourImpl(int[] order, SubPath[] paths) {
    this.order = order;
    this.paths = paths;
  }

  @Override
  public int[] getOrder() {
    return order;
  }

  @Override
  public SubPath[] getPaths() {
    return paths;
  }
}
