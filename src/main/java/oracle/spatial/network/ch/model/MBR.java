/*
 * Stores a rectangle as its four limits and returns each unchanged; the constructor accepts any
 * values and doesn't check that a minimum lies below its maximum.
 */
package oracle.spatial.network.ch.model;

/**
 * An axis-aligned rectangle in the coordinates of the node geometry.
 */
public class MBR {

  private double minX;
  private double minY;
  private double maxX;
  private double maxY;

  public MBR(double minX, double minY, double maxX, double maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  public double getMinX() {
    return minX;
  }

  public double getMinY() {
    return minY;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMaxY() {
    return maxY;
  }
}
