/*
 * Serves the /configuration REST resource for contraction hierarchies networks. A POST with a
 * json_request form field is parsed and routed to one of three actions: a metadata query, a
 * network build or a network load. GET /networks lists built networks, and POST /threadpool stops,
 * resizes and restarts the thread pool. The logic sits in public static methods, and the endpoint
 * methods only wrap their results into responses. Most failures come back as messages inside the
 * response objects rather than HTTP error codes; the thread pool endpoint is the exception and
 * answers 400. createNetworkBuffer validates string parameters, runs a network buffer analysis on
 * a flat analyst and writes the result to database tables.
 */
package oracle.spatial.network.ch.rest.resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.DbConcaveHullGenerator;
import oracle.spatial.network.ch.analysis.FlatNetworkAnalyst;
import oracle.spatial.network.ch.analysis.NetworkBuffer;
import oracle.spatial.network.ch.analysis.ThreadPoolManager;
import oracle.spatial.network.ch.io.NdmDao;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.models.Metadata;
import oracle.spatial.network.ch.rest.models.NetworkConfigurationRequest;
import oracle.spatial.network.ch.rest.models.NetworkConfigurationResponse;
import oracle.spatial.network.ch.rest.models.metadata.AvailableNetworksResponse;
import oracle.spatial.network.ch.rest.models.metadata.CreateNetworkRequest;
import oracle.spatial.network.ch.rest.models.metadata.CreateNetworkResponse;
import oracle.spatial.network.ch.rest.models.metadata.LoadNetworkRequest;
import oracle.spatial.network.ch.rest.models.metadata.LoadNetworkResponse;
import oracle.spatial.network.ch.rest.models.metadata.MetadataRequest;
import oracle.spatial.network.ch.rest.models.metadata.MetadataResponse;
import oracle.spatial.network.ch.rest.utls.Util;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.util.Logger;

@Path("/configuration")
public class Configuration {
  private static final Logger logger = Logger.getLogger(Configuration.class.getName());
  /**
   * Passed as the second argument of AnalysisEngine.getDataSource when createNetworkBuffer looks
   * up the datasource.
   */
  private static final boolean cacheDs = true;
  private static NdmDao dao;
  @POST
  public Response configurationPost(@FormParam(value = "json_request") String jsonRequest) throws Exception {
    String response = null;
    NetworkConfigurationResponse networkConfResponse = configure(jsonRequest);
    try {
      response = Util.toJson(networkConfResponse);
    } finally {
    }
    return Response.ok(response, MediaType.APPLICATION_JSON).build();
  }

  /**
   * Only one action runs per request, in the fixed precedence metadata, then create, then load. A
   * request that carries both a metadata and a create request only gets the metadata answer. If
   * none of the three is present, the response is returned with nothing set and no error.
   */
  public static NetworkConfigurationResponse configure(String jsonRequest) {
    NetworkConfigurationResponse networkConfigurationResponse = new NetworkConfigurationResponse();
    NetworkConfigurationRequest request = Util.parseConfRequest(jsonRequest);
    if (request == null) {
      networkConfigurationResponse.setError("Invalid input request.");
      return networkConfigurationResponse;
    }
    MetadataRequest metadataRequest = request.getMetadataRequest();
    CreateNetworkRequest createNetworkRequest = request.getCreateNetworkRequest();
    LoadNetworkRequest loadNetworkRequest = request.getLoadNetworkRequest();
    if (metadataRequest != null)
      networkConfigurationResponse.setMetadataResponse(queryInfo(metadataRequest));
    else if (createNetworkRequest != null)
      networkConfigurationResponse.setCreateNetworkResponse(createNetwork(createNetworkRequest));
    else if (loadNetworkRequest != null)
      networkConfigurationResponse.setLoadNetworkResponse(loadNetwork(loadNetworkRequest));
    return networkConfigurationResponse;
  }

  /**
   * The load call is given null as its second argument. The reply text says the load is in
   * progress, so a successful return does not mean the network is ready. Only
   * FileNotFoundException is turned into a message; other exceptions propagate.
   */
  private static LoadNetworkResponse loadNetwork(LoadNetworkRequest loadNetworkRequest) {
    LoadNetworkResponse loadNetworkResponse = new LoadNetworkResponse();
    try {
      AnalysisEngine.loadContractionNetwork(loadNetworkRequest.getChName(), null, loadNetworkRequest.isConsiderTurnRestrictions(), loadNetworkRequest.isUsePartition());
      loadNetworkResponse.setResponse("Contraction hierarchies network model is being loaded.");
    } catch (FileNotFoundException fnf) {
      fnf.printStackTrace();
      // The user-supplied name is sanitized before it is echoed back in the response text.
      String msg = DataValidator.sanitize(loadNetworkRequest.getChName(), true);
      loadNetworkResponse.setResponse("Contraction hierarchies network " + msg + " not found.");
    }
    return loadNetworkResponse;
  }

