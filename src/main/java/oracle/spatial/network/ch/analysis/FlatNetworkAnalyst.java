package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.NetworkAnalyst;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SpatialSubPathImpl;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.analysis.TspTour;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.io.StringUserDataReader;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.util.Logger;

/**
 * The FlatNetworkAnalyst holds the constraints and cost bound used to solve network 
 * analysis problems on the original (flat) network.
 * <p>
 * Note that the search space defined by a set of constraints may be empty. Hence, it is 
 * possible that, after constraints have been registered, a query execution method such
 * as {@link #withinCostPolygon} may return null.
 */
public class FlatNetworkAnalyst implements NetworkAnalyst
{
    /**
     * Used only to log how long path geometry retrieval takes.
     */
    private static Logger logger = Logger.getLogger( FlatNetworkAnalyst.class.getName() );

    /**
     * The network (node, link, path) with original ids.
     */
    Network originalNetwork;

    /**
     * The primary cost index.
     */
    int primaryCostIndex = 0;

    /**
     * The cost-related data.
     */
    CostDataManager costDataManager;

    /**
     * The user data manager.
     */
    /*package*/ UserDataManager userDataManager;

    /**
     * The network information.
     */
    NetworkInfo networkInfo;

    /**
     * List of active constraints.
     */
    List<Constraint> constraints = new ArrayList<Constraint>();

    /**
     * Bound in the primary cost dimension in internal cost metric.
     * It is Integer.MAX_VALUE by default. The user sets a different bound using 
     * {@link #setCostBound(double)} or {@link #setInternalCostBound(int)}.
     */
    int internalCostBound = Integer.MAX_VALUE;

    /**
     * Constructs a FlatNetworkAnalyst for the primary cost index from the given input
     * data.
     * 
     * @param originalNetwork Node and link data.
     * @param primaryCostIndex The primary cost index.
     * @param costDataManager The cost data.
     * @param userDataManager The user data.
     * @param networkInfo Network information.
     */
    public FlatNetworkAnalyst( 
        Network originalNetwork, int primaryCostIndex, 
        CostDataManager costDataManager, UserDataManager userDataManager,
        NetworkInfo networkInfo
    ) {
        // Arguments are stored without checks. A null manager or network fails only when a query
        // or constraint method first uses it.
        init( originalNetwork, primaryCostIndex, costDataManager, userDataManager, networkInfo );
    }

    /**
     * Initializes constructor variables.
     *
     * @param originalNetwork Node and link data.
     * @param primaryCostIndex The primary cost index.
     * @param costDataManager The cost data.
     * @param userDataManager The user data.
     * @param networkInfo Network information.
     */
    private void init( 
        Network originalNetwork, int primaryCostIndex, 
        CostDataManager costDataManager, UserDataManager userDataManager,
        NetworkInfo networkInfo
    ) {
        // References are stored, not copied, so later changes to these objects are seen by every
        // later query.
        this.originalNetwork = originalNetwork;
        this.primaryCostIndex = primaryCostIndex;
        this.costDataManager = costDataManager;
        this.userDataManager = userDataManager;
        this.networkInfo = networkInfo;
    }

    /**
     * Returns the primary cost index.
     *
     * @return primary cost index.
     */
    public int getPrimaryCostIndex() {
        return primaryCostIndex;
    }

    /**
     * Returns the original Network (node and link data).
     *
     * @return original network.
     */
    public Network getOriginalNetwork() {
        return originalNetwork;
    }

    /**
     * Returns the cost-related data.
     * 
     * @return cost data manager.
     */
    public CostDataManager getCostDataManager() {
        return costDataManager;
    }

    /**
     * Returns the user data.
     * 
     * @return user data.
     */
    public UserDataManager getUserDataManager() {
        return userDataManager;
    }

    /**
     * Returns the network information.
     * 
     * @return network information.
     */
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    /**
     * Sets the bound in the primary cost dimension, in external cost metric.
     *
     * @param cost The primary cost in external cost metric, e.g. units of 
     * minutes.
     */
    public void setCostBound( double cost ) {
        // The external cost is converted with the primary dimension's converter into an int. This
        // bound is applied only by internalShortestPath and the methods built on it.
        // withinCostPolygon and networkBuffer take their own maxCost instead.
        internalCostBound = costDataManager.getCostConverters()[primaryCostIndex].
            externalToInternalCost( cost );
    }

