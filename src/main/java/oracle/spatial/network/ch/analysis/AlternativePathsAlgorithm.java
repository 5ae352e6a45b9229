package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Path;

/**
 * Client interface for an alternative routes algorithms.
 */
interface AlternativePathsAlgorithm {
  /** 
   * Returns all alternative paths between startNodes and endNodes. 
   * @param startNodes The start nodes.
   * @param endNodes the end nodes.
   * @param maxNumAlternativePaths The maximum number of alternative paths.
   * @return All alternative paths between startNodes and endNodes.
   * @throws NetworkAnalysisException 
   */
  Path[] alternativePaths(SearchNodeInfo[] startNodes, SearchNodeInfo[] endNodes, int maxNumAlternativePaths) throws NetworkAnalysisException;
}
