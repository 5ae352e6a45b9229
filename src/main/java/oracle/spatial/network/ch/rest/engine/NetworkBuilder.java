/*
 * Builds the preprocessed routing files for one named network on a worker thread and records the
 * build settings beside them. The constructor captures the database source, cost columns, scale
 * factors and user-data columns; run then drives a Preprocessor through the network, user data,
 * one contraction hierarchy per cost column and, when partitioning, the partition data. Only after
 * the build and the property store both finish is the network registered with AnalysisEngine as
 * built; any exception registers it as failed. The settings are written to build.properties in the
 * output directory and also put into the shared buildingInfos map under chName. Most processing
 * flags are fixed by their initializers, since only the constructor and a few setters change
 * fields.
 */
package oracle.spatial.network.ch.rest.engine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.analysis.Preprocessor;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.network.ch.rest.utls.Util;
import oracle.spatial.util.Logger;

public class NetworkBuilder  implements Runnable{

	private String chName;
	private String networkName;
	private String[] linkCostColumns;
	private String[] costUnits;
	private double[] costScaleFactors;
	/**
	 * One converter per entry of costScaleFactors, same index, each scaling costs by its factor;
	 * they go to the Preprocessor with the cost columns.
	 */
	private InternalExternalCostConverter[] costConverters;
	
	/**
	 * The flags from here on that the constructor does not set and that have no setter keep these
	 * initial values for every build.
	 */
	private boolean loadOriginalNetwork = true;
	private boolean buildContractionHierarchy = true;
	private boolean processTurnRestrictions = false;
	private boolean restrictUTurns = false;
	private boolean processNodeGeometries;
	private boolean processLinkGeometries;
	private boolean processSecondaryNodeCost = false;
	private boolean processSecondaryLinkCost = true;
	/**
	 * processNodeUserData stays false; processLinkUserData is turned on by the constructor when
	 * any link user-data column array is non-empty.
	 */
	private boolean processNodeUserData = false;
	private boolean processLinkUserData = false;	
	private boolean useNetworkPartition =false;
	private boolean computeMaxReach = false;
    
	private boolean useExistingOriginalNetwork = false;
    private boolean useExistingIdMap = false;    
    private boolean useExistingNodeLevel = false;
    private boolean saveNodeLevel = false;
    private boolean saveContractionHierarchyLevelsToDB = false;
    private boolean saveIdMapsToDB = false;
    private boolean isParallel = false;
	
	private String jndiName;
	private String dbUrl;
	private String dbUser;
	private String dbPassword;
	
	private String fileDirectory;
	private String filePrefix;
	private String dataSourceName;
	private String dataSourceVersion;
	
	/**
	 * Shared with the caller: storeProperties puts this build's properties in it under chName,
	 * overwriting any earlier entry for that name.
	 */
	private Map<String, Properties> buildingInfos;
	private String[] booleanLinkUserDataColumns;
	private String[] byteLinkUserDataColumns;
	private String[] floatLinkUserDataColumns;
	private String[] intLinkUserDataColumns;
	private String[] shortLinkUserDataColumns;
	private String[] stringLinkUserDataColumns;

	private static final Logger logger = Logger.getLogger(NetworkBuilder.class.getName());
		
