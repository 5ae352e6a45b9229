/*
 * Builds a grid of cells over a bounding box, fills its cell-to-cell travel-cost matrices from a
 * contraction hierarchy, and writes the grid to a binary file. main reads the options, sets up
 * logging and calls preprocess. preprocess first loads a time-costed analyst over hierarchy level
 * 1 and runs four passes: levels zero and one, each forward and backward. It then swaps in a
 * distance-costed analyst over the default hierarchy and runs the same four passes on the same
 * grid. Each pass runs on a freshly restarted shared thread pool, and the static range value is
 * used by every pass.
 */
package oracle.spatial.network.ch.grid;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.InMemoryIntReader;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.util.Logger;

/**
 * Calculate travel time/distance matrix between cells
 * Calculate first level cells out of range
 *
 */
public class Preprocessor {
	/**
	 * fileDirectory and filePrefix locate every input file read by initChAnalyst and the grid file
	 * written at the end of preprocess.
	 */
	private String fileDirectory;
	private String filePrefix;
	/**
	 * Range handed to all eight precompute passes, at both levels; it is static, so -range in main
	 * changes it for every instance, with 500 as the default.
	 */
	protected static int lvl0RangeInKM = 500;
	private static Logger logger = Logger.getLogger(Preprocessor.class.getName());

	public Preprocessor(String fileDirectory, String filePrefix) {
		this.fileDirectory = fileDirectory;
		this.filePrefix = filePrefix;
	}

	/**
	 * Maps a level name, ignoring case, to the number given to Logger.setGlobalLevel; any other
	 * name, including null, falls back to 7, the same as ERROR.
	 */
	protected static int stringToIntLogLevel(String logLevel) {
        if ("FATAL".equalsIgnoreCase(logLevel)) {
            return 9;
        } else if ("ERROR".equalsIgnoreCase(logLevel)) {
            return 7;
        } else if ("WARN".equalsIgnoreCase(logLevel)) {
            return 5;
        } else if ("INFO".equalsIgnoreCase(logLevel)) {
            return 4;
        } else if ("DEBUG".equalsIgnoreCase(logLevel)) {
            return 3;
        } else if ("FINEST".equalsIgnoreCase(logLevel)) {
            return 0;
        }

        return 7;
	}
	
	/**
	 * With reducedEdge, hierarchy level 1 is read and the original network carries time costs.
	 * Without it, the default hierarchy is read and it carries distance costs. Throws
	 * IllegalStateException when a NetworkAccessException is caught.
	 */
	public ContractionHierarchyNetworkAnalyst initChAnalyst(boolean reducedEdge){
		ContractionHierarchyNetworkAnalyst chAnalyst = null;
		try {
			//read car cost data & create analyst
			ScalingCostConverter carDistanceConverter = new ScalingCostConverter(10.0);
			ScalingCostConverter carTimeConverter = new ScalingCostConverter(10.0);
			UserDataManager userDataManager = new UserDataManager(fileDirectory, filePrefix, true, true, false, true);
			CsrNetworkStructure orignalNetworkStructure = IOUtility.readOriginalNetworkStructure(fileDirectory, filePrefix);
	        // Both cost arrays are read in either mode, because each cost data manager holds both
	        // a time reader and a distance reader.
	        int[] carDistCell0 = IOUtility.readLinkCost(fileDirectory, filePrefix);
	        int[] carTimeCell0 = IOUtility.readLinkCost(fileDirectory, filePrefix, 1);
	           		
            ContractionHierarchy hierarchy = null;
            CsrNetwork originalNetwork = null;
            CostDataManager costDataManager =null;
            // edgeZero stays 0 on both paths and is passed unchanged to the analyst.
            int edgeZero = 0;
            // In reduced-edge mode the cost data lists time before distance, matching the time
            // costs put on the original network; costDataManager is set here, so the shared block
            // below leaves it alone.
            if (reducedEdge) {//level one
            	hierarchy = IOUtility.readContractionHierarchy(fileDirectory, filePrefix, 1);
            	InternalExternalCostConverter[] converters = { carTimeConverter, carDistanceConverter };
                IntUserDataReader[] userDataReadersOrginalNetwork = new IntUserDataReader[] {
                        new InMemoryIntReader(carTimeCell0), new InMemoryIntReader(carDistCell0) };
                costDataManager = new CostDataManager(converters, null, userDataReadersOrginalNetwork);
                originalNetwork = new CsrNetwork(orignalNetworkStructure, null, carTimeCell0);
			}else{//full edge
				hierarchy = IOUtility.readContractionHierarchy(fileDirectory, filePrefix);
                originalNetwork = new CsrNetwork(orignalNetworkStructure, null, carDistCell0);
			}
			// without reducedEdge the analyst gets distance-first cost data
			InternalExternalCostConverter[] converters = { carDistanceConverter, carTimeConverter };
            IntUserDataReader[] userDataReadersOrginalNetwork = new IntUserDataReader[] {
          		new InMemoryIntReader(carDistCell0), new InMemoryIntReader(carTimeCell0)};
			// Only the full-edge branch reaches this with a null manager, so that path alone gets
			// the distance-first order built just above.
			if (costDataManager == null)
				costDataManager = new CostDataManager(converters, null, userDataReadersOrginalNetwork);
			NetworkInfo networkInfo = IOUtility.readNetworkInfo(fileDirectory, filePrefix);
            chAnalyst = new ContractionHierarchyNetworkAnalyst(hierarchy, originalNetwork,
            		edgeZero, costDataManager, userDataManager, networkInfo);
			chAnalyst.setStrict(true);
        } catch (NetworkAccessException e) {
			e.printStackTrace();
			// Callers never receive a null analyst: a read failure prints the trace and surfaces
			// as an unchecked IllegalStateException.
			throw new IllegalStateException("Unable to read the network files.", e);
		}
		
		return chAnalyst;
	}
	
