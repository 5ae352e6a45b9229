/*
 * Turns a road network, read either from database tables or from ds_* binary files, into the
 * binary and properties files that contraction hierarchy routing reads, and runs one job per call
 * of main. main parses flag/value pairs and builds a Preprocessor. The constructor derives every
 * input and output path from one directory and prefix. main then dispatches to one process method
 * chosen by -task. processNetwork writes the network info properties, the network structure, one
 * cost array per cost and the node and link id maps, and the contraction hierarchy, max reach,
 * connected component, sample node and user data jobs later read those files back. Per-partition
 * work (max reach, lands end, node sampling) is either done inline or submitted to the shared
 * ThreadPoolManager executor and joined in partition order.
 */
package oracle.spatial.network.ch.analysis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.FileNameManager;
import oracle.spatial.network.ch.io.FileNetworkLoader;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.InMemoryGeometryReader;
import oracle.spatial.network.ch.io.NdmDao;
import oracle.spatial.network.ch.io.NetworkLoader;
import oracle.spatial.network.ch.io.Version;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.ch.model.InMemoryIdMap;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkImpl;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.network.ch.model.UserData;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.util.ByteArrayList;
import oracle.spatial.network.util.FloatArrayList;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.ShortArrayList;
import oracle.spatial.util.Logger;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Builds the binary files needed for contraction hierarchy analysis of a network.
 */
public class Preprocessor {
    private static final Logger logger = Logger.getLogger(Preprocessor.class.getName());

    /**
     * Job names accepted by the -task flag in main. They are compared case-insensitively. A value
     * that matches none of them builds the Preprocessor, runs nothing and still logs the elapsed
     * time.
     */
    public static final String TASK_NETWORK = "NETWORK";
    public static final String TASK_CONTRACTION_HIERARCHY = "CONTRACTION_HIERARCHY";
    public static final String TASK_USER_DATA = "USER_DATA";
    public static final String TASK_MAX_REACH = "MAX_REACH";
    public static final String TASK_CONNECTED_COMPONENT = "CONNECTED_COMPONENT";
    public static final String TASK_SAMPLE_NODE = "SAMPLE_NODE";

    /**
     * Compared case-insensitively with dataSourceType. DB makes the string-based init look up or
     * build a JDBC data source. FILE makes processNetwork read the ds_* files through
     * FileNetworkLoader. Any other value leaves dbDataSource null and follows the non-FILE
     * branches of processNetwork.
     */
    public static final String DATA_SOURCE_TYPE_DB = "DB";
    public static final String DATA_SOURCE_TYPE_FILE = "FILE";

    /**
     * DB wraps the database data source in a DbConcaveHullGenerator. Any other value, JAVA
     * included, selects AlphaConcaveHullGenerator.
     */
    public static final String CONCAVE_HULL_GENERATOR_TYPE_DB = "DB";
    public static final String CONCAVE_HULL_GENERATOR_TYPE_JAVA = "JAVA";
    
    /**
     * Size cap for one row of the compressed link geometry byte store.
     * writeCompressedGeometriesToFile starts a new row when appending a geometry would pass this
     * cap, and it also caps the first row's presized capacity.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    protected String networkName;
    protected String dbUser;
    protected String dataSourceType;
    protected String dataSourceFormat;
    protected String dataSourceVersion;
    /**
     * Null unless the string-based init was given the DB source type. Every NdmDao this class
     * builds wraps this value in a new DbDataSource.
     */
    protected javax.sql.DataSource dbDataSource;
    protected ConcaveHullGenerator concaveHullGenerator;
    /**
     * These four values are passed unchanged to every ContractionHierarchyBuilder this class
     * creates, for the full hierarchy and for the core hierarchy alike. They are protected and
     * this class has no setter, so only subclasses or same-package code change them from the
     * defaults Integer.MAX_VALUE, 2, 1 and 1.
     */
    protected int maxProfitableEdgeDifference = Integer.MAX_VALUE;
    protected int edgeDifferenceCoefficient = 2;
    protected int numOriginalEdgesCoefficient = 1;
    protected int deletedNeighborsCoefficient = 1;

    // Columns in NDM tables.
    protected String[] nodeCostColumns;
    /**
     * processNetwork sizes its per-cost loops by this array. Index i pairs with linkCostFiles[i]
     * and, for a FILE source, with dsLinkCostFiles[i] and costConverters[i].
     */
    protected String[] linkCostColumns;
    /**
     * If this array is longer than the numCosts argument, the constructor raises numCosts to its
     * length. That count sizes every cost-indexed file name series.
     */
    protected String[] costUnits;

    /**
     * Each non-empty column array yields one output file per column. Once that side's user data is
     * loaded, the array is also recorded in the network info file as a comma-separated property.
     */
    protected String[] booleanNodeUserDataColumns;
    protected String[] booleanLinkUserDataColumns;
    protected String[] byteNodeUserDataColumns;
    protected String[] byteLinkUserDataColumns;
    protected String[] floatNodeUserDataColumns;
    protected String[] floatLinkUserDataColumns;
    protected String[] intNodeUserDataColumns;
    protected String[] intLinkUserDataColumns;
    protected String[] shortNodeUserDataColumns;
    protected String[] shortLinkUserDataColumns;
    protected String[] stringNodeUserDataColumns;
    protected String[] stringLinkUserDataColumns;
    
    // Input auxiliary bin files
    protected String dsNodeFile;
    /**
     * Inputs used instead of the database when dataSourceType is FILE. processNetwork reads the
     * node file, the link file and the ds link cost series.
     */
    protected String dsLinkFile;
    protected String dsNodeGeometryFile;
    protected String dsLinkGeometryFile;
    protected String[] dsNodeCostFiles;
    protected String[] dsLinkCostFiles;
    protected String[] dsFloatNodeUserDataFiles;
    protected String[] dsFloatLinkUserDataFiles;
    protected String[] dsIntNodeUserDataFiles;
    protected String[] dsIntLinkUserDataFiles;
    protected String[] dsStringNodeUserDataFiles;
    protected String[] dsStringLinkUserDataFiles;
    
    // Network info file
    protected String networkInfoFile = null;
    
    // Network structure bin files
    protected String networkStructureFile = null;
    /**
     * Indexed by cost, with index 0 the primary cost. processNetwork writes these files, and the
     * other jobs read linkCostFiles[costIndex] back to rebuild the network with that cost.
     */
    protected String[] nodeCostFiles = null;
    protected String[] linkCostFiles = null;
    
    // CH bin files for contraction hierarchy and dual network
    protected String dualNetworkFile = null;
    /**
     * processContractionHierarchy writes chFiles[costIndex] when partitioning is off and
     * partitionedChFiles[costIndex] when it is on. So one run refreshes only one of the two files
     * for a cost.
     */
    protected String[] chFiles = null;
    protected String[] partitionedChFiles = null;
    /**
     * Written only by buildCoreContractionHierarchy. That method is reached from
     * processAdditionalNetwork when partitioning is enabled.
     */
    protected String[] coreChFiles = null;
    
    // Core network id map bin files
    protected String[] coreNodeIdMapFiles = null;
    /**
     * Each cost's core id maps translate dense core node and link ids back to node and link ids of
     * the partitioned hierarchy's network.
     */
    protected String[] coreLinkIdMapFiles = null;
    protected String[] maxReachFiles;
    /**
     * One file shared by all costs. processMaxReach rewrites it only when a recompute is requested
     * or when the file does not exist yet.
     */
    protected String landsEndFile;
    protected String sampleNodeFile;
    protected String connectedComponentFile;
    /**
     * Read back by buildContractionHierarchy when useExistingNodeLevel is set. A run that uses
     * this option therefore needs an earlier run that saved node levels for the same cost index.
     */
    protected String[] nodeLevelFiles;
    
    // Node/link id map bin files
    protected String nodeIdMapFile = null;
    /**
     * Written by processNetwork and read by the user data, contraction hierarchy and max reach
     * paths to translate between the internal ids used in the binary files and the external ids
     * stored in the database.
     */
    protected String linkIdMapFile = null;
    
    // Geometry bin files
    protected String nodeGeometryFile = null;
    /**
     * Holds the compressed paired layout or the plain layout, depending on compressGeometry when
     * processLinkUserData runs.
     */
    protected String linkGeometryFile = null;
    // User data bin files
    protected String[] booleanNodeUserDataFiles = null;
    /**
     * Entry i holds column i of the matching column array. The constructor numbers these output
     * series from 0, while the ds_* input series are numbered from 1.
     */
    protected String[] booleanLinkUserDataFiles = null;
    protected String[] byteNodeUserDataFiles = null;
    protected String[] byteLinkUserDataFiles = null;
    protected String[] floatNodeUserDataFiles = null;
    protected String[] floatLinkUserDataFiles = null;
    protected String[] intNodeUserDataFiles = null;
    protected String[] intLinkUserDataFiles = null;
    protected String[] shortNodeUserDataFiles = null;
    protected String[] shortLinkUserDataFiles = null;
    protected String[] stringNodeUserDataFiles = null;
    protected String[] stringLinkUserDataFiles = null;
    /**
     * Consulted only for link geometry. Node geometry is always written in the plain layout by
     * writeNodeGeometriesToFile.
     */
    protected boolean compressGeometry = true;
    /**
     * Entry 0 converts costs during the network load. For a FILE source, entry i converts cost
     * file i. For a database source, the whole array goes to the DAO cost reads.
     */
    protected InternalExternalCostConverter[] costConverters;

