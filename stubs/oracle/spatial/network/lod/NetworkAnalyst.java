/* Stand-in for the vendor's oracle.spatial.network.lod.NetworkAnalyst: the analysis entry point over one network, written for this project. */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * Constraints are accepted but not applied: the project only ever passes null, and the
 * stand-in's constraint type has no members to consult.
 */
public class NetworkAnalyst
{
    private final NetworkExplorer explorer;

    public NetworkAnalyst(NetworkExplorer explorer)
    {
        this.explorer = explorer;
    }

    public NetworkExplorer getNetworkExplorer()
    {
        return explorer;
    }

    /** None: link costs come from the network's cost column. */
    public LinkCostCalculator[] getLinkCostCalculators()
    {
        return new LinkCostCalculator[0];
    }

    /** None: the stand-in has no node costs. */
    public NodeCostCalculator[] getNodeCostCalculators()
    {
        return new NodeCostCalculator[0];
    }

    /** The cheapest path from any start point to any end point; LODNetworkException if none. */
    public LogicalSubPath shortestPathAStar(PointOnNet[] startPoints, PointOnNet[] endPoints,
            LODNetworkConstraint constraint, HeuristicCostFunction heuristic,
            DynamicLinkLevelSelector linkLevelSelector) throws LODNetworkException
    {
        return new AStar(explorer, null, null, heuristic, linkLevelSelector).shortestPath(startPoints, endPoints);
    }

    /** Up to k loopless paths by increasing cost; LODNetworkException if there is none. */
    public LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int k,
            LODNetworkConstraint constraint) throws LODNetworkException
    {
        return new AStar(explorer, null, null, null, null).kShortestPaths(startPoints, endPoints, k);
    }

    /** The area reachable from the centers within the cost, as a concave hull. */
    public JGeometry withinCostPolygon(PointOnNet[] centers, double cost, LODNetworkConstraint constraint,
            Object unused) throws LODNetworkException
    {
        return new AStar(explorer, null, null, null, null).withinCostPolygon(centers, cost, false);
    }

    /** The area from which the centers are reached within the cost, as a concave hull. */
    public JGeometry withinReachingCostPolygon(PointOnNet[] centers, double cost, LODNetworkConstraint constraint,
            Object unused) throws LODNetworkException
    {
        return new AStar(explorer, null, null, null, null).withinCostPolygon(centers, cost, true);
    }

    /** A tour over the point groups (each group: alternative points of one stop). */
    public TspPath tsp(PointOnNet[][] points, TSP.TourFlag flag, LODNetworkConstraint constraint, TspOp2 tspOp)
            throws LODNetworkException
    {
        return tspOp.tsp(points, flag);
    }
}
