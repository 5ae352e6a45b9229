/*
 * Value holder for a sub-path of a reference path, ordered by cost alone.
 */
package oracle.spatial.network.ch.model;

public class SubPathImpl implements SubPath, Comparable<SubPathImpl> {

  /**
   * Held by reference; the indexes are not checked against it.
   */
  private Path path;

  private int startIndex;
  private double startPercentage;
  private int endIndex;
  private double endPercentage;

  private int cost;

  public SubPathImpl(Path path, int startIndex, double startPercentage, int endIndex, double endPercentage, int cost) {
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
  public int getCost() {
    return cost;
  }

  @Override
  public String toString(){
    final StringBuilder builder = new StringBuilder();
    // Positions print as percentage@index, for example 0.25@2 -> 0.75@5, followed by the cost and
    // the whole reference path.
    builder.append("SubPath ")
    .append(startPercentage).append('@').append(startIndex).append(" -> ")
    .append(endPercentage).append('@').append(endIndex)		   
    .append("costs ").append(cost)
    .append(System.getProperty("line.separator"))
    .append("Reference path ").append(System.getProperty("line.separator"))
    .append(path.toString());

    return builder.toString();
  }

  @Override
  public int compareTo(final SubPathImpl other) {
    // Equal costs return 0 even for different sub-paths, so a sorted set keeps only one of them.
    if(getCost() < other.getCost()){
      return -1;
    } else if(getCost() > other.getCost()){
      return 1;
    }
    return 0;
  }

}
