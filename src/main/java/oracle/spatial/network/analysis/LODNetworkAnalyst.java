/*
 * Adapts this package's NetworkAnalyst interface to the LOD network analysis library. The
 * constructor loads a cached network IO for the named network, reads its maximum link level and
 * obtains the LOD analyst that every query then delegates to. Each query turns PointOnNet arrays
 * into LOD points and runs a LOD search: A* with a dynamic link-level selector for single pairs,
 * k-shortest paths for alternatives, pairwise A* for many-to-many and TSP. The LOD results are
 * then wrapped in this package's SubPath, SpatialSubPath or TspTour types, and any
 * LODNetworkException is rethrown as NetworkAnalysisException. When numThreads exceeds one, the
 * many-to-many and TSP calls start the shared LOD analysis engine before the search and shut it
 * down afterwards.
 */
package oracle.spatial.network.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.AStar;
import oracle.spatial.network.lod.AnalysisEngine;
import oracle.spatial.network.lod.DefaultPairwiseCostCalculator;
import oracle.spatial.network.lod.DefaultPairwiseShortestPaths;
import oracle.spatial.network.lod.DefaultSingleSourceShortestPaths;
import oracle.spatial.network.lod.DynamicLinkLevelSelector;
import oracle.spatial.network.lod.GeodeticCostFunction;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.Matrix;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PairwiseShortestPaths;
import oracle.spatial.network.lod.ParallelPairwiseShortestPaths;
import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.lod.TspOp2;
import oracle.spatial.network.lod.TspPath;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.util.Logger;

/**
 * LODNetworkAnalyst implements NetworkAnalyst based on LOD network data model. 
 */
public class LODNetworkAnalyst implements NetworkAnalyst
{    
    /**
     * Shared by all instances and used only by startLODThreadPool to log engine restarts.
     */
    private static final Logger logger = Logger.getLogger(LODNetworkAnalyst.class.getName());
    
    /**
     * These three tuning values are handed unchanged to every DynamicLinkLevelSelector built here,
     * and no setter exists in this class, so every query uses these defaults.
     */
    private double[] costThresholds = {40000};
    private int numHighLevelNeighbors = 4;
    private double costMultiplier = 1.0;
    
    /**
     * Overwritten in the constructor with the level read from the network IO, so the initial 1
     * never reaches a query.
     */
    private int maxLinkLevel = 1;
    private String networkName = null;
    /**
     * Category and indices passed to every GeodeticCostFunction built here, telling the heuristic
     * where node coordinates are stored.
     */
    private int userDataCategory = 0;
    private int xCoordUserDataIndex = 0;
    private int yCoordUserDataIndex = 1;

    /**
     * Set once in the constructor; all searches, geometry reads and cost calculators come through
     * this analyst.
     */
    private oracle.spatial.network.lod.NetworkAnalyst lodAnalyst = null;
    
    /**
     * Passed to kShortestPaths and to the selector in getAStarAlgorithm; it starts as null and
     * nothing in this class assigns it.
     */
    private LODNetworkConstraint constraint = null;
    
    /**
     * Defaults to 0. Only values greater than 1 switch the many-to-many and TSP methods to the
     * parallel engine; 0 and 1 both run serially.
     */
    private int numThreads;