    /**
     * Turns one directory and prefix into every file path the jobs use, then defers to the
     * string-based init. Each user data count is the column array's length, or 0 when the array is
     * null or empty, so an absent column type asks FileNameManager for a series of zero names. For
     * example, with numCosts 1 and two boolean node columns, the boolean node series has two names
     * and each cost series covers one cost.
     */
    public Preprocessor(
            String fileDirectory,
            String filePrefix,
            String networkName,
            java.lang.String dataSourceType,
            String dataSourceFormat,
            String dataSourceVersion,
            String concaveHullGeneratorType,
            String jndiName,
            String dbUrl,
            String dbUser,
            String dbPassword,
            String[] nodeCostColumns,
            String[] linkCostColumns,
            String[] costUnits,
            InternalExternalCostConverter[] costConverters,
            String[] booleanNodeUserDataColumns,
            String[] booleanLinkUserDataColumns,
            String[] byteNodeUserDataColumns,
            String[] byteLinkUserDataColumns,
            String[] floatNodeUserDataColumns,
            String[] floatLinkUserDataColumns,
            String[] intNodeUserDataColumns,
            String[] intLinkUserDataColumns,
            String[] shortNodeUserDataColumns,
            String[] shortLinkUserDataColumns,
            String[] stringNodeUserDataColumns,
            String[] stringLinkUserDataColumns,
            int numCosts)
                    throws NetworkAccessException {
        // From here on the prefix includes the directory, so every name built below is a full
        // path.
        filePrefix = FileNameManager.getFilePrefixWithPath(fileDirectory, filePrefix);
        logger.info("Binary files will be saved at " + filePrefix);
        
        // A longer costUnits array can only raise numCosts, never lower it. For example, numCosts
        // 1 with units {"a","b"} becomes 2, while numCosts 3 with the same units stays 3.
        if ((costUnits != null) && (costUnits.length > 0) && (costUnits.length > numCosts)) {
            numCosts = costUnits.length;
        }
        
        int booleanNodeUserDataCount = 0;
        if ((booleanNodeUserDataColumns != null) && (booleanNodeUserDataColumns.length > 0)) {
            booleanNodeUserDataCount = booleanNodeUserDataColumns.length;
        }
        
        int booleanLinkUserDataCount = 0;
        if ((booleanLinkUserDataColumns != null) && (booleanLinkUserDataColumns.length > 0)) {
            booleanLinkUserDataCount = booleanLinkUserDataColumns.length;
        }
        
        int byteNodeUserDataCount = 0;
        if ((byteNodeUserDataColumns != null) && (byteNodeUserDataColumns.length > 0)) {
            byteNodeUserDataCount = byteNodeUserDataColumns.length;
        }
        
        int byteLinkUserDataCount = 0;
        if ((byteLinkUserDataColumns != null) && (byteLinkUserDataColumns.length > 0)) {
            byteLinkUserDataCount = byteLinkUserDataColumns.length;
        }
        
        int floatNodeUserDataCount = 0;
        if ((floatNodeUserDataColumns != null) && (floatNodeUserDataColumns.length > 0)) {
            floatNodeUserDataCount = floatNodeUserDataColumns.length;
        }

        int floatLinkUserDataCount = 0;
        if ((floatLinkUserDataColumns != null) && (floatLinkUserDataColumns.length > 0)) {
            floatLinkUserDataCount = floatLinkUserDataColumns.length;
        }
        
        int intNodeUserDataCount = 0;
        if ((intNodeUserDataColumns != null) && (intNodeUserDataColumns.length > 0)) {
            intNodeUserDataCount = intNodeUserDataColumns.length;
        }

        int intLinkUserDataCount = 0;
        if ((intLinkUserDataColumns != null) && (intLinkUserDataColumns.length > 0)) {
            intLinkUserDataCount = intLinkUserDataColumns.length;
        }
        
        int shortNodeUserDataCount = 0;
        if ((shortNodeUserDataColumns != null) && (shortNodeUserDataColumns.length > 0)) {
            shortNodeUserDataCount = shortNodeUserDataColumns.length;
        }

        int shortLinkUserDataCount = 0;
        if ((shortLinkUserDataColumns != null) && (shortLinkUserDataColumns.length > 0)) {
            shortLinkUserDataCount = shortLinkUserDataColumns.length;
        }
        
        int stringNodeUserDataCount = 0;
        if ((stringNodeUserDataColumns != null) && (stringNodeUserDataColumns.length > 0)) {
            stringNodeUserDataCount = stringNodeUserDataColumns.length;
        }

        int stringLinkUserDataCount = 0;
        if ((stringLinkUserDataColumns != null) && (stringLinkUserDataColumns.length > 0)) {
            stringLinkUserDataCount = stringLinkUserDataColumns.length;
        }
        
        // Arguments are positional and must follow init's parameter order exactly, since many
        // neighbouring parameters share the type String[]. Cost-indexed outputs use the combined
        // primary/secondary name series sized by numCosts.
        init(
                networkName,
                dataSourceType,
                dataSourceFormat,
                dataSourceVersion,
                concaveHullGeneratorType,
                jndiName,
                dbUrl,
                dbUser,
                dbPassword,
                nodeCostColumns,
                linkCostColumns,
                costUnits,
                costConverters,
                booleanNodeUserDataColumns,
                booleanLinkUserDataColumns,
                byteNodeUserDataColumns,
                byteLinkUserDataColumns,
                floatNodeUserDataColumns,
                floatLinkUserDataColumns,
                intNodeUserDataColumns,
                intLinkUserDataColumns,
                shortNodeUserDataColumns,
                shortLinkUserDataColumns,
                stringNodeUserDataColumns,
                stringLinkUserDataColumns,
                // input auxiliary bin files
                filePrefix + "ds_node" + ".bin",
                filePrefix + "ds_link" + ".bin",
                filePrefix + "ds_node_geometry" + ".bin",
                filePrefix + "ds_link_geometry" + ".bin",
                FileNameManager.getFileNameSeries(filePrefix, "ds_node_cost", ".bin", 0, numCosts),
                FileNameManager.getFileNameSeries(filePrefix, "ds_link_cost", ".bin", 0, numCosts),
                FileNameManager.getFileNameSeries(filePrefix, "ds_boolean_node_user_data", ".bin", 1, booleanNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_boolean_link_user_data", ".bin", 1, booleanLinkUserDataCount),                
                FileNameManager.getFileNameSeries(filePrefix, "ds_byte_node_user_data", ".bin", 1, byteNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_byte_link_user_data", ".bin", 1, byteLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_float_node_user_data", ".bin", 1, floatNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_float_link_user_data", ".bin", 1, floatLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_int_node_user_data", ".bin", 1, intNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_int_link_user_data", ".bin", 1, intLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_short_node_user_data", ".bin", 1, shortNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_short_link_user_data", ".bin", 1, shortLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_string_node_user_data", ".bin", 1, stringNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "ds_string_link_user_data", ".bin", 1, stringLinkUserDataCount),
                // network info file
                filePrefix + "network_info" + ".properties",
                // network structure bin files
                filePrefix + "network_structure" + ".bin",
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "node_cost", ".bin", numCosts), 
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "link_cost", ".bin", numCosts),
                // dual network & CH bin files
                filePrefix + "dual_network" + ".bin", 
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "contraction_hierarchy", ".bin", numCosts),                
                // id map bin files
                filePrefix + "node_id_map" + ".bin",
                filePrefix + "link_id_map" + ".bin",
                // geometry bin files
                filePrefix + "node_geometry" + ".bin",
                filePrefix + "link_geometry" + ".bin",
                FileNameManager.getFileNameSeries(filePrefix, "boolean_node_user_data", ".bin", 0, booleanNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "boolean_link_user_data", ".bin", 0, booleanLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "byte_node_user_data", ".bin", 0, byteNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "byte_link_user_data", ".bin", 0, byteLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "float_node_user_data", ".bin", 0, floatNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "float_link_user_data", ".bin", 0, floatLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "int_node_user_data", ".bin", 0, intNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "int_link_user_data", ".bin", 0, intLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "short_node_user_data", ".bin", 0, shortNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "short_link_user_data", ".bin", 0, shortLinkUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "string_node_user_data", ".bin", 0, stringNodeUserDataCount),
                FileNameManager.getFileNameSeries(filePrefix, "string_link_user_data", ".bin", 0, stringLinkUserDataCount),
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "max_reach", ".bin", numCosts),
                filePrefix + "lands_end" + ".bin",
                filePrefix + "sample_node" + ".bin",
                filePrefix + "connected_component" + ".bin",
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "node_level", ".bin", numCosts),
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "partitioned_contraction_hierarchy", ".bin", numCosts),                
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "core_contraction_hierarchy", ".bin", numCosts),
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "core_node_id_map", ".bin", numCosts),
                FileNameManager.getCombinedPrimarySecondaryFileNameSeries(filePrefix, "core_link_id_map", ".bin", numCosts)
                );
    }

    /**
     * Resolves the data source and the concave hull generator from their type strings, then passes
     * everything to the protected init, which only stores fields. Only the DB source type triggers
     * getDataSource, which can throw NetworkAccessException. The hull generator is chosen from its
     * own type string, independent of the source type.
     */
    private void init(
            String networkName,
            java.lang.String dataSourceType,
            String dataSourceFormat,
            String dataSourceVersion,
            String concaveHullGeneratorType,
            String jndiName,
            String dbUrl,
            String dbUser,
            String dbPassword,
            String[] nodeCostColumns,
            String[] linkCostColumns,
            String[] costUnits,
            InternalExternalCostConverter[] costConverters,
            String[] booleanNodeUserDataColumns,
            String[] booleanLinkUserDataColumns,
            String[] byteNodeUserDataColumns, 
            String[] byteLinkUserDataColumns, 
            String[] floatNodeUserDataColumns, 
            String[] floatLinkUserDataColumns, 
            String[] intNodeUserDataColumns, 
            String[] intLinkUserDataColumns,
            String[] shortNodeUserDataColumns, 
            String[] shortLinkUserDataColumns,
            String[] stringNodeUserDataColumns, 
            String[] stringLinkUserDataColumns,

            String dsNodeFile,
            String dsLinkFile,
            String dsNodeGeometryFile,
            String dsLinkGeometryFile,
            String[] dsNodeCostFiles,
            String[] dsLinkCostFiles,
            String[] dsBooleanNodeUserDataFiles,
            String[] dsBooleanLinkUserDataFiles,
            String[] dsByteNodeUserDataFiles,
            String[] dsByteLinkUserDataFiles,
            String[] dsFloatNodeUserDataFiles,
            String[] dsFloatLinkUserDataFiles,
            String[] dsIntNodeUserDataFiles,
            String[] dsIntLinkUserDataFiles,
            String[] dsShortNodeUserDataFiles,
            String[] dsShortLinkUserDataFiles,
            String[] dsStringNodeUserDataFiles,
            String[] dsStringLinkUserDataFiles,
            String networkInfoFile,
            String networkStructureFile,
            String[] nodeCostFiles,
            String[] linkCostFiles,
            String dualNetworkFile,
            String[] chFiles,
            String nodeIdMapFile,
            String linkIdMapFile,
            String nodeGeometryFile,
            String linkGeometryFile,
            String[] booleanNodeUserDataFiles,
            String[] booleanLinkUserDataFiles,
            String[] byteNodeUserDataFiles,
            String[] byteLinkUserDataFiles,
            String[] floatNodeUserDataFiles,
            String[] floatLinkUserDataFiles,
            String[] intNodeUserDataFiles,
            String[] intLinkUserDataFiles,
            String[] shortNodeUserDataFiles,
            String[] shortLinkUserDataFiles,
            String[] stringNodeUserDataFiles,
            String[] stringLinkUserDataFiles,
            String[] maxReachFiles, 
            String landsEndFile,
            String sampleNodeFile,
            String connectedComponentFile,
            String[] nodeLevelFiles,
            String[] partitionedChFiles,
            String[] coreChFiles,
            String[] coreNodeIdMapFiles, 
            String[] coreLinkIdMapFiles 
                    ) throws NetworkAccessException {
        // Stored here because the protected init takes no user name. The DAOs built later need it.
        this.dbUser = dbUser;

        this.dataSourceType = dataSourceType;
        javax.sql.DataSource dbDataSource = null;
        // The match is case-insensitive, so "db" selects the database path as well.
        if (DATA_SOURCE_TYPE_DB.equalsIgnoreCase(dataSourceType)) {
            dbDataSource = getDataSource(jndiName, dbUrl, dbUser, dbPassword);
        }

        ConcaveHullGenerator concaveHullGenerator = null;
        if (CONCAVE_HULL_GENERATOR_TYPE_DB.equalsIgnoreCase(concaveHullGeneratorType)) {
            // The hull generator gets its own DbDataSource wrapper, separate from the wrappers
            // newNdmDao creates for each DAO.
            concaveHullGenerator = new DbConcaveHullGenerator(new DbDataSource(dbDataSource), false);
        } else {
            // Every type string other than DB, including JAVA and null, builds this in-process
            // generator. Its arguments are fixed here.
            concaveHullGenerator = new AlphaConcaveHullGenerator(4.0, false);
        }

        init(networkName, dbDataSource, dataSourceFormat, dataSourceVersion, concaveHullGenerator, 
                nodeCostColumns, linkCostColumns, costUnits,
                costConverters,
                booleanNodeUserDataColumns, booleanLinkUserDataColumns, 
                byteNodeUserDataColumns, byteLinkUserDataColumns,
                floatNodeUserDataColumns, floatLinkUserDataColumns,
                intNodeUserDataColumns, intLinkUserDataColumns,
                shortNodeUserDataColumns, shortLinkUserDataColumns,
                stringNodeUserDataColumns, stringLinkUserDataColumns,
                dsNodeFile,
                dsLinkFile,
                dsNodeGeometryFile,
                dsLinkGeometryFile,
                dsNodeCostFiles,
                dsLinkCostFiles,
                dsBooleanNodeUserDataFiles,
                dsBooleanLinkUserDataFiles,
                dsByteNodeUserDataFiles,
                dsByteLinkUserDataFiles,
                dsFloatNodeUserDataFiles,
                dsFloatLinkUserDataFiles,
                dsIntNodeUserDataFiles,
                dsIntLinkUserDataFiles,
                dsShortNodeUserDataFiles,
                dsShortLinkUserDataFiles,
                dsStringNodeUserDataFiles,
                dsStringLinkUserDataFiles,
                networkInfoFile,
                networkStructureFile,
                nodeCostFiles,
                linkCostFiles,
                dualNetworkFile,
                chFiles,
                nodeIdMapFile,
                linkIdMapFile,
                nodeGeometryFile,
                linkGeometryFile,
                booleanNodeUserDataFiles,
                booleanLinkUserDataFiles,
                byteNodeUserDataFiles,
                byteLinkUserDataFiles,
                floatNodeUserDataFiles,
                floatLinkUserDataFiles,
                intNodeUserDataFiles,
                intLinkUserDataFiles,
                shortNodeUserDataFiles,
                shortLinkUserDataFiles,
                stringNodeUserDataFiles,
                stringLinkUserDataFiles,
                maxReachFiles,
                landsEndFile, 
                sampleNodeFile,
                connectedComponentFile, 
                nodeLevelFiles,
                partitionedChFiles, 
                coreChFiles, 
                coreNodeIdMapFiles,
                coreLinkIdMapFiles
                );
    }

    /**
     * Only assigns fields. This lets subclasses supply their own data source, hull generator and
     * file names without the string-based setup. Nothing is validated, so null arrays surface
     * later, where the process methods index or loop over them.
     */
    protected void init(
            String networkName,
            javax.sql.DataSource dbDataSource,
            String dataSourceFormat,
            String dataSourceVersion,
            ConcaveHullGenerator concaveHullGenerator,
            String[] nodeCostColumns,
            String[] linkCostColumns,
            String[] costUnits,
            InternalExternalCostConverter[] costConverters,
            String[] booleanNodeUserDataColumns,
            String[] booleanLinkUserDataColumns,
            String[] byteNodeUserDataColumns, 
            String[] byteLinkUserDataColumns,
            String[] floatNodeUserDataColumns, 
            String[] floatLinkUserDataColumns,
            String[] intNodeUserDataColumns, 
            String[] intLinkUserDataColumns,
            String[] shortNodeUserDataColumns, 
            String[] shortLinkUserDataColumns,
            String[] stringNodeUserDataColumns, 
            String[] stringLinkUserDataColumns, 

            String dsNodeFile,
            String dsLinkFile,
            String dsNodeGeometryFile,
            String dsLinkGeometryFile,
            String[] dsNodeCostFiles,
            String[] dsLinkCostFiles,
            String[] dsBooleanNodeUserDataFiles, 
            String[] dsBooleanLinkUserDataFiles, 
            String[] dsByteNodeUserDataFiles, 
            String[] dsByteLinkUserDataFiles,
            String[] dsFloatNodeUserDataFiles,
            String[] dsFloatLinkUserDataFiles,
            String[] dsIntNodeUserDataFiles,
            String[] dsIntLinkUserDataFiles,
            String[] dsShortNodeUserDataFiles,
            String[] dsShortLinkUserDataFiles,
            String[] dsStringNodeUserDataFiles,
            String[] dsStringLinkUserDataFiles,
            String networkInfoFile,
            String networkStructureFile, 
            String[] nodeCostFiles,
            String[] linkCostFiles,
            String dualNetworkFile, 
            String[] chFiles,            
            String nodeIdMapFile,
            String linkIdMapFile,
            String nodeGeometryFile,
            String linkGeometryFile,
            String[] booleanNodeUserDataFiles, 
            String[] booleanLinkUserDataFiles, 
            String[] byteNodeUserDataFiles, 
            String[] byteLinkUserDataFiles, 
            String[] floatNodeUserDataFiles,
            String[] floatLinkUserDataFiles, 
            String[] intNodeUserDataFiles, 
            String[] intLinkUserDataFiles, 
            String[] shortNodeUserDataFiles,
            String[] shortLinkUserDataFiles, 
            String[] stringNodeUserDataFiles, 
            String[] stringLinkUserDataFiles, 
            String[] maxReachFiles,
            String landsEndFile,
            String sampleNodeFile,
            String connectedComponentFile, 
            String[] nodeLevelFiles,
            String[] partitionedChFiles, 
            String[] coreChFiles, 
            String[] coreNodeIdMapFiles, 
            String[] coreLinkIdMapFiles 
            ) {
        this.networkName = networkName;
        this.dbDataSource = dbDataSource;
        this.dataSourceFormat = dataSourceFormat;
        this.dataSourceVersion = dataSourceVersion;
        this.concaveHullGenerator = concaveHullGenerator;
        this.nodeCostColumns = nodeCostColumns;
        this.linkCostColumns = linkCostColumns;
        this.costUnits = costUnits;
        this.costConverters = costConverters;
        this.booleanNodeUserDataColumns = booleanNodeUserDataColumns;
        this.booleanLinkUserDataColumns = booleanLinkUserDataColumns;
        this.byteNodeUserDataColumns = byteNodeUserDataColumns;
        this.byteLinkUserDataColumns = byteLinkUserDataColumns;
        this.floatNodeUserDataColumns = floatNodeUserDataColumns;
        this.floatLinkUserDataColumns = floatLinkUserDataColumns;
        this.intNodeUserDataColumns = intNodeUserDataColumns;
        this.intLinkUserDataColumns = intLinkUserDataColumns;
        this.shortNodeUserDataColumns = shortNodeUserDataColumns;
        this.shortLinkUserDataColumns = shortLinkUserDataColumns;
        this.stringNodeUserDataColumns = stringNodeUserDataColumns;
        this.stringLinkUserDataColumns = stringLinkUserDataColumns;

        this.dsNodeFile = dsNodeFile;
        this.dsLinkFile = dsLinkFile;
        this.dsNodeGeometryFile = dsNodeGeometryFile;
        this.dsLinkGeometryFile = dsLinkGeometryFile;
        this.dsNodeCostFiles = dsNodeCostFiles;
        this.dsLinkCostFiles = dsLinkCostFiles;
        this.dsFloatNodeUserDataFiles = dsFloatNodeUserDataFiles;
        this.dsFloatLinkUserDataFiles = dsFloatLinkUserDataFiles;
        this.dsIntNodeUserDataFiles = dsIntNodeUserDataFiles;
        this.dsIntLinkUserDataFiles = dsIntLinkUserDataFiles;
        this.dsStringNodeUserDataFiles = dsStringNodeUserDataFiles;
        this.dsStringLinkUserDataFiles = dsStringLinkUserDataFiles;

        this.networkInfoFile = networkInfoFile;
        this.networkStructureFile = networkStructureFile;
        this.nodeCostFiles = nodeCostFiles; 
        this.linkCostFiles = linkCostFiles;
        this.dualNetworkFile = dualNetworkFile; 
        this.chFiles = chFiles;        
        this.partitionedChFiles = partitionedChFiles;
        this.coreChFiles = coreChFiles;
        this.coreNodeIdMapFiles = coreNodeIdMapFiles;
        this.coreLinkIdMapFiles = coreLinkIdMapFiles;
        this.nodeIdMapFile = nodeIdMapFile;
        this.linkIdMapFile = linkIdMapFile;
        this.nodeGeometryFile = nodeGeometryFile;
        this.linkGeometryFile = linkGeometryFile;
        this.nodeCostFiles = nodeCostFiles;
        this.linkCostFiles = linkCostFiles;

        this.booleanNodeUserDataFiles = booleanNodeUserDataFiles;
        this.booleanLinkUserDataFiles = booleanLinkUserDataFiles;
        this.byteNodeUserDataFiles = byteNodeUserDataFiles;
        this.byteLinkUserDataFiles = byteLinkUserDataFiles;
        this.floatNodeUserDataFiles = floatNodeUserDataFiles;
        this.floatLinkUserDataFiles = floatLinkUserDataFiles;
        this.intNodeUserDataFiles = intNodeUserDataFiles;
        this.intLinkUserDataFiles = intLinkUserDataFiles;
        this.shortNodeUserDataFiles = shortNodeUserDataFiles;
        this.shortLinkUserDataFiles = shortLinkUserDataFiles;
        this.stringNodeUserDataFiles = stringNodeUserDataFiles;
        this.stringLinkUserDataFiles = stringLinkUserDataFiles;
        this.maxReachFiles = maxReachFiles;
        this.landsEndFile = landsEndFile;
        this.sampleNodeFile = sampleNodeFile;
        this.connectedComponentFile = connectedComponentFile; 
        this.nodeLevelFiles = nodeLevelFiles;
    }

    public boolean getCompressGeometry() {
        return compressGeometry;
    }

    /**
     * processLinkUserData reads the flag when it writes link geometry, so it must be set before
     * that call. main sets it right after construction.
     */
    public void setCompressGeometry(boolean compressGeometry) {
        this.compressGeometry = compressGeometry;
    }

    /**
     * Tries JNDI first and falls back to a pooled Oracle data source built from URL, user and
     * password. A lookup that throws NamingException is logged and rethrown as
     * NetworkAccessException without trying the fallback. Only a null jndiName, or a lookup that
     * returns null, reaches the connection-parameter path.
     */
    public static javax.sql.DataSource getDataSource(String jndiName, String dbUrl, String dbUser, String dbPassword) throws NetworkAccessException {
        logger.info("DB data source type");
        javax.sql.DataSource dbDataSource = null;
        // First, try jndi name
        if (jndiName != null) {
            logger.debug("DB data source by jndi");
            try {
                // The bound object is cast directly, so an object of another type fails with
                // ClassCastException instead of NetworkAccessException.
                dbDataSource = (javax.sql.DataSource) new InitialContext().lookup(jndiName);
            } catch (NamingException e1) {
                logger.error(e1);
                throw new NetworkAccessException(e1);
            }
        }

        if (dbDataSource == null) {
            logger.debug("DB data source by db connection parameters");
            // if failed, fall back to connection parameters
            try {
                // Reached when jndiName is null or the lookup returned null. Any SQLException from
                // setting up the pool is logged and wrapped.
                dbDataSource = getOracleDataSource(dbUrl, dbUser, dbPassword);
            } catch (SQLException e2) {
                logger.error(e2);
                throw new NetworkAccessException(e2);
            }
        }

        return dbDataSource;
    }

    /**
     * Copies a CSR network into a mutable NetworkImpl with identical ids. Node n becomes node n
     * with cost 0, and link l keeps its start node, end node and cost. The contraction code needs
     * a DynamicNetwork, while the saved structure is read back as a static one.
     */
    private static DynamicNetwork staticToDynamicNetwork(CsrNetwork staticNetwork) {
        DynamicNetwork dynamicNetwork = new NetworkImpl();
        
        int numNodes = staticNetwork.getNumberOfNodes();
        for (int nodeId = 0; nodeId < numNodes; nodeId++) {
            dynamicNetwork.addNode(nodeId, 0);
        }
        
        // One iterator is reused for all links. Each id is first selected with setLinkId, and
        // next() must follow before the getters return that link's ends and cost.
        LinkIterator linkIterator = staticNetwork.newLinkIterator();
        int numLinks = staticNetwork.getNumberOfLinks();
        for (int linkId = 0; linkId < numLinks; linkId++) {
            linkIterator.setLinkId(linkId);
            linkIterator.next();
            dynamicNetwork.addLink(linkId, linkIterator.getStartNodeId(), linkIterator.getEndNodeId(), linkIterator.getCost());
        }
        
        // After the links, since boundary nodes are found from links that cross partitions.
        if (staticNetwork.isPartitioned()) {
            dynamicNetwork.setNodePartitions(staticNetwork.getNodePartitions());
        }
        
        return dynamicNetwork;
    }
    
    /**
     * Builds a hierarchy for cost costIndex from the saved structure and that cost's link cost
     * file instead of from the database. With partitioning, it copies each node's partition id
     * from the structure, writes the partitioned file and then builds a core hierarchy over the
     * top level. Without partitioning, it writes chFiles[costIndex]. Node levels can also go to a
     * file and, through a new DAO, to the database.
     */
    public void processAdditionalNetwork(
            int costIndex,
            boolean enableNetworkPartition,
            boolean multiThreaded,
            boolean useExistingNodeLevel,
            boolean saveNodeLevelToFile,
            boolean saveContractionHierarchyLevelsToDb) 
                    throws NetworkAccessException, NetworkAnalysisException {
        CsrNetworkStructure originalNetworkStructure = IOUtility.readOriginalNetworkStructure(this.networkStructureFile);
        // Cost arrays are indexed by internal link id, in the same order as the structure's links,
        // so linkCost[linkId] is the cost of the link added below.
        int[] linkCost = IOUtility.readIntArray(linkCostFiles[costIndex]);
        int numLinks = originalNetworkStructure.getNumberOfLinks();
        DynamicNetwork dynamicNetwork = new NetworkImpl();

        // Construct the network
        logger.info("Start adding nodes for secondary network " + costIndex);
        int numNodes = originalNetworkStructure.getNumberOfNodes();
        for (int nodeId = 0; nodeId < numNodes; nodeId++) {
            // Ids 0..numNodes-1 are the same internal ids the structure and the id map files use,
            // so no translation is needed. Every node gets cost 0.
            dynamicNetwork.addNode(nodeId, 0);

        }
        logger.info("End adding nodes for secondary network " + costIndex);

        logger.info("Start adding links for secondary network " + costIndex);
        for (int linkId = 0; linkId < numLinks; linkId++) {
            dynamicNetwork.addLink(linkId,
                    originalNetworkStructure.getStartNodeId(linkId),
                    originalNetworkStructure.getEndNodeId(linkId), 
                    linkCost[linkId]);
        }
        logger.info("End adding links for secondary network " + costIndex);
        
        // Partitions are set after all links are added, the same order staticToDynamicNetwork
        // follows.
        if (enableNetworkPartition) {
            logger.info("Start setting node partitions " + costIndex);
            int[] nodePartitions = new int[numNodes];
            for (int nodeId = 0; nodeId < numNodes; nodeId++) {
                nodePartitions[nodeId] = originalNetworkStructure.getPartitionId(nodeId);
            } 
            dynamicNetwork.setNodePartitions(nodePartitions);
            logger.info("End setting node partitions " + costIndex);  
        }

        InternalExternalIdMap nodeIdMap = null;
        ContractionHierarchy ch = this.buildContractionHierarchy(costIndex, dynamicNetwork, useExistingNodeLevel, enableNetworkPartition, multiThreaded);
        // The partitioned file replaces the plain one as the target when partitioning is on. Both
        // names come from the same cost index.
        String outputChFile = chFiles[costIndex];
        if (enableNetworkPartition) {
            outputChFile = partitionedChFiles[costIndex];
        }
        IOUtility.writeContractionHierarchy(outputChFile, ch); 
        if (saveNodeLevelToFile) {
            writeNodeLevelToFile(ch.getNodeLevels(), nodeLevelFiles[costIndex]);
        }
        // The node id map is read only on this path, because the database stores levels against
        // external node ids.
        if (saveContractionHierarchyLevelsToDb) {
        	//Upload hierarchy levels to DB.
            nodeIdMap = IOUtility.readInternalExternalIdMap(this.nodeIdMapFile);
            NdmDao dao = newNdmDao(this.dbDataSource, this.networkName, this.dbUser, this.nodeCostColumns, this.linkCostColumns, this.costUnits, 
                    this.booleanNodeUserDataColumns, this.booleanLinkUserDataColumns, 
                    this.byteNodeUserDataColumns, this.byteLinkUserDataColumns, 
                    this.floatNodeUserDataColumns, this.floatLinkUserDataColumns, 
                    this.intNodeUserDataColumns, this.intLinkUserDataColumns,
                    this.shortNodeUserDataColumns, this.shortLinkUserDataColumns,
                    this.stringNodeUserDataColumns, this.stringLinkUserDataColumns
                    );
            saveContractionHierarchyLevelsToDB(dao, ch, nodeIdMap);
        }
        // The core hierarchy is derived from the partitioned hierarchy just built, so it is
        // produced only in the same partitioned run.
        if (enableNetworkPartition) {
            buildCoreContractionHierarchy(ch, this.coreNodeIdMapFiles[costIndex], 
                    this.coreLinkIdMapFiles[costIndex], this.coreChFiles[costIndex]);
        }
    }

    /**
     * Opens the DAO only if the caller had not, and closes it only in that case, so a caller that
     * already holds an open DAO keeps it open. The column lists are written to the network info
     * file only after the load returns. If the load throws, no properties are written.
     */
    private void loadNodesUserData(NdmDao dao,
                                   UserData userData, 
                                   boolean processNodeGeometry,
                                   boolean processNodeUserData,
                                   InternalExternalIdMap nodeIdMap) 
                                           throws NetworkAccessException {
        boolean isOpen = dao.isOpen();
        if (!isOpen) {
            dao.open();
        }
        try {
            dao.loadNodesUserData(userData, processNodeGeometry, processNodeUserData, nodeIdMap);
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
        if (processNodeUserData) {
            setArrayPropertyNetworkInfoFile("booleanNodeUserDataColumns", this.booleanNodeUserDataColumns);
            setArrayPropertyNetworkInfoFile("byteNodeUserDataColumns", this.byteNodeUserDataColumns);
            setArrayPropertyNetworkInfoFile("floatNodeUserDataColumns", this.floatNodeUserDataColumns);
            setArrayPropertyNetworkInfoFile("intNodeUserDataColumns", this.intNodeUserDataColumns);
            setArrayPropertyNetworkInfoFile("shortNodeUserDataColumns", this.shortNodeUserDataColumns);
            setArrayPropertyNetworkInfoFile("stringNodeUserDataColumns", this.stringNodeUserDataColumns);            
        }
    }
    /**
     * Same open-if-needed, close-only-what-it-opened pattern as loadNodesUserData, but for link
     * geometry and link user data keyed through the link id map. The link column lists go to the
     * network info file after a successful load.
     */
    private void loadLinksUserData(NdmDao dao,
                                   UserData userData, 
                                   boolean processLinkGeometry,
                                   boolean processLinkUserData,
                                   InternalExternalIdMap linkIdMap) 
                                           throws NetworkAccessException {
        boolean isOpen = dao.isOpen();
        if (!isOpen) {
            dao.open();
        }
        try {
            dao.loadLinksUserData(userData, processLinkGeometry, processLinkUserData, linkIdMap);
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
        if (processLinkUserData) {
            setArrayPropertyNetworkInfoFile("booleanLinkUserDataColumns", this.booleanLinkUserDataColumns);
            setArrayPropertyNetworkInfoFile("byteLinkUserDataColumns", this.byteLinkUserDataColumns);
            setArrayPropertyNetworkInfoFile("floatLinkUserDataColumns", this.floatLinkUserDataColumns);
            setArrayPropertyNetworkInfoFile("intLinkUserDataColumns", this.intLinkUserDataColumns);
            setArrayPropertyNetworkInfoFile("shortLinkUserDataColumns", this.shortLinkUserDataColumns);
            setArrayPropertyNetworkInfoFile("stringLinkUserDataColumns", this.stringLinkUserDataColumns);            
        }
    }
    /**
     * Null and empty arrays are skipped, so no property is written for a column type that was not
     * configured.
     */
    private void setArrayPropertyNetworkInfoFile(String propName, String[] propValue) 
            throws NetworkAccessException {
        if (propValue != null && propValue.length > 0) {
            IOUtility.setPropertyInNetworkInfoFile(
                    this.networkInfoFile,
                    propName,
                    toCommaSeparatedString(propValue));
        }
    }
    /**
     * Case-insensitive substring test: "odf", "ODF" and "xodf" all count. A null format never
     * counts.
     */
    private boolean isOdfDataSource() {
        return (this.dataSourceFormat != null) && this.dataSourceFormat.toUpperCase().contains("ODF");
    }

    /**
     * Entry point of the USER_DATA job. It builds one DAO that serves nodes first and links
     * second, and each side reads its own id map file from an earlier processNetwork run. With all
     * four flags false, it builds no DAO and writes nothing.
     */
    public void processUserData(boolean processNodeGeometry, boolean processLinkGeometry, boolean processNodeUserData, boolean processLinkUserData) 
            throws NetworkAccessException {
        if (processNodeGeometry || processLinkGeometry || processNodeUserData || processLinkUserData) {
            NdmDao dao = newNdmDao(this.dbDataSource, this.networkName, this.dbUser, this.nodeCostColumns, this.linkCostColumns, this.costUnits, 
                                        this.booleanNodeUserDataColumns, this.booleanLinkUserDataColumns, 
                                        this.byteNodeUserDataColumns, this.byteLinkUserDataColumns, 
                                        this.floatNodeUserDataColumns, this.floatLinkUserDataColumns, 
                                        this.intNodeUserDataColumns, this.intLinkUserDataColumns,
                                        this.shortNodeUserDataColumns, this.shortLinkUserDataColumns,
                                        this.stringNodeUserDataColumns, this.stringLinkUserDataColumns
                                        );
            // The DAO is not opened here, so each load below opens and closes it on its own.
            processNodeUserData(dao, processNodeGeometry, processNodeUserData);
            processLinkUserData(dao, processLinkGeometry, processLinkUserData);
        }
    }
    
    /**
     * Loads node geometry and/or node user data into a fresh UserData keyed by the node id map,
     * then writes geometry in the plain layout and each requested column to its own file. numNodes
     * is the id map size, so the geometry list must hold one non-null entry per internal id from 0
     * to size-1.
     */
    public void processNodeUserData(NdmDao dao, boolean processNodeGeometry, boolean processNodeUserData) 
            throws NetworkAccessException {
        if (processNodeGeometry || processNodeUserData) {
            //Load user data of nodes to memory
            logger.info("Start loading existing node id map");
            InternalExternalIdMap nodeIdMap = IOUtility.readInternalExternalIdMap(this.nodeIdMapFile);
            logger.info("End loading existing node id map");
            UserData userData = new UserData();
            loadNodesUserData(dao, userData, processNodeGeometry, processNodeUserData, nodeIdMap);
            //write node geometry and number of nodes to files.
            int numNodes = nodeIdMap.size();
            if (processNodeGeometry) {
                writeNodeGeometriesToFile(userData, numNodes, this.nodeGeometryFile);
            }
            //write node user data to file
            writeUserDataToFile(userData, processNodeUserData,
                    this.booleanNodeUserDataFiles, this.byteNodeUserDataFiles, this.floatNodeUserDataFiles, 
                    this.intNodeUserDataFiles, this.shortNodeUserDataFiles, this.stringNodeUserDataFiles);
        }
    }
    
    /**
     * Mirror of processNodeUserData for links. Geometry goes through writeLinkGeometriesToFile,
     * which uses the compressed paired layout when compressGeometry is set and needs the link id
     * map to find paired links.
     */
    public void processLinkUserData(NdmDao dao, boolean processLinkGeometry, boolean processLinkUserData)
            throws NetworkAccessException {
        if (processLinkGeometry || processLinkUserData) {
            //Load user data of links to memory
            logger.info("Start loading existing link id map");
            InternalExternalIdMap linkIdMap =IOUtility.readInternalExternalIdMap(this.linkIdMapFile);
            logger.info("End loading existing link id map");
            UserData userData = new UserData();
            loadLinksUserData(dao, userData, processLinkGeometry, processLinkUserData, linkIdMap);
            // The link count is taken from the id map, not from UserData. The geometry writers
            // index the geometry list from 0 to that count minus 1.
            int numLinks = linkIdMap.size();
            logger.debug("Number of links: " + numLinks);
            if (processLinkGeometry) {
                writeLinkGeometriesToFile(userData, numLinks, this.linkGeometryFile, linkIdMap);
            }
            //write link user data to file
            writeUserDataToFile(userData, processLinkUserData,
                    this.booleanLinkUserDataFiles, this.byteLinkUserDataFiles, this.floatLinkUserDataFiles, 
                    this.intLinkUserDataFiles, this.shortLinkUserDataFiles, this.stringLinkUserDataFiles);
        }
    }

    /**
     * Entry point of the NETWORK job and the source of the files every other job reads. It records
     * tool version, format and source version in the network info file, loads the network once
     * with cost 0 (from the DAO or from the ds_* files), gathers every link cost array and, for a
     * database source, node cost arrays, then writes properties, the structure, one file per cost
     * and both id maps.
     */
    public void processNetwork(boolean enableNetworkPartition, boolean saveIdMapsToDb) throws NetworkAccessException, NetworkAnalysisException {
        // Filled by the network load, which assigns internal ids as external ids are met. Written
        // to the id map files at the end, so later jobs translate ids through exactly these maps.
        InMemoryIdMap nodeIdMap = new InMemoryIdMap();
        InMemoryIdMap linkIdMap = new InMemoryIdMap();

        Network originalNetwork = null;
        
        // A FILE data source reads the ds_* files that NdmToFileWriter writes instead of the DB.
        boolean fromFiles = DATA_SOURCE_TYPE_FILE.equalsIgnoreCase(this.dataSourceType);
        // No DAO is built for a FILE source. The version read and the cost reads below take their
        // DAO branches only when fromFiles is false.
        NdmDao dao = fromFiles ? null : newNdmDao(this.dbDataSource, this.networkName, this.dbUser, this.nodeCostColumns, this.linkCostColumns, this.costUnits,
                this.booleanNodeUserDataColumns, this.booleanLinkUserDataColumns, 
                this.byteNodeUserDataColumns, this.byteLinkUserDataColumns, 
                this.floatNodeUserDataColumns, this.floatLinkUserDataColumns, 
                this.intNodeUserDataColumns, this.intLinkUserDataColumns, 
                this.shortNodeUserDataColumns, this.shortLinkUserDataColumns,
                this.stringNodeUserDataColumns, this.stringLinkUserDataColumns);
        
        // The version is queried only when none was given, the format looks like ODF and the
        // source is not FILE. It is stored in the field so that updateNetworkInfoFile records it
        // just below.
        if ((this.dataSourceVersion == null) && isOdfDataSource() && !fromFiles) {
            dao.open();
            try {
                this.dataSourceVersion = dao.readVersion();
            } finally {
                dao.close();
            }
        }
        
        logger.info("Start writing network info to file...");
        // This runs before the load, so the version and format entries exist even when a later
        // step throws.
        IOUtility.updateNetworkInfoFile(
                this.networkInfoFile,
                Version.getVersion(),
                this.dataSourceFormat,
                this.dataSourceVersion,
                this.networkName);
        logger.info("End writing network info to file...");

        // The FILE loader gets only the first ds link cost file, so the loaded network carries
        // cost 0. loadNetwork converts it with costConverters[0]. The later casts to CsrNetwork
        // rely on toStaticNetwork returning the CSR form.
        originalNetwork = loadNetwork(fromFiles ? new FileNetworkLoader(this.dsNodeFile, this.dsLinkFile, this.dsLinkCostFiles[0]) : dao,
                nodeIdMap, linkIdMap, enableNetworkPartition).toStaticNetwork();
        
        int[][] allNodeCosts = null;
        int[][] allLinkCosts = null;
        
        // Each cost file of a FILE data source is read into a network of its own, in the same link
        // order, with its own cost converter.
        if (fromFiles) {
            // Sized by linkCostColumns, so a FILE source needs one column name per ds link cost
            // file and at least as many cost converters. Node costs are not read on this path.
            allLinkCosts = new int[this.linkCostColumns.length][];
            for (int i = 0; i < allLinkCosts.length; i++) {
                // Each cost reloads the node and link files with throwaway id maps and
                // partitioning off, and only the link cost array is kept. Cost i is therefore
                // converted with costConverters[i].
                allLinkCosts[i] = ((CsrNetwork) new FileNetworkLoader(this.dsNodeFile, this.dsLinkFile, this.dsLinkCostFiles[i])
                        .loadNetwork(false, this.costConverters[i], new InMemoryIdMap(), new InMemoryIdMap()).toStaticNetwork()).getLinkCost();
            }
        } else {
            // The load above may leave the DAO open or closed. It is opened here only if closed,
            // and closed again only in that case.
            boolean isOpen = dao.isOpen();
            if (!isOpen) {
                dao.open();
            }
            try {
                if (this.nodeCostColumns != null) {
                    // The true flag and all converters are passed through. The result is indexed
                    // first by cost and then by internal id, through the id maps the load just
                    // filled.
                    allNodeCosts = dao.readNodeCosts(this.costConverters, nodeIdMap, true);
                }
                // Slot 0 is replaced by the loaded network's own costs. This ties cost 0 to the
                // same load that produced the structure written below. The same applies to link
                // costs two steps down.
                if (allNodeCosts != null && allNodeCosts.length > 0) {
                    allNodeCosts[0] = ((CsrNetwork)originalNetwork).getNodeCost();
                }
                if (this.linkCostColumns != null) {
                    allLinkCosts = dao.readLinkCosts(this.costConverters, linkIdMap, true);
                }
                if (allLinkCosts != null && allLinkCosts.length > 0) {
                    allLinkCosts[0] = ((CsrNetwork)originalNetwork).getLinkCost();
                }
            } finally {
                if (!isOpen) {
                    dao.close();
                }
            }
        }

        // costUnits and linkCostColumns are written even when empty, as the empty string.
        // nodeCostColumns is written only when it is non-null.
        IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "costUnits", toCommaSeparatedString(this.costUnits));
        IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "linkCostColumns", toCommaSeparatedString(this.linkCostColumns));
        if (this.nodeCostColumns != null) {
            IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "nodeCostColumns", toCommaSeparatedString(this.nodeCostColumns));
        }
        IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "directed", String.valueOf(originalNetwork.isDirected()));
        IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "numNodes", String.valueOf(originalNetwork.getNumberOfNodes()));
        IOUtility.setPropertyInNetworkInfoFile(this.networkInfoFile, "numLinks", String.valueOf(originalNetwork.getNumberOfLinks()));
        
        // The structure file holds topology (and partitions when loaded with them). Costs go to
        // the separate per-cost files written next.
        IOUtility.writeNetworkStructureToFile(this.networkStructureFile, ((CsrNetwork)originalNetwork).getNetworkStructure());
        
        if (this.nodeCostColumns != null) {
            for (int nCostIndex = 0; nCostIndex < this.nodeCostColumns.length; nCostIndex++) {
                writeIntArrayToFile(allNodeCosts[nCostIndex], this.nodeCostFiles[nCostIndex], false);
            }            
        }
        // One file per link cost column. File i holds cost i indexed by internal link id.
        // writeIntArrayToFile rethrows IO failures as RuntimeException, so a failed cost file
        // stops the job before the id maps are written.
        for (int lCostIndex = 0; lCostIndex < this.linkCostColumns.length; lCostIndex++) {
            writeIntArrayToFile(allLinkCosts[lCostIndex], this.linkCostFiles[lCostIndex], false);
        }
        
        logger.info("Number of nodes in network: " + originalNetwork.getNumberOfNodes());
        logger.info("Number of links in network: " + originalNetwork.getNumberOfLinks());
        // The id maps are written last, after all cost files. Any exception above therefore leaves
        // the previous id map files in place.
        writeIdMapsToFile(nodeIdMap, this.nodeIdMapFile, linkIdMap, this.linkIdMapFile);
        // Optional copy of both id maps into the database. saveIdMapsToDB opens the DAO itself.
        if (saveIdMapsToDb) {
            saveIdMapsToDB(dao, nodeIdMap, linkIdMap);
        }
    }

    /**
     * Entry point of the CONTRACTION_HIERARCHY job. It rebuilds the network from the saved
     * structure plus the cost file for costIndex. If partitioning is requested but the structure
     * has none, it fetches node partitions from the database and rewrites the structure file with
     * them. It then contracts, writes the hierarchy to the partitioned or plain file and
     * optionally saves node levels to a file and to the database.
     */
    public void processContractionHierarchy(
            int costIndex, 
            boolean enableNetworkPartition,
            boolean multiThreaded,
            boolean useExistingNodeLevel,
            boolean saveNodeLevelToFile,
            boolean saveContractionHierarchyLevelsToDb
            ) throws NetworkAccessException, NetworkAnalysisException {
        InternalExternalIdMap nodeIdMap = null;
        logger.info("Start loading existing node id map");
        nodeIdMap = IOUtility.readInternalExternalIdMap(this.nodeIdMapFile);
        logger.info("End loading existing node id map");

        logger.info("Start loading existing link id map");
        InternalExternalIdMap linkIdMap = IOUtility.readInternalExternalIdMap(this.linkIdMapFile);
        logger.info("End loading existing link id map");

        CsrNetwork originalNetwork = null;
        DynamicNetwork dynamicNetwork = null;
        NdmDao dao = null;

        logger.info("Start loading existing original network");
        CsrNetworkStructure originalNetworkStructure = IOUtility.readOriginalNetworkStructure(networkStructureFile);
        int[] linkCost = IOUtility.readIntArray(linkCostFiles[costIndex]);
        // Node costs are passed as null: the hierarchy is built from link costs only.
        originalNetwork = new CsrNetwork(originalNetworkStructure, null, linkCost);
        logger.info("End loading existing original network");
        
        // Partitions are fetched at most once per structure file. After the rewrite below, later
        // runs find isPartitioned() true and skip the database.
        if (enableNetworkPartition && !(originalNetwork.isPartitioned())) {
            dynamicNetwork = staticToDynamicNetwork(originalNetwork);
            dao =  newNdmDao(this.dbDataSource, this.networkName, this.dbUser, this.nodeCostColumns, 
                    this.linkCostColumns, this.costUnits, 
                    this.booleanNodeUserDataColumns, this.booleanLinkUserDataColumns, 
                    this.byteNodeUserDataColumns, this.byteLinkUserDataColumns, 
                    this.floatNodeUserDataColumns, this.floatLinkUserDataColumns, 
                    this.intNodeUserDataColumns, this.intLinkUserDataColumns,
                    this.shortNodeUserDataColumns, this.shortLinkUserDataColumns,
                    this.stringNodeUserDataColumns, this.stringLinkUserDataColumns
                    );
            
            dao.open();
            try {
                // Partition ids come from the database keyed through the node id map. Converting
                // back to a static network folds them into the structure that is then saved.
                dynamicNetwork.setNodePartitions(dao.readAllNodePartitions(nodeIdMap));
                originalNetwork = (CsrNetwork)(dynamicNetwork.toStaticNetwork()); 
                IOUtility.writeNetworkStructureToFile(networkStructureFile, originalNetwork.getNetworkStructure());
            } finally {
                dao.close();
            }
        }
        // Levels are written to the database against external ids through the node id map, so the
        // map is passed only when that saving is requested.
        InternalExternalIdMap idMapForDbNetworkLoad = (saveContractionHierarchyLevelsToDb) ? nodeIdMap : null;

        ContractionHierarchy ch = null;
        // Both branches contract a DynamicNetwork with the structure's ids. The first reuses the
        // one created for partition loading, the second converts the static network now.
        if (dynamicNetwork != null) {
            ch = buildContractionHierarchy(costIndex, dynamicNetwork, useExistingNodeLevel, enableNetworkPartition, multiThreaded);
        } else {
            dynamicNetwork = staticToDynamicNetwork(originalNetwork);
            ch = buildContractionHierarchy(costIndex, dynamicNetwork, useExistingNodeLevel, enableNetworkPartition, multiThreaded);
        }
        if (enableNetworkPartition) {
            IOUtility.writeContractionHierarchy(partitionedChFiles[costIndex], ch);
        } else {
            IOUtility.writeContractionHierarchy(chFiles[costIndex], ch); 
        }
        if (saveNodeLevelToFile) {
            writeNodeLevelToFile(ch.getNodeLevels(), nodeLevelFiles[costIndex]);
        }
        // A DAO opened above for partitions is reused. Otherwise a DAO with no column lists is
        // enough, because writing node levels needs none of them.
        if (saveContractionHierarchyLevelsToDb) {
            if (dao == null) {
                dao = newNdmDao(this.dbDataSource, this.networkName, this.dbUser, null, null, null,
                        null, null,
                        null, null,
                        null, null,
                        null, null,
                        null, null,
                        null, null
                        );
            }
            saveContractionHierarchyLevelsToDB(dao, ch, idMapForDbNetworkLoad);
        }
    }

    /**
     * Entry point of the MAX_REACH job for one cost. It uses that cost's link cost and max reach
     * files and the lands end file shared by all costs. main passes recomputeLandsEnd as costIndex
     * == 0, so the primary-cost run refreshes lands end and other costs create it only when it is
     * missing.
     */
    public void processMaxReach(
            int costIndex,
            boolean multiThreaded,
            boolean recomputeLandsEnd) throws NetworkAnalysisException, NetworkAccessException {
        processMaxReach(multiThreaded, this.networkStructureFile, this.linkCostFiles[costIndex], this.maxReachFiles[costIndex],
                this.landsEndFile, recomputeLandsEnd);
    }
    
    /**
     * Computes, for every boundary node of every partition, the largest cost reachable without
     * leaving its partition and the boundary nodes it cannot reach, then writes that map. Lands
     * end also needs the node geometry file produced by processNodeUserData and a database DAO for
     * the node-on-line query.
     */
    private void processMaxReach(
            boolean multiThreaded,
            String networkStructureFile,
            String linkCostFile,
            String maxReachFile,
            String landsEndFile,
            boolean recomputeLandsEnd) throws NetworkAccessException, NetworkAnalysisException {
        InternalExternalIdMap nodeIdMap = null;
        logger.info("Start loading existing node id map");
        nodeIdMap = IOUtility.readInternalExternalIdMap(this.nodeIdMapFile);
        logger.info("End loading existing node id map");

        Network originalNetwork = null;
        logger.info("Start loading existing original network");
        CsrNetworkStructure originalNetworkStructure = IOUtility.readOriginalNetworkStructure(networkStructureFile);
        int[] linkCost = IOUtility.readIntArray(linkCostFile);
        originalNetwork = new CsrNetwork(originalNetworkStructure, null, linkCost);
        logger.info("End loading existing original network");
        
        // The work is split by partition. A network with zero partitions yields an empty map,
        // which is still written.
        IntHashMap<MaxReachInfo> maxReach = computeMaxReach(originalNetwork, multiThreaded);
        writeMaxReach(maxReach, maxReachFile);
        // The constructor always sets this name, so through main this block always runs. Only a
        // subclass passing null through the protected init skips it.
        if (landsEndFile != null) {
            NdmDao dao = null;
            dao =  newNdmDao(this.dbDataSource, this.networkName, this.dbUser, this.nodeCostColumns, 
                    this.linkCostColumns, this.costUnits, 
                    this.booleanNodeUserDataColumns, this.booleanLinkUserDataColumns, 
                    this.byteNodeUserDataColumns, this.byteLinkUserDataColumns, 
                    this.floatNodeUserDataColumns, this.floatLinkUserDataColumns, 
                    this.intNodeUserDataColumns, this.intLinkUserDataColumns,
                    this.shortNodeUserDataColumns, this.shortLinkUserDataColumns,
                    this.stringNodeUserDataColumns, this.stringLinkUserDataColumns
                    );
            // The geometry reader is built from the node geometry file written in the plain layout
            // by processNodeUserData.
            InMemoryGeometryReader nodeGeometryReader = new InMemoryGeometryReader(this.nodeGeometryFile);
            // An existing lands end file is kept unless a recompute is requested, so runs for
            // secondary costs reuse the one built for cost 0.
            if (recomputeLandsEnd || !fileExists(landsEndFile)) {
                int[][] landsEnd = computeLandsEnd(originalNetwork, nodeGeometryReader, dao, this.concaveHullGenerator, nodeIdMap, multiThreaded);
                dao.close();
                IOUtility.writeLandsEnd(landsEndFile, landsEnd);
            }
        }
    }

    /**
     * Builds a UCP pool whose connections come from the Oracle JDBC data source class named here.
     * The URL, user and password are stored on the pool object.
     */
    private static PoolDataSource getOracleDataSource(String dbUrl, String dbUser, String dbPassword) throws SQLException {
        PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
        pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
        pds.setURL(dbUrl);
        pds.setUser(dbUser);
        pds.setPassword(dbPassword);
        return pds;
    }

    /**
     * Always loads with costConverters[0], so the returned network carries the primary cost.
     * enableLodPartition is forwarded so the loader can attach partitions. Elapsed time is logged
     * in whole seconds by long division, for example 2999 ms logs as 0s and 3000 ms as 3s.
     */
    private DynamicNetwork loadNetwork(NetworkLoader dao, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, boolean enableLodPartition) throws NetworkAccessException {
        logger.info("Start loading network...");
        long networkLoadingStart = System.currentTimeMillis();
        DynamicNetwork originalNetwork = dao.loadNetwork(enableLodPartition, costConverters[0], nodeIdMap, linkIdMap);
        logger.info("Time to load the network: " + (System.currentTimeMillis() - networkLoadingStart)
                / 1000 + "s");
        return originalNetwork;
    }

    /**
     * Each call wraps the data source in a new DbDataSource. The DAO is returned unopened, so each
     * caller decides when to open and close it.
     */
    private static NdmDao newNdmDao(
            javax.sql.DataSource dbDataSource, 
            String networkName, 
            String dbUser, 
            String[] nodeCostColumns,
            String[] linkCostColumns,
            String[] costUnits,
            String[] booleanNodeUserDataColumns,
            String[] booleanLinkUserDataColumns,
            String[] byteNodeUserDataColumns,
            String[] byteLinkUserDataColumns,
            String[] floatNodeUserDataColumns,
            String[] floatLinkUserDataColumns,
            String[] intNodeUserDataColumns,
            String[] intLinkUserDataColumns,
            String[] shortNodeUserDataColumns,
            String[] shortLinkUserDataColumns,
            String[] stringNodeUserDataColumns,
            String[] stringLinkUserDataColumns
            ) throws NetworkAccessException {
        DbDataSource ds = new DbDataSource(dbDataSource);
        return new NdmDao(
                ds, networkName, dbUser, 
                nodeCostColumns, linkCostColumns, costUnits, 
                booleanNodeUserDataColumns, booleanLinkUserDataColumns, 
                byteNodeUserDataColumns, byteLinkUserDataColumns, 
                floatNodeUserDataColumns, floatLinkUserDataColumns, 
                intNodeUserDataColumns, intLinkUserDataColumns,
                shortNodeUserDataColumns, shortLinkUserDataColumns,
                stringNodeUserDataColumns, stringLinkUserDataColumns
                );
    }

    /**
     * Reads the level array through an ObjectInputStream, matching the stream type
     * writeNodeLevelToFile uses. IO errors become NetworkAccessException and errors on close are
     * ignored.
     */
    private static int[] readNodeLevel(String nodeLevelFile) throws NetworkAccessException {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(nodeLevelFile)));
            return IOUtility.readNodeLevel(ois);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * The ObjectOutputStream writes its stream header on construction. readNodeLevel's
     * ObjectInputStream expects that header first, so both sides must keep using object streams.
     */
    private static void writeNodeLevelToFile(int[] nodeLevel, String nodeLevelFile) throws NetworkAccessException {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(nodeLevelFile)));
            IOUtility.writeNodeLevel(oos, nodeLevel);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Same stream type and error handling as writeNodeLevelToFile. How the entries are encoded is
     * left to IOUtility.writeMaxReach.
     */
    private static void writeMaxReach(IntHashMap<MaxReachInfo> maxReach, String maxReachFile) throws NetworkAccessException {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(maxReachFile)));
            IOUtility.writeMaxReach(oos, maxReach);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e2) {}
            }
        }        
    }

    /**
     * Entry point of the CONNECTED_COMPONENT job. Only topology is needed, so the network is built
     * without node or link costs.
     */
    public void processConnectedComponent() throws NetworkAccessException {
        logger.info("Start loading existing original network");
        CsrNetworkStructure originalNetworkStructure = IOUtility.readOriginalNetworkStructure(networkStructureFile);
        Network originalNetwork = new CsrNetwork(originalNetworkStructure, null, null);
        logger.info("End loading existing original network");
        computeConnectedComponent(originalNetwork, this.connectedComponentFile);
    }

    /**
     * The finder runs over the whole network and its disjoint groups are written in one call.
     * Elapsed time is logged in milliseconds.
     */
    private static void computeConnectedComponent(Network network, String connectedComponentFile) throws NetworkAccessException {
        logger.info("Start computing connected components");
        long startTime = System.currentTimeMillis();
        ConnectedComponentsFinder connectedComponentsFinder = new ConnectedComponentsFinder(network);
        DisjointGroups disjointGroups = connectedComponentsFinder.computeConnectedComponents();
        logger.info("Time to compute connected components: " + (System.currentTimeMillis() - startTime) + "ms");
        IOUtility.writeDisjointGroups(connectedComponentFile, disjointGroups);
    }

    /**
     * Contracts the given network with this object's edge-difference settings. With
     * useExistingNodeLevel, the levels saved in nodeLevelFiles[costIndex] are passed as the
     * starting order, otherwise null. The 1.0F and the final false are fixed here, and
     * buildCoreContractionHierarchy passes the same two values.
     */
    private ContractionHierarchy buildContractionHierarchy(int costIndex, DynamicNetwork originalNetwork, boolean useExistingNodeLevel, boolean enableNetworkPartition, boolean multiThreaded) throws NetworkAnalysisException, NetworkAccessException {
        int[] oldNodeLevel = null;
        logger.info("Start building contraction hierarchy");
        if (useExistingNodeLevel) {
            oldNodeLevel = readNodeLevel(nodeLevelFiles[costIndex]);
        }
        long startTime = System.currentTimeMillis();
        ContractionHierarchyBuilder chBuilder = new ContractionHierarchyBuilder(originalNetwork, oldNodeLevel, enableNetworkPartition, multiThreaded, 1.0F, maxProfitableEdgeDifference, edgeDifferenceCoefficient, numOriginalEdgesCoefficient, deletedNeighborsCoefficient, false);
        ContractionHierarchy ch = chBuilder.contract();
        logger.info("Time to build contraction hierarchy: " + (System.currentTimeMillis() - startTime) + "ms");
        return ch;
    }

    /**
     * Takes the nodes at the highest level of a hierarchy as a core network, renumbers them
     * densely and adds only their outgoing links. It then saves the core id maps and writes a
     * separate hierarchy contracted over that core without partitioning. For example, levels {0,
     * 3, 1, 3} make nodes 1 and 3 core nodes 0 and 1.
     */
    private void buildCoreContractionHierarchy(
    		ContractionHierarchy contractionHierarchy, String coreNodeIdMapFile,
    		String coreLinkIdMapFile, String coreContractionHierarchyFile)
    				throws NetworkAnalysisException, NetworkAccessException {
        Network originalNetwork = contractionHierarchy.getNetwork();
        int[] nodeLevel = contractionHierarchy.getNodeLevels();
        // Starting at -1 means an empty level array leaves highestLevel at -1, and then no node is
        // selected.
        int highestLevel = -1;
        for (int n=0; n<nodeLevel.length; n++) {
            if (nodeLevel[n] > highestLevel) {
                highestLevel = nodeLevel[n];
            }
        }
        
        NetworkImpl coreNetwork = new NetworkImpl();
        InMemoryIdMap coreNodeIdMap = new InMemoryIdMap();
        for (int n=0; n<nodeLevel.length; n++) {
            if (nodeLevel[n] == highestLevel) {
                // Core node ids are assigned in ascending original id order. getExternalId(n)
                // below turns core id n back into the original node id.
                int coreNodeId = coreNodeIdMap.addExternalId(n);
                coreNetwork.addNode(coreNodeId, 0);
            }
        }

        InMemoryIdMap coreLinkIdMap = new InMemoryIdMap();
        // Links are read from the hierarchy's network, so core links carry that network's costs.
        LinkIteratorForNode outLinkIter = originalNetwork.newOutgoingLinkIteratorForNode();
        for (int n=0; n<coreNodeIdMap.size(); n++) {
            outLinkIter.setRangeForNode((int)(coreNodeIdMap.getExternalId(n)));
            while (outLinkIter.next()) {
                // Link ids are assigned in visiting order. The far end's original id is translated
                // to its core id through the core node map.
                int coreLinkId = coreLinkIdMap.addExternalId(outLinkIter.getLinkId());
                coreNetwork.addLink(
                		coreLinkId, 
                		n, 
                		coreNodeIdMap.getInternalId(outLinkIter.getAdjacentNodeId()), 
                		outLinkIter.getCost());
            }            
        }
        logger.info("Number of nodes in core network: " + coreNetwork.getNumberOfNodes());
        logger.info("Number of links in core network: " + coreNetwork.getNumberOfLinks());
        // The maps are written before contraction, so they exist even if contraction throws.
        writeIdMapsToFile(coreNodeIdMap, coreNodeIdMapFile, coreLinkIdMap, coreLinkIdMapFile);
        // The core is contracted from scratch: no previous levels, no partitioning,
        // single-threaded.
        ContractionHierarchyBuilder chBuilder = new ContractionHierarchyBuilder(coreNetwork, null, false, false, 1.0F, maxProfitableEdgeDifference, edgeDifferenceCoefficient, numOriginalEdgesCoefficient, deletedNeighborsCoefficient, false);
        ContractionHierarchy coreCh = chBuilder.contract();
        IOUtility.writeContractionHierarchy(coreContractionHierarchyFile, coreCh);
    }
    
    /**
     * Result for one boundary node: the largest cost settled by its in-partition search, and the
     * boundary nodes of the same partition that the search never settled.
     */
    public static class MaxReachInfo {
        private int maxReachWithinPartition;
        private int[] unreachableBoundaryNodes;

        public MaxReachInfo(int maxReachWithinPartition, int[] unreachableBoundaryNodes) {
            this.maxReachWithinPartition = maxReachWithinPartition;
            this.unreachableBoundaryNodes = unreachableBoundaryNodes;
        }

        public int getMaxReachWithinPartition() {
            return maxReachWithinPartition;
        }

        public int[] getUnreachableBoundaryNodes() {
            return unreachableBoundaryNodes;
        }
    }

    /**
     * Forward Dijkstra confined to one partition. The three Integer.MAX_VALUE limits and 1024 are
     * passed to the base constructor unchanged.
     */
    static class DijkstraWithinPartition extends Dijkstra {
        private int partitionId;

        public DijkstraWithinPartition(Network network, int partitionId) {
            super(network, null, Direction.FORWARD, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 1024);
            this.partitionId = partitionId;
        }

        @Override
        protected boolean expand(PathToNode pathToNode, Direction direction) throws NetworkAccessException {
            int nodeId = pathToNode.getId();
            nodeIterator.setNodeId(nodeId);
            nodeIterator.next();
            outgoingLinkIteratorForNode.setRangeForNode(nodeId);

            LinkIteratorForNode linkIterator = getNextLinks(nodeId, direction);
            while (linkIterator.next()) {
                int adjacentNodeId = linkIterator.getAdjacentNodeId();
                // Links leaving the partition are skipped, and so are links to nodes already in
                // markedNodes, which therefore are not relaxed again.
                if ((network.getPartitionId(adjacentNodeId) != partitionId) || (markedNodes.containsKey(adjacentNodeId))) {
                    continue;
                }
                relax(pathToNode, linkIterator, adjacentNodeId);
            }        
            markExpandedNodes(nodeId, pathToNode);
            return false;
        }
    }

    /**
     * Runs one independent computation per partition, inline or on the shared pool, collects the
     * per-partition maps in partition order and merges them into one map keyed by boundary node
     * id. With multiThreaded set, the pool must already be running, which main ensures when
     * numThreads > 1. A failure in any partition is rethrown as NetworkAnalysisException.
     */
    private static IntHashMap<MaxReachInfo> computeMaxReach(Network network, boolean multiThreaded) throws NetworkAnalysisException, NetworkAccessException {
        long startTime = System.currentTimeMillis();
        int numPartitions = network.getNumberOfPartitions();
        @SuppressWarnings("unchecked")
        IntHashMap<MaxReachInfo>[] partitionMaxReachs = (IntHashMap<MaxReachInfo>[]) new IntHashMap[numPartitions];
        Future<?>[] futures = null;
        if (multiThreaded) {
            futures = new Future<?>[numPartitions];
        }
        for (int pId = 0; pId < numPartitions; pId++) {
            if (multiThreaded) {
                final int numPId = pId;
                // network is effectively final and numPId is a per-iteration copy, so each
                // anonymous task sees its own partition id.
                futures[pId] = ThreadPoolManager.getInstance().getExecutor().submit(
                        new Callable<Object>() {
                            public Object call() throws Exception {
                                return computeMaxReachForPartition(network, numPId);
                            }
                        });                
            } else {
                partitionMaxReachs[pId] = computeMaxReachForPartition(network, pId);
            }
        }
        
        if (multiThreaded) {
            for (int pId = 0; pId < numPartitions; pId++) {
                try {
                    // get() blocks in partition order, so the join waits for partition 0 first
                    // even if later partitions finish sooner.
                    partitionMaxReachs[pId] = (IntHashMap<MaxReachInfo>) futures[pId].get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                }
            }
        }
        
        IntHashMap<MaxReachInfo> maxReach = mergeMaps(partitionMaxReachs);
        
        logger.info("Time to compute max reach: " + (System.currentTimeMillis() - startTime) + "ms");
        return maxReach;
    }

    /**
     * Copies every non-null map into a new one. put replaces, so if a key ever appeared in two
     * maps, the later partition's entry would win.
     */
    private static IntHashMap<MaxReachInfo> mergeMaps(IntHashMap<MaxReachInfo>[] maps) {
        IntHashMap<MaxReachInfo> result = new IntHashMap<MaxReachInfo>();
        for (int n=0; n<maps.length; n++) {
            if (maps[n] != null) {
                addAll(maps[n], result);
            }
        }
        
        return result;
    }
    
    /**
     * Uses the key array of the source map, so the target gets exactly the keys present in the
     * source.
     */
    private static void addAll(IntHashMap<MaxReachInfo> source, IntHashMap<MaxReachInfo> target) {
        int[] keys = source.keys();
        for (int k: keys) {
            target.put(k, source.get(k));
        }
    }
    
    /**
     * Runs one search per boundary node of the partition, each adding one entry to a map presized
     * to the boundary count. A partition with no boundary nodes yields an empty map.
     */
    private static IntHashMap<MaxReachInfo> computeMaxReachForPartition(Network network, int partitionId) 
    		throws NetworkAccessException {
        logger.debug("Computing max reach for partition " + partitionId);
        int[] boundaryNodes = network.getBoundaryNodesInPartition(partitionId);
        IntHashMap<MaxReachInfo> maxReachForOnePartition = new IntHashMap<MaxReachInfo>(boundaryNodes.length);
        for (int b=0; b<boundaryNodes.length; b++) {
            computeMaxReachForBoundaryNode(
                network, 
                partitionId, 
                boundaryNodes, 
                boundaryNodes[b], 
                maxReachForOnePartition);
        }
        return maxReachForOnePartition;
    }
    
    /**
     * Starts a fresh in-partition search from one boundary node and tracks the largest settled
     * cost and the boundary nodes still unsettled. For example, with boundary nodes {4, 9, 12} and
     * a search from 4 that settles 4 at cost 0 and 9 at cost 37 but never reaches 12, the entry
     * for 4 is max reach 37 with {12} unreachable.
     */
    private static void computeMaxReachForBoundaryNode(
    		Network network, 
    		int partitionId,
    		int[] boundaryNodes,
    		int boundaryNodeId, 
    		IntHashMap<MaxReachInfo> maxReachForOnePartition) throws NetworkAccessException {
        // All of the partition's boundary nodes start as unreachable, the start node included.
        // Settled ones are removed in the loop.
        IntHashSet unreachableBoundaryNodes = new IntHashSet();
        for (int n=0; n<boundaryNodes.length; n++) {
            unreachableBoundaryNodes.add(boundaryNodes[n]);
        }
        
        //One search started from each boundary node;
        //within each partition.
        DijkstraWithinPartition search = new DijkstraWithinPartition(network, partitionId);
        search.initMultipleSearch(boundaryNodeId);

        PathToNode pathToNode = null;
        int maxReach = 0;
        // Each node handed out is counted before it is expanded, so its cost can raise maxReach
        // even when it has no qualifying outgoing links.
        while ((pathToNode = search.getNextNodeToExpand()) != null) {
            int nodeId = pathToNode.getId();
            int cost = pathToNode.getCost();
            
            if (cost > maxReach) {
                maxReach = cost;
            }
            
            // isBoundaryNode is asked about the whole network, but the search never leaves the
            // partition, so only this partition's boundary nodes can be removed.
            if (network.isBoundaryNode(nodeId)) {
                unreachableBoundaryNodes.remove(nodeId);
            }
            search.expand(pathToNode, search.getDirection());
        }
        
        // toArray turns the remaining set into the stored array. An empty array means every
        // boundary node of the partition was reached.
        MaxReachInfo maxReachInfo = new MaxReachInfo(maxReach, unreachableBoundaryNodes.toArray());
        maxReachForOnePartition.put(boundaryNodeId, maxReachInfo);
    }

    /**
     * For each partition, finds the non-boundary nodes that lie on the outline of a concave hull
     * drawn around the partition's node points, inline or on the shared pool. Results are indexed
     * by partition. The DAO is opened once, shared by every partition, and closed only if it was
     * closed on entry.
     */
    private static int[][] computeLandsEnd(Network network, GeometryReader nodeGeometryReader, 
            NdmDao dao, ConcaveHullGenerator concaveHullGenerator, InternalExternalIdMap nodeIdMap, boolean multiThreaded)
            throws NetworkAccessException, NetworkAnalysisException {
        long startTime = System.currentTimeMillis();
        int numPartitions = network.getNumberOfPartitions();
        int[][] landsEnd = new int[numPartitions][];
        boolean isOpen = dao.isOpen();
        if (!isOpen) {
            dao.open(); 
        }
        
        try {
            Future<?>[] futures = null;
            if (multiThreaded) {
                futures = new Future<?>[numPartitions];
            }
            for (int pId = 0; pId < numPartitions; pId++) {
                logger.debug("Computing lands end for partition " + pId );
                if (multiThreaded) {
                    final int numPId = pId;
                    futures[pId] = ThreadPoolManager.getInstance().getExecutor().
                        submit(
                            new Callable<Object>() {
                                public Object call() throws Exception {
                                    return computeLandsEndForOnePartition(
                                        network, nodeGeometryReader, dao, 
                                        concaveHullGenerator, numPId, nodeIdMap);
                                }
                            }
                        );                
                } else {
                    int[] lEnd = computeLandsEndForOnePartition(
                                    network, nodeGeometryReader, dao,
                                    concaveHullGenerator, pId, nodeIdMap);
                    landsEnd[pId] = lEnd;
                }
            }
            if (multiThreaded) {
                for (int pId = 0; pId < numPartitions; pId++) {
                    try {
                        // Results are joined in partition order. A failure in any partition is
                        // rethrown as NetworkAnalysisException, and the finally block still closes
                        // a DAO opened here.
                        landsEnd[pId] = (int[]) futures[pId].get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        throw new NetworkAnalysisException(e);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        throw new NetworkAnalysisException(e);
                    }
                }
            }
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
        logger.info("Time to compute lands end: " + (System.currentTimeMillis() - startTime) + "ms");
        return landsEnd;
    }
    
    /**
     * Decodes each node's stored ordinates into a point. The dimension and SRID come from the
     * shared metadata and are the same for every point.
     */
    private static JGeometry[] getNodeGeometries(UserData userData, int[] nodeIds) {
        JGeometry[] nodeGeometries = new JGeometry[nodeIds.length];
        GeometryMetadata metadata = userData.getGeometryMetadata();
        int dimensions = metadata.getDimension();
        int srid = metadata.getSrid();
        for (int n=0; n<nodeIds.length; n++) {
            double[] ordinates = JGeometryUtility.decodePoint(userData.getOrdinates(nodeIds[n]));
            nodeGeometries[n] = JGeometry.createPoint(ordinates, dimensions, srid);
        }
        return nodeGeometries;
    }
    
    /**
     * Reads one geometry per requested node id, in the order given, so entry n belongs to
     * nodeIds[n].
     */
    private static JGeometry[] getNodeGeometries(GeometryReader reader, int[] nodeIds)
    		throws NetworkAccessException {
        JGeometry[] nodeGeometries = new JGeometry[nodeIds.length];
        for (int n=0; n<nodeIds.length; n++) {
            nodeGeometries[n] = reader.readGeometry(nodeIds[n]);
        }
        return nodeGeometries;
    }
    
    /**
     * Reads the ordinate array two at a time as x,y pairs. For example, {1, 2, 3, 4} prints
     * "1.0,2.0;3.0,4.0;" between two blank lines.
     */
    private static void printPoints(JGeometry geometry) {
        System.out.println();
        double[] ordinatesArray = geometry.getOrdinatesArray();
        for (int n=0; n<ordinatesArray.length; n=n+2) {
            System.out.print(ordinatesArray[n] + "," + ordinatesArray[n + 1] + ";");
        }
        System.out.println();
    }
    
    /**
     * Wraps a concave hull around every node point of the partition and turns the hull outline
     * into an open line string. It then asks the database which of the partition's nodes lie on
     * that line and keeps the ones that are not boundary nodes, as internal ids. A hull with no
     * ordinates, or with at most one vertex, gives an empty array.
     */
    private static int[] computeLandsEndForOnePartition(
            Network network, 
            GeometryReader nodeGeometryReader,
            NdmDao dao,
            ConcaveHullGenerator concaveHullGenerator, 
            int partitionId, 
            InternalExternalIdMap nodeIdMap) 
                    throws NetworkAccessException, NetworkAnalysisException {
        JGeometry[] nodeGeometries = getNodeGeometries(nodeGeometryReader, network.getNodesInPartition(partitionId));
        JGeometry concaveHull = concaveHullGenerator.concaveHull(nodeGeometries, null, false);
        int dimensions = concaveHull.getDimensions();
        int srid = concaveHull.getSRID();
        int[] boundaryNodes = network.getBoundaryNodesInPartition(partitionId);
        IntHashSet boundaryNodeSet = new IntHashSet(boundaryNodes.length);
        for (int n=0; n<boundaryNodes.length; n++) {
            boundaryNodeSet.add(boundaryNodes[n]);
        }
        IntArrayList landsEndList = new IntArrayList();
        double[] ordinatesArray = concaveHull.getOrdinatesArray();
        // length <= dimensions means at most one vertex, for example 2 ordinates in 2D. No line
        // string can be built from that.
        if ((ordinatesArray == null) || (ordinatesArray.length <= dimensions)) {
            return new int[0];
        }
        
        // Drop the closing vertex of the hull ring
        double[] startEndNodeOrdinates = new double[ordinatesArray.length - dimensions];
        // For a 2D ring of five vertices, where the last repeats the first (10 ordinates), the
        // copy keeps the first 8, giving a four-vertex open line string.
        System.arraycopy(ordinatesArray, 0, startEndNodeOrdinates, 0, ordinatesArray.length - dimensions);
        JGeometry lineString = JGeometry.createLinearLineString(startEndNodeOrdinates, dimensions, srid);
        // The DAO returns external node ids. Each is translated through the node id map before the
        // boundary test.
        long[] nodesOnLineString = dao.readNodesOnLineString(partitionId, lineString, 0.01);
        for (int nid=0; nid<nodesOnLineString.length; nid++) {
            int nodeId = nodeIdMap.getInternalId(nodesOnLineString[nid]);
            if (!boundaryNodeSet.contains(nodeId)) {
                landsEndList.add(nodeId);
            }
        }
        // The list is copied out because callers store plain int arrays per partition.
        int[] landsEndNodes = new int[landsEndList.size()];
        for (int n=0; n<landsEndNodes.length; n++) {
            landsEndNodes[n] = landsEndList.get(n);
        }
        return landsEndNodes;
    }

    /**
     * Writes each node's hierarchy level to the NODE_CH_LEVEL column, translating ids with the
     * given map. open() is called regardless of the current state, and close() runs only if the
     * DAO was closed on entry.
     */
    private void saveContractionHierarchyLevelsToDB(NdmDao dao, ContractionHierarchy ch, InternalExternalIdMap idMapForDbNetworkLoad) throws NetworkAccessException {
        boolean isOpen = dao.isOpen();
        dao.open();
        try {
            dao.writeNodeLevels("NODE_CH_LEVEL", ch.getNodeLevels(), idMapForDbNetworkLoad);
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
    }

    private boolean fileExists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Node map first, then link map. IOUtility decides the layout of both files.
     */
    private static void writeIdMapsToFile(InternalExternalIdMap nodeIdMap, String nodeIdMapFile, InternalExternalIdMap linkIdMap, String linkIdMapFile) throws NetworkAccessException {
        logger.info("Writing node ID map to file...");
        IOUtility.writeInternal2ExternalMap(nodeIdMapFile, nodeIdMap);
        logger.info("Writing link ID map to file...");
        IOUtility.writeInternal2ExternalMap(linkIdMapFile, linkIdMap);
    }
    
    /**
     * Same open and close handling as saveContractionHierarchyLevelsToDB, with the node map
     * written before the link map.
     */
    private void saveIdMapsToDB(NdmDao dao, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap) throws NetworkAccessException {
        boolean isOpen = dao.isOpen();
        dao.open();
        try {
            dao.writeNodeIdMap(nodeIdMap);
            dao.writeLinkIdMap(linkIdMap);
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
    }

    /**
     * Reads both id maps back from their files instead of taking them as arguments. Otherwise it
     * writes them the same way saveIdMapsToDB does.
     */
    private void saveIdMapsToDB2(NdmDao dao) throws NetworkAccessException {
        boolean isOpen = dao.isOpen();
        dao.open();
        try {
            dao.writeNodeIdMap(IOUtility.readInternalExternalIdMap(this.nodeIdMapFile));
            dao.writeLinkIdMap(IOUtility.readInternalExternalIdMap(this.linkIdMapFile));
        } finally {
            if (!isOpen) {
                dao.close();
            }
        }
    }

    /**
     * Big-endian: the lowest byte goes to index 7. For example, 0x0102 gives {0,0,0,0,0,0,1,2}.
     * The unsigned shift keeps negative values from refilling with sign bits.
     */
    private static byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];
        for (int i = 7; i >= 0; i--) {
          buffer[i] = (byte)(x & 0xFF);
          x >>>= 8;
        }
        return buffer;
      }

    /**
     * Four-byte big-endian form. For example, 258 gives {0,0,1,2}.
     */
    private static byte[] intToBytes(int x) {
        byte[] buffer = new byte[4];
        for (int i = 3; i >= 0; i--) {
          buffer[i] = (byte)(x & 0xFF);
          x >>>= 8;
        }
        return buffer;
      }

    /**
     * Writes eight big-endian bytes into buffer[offset..offset+7]. The buffer must have room for
     * all eight.
     */
    private static void longToBytes(long x, byte[] buffer, int offset) {
        for (int i = offset + 7; i >= offset; i--) {
          buffer[i] = (byte)(x & 0xFF);
          x >>>= 8;
        }
      }

    /**
     * Writes four big-endian bytes into buffer[offset..offset+3]. This is the byte order
     * DataOutput.writeInt uses, so the raw blocks the geometry writers build read back with
     * readInt.
     */
    private static void intToBytes(int x, byte[] buffer, int offset) {
        for (int i = offset + 3; i >= offset; i--) {
          buffer[i] = (byte)(x & 0xFF);
          x >>>= 8;
        }
      }

    /**
     * After the plain-layout write, the geometries are removed from UserData before the user data
     * columns are written.
     */
    private void writeNodeGeometriesToFile(UserData userData, int numNodes, String nodeGeometryFile) {
        writeGeometriesToFile(userData.getGeometryMetadata(), userData.getGeometries(), nodeGeometryFile, numNodes);
        userData.removeGeometries();
    }
    
    /**
     * The compressed path needs the link id map to find pairs of links whose external ids are
     * negatives of each other. The plain path writes every link's geometry.
     */
    private void writeLinkGeometriesToFile(UserData userData, int numLinks, String linkGeometryFile, InternalExternalIdMap linkIdMap) {
        if (this.compressGeometry) {
            writeCompressedGeometriesToFile(userData.getGeometryMetadata(), userData.getGeometries(), linkGeometryFile, numLinks, linkIdMap);
        } else {
            writeGeometriesToFile(userData.getGeometryMetadata(), userData.getGeometries(), linkGeometryFile, numLinks);
        }
        userData.removeGeometries();
    }
    
    /**
     * Does nothing unless processUserData is set. After writing, the user data is removed from
     * UserData.
     */
    private void writeUserDataToFile(UserData userData, boolean processUserData,  
            String[] booleanUserDataFiles, String[] byteUserDataFiles, String[] floatUserDataFiles, 
            String[] intUserDataFiles, String[] shortUserDataFiles, String[] stringUserDataFiles) {
        if (processUserData) {
            writeUserDataToFile(userData, 
                    booleanUserDataFiles, byteUserDataFiles, floatUserDataFiles,
                    intUserDataFiles, shortUserDataFiles, stringUserDataFiles);
            userData.removeUserData();
        }
    }
    
    /**
     * Writes link geometries in a compressed layout. The file holds, in this order: geometry type,
     * dimension and SRID; a bit set marking links that reuse another link's geometry; one int per
     * link naming the stored-geometry slot it reads; the number of stored geometries; a byte row
     * index and an int column index, each with one entry per stored geometry plus one; the row
     * count as an int; and then each row of compressed bytes. A reader has to consume the parts in
     * exactly this order. numNodes is the number of links and nodeIdMap is the link id map. IO
     * errors are only logged, so the caller gets no exception and a partly written file can
     * remain.
     */
    private void writeCompressedGeometriesToFile(GeometryMetadata geometryMetadata, List<int[]> geometries, String geometryFile, int numNodes, InternalExternalIdMap nodeIdMap) {
        // Everything up to the compression loop mirrors the paired layout of
        // writeTwoWayLinkPairGeometriesToFile. The difference is that geometries stay in place and
        // are compressed row by row instead of being written as raw ints.
        logger.info("Start saving compressed geometries with two way link pairs to file " + geometryFile);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(geometryFile)));
            
            target.writeInt(geometryMetadata.getType());
            target.writeInt(geometryMetadata.getDimension());
            target.writeInt(geometryMetadata.getSrid());
            
            // In the first pass, requestedIds[n] holds the partner's internal id for a link with a
            // negative external id whose negation also exists, and the next stored-geometry slot
            // for every other link. For example, external ids 5 at internal 0 and -5 at internal 1
            // give slot 0 for link 0 and partner 0 for link 1.
            IntArrayList requestedIds = new IntArrayList(numNodes);
            BitSet isNegativeId = new BitSet(numNodes);
            int numPositiveIds = 0;
            int positiveIdInternalIdSum = 0;
            for (int n=0; n<numNodes; n++) {
            	long externalNodeId = nodeIdMap.getExternalId(n);
            	// Looked up for every link. The test below treats Integer.MIN_VALUE from
            	// getInternalId as "no partner", in which case the link keeps its own geometry.
            	int negativeNodeId = nodeIdMap.getInternalId(-externalNodeId);
            	if (externalNodeId < 0 && negativeNodeId != Integer.MIN_VALUE) {
            		isNegativeId.set(n, true);
            		requestedIds.add(negativeNodeId);
            	} else {
            		isNegativeId.set(n, false);
            		positiveIdInternalIdSum += ((geometries.get(n)).length)/2;
            		requestedIds.add(numPositiveIds++);
            	}
            }
            
            // The second pass replaces each partner's internal id with that partner's slot. The
            // partner has a positive external id, so its entry already holds a slot. In the
            // example, requestedIds[1] becomes requestedIds[0], which is 0. The reused geometry is
            // nulled so it is not stored twice.
            for (int n=0; n<numNodes; n++) {
            	if (isNegativeId.get(n)) {
            		requestedIds.set(n, requestedIds.get(requestedIds.get(n)));
            		geometries.set(n, null);
            	}
            }
            
            IOUtility.writeBitSet(target, isNegativeId);
            IOUtility.writeIntArray(target, requestedIds.toArray());

            logger.info("Number of positive IDs: " + numPositiveIds);
            // numPositiveIds is the number of stored geometries. The slot values above range from
            // 0 to numPositiveIds-1.
            target.writeInt(numPositiveIds);
            
            logger.info("Calculating byte arrays...");
            // rowIndex and colIndex start with (0, 0) and gain one entry per stored geometry, so
            // entries k and k+1 bound geometry k's bytes. For example, compressed sizes 10 and 6
            // in one row give colIndex {0, 10, 16} and rowIndex {0, 0, 0}.
            ByteArrayList rowIndex = new ByteArrayList(numPositiveIds);
            IntArrayList colIndex = new IntArrayList(numPositiveIds);
            List<ByteArrayList> doubleByteArray = new ArrayList<ByteArrayList>();
            // The first row is presized by geometry count, capped at MAX_ARRAY_SIZE. This capacity
            // counts geometries, not bytes.
            int minLength = Math.min(numPositiveIds, MAX_ARRAY_SIZE);
            doubleByteArray.add(new ByteArrayList(minLength));
            rowIndex.add((byte)0);
            colIndex.add(0);
            byte rowIx = 0;
            int colIx = 0;
            
            ByteArrayList buffer = new ByteArrayList(64);
            ByteArrayList tempBuffer = new ByteArrayList(32);
            
            for (int n=0; n<numNodes; n++) {
            	// Progress is logged every million links only when the logger level is at or below
            	// 3, the value stringToIntLogLevel gives DEBUG.
            	if ((n % 1000000) == 0) {
            		if (logger.getLevel() <= 3) {
            			logger.debug("compress geom " + n + ": byte array length = " + doubleByteArray.get(rowIx).size());
            		}
            	}
            	int[] originalGeometry = geometries.get(n);
            	if (originalGeometry != null) {
            		buffer.clear();
            		tempBuffer.clear();
            		// buffer receives one geometry's compressed bytes and tempBuffer is scratch
            		// space for the compressor. Both are cleared and reused for every geometry.
            		JGeometryUtility.compressPolyline(originalGeometry, buffer, tempBuffer);
            		
            		// Written as a subtraction so the test cannot overflow int the way colIx +
            		// buffer.size() could near MAX_ARRAY_SIZE.
            		if ((MAX_ARRAY_SIZE - buffer.size()) > colIx) {
            			colIx += buffer.size();
            		} else {
            			// On a row switch, the last entry (the new geometry's start) is rewritten
            			// to (new row, 0), so a geometry's bytes never span two rows and the new
            			// row's end offset is its size.
            			colIx = buffer.size();
            			++rowIx;
            			rowIndex.set(rowIndex.size() - 1, rowIx);
            			colIndex.set(colIndex.size() - 1, 0);
            			doubleByteArray.add(new ByteArrayList());
            			logger.debug("ByteArray " + rowIx + " created.");
            		}
            		doubleByteArray.get(rowIx).addAll(buffer);
            		rowIndex.add(rowIx);
            		colIndex.add(colIx);
            		// Each geometry is dropped from the caller's list once copied, so the list
            		// ends up all null. The caller then removes geometries from UserData.
            		geometries.set(n, null);
            	}
            }
            // Per-row sizes are logged only at level 4 or below, which stringToIntLogLevel gives
            // INFO.
            if (logger.getLevel() <= 4) {
            	logger.info("Num rows in compressed byte array: " + doubleByteArray.size());
            	for (int m=0; m<doubleByteArray.size(); m++) {
            		logger.info("Num columns for row " + m + ": " + doubleByteArray.get(m).size());
            	}
            }

            logger.info("Writing byte array row index...");
            IOUtility.writeByteArray(target, rowIndex.toArray());
            logger.info("Writing byte array col index...");
            IOUtility.writeIntArray(target, colIndex.toArray());
            logger.info("Writing double byte array...");
            // The row count goes through the same byte variable as the row numbers, so this layout
            // counts rows within the byte range. The count is written with writeInt.
            rowIx = (byte)doubleByteArray.size();
            target.writeInt(rowIx);
            for (int m=0; m<rowIx; m++) {
            	IOUtility.writeByteArray(target, doubleByteArray.get(m).toArray());
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }
        logger.info("End saving geometries to file " + geometryFile);
        logger.info("Time to write geometries to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("Geometry file size: " + new File(geometryFile).length());
    }

    /**
     * Uncompressed form of the paired layout. Geometries of links without a partner are compacted
     * to the front of the list, then written like writeGeometriesToFile: chunked vertex offsets,
     * the total, and raw ordinates. Before that come the bit set, the slot array and the stored
     * count. IO errors are only logged.
     */
    private void writeTwoWayLinkPairGeometriesToFile(GeometryMetadata geometryMetadata, List<int[]> geometries, String geometryFile, int numNodes, InternalExternalIdMap nodeIdMap) {
        logger.info("Start saving geometries with two way link pairs to file " + geometryFile);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
        	//Each node's geometry can contain multiple vertices; hence need an index into the array. 
            target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(geometryFile)));
            
            target.writeInt(geometryMetadata.getType());
            target.writeInt(geometryMetadata.getDimension());
            target.writeInt(geometryMetadata.getSrid());
            
            IntArrayList requestedIds = new IntArrayList(numNodes);
            BitSet isNegativeId = new BitSet(numNodes);
            int numPositiveIds = 0;
            for (int n=0; n<numNodes; n++) {
            	long externalNodeId = nodeIdMap.getExternalId(n);
            	int negativeNodeId = nodeIdMap.getInternalId(-externalNodeId);
            	if (externalNodeId < 0 && negativeNodeId != Integer.MIN_VALUE) {
            		isNegativeId.set(n, true);
            		requestedIds.add(negativeNodeId);
            		geometries.set(n, null);
            	} else {
            		isNegativeId.set(n, false);
            		// Compaction in place is possible because numPositiveIds never exceeds n, so
            		// the entry read from index n has not been overwritten yet.
            		geometries.set(numPositiveIds, geometries.get(n));
            		requestedIds.add(numPositiveIds++);
            	}
            }
            
            for (int n=0; n<numNodes; n++) {
            	if (isNegativeId.get(n)) {
            		// Same partner-to-slot replacement as in the compressed writer. A partner's
            		// entry already holds its slot.
            		requestedIds.set(n, requestedIds.get(requestedIds.get(n)));
            	}
            }
            
            IOUtility.writeBitSet(target, isNegativeId);
            IOUtility.writeIntArray(target, requestedIds.toArray());

            target.writeInt(numPositiveIds);

            int requestedGeometrySize = numPositiveIds;
            int chunkSize = 10000;
            int maxByteBufferLength = chunkSize << 3;
            int startOffset = 0;
            int[] indexes = new int[requestedGeometrySize + 1];
            // The first pass writes each stored geometry's start offset, counted in vertices, as
            // 4-byte ints, 10000 per chunk. For example, geometries of 4 and 6 ints get offsets 0
            // and 2, and the total written after the loop is 5.
            for (int n=0; n<requestedGeometrySize; n=n+chunkSize) {
                int numNodesInChunk = Math.min(chunkSize, requestedGeometrySize - n);
                byte[] byteBuffer = new byte[numNodesInChunk << 2];

                for (int m=0; m<numNodesInChunk; m++) {
                	indexes[n+m] = startOffset;
                	intToBytes(startOffset, byteBuffer, (m << 2));
                	startOffset += geometries.get(n+m).length>>>1;
                }
                target.write(byteBuffer);
            }
            indexes[requestedGeometrySize] = startOffset;
            target.writeInt(startOffset);
            
            for (int n=0; n<requestedGeometrySize; n=n+chunkSize) {
                int numNodesInChunk = Math.min(chunkSize, requestedGeometrySize - n);
                // A chunk's buffer is its vertex span times 8 bytes, two 4-byte ordinates per
                // vertex. Each geometry's int array therefore has to have even length to fill
                // exactly its slot.
                byte[] byteBuffer = new byte[(indexes[n+numNodesInChunk] - indexes[n]) << 3];
                for (int m=0; m<numNodesInChunk; m++) {
                    int[] nodeGeometry = geometries.get(n+m);
                    geometries.set(n+m, null);
                    for (int v=0, length=nodeGeometry.length; v<length; v++) {
                    	// The byte position is the geometry's vertex offset within the chunk times
                    	// 8, plus 4 per int. For example, a geometry starting 3 vertices into the
                    	// chunk puts its int v=1 at byte 28.
                    	int byteBufferOffset = ((indexes[n+m] - indexes[n]) << 3) + (v << 2);
                    	intToBytes(nodeGeometry[v], byteBuffer, byteBufferOffset);
                    }
                }
                target.write(byteBuffer);
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }
        logger.info("End saving geometries to file " + geometryFile);
        logger.info("Time to write geometries to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("Geometry file size: " + new File(geometryFile).length());
    }
    
    /**
     * Plain layout: type, dimension, SRID, count, the per-geometry start offsets in vertices, the
     * total vertex count, then every ordinate as a 4-byte big-endian int. Geometry k's ints lie
     * between offsets k and k+1, times 8 bytes, into the ordinate block. IO errors are only
     * logged, so a partial file can remain.
     */
    private void writeGeometriesToFile(GeometryMetadata geometryMetadata, List<int[]> geometries, String geometryFile, int numNodes) {
        logger.info("Start saving geometries to file " + geometryFile);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
        	//Each node's geometry can contain multiple vertices; hence need an index into the array. 
            target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(geometryFile)));
            
            target.writeInt(geometryMetadata.getType());
            target.writeInt(geometryMetadata.getDimension());
            target.writeInt(geometryMetadata.getSrid());
            
            target.writeInt(numNodes);
            // Chunking keeps each temporary buffer to at most 10000 offsets (40000 bytes) or the
            // ordinates of 10000 geometries, instead of one buffer for the whole file.
            int chunkSize = 10000;
            int maxByteBufferLength = chunkSize << 3;
            int startOffset = 0;
            int[] indexes = new int[numNodes + 1];
            for (int n=0; n<numNodes; n=n+chunkSize) {
                int numNodesInChunk = Math.min(chunkSize, numNodes - n);
                byte[] byteBuffer = new byte[numNodesInChunk << 2];

                for (int m=0; m<numNodesInChunk; m++) {
                	indexes[n+m] = startOffset;
                	intToBytes(startOffset, byteBuffer, (m << 2));
                	// Offsets count vertices as int pairs. A 6-int geometry advances the offset by
                	// 3, an odd int count loses its last int in the count.
                	startOffset += (geometries.get(n+m)).length>>>1;
                }
                target.write(byteBuffer);
            }
            // The extra entry at index numNodes lets the second pass size the last chunk's buffer
            // from indexes[n + numNodesInChunk].
            indexes[numNodes] = startOffset;
            target.writeInt(startOffset);
            
            for (int n=0; n<numNodes; n=n+chunkSize) {
                int numNodesInChunk = Math.min(chunkSize, numNodes - n);
                // Chunk buffer size equals the chunk's vertex span times 8. Chunk boundaries in
                // both passes are the same multiples of 10000.
                byte[] byteBuffer = new byte[(indexes[n+numNodesInChunk] - indexes[n]) << 3];
                for (int m=0; m<numNodesInChunk; m++) {
                    int[] nodeGeometry = geometries.get(n+m);
                    for (int v=0, length=nodeGeometry.length; v<length; v++) {
                    	// Positions are relative to the chunk's first vertex. For example, with
                    	// indexes[n] = 100 and the geometry starting at 103, int v=1 lands at
                    	// (3<<3)+(1<<2) = 28.
                    	int byteBufferOffset = ((indexes[n+m] - indexes[n]) << 3) + (v << 2);
                    	intToBytes(nodeGeometry[v], byteBuffer, byteBufferOffset);
                    }
                }
                target.write(byteBuffer);
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }
        logger.info("End saving geometries to file " + geometryFile);
        logger.info("Time to write geometries to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("Geometry file size: " + new File(geometryFile).length());
    }
    
    /**
     * Writes one secondary cost list from UserData in the IntArrayList layout: an int count
     * followed by the values.
     */
    private void writeAdditionalCostToFile(UserData userData, int secondaryCostIndex, String fileName, boolean randomAccessFile)  {
        logger.info("Start saving secondary costs to file");
        writeIntArrayListToFile(userData.getAdditionalCosts(secondaryCostIndex), fileName, randomAccessFile);
        logger.info("End saving secondary costs to file");
    }
    
    /**
     * The loop starts at 1, so cost index 0 is never written here. The upper bound comes from
     * nodeCostFiles.length, while file names come from fileNames.
     */
    private void writeAdditionalCostsToFile(UserData userData, String[] fileNames) {
        for (int secondaryCostIndex = 1; secondaryCostIndex < nodeCostFiles.length; secondaryCostIndex++){
            writeAdditionalCostToFile(userData, secondaryCostIndex, fileNames[secondaryCostIndex], false);
        }
    }
    
    /**
     * Writes the bit set through IOUtility, either into a RandomAccessFile from position 0 or into
     * a new ObjectOutputStream. Every caller here passes false. Errors are logged, not thrown.
     */
    private void writeBooleanUserDataToFile(BitSet userData, String fileName, boolean randomAccessFile) {
        logger.info("Start writing BooleanArrayList to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            IOUtility.writeBitSet(target, userData);
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }
        
        logger.info("End writing BooleanArrayList to file " + fileName);
        logger.info("Time to writing BooleanArrayList to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("BooleanArrayList file size: " + new File(fileName).length());
    }

    /**
     * Layout: an int count, then one byte per value. The stream choice and error handling are the
     * same as for the boolean writer.
     */
    private void writeByteUserDataToFile(ByteArrayList userData, String fileName, boolean randomAccessFile) {
        logger.info("Start writing ByteArrayList to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            int userDataSize = userData.size();
            target.writeInt(userDataSize);
            for (int i=0; i<userDataSize; i++) {
                target.writeByte(userData.get(i));
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing ByteArrayList to file " + fileName);
        logger.info("Time to writing ByteArrayList to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("ByteArrayList file size: " + new File(fileName).length());
    }
    
    /**
     * Layout: an int count, then one 4-byte float per value, through DataOutput.writeFloat.
     */
    private void writeFloatUserDataToFile(FloatArrayList userData, String fileName, boolean randomAccessFile) {
        logger.info("Start writing FloatArrayList to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            int userDataSize = userData.size();
            target.writeInt(userDataSize);
            for (int i=0; i<userDataSize; i++) {
                target.writeFloat(userData.get(i));
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing FloatArrayList to file " + fileName);
        logger.info("Time to writing FloatArrayList to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("FloatArrayList file size: " + new File(fileName).length());
    }

    /**
     * Unlike the other writers, failures here are logged and rethrown as RuntimeException.
     * processNetwork, the only caller, therefore stops when a cost file cannot be written. The
     * layout is left to IOUtility.writeIntArray.
     */
    private static void writeIntArrayToFile(int[] userData, String fileName, boolean randomAccessFile) {

        logger.info("Start writing int[] to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            IOUtility.writeIntArray(target, userData);
            if (!randomAccessFile) {
                ((ObjectOutputStream)target).flush();
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        	throw new RuntimeException(e);
        } catch (IOException e) {
        	logger.error(e);
        	throw new RuntimeException(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing int[] to file " + fileName);
        logger.info("Time to write int[] to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("int[] file size: " + new File(fileName).length());
    }

    /**
     * Layout: an int count, then one 4-byte int per value. Errors are only logged.
     */
    private static void writeIntArrayListToFile(IntArrayList userData, String fileName, boolean randomAccessFile) {

        logger.info("Start writing IntArrayList to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            int userDataSize = userData.size();
            target.writeInt(userDataSize);
            for (int i=0; i<userDataSize; i++) {
                target.writeInt(userData.get(i));
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing IntArrayList to file " + fileName);
        logger.info("Time to write IntArrayList to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("IntArrayList file size: " + new File(fileName).length());
    }

    /**
     * Layout: an int count, then one 2-byte short per value. The stream is flushed before the
     * finally block closes it.
     */
    private void writeShortUserDataToFile(ShortArrayList userData, String fileName, boolean randomAccessFile) {

        logger.info("Start writing ShortArrayList to file " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            int userDataSize = userData.size();
            target.writeInt(userDataSize);
            for (int i=0; i<userDataSize; i++) {
                target.writeShort(userData.get(i));
            }
            if (!randomAccessFile) {
                ((ObjectOutputStream)target).flush();
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing ShortArrayList to file " + fileName);
        logger.info("Time to writing ShortArrayList to file: " + (System.currentTimeMillis() - startTime) + "ms");
        logger.info("ShortArrayList file size: " + new File(fileName).length());
    }

    /**
     * Each entry is written as a 2-byte length followed by its chars, two bytes each through
     * writeChars. For example, "ab" becomes bytes 00 02 00 61 00 62. Null and empty strings are
     * both written as length 0. Elapsed time is logged in whole seconds.
     */
    private static void writeStringUserDataToFile(ArrayList<String> userData, String fileName, boolean randomAccessFile) {

        logger.info("Start writing String ArrayList to file: " + fileName);
        long startTime = System.currentTimeMillis();
        DataOutput target = null;
        try {
            if (randomAccessFile) {
                target = new RandomAccessFile(fileName, "rw");
                ((RandomAccessFile)target).seek(0);
            } else {
                target = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileName)));
            }
            int userDataSize = userData.size();
            target.writeInt(userDataSize);
            for (int i=0; i<userDataSize; i++) {
            	String aString = userData.get(i);
            	int strLen=0;
            	if (aString != null && ((strLen = aString.length()) > 0)) {
            		target.writeShort(strLen);
            		target.writeChars(aString);
            	} else {
            		target.writeShort(0);
            	}
            }
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
        		if (target != null) {
        			if ((target instanceof Closeable)) {
        				((Closeable)target).close();
        			}
        		}
        	} catch (IOException e) {}
        }

        logger.info("End writing String ArrayList to file " + fileName);
        logger.info("Time to write String ArrayList to file: " + (System.currentTimeMillis() - startTime)/1000 + "s");
        logger.info("String ArrayList file size: " + new File(fileName).length());
    }

    /**
     * The file arrays drive the loops, so each must be non-null, and column i of a type is fetched
     * from UserData by index i. The types are written in the order boolean, byte, float, int,
     * short, string.
     */
    private void writeUserDataToFile(UserData userData,  
                                     String[] booleanUserDataFiles,
                                     String[] byteUserDataFiles,
                                     String[] floatUserDataFiles, 
                                     String[] intUserDataFiles,
                                     String[] shortUserDataFiles,
                                     String[] stringUserDataFiles) {
        for (int i=0; i<booleanUserDataFiles.length; i++) {
            logger.info("Start saving boolean user data to file " + booleanUserDataFiles[i]);
            writeBooleanUserDataToFile(userData.getBooleanUserData(i), booleanUserDataFiles[i], false);
            logger.info("End saving boolean user data to file: " + i);
        }
        
        for (int i=0; i<byteUserDataFiles.length; i++) {
            logger.info("Start saving byte user data to file " + byteUserDataFiles[i]);
            writeByteUserDataToFile(userData.getByteUserData(i), byteUserDataFiles[i], false);
            logger.info("End saving byte user data to file: " + i);
        }
        
        for (int i=0; i<floatUserDataFiles.length; i++) {
            logger.info("Start saving float user data to file " + floatUserDataFiles[i]);
            writeFloatUserDataToFile(userData.getFloatUserData(i), floatUserDataFiles[i], false);
            logger.info("End saving float user data to file: " + i);
        }
        
        for (int i=0; i<intUserDataFiles.length; i++) {
            logger.info("Start saving int user data to file " + intUserDataFiles[i]);
            writeIntArrayListToFile(userData.getIntUserData(i), intUserDataFiles[i], false);
            logger.info("End saving int user data to file " + i);
        }
        
        for (int i=0; i<shortUserDataFiles.length; i++) {
            logger.info("Start saving short user data to file " + shortUserDataFiles[i]);
            writeShortUserDataToFile(userData.getShortUserData(i), shortUserDataFiles[i], false);
            logger.info("End saving short user data to file: " + i);
        }
        
        for (int i=0; i<stringUserDataFiles.length; i++) {
            logger.info("Start saving String user data to file " + stringUserDataFiles[i]);
            writeStringUserDataToFile(userData.getStringUserData(i), stringUserDataFiles[i], false);
            logger.info("End saving String user data to file " + i);
        }
    }
    
    /**
     * Arithmetic mean of the first two ordinates of each point. For example, (0,0), (2,0) and
     * (1,3) give (1,1). An empty array gives NaN for both, since 0.0/0 is NaN in double
     * arithmetic.
     */
    private static double[] getCentroid(double[][] samplePoints) {
        double sumX = 0, sumY = 0;
        for (int i=0; i<samplePoints.length; i++) {
            sumX = sumX + samplePoints[i][0];
            sumY = sumY + samplePoints[i][1];
        }
        return new double[]{sumX/samplePoints.length, sumY/samplePoints.length};
    }

    /**
     * Collects the partition's node points and their centroid, then asks JGeometryUtility for
     * (int)(count × sampleRatio) covering indexes. For example, 210 nodes at 0.05 truncate to 10.
     * The returned indexes are positions in the partition's node list and are mapped back to node
     * ids.
     */
    private static int[] sampleNodesForPartition(GeometryReader nodeGeometryReader,
                                        Network originalNetwork, 
                                        int partitionId,
                                        double sampleRatio
                                                 ) throws NetworkAccessException {
        logger.debug("Sampling nodes for partition " + partitionId);
        int[] nodesInPartition = originalNetwork.getNodesInPartition(partitionId);
        JGeometry[] nodeGeometries = getNodeGeometries(nodeGeometryReader, nodesInPartition);
        double[][] geometries = new double[nodeGeometries.length][];
        for (int n=0; n<nodeGeometries.length; n++) {
            // getPoint gives the point's ordinates. getCentroid reads the first two of them.
            double[] ordinate = nodeGeometries[n].getPoint();
            geometries[n] = ordinate;
        }
        double[] centroid = getCentroid(geometries);
        int[] sampleNodePIndexInPartition = null;
        try {
            sampleNodePIndexInPartition = JGeometryUtility.sampleCoveredNodeIndexes(geometries, centroid, (int)(geometries.length*sampleRatio));
        } catch (LODNetworkException e) {
            throw new NetworkAccessException(e);
        }
        int[] sampleNodes = new int[sampleNodePIndexInPartition.length]; 
        for (int i=0; i<sampleNodePIndexInPartition.length; i++) {
            sampleNodes[i] = nodesInPartition[sampleNodePIndexInPartition[i]];
        }
        return sampleNodes;
    }

    /**
     * Entry point of the SAMPLE_NODE job. It loads the network with cost 0 and the node geometry
     * file, samples each partition and writes one node id array per partition.
     */
    public void processSampleNode(
            double sampleRatio,
            boolean multiThreaded) throws NetworkAnalysisException, NetworkAccessException {
        logger.info("Start loading existing original network");
        CsrNetworkStructure originalNetworkStructure = IOUtility.readOriginalNetworkStructure(networkStructureFile);
        int[] linkCost = IOUtility.readIntArray(linkCostFiles[0]);
        Network originalNetwork = new CsrNetwork(originalNetworkStructure, null, linkCost);
        logger.info("End loading existing original network");
        InMemoryGeometryReader nodeGeometryReader = new InMemoryGeometryReader(this.nodeGeometryFile);
        int[][] sampleNodes = samplePartitionNodes(nodeGeometryReader, originalNetwork, sampleRatio, multiThreaded);
        IOUtility.writeSampleNodes(this.sampleNodeFile, sampleNodes);
    }
    /**
     * Same inline-or-pool pattern as computeMaxReach. Results are indexed by partition and joined
     * in partition order, and task failures become NetworkAnalysisException.
     */
    private static int[][] samplePartitionNodes(GeometryReader nodeGeometryReader,
            Network originalNetwork, double sampleRatio, boolean multiThreaded) throws NetworkAnalysisException, NetworkAccessException {
        long startTime = System.currentTimeMillis();
        int numPartitions = originalNetwork.getNumberOfPartitions();
        int[][] sampleNodes = new int[numPartitions][];
        Future<?>[] futures = null;
        if (multiThreaded) {
            futures = new Future<?>[numPartitions];
        }
        for (int pId = 0; pId < numPartitions; pId++) {
            if (multiThreaded) {
                final int numPId = pId;
                futures[pId] = ThreadPoolManager.getInstance().getExecutor().
                        submit(
                                new Callable<Object>() {
                                    public Object call() throws Exception {
                                        return sampleNodesForPartition(
                                                nodeGeometryReader, originalNetwork, numPId, sampleRatio);
                                    }
                                }
                                );                
            } else {
                int[] sampleNodesInPartition = sampleNodesForPartition(nodeGeometryReader, originalNetwork, pId, sampleRatio);
                sampleNodes[pId] = sampleNodesInPartition;
            }
        }
        if (multiThreaded) {
            for (int pId = 0; pId < numPartitions; pId++) {
                try {
                    sampleNodes[pId] = (int[]) futures[pId].get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                }
            }
        }
        logger.info("Time to sample nodes for all partitions: " + (System.currentTimeMillis() - startTime) + "ms");
        return sampleNodes;
    }

    /**
     * Maps a level name case-insensitively to the integer Logger.setGlobalLevel takes. Unknown
     * names and null fall back to 7, the same value as ERROR.
     */
    public static int stringToIntLogLevel(String logLevel) {
        int logLevelInt = 0;
        if ("FATAL".equalsIgnoreCase(logLevel)) {
            logLevelInt = 9;
        } else if ("ERROR".equalsIgnoreCase(logLevel)) {
            logLevelInt = 7;
        } else if ("WARN".equalsIgnoreCase(logLevel)) {
            logLevelInt = 5;
        } else if ("INFO".equalsIgnoreCase(logLevel)) {
            logLevelInt = 4;
        } else if ("DEBUG".equalsIgnoreCase(logLevel)) {
            logLevelInt = 3;
        } else if ("FINEST".equalsIgnoreCase(logLevel)) {
            logLevelInt = 0;
        } else {
            logLevelInt = 7;
        }

        return logLevelInt;
    }
    
    /**
     * Splits on commas only; Double.parseDouble trims surrounding spaces. For example, "10, 12.5"
     * gives {10.0, 12.5}. A non-numeric part throws NumberFormatException.
     */
    protected static double[] stringToDoubleArray(String s) {
        String[] numStrings = s.split(",");
        double[] doubleValues = new double[numStrings.length];
        for (int n=0; n<numStrings.length; n++) {
            doubleValues[n] = Double.parseDouble(numStrings[n]);
        }
        return doubleValues;
    }
    
    /**
     * Joins with commas, for example {"a","b","c"} gives "a,b,c". Null or empty input gives the
     * empty string, which processNetwork still writes as a property value.
     */
    private static String toCommaSeparatedString(String[] usedCostColumns) {
        if ((usedCostColumns == null) || (usedCostColumns.length == 0)) {
            return "";
        }
        
        StringBuilder s = new StringBuilder();
        s.append(usedCostColumns[0]);
        for (int i=1; i<usedCostColumns.length; i++) {
            s.append(',').append(usedCostColumns[i]);
        }
        return s.toString();
    }

    /**
     * Parses the digits after the last underscore and subtracts one, so "SECONDARY_NETWORK_1"
     * gives 0 and "SECONDARY_NETWORK_3" gives 2. A name ending in an underscore or non-digits
     * prints a usage hint and rethrows NumberFormatException.
     */
    private static int getAdditionalCostIndex(String taskName) throws NumberFormatException{
        int costIndex = 0;

        try {
            costIndex = Integer.parseInt(taskName.substring(taskName.lastIndexOf('_') + 1)) -1;
        } catch (NumberFormatException e) {
            System.out.println("Please append valid positive number behind SECONDARY_NETWORK_. This number represents the secondary cost index. For example, SECONDARY_NETWORK_1 indicates generate contractionhierarchy for the network using the first secondary cost at the network link cost.");
            e.printStackTrace();
            throw e;
        }

        return costIndex;
    }

    /**
     * Reads flag/value pairs, sets up logging, cost converters and the thread pool, builds one
     * Preprocessor and runs the job named by -task. Flags match case-insensitively and each known
     * flag consumes the next argument. Unknown arguments are skipped one at a time without
     * consuming anything. Node cost columns are not exposed as a flag; the constructor always
     * receives null for them.
     */
    public static void main(String[] args) throws Exception {
        String jndiName = null;
        String dbUrl = null;
        String dbUser = null;
        String dbPassword = null;
        String networkName = null;
        String dataSourceType = DATA_SOURCE_TYPE_DB;
        String dataSourceFormat = "ODF";
        String dataSourceVersion = null;
        boolean buildContractionHierarchy = false;
        boolean useNetworkPartition = false;
        boolean useExistingNodeLevel = false;
        boolean saveNodeLevelToFile = false;
        int dbIOConcurrencyDegree = 0;
        int costIndex = 0;
        int numCosts = 1;
        boolean processNodeGeometry = false;
        boolean processLinkGeometry = false;
        boolean processNodeUserData = false;
        boolean processLinkUserData = false;
        boolean compressGeometry = true;
        
        String[] nodeCostColumns = null;
        // Empty rather than null, so the cost loops in processNetwork run zero times unless
        // -linkCostColumns is given.
        String[] linkCostColumns = new String[0];
        String[] costUnits = new String[0];
        // One factor per cost, each turned into a ScalingCostConverter, so this array's length
        // sets how many converters exist. The default gives two converters, both with factor 10.
        double[] costScaleFactors = new double[] {10, 10};
        
        String[] booleanNodeUserDataColumns = null;
        String[] booleanLinkUserDataColumns = null;
        String[] byteNodeUserDataColumns = null;
        String[] byteLinkUserDataColumns = null;
        String[] floatNodeUserDataColumns = null;
        String[] floatLinkUserDataColumns = null;
        String[] intNodeUserDataColumns = null;
        String[] intLinkUserDataColumns = null;
        String[] shortNodeUserDataColumns = null;
        String[] shortLinkUserDataColumns = null;
        String[] stringNodeUserDataColumns = null;
        String[] stringLinkUserDataColumns = null;
        String concaveHullGeneratorType = CONCAVE_HULL_GENERATOR_TYPE_DB;
        double sampleRatio = 0.05;
        boolean saveContractionHierarchyLevelsToDB = false;
        boolean saveIdMapsToDB = false;
        int numThreads = 1;
        String fileDirectory = "";
        String filePrefix = "";
        String task = Preprocessor.TASK_NETWORK;
        
        String logFile = "ch.log";
        String logLevel = "ERROR";
        boolean logTime = true;
        // Every known flag reads args[++i], so a known flag given as the last argument throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-jndiName")) {
                jndiName = args[++i];
            } else if (args[i].equalsIgnoreCase("-dbUrl")) {
                dbUrl = args[++i];
            } else if (args[i].equalsIgnoreCase("-dbUser")) {
                dbUser = args[++i];
            } else if (args[i].equalsIgnoreCase("-dbPassword")) {
                dbPassword = args[++i];
            } else if (args[i].equalsIgnoreCase("-networkName")) {
                networkName = args[++i];
            } else if (args[i].equalsIgnoreCase("-dataSourceType")) {
                dataSourceType = args[++i];
            } else if (args[i].equalsIgnoreCase("-dataSourceFormat")) {
                dataSourceFormat = args[++i];
            } else if (args[i].equalsIgnoreCase("-dataSourceVersion")) {
                dataSourceVersion = args[++i];
            } else if (args[i].equalsIgnoreCase("-task")) {
                task = args[++i];
            } else if (args[i].equalsIgnoreCase("-costIndex")) {
                costIndex = Integer.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-numCosts")) {
                numCosts = Integer.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-buildContractionHierarchy")) {
                // Boolean.valueOf yields true only for "true" in any letter case. Any other text
                // silently means false.
                buildContractionHierarchy = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-useNetworkPartition")) {
                useNetworkPartition = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-useExistingNodeLevel")) {
                useExistingNodeLevel = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-saveNodeLevel")) {
                saveNodeLevelToFile = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-nodeCostColumns")) {
                nodeCostColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-linkCostColumns")) {
                linkCostColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-processNodeUserData")) {
                processNodeUserData = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-processLinkUserData")) {
                processLinkUserData = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-booleanNodeUserDataColumns")) {
                booleanNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-booleanLinkUserDataColumns")) {
                booleanLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-byteNodeUserDataColumns")) {
                byteNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-byteLinkUserDataColumns")) {
                byteLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-floatNodeUserDataColumns")) {
                floatNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-floatLinkUserDataColumns")) {
                floatLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-intNodeUserDataColumns")) {
                intNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-intLinkUserDataColumns")) {
                intLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-shortNodeUserDataColumns")) {
                shortNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-shortLinkUserDataColumns")) {
                shortLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-stringNodeUserDataColumns")) {
                stringNodeUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-stringLinkUserDataColumns")) {
                stringLinkUserDataColumns = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-concaveHullGeneratorType")) {
                concaveHullGeneratorType = args[++i];
            } else if (args[i].equalsIgnoreCase("-costUnits")) {
                costUnits = args[++i].split(",");
            } else if (args[i].equalsIgnoreCase("-costScaleFactors")) {
                costScaleFactors = stringToDoubleArray(args[++i]);
            } else if (args[i].equalsIgnoreCase("-saveContractionHierarchyLevelsToDB")) {
                saveContractionHierarchyLevelsToDB = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-saveIdMapsToDB")) {
                saveIdMapsToDB = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-numThreads")) {
                numThreads = Integer.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-sampleRatio")) {
                sampleRatio = Double.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-processNodeGeometry")) {
                processNodeGeometry = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-processLinkGeometry")) {
                processLinkGeometry = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-compressGeometry")) {
                compressGeometry = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-fileDirectory")) {
                fileDirectory = args[++i];
            } else if (args[i].equalsIgnoreCase("-filePrefix")) {
                filePrefix = args[++i];
            } else if (args[i].equalsIgnoreCase("-logFile")) {
                logFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-logLevel")) {
                logLevel = args[++i];
            } else if (args[i].equalsIgnoreCase("-logTime")) {
                logTime = Boolean.valueOf(args[++i]);
            }
        }
        
        // Logging is set up only after parsing. new PrintStream(logFile) creates the log file or
        // truncates an existing one.
        Logger.setGlobalLevel(stringToIntLogLevel(logLevel));
        Logger.addGlobalOutputStream(new PrintStream(logFile));
        if (logTime) {
            Logger.setGlobalFlags(2);
        }
        
        // Entry c scales cost c. processNetwork and loadNetwork index this array by cost, so it
        // needs at least as many entries as there are link cost columns.
        InternalExternalCostConverter[] costConverters 
            = new InternalExternalCostConverter[costScaleFactors.length];
        
        for (int c=0; c<costScaleFactors.length; c++) {
            costConverters[c] = new ScalingCostConverter(costScaleFactors[c]);
        }
        
        // A running pool of a different size is shut down and restarted with numThreads. With
        // numThreads at or below 1, the pool is left as it is and every job runs inline.
        if (numThreads > 1)  {
            ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
            if (threadPoolManager.isThreadPoolStarted()) {
                if (threadPoolManager.getNumberOfThreads() != numThreads) {
                    threadPoolManager.shutdownThreadPool();
                    threadPoolManager.setNumberOfThreads(numThreads);
                    threadPoolManager.startThreadPool();
                }
            } else {
                threadPoolManager.setNumberOfThreads(numThreads);
                threadPoolManager.startThreadPool();
            }
        }

        // Tasks run multithreaded when more than one thread is configured.
        boolean multiThreaded = numThreads > 1;
        // These two jobs read per-cost file names at costIndex, so numCosts is raised to cover it.
        // For example, costIndex 2 with numCosts 1 becomes 3, and each cost series then gets three
        // names.
        if (TASK_CONTRACTION_HIERARCHY.equalsIgnoreCase(task) || TASK_MAX_REACH.equalsIgnoreCase(task)) {
            if (numCosts <= costIndex) {
                numCosts = costIndex + 1;
            }
        }

        if (fileDirectory != null) {
            // The null argument fills nodeCostColumns, so node cost files are written only when a
            // caller other than main supplies columns.
            Preprocessor networkPreparation = new Preprocessor(
            		fileDirectory,
            		filePrefix,
                    networkName, dataSourceType, dataSourceFormat, dataSourceVersion, concaveHullGeneratorType, jndiName, dbUrl, dbUser, dbPassword, null,
                    linkCostColumns, costUnits, 
                    costConverters,
                    booleanNodeUserDataColumns, booleanLinkUserDataColumns, 
                    byteNodeUserDataColumns, byteLinkUserDataColumns, 
                    floatNodeUserDataColumns, floatLinkUserDataColumns, 
                    intNodeUserDataColumns, intLinkUserDataColumns, 
                    shortNodeUserDataColumns, shortLinkUserDataColumns,
                    stringNodeUserDataColumns, stringLinkUserDataColumns,
                    numCosts);
            networkPreparation.setCompressGeometry(compressGeometry);
            
            long networkPreparationStart = System.currentTimeMillis();

            if (Preprocessor.TASK_NETWORK.equalsIgnoreCase(task)) {
                networkPreparation.processNetwork(useNetworkPartition, saveIdMapsToDB);
            } else if (Preprocessor.TASK_CONTRACTION_HIERARCHY.equalsIgnoreCase(task)) {
                networkPreparation.processContractionHierarchy(
                        costIndex, 
                        useNetworkPartition,
                        multiThreaded,
                        useExistingNodeLevel, 
                        saveNodeLevelToFile, 
                        saveContractionHierarchyLevelsToDB);
            } else if (Preprocessor.TASK_USER_DATA.equalsIgnoreCase(task)){
                networkPreparation.processUserData(processNodeGeometry, processLinkGeometry, processNodeUserData, processLinkUserData);
            } else if (Preprocessor.TASK_MAX_REACH.equalsIgnoreCase(task)) {
                // Only the cost 0 run forces lands end to be recomputed. Other costs reuse the
                // existing file unless it is missing.
                networkPreparation.processMaxReach(costIndex, multiThreaded, (costIndex == 0));
            } else if (Preprocessor.TASK_CONNECTED_COMPONENT.equalsIgnoreCase(task)) {
                networkPreparation.processConnectedComponent();
            } else if (Preprocessor.TASK_SAMPLE_NODE.equalsIgnoreCase(task)) {
                networkPreparation.processSampleNode(sampleRatio, multiThreaded);
            }
            
            logger.info(
                    "Network prepraration time: " + 
                    (System.currentTimeMillis() - networkPreparationStart) + "ms");

            // The pool is shut down only if this run configured one. An exception thrown by the
            // job skips this shutdown.
            if (numThreads > 1) {
                ThreadPoolManager.getInstance().shutdownThreadPool();
            }
        } else {
            throw new IllegalArgumentException("Please specify the directory for the input/output files. ");
        }
    }
}