    /**
     * Returns the bound in the primary cost dimension, in external cost metric.
     *
     * @return bound in the primary cost dimension, in external cost metric.
     */
    public double getCostBound() {
        // The bound is held as an int, so this returns the converted-back internal value. That may
        // differ from the double last passed to setCostBound.
        return costDataManager.getCostConverters()[primaryCostIndex].
            internalToExternalCost( internalCostBound );
    }

    /**
     * Sets the bound in the primary cost dimension, in internal cost metric.
     * 
     * @param internalCostBound The bound in internal cost metric.
     */
    /*package*/ void setInternalCostBound( int internalCostBound )
    {
        // No conversion happens here; the value must already be in internal cost metric.
        this.internalCostBound = internalCostBound;
    }

    /**
     * Returns the bound in the primary cost dimension, in internal cost metric.
     *
     * @return The bound in internal cost metric.
     */
    /*package*/ int getInternalCostBound()
    {
        return internalCostBound;
    }

    /**
     * Clears the current constraints.
     */
    public void clearConstraints() {
        // Clears the list in place. If setConstraints installed a caller's list, that same list is
        // emptied.
        constraints.clear();
    }

    /**
     * Add a constraint. 
     *
     * @param constraint The constraint to be added.
     */
    public void addConstraint( Constraint constraint ) {
        // Neither null nor duplicate constraints are rejected. Each entry is combined into every
        // later query.
        constraints.add( constraint );
    }
    
    /**
     * Returns all active constraints.
     * 
     * @return List of active constraints.
     */
    public List<Constraint> getConstraints()
    {
        // Returns the live list, so edits by the caller change the constraints used by later
        // queries.
        return constraints;
    }
    
    /**
     * Replaces the list of active constraints with the given list.
     * 
     * @param constraints List of active constraints.
     */
    public void setConstraints( List<Constraint> constraints)
    {
        // The given list is kept by reference and later add and clear calls modify it. It must not
        // be null, because every query calls size() on it.
        this.constraints = constraints;
    }    

    /**
     * Adds a link constraint based on external (original) link ids. The external ids
     * are mapped to internal ids using the link id map of the user data manager.
     *
     * @param operator The comparison operator (for example, EQ for equal, GT for greater
     * than, etc.).
     * @param linkIds The list of external ids.
     */
    public void addLinkIdConstraint( 
        NumberComparisonOperator operator, long[] linkIds
    ) {
        // The ids must be external ids, since they are resolved through the user data manager's
        // link id map.
        Constraint constraint = new LinkIdConstraint(
            operator, linkIds, userDataManager.getLinkIdMap()
        );
        constraints.add( constraint );
    }

    /**
     * Adds a comparison constraint based on the link cost of cost dimension 0. For example,
     * to add a constraint allowing only links that cost at most 800, a class would use 
     * addLinkCostConstraint(NumberComparisonOperator.LE, 800).
     * 
     * @param operator The comparison operator (for example, EQ (equal), GT (greater than), 
     * etc.).
     * @param cost The cost cutoff (or bound), in external cost metric.
     */
    public void addLinkCostConstraint( 
        NumberComparisonOperator operator, double cost
    ) {
        // Always uses cost dimension 0, whatever primaryCostIndex is.
        addLinkCostConstraint( 0, operator, cost );
    }