	/**
	 * costScaleFactors must be non-null because its length sizes the converter array; the arrays
	 * are stored as passed, not copied.
	 */
	public NetworkBuilder(String chName, String networkName,
			String[] linkCostColumns, String[] costUnits,
			double[] costScaleFactors, boolean processTurnRestrictions,
			boolean processNodeGeometries, boolean processLinkGeometries, 
			String jndiName, String dbUrl, String dbUser, String dbPasswd,
			String fileDirectory, String filePrefix, Map<String, Properties> buildingInfos,
			String[] booleanLinkUserDataColumns, String[] byteLinkUserDataColumns,
			String[] floatLinkUserDataColumns, String[] intLinkUserDataColumns,
			String[] shortLinkUserDataColumns, String[] stringLinkUserDataColumns,
			boolean useNetworkPartition) {
		super();
		this.chName = chName;
		this.networkName = networkName;
		this.linkCostColumns = linkCostColumns;
		this.costUnits = costUnits;
		this.costScaleFactors = costScaleFactors;
		// The converter count follows costScaleFactors, not linkCostColumns, so the two arrays are
		// expected to have the same length.
		this.costConverters = new InternalExternalCostConverter[costScaleFactors.length];
		for (int i = 0; i < costScaleFactors.length; i++) {
			this.costConverters[i] = new ScalingCostConverter(costScaleFactors[i]);
		}
		this.processTurnRestrictions = processTurnRestrictions;
		this.processNodeGeometries = processNodeGeometries;
		this.processLinkGeometries = processLinkGeometries;				 
		this.jndiName = jndiName;
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPasswd;
		this.fileDirectory = fileDirectory;
		this.filePrefix = filePrefix;
		this.buildingInfos = buildingInfos;
		
		this.booleanLinkUserDataColumns = booleanLinkUserDataColumns;
		this.byteLinkUserDataColumns = byteLinkUserDataColumns;
		this.floatLinkUserDataColumns = floatLinkUserDataColumns;
		this.intLinkUserDataColumns = intLinkUserDataColumns;
		this.shortLinkUserDataColumns = shortLinkUserDataColumns;
		this.stringLinkUserDataColumns = stringLinkUserDataColumns;
		this.useNetworkPartition = useNetworkPartition;

		// Any one non-empty array is enough: null boolean columns and {"SPEED"} as int columns
		// still set processLinkUserData to true.
		if(booleanLinkUserDataColumns != null && booleanLinkUserDataColumns.length>0)
			processLinkUserData = true;
		if(byteLinkUserDataColumns != null && byteLinkUserDataColumns.length>0)
			processLinkUserData = true;
		if(floatLinkUserDataColumns != null && floatLinkUserDataColumns.length>0)
			processLinkUserData = true;
		if(intLinkUserDataColumns != null && intLinkUserDataColumns.length>0)
			processLinkUserData = true;
		if(shortLinkUserDataColumns != null && shortLinkUserDataColumns.length>0)
			processLinkUserData = true;
		if(stringLinkUserDataColumns != null && stringLinkUserDataColumns.length>0)
			processLinkUserData = true;		
	}

	@Override
	public void run() {
		logger.debug(Thread.currentThread().getName()+" Start.");
		try {
			buildContractionNetworks();
			storeProperties();
			// Registration as built happens only after the files and the properties are both
			// written without throwing.
			AnalysisEngine.addToBuiltNetworks(this.chName, this.networkName, this.fileDirectory, this.filePrefix);
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including one from storeProperties, lands here, so a partly written
			// output directory is reported only as a failed network.
			AnalysisEngine.addToFailedNetworks(this.chName);
		}

		logger.debug(Thread.currentThread().getName()+" End.");
	}