	/**
	 * pre-process travel cost of grid cells
	 * 
	 * 1. travel time cell to cell cost matrices (level zero and level one) on the reduced edge hierarchy
	 * 2. travel distance cell to cell cost matrices (level zero and level one) on the full edge hierarchy
	 */
	@SuppressWarnings("null")
	public void preprocess(double[] mbr, double[] cellSize, int numOfThread){
		ContractionHierarchyNetworkAnalyst chAnalyst = null;
		
		//-------------------------------------read car cost data & create analyst
		chAnalyst = initChAnalyst(true);
		// This check is only a diagnostic print, and processing continues either way.
		if(chAnalyst.getUserDataManager() == null)
			System.out.println("udm is null!!!!!!!");

		//--------------------------------------generate grid
		double start = System.currentTimeMillis();
		// The grid is built once with the time analyst and then reused by the distance passes, so
		// both sets of matrices refer to the same cells.
		Grid grid = GridDao.generateGrid(chAnalyst, mbr, cellSize);
		logger.info("Generate grid: "+(System.currentTimeMillis()-start)+" ms.\n");
		logger.info("level0 cell matrix:"+grid.getCells()[0].length+"x"+grid.getCells()[0][0].length);
		
		//---------------------------------------precompute travel time in cells within range
		int numOfCore = Runtime.getRuntime().availableProcessors();
		// Zero, negative, or more than the processor count falls back to one thread; for example,
		// asking for 16 on an 8-core machine runs single-threaded.
		if(numOfThread <= 0  || numOfThread > numOfCore){
			logger.warn("\nnumber of available processors: "+numOfCore);
			numOfThread = 1;
			logger.warn("using default value numOfThread = 1");
		}
		
		// Both counts equal numOfThread: level zero passes use threadMap and level one passes use
		// threadOneToAll.
		int threadMap = numOfThread;
		int threadOneToAll = numOfThread;
		
		logger.info("\nusing "+threadMap+"threads in 1st level cm \n");
		// costType true selects travel time and costLevel 0 selects level zero; both are
		// reassigned between the passes below.
		boolean costType = true;
		int costLevel = 0;
		// Every pass tears down any running pool, sets the thread count and starts a new pool
		// before precomputing.
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadMap);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.FORWARD, costType, costLevel);
		logger.info("precompute l0->l0 travel time "+lvl0RangeInKM+" KM: "+(System.currentTimeMillis()-start)+" ms.\n");
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadMap);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		// The backward pass fills the reverse direction into the same grid that the forward pass
		// used.
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.BACKWARD, costType, costLevel);
		logger.info("precompute l0<-l0 travel time "+lvl0RangeInKM+" KM: "+(System.currentTimeMillis()-start)+" ms.\n");
		
		//level one
		costLevel = 1;
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadOneToAll);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		// Level one passes still receive lvl0RangeInKM as their range argument.
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.FORWARD, costType, costLevel);
		logger.info("precompute l0->l1 travel time "+(System.currentTimeMillis()-start)+" ms.\n");
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadOneToAll);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.BACKWARD, costType, costLevel);
		logger.info("precompute l0<-l1 travel time "+(System.currentTimeMillis()-start)+" ms.\n");
		// Dropping the time analyst before loading the distance one lets its hierarchy and cost
		// arrays be reclaimed while the second one loads.
		chAnalyst = null;
		//-----------------------get cost data in full edge
		chAnalyst = initChAnalyst(false);
		//----------------------travel distance
		costType = false;
		//level zero
		costLevel = 0;
		// From here on, costType false selects travel distance, and the analyst runs on the
		// full-edge hierarchy.
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadMap);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.FORWARD, costType, costLevel);
		logger.info("precompute l0->l0 travel distance "+lvl0RangeInKM+" KM: "+(System.currentTimeMillis()-start)+" ms.\n");
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadMap);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.BACKWARD, costType, costLevel);
		logger.info("precompute l0<-l0 travel distance "+lvl0RangeInKM+" KM: "+(System.currentTimeMillis()-start)+" ms.\n");
		
		//level one
		costLevel = 1;
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadOneToAll);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.FORWARD, costType, costLevel);
		logger.info("precompute l0->l1 travel distance  "+(System.currentTimeMillis()-start)+" ms.\n");
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		ThreadPoolManager.getInstance().setNumberOfThreads(threadOneToAll);
		ThreadPoolManager.getInstance().startThreadPool();
		start = System.currentTimeMillis();
		grid.precomputeCostMatrixMultiThread(chAnalyst, lvl0RangeInKM, Direction.BACKWARD, costType, costLevel);
		logger.info("precompute l0<->l1 travel distance "+(System.currentTimeMillis()-start)+" ms.\n");
		//shut down; thread pool
		if (ThreadPoolManager.getInstance().isThreadPoolStarted()) {
			ThreadPoolManager.getInstance().shutdownThreadPool();
        }
		chAnalyst = null;
		// The path joins fileDirectory, the platform separator, filePrefix and grid.bin, with
		// nothing between the prefix and the name; for example, prefix na_ gives na_grid.bin.
		GridDao.writeGridToFile(grid, fileDirectory+System.getProperty("file.separator")+filePrefix+"grid.bin");
	}
	
	/**
	 * Accepts exactly four numbers, e.g. "[-125, 24, -65, 50]"; any other count throws before
	 * validation runs.
	 */
	protected static double[] parseMbrString(String mbrStr) throws IllegalArgumentException {
        double[] mbr = parseArrayOfNumbers(mbrStr);
        if (mbr.length != 4) {
            throw new IllegalArgumentException("Invalid input MBR array. " + mbrStr);
        } else {
            mbr = validateMbrInput(mbr);
        }
        return mbr;
    }

	/**
	 * validate global mbr
	 * @param mbr
	 * @return
	 */
    private static double[] validateMbrInput(double[] mbr) {
        // A minimum longitude above the maximum is taken as a box crossing the antimeridian, and
        // one end is moved past ±180. For 175 and -160 the distances are 5 and 20, so the minimum
        // becomes -185. For 170 and -170 both are 10, the tie takes the else branch, and the
        // maximum becomes 190.
        if (mbr[0] > mbr[2]) {
            double negativeEndLon = mbr[0] > 0 ? 180 - mbr[0] : mbr[0] + 180;
            double positiveEndLon = mbr[2] > 0 ? 180 - mbr[2] : mbr[2] + 180;
            if (negativeEndLon < positiveEndLon) {
                mbr[0] = -180 - negativeEndLon;
            } else {
                mbr[2] = 180 + positiveEndLon;
            }
        }

        // Both latitudes are clamped to [-90, 90] independently; the array is changed in place and
        // the same array is returned.
        mbr[1] = mbr[1] < -90 ? -90 : mbr[1];
        mbr[3] = mbr[3] < -90 ? -90 : mbr[3];
        mbr[1] = mbr[1] > 90 ? 90 : mbr[1];
        mbr[3] = mbr[3] > 90 ? 90 : mbr[3];

        return mbr;
    }

    /**
     * Exactly two numbers are required, e.g. "[55, 11]", and the values themselves are not
     * range-checked.
     */
    protected static double[] parseCellSizeString(String cellSizeString) throws IllegalArgumentException {
        double[] cellSize = parseArrayOfNumbers(cellSizeString);
        if (cellSize.length != 2) {
            throw new IllegalArgumentException("Invalid input cell size array. " + cellSizeString);
        }
        return cellSize;
    }

    /**
     * Null or empty input throws without a message.
     */
    private static double[] parseArrayOfNumbers(String arrStr) throws IllegalArgumentException {
        if (arrStr == null || arrStr.length() == 0) {
            throw new IllegalArgumentException();
        }

        // The whole string must be one bracketed list: an opening [ or (, comma-separated decimals
        // with an optional sign and optional spaces after commas, then a closing ] or ). For
        // example, "(1.5, -2)" passes, while "[1e3]" and "[ 1]" fail.
        Pattern invalidInputPattern = Pattern
                .compile("^(\\[|\\()[+-]?([0-9]*[.])?[0-9]+(?:,\\s*[+-]?([0-9]*[.])?[0-9]+)*(\\]|\\))$");
        Matcher invalidInputMatcher = invalidInputPattern.matcher(arrStr);
        if (!invalidInputMatcher.matches()) {
            throw new IllegalArgumentException("Invalid input array.");
        }

        List<Double> mbrList = new ArrayList<Double>();
        // Once the shape is checked, the numbers are pulled out by scanning for the same number
        // pattern, so "[-125, 24]" yields -125.0 then 24.0.
        Pattern pNum = Pattern.compile("[+-]?([0-9]*[.])?[0-9]+");
        Matcher m = pNum.matcher(arrStr);
        while (m.find()) {
            mbrList.add(Double.parseDouble(m.group()));
        }

        double[] mbr = new double[mbrList.size()];
        for (int i = 0; i < mbr.length; i++) {
            mbr[i] = mbrList.get(i);
        }
        return mbr;
    }

	/**
	 * The local values are defaults used when an option is absent.
	 */
	public static void main(String[] args) throws Exception {
		String fileDirectory = "/oradiskvdb1/jdoe/grid/odf_na_q119";
        String filePrefix = "";
        String logFile = "ch.log";
        String logLevel = "INFO";
        boolean logTime = true;
        double[] mbr = {-125, 24, -65, 50};
        double[] cellSize = {55, 11};
        int numOfThread = 8;

        int argc = 0;
        // Options are matched ignoring case; most consume the following argument by advancing
        // argc, and unrecognised words are skipped.
        while (argc < args.length) {
        	if (args[argc].equalsIgnoreCase("-fileDirectory")) {
        		argc++;
        		fileDirectory = args[argc];
            } else if (args[argc].equalsIgnoreCase("-filePrefix")) {
            	filePrefix = args[argc + 1];
            } else if (args[argc].equalsIgnoreCase("-logFile")) {
                argc++;
                logFile = args[argc];
            } else if (args[argc].equalsIgnoreCase("-logLevel")) {
                argc++;
                logLevel = args[argc];
            } else if (args[argc].equalsIgnoreCase("-logTime")) {
                argc++;
                // Boolean.valueOf gives true only for "true", ignoring case; any other text turns
                // the time flag off.
                logTime = Boolean.valueOf(args[argc]);
            } else if (args[argc].equalsIgnoreCase("-mbr")) {
            	argc++;
            	mbr = parseMbrString(args[argc]);
            } else if (args[argc].equalsIgnoreCase("-range")) {
            	argc++;
            	// Integer.valueOf throws NumberFormatException for text that is not an integer,
            	// which ends main.
            	lvl0RangeInKM =  Integer.valueOf(args[argc]);
            } else if (args[argc].equalsIgnoreCase("-cellSize")) {
            	argc++;
            	cellSize = parseCellSizeString(args[argc]);
            } else if (args[argc].equalsIgnoreCase("-thread")) {
            	argc++;
            	numOfThread = Integer.parseInt(args[argc]);
            }
        	argc++;
        }
        
	        // Setup logging options
	    Logger.setGlobalLevel(stringToIntLogLevel(logLevel));
	    // Opening a PrintStream on a file name creates or truncates that file, and throws
	    // FileNotFoundException if it cannot be opened.
	    Logger.addGlobalOutputStream(new PrintStream(logFile));
	    if (logTime) {
	        Logger.setGlobalFlags(2);
	    }
	    
	    logger.info("Preprocess parameters:");
		logger.info("CH: "+fileDirectory+" "+filePrefix);
		logger.info("global mbr: "+Arrays.toString(mbr));
		logger.info("cell size in km: "+Arrays.toString(cellSize));
		logger.info("number of thread: "+numOfThread);
	    
		Preprocessor gridBuilder = null;
		if(fileDirectory != null){
			gridBuilder = new Preprocessor(fileDirectory, filePrefix);
	    }else{
	    	throw new IllegalArgumentException("Please specify the directory for the input/output files. ");
	    }
		// The elapsed time is logged in whole seconds by integer division; for example, 125400 ms
		// logs as 125s.
		long start = System.currentTimeMillis();
		gridBuilder.preprocess(mbr, cellSize, numOfThread);
		long time = System.currentTimeMillis()-start;
		logger.info("Total time to process grid: "+time/1000+"s");
		
	}
}
