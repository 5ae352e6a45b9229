/*
 * Keeps static registries of contraction hierarchies networks by name and moves each network
 * through its life cycle: registered folder (networks), being built, failed, loaded (ChPackage in
 * chs, analysts in analysts), plus Metadata used for database access. The constructor has to run
 * before anything else, because it creates the five-thread pool for background builds and loads,
 * fixes the data directory and registers every folder already in it. Builds hand a NetworkBuilder
 * the shared buildingInfos map, and loads hand a NetworkLoader a registered folder. Callers then
 * get analysts by name and secondary cost index from the loaded ChPackage. All registries are
 * plain HashMaps and HashSets.
 */
package oracle.spatial.network.ch.rest.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.FlatNetworkAnalyst;
import oracle.spatial.network.ch.rest.models.Metadata;
import oracle.spatial.network.ch.rest.utls.ChData;
import oracle.spatial.network.ch.rest.utls.GeocoderHelper;
import oracle.spatial.network.ch.rest.utls.Util;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;

public class AnalysisEngine {
	// Container Type
	public static enum Container {
		WLS,
		TOMCAT,
		JETTY
	}
	
	/**
	 * Controls getDataSource: any value other than WLS makes JNDI names get a java:/comp/env/
	 * prefix before lookup.
	 */
	public static Container container = Container.WLS;
	
	//Default file directory
	private static String dataPath;

	private static final Logger logger = Logger.getLogger(AnalysisEngine.class
			.getName());

	// Ever used network info, data stores on disk
	private static Map<String, ChData> networks = new HashMap<String, ChData>();

	// Failed networks
	private static Set<String> failedNetworks = new HashSet<String>();

	// Currently running networks in obj
	private static Map<String, ContractionHierarchyNetworkAnalyst> analysts = new HashMap<String, ContractionHierarchyNetworkAnalyst>();

	// Loaded contraction hierarchy packages
	private static Map<String, ChPackage> chs = new HashMap<String, ChPackage>();

	// Metadata info
	private static Map<String, Metadata> metadata = new HashMap<String, Metadata>();

	// Building info
	private static Map<String, Properties> buildingInfos = new HashMap<String, Properties>();

	// Building pool
	private static ExecutorService executor;
	
	// Geocoder service config
	private static GeocoderHelper geocoder;

	/**
	 * Initializes the static engine state from the launch configuration. realPath must end with a
	 * separator, because folders are formed by appending WEB-INF/... to it. A null config is
	 * replaced by one that skips the sample network. Constructing again replaces the static
	 * executor that shutdown acts on.
	 */
	public AnalysisEngine(Configuration config, String realPath) {
		String sampleChFolder = realPath + "WEB-INF/sample_chdata/";
		
		if (config == null) {
			// dummy configuration
			config = new Configuration((String) null);
			config.setLoadDefaultNetwork(false);
		}

		// Shutdown and the pool-based load and build methods dereference this pool, so they
		// require this constructor to have run first.
		executor = Executors.newFixedThreadPool(5);

		// load default network
		if (config.loadDefaultNetwork()) {
			logger.info("Loading sample contraction hierarchies network.");

			// The sample is loaded synchronously from the web application's sample_chdata folder,
			// outside the data directory. It is then registered under its folder name, sample, so
			// later loads by name find it.
			asynchronousLoadContractionNetwork("sample", "OSM_NY",
					sampleChFolder + "sample", "", false, false);
			File defaultNetwork = new File(sampleChFolder + "sample");
			ChData networkInfo = new ChData(defaultNetwork);
			networks.put(defaultNetwork.getName(), networkInfo);
		}
		// config geocoder service
		if (config.getGeocoderUrl() != null
				&& config.getGeocoderUrl().length() != 0) {
			setGeocoder(new GeocoderHelper(config.getGeocoderUrl()));
		}

		// set root data directory
		dataPath = realPath + "WEB-INF/data/";
		// The default data folder is created even when a configured directory replaces it below;
		// mkdir just returns false if the folder already exists.
		File ddrNetworkFolder = new File(dataPath);
		ddrNetworkFolder.mkdir();
		
		String dataDirectory = config.getDataDirectory();
		if (dataDirectory != null && dataDirectory.length() != 0) {
			// The literal INVALID is treated as an unusable setting and falls back to the default
			// path.
			if (dataDirectory.equals("INVALID")) {
				logger.warn("Invalid root data directory. Will use default root data directory: {Project Root Path}/WEB-INF/cata\n");
				dataPath = realPath + "WEB-INF/data/";
			} else {
				// A configured directory is used verbatim, while network paths are formed as
				// dataPath + chName, so it needs a trailing separator to yield a child folder.
				dataPath = dataDirectory;
				logger.info("Root data directory has been set to "
						+ dataDirectory);
			}
		} else {
			logger.info("Root data directory not configured. "
					+ "Will use default root data directory: {Project Root Path}/WEB-INF/data\n");
			dataPath = realPath + "WEB-INF/data/";
		}

		// Scans whichever directory was finally chosen. It runs after the sample registration, so
		// a data folder named sample would overwrite that entry.
		scanExistedFiles();
	}

