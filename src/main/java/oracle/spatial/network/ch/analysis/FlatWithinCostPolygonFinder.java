package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;

/**
 * Finds a within cost polygon using a DijkstraWithinCostPolygon algorithm and a given 
 * concave hull generator.
 */
class FlatWithinCostPolygonFinder 
{
    /**
     * Both defaults are always overwritten by the constructor.
     */
    private int maxCost = Integer.MAX_VALUE;
    private double accuracy = 90;
    private Direction direction;
    private SearchNodeInfo[] myStartSearchNodeInfo;        
    private WithinCostPolygonAlgorithm algo;

    /**
     * Creates a DijkstraWithinCostPolygon algorithm object with a given concave hull 
     * generator.
     *
     * @param network The original (internal) network.
     * @param startPoints Start points.
     * @param maxCost Maximum cost, in internal cost metric.
     * @param accuracy The desired compromise between accuracy and scalability; values
     * below 100 enable the approximating mode of the algorithm.
     * @param direction Search direction.
     * @param reader GeometryReader.
     * @param hullGen Concave hull generator.
     */
    public FlatWithinCostPolygonFinder( 
        Network network, PointOnNet[] startPoints, int maxCost, double accuracy,
        Direction direction, GeometryReader reader, ConcaveHullGenerator hullGen
    ) {
        this.direction = direction;
        this.maxCost = maxCost;
        this.accuracy = accuracy;
        myStartSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(
            startPoints, network, direction 
        );
        // The approximating flag is fixed here from accuracy. For example, 90 gives true and 100
        // gives false. The same accuracy is also passed on each run.
        algo = new DijkstraWithinCostPolygon(
            network, reader, hullGen, ( accuracy < 100 )
        );
    }

    /**
     * Computes a within cost polygon geometry.
     * 
     * @return Within cost polygon geometry.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    public JGeometry computeWithinCostPolygon()
    throws NetworkAnalysisException, NetworkAccessException
    {
        // Each call runs the algorithm again with the start nodes, cost and accuracy fixed at
        // construction.
        return algo.withinCostPolygon( myStartSearchNodeInfo, maxCost, accuracy, direction );
    }
}
