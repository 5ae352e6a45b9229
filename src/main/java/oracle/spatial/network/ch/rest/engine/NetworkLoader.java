/*
 * Loads one network's prebuilt routing files into memory on a worker thread and registers the
 * result with AnalysisEngine. run calls loadNetworks, which reads the build metadata, assembles a
 * ChPackage through createChPackage, then registers the package and the metadata in that order.
 * The package gets the original network structure, cost and user-data managers, an optional
 * database connection, optional turn restrictions and partition data, and one ChNet per cost
 * index. Any exception is printed and, except for the network named "sample", registered as a
 * failed network.
 */
package oracle.spatial.network.ch.rest.engine;

import java.io.IOException;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.Preprocessor;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.DbCoverageFinder;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.io.FileNameManager;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.NdmDao;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.rest.models.Metadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.router.ch.ndm.TurnRestrictions;
import oracle.spatial.util.Logger;

public class NetworkLoader implements Runnable {

	private static final Logger logger = Logger.getLogger(NetworkLoader.class.getName());

	private String chName;
	private String threadName;
	private String networkName;
	private String fileDirectory;
	private String filePrefix;
	private boolean preloadLinkGeometries = true;
	private boolean preloadNodeGeometries = true;
	private boolean considerTurnRestrictions;
	private boolean usePartition = false;
	private boolean useDualNetwork = false;
	private boolean preloadNodeUserData = true;
	private boolean preloadLinkUserData = true;
	private final double internalToExternalCostRatio = 10.0;

	/**
	 * usePartition must match how the files were built, since partition files are read only when
	 * it is true.
	 */
	public NetworkLoader(String chName, String networkName, String fileDirectory, String filePrefix, 
			boolean isConsiderTurnRestrictions, boolean usePartition) {
		super();
		this.chName = chName;
		this.networkName = networkName;
		this.fileDirectory = fileDirectory;
		this.filePrefix = filePrefix;
		this.considerTurnRestrictions = isConsiderTurnRestrictions;
		this.usePartition = usePartition;
	}

	@Override
	public void run() {

		// Records the worker's name so it can be read back through getThreadName after the thread
		// starts.
		setThreadName(Thread.currentThread().getName());

		try {
			loadNetworks();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure of the network named "sample" is only printed, not added to the failed
			// networks.
			if(!"sample".equals(chName))
				AnalysisEngine.addToFailedNetworks(chName);
		}
	}

	private void loadNetworks() throws NetworkAccessException, IOException, InterruptedException{

		// Metadata comes from chName and fileDirectory; the cost count and database details used
		// below all come from it.
		Metadata metadata = new Metadata(chName, fileDirectory);
		ChPackage chPack = createChPackage(metadata);
		
		// The package is registered before the metadata is set, so a failure anywhere in
		// createChPackage registers neither.
		AnalysisEngine.addToLoadedChs(chName, chPack);
		AnalysisEngine.setMetadata(metadata);
	}