    public boolean isAnalysisFunctionSupported(AnalysisFunction function)
    {
        // Returns true for exactly five functions: the single-pair path and cost queries plus the
        // spatial and alternative path variants. Every other AnalysisFunction falls to the default
        // case and gets false.
        switch (function)
        {
        case ALTERNATIVE_PATHS:
        case SHORTEST_PATH:
        case SHORTEST_PATH_COST:
        case SPATIAL_SHORTEST_PATH:
        case SPATIAL_ALTERNATIVE_PATHS:        
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Sets the number of threads (processes) to use for analysis operations. 
     * @param numThreads the number of threads
     */
    public void setNumberOfThreads(int numThreads)
    {
        // No range check is made; the value is read again by each later many-to-many or TSP call.
        this.numThreads = numThreads;
    }

    /**
     * Returns the number of threads (processes) being used for analysis operations. 
     * @return the number of threads
     */
    public int getNumberOfThreads()
    {
        return numThreads;
    }
    
    /**
     * Creates a new LODNetworkAnalyst object. 
     * @param networkName the name of the network data model
     * @param dataSource access to DB connection to retrieve the network data model information
     * @param userDataCategory the LOD user data category to store network geometries
     * @param xCoordUserDataIndex the LOD user data index to store the x coordinate of a network
     * @param yCoordUserDataIndex the LOD user data index to store the y coordinate of a network
     * @throws NetworkAnalysisException
     */
    public LODNetworkAnalyst(String networkName, DbDataSource dataSource, int userDataCategory, int xCoordUserDataIndex, int yCoordUserDataIndex) throws NetworkAnalysisException
    {
        this.networkName = networkName;
        this.userDataCategory = userDataCategory;
        this.xCoordUserDataIndex = xCoordUserDataIndex;
        this.yCoordUserDataIndex = yCoordUserDataIndex;
        
        NetworkIO io = null;
        try
        {
            // Both the maximum link level and the analyst come from this one IO object, so they
            // describe the same network.
            io = LODNetworkManager.getCachedNetworkIO(dataSource, networkName, networkName, null);
            maxLinkLevel = io.readMaximumLinkLevel();
            lodAnalyst = LODNetworkManager.getNetworkAnalyst(io);
        }
        catch (LODNetworkException e)
        {
            // Any LOD failure aborts construction, so no caller ever holds an analyst without
            // lodAnalyst set.
            throw new NetworkAnalysisException(e);
        }
    }
        
    private oracle.spatial.network.lod.PointOnNet pointOnNetToLODPointOnNet(PointOnNet n)
    {
        // Node points convert by node id alone; all other points convert by link id plus the
        // percentage along that link.
        if (n.isNode())
        {
            return new oracle.spatial.network.lod.PointOnNet(n.getNodeId());
        }
        else
        {
            return new oracle.spatial.network.lod.PointOnNet(n.getLinkId(), n.getPercentage());
        }
    }
    
    private oracle.spatial.network.lod.PointOnNet[] pointOnNetsToLODPointOnNets(PointOnNet[] ns)
    {
        oracle.spatial.network.lod.PointOnNet[] result = new oracle.spatial.network.lod.PointOnNet[ns.length];
        for (int i = 0; i < ns.length; i++)
        {
            result[i] = pointOnNetToLODPointOnNet(ns[i]);
        }
        return result;
    }

    private oracle.spatial.network.lod.PointOnNet[][] pointOnNetsToLODPointOnNets(PointOnNet[][] ns)
    {
        // Keeps the jagged shape of the input. For example, {{a,b},{c}} becomes two rows of
        // lengths 2 and 1, each converted point by point.
        oracle.spatial.network.lod.PointOnNet[][] result = new oracle.spatial.network.lod.PointOnNet[ns.length][];
        for (int i = 0; i < ns.length; i++)
        {
            result[i] = new oracle.spatial.network.lod.PointOnNet[ns[i].length];
            for (int j = 0; j < ns[i].length; j++)
            {
                result[i][j] = pointOnNetToLODPointOnNet(ns[i][j]);
            }
        }
        return result;
    }
    
    private SubPath lodSubPathToSubPath(LogicalSubPath subPath, Direction direction)
    {
        // Builds a full Path from the reference path's node and link ids, then places the subpath
        // on it through start and end link indexes and percentages.
        LogicalPath lodPath = subPath.getReferencePath();
        
        // path
        long[] ids = lodPath.getNodeIds();
        LongArrayList nodeList = new LongArrayList(ids.length);        
        for (int i = 0; i < ids.length; i++)
        {
            nodeList.add(ids[i]);
        }
        
        ids = lodPath.getLinkIds();
        LongArrayList linkList = new LongArrayList(ids.length);
        for (int i = 0; i < ids.length; i++)
        {
            linkList.add(ids[i]);
        }
        // Only the first entry of the LOD cost array is kept; the subpath's cost below is taken
        // the same way.
        Path path = new PathImpl(direction, nodeList, linkList, lodPath.getCosts()[0]);
        
        // subpath
        return new SubPathImpl(path, subPath.getStartLinkIndex(), subPath.getStartPercentage(),
               subPath.getEndLinkIndex(), subPath.getEndPercentage(), subPath.getCosts()[0]);
    }
    
    private SubPath[] lodSubPathsToSubPaths(LogicalSubPath[] subPaths, Direction direction)
    {
        SubPath[] result = new SubPath[subPaths.length];
        
        for (int i = 0; i < subPaths.length; i++)
        {
            result[i] = lodSubPathToSubPath(subPaths[i], direction);
        }
        
        return result;
    }
    
    private SpatialSubPath lodSpatialSubPathToSpatialSubPath(oracle.spatial.network.lod.SpatialSubPath subPath, Direction direction)
    {
        // The LOD spatial subpath is passed where a LogicalSubPath is expected, so the id and cost
        // conversion is reused and only the geometry is added.
        SubPath subPath2 = lodSubPathToSubPath(subPath, direction);
        return new SpatialSubPathImpl(subPath2, subPath.getGeometry());
    }
    
    private SpatialSubPath[] lodSpatialSubPathsToSpatialSubPaths(oracle.spatial.network.lod.SpatialSubPath[] subPaths, Direction direction)
    {
        SpatialSubPath[] result = new SpatialSubPath[subPaths.length];
        
        for (int i = 0; i < subPaths.length; i++)
        {
            result[i] = lodSpatialSubPathToSpatialSubPath(subPaths[i], direction);
        }
        
        return result;
    }
        
    private TspTour lodTspPathToTspTour(TspPath tspPath, Direction direction)
    {        
        // Each leg of the tour is converted with the same direction label, and the LOD visiting
        // order is passed through as returned.
        SubPath[] subPaths = lodSubPathsToSubPaths(tspPath.getPaths(), direction);
        return new TspTourImpl(tspPath.getTspOrder(), subPaths);
    }
    
    public SubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,  Direction direction)
            throws NetworkAnalysisException
    {   
        oracle.spatial.network.lod.PointOnNet[] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
        oracle.spatial.network.lod.PointOnNet[] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
        // A fresh heuristic and selector are built on every call, so concurrent queries on one
        // analyst share no search state.
        HeuristicCostFunction heuristicFunction = new GeodeticCostFunction(userDataCategory, xCoordUserDataIndex, yCoordUserDataIndex);
        LogicalSubPath path = null;
        try
        {
            DynamicLinkLevelSelector linkLevelSelector = new DynamicLinkLevelSelector(lodAnalyst, maxLinkLevel, heuristicFunction, costThresholds, numHighLevelNeighbors, costMultiplier, null);
            path = lodAnalyst.shortestPathAStar(lodStartPoints, lodEndPoints, null, heuristicFunction, linkLevelSelector);
            // For BACKWARD the LOD path is reversed in place before conversion, so the returned
            // node and link lists follow the reversed order.
            if (direction == Direction.BACKWARD)
            {
                path.reverse();            
            }
            return lodSubPathToSubPath(path, direction);
        }
        catch (LODNetworkException e) 
        {           
            throw new NetworkAnalysisException(e);
        }
    }
    
    public double shortestPathCost(PointOnNet[] startPoints, PointOnNet[] endPoints, Direction direction)
            throws NetworkAnalysisException
    {
        oracle.spatial.network.lod.PointOnNet[] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
        oracle.spatial.network.lod.PointOnNet[] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
        HeuristicCostFunction heuristicFunction = new GeodeticCostFunction(userDataCategory, xCoordUserDataIndex, yCoordUserDataIndex);
        try
        {
            DynamicLinkLevelSelector linkLevelSelector = new DynamicLinkLevelSelector(lodAnalyst, maxLinkLevel, heuristicFunction, costThresholds, numHighLevelNeighbors, costMultiplier, null);
            // Runs the same A* search as shortestPath and returns the first cost entry directly,
            // without building a SubPath.
            LogicalSubPath path = lodAnalyst.shortestPathAStar(lodStartPoints, lodEndPoints, null, heuristicFunction, linkLevelSelector);
            return path.getCosts()[0];
        }
        catch (LODNetworkException e) 
        {           
            throw new NetworkAnalysisException(e);
        }
    }
    
    public SpatialSubPath spatialShortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints,  Direction direction)
            throws NetworkAnalysisException
    {       
        oracle.spatial.network.lod.PointOnNet[] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
        oracle.spatial.network.lod.PointOnNet[] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
        HeuristicCostFunction heuristicFunction = new GeodeticCostFunction(userDataCategory, xCoordUserDataIndex, yCoordUserDataIndex);
        LogicalSubPath path = null;
        try
        {
            DynamicLinkLevelSelector linkLevelSelector = new DynamicLinkLevelSelector(lodAnalyst, maxLinkLevel, heuristicFunction, costThresholds, numHighLevelNeighbors, costMultiplier, null);
            path = lodAnalyst.shortestPathAStar(lodStartPoints, lodEndPoints, null, heuristicFunction, linkLevelSelector);
            if (direction == Direction.BACKWARD)
            {
                path.reverse();            
            }
            // The geometry is read after any reversal, so it is built from the path in the order
            // that will be returned.
            oracle.spatial.network.lod.SpatialSubPath spath = lodAnalyst.getNetworkExplorer().getNetworkIO().readSpatialSubPath(path);
            return lodSpatialSubPathToSpatialSubPath(spath, direction);
        }
        catch (LODNetworkException e) 
        {           
            throw new NetworkAnalysisException(e);
        }
    }
    
