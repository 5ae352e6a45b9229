package oracle.spatial.network.ch.io;

import java.io.File;
import java.sql.SQLException;

import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Class providing an API to dump a network from the database to a set of files in a 
 * directory.
 */
public class NdmToFileWriter {
   private String networkName;
   private String[] costUnits;
   private String networkInfoFile = null;
   private String nodeFile = null;
   private String linkFile = null;
   private String[] linkCostColumns = null;
   private String[] linkCostFiles = null;
   private String nodeGeometryFile = null;
   private String linkGeometryFile = null;
   private String turnRestrictionFile = null;
   private boolean dumpNodes = true;
   private boolean dumpLinks = true;
   private boolean dumpLinkCosts = true;
   private boolean dumpNodeGeometries = true;
   private boolean dumpLinkGeometries = true;
   private boolean dumpTurnRestrictions = true;
   private boolean allowUTurn = false;
   
   private NdmDao dao;

   /**
    * File names are built as fileDirectory + file separator + filePrefix + base name. For example,
    * directory "/data" with prefix "lp_" on Unix gives "/data/lp_ds_node.bin" and
    * "/data/lp_network_info.properties".
    */
   public NdmToFileWriter(String dbUrl, String dbUser, String dbPassword, 
         String networkName, String[] linkCosts, String[] costUnits, String fileDirectory, String filePrefix, boolean dumpNodes,
         boolean dumpLinks, boolean dumpLinkCosts, boolean dumpNodeGeometries, boolean dumpLinkGeometries, 
         boolean dumpTurnRestrictions, boolean allowUTurn) throws SQLException, oracle.spatial.network.analysis.NetworkAccessException {
      String prefix = fileDirectory + System.getProperty("file.separator") + filePrefix;

      int numLinkCostColumns = 0;

      // One cost file per cost column. Null or empty pass 0.
      if (linkCosts != null && linkCosts.length > 0) {
         numLinkCostColumns = linkCosts.length;
      }

      init(dbUrl, dbUser, dbPassword, networkName, linkCosts, costUnits, prefix + "network_info"
            + ".properties", prefix
            + "ds_node" + ".bin", prefix
            + "ds_link" + ".bin",
            FileNameManager.getFileNameSeries(prefix, "ds_link_cost", 
                  ".bin", 0, numLinkCostColumns),
            prefix + "ds_node_geometry"
                  + ".bin", 
            prefix + "ds_link_geometry"
                  + ".bin",
            prefix + "turn_restriction"
                  + ".bin", 
                  dumpNodes, dumpLinks, dumpLinkCosts, dumpNodeGeometries, dumpLinkGeometries, dumpTurnRestrictions, allowUTurn);
   }

   /**
    * Stores every setting, then configures a UCP pool data source from the URL and credentials.
    * The DAO built on it is opened only in write(), not here.
    */
   private void init(String dbUrl, String dbUser, String dbPassword, String networkName, String[] linkCosts, String[] costUnits, 
         String networkInfoFile, String nodeFile, String linkFile, String[] linkCostFiles, String nodeGeometryFile, String linkGeometryFile,
         String turnRestrictionFile, boolean dumpNodes, boolean dumpLinks, boolean dumpLinkCosts, boolean dumpNodeGeometries, 
         boolean dumpLinkGeometries, boolean dumpTurnRestrictions, boolean allowUTurn)
               throws SQLException, oracle.spatial.network.analysis.NetworkAccessException {
      this.networkName = networkName;
      this.costUnits = costUnits;
      this.networkInfoFile = networkInfoFile;
      this.nodeFile = nodeFile;
      this.linkFile = linkFile;
      this.linkCostColumns = linkCosts;
      this.linkCostFiles = linkCostFiles;
      this.nodeGeometryFile = nodeGeometryFile;
      this.linkGeometryFile = linkGeometryFile;
      this.turnRestrictionFile = turnRestrictionFile;
      this.dumpNodes = dumpNodes;
      this.dumpLinks = dumpLinks;
      this.dumpLinkCosts = dumpLinkCosts;
      this.dumpNodeGeometries = dumpNodeGeometries;
      this.dumpLinkGeometries = dumpLinkGeometries;
      this.dumpTurnRestrictions = dumpTurnRestrictions;
      this.allowUTurn = allowUTurn;
      PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
      pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
      pds.setURL(dbUrl);
      pds.setUser(dbUser);
      pds.setPassword(dbPassword);
      DbDataSource dbDataSource = new DbDataSource(pds);
      dao = new NdmDao(dbDataSource, networkName, dbUser, null, null, null);

   }