	/**
	 * Stops the pool from accepting new builds and loads, then spins on isTerminated until queued
	 * and running tasks have ended.
	 */
	public static void shutdown() {
        executor.shutdown();
        while (!executor.isTerminated()) {
        }
    }
	
	/**
	 * Resolves a JNDI name to a DbDataSource. On containers other than WLS the name is rewritten:
	 * if Util.hasJDBCPrefix is true, only java:/comp/env/ is prepended; otherwise
	 * java:/comp/env/jdbc/ is prepended, so myDs becomes java:/comp/env/jdbc/myDs. A null or empty
	 * name skips the rewrite and goes to lookup unchanged.
	 */
	public static DbDataSource getDataSource(String jndiName,
			boolean reserveConn) throws SQLException, NamingException {
		if (jndiName != null && jndiName.length() != 0) {
			if (container != Container.WLS) {
				if (Util.hasJDBCPrefix(jndiName)) {
					jndiName = "java:/comp/env/" + jndiName;
					logger.debug("Adding java:/comp/env/ for Tomcat container.");
				} else {
					jndiName = "java:/comp/env/jdbc/" + jndiName;
					logger.debug("Adding java:/comp/env/jdbc/ for Tomcat container.");
				}
			}
			logger.debug("AnalysisEngine.getDataSource using jndiName = " + jndiName);
		}

		InitialContext itx = new InitialContext();

		Object obj = itx.lookup(jndiName);

		// The lookup result is cast directly, so an object bound under the name that is not a
		// DataSource raises ClassCastException.
		DataSource ds = (DataSource) obj;

		// With reserveConn, one connection is taken now, switched to manual commit and kept inside
		// the returned wrapper. Otherwise the wrapper receives the DataSource itself.
		if (reserveConn) {
			logger.info("Caching a dedicated connection in data source "
					+ jndiName);

			Connection conn = ds.getConnection();
			conn.setAutoCommit(false);

			return new DbDataSource(new DbConnection(conn));
		} else {
			logger.info("NOT caching any dedicated connection in data source "
					+ jndiName);

			return new DbDataSource(ds);
		}
	}

	/**
	 * Store the existed files into memory at first.
	 */
	private static void scanExistedFiles() {
		
		// Registers each subdirectory under its folder name. Plain files are skipped, and an
		// existing entry with the same name is overwritten.
		File chNetworkPath = new File(dataPath);
		File[] innerDir = chNetworkPath.listFiles();
		if (innerDir != null && innerDir.length != 0) {
			for (File chNetFolder : innerDir) {
				if (chNetFolder.isDirectory()) {					
					ChData networkInfo = new ChData(chNetFolder);
					networks.put(chNetFolder.getName(), networkInfo);
				}
			}
		} else {
			// Logs only when nothing at all is registered, so an empty data directory stays silent
			// if the sample was loaded.
			if (networks.size() == 0) {
				logger.info("No existed Contraction Network.\n");
			}
		}
	}