  /**
   * The name is validated first, before buildContractionHierarchy can receive it. Both link and
   * node geometry processing follow the single processGeometry flag, so one cannot be enabled
   * without the other.
   */
  private static CreateNetworkResponse createNetwork(CreateNetworkRequest createNetworkRequest) {
    CreateNetworkResponse createNetworkResponse = new CreateNetworkResponse();
    try {
      if (!isValidChName(createNetworkRequest.getChName()))
        throw new IllegalArgumentException();
      boolean linkGeo = false;
      boolean nodeGeo = false;
      if (createNetworkRequest.isProcessGeometry()) {
        linkGeo = true;
        nodeGeo = true;
      }
      AnalysisEngine.buildContractionHierarchy(createNetworkRequest.getChName(), 
              createNetworkRequest.getNetworkName(), createNetworkRequest.getLinkCostColumns(), 
              createNetworkRequest.getCostUnits(), createNetworkRequest.getCostScaleFactors(), createNetworkRequest.isProcessTurnRestrictions(), 
              linkGeo, nodeGeo, createNetworkRequest.getJndiName(), createNetworkRequest.getDbUrl(), 
              createNetworkRequest.getDbUser(), createNetworkRequest.getDbPassword(), createNetworkRequest.getBooleanLinkUserDataColumns(), 
              createNetworkRequest.getByteLinkUserDataColumns(), createNetworkRequest.getFloatLinkUserDataColumns(), 
              createNetworkRequest.getIntLinkUserDataColumns(), createNetworkRequest.getShortLinkUserDataColumns(),
              createNetworkRequest.getStringLinkUserDataColumns(), createNetworkRequest.isUsePartition());
      createNetworkResponse.setResponse("Conrtaction hierarchies network model is being built.");
    } catch (IllegalArgumentException ia) {
      ia.printStackTrace();
      createNetworkResponse.setResponse("Invalid chName. Allow only letters and digits in chName.");
    } catch (IOException io) {
      io.printStackTrace();
      createNetworkResponse.setResponse("Unable to create contraction hierarchies network.");
    }
    return createNetworkResponse;
  }

