/*
 * Contract for a collection of analysis-level paths. They can be looked up by source and target
 * id, listed in full, or limited to the k shortest or k most remote.
 */
package oracle.spatial.network.ch.model;

public interface Paths {

  public Iterable<oracle.spatial.network.analysis.Path> getPaths();

  public oracle.spatial.network.analysis.Path getPath(Object fromId, Object toId);

  public Iterable<oracle.spatial.network.analysis.Path> getBottomK(int numShortestPaths);

  public Iterable<oracle.spatial.network.analysis.Path> getTopK(int numMostRemotePaths);

  public long size();
}