    public SubPath[][] manyToManyShortestPaths(PointOnNet[][] startPoints, PointOnNet[][] endPoints, Direction direction)
            throws NetworkAnalysisException
    {
        try {
            LODNetworkConstraint networkConstraint = null;
            oracle.spatial.network.lod.PointOnNet[][] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
            oracle.spatial.network.lod.PointOnNet[][] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
            // A single A* instance is prepared from the end points and then shared by every source
            // row of the pairwise search.
            AStar aStar = getAStarAlgorithm(lodEndPoints);
            PairwiseShortestPaths multiPass = null;
            Matrix spMatrix;
            // The engine pool must be running before ParallelPairwiseShortestPaths is used; with 1
            // or fewer threads the plain pairwise search runs instead.
            if (numThreads > 1) {
                startLODThreadPool(numThreads);
    
                multiPass = new ParallelPairwiseShortestPaths(new DefaultSingleSourceShortestPaths(aStar));
            }
            else {
                multiPass = new DefaultPairwiseShortestPaths(aStar);
            }
            // Direction is passed to the LOD search as an integer code from
            // directionToLODDirection, not as this package's enum.
            spMatrix = multiPass.shortestPaths(lodStartPoints, lodEndPoints, networkConstraint, null, directionToLODDirection(direction));
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            // Output dimensions come from the returned matrix, and each cell is cast to
            // LogicalSubPath before conversion.
            int m_dim = spMatrix.getRowDimension();
            int n_dim = spMatrix.getColumnDimension();
            SubPath[][] ret = new SubPath[m_dim][n_dim];
            for (int i=0; i<m_dim; i++) {
                for (int j=0; j<n_dim; j++) {
                    ret[i][j] = lodSubPathToSubPath((LogicalSubPath)spMatrix.get(i,j), direction);
                }
            }
            return ret;
        }
        catch (LODNetworkException e) {
            // A LOD failure also shuts the pool down before the exception is rethrown.
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            throw new NetworkAnalysisException(e);
        }
    }
    