   /**
    * The network info file is written before dao.open(), so the version and metadata lookups run
    * on the DAO before it is opened. The dumps then follow in a fixed order: nodes, links with
    * their cost columns, node geometries, link geometries. Each dump runs only if its flag is set.
    */
   public void write() throws oracle.spatial.network.analysis.NetworkAccessException {

      IOUtility.writeNetworkInfoFile(networkInfoFile,
            Version.getVersion(), dao.getVersion(), dao.getMetadata()
                  .getName(), costUnits);

      dao.open();

      try {
         if (this.dumpNodes)
            dao.dumpNodeTableToFile(nodeFile);

         if (this.dumpLinks)
            dao.dumpLinkTableToFile(linkFile, this.dumpLinkCosts ? linkCostColumns : null,
                  this.dumpLinkCosts ? linkCostFiles : null);

         if (this.dumpNodeGeometries)
            dao.dumpNodeGeometriesToFile(nodeGeometryFile);

         if (this.dumpLinkGeometries)
            dao.dumpLinkGeometriesToFile(linkGeometryFile);
      } finally {
         dao.close();
      }

   }

   private void printFileSize() {
      File file = new File(nodeFile);
      System.out.println("Node file size: " + file.length());
      file = new File(linkFile);
      System.out.println("Link file size: " + file.length());
      file = new File(turnRestrictionFile);
      System.out.println("Turn restriction file size: " + file.length());
   }
   
   
   /**
    * Maps a level name to the integer level passed to Logger.setGlobalLevel. The match ignores
    * case. Null or any unknown name gives 7, the same as "ERROR", because equalsIgnoreCase returns
    * false for null.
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
      } else {
         return 7;
      }
   }
   
   /**
    * Dumps the spatial network data from the Oracle database to files in the file
    * system.
    * 
    * <p>
    * Creates the files network_info.properties, ds_node.bin, ds_link.bin,
    * ds_node_geometry.bin and ds_link_geometry.bin (each prefixed with the
    * file prefix).
    * </p>
    * 
    * <p>
    * The application needs to provide the following parameters in order to read
    * the database data:
    * 
    * <pre>
    * -dbUrl [JDBC URL of the database]
    * -dbUser [database user for connection]
    * -dbPassword [database password for connection]
    * -fileDirectory [directory in the file system where the dump files
    *    should be written to]
    * -networkName [network name used in the definition of the NDM base tables]
    * -linkCostColumns [name of the link cost columns, if there are multiple
    *                   columns, use ',' to separate them]
    * -costUnits [name of the cost units] 
    * -dumpNode [true: dump node-related tables; false: do not dump node-related 
 *                   tables; default: true]   
    * -dumpLink [true: dump link-related tables; false: do not dump link-related
    *             tables; default: true
    * -dumpLinkCosts [true: dump link-related cost columns: false: do not dump
    *                 link cost columns: default: true
    * -dumpNodeGeometry [true: dump node geometry column; false: do not dumpo
    *                    node geometry column; default: false]
    * -dumpLinkGeometry [true: dump link geometry column; false: do not dump
    *                    link geometry column; default: false]
    * -dumpTurnRestriction [true: dump turn restriction-related tables; false: do 
 *                         not dump turn restriction-related tables;
    *                         default: false]
    * -restrictUTurn [true: u-turns are not allowed; false: u-turns are allowed;
    *                 default: false]
    * -logLevel [log level for the dumping process: "FATAL", "ERROR", "WARN",
    *            "INFO", "DEBUG", "FINEST"; default: "ERROR"]
    * </pre>
    * 
    * <p>
    * Example:
    * 
    * <pre>
    * * java
    * oracle.spatial.network.ch.io.NdmToFileWriter -fileDirectory /data -dbUrl jdbc:oracle:thin:@127.0.0.1:1521:XE
    * -dbUser scott -dbPassword tiger -networkName lp
    * </pre>
    * 
    * </p>
    * 
    * @param args
    * @throws Exception
    */
   public static void main (String[] args) throws Exception {
      // These defaults apply when an option is absent. Node and link dumps are on, geometry and
      // turn restriction dumps are off, and files go to "/data/".
      String dbUrl = null;
      String dbUser = null;
      String dbPassword = null;
      String networkName = null;
      String[] linkCostColumns = null;
      String[] costUnits = null;
      String fileDirectory = "/data/";
      String filePrefix = "";
      boolean dumpNodes = true;
      boolean dumpLinks = true;
      boolean dumpLinkCosts = true;
      boolean dumpNodeGeometries = false;
      boolean dumpLinkGeometries = false;
      boolean dumpTurnRestrictions = false;
      boolean restrictUTurn = false;
      String logLevel = "ERROR";
      
      // The loop stops one short of the end, so args[i+1] always exists. A trailing option with no
      // value is ignored. Unknown options are skipped, and a repeated option keeps its last value.
      for(int i=0; i<(args.length-1); i++) {
         if (args[i].equalsIgnoreCase("-dbUrl")) {
            dbUrl = args[i+1];
         } else if (args[i].equalsIgnoreCase("-dbUser")) {
            dbUser = args[i+1];
         } else if (args[i].equalsIgnoreCase("-dbPassword")) {
            dbPassword = args[i+1];
         } else if (args[i].equalsIgnoreCase("-networkName")) {
            networkName = args[i+1];
         } else if (args[i].equalsIgnoreCase("-linkCostColumns")) {
            // Splits on commas, so "COST,TIME" gives {"COST", "TIME"}. A single name gives a
            // one-element array, which the constructor treats like no cost column series.
            linkCostColumns = args[i+1].split(",");
         } else if (args[i].equalsIgnoreCase("-costUnits")) {
            costUnits = args[i+1].split(",");
         } else if (args[i].equalsIgnoreCase("-fileDirectory")) {
            fileDirectory = args[i+1];
         } else if (args[i].equalsIgnoreCase("-filePrefix")) {
            filePrefix = args[i+1];
         } else if (args[i].equalsIgnoreCase("-logLevel")) {
            logLevel = args[i+1];
         } else if (args[i].equalsIgnoreCase("-dumpNode")) {
            // Boolean.valueOf yields true only for "true" in any case. Any other value, such as
            // "yes" or "1", turns the option off.
            dumpNodes = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-dumpLink")) {
            dumpLinks = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-dumpLinkCosts")) {
            dumpLinkCosts = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-dumpNodeGeometry")) {
            dumpNodeGeometries = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-dumpLinkGeometry")) {
            dumpLinkGeometries = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-dumpTurnRestriction")) {
            dumpTurnRestrictions = Boolean.valueOf(args[i+1]);
         } else if (args[i].equalsIgnoreCase("-restrictUTurn")) {
            restrictUTurn = Boolean.valueOf(args[i+1]);
         }
      }
      // The level is set before the writer is built, so logging during connection setup and the
      // dump already uses it.
      Logger.setGlobalLevel(stringToIntLogLevel(logLevel));
      NdmToFileWriter copier = null;
      if (fileDirectory != null) {
         copier = new NdmToFileWriter(dbUrl, dbUser, dbPassword, networkName,
               linkCostColumns, costUnits, fileDirectory, filePrefix, dumpNodes, dumpLinks,
               dumpLinkCosts, dumpNodeGeometries, dumpLinkGeometries, dumpTurnRestrictions, !restrictUTurn);
      } else {
         throw new IllegalArgumentException("Please specify the directory for the output files. ");
      }
      
      copier.write();
   }
}
