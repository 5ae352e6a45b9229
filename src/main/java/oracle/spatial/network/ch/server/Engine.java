/*
 * Loads a prebuilt road network from files and answers routing queries as JSON text. The long
 * constructor reads the network structure, link costs, network info and contraction hierarchy for
 * one directory and file prefix, and builds a contraction-hierarchy analyst plus plain and
 * bidirectional Dijkstra analysts over the same files. Each public query method times its analyst
 * call, logs the elapsed milliseconds and hands the result to a private helper. That helper opens
 * a JsonGenerator over a StringWriter, writes a single object through the add*ToJson methods,
 * closes it and returns the text.
 */
package oracle.spatial.network.ch.server;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.NetworkAnalyst;
import oracle.spatial.network.analysis.Path;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.analysis.TspTour;
import oracle.spatial.network.ch.analysis.BiDijkstraNetworkAnalyst;
import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.DijkstraNetworkAnalyst;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.router.ch.ndm.RouterNetworkAnalyst;
import oracle.spatial.router.ch.ndm.TurnRestrictions;
import oracle.spatial.util.Logger;
import oracle.spatial.util.jsonproc.JsonFactory;
import oracle.spatial.util.jsonproc.JsonGenerator;

public class Engine {

  enum Algorithm {
    DIJKSTRA, BI_DIJKSTRA, CONTRACTION_HIERARCHY;
  }

  private static Logger logger = Logger.getLogger(Engine.class.getName());

  /**
   * Stays null until setDataSource runs; destroy releases it through closeDataSource.
   */
  private DbDataSource dataSource = null;

  /**
   * Serves every method whose name ends in CH, plus alternativePaths, tsp and spatialTsp; it is
   * the only analyst given turn restrictions.
   */
  private RouterNetworkAnalyst chAnalyst = null;
  private DijkstraNetworkAnalyst dijkstraAnalyst = null;
  private BiDijkstraNetworkAnalyst biDijkstraAnalyst = null;
  private TurnRestrictions turnRestrictions = null;

  /**
   * Leaves every analyst null, so only the other constructor makes the query methods usable.
   */
  public Engine() {}

  /**
   * Read network structure, cost data, network info and contraction hierarchy
   * from disk.
   */
  public Engine(String directory, String prefix, double nodeDistance,
      boolean considerTurnRestrictions, boolean preloadLinkGeometry,
      boolean preloadNodeGeometry) throws NetworkAccessException, IOException {
    logger.info("Start initializing network analyst using existing contraction hierarchy...");
    // Start timestamp for the load-time message logged at the end of the constructor.
    long montior = System.currentTimeMillis();

    CsrNetworkStructure networkStructure = IOUtility
        .readOriginalNetworkStructure(directory, prefix);
    int[] linkCosts = IOUtility.readLinkCost(directory, prefix);
    // The cost array read from disk becomes part of this network, which the contraction-hierarchy
    // analyst then searches.
    CsrNetwork network = new CsrNetwork(networkStructure, null, linkCosts);
    CostDataManager costDataManager = new CostDataManager(directory, prefix,
        new double[] { 10.0 }, null, null);
    NetworkInfo networkInfo = IOUtility.readNetworkInfo(directory, prefix);
    // The hierarchy is read as already built; nothing here contracts the network.
    ContractionHierarchy chStructure = IOUtility.readContractionHierarchy(
        directory, prefix);
    // The user data manager gets the two geometry preload flags, so whether geometries are held in
    // memory is decided here, once, at load time.
    chAnalyst = new RouterNetworkAnalyst(chStructure, network, 0,
        costDataManager, new UserDataManager(directory, prefix, preloadNodeGeometry,
        preloadLinkGeometry, false, false), networkInfo);
    // Both Dijkstra analysts load their own data from the same directory and prefix, so the files
    // are read again for each one.
    dijkstraAnalyst = new DijkstraNetworkAnalyst(directory, prefix, 10.0, false);
    biDijkstraAnalyst = new BiDijkstraNetworkAnalyst(directory, prefix, 10.0);

    // Turn restrictions are added only to the contraction-hierarchy analyst, so the Dijkstra
    // methods ignore them even when the flag is set.
    if (considerTurnRestrictions) {
      TurnRestrictions trs = TurnRestrictions.readTurnRestrictions(directory,
          prefix);
      chAnalyst.addTurnRestrictionConstraint(trs);
    }
    logger.info("End initializing network analyst using existing contraction hierarchy");
    // Integer division truncates to whole seconds, for example 2999 ms is logged as "2s".
    logger.info("Time to initialize network analyst for "
        + networkInfo.getNetworkName() + ": "
        + (System.currentTimeMillis() - montior) / 1000 + "s.");
    logger.info("Oracle Spatial NDM CH Engine started!");
  }

