package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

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
import oracle.spatial.network.analysis.TspTourImpl;
import oracle.spatial.network.ch.io.BooleanUserDataReader;
import oracle.spatial.network.ch.io.ByteUserDataReader;
import oracle.spatial.network.ch.io.FloatUserDataReader;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.io.ShortUserDataReader;
import oracle.spatial.network.ch.io.StringUserDataReader;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.MBR;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * An implementation of the NetworkAnalyst interface using contraction hierarchy as the speedup technique.
 */
public class ContractionHierarchyNetworkAnalyst implements NetworkAnalyst, Cloneable {
	private static Logger logger = Logger.getLogger(ContractionHierarchyNetworkAnalyst.class.getName());
	
	/**
	 * Lowest search bound, in internal cost units, allowed when rerouting a constraint-violating
	 * segment.
	 */
	private static int MIN_MAX_COST = 10000;
	
	private boolean useDualNetwork = false;
	private boolean isReverseHierarchyNavigationAllowed = false;
	
	protected Network originalNetwork;
	protected ContractionHierarchy ch;
	protected ContractionHierarchy partitionedCh;
	
	int primaryCostIndex = 0;
	
	protected CostDataManager costDataManager;
	protected UserDataManager userDataManager;
	protected NetworkInfo networkInfo;
	
	protected DbDataSource dataSource;
	protected CoverageFinder coverageFinder;
	
	protected String networkName = null;
	protected String networkOwner = null;
	
	protected IntHashMap<Preprocessor.MaxReachInfo> maxReach;
	protected int[][] landsEnd;
	protected int[][] sampleNodes;
	protected DisjointGroups connectedComponents;
	
	protected List<Constraint> constraints = new ArrayList<Constraint>();
	
	/**
	 * The point count at or above which many-to-many problems are split into parallel groups.
	 */
	protected int groupSize = 1000;
	
	/* when re-routing invalid sub-paths, merge successive sub-paths within mergeResolution of each other */
	protected int mergeResolution = 10;
	/**
	 * The reroute bound is this factor times the cost of the stretch being replaced, but never
	 * below MIN_MAX_COST.
	 */
	protected int maxCostEstimationFactor = 10;
	
	/**
	 * The number of consecutive unrestricted indices needed on each side before an invalid range
	 * stops widening.
	 */
	protected int constraintFreeBufferSize = 10;
	
	/**
	 * Integer.MAX_VALUE leaves many-to-many searches without a cost bound until setCostBound is
	 * called.
	 */
	protected int internalCostBound = Integer.MAX_VALUE; 

	/**
	 * A flag to indicate the behavior of path based model operations when a valid path cannot be found. 
	 *  When strict = true (default) - return null when a valid path cannot be found; 
	 *  when strict = false - return a path that violates the constraint and log a message.
	 */
	protected boolean strict = true;
	
	protected boolean useMultiLayeredCH = false;
	protected ContractionHierarchy ch2;
	protected InternalExternalIdMap nodeIdMap2;
	protected InternalExternalIdMap linkIdMap2;
	
	/** 
	 * The time limit for rerouting path segments that violate constraints in milliseconds.
	 */
	long timeLimit = 10000;
	
	/**
	 * @param ch the contraction hierarchy
	 * @param network the network that ch is built on
	 * @param costIndex specify the cost dimension to use the ch
	 * @param costDataManager
	 * @param userDataManager
	 * @param networkInfo
	 */
	public ContractionHierarchyNetworkAnalyst(ContractionHierarchy ch,
			Network network,
			int costIndex, 
			CostDataManager costDataManager,
			UserDataManager userDataManager, 
			NetworkInfo networkInfo) {
		init(ch, network, costIndex, costDataManager, userDataManager, 
				networkInfo, null, null, null, null, null);
	}

	public ContractionHierarchyNetworkAnalyst(ContractionHierarchy ch,
			Network network,
			int costIndex, 
			CostDataManager costDataManager,
			UserDataManager userDataManager, 
			NetworkInfo networkInfo,
			ContractionHierarchy partitionedCh, 
			IntHashMap<Preprocessor.MaxReachInfo> maxReach, 
			int[][] landsEnd, 
			int[][] sampleNodes, 
			DisjointGroups connectedComponents) {
		init(ch, network, costIndex, costDataManager, userDataManager, 
				networkInfo, partitionedCh, maxReach, landsEnd, sampleNodes, connectedComponents);
	}
	
	private void init(ContractionHierarchy ch,
			Network network,
			int costIndex, 
			CostDataManager costDataManager,
			UserDataManager userDataManager, 
			NetworkInfo networkInfo,
			ContractionHierarchy partitionedCh, 
			IntHashMap<Preprocessor.MaxReachInfo> maxReach, 
			int[][] landsEnd, 
			int[][] sampleNodes, 
			DisjointGroups connectedComponents) {
		this.ch = ch;
		this.originalNetwork = network;
		this.primaryCostIndex = costIndex;
		this.costDataManager = costDataManager;
		this.userDataManager = userDataManager;
		this.networkInfo = networkInfo;
		
		this.partitionedCh = partitionedCh;
		this.maxReach = maxReach;
		this.landsEnd = landsEnd;
		this.sampleNodes = sampleNodes;
		this.connectedComponents = connectedComponents;
	}
	
	/**
	 * The constraint list is copied, so adding constraints to the clone leaves the original
	 * untouched. The Constraint objects and all other fields stay shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		ContractionHierarchyNetworkAnalyst obj = (ContractionHierarchyNetworkAnalyst)super.clone();
		if(constraints != null) {
			obj.constraints = new ArrayList<Constraint>(constraints.size());
			obj.constraints.addAll(constraints);
		}		
		return obj;
	}
	
	/**
	 * @param networkName the network name
	 */
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	/**
	 * @return the network name
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * @param networkOwner the network owner name
	 */
	public void setNetworkOwner(String networkOwner) {
		this.networkOwner = networkOwner;
	}

	/**
	 * @return the network owner name
	 */
	public String getNetworkOwner() {
		return networkOwner;
	}
	
	/**
	 * @return true if multi layered contraction hierarchies are used for shortest path analysis
	 */
	public boolean useMultiLayeredCH() {
		return useMultiLayeredCH;
	}

	/**
	 * Set basic parameters for multi layered contraction hierarchy based shortest path analysis.
	 * 
	 * @param useMultiLayeredCH true if multi-layered contraction hierarchies are used for shortest path analysis
	 * @param ch2 the second contraction hierarchy
	 * @param nodeIdMap2 the nodeIdMap corresposnding to the second contraction hierarchy
	 * @param linkIdMap2 the linkIdMap corresposnding to the second contraction hierarchy
	 */
	public void setMultiLayeredCHParameters(boolean useMultiLayeredCH,
			ContractionHierarchy ch2, 
			InternalExternalIdMap nodeIdMap2,
			InternalExternalIdMap linkIdMap2) {
		this.useMultiLayeredCH = useMultiLayeredCH;
		this.ch2 = ch2;
		this.nodeIdMap2 = nodeIdMap2;
		this.linkIdMap2 = linkIdMap2;
	}
	
	public boolean isStrict() {
		return strict;
	}
	