	private ChPackage createChPackage(Metadata metadata) throws NetworkAccessException, IOException{
		
		// The number of scale factors decides how many cost indexes are loaded; each index needs
		// its own hierarchy and link cost files.
		double[] costScaleFactors= metadata.getCostScaleFactors();
		
		//read original network structure
		CsrNetworkStructure origNetStru = IOUtility.readOriginalNetworkStructure(fileDirectory, filePrefix);
		
		//memory loading order
		int[] prefferedCostOrder = new int[costScaleFactors.length];
		// An identity order: three cost factors give {0, 1, 2}.
		for(int i=0;i<prefferedCostOrder.length;i++)
			prefferedCostOrder[i]=i;

		CostDataManager costDataManager = new CostDataManager(fileDirectory, filePrefix, 
				costScaleFactors, null, prefferedCostOrder);
		UserDataManager userDataManager = new UserDataManager(fileDirectory, filePrefix, 
				true,
				true,
				preloadNodeUserData,
				preloadLinkUserData);
		NetworkInfo networkInfo = IOUtility.readNetworkInfo(fileDirectory, filePrefix);
		ChPackage chPack = new ChPackage(origNetStru, costDataManager, userDataManager, networkInfo, chName, 
				fileDirectory, filePrefix, metadata.getCostScaleFactors());
		
		//connect database
		String jndiName = metadata.getJndiName();
		DbDataSource dbDataSource = null;
		boolean createNew = false;
		try{
			// createNew is false, so only an existing data source is returned; a failure is logged
			// and the network loads without a database.
			dbDataSource = AnalysisEngine.getDataSource(jndiName, createNew);
		}catch(Exception e){
			logger.info("Datasource "+jndiName+" not ready.");
		}
		// Without a data source the package has no data source, NdmDao or coverage finder set at
		// all.
		if(dbDataSource!=null){
			// If NdmDao construction throws, createNdmDao returns null, and that null is stored in
			// the package and given to the coverage finder.
			NdmDao ndmDao = createNdmDao(metadata, dbDataSource);
			DbCoverageFinder coverFinder = new DbCoverageFinder(ndmDao);
			chPack.setDbDataSource(dbDataSource);
			chPack.setNdmDao(ndmDao);
			chPack.setCoverageFinder(coverFinder);
		}

		//TurnRestrictions
		TurnRestrictions turnRestrictions = null;
		// When turn restrictions are off, null is still passed to setTurnRestrictions below.
		if(considerTurnRestrictions)
			turnRestrictions = TurnRestrictions.readTurnRestrictions(fileDirectory, filePrefix);

		//partition
		int[][] landsEnd = null; 
		DisjointGroups connectedComponents = null;
		IntHashMap<Preprocessor.MaxReachInfo> maxReach = null;
		if(usePartition){
			// The lands end, connected component, sample node and max reach files exist only for a
			// partitioned build.
			landsEnd = IOUtility.readLandsEnd(fileDirectory, filePrefix);
			chPack.setLandsEnd(landsEnd);
			connectedComponents = IOUtility.readConnectedComponents(fileDirectory, filePrefix);
			chPack.setConnectedComponents(connectedComponents);
			chPack.setSampleNodes(IOUtility.readSampleNodes(fileDirectory, filePrefix));
			// One max reach table per cost index, stored under that index; maxReach itself keeps
			// only the last one read.
			for(int i=0;i<costScaleFactors.length;i++){
				maxReach = IOUtility.readMaxReach(fileDirectory, filePrefix, i);
				chPack.setMaxReach(maxReach, i);
			}
		}

		chPack.setTurnRestrictions(turnRestrictions);

		for(int i=0;i<costScaleFactors.length;i++){
			// Each cost index reads its own hierarchy and link cost files, and chNets are added in
			// index order 0, 1, 2 and so on.
			ContractionHierarchy contractHierarchy = IOUtility.readContractionHierarchy(fileDirectory, filePrefix, i);
			int[] linkCost = IOUtility.readLinkCost(fileDirectory, filePrefix, i);
			// Every CsrNetwork shares the one origNetStru read above and differs only in its link
			// cost array.
			CsrNetwork csr = new CsrNetwork(origNetStru, null, linkCost);
			ChNet  chNet = new ChNet(i, contractHierarchy, linkCost, csr);
			if(usePartition)
				chNet.setPartitionedCh(IOUtility.readContractionHierarchy(FileNameManager.getDefaultPartitionedContractionHierarchyFileName(fileDirectory, filePrefix, i)));
			chPack.addChNet(chNet);
		}
		return chPack;
	}

	/**
	 * Builds the database access object from the metadata's network, user, cost columns and units;
	 * a NetworkAccessException is printed and yields null.
	 */
	private NdmDao createNdmDao(Metadata metadata, DbDataSource dbDataSource) {
		NdmDao ndmDao = null;
		try {
			ndmDao = new NdmDao(dbDataSource, metadata.getNetwork(), metadata.getDbUser(), 
					null, 
					metadata.getLinkCostColumns(), 
					metadata.getCostUnits());
		} catch (NetworkAccessException e) {
			e.printStackTrace();
		}
		return ndmDao;
	}

	public String getThreadName() {
		return threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public String getNetworkName() {
		return networkName;
	}
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}
	public boolean isConsiderTurnRestrictions() {
		return considerTurnRestrictions;
	}
	public void setConsiderTurnRestrictions(boolean considerTurnRestrictions) {
		this.considerTurnRestrictions = considerTurnRestrictions;
	}
}
