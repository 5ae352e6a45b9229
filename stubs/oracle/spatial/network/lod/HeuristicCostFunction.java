/* Stand-in for the vendor's oracle.spatial.network.lod.HeuristicCostFunction: the distance measure behind the A* estimate, written for this project. */
package oracle.spatial.network.lod;

public interface HeuristicCostFunction
{
    /**
     * Registers a search point lying on a link. The stand-in takes every coordinate from the
     * network read by NetworkIO, so implementations may have nothing to record.
     */
    void setUserData(PointOnNet point, NetworkExplorer explorer);

    /**
     * A distance between two coordinates that obeys the triangle inequality. The search scales
     * it by the smallest cost per distance of any link, so the estimate never exceeds the cost.
     */
    double distance(double x1, double y1, double x2, double y2);
}
