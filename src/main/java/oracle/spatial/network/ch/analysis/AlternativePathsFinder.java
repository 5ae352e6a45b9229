package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.SubPath;

/**
 * Generates all alternative paths.
 */
interface AlternativePathsFinder {
  /**
   * Returns all alternative paths between startNode and endNode. 
   * @return all alternative paths between startNode and endNode.
   * @throws NetworkAnalysisException 
   * @throws NetworkAccessException 
   */
  SubPath[] computeAlternativePaths(int maxNumAlternativePaths) throws NetworkAnalysisException, NetworkAccessException;
}
