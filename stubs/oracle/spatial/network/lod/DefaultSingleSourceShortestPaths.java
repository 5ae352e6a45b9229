/* Stand-in for the vendor's oracle.spatial.network.lod.DefaultSingleSourceShortestPaths: one search from a point group to many groups, written for this project. */
package oracle.spatial.network.lod;

public class DefaultSingleSourceShortestPaths
{
    private final AStar aStar;

    public DefaultSingleSourceShortestPaths(AStar aStar)
    {
        this.aStar = aStar;
    }

    /**
     * Row of PairwiseShortestPaths for one start group: fills costs, returns the paths if
     * wantPaths (else null).
     */
    LogicalSubPath[] row(PointOnNet[] startGroup, PointOnNet[][] endPoints, int direction, double[] costs,
            boolean wantPaths) throws LODNetworkException
    {
        return aStar.oneToMany(startGroup, endPoints, direction == 2, costs, wantPaths);
    }
}