  /**
   * Set up the data source looked up by its JNDI name.
   */
  private void setDataSource(String jndi) throws SQLException, NamingException {
    // get data source
    InitialContext ic = new InitialContext();
    DataSource dataSorce = (DataSource) ic.lookup(jndi);
    // Wraps the DataSource found under the JNDI name so that closeDataSource can later release it
    // through close.
    dataSource = new DbDataSource(dataSorce);
  }

  private void shutdown() {
    closeDataSource();
    logger.info("Oracle Spatial NDM CH Engine shutdown!");
  }

  /**
   * Public entry point for teardown; it closes the data source and logs twice.
   */
  public void destroy() {
    shutdown();
    logger.info("Oracle Spatial NDM CH Engine destroyed!");
  }

  /**
   * Close the data source.
   */
  private void closeDataSource() {
    // Any exception while closing is logged rather than thrown, so destroy always runs to its
    // final log line.
    try {
      dataSource.close();

    } catch (Exception e) {
      logger.error(e);
    }
  }

  /*-----------------------------------------------*/
  /* NDM Analysis methods with graph json response */
  /*-----------------------------------------------*/
  public String shortestPathCH(PointOnNet[] startPoints, PointOnNet[] endPoints)
      throws NetworkAnalysisException, IOException, NetworkAccessException {
    long startTime = System.currentTimeMillis();
    SubPath subPath;
    subPath = chAnalyst.shortestPath(startPoints, endPoints, Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy shortest path takes "
        + (endTime - startTime) + "ms.");
    // When the analyst returns null, the caller gets null instead of a JSON string.
    String result = null;
    if (subPath != null) {
      result = subPathToJsonString(subPath);
    }

    return result;
  }

  public String spatialShortestPathCH(PointOnNet[] startPoints,
      PointOnNet[] endPoints, boolean geometryOnly)
      throws NetworkAnalysisException, IOException, NetworkAccessException {
    long startTime = System.currentTimeMillis();
    SpatialSubPath subPath;
    subPath = chAnalyst.spatialShortestPath(startPoints, endPoints,
        Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy shortest path takes "
        + (endTime - startTime) + "ms.");
    // Starts empty, not null, so GeoJSON can be appended. With geometryOnly set, only the GeoJSON
    // text is returned. If there is neither a path nor a geometry, the result is the empty string.
    // Without geometryOnly, the JSON object already carries the geometry as its "geometry" field.
    String result = "";
    if (subPath != null) {
      if (!geometryOnly) {
        result = subPathToJsonString(subPath);
      }
    }
    // The geometry is read only when a path exists; otherwise it stays null and the result stays
    // empty.
    JGeometry geometry = subPath != null ? subPath.getGeometry() : null;
    if (geometryOnly && geometry != null) {
      result = result + geometry.toGeoJson();
    }
    return result;
  }

  public String shortestPathCHCost(PointOnNet[] startPoints,
      PointOnNet[] endPoints) throws NetworkAnalysisException, IOException,
      NetworkAccessException {
    long startTime = System.currentTimeMillis();
    double cost;
    // Only the cost is computed, with no link list, and costToJsonString wraps it as {"cost":
    // value}.
    cost = chAnalyst.shortestPathCost(startPoints, endPoints, Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy shortest path cost takes "
        + (endTime - startTime) + "ms.");
    return costToJsonString(cost);
  }

  public String alternativePaths(PointOnNet[] startPoints,
      PointOnNet[] endPoints, int k, double constraint, double thetaCost)
      throws NetworkAnalysisException, IOException, NetworkAccessException {
    long startTime = System.currentTimeMillis();
    // k, constraint and thetaCost are passed to the analyst unchanged; this method does not check
    // them.
    SubPath[] subPaths = chAnalyst.alternativePaths(startPoints, endPoints, k,
        constraint, thetaCost, Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy alternative paths takes "
        + (endTime - startTime) + "ms.");
    return subPathsToJsonString(subPaths);
  }