    public double[][] manyToManyShortestPathCosts(PointOnNet[][] startPoints, PointOnNet[][] endPoints, Direction direction)
            throws NetworkAnalysisException 
    {
        try {
            LODNetworkConstraint networkConstraint = null;
            oracle.spatial.network.lod.PointOnNet[][] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
            oracle.spatial.network.lod.PointOnNet[][] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
            AStar aStar = getAStarAlgorithm(lodEndPoints);
            PairwiseShortestPaths multiPass = null;
            double[][] costs;
            if (numThreads > 1) {
                startLODThreadPool(numThreads);
    
                multiPass = new ParallelPairwiseShortestPaths(new DefaultSingleSourceShortestPaths(aStar));
            }
            else {
                multiPass = new DefaultPairwiseShortestPaths(aStar);
            }
            costs = multiPass.shortestPathCosts(lodStartPoints, lodEndPoints, networkConstraint, null, directionToLODDirection(direction));
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            // The LOD cost array is returned as is; no per-cell conversion is needed.
            return costs;
        }
        catch (LODNetworkException e) {
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            throw new NetworkAnalysisException(e);
        }
    }
    
    public SubPath[] alternativePaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, double maxPathCostRatio, double maxAlternativeCost, Direction direction)
            throws NetworkAnalysisException 
    {
        try {
            oracle.spatial.network.lod.PointOnNet[] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
            oracle.spatial.network.lod.PointOnNet[] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
            // Only numPaths and the shared constraint shape the search. For BACKWARD each path is
            // reversed in place afterwards, as in shortestPath.
            LogicalSubPath[] paths = lodAnalyst.kShortestPaths(lodStartPoints, lodEndPoints, numPaths, constraint);
            if (direction == Direction.BACKWARD) {
                for (LogicalSubPath path : paths) {
                    path.reverse();
                }
            }
            // The conversion labels each path with the caller's direction, matching the reversal
            // just applied.
            return lodSubPathsToSubPaths(paths, direction);
        }
        catch (LODNetworkException e) {
            throw new NetworkAnalysisException(e);
        }
    }
    
    public SpatialSubPath[] spatialAlternativePaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int numPaths, double maxPathCostRatio, double maxAlternativeCost, Direction direction)
            throws NetworkAnalysisException 
    {
        try {
            oracle.spatial.network.lod.PointOnNet[] lodStartPoints = pointOnNetsToLODPointOnNets(startPoints);
            oracle.spatial.network.lod.PointOnNet[] lodEndPoints = pointOnNetsToLODPointOnNets(endPoints);
            LogicalSubPath[] paths = lodAnalyst.kShortestPaths(lodStartPoints, lodEndPoints, numPaths, constraint);
            oracle.spatial.network.lod.SpatialSubPath[] spaths =
                new oracle.spatial.network.lod.SpatialSubPath[paths.length];
            // Paths are processed in index order: each one is reversed if needed and then its
            // geometry is read, so spaths[i] always matches paths[i].
            for (int i=0; i<paths.length; i++) {
                if (direction == Direction.BACKWARD)
                {
                    paths[i].reverse();            
                }
                spaths[i] = lodAnalyst.getNetworkExplorer().getNetworkIO().readSpatialSubPath(paths[i]);
            }
            return lodSpatialSubPathsToSpatialSubPaths(spaths, direction);
        }
        catch (LODNetworkException e) 
        {            
            throw new NetworkAnalysisException(e);
        }
    }
    
    public JGeometry withinCostPolygon(PointOnNet[] centers, double cost, double toleranceValue, double tolerance, Direction direction)
            throws NetworkAnalysisException 
    {
        oracle.spatial.network.lod.PointOnNet[] lodCenters = pointOnNetsToLODPointOnNets(centers);
        try {
            // FORWARD asks for the area reachable from the centers. BACKWARD, and any other value,
            // asks for the area from which the centers can be reached. Only the centers and the
            // cost are forwarded.
            if (direction == Direction.FORWARD) {
                return lodAnalyst.withinCostPolygon(lodCenters, cost, null, null);
            } else {
                return lodAnalyst.withinReachingCostPolygon(lodCenters, cost, null, null);
            }
        }
        catch (LODNetworkException e) 
        {
            throw new NetworkAnalysisException(e);
        }
    }

    private static TSP.TourFlag tspTourFlagToLodTspTourFlag(TspTourFlag tspTourFlag) {
        // CLOSED and any unlisted value both map to a closed LOD tour. A null flag throws
        // NullPointerException from the switch.
        switch (tspTourFlag) {
        case OPEN:
            return TSP.TourFlag.OPEN;
        case OPEN_FIXED_START:
            return TSP.TourFlag.OPEN_FIXED_START;
        case OPEN_FIXED_END:
            return TSP.TourFlag.OPEN_FIXED_END;
        case OPEN_FIXED_START_END:
            return TSP.TourFlag.OPEN_FIXED_START_END;
        case CLOSED:
        default:
            return TSP.TourFlag.CLOSED;
        }
    }

    private static void startLODThreadPool(int numThreads) {
        // The engine and its configuration are process-wide singletons, so this changes thread
        // settings for every analyst. For example, with 4 configured and 8 requested, a running
        // engine is stopped, the config is set to 8 and the engine is restarted; if 8 is already
        // configured and the engine is running, nothing happens.
        int currentNumThreads = ConfigManager.getConfigManager().getEngineConfig().getNumThreads();
        if (currentNumThreads != numThreads) {
            if (AnalysisEngine.getAnalysisEngine().isRunning()) {
                logger.info("Shuting down LOD analysis engine thread pool with " + currentNumThreads+" threads");
                AnalysisEngine.getAnalysisEngine().shutdown();
            }
            logger.info("Seting LOD engine config to "+numThreads+" threads");
            ConfigManager.getConfigManager().getEngineConfig().setNumThreads(numThreads);
        }
        if (!AnalysisEngine.getAnalysisEngine().isRunning()) {
            logger.info("Starting LOD analysis engine thread pool with "+numThreads);
            AnalysisEngine.getAnalysisEngine().startup();
        }
    }

    private static void stopLODThreadPool() {
        // Shuts down the shared engine whether or not it is running, including for any other
        // caller using it at the same time.
        AnalysisEngine.getAnalysisEngine().shutdown();
    }

    private AStar getAStarAlgorithm(oracle.spatial.network.lod.PointOnNet[][] lodPoints) throws LODNetworkException {
        AStar aStar;
        NetworkExplorer networkExplorer = lodAnalyst.getNetworkExplorer();
        // This local reads the level from the network IO again and shadows the field of the same
        // name.
        int maxLinkLevel = networkExplorer.getNetworkIO().readMaximumLinkLevel();
        LinkCostCalculator[] linkCostCalculators = lodAnalyst.getLinkCostCalculators();
        NodeCostCalculator[] nodeCostCalculators = lodAnalyst.getNodeCostCalculators();
        // This heuristic is built with an extra -1 argument, unlike the three-argument form used
        // by the single-pair methods.
        HeuristicCostFunction heuristicFunction = new GeodeticCostFunction(userDataCategory, xCoordUserDataIndex, yCoordUserDataIndex, -1);
        DynamicLinkLevelSelector linkLevelSelector = new DynamicLinkLevelSelector(lodAnalyst, maxLinkLevel,
          heuristicFunction, costThresholds, numHighLevelNeighbors, costMultiplier, constraint);
        // points lying on a link set the heuristic function's user data
        for (oracle.spatial.network.lod.PointOnNet[] pts: lodPoints) {
            for (oracle.spatial.network.lod.PointOnNet pt: pts) {
                if (pt.isPointOnLink()) {
                    heuristicFunction.setUserData(pt, networkExplorer);
                }
            }
        }
        // The link and node cost calculators come from lodAnalyst, so the pairwise search costs
        // links and nodes the same way as the analyst's own queries.
        aStar = new AStar(networkExplorer, linkCostCalculators, nodeCostCalculators, heuristicFunction, linkLevelSelector);
        return aStar;
    }

    public TspTour tsp(PointOnNet[][] points, TspTourFlag tourFlag, Direction direction)
            throws NetworkAnalysisException 
    {
        LODNetworkConstraint networkConstraint = null;
        oracle.spatial.network.lod.PointOnNet[][] lodPoints = pointOnNetsToLODPointOnNets(points);
        TSP.TourFlag lodTourFlag = tspTourFlagToLodTspTourFlag(tourFlag);
        try {
            // The A* instance is prepared from all tour points, so on-link points among them have
            // their heuristic user data set before the search.
            AStar aStar = getAStarAlgorithm(lodPoints);
            PairwiseShortestPaths multiPass = null;
            if (numThreads > 1) {
                startLODThreadPool(numThreads);
    
                multiPass = new ParallelPairwiseShortestPaths(new DefaultSingleSourceShortestPaths(aStar));
            }
            else {
                multiPass = new DefaultPairwiseShortestPaths(aStar);
            }
            // Pairwise costs between tour points come from the serial or parallel search chosen
            // above; TspOp2 receives both that calculator and the A* instance.
            DefaultPairwiseCostCalculator pairwiseCostCalculator = new DefaultPairwiseCostCalculator(multiPass);
            TspOp2 tspOp = new TspOp2(pairwiseCostCalculator, aStar);
            TspPath path = lodAnalyst.tsp(lodPoints, lodTourFlag, networkConstraint, tspOp);
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            // The pool is stopped only after the tour is solved, because the pairwise calculator
            // may still be using it inside lodAnalyst.tsp.
            return lodTspPathToTspTour(path, direction);
        }
        catch (LODNetworkException e) 
        {
            if (numThreads > 1) {
                stopLODThreadPool();
            }
            throw new NetworkAnalysisException(e);
        }
    }
    
    private int directionToLODDirection(Direction direction)
    {
        // BACKWARD maps to 2; FORWARD and any other value map to 1.
        switch (direction) {
            case BACKWARD:
                return 2;
            case FORWARD:
            default:
                return 1;
        }
    }
    
    /**
     * Holds the arrays by reference and returns the same arrays, so callers share and can change
     * the stored order and paths.
     */
    private static class TspTourImpl implements TspTour
    {
        int[] order;
        SubPath[] paths;
        
        TspTourImpl(int[] order, SubPath[] paths)
        {
            this.order = order;
            this.paths = paths;
        }
        
        public int[] getOrder()
        {
            return order;
        }
        
        public SubPath[] getPaths()
        {
            return paths;
        }
    }
}
