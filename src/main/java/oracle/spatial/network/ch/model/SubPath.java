/*
 * Portion of a reference path, from a start index and percentage to an end index and percentage,
 * with its own cost.
 */
package oracle.spatial.network.ch.model;

public interface SubPath {
  public Path getReferencePath();
  public int getStartIndex();
	public double getStartPercentage();
	public int getEndIndex();
	public double getEndPercentage();
  public int getCost();
}