    /**
     * Adds a comparison constraint based on the given cost dimension. For example, to add a 
     * constraint allowing only links that cost at most 800 in dimension 0, a class would use 
     * addLinkCostConstraint(0, NumberComparisonOperator.LE, 800).
     * 
     * @param costIndex The cost dimension index (0..n).
     * @param operator The comparison operator (for example, EQ (equal), GT (greater than), 
     * etc.).
     * @param cost The cost cutoff (or bound), in external cost metric.
     */
    public void addLinkCostConstraint( 
        int costIndex, NumberComparisonOperator operator, double cost
    ) {
        // costIndex must be a valid index into both the reader and converter arrays. Converting
        // the cutoff with that dimension's own converter keeps the comparison in one metric.
        IntUserDataReader linkCostReader = costDataManager.getLinkCostReaders()[costIndex];
        int costBound = costDataManager.getCostConverters()[costIndex].
            externalToInternalCost( cost );

        // The stored link cost of that dimension is compared through the int user data constraint,
        // so a failed read counts the link as valid.
        IntLinkUserDataConstraint constraint = new IntLinkUserDataConstraint(
            linkCostReader, operator, costBound
        );
        constraints.add( constraint );
    }

    /**
     * Adds a link user data attribute constraint based on int index and value.
     * 
     * @param index The user data index (0..n).
     * @param operator The comparison operator (for example, EQ (equal), GT (greater than), 
     * etc.).
     * @param value The value to compare the value at index against.
     */
    public void addIntLinkUserDataConstraint( 
        int index, NumberComparisonOperator operator, int value
    ) {
        // The value is compared as given, with no conversion; index must be within the int reader
        // array.
        IntUserDataReader linkUserDataReader = userDataManager.getIntLinkUserDataReaders()[index];
        IntLinkUserDataConstraint constraint = new IntLinkUserDataConstraint(
            linkUserDataReader, operator, value
        );
        constraints.add( constraint );
    }

    /**
     * Adds a link user data attribute constraint based on string index and value.
     * 
     * @param index The user data index (0..n).
     * @param operator The comparison operator (for example, EQ (equal), GT (greater than), 
     * etc.).
     * @param value The value to compare the value at index against.
     */
    public void addStringLinkUserDataConstraint( 
        int index, StringComparisonOperator operator, String value
    ) {
        // index must be within the string reader array.
        StringUserDataReader stringUserDataReader = 
            userDataManager.getStringLinkUserDataReaders()[index];
        StringLinkUserDataConstraint constraint = new StringLinkUserDataConstraint(
            stringUserDataReader, operator, value
        );
        constraints.add( constraint );
    }