	/**
	 * Collects the build settings as text and writes them to fileDirectory/build.properties,
	 * replacing any earlier file there.
	 */
	private void storeProperties(){
		Properties props = new Properties();

		// Properties.setProperty throws NullPointerException for a null value, so chName and
		// networkName must be set before run.
		props.setProperty("chName", chName);
		props.setProperty("networkName", networkName);
		if(linkCostColumns != null && linkCostColumns.length>0)
			props.setProperty("linkCostColumns", arrayToCommaSeparatedString(linkCostColumns));
		// Unlike the other arrays, an empty costUnits is still stored, as an empty string.
		if(costUnits != null)
			props.setProperty("costUnits", arrayToCommaSeparatedString(costUnits));
		if(costScaleFactors != null && costScaleFactors.length>0)
			props.setProperty("costScaleFactors", arrayToCommaSeparatedString(costScaleFactors));
		props.setProperty("processNodeGeometries", processNodeGeometries+"");
		props.setProperty("processLinkGeometries", processLinkGeometries+"");
		props.setProperty("processTurnRestrictions", processTurnRestrictions+"");
		// Concatenation turns a null jndiName into the text "null" instead of failing. A null
		// dbUser (a JNDI build) is left out, so loading takes the owner from the connection.
		props.setProperty("jndiName", jndiName+"");
		if(dbUser != null)
			props.setProperty("dbUser", dbUser);
		if(booleanLinkUserDataColumns != null && booleanLinkUserDataColumns.length>0)
			props.setProperty("booleanLinkUserDataColumns", arrayToCommaSeparatedString(booleanLinkUserDataColumns));
		if(byteLinkUserDataColumns != null && byteLinkUserDataColumns.length>0)
			props.setProperty("byteLinkUserDataColumns", arrayToCommaSeparatedString(byteLinkUserDataColumns));
		if(floatLinkUserDataColumns != null && floatLinkUserDataColumns.length>0)
			props.setProperty("floatLinkUserDataColumns", arrayToCommaSeparatedString(floatLinkUserDataColumns));
		if(intLinkUserDataColumns != null && intLinkUserDataColumns.length>0)
			props.setProperty("intLinkUserDataColumns", arrayToCommaSeparatedString(intLinkUserDataColumns));
		if(shortLinkUserDataColumns != null && shortLinkUserDataColumns.length>0)
			props.setProperty("shortLinkUserDataColumns", arrayToCommaSeparatedString(shortLinkUserDataColumns));
		if(stringLinkUserDataColumns != null && stringLinkUserDataColumns.length>0)
			props.setProperty("stringLinkUserDataColumns", arrayToCommaSeparatedString(stringLinkUserDataColumns));
		
		NetworkInfo networkInfo = null;
		try {
			// Both version keys are always written when the network info file reads, with null
			// versions stored as empty strings.
			networkInfo = IOUtility.readNetworkInfo(fileDirectory, filePrefix);
			String dataProcessorVersion = networkInfo.getDataProcessorVersion();
			if (dataProcessorVersion==null)
                dataProcessorVersion="";
			props.setProperty("dataProcessorVersion", dataProcessorVersion);
			String dataSourceVersion = networkInfo.getDataSourceVersion();
			if (dataSourceVersion==null)
                dataSourceVersion="";
			props.setProperty("dataSourceVersion", dataSourceVersion);
		} catch (NetworkAccessException e) {
			// A missing network info file only drops the two version keys; the rest of the
			// properties are still stored.
			logger.error("Reading network info file failed: "+e.getMessage());
			logger.error(e);
		}
		
		try {
			// The directory is assumed to exist already, as the preprocessor wrote its files
			// there.
			props.store(new FileOutputStream(fileDirectory+"/build.properties"), null);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("writing properties failed.\n");
		}
		// The map is updated even when writing the file failed, so later lookups by chName can see
		// settings that were never saved.
		buildingInfos.put(chName, props);
	}
	