  public String spatialAlternativePaths(PointOnNet[] startPoints,
      PointOnNet[] endPoints, int k, double constraint, double thetaCost,
      boolean geometryOnly) throws NetworkAnalysisException, IOException,
      NetworkAccessException {
    long startTime = System.currentTimeMillis();
    SpatialSubPath[] subPaths;
    subPaths = chAnalyst.spatialAlternativePaths(startPoints, endPoints, k,
        constraint, thetaCost, Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy alternative paths takes "
        + (endTime - startTime) + "ms.");
    // In geometry-only mode each path adds one "geometry" field to the same object, so two paths
    // give {"geometry":"...","geometry":"..."}.
    if (geometryOnly) {
      JGeometry[] geometries = new JGeometry[subPaths.length];
      for (int i = 0; i < geometries.length; i++) {
        geometries[i] = subPaths[i].getGeometry();
      }
      return geometriesToJsonString(geometries);
    } else {
      return subPathsToJsonString(subPaths);
    }
  }

  public String tsp(PointOnNet[][] destinations)
      throws NetworkAnalysisException, IOException, NetworkAccessException {
    long startTime = System.currentTimeMillis();
    TspTour tour;
    // The CLOSED flag is passed to the analyst for every call, so the caller cannot choose another
    // tour type.
    tour = chAnalyst.tsp(destinations, NetworkAnalyst.TspTourFlag.CLOSED,
        Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy tsp takes " + (endTime - startTime)
        + "ms.");
    return tspResultToJsonString(tour);
  }

  public String spatialTsp(PointOnNet[][] destinations)
      throws NetworkAnalysisException, IOException, NetworkAccessException {
    long startTime = System.currentTimeMillis();
    TspTour tour;
    tour = chAnalyst.spatialTsp(destinations, NetworkAnalyst.TspTourFlag.CLOSED,
        Direction.FORWARD);
    long endTime = System.currentTimeMillis();
    logger.info("Contraction Hierarchy spatial tsp takes "
        + (endTime - startTime) + "ms.");
    return tspResultToJsonString(tour);
  }

  public String shortestPathDijkstra(PointOnNet[] startPoints,
      PointOnNet[] endPoints) throws NetworkAnalysisException, IOException,
      NetworkAccessException {
    long startTime = System.currentTimeMillis();
    // The result goes to JSON without the null check that shortestPathCH makes.
    SubPath subPath = dijkstraAnalyst.shortestPath(startPoints, endPoints,
        Direction.FORWARD);

    long endTime = System.currentTimeMillis();
    logger.info("Dijkstra Hierarchy shortest path takes "
        + (endTime - startTime) + "ms.");
    return subPathToJsonString(subPath);
  }

  public String shortestPathBiDijkstra(PointOnNet[] startPoints,
      PointOnNet[] endPoints) throws NetworkAnalysisException, IOException,
      NetworkAccessException {
    long startTime = System.currentTimeMillis();
    SubPath subPath = biDijkstraAnalyst.shortestPath(startPoints, endPoints,
        Direction.FORWARD);

    long endTime = System.currentTimeMillis();
    logger.info("Bidirectional Dijkstra shortest path takes "
        + (endTime - startTime) + "ms.");

    return subPathToJsonString(subPath);
  }

  /*--------------*/
  /* JSON helpers */
  /*--------------*/

  private void addPathToJson(JsonGenerator jsonGen, Path path)
      throws IOException {
    // pathDepth is used as the link count: the loop writes exactly getDepth link ids into "links".
    jsonGen.writeNumberField("pathCost", path.getCost());
    jsonGen.writeNumberField("pathDepth", path.getDepth());
    jsonGen.writeFieldName("links");
    jsonGen.writeStartArray();
    for (int j = 0; j < path.getDepth(); j++) {
      jsonGen.writeNumber(path.getLinkId(j));
    }
    jsonGen.writeEndArray();
  }

  private void addSubPathToJson(JsonGenerator jsonGen, SubPath subPath)
      throws IOException {
    // Writes fields into an object the caller has already opened; none of the add*ToJson methods
    // start or end objects themselves.
    jsonGen.writeNumberField("subPathCost", subPath.getCost());
    jsonGen.writeNumberField("startIndex", subPath.getStartIndex());
    jsonGen.writeNumberField("startPercentage", subPath.getStartPercentage());
    jsonGen.writeNumberField("endIndex", subPath.getEndIndex());
    jsonGen.writeNumberField("endPercentage", subPath.getEndPercentage());
    addPathToJson(jsonGen, subPath.getReferencePath());
    // Only a SpatialSubPath carries geometry, and the GeoJSON is written as a quoted string value,
    // not as a nested JSON object.
    if (subPath instanceof SpatialSubPath) {
      JGeometry geometry = ((SpatialSubPath) subPath).getGeometry();
      if (geometry != null) {
        jsonGen.writeStringField("geometry", geometry.toGeoJson());
      }
    }
  }

