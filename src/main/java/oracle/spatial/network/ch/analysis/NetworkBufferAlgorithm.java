package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;

/**
 * Network buffer algorithm interface.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 */
interface NetworkBufferAlgorithm {
  /**
   * Collects what is reachable from the given nodes within costBound in the given direction,
   * subject to the constraint.
   */
  public NetworkBuffer networkBuffer(SearchNodeInfo[] nodes, int costBound, Constraint constraint, Direction direction) 
        throws NetworkAnalysisException, NetworkAccessException;
}
