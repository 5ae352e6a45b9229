package oracle.spatial.network.analysis;

import oracle.spatial.geometry.JGeometry;

/**
 * This interface represents network analysis operations, such as shortest path query.
 */
public interface NetworkAnalyst 
{    
    /**
     * Lets a caller test an operation before calling it. Every operation below is declared for all
     * implementations, so a false answer means the implementation does not support the operation,
     * not that the method is absent. LODNetworkAnalyst answers true for five values only.
     */
    boolean isAnalysisFunctionSupported(AnalysisFunction function);
    
    /**
     * Finds a shortest path between two points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param direction a Traversal direction (FORWARD or BACKWARD) 
     * for the shortest path
     * @return shortest path
     * @throws NetworkAnalysisException
     */
    SubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,  Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Finds the cost of a shortest path between two points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param direction – a Traversal direction (FORWARD or BACKWARD) 
     * for the shortest path
     * @return shortest path cost
     * @throws NetworkAnalysisException
     */
    double shortestPathCost(PointOnNet[] startPoints, PointOnNet[] endPoints,  Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;

    /**
     * Finds a shortest path between two points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param direction – a Traversal direction (FORWARD or BACKWARD) 
     * for the shortest path
     * @return shortest path
     * @throws NetworkAnalysisException
     */
    SpatialSubPath spatialShortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,  Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Finds shortest paths between many starting points and many ending points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param direction – a Traversal direction (FORWARD or BACKWARD) 
     * for the shortest path
     * @return two dimensional array of shortest paths among starting and ending points
     * @throws NetworkAnalysisException
     */
    SubPath[][] manyToManyShortestPaths(PointOnNet[][] startPoints, PointOnNet[][] endPoints, Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Finds shortest paths between many starting points and many ending points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param direction – a Traversal direction (FORWARD or BACKWARD) 
     * for the shortest path
     * @return two dimensional array of shortest path costs among starting and ending points
     * @throws NetworkAnalysisException
     */
    double[][] manyToManyShortestPathCosts(PointOnNet[][] startPoints, PointOnNet[][] endPoints, Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Returns a number of alternative paths between two points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param numPaths the maximum number of alternative paths between start and end points
     * @param maxPathCostRatio the maximum ratio of alternative path cost to 
     * shortest path cost between start and end points
     * @param maxAlternativeCost the maximum cost of alternative paths
     * @param direction a Traversal direction (FORWARD or BACKWARD) for the alternative paths
     * @return alternative paths between start and end points
     * @throws NetworkAnalysisException
     */
    SubPath[] alternativePaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, double maxPathCostRatio,
        double maxAlternativeCost, Direction direction) throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Returns a number of alternative paths between two points in a network.
     * @param startPoints the starting points from which a shortest path source node 
     * is selected such that it is a main node or anchor node that has min cost to 
     * reach the destination
     * @param endPoints the ending point to which a shortest path destination node
     * is selected such that it has min cost while starting from source node
     * @param numPaths the maximum number of alternative paths between start and end points
     * @param maxPathCostRatio the maximum ratio of alternative path cost to 
     * shortest path cost between start and end points
     * @param maxAlternativeCost the maximum cost of alternative paths
     * @param direction a Traversal direction (FORWARD or BACKWARD) for the alternative paths
     * @return alternative paths between start and end points
     * @throws NetworkAnalysisException
     */
    SpatialSubPath[] spatialAlternativePaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, double maxPathCostRatio,
        double maxAlternativeCost, Direction direction) throws NetworkAccessException, NetworkAnalysisException;
    
    /**
     * Solves Traveling Salesman Problem (TSP).
     * @param points the points to span the traveling area
     * @param tourFlag the type of tour (closed, or open with optionally fixed start and/or end)
     * @param direction Traversal direction (FORWARD or BACKWARD) 
     * for shortest paths between TSP points
     * @return the TSP tour (list of points to traverse)
     * @throws NetworkAnalysisException
     */
    TspTour tsp(PointOnNet[][] points, TspTourFlag tourFlag, Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
            
    /**
     * Finds a polygon subnetwork drive area that is reachable in specified amount of cost
     * starting from specified points.
     * @param centers center of cost area
     * @param cost max cost to search to find the area
     * @param toleranceValue curve tolerance value (> 0) to generate curved polygon
     * @param tolerance curve tolerance (0 .. 1) to generate curved polygon
     * @param direction Traversal direction (FORWARD or BACKWARD) 
     * for reaching the area
     * @return within cost polygon
     * @throws NetworkAnalysisException
     */
    JGeometry withinCostPolygon(PointOnNet[] centers, double cost, double toleranceValue, double tolerance, Direction direction)
        throws NetworkAccessException, NetworkAnalysisException;
            
    /**
     * Used as the argument to isAnalysisFunctionSupported. Most names follow the operations below;
     * for example, SPATIAL_SHORTEST_PATH stands for spatialShortestPath and
     * MANY_TO_MANY_SHORTEST_PATH_COSTS stands for manyToManyShortestPathCosts. An implementation
     * decides for itself which values it reports as supported. A value missing from its switch
     * falls to the default answer.
     */
    enum AnalysisFunction 
    {
        ALTERNATIVE_PATHS,
        MANY_TO_MANY_SHORTEST_PATHS,
        MANY_TO_MANY_SHORTEST_PATH_COSTS,
        NETWORK_BUFFER,
        SHORTEST_PATH,
        SHORTEST_PATH_COST,
        SPATIAL_ALTERNATIVE_PATHS,
        SPATIAL_SHORTEST_PATH,
        TSP,
        WITHIN_COST_POLYGON
    }
    
    /**
     * Chooses the tour shape for tsp. An implementation that translates these flags into another
     * engine's flags must handle every value. LODNetworkAnalyst maps each flag to the LOD flag of
     * the same name and falls back to CLOSED for anything it does not match. Adding a value here
     * therefore turns it into a closed tour in that analyst unless its switch is extended.
     */
    enum TspTourFlag
    {
        /**
         * The default shape in LODNetworkAnalyst's mapping, and also the result for any unmatched
         * flag.
         */
        CLOSED,
        OPEN,
        /**
         * Combined with OPEN_FIXED_END, this matches OPEN_FIXED_START_END, which LODNetworkAnalyst
         * maps as its own separate flag.
         */
        OPEN_FIXED_START, 
        OPEN_FIXED_END,
        OPEN_FIXED_START_END
    }
}
