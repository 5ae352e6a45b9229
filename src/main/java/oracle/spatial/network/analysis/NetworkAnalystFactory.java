/*
 * Builds NetworkAnalyst instances from an XML settings element. createNetworkAnalyst picks a
 * builder by analyst type, and each builder reads its settings from named child elements, using
 * defaults where a child is absent. The CH and FLAT builders load a prepared network from files
 * named by a directory and a prefix. The LOD builder loads a config resource and opens a database
 * data source, either through JNDI or from a URL with credentials. Every builder logs any failure
 * and wraps it in NetworkAnalysisException, so callers handle one checked exception type.
 */
package oracle.spatial.network.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.FlatNetworkAnalyst;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class NetworkAnalystFactory {

  /**
   * Shared by all builders: errors are logged with only their message at error level, and the full
   * exception at debug level.
   */
  private static Logger logger = Logger.getLogger(NetworkAnalystFactory.class.getName());

  /**
   * Selects the builder in createNetworkAnalyst; CRP is listed but is always rejected with an
   * exception.
   */
  public enum NetworkAnalystType {
    CH, CRP, FLAT, LOD
  }

  // private constructor to prevent instantiation
  private NetworkAnalystFactory() {
  }

  /**
   * Dispatches on type; analystRoot is the element whose direct children hold the settings, and it
   * is passed unchanged to the chosen builder.
   */
  public static NetworkAnalyst createNetworkAnalyst(NetworkAnalystType type, Element analystRoot) throws NetworkAnalysisException {
    switch (type) {
    case CH:
      return createCHNetworkAnalyst(analystRoot);
    case CRP:
      throw new NetworkAnalysisException("CRP analyst is not supported!");
    case FLAT:
      return createFlatNetworkAnalyst(analystRoot);
    case LOD:
      return createLODNetworkAnalyst(analystRoot);
      default:
        return null;
    }
  }

  /**
   * Parser configuration, I/O and XML syntax errors are all thrown to the caller, which wraps
   * them; the returned root is used directly as the settings element.
   */
  private static Element getDocumentRoot(InputStream inputStream) throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory documentBuilderFactory = XMLUtility.getDocumentBuilderFactory();

    documentBuilderFactory.setIgnoringElementContentWhitespace(true);
    documentBuilderFactory.setNamespaceAware(true);

    DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();

    Document document = db.parse(inputStream);

    return document.getDocumentElement();
  }

  /**
   * Parses the stream first, so a malformed document fails here with the same wrapped exception as
   * a bad setting would; it then reuses the Element builder.
   */
  private static NetworkAnalyst createCHNetworkAnalyst(InputStream inputStream) throws NetworkAnalysisException {
    Element analystRoot = null;
    try {
      analystRoot = getDocumentRoot(inputStream);
    } catch (Exception e) {
      logger.error(e.getMessage());
      logger.debug(e);
      throw new NetworkAnalysisException(e);
    }

    return createCHNetworkAnalyst(analystRoot);
  }

  /**
   * Every IOUtility read and manager below uses the same fileDirectory and filePrefix pair read
   * here.
   */
  private static NetworkAnalyst createCHNetworkAnalyst(Element analystRoot) throws NetworkAnalysisException {
    try {
      String fileDirectory = XMLUtility.getFirstChildElementValue(analystRoot, null, "fileDirectory");
      String filePrefix = XMLUtility.getFirstChildElementValue(analystRoot, null, "filePrefix");

      String internalToExternalCostRatioString = XMLUtility.getFirstChildElementValue(analystRoot, null,
          "internalToExternalCostRatio");
      // Defaults to 10 when the child is missing; a present but non-numeric value such as "abc"
      // throws NumberFormatException, which the catch below wraps.
      double internalToExternalCostRatio = 10;
      if (internalToExternalCostRatioString != null) {
        internalToExternalCostRatio = Double.valueOf(internalToExternalCostRatioString);
      }

      boolean preloadClickabilityData = false;
      String preloadClickabilityDataString = XMLUtility.getFirstChildElementValue(analystRoot, null, "preloadNodeGeometry");
      if (preloadClickabilityDataString != null) {
        // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" give false.
        preloadClickabilityData = Boolean.valueOf(preloadClickabilityDataString);
      }

      boolean preloadTruckClickabilityData = false;
      String preloadTruckClickabilityDataString = XMLUtility.getFirstChildElementValue(analystRoot, null,
          "preloadLinkGeometry");
      if (preloadTruckClickabilityDataString != null) {
        preloadTruckClickabilityData = Boolean.valueOf(preloadTruckClickabilityDataString);
      }

      // Logs the effective values after defaults are applied, so a missing ratio shows as 10.0.
      logger.debug("fileDirectory=" + fileDirectory + "; filePrefix=" + filePrefix + "; internalToExternalCostRatio="
          + internalToExternalCostRatio + "; preloadLinkGeometry=" + preloadTruckClickabilityData + "; preloadNodeGeometry="
          + preloadClickabilityData);

      // The hierarchy, the network structure and the link costs are read separately; the latter
      // two are combined into a CsrNetwork whose second argument is left null.
      ContractionHierarchy contractionHierarchy = IOUtility.readContractionHierarchy(fileDirectory, filePrefix);
      CsrNetworkStructure networkStructure = IOUtility.readOriginalNetworkStructure(fileDirectory, filePrefix);
      int[] linkcost = IOUtility.readLinkCost(fileDirectory, filePrefix);
      CsrNetwork network = new CsrNetwork(networkStructure, null, linkcost);
      // The ratio is passed as a one-element array, paired here with a one-element int array
      // holding 0.
      CostDataManager costDataManager = new CostDataManager(fileDirectory, filePrefix, new double[] { internalToExternalCostRatio }, null,
          new int[] { 0 });
      
      UserDataManager userDataManager = new UserDataManager(fileDirectory, filePrefix, true, true, true, true);
      NetworkInfo networkInfo = IOUtility.readNetworkInfo(fileDirectory, filePrefix);
      return new ContractionHierarchyNetworkAnalyst(contractionHierarchy, network, 0, costDataManager, userDataManager, networkInfo);
    } catch (Exception e) {
      // Any exception from the file reads or constructors lands here; only the message goes to the
      // error log, the full trace goes to debug, and the cause stays reachable through the wrapped
      // exception.
      logger.error(e.getMessage());
      logger.debug(e);
      throw new NetworkAnalysisException(e);
    }
  }

  /**
   * Reads the same settings as the CH analyst, but builds a FlatNetworkAnalyst.
   */
  private static NetworkAnalyst createFlatNetworkAnalyst(Element analystRoot) throws NetworkAnalysisException {
    try {
      String fileDirectory = XMLUtility.getFirstChildElementValue(analystRoot, null, "fileDirectory");
      String filePrefix = XMLUtility.getFirstChildElementValue(analystRoot, null, "filePrefix");

      String internalToExternalCostRatioString = XMLUtility.getFirstChildElementValue(analystRoot, null,
          "internalToExternalCostRatio");
      double internalToExternalCostRatio = 10;
      if (internalToExternalCostRatioString != null) {
        internalToExternalCostRatio = Double.valueOf(internalToExternalCostRatioString);
      }

      boolean preloadClickabilityData = false;
      String preloadClickabilityDataString = XMLUtility.getFirstChildElementValue(analystRoot, null, "preloadNodeGeometry");
      if (preloadClickabilityDataString != null) {
        preloadClickabilityData = Boolean.valueOf(preloadClickabilityDataString);
      }

      boolean preloadTruckClickabilityData = false;
      String preloadTruckClickabilityDataString = XMLUtility.getFirstChildElementValue(analystRoot, null,
          "preloadLinkGeometry");
      if (preloadTruckClickabilityDataString != null) {
        preloadTruckClickabilityData = Boolean.valueOf(preloadTruckClickabilityDataString);
      }

      logger.debug("fileDirectory=" + fileDirectory + "; filePrefix=" + filePrefix + "; internalToExternalCostRatio="
          + internalToExternalCostRatio + "; preloadLinkGeometry=" + preloadTruckClickabilityData + "; preloadNodeGeometry="
          + preloadClickabilityData);

      IOUtility.readContractionHierarchy(fileDirectory, filePrefix);
      CsrNetworkStructure networkStructure = IOUtility.readOriginalNetworkStructure(fileDirectory, filePrefix);
      int[] linkcost = IOUtility.readLinkCost(fileDirectory, filePrefix);
      CsrNetwork network = new CsrNetwork(networkStructure, null, linkcost);
      // Unlike the CH builder, the last CostDataManager argument is null rather than an int array
      // holding 0.
      CostDataManager costDataManager = new CostDataManager(fileDirectory, filePrefix, new double[] { internalToExternalCostRatio },
          null, null);
      NetworkInfo networkInfo = IOUtility.readNetworkInfo(fileDirectory, filePrefix);
      UserDataManager userDataManager = new UserDataManager(fileDirectory, filePrefix, true, true, true, true);
      // FlatNetworkAnalyst takes no hierarchy, only the network plus the same kind of managers and
      // network info as the CH case.
      return new FlatNetworkAnalyst(network, 0, costDataManager, userDataManager, networkInfo);
    } catch (Exception e) {
      logger.error(e.getMessage());
      logger.debug(e);
      throw new NetworkAnalysisException(e);
    }
  }
  
  /**
   * Loads the LOD configuration into the ConfigManager returned by getConfigManager() before
   * opening the data source, so a bad config resource fails before any database work.
   */
  private static NetworkAnalyst createLODNetworkAnalyst(Element analystRoot) throws NetworkAnalysisException {
    try {
      String networkName =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "networkName");
      // The resource name is resolved on the system class loader's path, not on the file system.
      InputStream configStream =
          ClassLoader.getSystemResourceAsStream(XMLUtility.getFirstChildElementValue(analystRoot,
              null, "LODConfigFile"));
      ConfigManager.getConfigManager().loadConfig(configStream);

      String dbDataSourceJndiName =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "jndiName");
      String dbUrl = XMLUtility.getFirstChildElementValue(analystRoot, null, "dbUrl");
      String dbUser = XMLUtility.getFirstChildElementValue(analystRoot, null, "dbUser");
      String dbPassword = XMLUtility.getFirstChildElementValue(analystRoot, null, "dbPassword");
      boolean cacheConnection = false;
      String cacheConnectionString =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "cacheConnection");
      if (cacheConnectionString != null) {
        cacheConnection = Boolean.valueOf(cacheConnectionString);
      }

      DbDataSource dbDataSource;
      // A jndiName child takes precedence; dbUrl, dbUser and dbPassword are used only when it is
      // absent.
      if (dbDataSourceJndiName != null) {
        dbDataSource = getDataSource(dbDataSourceJndiName, cacheConnection);
      } else {
        dbDataSource = getDataSource(dbUrl, dbUser, dbPassword, cacheConnection);
      }

      // Defaults when children are absent: category 0, x coordinate at user data index 0, y
      // coordinate at index 1. Non-integer text throws NumberFormatException, which is wrapped
      // below.
      int categoryId = 0;
      String categoryIdString =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "userDataCategory");
      if (categoryIdString != null) {
        categoryId = Integer.valueOf(categoryIdString);
      }

      int xCoordUserDataIndex = 0;
      String xCoordUserDataIndexString =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "xCoordUserDataIndex");
      if (xCoordUserDataIndexString != null) {
        xCoordUserDataIndex = Integer.valueOf(xCoordUserDataIndexString);
      }

      int yCoordUserDataIndex = 1;
      String yCoordUserDataIndexString =
          XMLUtility.getFirstChildElementValue(analystRoot, null, "yCoordUserDataIndex");
      if (yCoordUserDataIndexString != null) {
        yCoordUserDataIndex = Integer.valueOf(yCoordUserDataIndexString);
      }

      return new LODNetworkAnalyst(networkName, dbDataSource, categoryId, xCoordUserDataIndex,
          yCoordUserDataIndex);
    } catch (Exception e) {
      logger.error(e.getMessage());
      logger.debug(e);
      throw new NetworkAnalysisException(e);
    }
  }
    
  /**
   * Configures a UCP pool whose physical connections come from the Oracle JDBC data source class.
   * No connection is opened here, so a wrong URL or password only surfaces at the first
   * getConnection.
   */
  private static PoolDataSource getOracleDataSource(String dbUrl, String dbUser, String dbPassword) throws SQLException {
    PoolDataSource dataSource = PoolDataSourceFactory.getPoolDataSource();

    dataSource.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
    dataSource.setURL(dbUrl);
    dataSource.setUser(dbUser);
    dataSource.setPassword(dbPassword);

    return dataSource;
  }

  /**
   * Builds the pool, then either hands the whole pool to DbDataSource or pins one connection taken
   * from it, depending on cacheConnection.
   */
  private static DbDataSource getDataSource(String dbUrl, String dbUser, String dbPassword, boolean cacheConnection)
      throws SQLException, NamingException {
    DataSource oracleDataSource = getOracleDataSource(dbUrl, dbUser, dbPassword);

    // if connection caching is requested, then create a dedicated connection as
    // the single
    // connection in the data source pool
    if (cacheConnection) {
      logger.info("Caching a dedicated connection in data source " + dbUser);
      Connection conn = oracleDataSource.getConnection();
      // With autocommit off, statements on the cached connection stay in one open transaction
      // until something commits or rolls back.
      conn.setAutoCommit(false);
      return new DbDataSource(new DbConnection(conn));
    } else {
      logger.info("NOT caching any dedicated connection in data source " + dbUser);
      return new DbDataSource(oracleDataSource);
    }
  }

  /**
   * Looks the data source up in the default JNDI context. A missing name raises NamingException,
   * and a bound object that is not a DataSource raises ClassCastException; neither is caught here,
   * so the LOD builder wraps them.
   */
  private static DbDataSource getDataSource(String jndiName, boolean cacheConnection) throws SQLException, NamingException {
    Context context = new InitialContext();
    DataSource dataSource = (DataSource) context.lookup(jndiName);

    // if connection caching is requested, then create a dedicated connection as
    // the single
    // connection in the data source pool
    if (cacheConnection) {
      logger.info("Caching a dedicated connection in data source " + jndiName);
      Connection conn = dataSource.getConnection();
      conn.setAutoCommit(false);
      return new DbDataSource(new DbConnection(conn));
    } else {
      logger.info("NOT caching any dedicated connection in data source " + jndiName);
      return new DbDataSource(dataSource);
    }
  }
}
