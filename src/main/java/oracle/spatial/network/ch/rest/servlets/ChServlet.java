package oracle.spatial.network.ch.rest.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.resources.Analysis;
import oracle.spatial.network.ch.rest.resources.Configuration;
import oracle.spatial.network.ch.rest.utls.Util;

/**
 * Servlet implementation class ChServlet
 */

public class ChServlet extends HttpServlet {
  private final static long serialVersionUID = 1L;

  /**
   * @see HttpServlet#HttpServlet()
   */
  public ChServlet() {
  }

  public void init() throws ServletException {
    discoverContainer(getServletContext().getServerInfo());
  }

  public void destroy() {
  }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
   *          response)
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
   *      response)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Grab the path info from the request
    String pathInfo = request.getPathInfo();

    // If there is no path information return 404
    if (pathInfo == null) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Initialize our variables
    String responseString = null;
    String json_request = DataValidator.sanitize(request.getParameter("json_request"), true);
    BufferedReader bufferedReader = null;
    StringBuilder builder = new StringBuilder();
    String line = null;

    // If the JSON request is posted in the request content stream. A form post has already been
    // read for its json_request parameter, and a container may refuse to read its body again.
    if (json_request == null) {
      bufferedReader = request.getReader();
      while ((line = bufferedReader.readLine()) != null) {
        builder.append(line);
      }
    }

    // If the request is in XML format return 415
    String contentType = request.getContentType();
    if (contentType != null && contentType.contains("application/json")) {
      json_request = builder.toString();
    } else if (contentType != null && contentType.contains("application/xml")) {
      response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      return;
    }

    // Build the host string
    String host = request.getLocalName() + ":" + request.getLocalPort();

    String scheme = request.isSecure()? "https":"http";

    // Run the network analysis or configuration calls, or return a 404
    String accept = null;

    switch (pathInfo) {
      case "/analysis":
        try {
          responseString = this.getAnalysis(json_request);
        } catch (Exception e) {
          e.printStackTrace();
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          return;
        }
        accept = "application/json";
        this.process(request, response, responseString, accept);
        break;
      case "/configuration":
        accept = "application/json";
        responseString = this.getConfigured(json_request);
        this.process(request, response, responseString, accept);
        break;
      case "/configuration/networks":
        accept = contentType;
        responseString = this.getAvailable(contentType);
        this.process(request, response, responseString, accept);
        break;
      case "/analysis/point":
        accept = contentType;
        String chName = request.getParameter("chName");
        String id = request.getParameter("id");
        String percentage = request.getParameter("percentage");
        chName = DataValidator.sanitize(chName, true);
        id = DataValidator.sanitize(id, true);
        percentage = DataValidator.sanitize(percentage, true);
        responseString = this.getPointOnNetGeometry(chName, id, percentage);
        this.process(request, response, responseString, accept);
        break;
      case "/analysis/networkbuffer":
    	System.out.println("POST request for network buffer creatation in db");
        this.processNetworkBufferRequest(request, response);
        break;
      case "/configuration/threadpool":
      	String chNameCfg = request.getParameter("chName");
        String numThreadCfg = request.getParameter("numThread");
        String groupSizeCfg = request.getParameter("groupSize");
        chNameCfg = DataValidator.sanitize(chNameCfg, true);
        numThreadCfg = DataValidator.sanitize(numThreadCfg, true);
        groupSizeCfg = DataValidator.sanitize(groupSizeCfg, true);
        try {
			this.setThreadpool(chNameCfg, numThreadCfg, groupSizeCfg, response);
		} catch (IOException e) {
			e.printStackTrace();
			response.setStatus(500);
		}
      	break;        
      default:
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }
  
  /****************************************************************************************
   * processNetworkBufferRequest
   * 
   * @param 
   *        request : chName, costIndex, bufferName, bufferCenters, cost, direction, overwrite
   *        chName:name of ch network
   *        costIndex:string name of cost index
   *        bufferName:which buff name will be used in db to create network buffer
   *        bufferCenter:node list or location list as a buffer center
   *        cost:network buffer cost
   *        direction:wich direction network buffer will be considered
   *        overwrite:wheter should be overwrite or not
   * 
   * @param response
   *        specifies any error information or return value
   * @throws ServletException
   * @throws IOException
   ****************************************************************************************/  
  private void processNetworkBufferRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	  String chName = request.getParameter("chName");
	  String costIndex = request.getParameter("costIndex");
	  String bufferName = request.getParameter("bufferName");
	  String[] bufferCenters = request.getParameterValues("bufferCenter");
	  String cost = request.getParameter("cost");
	  String direction = request.getParameter("direction");
	  String overwrite = request.getParameter("overwrite");
    
      chName = DataValidator.sanitize(chName, true);
      costIndex = DataValidator.sanitize(costIndex, true);
      bufferName = DataValidator.sanitize(bufferName, true);
      if(bufferCenters!=null && bufferCenters.length>0)
    	 for(int i=0; i<bufferCenters.length; i++)
    		bufferCenters[i] = DataValidator.sanitize(bufferCenters[i], true);
      
      cost = DataValidator.sanitize(cost, true);
      direction = DataValidator.sanitize(direction, true);
      overwrite = DataValidator.sanitize(overwrite, true);
      
  	  try {
		  Configuration.createNetworkBuffer(chName, costIndex, bufferName, bufferCenters, cost, direction, overwrite);
		  System.out.println("\n201 Created\n");
		  response.setStatus(HttpServletResponse.SC_CREATED);
	  } catch (Exception e) {
		  System.out.println("\n400 Bad Request\n");
		  response.sendError(400, e.getMessage());
	  }	  
  }

  /**
   * Writes the response to be consumed by the client
   * 
   * @param request
   *          the client request
   * @param response
   *          specifies any error information or return value
   * @param responseString
   *          the response string representation of the spatial entity
   * @param accept
   *          the response media type, by default it is application/json
   * @throws ServletException
   * @throws IOException
   */

  private void process(HttpServletRequest request, HttpServletResponse response, String responseString, String accept)
      throws ServletException, IOException {

    if (accept == null) {
      accept = "application/json; charset=UTF-8";
    }

    response.setContentType(accept);
    try {
      response.setCharacterEncoding("UTF-8");
    } catch (Exception e) {
      // ignore
    }

    PrintWriter writer = response.getWriter();
    try {
      writer.println(responseString);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    } finally {
      writer.close();
    }

  }

  /**
   * Chooses application/json when a content type is given, otherwise
   * application/xml
   * 
   * @param contentType
   *          the request content type
   * @param accept
   *          the requested response media type
   * @return the matched media type
   */
  private String matchContentType(String contentType, String accept) {
    String type = "application/xml";
    if (contentType != null && contentType.length() != 0) {
      type = "application/json";
    }
    return type;
  }

  /**
   * Retrieves the geometry of a point on network given by id and percentage
   * 
   * @param chName
   *          the name of the ch network
   * @param id
   *          the node or link id
   * @param percentage
   *          the percentage along the link
   * 
   * @return the network json to display on the map viewer
   */
  private String getPointOnNetGeometry(String chName, String id, String percentage) {
    return Analysis.getGeometryFromPointOnNet(chName, id, percentage);
  }

  /**
   * Retrieves the set of available networks
   * 
   * @param responseType
   *          response media type
   * 
   * @return the set of available networks
   */
  private String getAvailable(String responseType) {
    return Util.toJson(Configuration.getAvailableNetworksResponse());
  }

  /**
   * Performs a network analysis
   * 
   * @param json_request
   *          specifies any constraints to apply to the network analysis
   * @return the network analysis results
   * @throws Exception
   */
  private String getAnalysis(String json_request) throws Exception {
    return Util.networkAnalysisResponseToJson(Analysis.analysis(json_request));
  }

  /**
   * Configures the analysis engine based on a configuration request string
   * 
   * @param json_request
   *          specifies the configuration of the analysis engine
   * @return the configuration results
   */
  private String getConfigured(String json_request) {
    return Util.toJson(Configuration.configure(json_request));
  }
  
  /**
   * Sets the analyst thread pool of a ch network; negative values fall back
   * to the defaults
   */
  private void setThreadpool(String chName, String numThread, String groupSize, HttpServletResponse response) throws IOException {
	  final int DEFAULTTHREAD = 1;
	  final int DEAFULTGROUPSIZE = 1000;
	  int numThreadVal;
	  int groupSizeVal;
	  
	  try {
		  numThreadVal = Integer.parseInt(numThread);
		  groupSizeVal = Integer.parseInt(groupSize);
		  if(numThreadVal <0)
			  numThreadVal = DEFAULTTHREAD;
		  if(groupSizeVal <0)
			  groupSizeVal = DEAFULTGROUPSIZE;  
	  } catch (Exception e) {
		  e.printStackTrace();		  
		  response.sendError(400);
		  return;
	  }
	  
	  String result = Configuration.setAnalystThreadPool(chName, numThreadVal, groupSizeVal);
	  
	  if(result == "ok")
		  response.setStatus(HttpServletResponse.SC_ACCEPTED);
	  else
		  response.sendError(400, DataValidator.sanitize(result, true));
	  return;
  }
  
  /**
   * Determines the actual servlet container implementation and stores it in
   * AnalysisEngine.container (WLS, TOMCAT or JETTY)
   */
  private void discoverContainer(String serverInfo) {

    AnalysisEngine.container = AnalysisEngine.Container.WLS;

    if (serverInfo == null) {
      System.out.println("Couldn't determine continer implementation. Use WLS by default.");
      return;
    } else {
      System.out.println("Container is: " + serverInfo);
    }

    if (serverInfo.contains("Tomcat")) {
      AnalysisEngine.container = AnalysisEngine.Container.TOMCAT;
    } else {
      if (serverInfo.contains("jetty")) {
        AnalysisEngine.container = AnalysisEngine.Container.JETTY;
      }
    }

  }

}
