/* Stand-in for the vendor's oracle.spatial.network.lod.PairwiseShortestPaths: shortest paths between every start group and every end group, written for this project. */
package oracle.spatial.network.lod;

/**
 * Row i, column j: direction 1 (forward) from start group i to end group j; direction 2
 * (backward) from end group j to start group i. Each group lists alternative points of one
 * location. The constraint and the fourth argument are not used.
 */
public interface PairwiseShortestPaths
{
    /** Cells hold LogicalSubPaths; LODNetworkException if a pair has no path. */
    Matrix shortestPaths(PointOnNet[][] startPoints, PointOnNet[][] endPoints, LODNetworkConstraint constraint,
            Object unused, int direction) throws LODNetworkException;

    /** Costs; Double.POSITIVE_INFINITY where a pair has no path. */
    double[][] shortestPathCosts(PointOnNet[][] startPoints, PointOnNet[][] endPoints,
            LODNetworkConstraint constraint, Object unused, int direction) throws LODNetworkException;
}