    /**
     * Returns true if the given analysis function is supported by this
     * implementation of NetworkAnalyst, and false otherwise. The following network 
     * analysis functions are supported:
     * <ul>
     * <li>NETWORK_BUFFER</li>
     * <li>SHORTEST_PATH</li>
     * <li>SHORTEST_PATH_COST</li>
     * <li>WITHIN_COST_POLYGON</li>
     * </ul>
     *
     * @param analysisFunction Analysis function.
     *
     * @return Whether the analysis function is supported.
     */
    @Override
    public boolean isAnalysisFunctionSupported( AnalysisFunction analysisFunction ) {
        // A null analysisFunction throws NullPointerException from the switch. Every function
        // whose method below always throws falls to the default branch and reports false.
        switch ( analysisFunction ) {
            case NETWORK_BUFFER:
            case SHORTEST_PATH:
            case SHORTEST_PATH_COST:
            case WITHIN_COST_POLYGON:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the connected components of the original network.
     * 
     * @return The disjoint groups of connected nodes.
     */
    public DisjointGroups connectedComponentsInternal()
    {
        // A new finder runs on the original network for each call; neither the constraints nor the
        // cost bound are applied.
        return new ConnectedComponentsFinder( originalNetwork ).
            computeConnectedComponents();
    }

    /**
     * Returns the lowest-cost subpath between any of the given source and destination 
     * points.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     *
     * @return Shortest path; null if no path exists.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     */
    @Override
    public SubPath shortestPath(
        PointOnNet[] sources, PointOnNet[] destinations, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // Both point sets go through the same node and link id maps before the search, which works
        // only on internal ids.
        oracle.spatial.network.ch.model.SubPath internalSubPath = internalShortestPath(
            AnalysisUtility.externalToInternalPointOnNet( 
                sources, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap() 
            ), 
            AnalysisUtility.externalToInternalPointOnNet( 
                destinations, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap() 
            ),
            direction
        );
        // True only for undirected networks; the same rule is used in spatialShortestPath.
        boolean flipLink = ( originalNetwork.isDirected() == false );
        // The reported cost goes through the primary dimension's converter, the same one
        // setCostBound uses.
        return AnalysisUtility.internalToExternalSubPath(
            internalSubPath, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(), 
            costDataManager.getCostConverters()[primaryCostIndex], flipLink
        );
    }

    /**
     * Returns the cost of the optimal path between any of the given source and destination 
     * points.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     *
     * @return Shortest path cost, or infinity if there is no route (e.g. the points
     * are in disconnected components).
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     */
    @Override
    public double shortestPathCost(
        PointOnNet[] sources, PointOnNet[] destinations, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // A full external path is built only to read its cost. A null path means no route and
        // becomes positive infinity.
        SubPath subPath = shortestPath( sources, destinations, direction );
        if ( subPath != null ) {
            return subPath.getCost();
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Returns the lowest-cost subpath between any of the given source and destination 
     * points, together with its geometry. This method returns null if 
     * there is no feasible path. 
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     * @return Shortest path with geometry; null if no path exists.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     */
    @Override
    public SpatialSubPath spatialShortestPath(
        PointOnNet[] sources, PointOnNet[] destinations, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        oracle.spatial.network.ch.model.SubPath internalSubPath = internalShortestPath( 
            AnalysisUtility.externalToInternalPointOnNet( 
                sources, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap()
            ), 
            AnalysisUtility.externalToInternalPointOnNet( 
                destinations, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap()
            ),
            direction
        );

        // With no path, no geometry is read and nothing is logged.
        if ( internalSubPath == null ) {
            return null;
        } else {
            // Only geometry retrieval is timed, and it is logged at info level on every call that
            // finds a path.
            long startTime = System.currentTimeMillis();
            JGeometry pathGeometry = userDataManager.getSubPathGeometry( internalSubPath );
            long endTime = System.currentTimeMillis();
            long timeToRetrieveGeometry = endTime - startTime;
            logger.info( "Time to retrieve path geometry: " + timeToRetrieveGeometry + "ms" );
            InternalExternalCostConverter costConverter = 
                costDataManager.getCostConverters()[primaryCostIndex];
            boolean flipLink = ( originalNetwork.isDirected() == false );
            SubPath externalSubPath = AnalysisUtility.internalToExternalSubPath(
                internalSubPath, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(), 
                costConverter, flipLink
            );
            return new SpatialSubPathImpl( externalSubPath, pathGeometry );
        }
    }

    /**
     * Not supported; always throws a NetworkAnalysisException.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     *
     * @return Never returns.
     * @throws NetworkAccessException Not thrown.
     * @throws NetworkAnalysisException Always.
     */
    @Override
    public SubPath[][] manyToManyShortestPaths(
        PointOnNet[][] sources, PointOnNet[][] destinations, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // isAnalysisFunctionSupported reports false for this function, so callers can check before
        // calling.
        throw new NetworkAnalysisException( "manyToManyShortestPaths not supported!" );
    }

    /**
     * Not supported; always throws a NetworkAnalysisException.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     *
     * @return Never returns.
     * @throws NetworkAccessException Not thrown.
     * @throws NetworkAnalysisException Always.
     */
    @Override
    public double[][] manyToManyShortestPathCosts(
        PointOnNet[][] sources, PointOnNet[][] destinations, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        throw new NetworkAnalysisException( 
            "manyToManyShortestPathCosts not supported!" 
        );
    }

    /**
     * Not supported; always throws a NetworkAnalysisException.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param alternativePathCount Number of alternative routes requested.
     * @param costLimit Limit specifying acceptable cost.
     * @param overlapLimit Limit specifying acceptable overlap with shortest paths.
     * @param direction Search direction.
     *
     * @return Never returns.
     * @throws NetworkAccessException Not thrown.
     * @throws NetworkAnalysisException Always.
     */
    @Override
    public SubPath[] alternativePaths(
        PointOnNet[] sources, PointOnNet[] destinations, int alternativePathCount, 
        double costLimit, double overlapLimit, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        throw new NetworkAnalysisException( 
            "alternativePaths not supported!" 
        );
    }

    /**
     * Not supported; always throws a NetworkAnalysisException.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param alternativePathCount Number of alternative routes requested.
     * @param costLimit Limit specifying acceptable cost.
     * @param overlapLimit Limit specifying acceptable overlap with shortest paths.
     * @param direction Search direction.
     *
     * @return Never returns.
     * @throws NetworkAccessException Not thrown.
     * @throws NetworkAnalysisException Always.
     */
    @Override
    public SpatialSubPath[] spatialAlternativePaths(
        PointOnNet[] sources, PointOnNet[] destinations, int alternativePathCount, 
        double costLimit, double overlapLimit, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        throw new NetworkAnalysisException( 
            "spatialAlternativePaths not supported!" 
        );
    }

    /**
     * Not supported; always throws a NetworkAnalysisException.
     *
     * @param points Points.
     * @param tspTourFlag Tour flag.
     * @param direction Search direction.
     *
     * @return Never returns.
     * @throws NetworkAccessException Not thrown.
     * @throws NetworkAnalysisException Always.
     */
    @Override
    public TspTour tsp( 
        PointOnNet[][] points, TspTourFlag tspTourFlag, Direction direction 
    ) throws NetworkAccessException, NetworkAnalysisException {
        throw new NetworkAnalysisException( 
            "tsp not supported!" 
        );
    }

    /**
     * Returns the combined constraint given a list of constraints.
     *
     * @param constraintList The list of constraints.
     * @return The combined constraint built from all constraints in the given list; null
     * if the list is empty.
     */
    private static Constraint getCombinedConstraint( List<Constraint> constraintList ) {
        // Null means "no constraint" to the search and buffer finders. An empty list therefore
        // leaves the search unconstrained.
        Constraint combinedConstraint = null;
        if ( constraintList.size() == 1 ) {
            // A single constraint is used directly, without an and-wrapper. For example, [a] gives
            // a, and [a, b, c] gives and(a, b, c).
            combinedConstraint = constraintList.get( 0 );
        } else if ( constraintList.size() > 1 ) {
            // toArray takes a snapshot of the list as it is now, so later list changes do not
            // reach this combined constraint.
            combinedConstraint = ConstraintOperator.and( constraintList.toArray( new Constraint[ 0 ] ) );
        }

        return combinedConstraint;
    }

    /**
     * Returns a lowest-cost subpath between any of the given source and destination points,
     * in internal form. The search honors the active constraints and the internal cost
     * bound.
     *
     * @param sources Points where routes can start.
     * @param destinations Points where routes can terminate.
     * @param direction Search direction.
     *
     * @return Shortest path; null if no path exists.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     */
    public oracle.spatial.network.ch.model.SubPath internalShortestPath(
        oracle.spatial.network.ch.model.PointOnNet[] sources, 
        oracle.spatial.network.ch.model.PointOnNet[] destinations, 
        Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // Constraints are recombined on every call, so changes made between queries take effect at
        // the next query.
        Constraint combinedConstraint = getCombinedConstraint( constraints );
        // A new finder is created per query, and no search state carries over between calls.
        return new DijkstraShortestPathFinder(
            originalNetwork, sources, destinations, 
            combinedConstraint, direction, internalCostBound
        ).computeShortestPath();
    }

    /**
     * Returns a within cost polygon from the given points. See {@link #withinCostPolygon} 
     * for more information.
     *
     * @param startPoints Start points.
     * @param maxCost Maximum cost, in internal cost metric.
     * @param breakFactor The desired compromise between accuracy and scalability.
     * @param hullGenerator Generates a concave or convex hull.
     * @param direction Search direction.
     * @return Within cost polygon geometry.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    private JGeometry internalWithinCostPolygon(
        oracle.spatial.network.ch.model.PointOnNet[] startPoints, int maxCost, 
        double breakFactor, ConcaveHullGenerator hullGenerator,
        Direction direction
    ) throws NetworkAnalysisException, NetworkAccessException {
        // Neither the active constraints nor internalCostBound are passed here; maxCost is the
        // only limit on this search.
        return new FlatWithinCostPolygonFinder(
            originalNetwork, startPoints, maxCost, breakFactor, 
            direction, userDataManager.getNodeGeometryReader(), hullGenerator
        ).computeWithinCostPolygon();
    }

    /**
     * Returns a within cost polygon geometry from the given points and maximum cost, using
     * an alpha concave hull generator.
     * <p>
     * Note that the search-space for the given constraints may be empty. The
     * consequence is that a withinCostPolygon may return null.
     *
     * @param startPoints Start points.
     * @param maxCost Maximum cost, in external cost metric, e.g. units of minutes.
     * @param alpha The alpha value of the concave hull generator.
     * @param breakFactor The desired compromise between accuracy and scalability.
     * @param direction Search direction.
     * @return Within cost polygon geometry.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    @Override
    public JGeometry withinCostPolygon(
        PointOnNet[] startPoints, double maxCost, 
        double alpha, double breakFactor, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // The new generator is built per call from alpha.
        return withinCostPolygon( 
            startPoints, maxCost, breakFactor, 
            new AlphaConcaveHullGenerator( alpha, true ),
            direction 
        );
    }

    /**
     * Returns a within cost polygon geometry from the given points and maximum cost, based
     * on the given breaking factor (the desired trade-off between accuracy and performance).
     * <p>
     * Note that the search-space for the given constraints may be empty. The
     * consequence is that a withinCostPolygon may return null.
     *
     * @param startPoints Start points.
     * @param maxCost Maximum cost, in external cost metric, e.g. units of minutes.
     * @param breakFactor The desired compromise between accuracy and scalability.
     * @param hullGenerator Generates a concave or convex hull.
     * @param direction Search direction.
     * @return Within cost polygon geometry.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    public JGeometry withinCostPolygon(
        PointOnNet[] startPoints, double maxCost, double breakFactor, 
        ConcaveHullGenerator hullGenerator, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // maxCost is converted with the primary converter. breakFactor is passed unchanged and
        // becomes the finder's accuracy, where values below 100 turn on the approximating mode.
        return internalWithinCostPolygon(
            AnalysisUtility.externalToInternalPointOnNet(
                startPoints, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap()
            ), 
            costDataManager.getCostConverters()[primaryCostIndex].
                externalToInternalCost( maxCost ), 
            breakFactor, hullGenerator, direction
        );
    }

    /**
     * Returns a network buffer from the given points and maximum cost.
     *
     * @param startPoints Start points.
     * @param maxCost Maximum cost, in internal cost metric.
     * @param direction Search direction.
     * @return The portion of the network within the cost maxCost from any start point.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    private NetworkBuffer internalNetworkBuffer(
        oracle.spatial.network.ch.model.PointOnNet[] startPoints, int maxCost, 
        Direction direction
    ) throws NetworkAnalysisException, NetworkAccessException {
        // The constraints are combined at call time, but internalCostBound is not applied; maxCost
        // alone is the radius.
        return new FlatNetworkBufferFinder(
            originalNetwork, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(), 
            costDataManager.getCostConverters()[primaryCostIndex], startPoints, maxCost, 
            getCombinedConstraint( constraints ), direction 
        ).computeNetworkBuffer();
    }

    /**
     * Returns a network buffer limited by the active constraints and by the given maxCost.
     * <p>
     * If the search-space for the given constraints is empty then the network buffer may be
     * empty.
     *
     * @param startPoints Start points.
     * @param maxCost Maximum cost in the primary cost dimension, in external cost metric, 
     * e.g. units of minutes.
     * @param direction Search direction.
     * @return The portion of the network within the cost maxCost from any start point.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    public NetworkBuffer networkBuffer(
        PointOnNet[] startPoints, double maxCost, Direction direction
    ) throws NetworkAccessException, NetworkAnalysisException {
        // Start points are mapped to internal ids and maxCost to internal metric before the buffer
        // is computed.
        return internalNetworkBuffer(
            AnalysisUtility.externalToInternalPointOnNet(
                startPoints, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap()
            ), 
            costDataManager.getCostConverters()[primaryCostIndex].
                externalToInternalCost( maxCost ), 
            direction
        );
    }
}