  private void addSubPathsToJson(JsonGenerator jsonGen, SubPath[] subPaths)
      throws IOException {
    // Every subpath's fields go into the same object after numPaths, so with two paths keys such
    // as subPathCost and links appear twice, in path order.
    jsonGen.writeNumberField("numPaths", subPaths.length);
    for (int i = 0; i < subPaths.length; i++) {
      addSubPathToJson(jsonGen, subPaths[i]);
    }
  }

  private void addGeometriesToJson(JsonGenerator jsonGen,
      JGeometry[] geometries) throws IOException {
    // Each element goes through addGeometryToJson, which writes the field name "geometry", so the
    // key repeats once per geometry.
    for (int i = 0; i < geometries.length; i++) {
      addGeometryToJson(jsonGen, geometries[i]);
    }
  }

  private void addGeometryToJson(JsonGenerator jsonGen, JGeometry geometry)
      throws IOException {
    jsonGen.writeStringField("geometry", geometry.toGeoJson());
  }

  /**
   * Every *ToJsonString helper follows the same steps: new generator, start object, add fields,
   * end object, close, then read the writer.
   */
  private String subPathToJsonString(SubPath subPath) throws IOException {
    JsonFactory jsonFac = new JsonFactory();
    StringWriter output = new StringWriter();
    JsonGenerator jsonGen = jsonFac.createGenerator(output);
    jsonGen.writeStartObject();
    addSubPathToJson(jsonGen, subPath);
    jsonGen.writeEndObject();
    // The generator is closed before the writer is read, so toString returns the finished object.
    jsonGen.close();
    return output.toString();
  }

  private String geometriesToJsonString(JGeometry[] geometries)
      throws IOException {
    JsonFactory jsonFac = new JsonFactory();
    StringWriter output = new StringWriter();
    JsonGenerator jsonGen = jsonFac.createGenerator(output);
    jsonGen.writeStartObject();
    addGeometriesToJson(jsonGen, geometries);
    jsonGen.writeEndObject();
    jsonGen.close();
    return output.toString();
  }

  private String subPathsToJsonString(SubPath[] subPaths) throws IOException {
    JsonFactory jsonFac = new JsonFactory();
    StringWriter output = new StringWriter();
    JsonGenerator jsonGen = jsonFac.createGenerator(output);
    jsonGen.writeStartObject();
    addSubPathsToJson(jsonGen, subPaths);
    jsonGen.writeEndObject();
    jsonGen.close();
    return output.toString();
  }

  private String tspResultToJsonString(TspTour tspResult) throws IOException {
    JsonFactory jsonFac = new JsonFactory();
    StringWriter output = new StringWriter();
    JsonGenerator jsonGen = jsonFac.createGenerator(output);
    jsonGen.writeStartObject();
    // The tour's visit order comes first as "tspOrder", followed by numPaths and the fields of
    // each leg, all in one object.
    addTspOrderToJson(jsonGen, tspResult.getOrder());
    addSubPathsToJson(jsonGen, tspResult.getPaths());
    jsonGen.writeEndObject();
    jsonGen.close();
    return output.toString();
  }

  private void addTspOrderToJson(JsonGenerator jsonGen, int[] order)
      throws IOException {
    // Writes the tour order as a JSON array of integers, in the order the analyst returned them.
    jsonGen.writeFieldName("tspOrder");
    jsonGen.writeStartArray();
    for (int i = 0; i < order.length; i++) {
      jsonGen.writeNumber(order[i]);
    }
    jsonGen.writeEndArray();
  }

  private String costToJsonString(double cost) throws IOException {
    JsonFactory jsonFac = new JsonFactory();
    StringWriter output = new StringWriter();
    JsonGenerator jsonGen = jsonFac.createGenerator(output);
    jsonGen.writeStartObject();
    jsonGen.writeNumberField("cost", cost);
    jsonGen.writeEndObject();
    jsonGen.close();
    return output.toString();
  }
}