	/**
	 * getExistedFiles, returns the known networks plus any network folders
	 * found in the data directory
	 */
	public static List<ChData> getExistedFiles() {
		// Registered networks come first. The set then filters the fresh directory scan by
		// ChData.getChName, so a folder already known is not listed twice. Scanned folders are
		// returned but never added to networks.
		Set<String> existedNetworks = new HashSet<String>();
		List<ChData> existedChNetworks = new ArrayList<ChData>();
		for (String chName : networks.keySet()) {
			existedChNetworks.add(networks.get(chName));
			existedNetworks.add(chName);
		}
		
		File chNetworkPath = new File(dataPath);
		File[] innerDir = chNetworkPath.listFiles();
		
		// An unreadable or empty data directory yields just the registered entries.
		if (innerDir == null || innerDir.length == 0) {
			return existedChNetworks;
		}

		ChData networkInfo;

		for (File chNetFolder : innerDir) {
			if (chNetFolder.isDirectory()) {
				networkInfo = new ChData(chNetFolder);
				String existedChName = networkInfo.getChName();

				if (!existedNetworks.contains(existedChName)) {
					existedChNetworks.add(networkInfo);
					existedNetworks.add(existedChName);
				}
			}
		}
		return existedChNetworks;
	}

	public static void removeFailedNetworks(){
		// iterate over a copy, removeNetwork modifies failedNetworks
		for (String chName : new ArrayList<String>(failedNetworks)){
			removeNetwork(chName);			
		}
	}
	
