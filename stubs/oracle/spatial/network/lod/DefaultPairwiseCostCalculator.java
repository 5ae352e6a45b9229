/* Stand-in for the vendor's oracle.spatial.network.lod.DefaultPairwiseCostCalculator: the cost matrix between point groups for TSP, written for this project. */
package oracle.spatial.network.lod;

public class DefaultPairwiseCostCalculator
{
    private final PairwiseShortestPaths paths;

    public DefaultPairwiseCostCalculator(PairwiseShortestPaths paths)
    {
        this.paths = paths;
    }

    /** Forward costs from each group to each group; infinite where there is no path. */
    double[][] costs(PointOnNet[][] points) throws LODNetworkException
    {
        return paths.shortestPathCosts(points, points, null, null, 1);
    }
}