	/**
	 * Joins with commas and no spaces using Java's double formatting: {1.0, 2.5} gives "1.0,2.5".
	 */
	private static String arrayToCommaSeparatedString(double[] arr){
		StringBuilder sb = new StringBuilder();
		if(arr==null || arr.length==0)
			return "";
		sb.append(arr[0]);
		for(int i=1; i<arr.length;i++){
			sb.append(",").append(arr[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Elements are joined as they are, so a value that itself contains a comma cannot be told
	 * apart after splitting.
	 */
	private static String arrayToCommaSeparatedString(String[] arr){
		StringBuilder sb = new StringBuilder();
		if(arr==null || arr.length==0)
			return "";
		sb.append(arr[0]);
		for(int i=1; i<arr.length;i++){
			sb.append(",").append(arr[i]);
		}
		
		return sb.toString();
	}

	/**
	 * Steps run in a fixed order: network, then geometries and user data, then the hierarchy for
	 * cost index 0, then connected components when partitioning, then one hierarchy per remaining
	 * cost column, then the partitioned files when partitioning. linkCostColumns must be non-null,
	 * since its length is passed to the preprocessor as the cost count.
	 */
	private void buildContractionNetworks() throws NetworkAccessException, NetworkAnalysisException{

		//auto change to java:/comp/env/
		String jndiLoc = jndiName;
		// A null or empty jndiName passes through unchanged, leaving the preprocessor to use
		// dbUrl, dbUser and dbPassword.
		if(jndiName != null && jndiName.length()!=0){
			// On WebLogic the name is used as given; other containers resolve it under the
			// component environment.
			if(AnalysisEngine.container != AnalysisEngine.Container.WLS){
				if(Util.hasJDBCPrefix(jndiName)){
					jndiLoc = "java:/comp/env/"+jndiName;
					logger.debug("Adding java:/comp/env/ for non-wls container.");
				}
				
				else{
					// Names without the JDBC prefix get both parts added: "routeDS" becomes
					// "java:/comp/env/jdbc/routeDS".
					jndiLoc = "java:/comp/env/jdbc/"+jndiName;
					logger.debug("Adding java:/comp/env/jdbc/ for non-wls container.");
				}
			}
			logger.debug("Using jndiName = "+jndiLoc);
		}

		// get an instance of preprocessor
		Preprocessor preprocessor = new Preprocessor(fileDirectory, filePrefix, networkName, 
				"DB", dataSourceName, dataSourceVersion, "DB",
				jndiLoc, dbUrl, dbUser, dbPassword, null,
				linkCostColumns, costUnits, costConverters, null,
				booleanLinkUserDataColumns, null, byteLinkUserDataColumns, null,
				floatLinkUserDataColumns, null, intLinkUserDataColumns, null,
				shortLinkUserDataColumns, null, stringLinkUserDataColumns,
				linkCostColumns.length);

		// Timing starts after the preprocessor is constructed, so the logged time covers only the
		// processing steps.
		long startTime = System.currentTimeMillis();

		// process a network
		preprocessor.processNetwork(useNetworkPartition, saveIdMapsToDB);

		// process geometries and user data
		preprocessor.processUserData(processNodeGeometries, processLinkGeometries, processNodeUserData, processLinkUserData);

		// process a contraction hierarchy
		preprocessor.processContractionHierarchy(0, false, isParallel, useExistingNodeLevel, saveNodeLevel, saveContractionHierarchyLevelsToDB);

		// Connected components come after the cost-0 hierarchy and before the other costs'
		// hierarchies.
		if(useNetworkPartition)
			preprocessor.processConnectedComponent(); 

		// additional hierarchies (n, for n cost arrtibutes)
		if (linkCostColumns!=null && linkCostColumns.length>1)
		{
			// Index 0 was built above, so extra hierarchies start at 1; one cost column means this
			// loop does not run.
			for (int i =1; i < linkCostColumns.length;  i++)
			{
				logger.info("\nprocess additional network (additional cost index = "+i+")");

				preprocessor.processContractionHierarchy(i, false, isParallel, useExistingNodeLevel, saveNodeLevel, saveContractionHierarchyLevelsToDB);

			}
		}

		// A partitioned build adds, per cost, the partitioned hierarchy and max reach (lands end
		// with cost index 0), and the sample nodes, which the partitioned within-cost polygon reads.
		if (useNetworkPartition) {
			for (int i = 0; i < linkCostColumns.length; i++) {
				// Partitioned hierarchies always pass false for both save flags, whatever
				// saveNodeLevel and saveContractionHierarchyLevelsToDB hold.
				preprocessor.processContractionHierarchy(i, true, isParallel, useExistingNodeLevel, false, false);
				preprocessor.processMaxReach(i, isParallel, i == 0);
			}
			preprocessor.processSampleNode(0.05, isParallel);
		}
		long endTime = System.currentTimeMillis();
		// Whole seconds by integer division: 2500 ms is logged as "2s".
		logger.info(chName+ " preprocessing time: "+(endTime-startTime)/1000+"s");
	}
	/**
	 * @return the networkName
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * @param networkName the networkName to set
	 */
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	/**
	 * @return the processNodeGeometries
	 */
	public boolean isProcessNodeGeometries() {
		return processNodeGeometries;
	}

	/**
	 * @param processNodeGeometries the processNodeGeometries to set
	 */
	public void setProcessNodeGeometries(boolean processNodeGeometries) {
		this.processNodeGeometries = processNodeGeometries;
	}

	/**
	 * @return the processLinkGeometries
	 */
	public boolean isProcessLinkGeometries() {
		return processLinkGeometries;
	}

	/**
	 * @param processLinkGeometries the processLinkGeometries to set
	 */
	public void setProcessLinkGeometries(boolean processLinkGeometries) {
		this.processLinkGeometries = processLinkGeometries;
	}

	/**
	 * @return the dbUrl
	 */
	public String getDbUrl() {
		return dbUrl;
	}

	/**
	 * @param dbUrl the dbUrl to set
	 */
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	/**
	 * @return the dbUser
	 */
	public String getDbUser() {
		return dbUser;
	}

	/**
	 * @param dbUser the dbUser to set
	 */
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	/**
	 * @return the chName
	 */
	public String getChName() {
		return chName;
	}
	/**
	 * @param chName the chName to set
	 */
	public void setChName(String chName) {
		// chName keys both the buildingInfos entry and the AnalysisEngine registration, so
		// changing it after run starts changes which name is reported.
		this.chName = chName;
	}
}