	/**
	 * Remove network list & files
	 * 
	 * @param chName
	 */
	private static void removeNetwork(String chName) {

		// Rejects names that could point outside dataPath before any file is touched.
		if (!isValidNetworkName(chName)) {
			logger.warn("Invalid Contraction Hierarchies network name: " + chName);
			return;
		}

		String chNetworkFilePath = dataPath + chName;

		File file = new File(chNetworkFilePath);
		try {
			// Registries are cleared only after the whole folder is gone. If deletion throws,
			// including when the folder does not exist, every registry keeps the name and the
			// network stays failed.
			delete(file);
			logger.info("Contraction Network deleted successfully");
			// remove from networks
			if (hasNetwork(chName)) {
				networks.remove(chName);
			}
			// Remove from analysts
			if (isLoaded(chName)) {
				// Dropping the analyst and the ChPackage releases the in-memory hierarchy;
				// System.gc then asks the JVM to reclaim it.
				analysts.put(chName, null);
				analysts.remove(chName);
				chs.remove(chName);
				System.gc();
			}

			// Remove from failedNetworks
			if (isFailed(chName)) {
				failedNetworks.remove(chName);
			}

			if (isBuilding(chName)) {
				networksBeingBuild.remove(chName);
			}

			if (buildingInfos.containsKey(chName)) {
				buildingInfos.remove(chName);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.warn("Failed to delete Contraction Network files");
		}
	}

	/**
	 * Private method to delete everything of a Contraction Hierarchies network
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	private static void delete(File file) throws FileNotFoundException {
		// Deletes depth first, because File.delete fails on a non-empty directory. The first file
		// that cannot be deleted stops the walk and leaves the rest in place.
		if (file.isDirectory()) {
			File[] innerDir = file.listFiles();
			for (File innerFile : innerDir) {
				delete(innerFile);
			}
		}
		if (!file.delete()) {
			throw new FileNotFoundException("Failed to delete file: " + file);
		}
	}

	/*
	 * ////////// Analyst methods ///////////
	 */

	public static ContractionHierarchyNetworkAnalyst getAnalyst(String chName)
			throws NetworkAccessException, IOException {
		// Secondary cost index 0 selects the first cost-specific hierarchy of the package.
		return getAnalyst(chName, 0);
	}
	
	/**
	 * Returns null after a warning for an empty name, a network absent from chs, or an index
	 * outside 0 to chNets.size() - 1; with two cost hierarchies, index 2 is rejected. Otherwise
	 * the loaded ChPackage builds a new analyst on each call.
	 */
	public static ContractionHierarchyNetworkAnalyst getAnalyst(String chName, int secondaryCostIndex)
			throws NetworkAccessException, IOException {
		if (chName == null || chName.length() == 0) {
			logger.warn("Contraction hierarchies network name not specified.\n");
			return null;
		}		
		ChPackage cp = chs.get(chName);
		if (cp == null) {
			logger.warn("No available network.\n");
			return null;
		}
		if (secondaryCostIndex < 0 || secondaryCostIndex >= cp.getChNets().size()) {
			logger.warn("Invalid secondaryCostIndex.\n");
			return null;
		}
		return cp.getChAnalyst(secondaryCostIndex);
	}

	public static FlatNetworkAnalyst getFlatAnalyst(String chName) {
		return getFlatAnalyst(chName, 0);
	}
	
	/**
	 * Same checks as getAnalyst; the flat analyst works on the original network of the chosen cost
	 * index rather than on its hierarchy.
	 */
	public static FlatNetworkAnalyst getFlatAnalyst(String chName, int secondaryCostIndex) {
		if (chName == null || chName.length() == 0) {
			logger.warn("Contraction hierarchies network name not specified.\n");
			return null;
		}		
		ChPackage cp = chs.get(chName);
		if (cp == null) {
			logger.warn("No available network.\n");
			return null;
		}
		if (secondaryCostIndex < 0 || secondaryCostIndex >= cp.getChNets().size()) {
			logger.warn("Invalid secondaryCostIndex.\n");
			return null;
		}
		return cp.getFlatNetworkAnalyst(secondaryCostIndex);
	}

	
	/**
	 * Load a contraction hierarchy to memory in the calling thread
	 * 
	 * @param chName
	 */
	private static void asynchronousLoadContractionNetwork(String chName,
			String dbNetworkTable, String chNetworkPath, String filePrefix,
			boolean hasLocation, boolean costInfo) {

		// Used only by the constructor for the sample, whose explicit path lies outside the data
		// directory. Run is called directly, so the caller waits until loading ends.
		NetworkLoader loadNetwork = new NetworkLoader(chName, dbNetworkTable,
				chNetworkPath, filePrefix, hasLocation, costInfo);
		
		loadNetwork.run();
	}
	/**
	 * Load an existing contraction hierarchy to memory in the calling thread
	 * 
	 * @param chName
	 * @throws FileNotFoundException 
	 */
	public static void asynchronousLoadContractionNetwork(String chName,
			String dbNetworkTable, boolean hasLocation, boolean costInfo) throws FileNotFoundException {
		
		// Only registered networks can be loaded. The path is taken from the registered ChData.
		if (!networks.containsKey(chName)) {
			throw new FileNotFoundException("Contraction Hierarchies Netowrk "
					+ chName + " does not exist.");
		}

		// The folder comes from the registered ChData, so the sample and data-directory networks
		// both resolve to their real locations.
		String chNetworkPath = networks.get(chName).getDirectory();
		NetworkLoader loadNetwork = new NetworkLoader(chName, dbNetworkTable,
				chNetworkPath, "", hasLocation, costInfo);

		loadNetwork.run();
	}

	/**
	 * load a contraction hierarchy to memory on the executor pool
	 * 
	 * @param chName
	 * @return the loader's thread name
	 * @throws FileNotFoundException 
	 */
	public static String loadContractionNetwork(String chName,
			String dbNetworkTable,
			boolean hasLocation, boolean costInfo) throws FileNotFoundException {

		if (!networks.containsKey(chName)) {
			throw new FileNotFoundException("Contraction Hierarchies Netowrk "
					+ chName + " does not exist.");
		}

		// The registered folder: the sample lives outside the data directory.
		String chNetworkPath = networks.get(chName).getDirectory();

		NetworkLoader loadNetwork = new NetworkLoader(chName, dbNetworkTable,
				chNetworkPath, "", hasLocation, costInfo);

		// The loader is queued on the shared pool, so this returns at once, possibly before
		// loading starts, with the thread name the loader reports.
		executor.execute(loadNetwork);

		return loadNetwork.getThreadName();
	}

	/**
	 * Removes the loaded objects only. The registry entry and the files stay, so the network can
	 * be loaded again by name.
	 */
	public static void unloadContractionHierarchy(String chName) {

		if (!isLoaded(chName)) {
			logger.warn("chName " + chName + " not loaded.\n");
			return;
		}
		logger.info("chName " + chName + " has been unloaded from the memory.\n");
		analysts.remove(chName);
		chs.remove(chName);
	}

	/**
	 * Build a new CH network in the calling thread
	 * 
	 * @param chName
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public static void asynchronousBuildContractionHierarchy(String chName,
			String dbNetworkTable, String[] costColumns, String[] costIndexes, double[] costScaleFactors,
			boolean undirected, boolean ordered, boolean computeNodeOrder, 
			String dbActiveOnlyTable, String activeColumn,
			String dbStartNodeTable, String startNodeColumn, 
			String[] dbContractedNodeTables, String[] contractedColumns, 
			String[] dbShortcutTables, String[] fromNodeIDs, String[] toNodeIDs, String[] viaNetworkTable,
			boolean usePartition) throws IOException {

		// Passing true makes the shared build path run the builder in the calling thread.
		buildContractionHierarchy(true, chName, dbNetworkTable, costColumns, costIndexes, costScaleFactors,
				undirected, ordered, computeNodeOrder, dbActiveOnlyTable, activeColumn, 
				dbStartNodeTable, startNodeColumn, 
				dbContractedNodeTables, contractedColumns, dbShortcutTables, fromNodeIDs, toNodeIDs, viaNetworkTable,
				usePartition);
	}
	
	/**
	 * Build a new CH network on the executor pool
	 * 
	 * @param chName
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public static void buildContractionHierarchy(String chName,
			String dbNetworkTable, String[] costColumns, String[] costIndexes, double[] costScaleFactors,
			boolean undirected, boolean ordered, boolean computeNodeOrder, 
			String dbActiveOnlyTable, String activeColumn,
			String dbStartNodeTable, String startNodeColumn, 
			String[] dbContractedNodeTables, String[] contractedColumns, 
			String[] dbShortcutTables, String[] fromNodeIDs, String[] toNodeIDs, String[] viaNetworkTable,
			boolean usePartition) throws IOException {
		
		// Passing false makes the shared build path queue the builder on the pool and return
		// immediately.
		buildContractionHierarchy(false, chName, dbNetworkTable, costColumns, costIndexes, costScaleFactors,
				undirected, ordered, computeNodeOrder, dbActiveOnlyTable, activeColumn, 
				dbStartNodeTable, startNodeColumn, 
				dbContractedNodeTables, contractedColumns, dbShortcutTables, fromNodeIDs, toNodeIDs, viaNetworkTable,
				usePartition);
	}
	
	/**
	 * isFailed is tested before isBuilding, so a failed name is cleaned out and rebuilt instead of
	 * being reported as already building; that retry path does not call setBuilding. A name that
	 * is already building returns without doing anything. The folder is then created under
	 * dataPath, and the builder receives the shared buildingInfos map.
	 */
	private static void buildContractionHierarchy(boolean isAsync, String chName,
			String dbNetworkTable, String[] costColumns, String[] costIndexes, double[] costScaleFactors,
			boolean undirected, boolean ordered, boolean computeNodeOrder, 
			String dbActiveOnlyTable, String activeColumn, 
			String dbStartNodeTable, String startNodeColumn, 
			String[] dbContractedNodeTables, String[] contractedColumns, 
			String[] dbShortcutTables, String[] fromNodeIDs, String[] toNodeIDs, String[] viaNetworkTable,
			boolean usePartition) throws IOException {
		
		if (!isValidNetworkName(chName)) {
			throw new IOException("Invalid Contraction Hierarchies network name: " + chName);
		}

		if (isFailed(chName)) {
			// remove directory & all content first
			removeNetwork(chName);
			// After cleanup, the build aborts only if the name is still failed and its folder
			// remains. A failed name whose folder was already gone stays in failedNetworks, and
			// the build continues.
			if (isFailed(chName) && new File(dataPath + chName).exists()) {
				throw new IOException("Failed to delete Contraction Network files of " + chName);
			}
		} else {
			if (isBuilding(chName)) {
				logger.info(chName + " is already being build.\n");
				return;
			}
			setBuilding(chName);
		}

		String chNetworkPath = dataPath + chName;
		String filePrefix = "";

		// create a new data folder for this
		addNetwork(chNetworkPath, chName);
		NetworkBuilder buildNetwork = new NetworkBuilder(chName,
				dbNetworkTable, costColumns, costIndexes, costScaleFactors,
				undirected, ordered, computeNodeOrder, 
				dbActiveOnlyTable, activeColumn,
				dbStartNodeTable, startNodeColumn,
				chNetworkPath, filePrefix, buildingInfos,
				dbContractedNodeTables, contractedColumns,
				dbShortcutTables, fromNodeIDs, toNodeIDs, 
				viaNetworkTable, usePartition);

		// When isAsync is true, the build blocks here until it ends.
		if (isAsync) {
			buildNetwork.run();
		} else {
			executor.execute(buildNetwork);
		}
	}

	// Networks currently being built
	private static Set<String> networksBeingBuild = new HashSet<String>();

	/**
	 * A network name must be a single folder name directly inside dataPath.
	 */
	private static boolean isValidNetworkName(String chName) {
		// new File(name).getName() equals the name only when it has no separator, so a/b gives b
		// and is rejected. The dot names would pass that test, so they are excluded explicitly.
		return chName != null && chName.length() != 0
				&& !chName.equals(".") && !chName.equals("..")
				&& new File(chName).getName().equals(chName);
	}

	private static void setBuilding(String chName) {
		networksBeingBuild.add(chName);
	}

	private static void setFinishBuild(String chName) {
		networksBeingBuild.remove(chName);
	}

	protected static boolean isBuilding(String chName) {
		return networksBeingBuild.contains(chName);
	}

	private static void addBuildingInfo(String chName, Properties props) {
		buildingInfos.put(chName, props);
	}

	/**
	 * Failure to create the folder, for instance because it already exists, is only logged, and
	 * the build still proceeds.
	 */
	private static void addNetwork(String chNetworkPath, String chName) {
		File ddrNetFolder = new File(chNetworkPath);
		boolean res = ddrNetFolder.mkdir();

		if (res) {
			logger.info("\"" + chName + "\" network folder created.\n");
		} else {
			logger.info("Failed to create a Contraction Hierarchies data folder for \""
					+ chName + "\".");
		}
	}

	public static String getNetworkBuildingInfo(String chName) {

		StringBuilder info = new StringBuilder();
		if (chName == null || chName.length() == 0) {
			return "Invalid Contractin Hierarchies Name.";
		}
		if (!buildingInfos.containsKey(chName)) {
			return "No Contractin Hierarchies Network Building Info.";
		}

		return info.toString();
	}

	/**
	 * Throws for a missing name or an unregistered network rather than returning null. The
	 * directory is the one stored in the registered ChData.
	 */
	public static String getNetworkFileDirectory(String chName) {
		if (chName == null || chName.length() == 0) {
			throw new IllegalArgumentException(
					"Contractin Hierarchies Name Not Specified.");
		}
		if (!hasNetwork(chName)) {
			throw new IllegalArgumentException(
					"Contractin Hierarchies Network not available.");
		}
		return networks.get(chName).getDirectory();

	}

	/**
	 * A null or empty name throws IllegalArgumentException instead of yielding false; isBuilt
	 * performs the same lookup without that check.
	 */
	public static boolean hasNetwork(String chName) {
		if (chName == null || chName.length() == 0) {
			throw new IllegalArgumentException(
					"Contractin Hierarchies Name Not Specified.");
		}

		if (networks.containsKey(chName)) {

			return true;
		}

		return false;
	}



	/**
	 * Marks a build as finished: clears the building flag and registers the folder under the name,
	 * replacing any earlier entry.
	 */
	public static void addToBuiltNetworks(String chName, String dbNetworkTable,
			String directory, String fileLogDir) {

		setFinishBuild(chName);

		networks.put(chName, new ChData(chName, directory));

		logger.info(chName + " created.\n");
	}

	/**
	 * Only adds the name to failedNetworks. It is not removed from the being-built set here, and a
	 * later build request picks it up through isFailed.
	 */
	protected static void addToFailedNetworks(String chName) {

		failedNetworks.add(chName);

		logger.warn(chName + " failed.\n");
	}

	/**
	 * Tests chs, the map getAnalyst reads, not the analysts map that getLoadedNetworks reports.
	 */
	public static boolean isLoaded(String chName) {
		return chs.containsKey(chName);
	}

	/**
	 * Fills the map behind getAnalysts and getLoadedNetworks; getAnalyst does not read it.
	 */
	public static void addToLoadedNetworks(String chName,
			ContractionHierarchyNetworkAnalyst analyst) {
		analysts.put(chName, analyst);
	}

	/**
	 * Sets the group size of every later analyst of a loaded network.
	 */
	public static void setGroupSize(String chName, int groupSize) {
		// The network must be loaded; otherwise chs.get returns null and the call fails with
		// NullPointerException.
		chs.get(chName).setGroupSize(groupSize);
	}

	/**
	 * Makes the package visible to isLoaded, getAnalyst and getFlatAnalyst, replacing any package
	 * stored under the name.
	 */
	public static void addToLoadedChs(String chName, ChPackage ch) {
		chs.put(chName, ch);		
	}

	
	/**
	 * Get all running analysts
	 */
	public static Map<String, ContractionHierarchyNetworkAnalyst> getAnalysts() {
		// Returns the live map, so changes made by the caller alter engine state.
		return analysts;
	}

	public static void setAnalysts(
			Map<String, ContractionHierarchyNetworkAnalyst> analysts) {
		AnalysisEngine.analysts = analysts;
	}

	/**
	 * Get on/off running analysts
	 */
	public static Set<String> getLoadedNetworks() {
		// A live key view of analysts, which can differ from isLoaded because that reads chs.
		return analysts.keySet();
	}

	/**
	 * Return built network names
	 */
	public static Set<String> getBuiltNetworks() {
		// A live key view, so removing a key here also drops the registered network.
		return networks.keySet();
	}

	/**
	 * Return networks
	 */
	public static Map<String, ChData> getNetworks() {
		return networks;
	}
	
	/**
	 * Return failedNetworks
	 */
	public static Set<String> getFailedNetworks() {
		return failedNetworks;
	}

	/*
	 * ////////// Metadata methods ///////////
	 */
	/**
	 * Get the metadata field for a particular network. If no particular network
	 * found, then null.
	 */
	public static Metadata getMetadata(String chName) {
		return metadata.get(chName);
	}

	/**
	 * Replaces any metadata held for the name. ChPackage reads the JNDI name from it when it first
	 * needs a data source.
	 */
	public static void setMetadata(String chName, String jndiName) {
		Metadata m = new Metadata(chName, jndiName);
		metadata.put(chName, m);
	}
	
	public static void setMetadata(Metadata m) {
		metadata.put(m.getChName(), m);
	}

	/**
	 * Copies the values into a new list, so the caller may modify it; the order follows the
	 * HashMap and is unspecified.
	 */
	public static List<Metadata> getMetadataList() {
		List<Metadata> metadataList = new ArrayList<>();
		for (Map.Entry<String, Metadata> entry : metadata.entrySet()) {
			metadataList.add(entry.getValue());
		}
		return metadataList;
	}

	/*
	 * Getters and Setters
	 */
	public static GeocoderHelper getGeocoder() {
		return geocoder;
	}
	public static void setGeocoder(GeocoderHelper geocoder) {
		AnalysisEngine.geocoder = geocoder;
	}

	public static boolean isFailed(String chName) {
		return failedNetworks.contains(chName);
	}
	
	
	public static boolean isBuilt(String chName) {
		return networks.containsKey(chName);
	}

	public static Set<String> getNetworksBeingBuild() {
		return networksBeingBuild;
	}

	/**
	 * Replaces the set shared by setBuilding, isBuilding, removeNetwork and getNetworksBeingBuild.
	 */
	public static void setNetworksBeingBuild(Set<String> networksBeingBuild) {
		AnalysisEngine.networksBeingBuild = networksBeingBuild;
	}
		
}