	/**
	 * Path based model operations can aborted if a valid path (within the given time limit) cannot be found. 
	 * When strict = true (default) operations will return null when a valid path cannot be found; 
	 * otherwise, an invalid path is returned to indicate that a valid path cannot be found.
	 * 
	 * @param strict whether to return null when a valid path cannot be found
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}
	
	public long getTimeLimitInMilliSeconds() {
		return timeLimit;
	}

	public void setTimeLimitInMilliSeconds(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public double getTimeLimitInSeconds() {
		// Divides as double, so 1500 ms gives 1.5 s.
		return (double)timeLimit/1000;
	}

	public void setTimeLimitInSeconds(double timeLimit) {
		// Fractions of a millisecond are truncated. For example, 1.5 s gives 1500 ms and 0.0004 s
		// gives 0.
		this.timeLimit = (long)(timeLimit*1000);
	}

	/**
	 * @param dataSource the data source
	 */
	public void setDataSource(DbDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the data source
	 */
	public DbDataSource getDataSource() {
		return dataSource;
	}

	public void setCoverageFinder(CoverageFinder coverageFinder) {
		this.coverageFinder = coverageFinder;
	}

	public CoverageFinder getCoverageFinder() {
		return coverageFinder;
	}

	/**
	 * Remove all constraints
	 */
	public void clearConstraints(){
		constraints.clear();
	}
	
	/**
	 * Add a constraint to the NetworkAnalyst. A computed path should not violate the constraints.
	 * 
	 * @param constraint the constraint to be added
	 */
	public void addConstraint(Constraint constraint){
		constraints.add(constraint);
	}
	
	/**
	 * Add a constraint that specifies the set of links in a computed path cannot contain any of the links 
	 * in the given set. 
	 * 
	 * @param links the list of links that cannot be part of the computed path
	 */
	public void addProhibitedLinksConstraint(long[] links) {
		// External link ids are mapped to internal ids through the link id map when the constraint
		// is built.
		ProhibitedLinksConstraint constraint = new ProhibitedLinksConstraint(links, userDataManager.getLinkIdMap()); 
		constraints.add(constraint);
	}

	/**
	 * Add a constraint that specifies all links in a computed path (if any) 
	 * must be part of the given list. 
	 * <p>
	 * In contrast, ProhibitedLinksConstraint specifies links that are not allowed to be 
	 * part of the computed path. 
	 * </p>
	 * 
	 * @param links the list of links that can be part of the computed path
	 */
	public void addPermittedLinksConstraint(long[] links) {
		PermittedLinksConstraint constraint = new PermittedLinksConstraint(links, userDataManager.getLinkIdMap()); 
		constraints.add(constraint);
	}

	private static String longArrayToString(long[] a) {
		if (a == null || a.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(a[0]);
		for (int i = 1; i < a.length; i++) {
			sb.append(" ").append(a[i]);
		}
		return sb.toString();
	}
	
	/**
	 * The links covered by the polygons, each two-way link with its twin (the negated external ID),
	 * so that a zone covers both directions.
	 */
	private long[] getCoveredLinks(JGeometry[] polygons) throws NetworkAccessException {
		LongHashSet links = coverageFinder.getCoveredLinks(polygons);
		InternalExternalIdMap linkIdMap = userDataManager.getLinkIdMap();
		for (long link : links.toArray()) {
			if (linkIdMap.getInternalId(-link) != Integer.MIN_VALUE) {
				links.add(-link);
			}
		}
		return links.toArray();
	}

	/**
	 * Add a constraint that prohibits the links covered by the given list of polygons 
	 * from being part of the computed path. 
	 * 
	 * @param polygons the polygons whose covered links cannot be part of the computed path
	 */
	public void addProhibitedZonesConstraint(JGeometry[] polygons) {
		try {
			long[] links = getCoveredLinks(polygons);
			// 3 is the debug level
			if (logger.getLevel() <= 3) {
				logger.debug(longArrayToString(links));
			}
			addProhibitedLinksConstraint(links);
		} catch (Exception e) {
			logger.error(e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Add a constraint that specifies that all links in a computed path (if any) 
	 * must be part of the given list of polygons.
	 * <p>
	 * In contrast, ProhibitedZonesConstraint specifies the set of zones that are not allowed to be part 
	 * of the computed path. 
	 * </p>
	 * 
	 * @param polygons the polygons that must contain the computed path
	 */
	public void addPermittedZonesConstraint(JGeometry[] polygons) {
		try {
			addPermittedLinksConstraint(getCoveredLinks(polygons));
		} catch (Exception e) {
			logger.error(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Add a constraint that specifies all nodes in the computed path 
	 * cannot be part of the given list of Minimal Bounding Rectangles (MBRs). 
	 * 
	 * @param mbrs the list of mbrs
	 */
	public void addProhibitedMBRsConstraint(MBR[] mbrs) {
		// These constraints test node geometries from the node geometry reader against the
		// rectangles.
		ProhibitedMBRConstraint constraint = new ProhibitedMBRConstraint(mbrs, userDataManager.getNodeGeometryReader());
		constraints.add(constraint);
	}

	/**
	 * Add a constraint that specifies all nodes in the computed path 
	 * must be part of the given list of Minimal Bounding Rectangles (MBRs). 
	 * 
	 * @param mbrs the list of mbrs
	 */
	public void addPermittedMBRsConstraint(MBR[] mbrs) {
		PermittedMBRConstraint constraint = new PermittedMBRConstraint(mbrs, userDataManager.getNodeGeometryReader());
		constraints.add(constraint);
	}

	/**
	 * Add a constraint to the links in the computed path 
	 * by specifying the set of link IDs.
	 * 
	 * @param operator the comparison operator to use
	 * @param ids the set of link IDs
	 */
	public void addLinkIdConstraint(NumberComparisonOperator operator, long[] ids) {
		LinkIdConstraint constraint = new LinkIdConstraint(operator, ids, userDataManager.getLinkIdMap());
		constraints.add(constraint);
	}

	/**
	 * Add a constraint that compares the cost of each link in the computed path 
	 * with the given cost value. 
	 * The primary cost dimension is used in the comparison.
	 * 
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of each link of a computed path
	 */
	public void addLinkCostConstraint(NumberComparisonOperator operator,
			double value) {
				// Uses the primary cost dimension chosen at construction.
				addLinkCostConstraint(primaryCostIndex, operator, value);
	}

	/**
	 * Add a constraint to the links in the computed path that compares the link cost 
	 * of a cost dimension with the given cost value. 
	 * 
	 * @param costDimensionIndex the index of the selected cost dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addLinkCostConstraint(int costDimensionIndex, 
			NumberComparisonOperator operator,
			double value) {
		IntUserDataReader costReader = costDataManager.getLinkCostReaders()[costDimensionIndex];
		InternalExternalCostConverter converter = costDataManager.getCostConverters()[costDimensionIndex];
		// The threshold is converted to internal units so it compares directly with the values
		// from the link cost reader.
		int costValue = converter.externalToInternalCost(value);
		IntLinkUserDataConstraint constraint = new IntLinkUserDataConstraint(costReader, operator, costValue);
		constraints.add(constraint);
	}
	
	/**
	 * Add a constraint to the links in the computed path that checks 
	 * if the selected boolean user data dimension equals the given value.
	 * 
	 * @param index the index of the selected boolean user data dimension
	 * @param value the value that is used to compare the selected dimension
	 */
	public void addBooleanLinkUserDataConstraint(int index, boolean value) {
		BooleanUserDataReader reader = userDataManager.getBooleanLinkUserDataReaders()[index];
		BooleanLinkUserDataConstraint constraint = 
			new BooleanLinkUserDataConstraint(reader, value);
		constraints.add(constraint);
	}

	/**
	 * Add a constraint to the links in the computed path that compares the 
	 * given selected byte user data dimension with the given byte value. 
	 *  
	 * @param index the index of the selected byte user data dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addByteLinkUserDataConstraint(int index, 
			NumberComparisonOperator operator,
			byte value) {
		ByteUserDataReader reader = userDataManager.getByteLinkUserDataReaders()[index];
		ByteLinkUserDataConstraint constraint = 
			new ByteLinkUserDataConstraint(reader, operator, value);
		constraints.add(constraint);
	}

	/**
	 * Add a constraint to the links in the computed path that compares the 
	 * given selected float user data dimension with the given float value. 
	 *  
	 * @param index the index of the selected float user data dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addFloatLinkUserDataConstraint(int index, 
			NumberComparisonOperator operator,
			float value) {
		FloatUserDataReader reader = userDataManager.getFloatLinkUserDataReaders()[index];
		FloatLinkUserDataConstraint constraint = 
			new FloatLinkUserDataConstraint(reader, operator, value);
		constraints.add(constraint);
	}

	/**
	 * Add a constraint to the links in the computed path that compares the 
	 * given selected int user data dimension with the given int value. 
	 *  
	 * @param index the index of the selected int user data dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addIntLinkUserDataConstraint(int index, 
			NumberComparisonOperator operator,
			int value) {
		IntUserDataReader reader = userDataManager.getIntLinkUserDataReaders()[index];
		IntLinkUserDataConstraint constraint = 
			new IntLinkUserDataConstraint(reader, operator, value);
		constraints.add(constraint);
	}
	
	/**
	 * Add a constraint to the links in the computed path that compares the 
	 * given selected short user data dimension with the given short value. 
	 *  
	 * @param index the index of the selected short user data dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addShortLinkUserDataConstraint(int index, 
			NumberComparisonOperator operator,
			short value) {
		ShortUserDataReader reader = userDataManager.getShortLinkUserDataReaders()[index];
		ShortLinkUserDataConstraint constraint = 
			new ShortLinkUserDataConstraint(reader, operator, value);
		constraints.add(constraint);
	}
	
	/**
	 * Add a constraint to the links in the computed path that compares the 
	 * given selected string user data dimension with the given String value. 
	 *  
	 * @param index the index of the selected string user data dimension
	 * @param operator the comparison operator to use
	 * @param value the value that is used to compare the cost of the selected dimension
	 */
	public void addStringLinkUserDataConstraint(int index, 
			StringComparisonOperator operator,
			String value) {
		StringUserDataReader reader = userDataManager.getStringLinkUserDataReaders()[index];
		StringLinkUserDataConstraint constraint = 
			new StringLinkUserDataConstraint(reader, operator, value);
		constraints.add(constraint);
	}
	
	/**
	 * @return the list of constraints that are used in the analyst
	 */
	public List<Constraint> getConstraints() {
		return constraints;
	}
	
	/**
	 * @param constraints the list of constraints that are to be used in the analyst
	 */
	public void setConstraints(List<Constraint> constraints) {
		// The list is stored as given, not copied. Later changes by the caller affect this
		// analyst, and a null list leaves constraint checks skipped.
		this.constraints = constraints;
	}
	
	/**
	 * @return the cost data manager
	 */
	public CostDataManager getCostDataManager(){
		return costDataManager;
	}

	/**
	 * @param costDataManager the cost manager to use in the analyst
	 */
	public void setCostDataManager(CostDataManager costDataManager) {
		this.costDataManager = costDataManager;
	}
	
	/**
	 * @return the user data manager
	 */
	public UserDataManager getUserDataManager(){
		return userDataManager;
	}

	/**
	 * @param userDataManager the user data manager to use in the analyst
	 */
	public void setUserDataManager(UserDataManager userDataManager) {
		this.userDataManager = userDataManager;
	}

	/**
	 * @return the network information
	 */
	public NetworkInfo getNetworkInfo(){
		return networkInfo;
	}

	/**
	 * @param networkInfo the network information to use in the analyst
	 */
	public void setNetworkInfo(NetworkInfo networkInfo) {
		this.networkInfo = networkInfo;
	}
	
	/**
	 * When re-routing invalid sub-paths that violate some constraint(s), merge successive 
	 * sub-paths within the given mergeResolution of each other.
	 * 
	 * @param mergeResolution the distance within which successive invalid sub-paths are merged
	 */
	public void setMergeResolution(int mergeResolution) {
		this.mergeResolution = mergeResolution;
	}
	
	/**
	 * This is used when re-routing invalid sub-paths that violate some constraint(s).
	 * For each start point s and end point t of the invalid path segment, the cost for re-routing is estimated as 
	 * maxCostEstimationFactor * costOfTheInvalidSubPath(s, t).
	 * 
	 * When re-routing invalid subpaths that have zero or small costs, we need a minimum value for the max cost. 
	 * 
	 * @param maxCostEstimationFactor the factor that the path cost of an invalid sub-path is multiplied with to get the estimated cost of re-routing the sub-path.  
	 */
	public void setMaxCostEstimationFactor(int maxCostEstimationFactor) {
		this.maxCostEstimationFactor = maxCostEstimationFactor;
	}
	
	/**
	 * @return the constraint free buffer size
	 */
	public int getConstraintFreeBufferSize() {
		return constraintFreeBufferSize;
	}
	
	/**
	 * If we have a sequence of valid links followed by a sequence of invalid links,  
	 * their end valid link is within the buffer size. 
	 * Nodes in this buffer are candidates for ending a sub-path to be re-routed. 
	 * This is used when re-routing sub-paths that violate some constraint(s).
	 * 
	 * @param bufferSize the buffer size
	 */
	public void setConstraintFreeBufferSize(int bufferSize) {
		this.constraintFreeBufferSize = bufferSize;
	}
	
	/**
	 * Set an upper bound on the internal path cost of the many to many shortest path analysis. 
	 * 
	 * @param cost the path cost upper bound. 
	 */
	public void setCostBound(double cost){
		// The bound is stored in internal units of the primary cost. It needs costDataManager to
		// be set, and it applies to the many-to-many finders.
		this.internalCostBound = costDataManager.getCostConverters()[primaryCostIndex].externalToInternalCost(cost);
	}

	/**
	 * Get the upper bound on the internal path cost of the many to many shortest path analysis. 
	 */
	public double getCostBound(){
		return costDataManager.getCostConverters()[primaryCostIndex].internalToExternalCost(internalCostBound);
	}

	/**
	 * Set the group size used to divide the set of input points for the many to many shortest path analysis.
	 * Divide the input set of origins/destinations into groups,
	 * solve the many to many shortest path problem for each group. 
	 * 
	 * @param groupSize the group size used to divide the set of input points for the many to many shortest path analysis
	 */
	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	/**
	 * @return the group size used to divide the set of input points for the many to many shortest path analysis 
	 */
	public int getGroupSize() {
		return groupSize;
	}

	/**
	 * Check if an analysis function is supported by the NetworkAnalyst implementation.
	 */
	public boolean isAnalysisFunctionSupported(AnalysisFunction func) {
		switch(func) {
		case ALTERNATIVE_PATHS:
		case MANY_TO_MANY_SHORTEST_PATHS:
		case MANY_TO_MANY_SHORTEST_PATH_COSTS:
		case SHORTEST_PATH:
		case SHORTEST_PATH_COST:
		case SPATIAL_ALTERNATIVE_PATHS:
		case SPATIAL_SHORTEST_PATH:
		case TSP:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * @return true if reverse navigation in the hierarchy is allowed; false otherwise.
	 */
	public boolean isReverseHierarchyNavigationAllowed() {
		return isReverseHierarchyNavigationAllowed;
	}
	
	/**
	 * Enable/disable reverse navigation in the hierarchy.
	 * 
	 * @param isReverseHierarchyNavigationAllowed the flag to allow/disallow reverse navigation in the hierarchy 
	 */
	public void setIsReverseHierarchyNavigationAllowed(boolean isReverseHierarchyNavigationAllowed) {
		this.isReverseHierarchyNavigationAllowed = isReverseHierarchyNavigationAllowed;
	}
	
	public ContractionHierarchy getContractionHierarchy() {
		return ch;
	}
	
	public Network getOriginalNetwork() {
		return originalNetwork;
	}
	
	public SubPath shortestPath(
			PointOnNet[] startPoints, 
			PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[] internalStartPoints = 
			AnalysisUtility.externalToInternalPointOnNet(startPoints, 
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.PointOnNet[] internalEndPoints = 
			AnalysisUtility.externalToInternalPointOnNet(endPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.SubPath result = 
			internalShortestPath(internalStartPoints, internalEndPoints, direction);
		// An undirected original network is treated as a road network when converting paths to
		// external form.
		boolean isRoadNetwork = !originalNetwork.isDirected();		
		return AnalysisUtility.internalToExternalSubPath(result, 
				userDataManager.getNodeIdMap(),
				userDataManager.getLinkIdMap(), 
				costDataManager.getCostConverters()[primaryCostIndex], isRoadNetwork);
	}
	
	public oracle.spatial.network.ch.model.SubPath internalShortestPath(
			oracle.spatial.network.ch.model.PointOnNet[] startPoints, 
			oracle.spatial.network.ch.model.PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		ShortestPathFinder spFinder = null;
		// The multi-layered search uses ch2 and its id maps instead of originalNetwork.
		if (useMultiLayeredCH) {
			spFinder = new MultiLayeredCHShortestPathFinder(
					ch, ch2, nodeIdMap2, linkIdMap2,
					startPoints, endPoints, direction);			
		} else {
			spFinder = new CHShortestPathFinder(originalNetwork, ch, 
					startPoints, endPoints, direction, useDualNetwork);		
		}
		oracle.spatial.network.ch.model.SubPath result = spFinder.computeShortestPath();
		long t0 = System.currentTimeMillis();
	    // Constraints are applied only after the hierarchy search, so a non-null path from the
	    // finder can still become null here.
	    result = validateAndReroute(result, startPoints, endPoints, direction);
		logger.info("Time to validateAndReroute: " + (System.currentTimeMillis()-t0) + "ms");
	    return result;
	}

	public double internalShortestPathCost(
			oracle.spatial.network.ch.model.PointOnNet[] startPoints, 
			oracle.spatial.network.ch.model.PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		CHShortestPathFinder spFinder = null;
		spFinder = new CHShortestPathFinder(originalNetwork, ch, 
				startPoints, endPoints, direction, useDualNetwork);		
		// A cost-only search cannot be checked against constraints. When constraints exist, the
		// full path is computed, rerouted, and its cost converted.
		if (constraints != null && constraints.size() != 0) {
			oracle.spatial.network.ch.model.SubPath result = spFinder.computeShortestPath();
			if (result != null) {
				long t0 = System.currentTimeMillis();
			    result = validateAndReroute(result, startPoints, endPoints, direction);
				logger.info("Time to validateAndReroute: " + (System.currentTimeMillis()-t0) + "ms");
			}
			if (result != null) {
				return costDataManager.getCostConverters()[primaryCostIndex].
				internalToExternalCost(result.getCost());
			} else {
				// No valid path under the constraints is reported as positive infinity, not as an
				// exception.
				return Double.POSITIVE_INFINITY;
			}
		} else {
			int cost = spFinder.computeShortestPathCost();
			return costDataManager.getCostConverters()[primaryCostIndex].
					internalToExternalCost(cost);
		}
	}

	/**
	 * Widens each invalid range until constraintFreeBufferSize consecutive indices are free of the
	 * constraint's start or end restriction. The downward scan stops at 0 and the upward scan at
	 * the path depth. The ranges are changed in place and also returned.
	 */
	private IntRange[] avoidEndRestriction(IntRange[] ranges, 
			Constraint constraint, 
			Path path) {
		for (int i = 0; i < ranges.length; i++) {
			int low = ranges[i].getLow();
			int high = ranges[i].getHigh();
			int freeCounter = 0;
			// Index 0 is never tested, because the loop ends when low reaches 0. For example, with
			// buffer 10, low 25 and indices 25 down to 16 all unrestricted, the counter reaches 10
			// at 16 and low stays 16.
			for (; low > 0; low--) {
				if (constraint.isStartRestricted(low, path)) {
					freeCounter = 0;
				} else {
					freeCounter++;
				}
				// Any restricted index resets the count. The range therefore stops only after a
				// full run of free indices, not at the first free one.
				if (freeCounter >= constraintFreeBufferSize) {
					break;
				}
			}
			freeCounter = 0;
			for (; high < path.getDepth(); high++) {
				if (constraint.isEndRestricted(high, path)) {
					freeCounter = 0;
				} else {
					freeCounter++;
				}
				if (freeCounter >= constraintFreeBufferSize) {
					break;
				}
			}
			ranges[i].setLow(low);
			ranges[i].setHigh(high);
		}
		return ranges;
	}
	
	/**
	 * Only the first point is examined. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean isNode(oracle.spatial.network.ch.model.PointOnNet[] points) {
		return points[0].isNode();
	}
	
	/**
	 * Checks a path found by the hierarchy against the constraints and replaces each violating
	 * stretch with a constrained flat-network detour. Returns null in strict mode when no valid
	 * path is found in time.
	 */
	private oracle.spatial.network.ch.model.SubPath validateAndReroute(
			oracle.spatial.network.ch.model.SubPath subPath, 
			oracle.spatial.network.ch.model.PointOnNet[] startPoints, 
			oracle.spatial.network.ch.model.PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAnalysisException, NetworkAccessException {
		// With no constraints, or with no path, the input is returned untouched.
		if (constraints == null || constraints.size() == 0 || subPath == null) 
			return subPath;
		long t0 = System.currentTimeMillis();
		Path initialPath = subPath.getReferencePath();
		
		// check if initial path contains sub-paths that violate any of the constraints
		Constraint[] constraintList = constraints.toArray(new Constraint[0]);
		
		Constraint c = null;
		// A single constraint is used directly; several are combined with AND. The empty case
		// cannot reach here because of the check above.
		if (constraintList.length == 1) {
			c = constraintList[0];
		} else if (constraintList.length > 1) {
			c = ConstraintOperator.and(constraintList);
		}
	    
	    IntRange[] invalidPaths = c.getInvalidPathSegments(initialPath);
	    logger.info("Validating path takes " + (System.currentTimeMillis()-t0) + "ms.");
	    
	    // re-route these invalid sub-paths; create a new sub-path
	    if (invalidPaths == null || invalidPaths.length == 0) {
	    	return subPath;
	    }
	    logger.info("Path violates constraints! ");
	    // 3 is the debug level
	    if(logger.getLevel() <= 3) {
			boolean isRoadNetwork = !originalNetwork.isDirected();		
	    	logger.debug("Initial bad internal path: " + initialPath);
			logger.debug("Initial bad path: " + 
					AnalysisUtility.internalToExternalPath(initialPath, 
							userDataManager.getNodeIdMap(), 
							userDataManager.getLinkIdMap(), 
							costDataManager.getCostConverters()[primaryCostIndex], isRoadNetwork));
		   	logger.debug("Initial invalid segments");
			AnalysisUtility.logInvalidSegments(logger, invalidPaths);
	    }
	    
	    // Overlapping ranges are merged first (resolution 0), so each extension below starts from
	    // one combined range rather than several overlapping ones.
	    invalidPaths = AnalysisUtility.mergeOverlappingSegments(invalidPaths, 0);
	    
	    // Extend each invalid sub-path at both ends until a constraint free buffer is reached.
	    for (Constraint constraint : constraintList) 
	    	invalidPaths = avoidEndRestriction(invalidPaths, constraint, initialPath);
	    
	    // After widening, ranges closer than mergeResolution are merged. This lets nearby
	    // violations be rerouted as a single detour.
	    invalidPaths = AnalysisUtility.mergeOverlappingSegments(invalidPaths, mergeResolution);
	    
	    // 4 is the info level
	    if(logger.getLevel() <= 4) {
		   	logger.info("Final invalid segments");
			AnalysisUtility.logInvalidSegments(logger, invalidPaths);
	    }
	    
		Path[] rerouteSubpaths = new Path[invalidPaths.length];
	    LinkIterator linkItr = originalNetwork.newLinkIterator();
	    // The time budget counts from the start of this method, so validation time is included. It
	    // is checked only before each segment, so one long reroute can run past it.
	    long maxReRouteTime = t0 + timeLimit;
	    for (int i = 0; i < invalidPaths.length; i++) {
	    	long t = System.currentTimeMillis();
	    	// On timeout, strict mode gives up with null. Otherwise the loop stops, and the
	    	// segments not yet rerouted keep null entries in rerouteSubpaths.
	    	if (t > maxReRouteTime) {
	    		logger.info("Max reroute time exceeded before rerouting invalidSegment " + i 
	    				+ " of " + startPoints.toString() + " -> " + endPoints.toString());
	    		if(strict) {
	    			return null;
	    		} else {
	    			break;
	    		}
	    	}
			int startIndex = invalidPaths[i].getLow();
			int endIndex = invalidPaths[i].getHigh();
			int partialPathCost = getPartialPathCost(initialPath, startIndex, endIndex, linkItr);
			// The reroute search is bounded by a multiple of the cost of the segment being
			// replaced. For example, a segment of cost 2000 with factor 10 gets a bound of 20000.
			int maxCost = maxCostEstimationFactor * partialPathCost;
			// Cheap or zero-cost segments would get a bound too small to find any detour. The
			// bound is therefore raised to at least MIN_MAX_COST, so a segment of cost 300 gets
			// 10000, not 3000.
			if (maxCost < MIN_MAX_COST) {
				maxCost = MIN_MAX_COST;
			}
			logger.debug("reroute startIndex=" + startIndex); 
			logger.debug("reroute endIndex=" + endIndex); 
			logger.debug("maxCost=" + maxCost); 
			oracle.spatial.network.ch.model.PointOnNet reRouteStartPoint = null;
			// A segment that begins at the path start, when the start points are not nodes, is
			// rerouted from the first link at fraction 1.0 rather than from node 0. Only the first
			// start point decides this, through isNode.
			if (startIndex == 0 && !isNode(startPoints) ) { 
				reRouteStartPoint = new oracle.spatial.network.ch.model.PointOnNet(initialPath.getLinkId(0), 1.0f);
			} else {
				reRouteStartPoint = new oracle.spatial.network.ch.model.PointOnNet(initialPath.getNodeId(startIndex));
			}
			oracle.spatial.network.ch.model.PointOnNet reRouteEndPoint = null;
			// When the segment runs to the last node, depth equals the number of links. If the end
			// points are not nodes, the reroute ends on the last link, at index endIndex - 1, at
			// fraction 0.0.
			if (endIndex == initialPath.getDepth() && !isNode(endPoints)) {
				reRouteEndPoint = new oracle.spatial.network.ch.model.PointOnNet(initialPath.getLinkId(endIndex - 1), 0.0f);
			} else {
				reRouteEndPoint = new oracle.spatial.network.ch.model.PointOnNet(initialPath.getNodeId(endIndex));
			}
			logger.debug("Reroute: " + reRouteStartPoint + " - " + reRouteEndPoint);
			// Each segment gets its own flat, non-hierarchical search. It shares this analyst's
			// constraint list, so the detour honours the same constraints, and it is capped at
			// maxCost.
			FlatNetworkAnalyst analyst = new FlatNetworkAnalyst(originalNetwork, 
					primaryCostIndex, costDataManager, userDataManager, networkInfo);
			analyst.setConstraints(constraints);
			analyst.setInternalCostBound(maxCost);
			oracle.spatial.network.ch.model.SubPath newSubPath = 
				analyst.internalShortestPath(new oracle.spatial.network.ch.model.PointOnNet[]{reRouteStartPoint}, 
						new oracle.spatial.network.ch.model.PointOnNet[]{reRouteEndPoint}, 
						direction);
			logger.debug("Rerouted path segment " + i + ": ");
			if (newSubPath != null) {
				logger.debug(newSubPath.toString());
				rerouteSubpaths[i] = newSubPath.getReferencePath();
			} else {
				logger.info("Reroute failed!");
				// A failed segment makes the whole result null in strict mode. Otherwise its entry
				// stays null and the other rerouted segments are still spliced in.
				if(strict) {
					return null;
				} else {
					continue;
				}
			}
		}
		
		// create a new sub-path
		oracle.spatial.network.ch.model.SubPath newSubPath = 
			AnalysisUtility.replaceSubPathSegments(subPath, invalidPaths, 
					rerouteSubpaths, originalNetwork);
		logger.debug("new internalPath: " + newSubPath.getReferencePath());
		// The spliced path is checked again against all constraints. A detour can be valid on its
		// own yet the joined path can still break a constraint.
		if (newSubPath != null && !c.isValid(newSubPath.getReferencePath())) {
			logger.info("Cannot find a constraint free path!");
			IntRange[] invalidSegments = c.getInvalidPathSegments(newSubPath.getReferencePath());
			
			logger.debug("Original invalid path: ");
			logger.debug(initialPath.toString());
			logger.debug("Original invalid segments: ");
		    for (int i = 0; i < invalidPaths.length; i++) {
		    	logger.debug(invalidPaths[i].getLow() + " - " + invalidPaths[i].getHigh());
		    }
			logger.debug("Rerouted invalid path: ");
			logger.debug(newSubPath.getReferencePath().toString());
			logger.debug("Rerouted invalid segments: ");
		    for (int i = 0; i < invalidSegments.length; i++) {
		    	logger.debug(invalidSegments[i].getLow() + " - " + invalidSegments[i].getHigh());
		    }
		    // Only strict mode discards the still-invalid path. Otherwise it is returned as is,
		    // and the log above records why.
		    if(strict) {
		    	return null;
		    }
		}        
		return newSubPath;
	}
	
	/**
	 * Sums the costs of links startIndex to endIndex - 1. Indices are node positions, and link i
	 * joins node i to node i+1.
	 */
	private int getPartialPathCost(Path path, 
			int startIndex, 
			int endIndex, 
			LinkIterator linkItr) {
		int cost = 0;
		for (int i = startIndex; i < endIndex; i++) {
			int linkId = path.getLinkId(i);  
			linkItr.setLinkId(linkId);
			if (linkItr.next()) {
				cost += linkItr.getCost();
			} else {
				// A missing link throws InternalError. This is an Error, so callers that catch
				// Exception do not catch it.
				throw new InternalError("Link with internal ID " + linkId + " does not exist!");
			}
		}
		return cost;
	}
	
	public double shortestPathCost(PointOnNet[] startPoints, 
			PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		// convert external point-on-net to internal point-on-net
		oracle.spatial.network.ch.model.PointOnNet[] internalStartPoints = 
			AnalysisUtility.externalToInternalPointOnNet(startPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.PointOnNet[] internalEndPoints = 
			AnalysisUtility.externalToInternalPointOnNet(endPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		long t0 = System.currentTimeMillis();
		double d = internalShortestPathCost(internalStartPoints, internalEndPoints, direction);
		logger.debug("Time to find path: " + (System.currentTimeMillis()-t0) + "ms");
		return d;
	}
	
	public SpatialSubPath spatialShortestPath(
			PointOnNet[] startPoints, 
			PointOnNet[] endPoints,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		// convert external point-on-net to internal point-on-net
		oracle.spatial.network.ch.model.PointOnNet[] internalStartPoints = 
			AnalysisUtility.externalToInternalPointOnNet(startPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.PointOnNet[] internalEndPoints = 
			AnalysisUtility.externalToInternalPointOnNet(endPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		long t0 = System.currentTimeMillis();
		oracle.spatial.network.ch.model.SubPath subPath = 
			internalShortestPath(internalStartPoints, internalEndPoints, direction);
		logger.debug("Time to find path: " + (System.currentTimeMillis()-t0) + "ms");
		if (subPath == null) 
			return null;
		JGeometry gm = userDataManager.getSubPathGeometry(subPath);
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		boolean isRoadNetwork = !originalNetwork.isDirected();
		SubPath externalSubPath = AnalysisUtility.internalToExternalSubPath(subPath, 
				userDataManager.getNodeIdMap(), 
				userDataManager.getLinkIdMap(), 
				primaryCostConverter, isRoadNetwork);
		return new SpatialSubPathImpl(externalSubPath, gm);
	}

    // Simple, single thread implementation
    private SubPath[] batchShortestPathsSingleThread(
    		PointOnNet[][][] startEndPointPairs, 
    		Direction direction) 
    throws NetworkAccessException, NetworkAnalysisException {
    	SubPath[] results = new SubPath[startEndPointPairs.length]; 
    	for (int i = 0; i < results.length; i++){
    		results[i] = shortestPath(startEndPointPairs[i][0], startEndPointPairs[i][1], direction);
    	}
    	return results;
    }
    
	/**
	 * For each start and end point pair, compute its shortest path using the Contraction Hierarchy network.
	 * 
	 * If the thread pool is started, run the computations in parallel.
	 * Otherwise, run all the computations in a single thread using batchShortestPathsSingleThread. 
	 */
	public SubPath[] batchShortestPaths(
			final PointOnNet[][][] startEndPointPairs,
			final Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		// Without a running thread pool, the pairs are solved one after another in the calling
		// thread.
		if (!ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			return batchShortestPathsSingleThread(startEndPointPairs, direction);
		}
		// Each pair becomes its own task on the shared executor. The tasks all use this analyst's
		// state and constraint list.
		Future<SubPath>[] futures = new Future[startEndPointPairs.length];
		for (int i = 0; i < startEndPointPairs.length ; i++){
			final PointOnNet[][] startEndPointPair = startEndPointPairs[i];
			final Callable<SubPath> callable = new Callable<SubPath>() {
				public SubPath call()
				throws NetworkAnalysisException, NetworkAccessException {
					return shortestPath(startEndPointPair[0], startEndPointPair[1], direction);
				}
			};
			futures[i] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
		}
		SubPath[] results = new SubPath[futures.length];
		try{
			for (int i = 0; i < results.length; i++){
				// Results are collected in input order. The first failed task ends the batch with
				// a NetworkAnalysisException wrapping the cause.
				results[i] = futures[i].get();
			}
		}catch (InterruptedException e){
			throw new NetworkAnalysisException(e);
		}catch (ExecutionException e){
			throw new NetworkAnalysisException(e);
		}
		return results;
	}
	
    // Simple, single thread implementation
    private double[] batchShortestPathCostsSingleThread(
    		PointOnNet[][][] startEndPointPairs,
    		Direction direction) 
    throws NetworkAccessException, NetworkAnalysisException {
		double[] results = new double[startEndPointPairs.length]; 
    	for (int i = 0; i < results.length; i++){
    		results[i] = shortestPathCost(startEndPointPairs[i][0], startEndPointPairs[i][1], direction);
    	}
    	return results;
    }
	
	public double[] batchShortestPathCosts(
			final PointOnNet[][][] startEndPointPairs,
			final Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		// Unlike batchShortestPaths, this always submits to the shared executor and has no
		// single-thread fallback.
		Future<Double>[] futures = new Future[startEndPointPairs.length];
		for (int i = 0; i < startEndPointPairs.length ; i++){
			final PointOnNet[][] startEndPointPair = startEndPointPairs[i];
			final Callable<Double> callable = new Callable<Double>() {
				public Double call()
				throws NetworkAnalysisException, NetworkAccessException {
					return shortestPathCost(startEndPointPair[0], startEndPointPair[1], direction);
				}
			};
			futures[i] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
		}
		double[] results = new double[futures.length];
		try{
			for (int i = 0; i < results.length; i++){
				results[i] = futures[i].get();
			}
		}catch (InterruptedException e){
			throw new NetworkAnalysisException(e);
		}catch (ExecutionException e){
			throw new NetworkAnalysisException(e);
		}
		return results;
	}
	
	public SubPath[][] manyToManyShortestPaths(
			PointOnNet[][] sources, 
			PointOnNet[][] sinks,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		 // convert external point on net to internal point on net 
		oracle.spatial.network.ch.model.PointOnNet[][] internalSources = 
			AnalysisUtility.externalToInternalPointOnNet(sources, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.PointOnNet[][] internalSinks = 
			AnalysisUtility.externalToInternalPointOnNet(sinks, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.SubPath[][] paths = 
			manyToManyShortestPathsInternal(internalSources, internalSinks, direction);
		boolean isRoadNetwork = !originalNetwork.isDirected();		
		return AnalysisUtility.internalToExternalSubPaths(paths, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(), 
				costDataManager.getCostConverters()[primaryCostIndex], isRoadNetwork); 
	}
	
	/* Computes the many to many shortest paths in a single group if both point sets are smaller
	 * than the group size or the thread pool is not started; otherwise the sources and sinks 
	 * are split into groups that are solved in parallel and the results are combined.
	 */
	public oracle.spatial.network.ch.model.SubPath[][] manyToManyShortestPathsInternal(
			oracle.spatial.network.ch.model.PointOnNet[][] sources, 
			oracle.spatial.network.ch.model.PointOnNet[][] sinks,
			Direction direction) throws NetworkAccessException, 
			NetworkAnalysisException {
		// Points are grouped only when at least one side has groupSize points or more and the
		// shared thread pool is running. Otherwise the whole problem runs in the calling thread.
		if (!(groupSize <= sources.length || groupSize <= sinks.length) ||  
				!ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			return manyToManyShortestPathsSingleGroup(sources, sinks, direction);
		}
		oracle.spatial.network.ch.model.PointOnNet[][][] sourceGroups = splitPoints(sources, groupSize);
		oracle.spatial.network.ch.model.PointOnNet[][][] sinkGroups = splitPoints(sinks, groupSize);
		Future<oracle.spatial.network.ch.model.SubPath[][]>[][] futures = 
			new Future[sourceGroups.length][sinkGroups.length];
		for (int i = 0; i < sourceGroups.length ; i++) {
			for (int j = 0; j < sinkGroups.length ; j++) {
				Callable<oracle.spatial.network.ch.model.SubPath[][]> callable
				= new MTMShortestPathsCallable(this, sourceGroups[i], sinkGroups[j], direction);
				futures[i][j] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
			}
		}
		oracle.spatial.network.ch.model.SubPath[][] paths = 
			new oracle.spatial.network.ch.model.SubPath[sources.length][sinks.length];
		for (int i=0; i < futures.length ; i++) {
			for (int j = 0; j < futures[i].length ; j++) {
				oracle.spatial.network.ch.model.SubPath[][] result = null;
				try{
					result = futures[i][j].get();
					for (int k = 0; k < result.length; k++) {
						// Stitches each group's block back into the full matrix. This only works
						// because splitPoints gives every group except the last exactly groupSize
						// points. Row k of source group i goes to row i*groupSize+k, and sink
						// group j starts at column j*groupSize. For example, with groupSize 1000
						// and 2500 sources, row 10 of source group 2 lands in row 2010.
						System.arraycopy(result[k], 0, paths[(i*groupSize)+k], (j*groupSize), result[k].length);
					}
				}catch (InterruptedException e){
					throw new NetworkAnalysisException(e);
				}catch (ExecutionException e){
					throw new NetworkAnalysisException(e);
				}
			}
		}
		return paths;
	}

	private SubPath[][] manyToManyShortestPathsSingleGroup(
			PointOnNet[][] sources, 
			PointOnNet[][] sinks,
			Direction direction) throws NetworkAccessException, 
			NetworkAnalysisException {
		// convert external point on net to internal point on net 
		oracle.spatial.network.ch.model.PointOnNet[][] internalSources = 
			AnalysisUtility.externalToInternalPointOnNet(sources, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.PointOnNet[][] internalSinks = 
			AnalysisUtility.externalToInternalPointOnNet(sinks, userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.SubPath[][] internalResults = 
				manyToManyShortestPathsSingleGroup(internalSources, internalSinks, direction);
		
		// convert internal sub-path to external sub-path
		SubPath[][] results = null;
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		results = new SubPath[internalResults.length][];
		for (int i = 0; i < internalResults.length; i++) {
			// A null row from the internal search stays null in the external result.
			if (internalResults[i] != null) {
				results[i] = new SubPath[internalResults[i].length]; 
				for (int j = 0; j < internalResults[i].length; j++) {
					boolean isRoadNetwork = !originalNetwork.isDirected();
					results[i][j] = AnalysisUtility.internalToExternalSubPath(internalResults[i][j], 
							userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(), 
							primaryCostConverter, isRoadNetwork); 
				}
			}
		}
		return results;
	}
	
	private oracle.spatial.network.ch.model.SubPath[][] manyToManyShortestPathsSingleGroup(oracle.spatial.network.ch.model.PointOnNet[][] sources, oracle.spatial.network.ch.model.PointOnNet[][] sinks,
			Direction direction) throws NetworkAccessException,
			NetworkAnalysisException {
		oracle.spatial.network.ch.model.SubPath[][] paths = null;
		CHMTMShortestPathsFinder mtmFinder = null; 
		mtmFinder = new CHMTMShortestPathsFinder(originalNetwork, ch, sources, sinks, 
				direction, internalCostBound, useDualNetwork);		
		oracle.spatial.network.ch.model.SubPath[][] initialPaths = mtmFinder.computeMTMShortestPaths();
		// A null result from the finder is passed on as a null matrix.
		if (initialPaths != null) {
			paths = new oracle.spatial.network.ch.model.SubPath[initialPaths.length][];
			for (int i = 0; i < initialPaths.length; i++) {
				if (initialPaths[i] != null) {
					paths[i] = new oracle.spatial.network.ch.model.SubPath[initialPaths[i].length];
					for (int j = 0; j < initialPaths[i].length; j++) {
						long t0 = System.currentTimeMillis();
						// Each matrix entry is rerouted with its own source and sink as the
						// endpoints for end-of-path handling.
						paths[i][j] = validateAndReroute(initialPaths[i][j], sources[i], sinks[j], direction);
						logger.info("Time to validateAndReroute: " + (System.currentTimeMillis()-t0) + "ms");
					}
				}
			}
		}
		return paths;
	}
		
	public SpatialSubPath[][] manyToManySpatialShortestPaths(
			PointOnNet[][] sources, 
			PointOnNet[][] sinks,
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		SpatialSubPath[][] paths = null;
		CHMTMShortestPathsFinder mtmFinder = null;
		oracle.spatial.network.ch.model.PointOnNet[][] internalSources = 
			AnalysisUtility.externalToInternalPointOnNet(sources, 
					userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.PointOnNet[][] internalSinks = 
			AnalysisUtility.externalToInternalPointOnNet(sinks, 
					userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap());
		mtmFinder = new CHMTMShortestPathsFinder(originalNetwork, ch, 
				internalSources, internalSinks, direction, internalCostBound, useDualNetwork);		
		oracle.spatial.network.ch.model.SubPath[][] initialPaths = mtmFinder.computeMTMShortestPaths();
		//		 Convert internal sub-path to external sub-path
		if (initialPaths != null) {
			paths = new SpatialSubPath[initialPaths.length][];
			InternalExternalCostConverter primaryCostConverter =
				costDataManager.getCostConverters()[primaryCostIndex];
			for (int i = 0; i < initialPaths.length; i++) {
				if (initialPaths[i] != null) {
					paths[i] = new SpatialSubPath[initialPaths[i].length];
					for (int j = 0; j < initialPaths[i].length; j++) {
						long t0 = System.currentTimeMillis();
						oracle.spatial.network.ch.model.SubPath initialPath = validateAndReroute(initialPaths[i][j], internalSources[i], 
								internalSinks[j], direction);
						logger.info("Time to validateAndReroute: " + (System.currentTimeMillis()-t0) + "ms");
						// An entry whose reroute failed in strict mode is left null in the result
						// matrix.
						if (initialPath != null) {
							t0 = System.currentTimeMillis();
							JGeometry gm = userDataManager.getSubPathGeometry(initialPath);
							logger.info("Time to retrieve path geometry: " + (System.currentTimeMillis()-t0) + "ms");
							boolean isRoadNetwork = !originalNetwork.isDirected();
							SubPath subPath = AnalysisUtility.internalToExternalSubPath(
									initialPath, 
									userDataManager.getNodeIdMap(), 
									userDataManager.getLinkIdMap(),  
									primaryCostConverter, isRoadNetwork);
							paths[i][j] = new SpatialSubPathImpl(subPath, gm);
						}
					}
				}
			}
		} 
		return paths;
	}
	
	public double[][] manyToManyShortestPathCosts(
			PointOnNet[][] sources, 
			PointOnNet[][] sinks,
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[][] internalSources = 
			AnalysisUtility.externalToInternalPointOnNet(sources,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.PointOnNet[][] internalSinks = 
			AnalysisUtility.externalToInternalPointOnNet(sinks, 
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());		
		// The single-group overload below takes external points and converts them itself.
		// internalSources and internalSinks are only used by the grouped branch.
		if (!(groupSize <= sources.length || groupSize <= sinks.length) ||  
				!ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			return manyToManyShortestPathCostsSingleGroup(sources, sinks, direction);
		}    
		oracle.spatial.network.ch.model.PointOnNet[][][] sourceGroups = splitPoints(internalSources, groupSize);
		oracle.spatial.network.ch.model.PointOnNet[][][] sinkGroups = splitPoints(internalSinks, groupSize);

		Future<double[][]>[][] futures = new Future[sourceGroups.length][sinkGroups.length];
		for (int i = 0; i < sourceGroups.length ; i++) {
			for (int j = 0; j < sinkGroups.length ; j++) {
				Callable<double[][]> callable = new MTMShortestPathCostsCallable(this, 
						sourceGroups[i], sinkGroups[j], direction);
				futures[i][j] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
			}
		}

		double[][] costs = new double[sources.length][sinks.length];
		for (int i=0; i < futures.length ; i++) {
			for (int j = 0; j < futures[i].length ; j++) {
				double[][] result = null;
				try{
					result = futures[i][j].get();
					for (int k = 0; k < result.length; k++) {
						// Same block placement as the path matrix: row i*groupSize+k, starting at
						// column j*groupSize. It depends on every group but the last holding
						// exactly groupSize points.
						System.arraycopy(result[k], 0, costs[(i*groupSize)+k], (j*groupSize), result[k].length);
					}
				}catch (InterruptedException e){
					throw new NetworkAnalysisException(e);
				}catch (ExecutionException e){
					throw new NetworkAnalysisException(e);
				}
			}
		}
		return costs;
	}
	
	private static oracle.spatial.network.ch.model.PointOnNet[][][] splitPoints(oracle.spatial.network.ch.model.PointOnNet[][] points, int groupSize){
		// Number of groups rounds up, so the last group takes the remainder. For example, 2500
		// points with groupSize 1000 give 3 groups of 1000, 1000 and 500.
		int numGroups = (int)Math.ceil((double)points.length/groupSize);
		oracle.spatial.network.ch.model.PointOnNet[][][] result = new oracle.spatial.network.ch.model.PointOnNet[numGroups][][];
		// Every group except the last is filled with exactly groupSize points. The result-merging
		// offsets in the many-to-many methods rely on this.
		for (int i = 0; i < (numGroups-1); i++){
			result[i] = new oracle.spatial.network.ch.model.PointOnNet[groupSize][];
			System.arraycopy(points, (i*groupSize), result[i], 0, groupSize);
		}
		int startIndex = (numGroups-1)*groupSize;
		int length = points.length - startIndex;
		result[numGroups-1] = new oracle.spatial.network.ch.model.PointOnNet[length][];
		System.arraycopy(points, startIndex, result[numGroups-1], 0, length);
		return result;
	}
	
	/**
	 * Runs one source-group by sink-group block of costs on the pool. It calls back into the
	 * shared analyst.
	 */
	private static class MTMShortestPathCostsCallable implements Callable<double[][]>{
		private ContractionHierarchyNetworkAnalyst analyst;
		private oracle.spatial.network.ch.model.PointOnNet[][] sources;
		private oracle.spatial.network.ch.model.PointOnNet[][] sinks;
		private Direction direction;
		MTMShortestPathCostsCallable(ContractionHierarchyNetworkAnalyst analyst,
				oracle.spatial.network.ch.model.PointOnNet[][] sources,
				oracle.spatial.network.ch.model.PointOnNet[][] sinks,
				Direction direction){
			this.analyst = analyst; 
			this.sources = sources;
			this.sinks = sinks;
			this.direction = direction;
		}
		/**
		 * The static argument types pick the overload that takes internal points, so no second id
		 * conversion happens.
		 */
		public double[][] call() throws Exception{
		    return analyst.manyToManyShortestPathCostsSingleGroup(sources, sinks, direction);
		}
	}

	/**
	 * Runs one source-group by sink-group block of paths on the pool, including constraint
	 * rerouting for each entry.
	 */
	private static class MTMShortestPathsCallable implements Callable<oracle.spatial.network.ch.model.SubPath[][]> { 
		private ContractionHierarchyNetworkAnalyst analyst;
		private oracle.spatial.network.ch.model.PointOnNet[][] sources;
		private oracle.spatial.network.ch.model.PointOnNet[][] sinks;
		private Direction direction;
		MTMShortestPathsCallable(ContractionHierarchyNetworkAnalyst analyst, 
				oracle.spatial.network.ch.model.PointOnNet[][] sources,
				oracle.spatial.network.ch.model.PointOnNet[][] sinks,
				Direction direction){
			this.analyst = analyst; 
			this.sources = sources;
			this.sinks = sinks;
			this.direction = direction;
		}
		public oracle.spatial.network.ch.model.SubPath[][] call() throws Exception {
			return analyst.manyToManyShortestPathsSingleGroup(sources, sinks, direction);
		}
	}
	
	/**
	 * Converts external points to internal ones, then delegates to the internal overload.
	 */
	private double[][] manyToManyShortestPathCostsSingleGroup(PointOnNet[][] sources, 
			PointOnNet[][] sinks, Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[][] internalSources = 
			AnalysisUtility.externalToInternalPointOnNet(sources,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());		
		oracle.spatial.network.ch.model.PointOnNet[][] internalSinks = 
			AnalysisUtility.externalToInternalPointOnNet(sinks, 
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());		
		return manyToManyShortestPathCostsSingleGroup(internalSources, internalSinks, direction);
	}

	private double[][] manyToManyShortestPathCostsSingleGroup(
			oracle.spatial.network.ch.model.PointOnNet[][] sources, 
			oracle.spatial.network.ch.model.PointOnNet[][] sinks,
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		if (constraints != null && constraints.size() != 0) {
			oracle.spatial.network.ch.model.SubPath[][] paths = 
				manyToManyShortestPathsSingleGroup(sources, sinks, direction);
			int[][] costs = new int[sources.length][sinks.length];
			for (int i = 0; i < sources.length; i++) {
				for (int j = 0; j < sinks.length; j++) {
					oracle.spatial.network.ch.model.SubPath path = 
						(paths != null && paths[i] != null) ? paths[i][j] : null;
					costs[i][j] = (path != null) ? path.getCost() : Integer.MAX_VALUE;
				}
			}
			return internalToExternalCost(costs);
		}
		CHMTMShortestPathsFinder mtmFinder = new CHMTMShortestPathsFinder(originalNetwork, ch, sources, sinks, 
				direction, internalCostBound, useDualNetwork);		
		int[][] result = mtmFinder.computeMTMShortestPathCosts();
		return internalToExternalCost(result);
	}
	
	/**
	 * Converts each cost with the primary converter. Row lengths follow the input, so ragged rows
	 * are kept.
	 */
	private double[][] internalToExternalCost(int[][] costs) {
		double[][] result = new double[costs.length][];
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		for (int i = 0; i < costs.length; i++) {
			result[i] = new double[costs[i].length];
			for (int j = 0; j < costs[i].length; j++) {
				result[i][j] = primaryCostConverter.internalToExternalCost(costs[i][j]);
			}
		}
		return result;
	}

	public TspTour tsp(
			PointOnNet[][] points, 
			TspTourFlag tspTourFlag, 
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		// The full points-by-points cost matrix feeds the optimizer. Each leg is then recomputed
		// as a full path, so constraints apply to both the costs and the legs.
		double[][] costs = manyToManyShortestPathCosts(points, points, direction);
		int[] idTour = new TspOptimizer2Opt().optimize(costs, tspTourFlag);
		// There is one leg per consecutive pair in idTour, so a tour of n entries has n - 1 paths.
		SubPath[] pathsOnTour = new SubPath[idTour.length - 1];
		for (int i = 0; i < idTour.length - 1; i++){
			pathsOnTour[i] = shortestPath(points[idTour[i]], points[idTour[i+1]], direction);
		}
		return new TspTourImpl(idTour, pathsOnTour);
	}

	public TspTour spatialTsp(
			PointOnNet[][] points, 
			TspTourFlag tspTourFlag, 
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		TspTour tour = tsp(points, tspTourFlag, direction);
		SubPath[] subPaths = tour.getPaths();
		// The array returned by getPaths is overwritten in place with spatial versions of each
		// leg.
		for (int i = 0; i < subPaths.length; i++) {
			SubPath subPath = subPaths[i]; 
			JGeometry geom = userDataManager.getSubPathGeometry(subPath);
			subPaths[i] = new SpatialSubPathImpl(subPath, geom);
		}
		return tour;
	}

	public SubPath[] alternativePaths(
			PointOnNet[] startPoints, 
			PointOnNet[] endPoints,
			int numPaths, 
			double maxCost, 
			double maxCostRatio, 
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[] internalStartPoints = 
			AnalysisUtility.externalToInternalPointOnNet(startPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.PointOnNet[] internalEndPoints = 
			AnalysisUtility.externalToInternalPointOnNet(endPoints, 
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		// The external cost bound is converted to internal units, which are the units the finder
		// and the later filter use.
		int internalMaxCost = primaryCostConverter.externalToInternalCost(maxCost);
		oracle.spatial.network.ch.model.SubPath[] altPaths = 
			internalAlternativePaths(internalStartPoints, internalEndPoints, 
				numPaths, internalMaxCost, maxCostRatio, direction);
		SubPath[] results = new SubPath[altPaths.length]; 
		boolean isRoadNetwork = !originalNetwork.isDirected();
		for (int i = 0; i < results.length; i++) {
			results[i] = AnalysisUtility.internalToExternalSubPath(altPaths[i],
					userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(),
					primaryCostConverter, isRoadNetwork);
		}
		return results;
	}

	public SpatialSubPath[] spatialAlternativePaths(
			PointOnNet[] startPoints,
			PointOnNet[] endPoints, 
			int numPaths, 
			double maxCost, 
			double maxCostRatio, 
			Direction direction)
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[] internalStartPoints = 
			AnalysisUtility.externalToInternalPointOnNet(startPoints,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		oracle.spatial.network.ch.model.PointOnNet[] internalEndPoints = 
			AnalysisUtility.externalToInternalPointOnNet(endPoints, 
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		int internalMaxCost = primaryCostConverter.externalToInternalCost(maxCost);
		oracle.spatial.network.ch.model.SubPath[] altPaths = 
			internalAlternativePaths(internalStartPoints, internalEndPoints, 
				numPaths, internalMaxCost, maxCostRatio, direction);
		// A null candidate set yields null rather than an empty array.
		if (altPaths == null)
			return null;
		SpatialSubPath[] results = new SpatialSubPath[altPaths.length];
		boolean isRoadNetwork = !originalNetwork.isDirected();
		for (int i = 0; i < results.length; i++) {
			JGeometry geom = userDataManager.getSubPathGeometry(altPaths[i]);
			SubPath subPath = AnalysisUtility.internalToExternalSubPath(altPaths[i],
					userDataManager.getNodeIdMap(), userDataManager.getLinkIdMap(),
					primaryCostConverter, isRoadNetwork);
			results[i] = new SpatialSubPathImpl(subPath, geom);
		}
		return results;
	}

	public oracle.spatial.network.ch.model.SubPath[] internalAlternativePaths(
			oracle.spatial.network.ch.model.PointOnNet[] startPoints, 
			oracle.spatial.network.ch.model.PointOnNet[] endPoints, 
			int numPaths, 
			int maxCost, 
			double maxCostRatio, Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		CHAlternativePathsFinder altPathsFinder = 
			new CHAlternativePathsFinder(originalNetwork, ch, startPoints, 
					endPoints, numPaths, maxCost, maxCostRatio, direction, 
					useDualNetwork);		
		oracle.spatial.network.ch.model.SubPath[] candidateResults = 
			altPathsFinder.computeAlternativePaths(numPaths);
		oracle.spatial.network.ch.model.SubPath[] results;
		List<oracle.spatial.network.ch.model.SubPath> resultList = 
			new ArrayList<oracle.spatial.network.ch.model.SubPath>(numPaths);
		int result = 0;
		// Candidates are taken in finder order until numPaths valid paths are collected.
		for (int i = 0; i < candidateResults.length && result < numPaths; i++) {
			long t0 = System.currentTimeMillis();
			oracle.spatial.network.ch.model.SubPath path = candidateResults[i];
			path = validateAndReroute(path, startPoints, endPoints, direction);
			logger.info("Time to validateAndReroute: " + (System.currentTimeMillis()-t0) + "ms");
			// Rerouting can make an alternative cost more than the bound, so such paths are
			// dropped. The comparison is in internal cost units.
			if (path != null && path.getCost() <= maxCost) {
				resultList.add(path);
				result++;				
			}
		}
		results = resultList.toArray(new oracle.spatial.network.ch.model.SubPath[0]);
		// The final order comes from SubPath's natural ordering, not from the order of the
		// candidates.
		Arrays.sort(results);
		return results;
	}
	
	private JGeometry internalWithinCostPolygon(oracle.spatial.network.ch.model.PointOnNet[] internalProviderLocs,
			int internalMaxCost, 
			double intervalAngle, 
			ConcaveHullGenerator chGen, 
			NodeSnapper nodeSnapper, int algorithm, Direction direction) 
			throws NetworkAnalysisException, NetworkAccessException{
		JGeometry result = null;
		// The origin points are added to the original network before any algorithm runs, so points
		// lying partway along links act as search sources.
		SearchNodeInfo[] originLocInfoList = 
			AnalysisUtility.addPointsToOriginalNetwork(internalProviderLocs, originalNetwork, direction);
		// Algorithm 1 needs the partitioned hierarchy and its preprocessing data passed to the
		// second constructor; they are null after the first.
		WithinCostPolygonAlgorithm algorithmOb = null;
		// 1: partitioned contraction hierarchy, 3: Dial, otherwise: Dijkstra
		switch (algorithm) {
		case 1 :
			algorithmOb = new PartitionedWithinCostPolygon(partitionedCh, originalNetwork,
					maxReach,landsEnd, sampleNodes, connectedComponents,
					userDataManager.getNodeGeometryReader(),
					userDataManager.getLinkGeometryReader(), chGen, direction);
			((PartitionedWithinCostPolygon) algorithmOb).nodeIdMap = userDataManager.getNodeIdMap();
			break;
		case 3:
			algorithmOb = new DialWithinCostPolygon(ch.getNetwork(), ch.getShortcutLinkMap(), 
					userDataManager.getNodeGeometryReader(), userDataManager.getNodeIdMap(), 
					chGen, nodeSnapper, (int)(360* intervalAngle), Integer.MAX_VALUE);
			break;
		default :
			algorithmOb = new DijkstraWithinCostPolygon(originalNetwork, 
					userDataManager.getNodeGeometryReader(), chGen, intervalAngle < 1);
			((DijkstraWithinCostPolygon)algorithmOb).nodeIdMap = userDataManager.getNodeIdMap();
			break;
		}
		result = algorithmOb.withinCostPolygon(originLocInfoList, internalMaxCost, intervalAngle, direction);
		// If the chosen algorithm yields no polygon, the small-cost generator is tried with the
		// same origins and bound.
		if(result == null){
			result =  new SmallCostWithinCostPolygon(originalNetwork, 
					userDataManager.getNodeGeometryReader(), 
					userDataManager.getLinkGeometryReader(), chGen).
					withinCostPolygon(originLocInfoList, internalMaxCost, intervalAngle, direction);
		}
		return result;
	}
	
	public JGeometry withinCostPolygon(PointOnNet[] originLocations, 
			double maxCost, 
			double alpha, 
			double precision, 
			Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		// Algorithm 2 matches no case in the switch, so this overload always uses the Dijkstra
		// variant, with precision as the interval angle.
		return withinCostPolygon(originLocations, maxCost, precision, 
				new AlphaConcaveHullGenerator(alpha, true), null,
				2, direction);
	}
	
	public JGeometry withinCostPolygon(
			PointOnNet[] originLocations, 
			double maxCost, 
			double intervalAngle, int algorithm, Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		return withinCostPolygon(originLocations, maxCost, intervalAngle, 
				new DbConcaveHullGenerator(dataSource, (int)(100000 * intervalAngle)), 
				new DbNodeSnapper(dataSource), algorithm, direction);
	}

	public JGeometry withinCostPolygon(
			PointOnNet[] originLocations,
			double maxCost, 
			double angle, 
			ConcaveHullGenerator chGen, 
			NodeSnapper nodeSnapper, int algorithm, Direction direction) 
	throws NetworkAccessException, NetworkAnalysisException {
		oracle.spatial.network.ch.model.PointOnNet[] internalOriginPoints = 
			AnalysisUtility.externalToInternalPointOnNet(originLocations,
					userDataManager.getNodeIdMap(), 
					userDataManager.getLinkIdMap());
		InternalExternalCostConverter primaryCostConverter =
			costDataManager.getCostConverters()[primaryCostIndex];
		// The cost bound is converted once to internal units with the primary cost converter
		// before the search.
		int internalCost = primaryCostConverter.externalToInternalCost(maxCost);
		return internalWithinCostPolygon(internalOriginPoints, internalCost, angle, chGen, nodeSnapper, algorithm, direction);
	}
}
