/* Stand-in for the vendor's oracle.spatial.network.lod.DefaultPairwiseShortestPaths: pairwise shortest paths on the calling thread, written for this project. */
package oracle.spatial.network.lod;

/** One search per start group, run one after the other. */
public class DefaultPairwiseShortestPaths implements PairwiseShortestPaths
{
    private final DefaultSingleSourceShortestPaths rows;

    public DefaultPairwiseShortestPaths(AStar aStar)
    {
        this.rows = new DefaultSingleSourceShortestPaths(aStar);
    }

    /**
     * Both methods here ignore the constraint argument, unlike Oracle's class, which applies it to
     * the searches; results agree only for a null constraint.
     */
    public Matrix shortestPaths(PointOnNet[][] startPoints, PointOnNet[][] endPoints, LODNetworkConstraint constraint,
            Object unused, int direction) throws LODNetworkException
    {
        Matrix matrix = new Matrix(startPoints.length, endPoints.length);
        for (int i = 0; i < startPoints.length; i++)
        {
            LogicalSubPath[] row = rows.row(startPoints[i], endPoints, direction, new double[endPoints.length], true);
            for (int j = 0; j < row.length; j++)
            {
                matrix.set(i, j, row[j]);
            }
        }
        return matrix;
    }

    public double[][] shortestPathCosts(PointOnNet[][] startPoints, PointOnNet[][] endPoints,
            LODNetworkConstraint constraint, Object unused, int direction) throws LODNetworkException
    {
        double[][] costs = new double[startPoints.length][endPoints.length];
        for (int i = 0; i < startPoints.length; i++)
        {
            rows.row(startPoints[i], endPoints, direction, costs[i], false);
        }
        return costs;
    }
}