  /**
   * Null or empty names fail. Each character must pass Character.isLetterOrDigit, which also
   * accepts non-ASCII letters and digits: "roads2024" passes, while "road_net" and "road net"
   * fail.
   */
  private static boolean isValidChName(String chName) {
    if (chName == null || chName.length() == 0)
      return false;
    for (int i = 0; i < chName.length(); i++) {
      if (!Character.isLetterOrDigit(chName.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static MetadataResponse queryInfo(MetadataRequest metadataRequest) {
    Metadata metadata = AnalysisEngine.getMetadata(metadataRequest.getChName());
    return buildMetadataResponse(metadata);
  }
  
  /**
   * A null metadata yields an error-only response. Otherwise the stored settings are copied field
   * by field, and a failure while fetching the analyst is swallowed so the metadata still comes
   * back.
   */
  private static MetadataResponse buildMetadataResponse(Metadata metadata) {
    MetadataResponse info = new MetadataResponse();
    if (metadata == null) {
      info.setError("Contraction hierarchies network not found.");
      return info;
    }
    info.setChName(metadata.getChName());
    info.setNetworkName(metadata.getNetwork());
    info.setNetworkVersion(metadata.getDataSourceVersion());
    info.setJndiName(metadata.getJndiName());
    info.setProcessNodeGeometries(metadata.isProcessNodeGeometries());
    info.setProcessLinkGeometries(metadata.isProcessLinkGeometries());
    info.setProcessTurnRestrictions(metadata.isProcessTurnRestrictions());
    info.setCostUnits(metadata.getCostUnits());
    info.setLinkCostColumns(metadata.getLinkCostColumns());
    info.setCostScaleFactors(metadata.getCostScaleFactors());
    info.setBooleanLinkUserDataColumns(metadata.getBooleanLinkUserDataColumns());
    info.setByteLinkUserDataColumns(metadata.getByteLinkUserDataColumns());
    info.setFloatLinkUserDataColumns(metadata.getFloatLinkUserDataColumns());
    info.setIntLinkUserDataColumns(metadata.getIntLinkUserDataColumns());
    info.setShortLinkUserDataColumns(metadata.getShortLinkUserDataColumns());
    info.setStringLinkUserDataColumns(metadata.getStringLinkUserDataColumns());
    ContractionHierarchyNetworkAnalyst analyst = null;
    try {
      analyst = AnalysisEngine.getAnalyst(metadata.getChName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Thread count and group size are reported only when an analyst exists and the thread pool is
    // running; otherwise those fields are left unset.
    if (analyst != null && ThreadPoolManager.getInstance().isThreadPoolStarted()) {
      info.setNumThread(ThreadPoolManager.getInstance().getNumberOfThreads());
      info.setGroupSize(analyst.getGroupSize());
    }
    return info;
  }
  
  @Path("/networks")
  @GET
  public Response getAvailablesInfo() {
    return Response.ok(getAvailableNetworksResponse(), MediaType.APPLICATION_JSON).build();
  }
  
  /**
   * Built from AnalysisEngine.getExistedFiles, so the list reflects networks that have already
   * been built.
   */
  public static AvailableNetworksResponse getAvailableNetworksResponse() {
    AvailableNetworksResponse availableNetworksResponse = new AvailableNetworksResponse();
    availableNetworksResponse.setNetworksFromBuiltNetworks(AnalysisEngine.getExistedFiles());
    return availableNetworksResponse;
  }
  
  //Configure thread pool
  @Path("/threadpool")
  @POST
  public Response threadpool(@FormParam(value = "chName") String analystName, @FormParam(value = "numThread") int numThread,
      @FormParam(value = "groupSize") int groupSize) {
    // Only negative values are replaced, numThread by 1 and groupSize by 1000. Zero passes through
    // unchanged.
    if (numThread < 0)
      numThread = 1;
    if (groupSize < 0)
      groupSize = 1000;
    String msg = setAnalystThreadPool(analystName, numThread, groupSize);
    // On success setAnalystThreadPool returns the literal "ok" held in its msg variable, and this
    // identity comparison matches that same literal. Error strings are built by concatenation, so
    // they never compare equal.
    if (msg == "ok") {
      return Response.accepted().build();
    } else {
      // Error texts can contain the caller's chName, so they are sanitized before going into the
      // 400 body.
      msg = DataValidator.sanitize(msg, true);
      return Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
    }
  }
  
  //Configure thread pool
  public static String setAnalystThreadPool(String analystName, int numThread, int groupSize) {
    String msg = "ok";
    if (analystName == null || analystName.length() == 0)
      return "Invalid Contraction Hierarchies Name " + analystName + ".";
    ContractionHierarchyNetworkAnalyst analyst = null;
    try {
      analyst = AnalysisEngine.getAnalyst(analystName);
    } catch (Exception e) {
      e.printStackTrace();
      return "Contraction Hierarchies Network " + analystName + " Not Available.";
    }
    if (analyst == null)
      return "Contraction Hierarchies Network " + analystName + " Not Available.";
    if (ThreadPoolManager.getInstance().isThreadPoolStarted())
      ThreadPoolManager.getInstance().shutdownThreadPool();
    ThreadPoolManager.getInstance().setNumberOfThreads(numThread);
    AnalysisEngine.setGroupSize(analystName, groupSize);
    ThreadPoolManager.getInstance().startThreadPool();
    return msg;
  }
  
  /**
   * Checks run in a fixed order, and each failure throws IllegalArgumentException with a message
   * naming the bad parameter. costIndex defaults to 0 when blank. cost is required and must parse
   * as a double. direction defaults to FORWARD and must exactly match "FORWARD" or "BACKWARD",
   * case sensitive.
   */
  public static void createNetworkBuffer(String chName, String costIndexStr, String bufferName, String[] bufferCenterStr, 
      String cost, String direction, String dropExisting) throws Exception {
    if (chName == null || chName.length() == 0)
      throw new IllegalArgumentException("Parameter chName is empty");
    if (bufferName == null || bufferName.length() == 0)
      throw new IllegalArgumentException("Parameter bufferName is empty");
    int costIndex = 0;
    if (costIndexStr != null && costIndexStr.length() > 0) {
      try {
        costIndex = Integer.parseInt(costIndexStr);
      } catch (NumberFormatException t) {
        t.printStackTrace();
        throw new IllegalArgumentException("Parameter costIndex is invalid");
      }
    }
    double costInDouble = 0;
    if (cost == null || cost.length() <= 0) 
      throw new IllegalArgumentException("Parameter cost is empty");
    try {
      costInDouble = Double.parseDouble(cost);
    } catch (NumberFormatException t) {
      t.printStackTrace();
      throw new IllegalArgumentException("Parameter cost is invalid");
    }
    Direction dir = Direction.FORWARD;
    if (direction != null && direction.length() > 0) {
      if (direction.equals("BACKWARD"))
        dir = Direction.BACKWARD;
      else if (direction.equals("FORWARD"))
        dir = Direction.FORWARD;
      else
        throw new IllegalArgumentException("Value of parameter direction should be FORWARD or BACKWARD");
    }
    boolean drop = false;
    // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1" leave drop
    // false.
    if (dropExisting != null && dropExisting.length() > 0)
      drop = Boolean.parseBoolean(dropExisting);
    // Parsed after the scalar checks; any malformed entry makes the whole array null, which is
    // reported as an invalid bufferCenter.
    PointOnNet[] centerPoints = parsePointOnNetStrs(bufferCenterStr);
    if (centerPoints == null)
      throw new IllegalArgumentException("Parameter bufferCenter is invalid");
    DbDataSource dbDataSource = null;
    // Any failure here, including a null metadata for an unknown chName, is reported as a missing
    // datasource.
    try {
      Metadata metadata = AnalysisEngine.getMetadata(chName);
      String jndi = metadata.getJndiName();
      dbDataSource = AnalysisEngine.getDataSource(jndi, cacheDs);
    } catch(Exception e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Contraction Hierarchy " + chName + " DB datasource does not exist");
    }
    FlatNetworkAnalyst analyst = AnalysisEngine.getFlatAnalyst(chName, costIndex);
    if (analyst == null)
      throw new IllegalArgumentException(chName + "(costIndex=" + costIndex + ") does not exist");
    NdmDao dao = createNdmDao(chName, costIndex, dbDataSource);
    DbConcaveHullGenerator hullGenerator = new DbConcaveHullGenerator(dbDataSource, true);
    long t = System.currentTimeMillis();
    // The buffer is computed before dao.open, so the database connection is held only while the
    // tables are dropped and written. The finally block closes it even if either step throws.
    NetworkBuffer networkbuffer = analyst.networkBuffer(centerPoints, costInDouble, dir);
    logger.info("Network buffer analysis takes " + (System.currentTimeMillis() - t) + "ms");
    dao.open();
    try {
      // With drop true, the existing tables for bufferName are removed before the write.
      if (drop) {
        t = System.currentTimeMillis();
        dao.dropNetworkBufferTables(bufferName);
        logger.info("Drop of network buffer tables takes " + (System.currentTimeMillis() - t) + "ms");
      }
      t = System.currentTimeMillis();
      dao.writeNetworkBuffer(networkbuffer, bufferName);
      logger.info("Write of network buffer takes " + (System.currentTimeMillis() - t) + "ms");
    } finally {
      dao.close();
    }
  }
  
  /**
   * Node cost columns are passed as null. Network name, table owner, link cost columns and cost
   * units all come from the stored metadata for chName.
   */
  private static NdmDao createNdmDao(String chName, int partitionIndex, DbDataSource dbDataSource) throws NetworkAccessException {
    Metadata metadata = AnalysisEngine.getMetadata(chName);
    String network = metadata.getNetwork();
    String tableOwner = metadata.getDbUser();
    String[] nodeCostColumns = null;
    String[] linkCostColumns = metadata.getLinkCostColumns();
    String[] costUnits = metadata.getCostUnits();
    return new NdmDao(dbDataSource, network, tableOwner, nodeCostColumns, 
        linkCostColumns, costUnits);
  }
  
  private static PointOnNet[] parsePointOnNetStrs(String[] pointOnNetStrs) {
    if (pointOnNetStrs == null || pointOnNetStrs.length == 0)
      return null;
    PointOnNet[] pointOnNets = null;
    try {
      pointOnNets = new PointOnNet[pointOnNetStrs.length];
      for (int i = 0; i < pointOnNets.length; i++) {
        String str = pointOnNetStrs[i];
        if (str.indexOf('@') >= 0)
          pointOnNets[i] = parseLinkIdPercentage(str);
        else
          pointOnNets[i] = parseNodeId(str);
      }
      return pointOnNets;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  private static PointOnNet parseNodeId(String pointString) {
    Long nodeID = Long.parseLong(pointString);
    return new PointOnNet(nodeID.longValue());
  }
  
  private static PointOnNet parseLinkIdPercentage(String pointString) {
    int index = pointString.indexOf('@');
    String linkIDString = pointString.substring(0, index);
    String pctString = pointString.substring(index + 1);
    long linkID = Long.parseLong(linkIDString);
    double percentage = Double.parseDouble(pctString);
    return new PointOnNet(linkID, (float)percentage);
  }
}
