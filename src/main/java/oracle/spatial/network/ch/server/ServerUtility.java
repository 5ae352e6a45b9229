/*
 * Turns HTTP request parameters into input holders for shortest-path, alternative-paths, TSP and
 * turn-restriction validation calls. Each public get...Input method reads named parameters and
 * builds PointOnNet values, either from a node id or from a link id plus a percentage. It also
 * reads case-insensitive "true" flags and packs everything into one of the nested request classes.
 * The turn-restriction reader instead parses an XML parameter into link ids. A missing route
 * endpoint makes the path readers return null, a missing required string parameter raises
 * ServletException, and malformed numbers raise NumberFormatException, which is not caught here.
 */
package oracle.spatial.network.ch.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerUtility {
    
  /**
   * Private constructor: the class offers only static helpers and is never instantiated.
   */
  private ServerUtility(){
  }
  
  // Each stop is either a node id or "linkId@percentage".
  private static PointOnNet[] parseStops(String stops){
      ArrayList<PointOnNet> alStops = new ArrayList<PointOnNet>();
      StringTokenizer st = new StringTokenizer(stops,",+ \t\n\r");
      ArrayList<String> alTokens = new ArrayList<String>();
      while (st.hasMoreTokens()){
         String stopString = st.nextToken();
         
         if (stopString == null || stopString.trim().length() <= 0)
            continue;
         
         // Any token holding '@' goes to the link parser; every other token must parse as a long
         // node id.
         boolean isNode = !stopString.contains("@"); 
         
         if (isNode){
            alStops.add(parseNode(stopString));   
         }
         else{
            alStops.add(parseLinkIdPercentage(stopString));
         }
      }  
      
      // Input with no tokens yields an empty array, not null.
      return alStops.toArray(new PointOnNet[0]);
  } 
  
  /**
   * Throws NumberFormatException on a non-numeric or out-of-range id.
   */
  private static PointOnNet parseNode(String nodeId){
      long node = Long.parseLong(nodeId);     
      return new PointOnNet(node);
  }
  
  private static PointOnNet parseLinkIdPercentage(String linkIdPercentage){
     int pos = linkIdPercentage.indexOf('@');     
     long linkId = Long.parseLong(linkIdPercentage.substring(0, pos));
     float percentage = Float.parseFloat(linkIdPercentage.substring(pos+1));       
     return new PointOnNet(linkId, percentage);
  }
  
       
  /**
   * Value holder for a shortest-path call; when built by getShortestPathInput, each endpoint array
   * has exactly one element. Fields are package-visible and are set only by the constructor.
   */
  static class ShortestPathRequest
  {
     PointOnNet[] startPoint;
     PointOnNet[] endPoint;
 
     boolean costOnly = false;
     boolean returnGeometry = false;
     boolean geometryOnly;
    
     ShortestPathRequest(
           PointOnNet[] startPoint, 
           PointOnNet[] endPoint, 
           boolean costOnly, 
           boolean returnGeometry,
           boolean geometryOnly){
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.costOnly = costOnly;
        this.returnGeometry = returnGeometry;
        this.geometryOnly = geometryOnly;
     }
     
     public PointOnNet[] getStartPoint(){
        return startPoint;        
     }
     
     public PointOnNet[] getEndPoint(){
        return endPoint;        
     }
     
     public boolean costOnly(){
        return costOnly;
     }
     
     public boolean returnGeometry(){
        return returnGeometry;
     }
     
     public boolean geometryOnly(){
        return geometryOnly;
     }
  }
  
  /**
   * Same shape as ShortestPathRequest plus the number of paths asked for, which
   * getAlternativePathsInput defaults to 1.
   */
  static class AlternativePathsRequest
  {
     PointOnNet[] startPoint;
     PointOnNet[] endPoint;
     int numPaths;
     
     boolean costOnly = false;
     boolean returnGeometry = false;
     boolean geometryOnly;
     
     
     AlternativePathsRequest(
           PointOnNet[] startPoint, 
           PointOnNet[] endPoint, 
           int numPaths,
           boolean costOnly, 
           boolean returnGeometry,
           boolean geometryOnly){
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.numPaths = numPaths;
        this.costOnly = costOnly;
        this.returnGeometry = returnGeometry;
        this.geometryOnly = geometryOnly;
     }
     
     public PointOnNet[] getStartPoint(){
        return startPoint;        
     }
     
     public PointOnNet[] getEndPoint(){
        return endPoint;        
     }
     
     public int getNumPaths(){
        return numPaths;
     }
     
     public boolean costOnly(){
        return costOnly;
     }
     
     public boolean returnGeometry(){
        return returnGeometry;
     }
     
     public boolean geometryOnly(){
        return geometryOnly;
     }
  }
  
  /**
   * Holds the stops as an array of rows; getTspInput puts one PointOnNet in each row, and stops is
   * null when the stops parameter was absent.
   */
  static class TspRequest
  {
     PointOnNet[][] stops;
     boolean costOnly;
     boolean returnGeometry;
     
     
     TspRequest(PointOnNet[][] stops, boolean costOnly, boolean returnGeometry ){
        this.stops = stops;
        this.costOnly = costOnly;
        this.returnGeometry = returnGeometry;
     }
     
     public PointOnNet[][] getStops(){
        return stops;
     }
     
     public boolean isCostOnly(){
        return costOnly;
     }
     
     public boolean returnGeometry(){
        return returnGeometry;
     }
  }
  
  /**
   * For the start endpoint, startNodeId wins when present; otherwise both startLinkId and
   * startPercentage are required, and if either is missing the method returns null instead of
   * throwing. The end endpoint follows the same rules with the end parameters. For example,
   * startLinkId=7, startPercentage=0.25 and endNodeId=9 give start link 7 at 0.25 and end node 9.
   */
  public static ShortestPathRequest getShortestPathInput(HttpServletRequest request) throws ServletException 
  {
     boolean costOnly = false;
     boolean returnGeometry = false;
     boolean geometryOnly = false;
     String sSrcNode = null; 
     String sDstNode = null;

     
     PointOnNet[] startPoint = null;
     PointOnNet[] endPoint = null;
      
     sSrcNode = request.getParameter("startNodeId");
  		if(sSrcNode != null)
      startPoint = new PointOnNet[] {new PointOnNet(Long.parseLong(sSrcNode))};

	   else{
	      String sLinkStartId = null;
	      String sPercentStart =null;
	      long  lLinkStartId = 0;
	      float percentStart =0;
        

        sLinkStartId = request.getParameter("startLinkId");
        if(sLinkStartId == null)
           return null;
  	     lLinkStartId = Long.parseLong(sLinkStartId);   
        sPercentStart = request.getParameter("startPercentage");
        if(sPercentStart == null)
           return null;
        percentStart = Float.parseFloat(sPercentStart);
        startPoint = new PointOnNet[] {new PointOnNet(lLinkStartId, percentStart)};
     }
        
  		sDstNode = request.getParameter("endNodeId");
  		if(sDstNode != null)
  			endPoint = new PointOnNet[] {new PointOnNet(Long.parseLong(sDstNode))};
  		else{
  		  String sLinkEndId = null;
        String sPercentEnd =null;
        long lLinkEndId = 0;
        float percentEnd = 0;
        
        sLinkEndId = request.getParameter("endLinkId"); 
        if(sLinkEndId == null)
             return null;
          lLinkEndId = Long.parseLong(sLinkEndId);
          sPercentEnd = request.getParameter("endPercentage");
          if(sPercentEnd == null)
             return null;
         
          percentEnd = Float.parseFloat(sPercentEnd);
          endPoint = new PointOnNet[] {new PointOnNet(lLinkEndId, percentEnd)};
      }
  		    
  		// Each flag is true only for a case-insensitive "true"; an absent flag or any other text
  		// leaves it false.
  		if("true".equalsIgnoreCase(request.getParameter("costOnly")))
         	costOnly = true;
      if("true".equalsIgnoreCase(request.getParameter("returnGeometry")))
          returnGeometry = true;
      if("true".equalsIgnoreCase(request.getParameter("geometryOnly")))
          geometryOnly = true;
 		        
     return new ShortestPathRequest(startPoint, 
           endPoint, costOnly, returnGeometry, geometryOnly);
  }
  
  /**
   * Endpoints are read exactly as in getShortestPathInput, including the null return when a link
   * endpoint is incomplete.
   */
  public static AlternativePathsRequest getAlternativePathsInput(HttpServletRequest request) throws ServletException 
  {
     boolean costOnly = false;
     boolean returnGeometry = false;
     boolean geometryOnly = false;
     String sSrcNode = null; 
     String sDstNode = null;
     int numPaths = 1;
     
     PointOnNet[] startPoint = null;
     PointOnNet[] endPoint = null;
      
     sSrcNode = request.getParameter("startNodeId");
  		if(sSrcNode != null)
      startPoint = new PointOnNet[] {new PointOnNet(Long.parseLong(sSrcNode))};

	   else{
	      String sLinkStartId = null;
	      String sPercentStart =null;
	      long  lLinkStartId = 0;
	      float percentStart =0;
        
        sLinkStartId = request.getParameter("startLinkId");
        if(sLinkStartId == null)
           return null;
  	     lLinkStartId = Long.parseLong(sLinkStartId);   
        sPercentStart = request.getParameter("startPercentage");
        if(sPercentStart == null)
           return null;
        percentStart = Float.parseFloat(sPercentStart);
        startPoint = new PointOnNet[] {new PointOnNet(lLinkStartId, percentStart)};
     }
        
  		sDstNode = request.getParameter("endNodeId");
  		if(sDstNode != null)
  			endPoint = new PointOnNet[] {new PointOnNet(Long.parseLong(sDstNode))};
  		else{
  		  String sLinkEndId = null;
        String sPercentEnd =null;
        long lLinkEndId = 0;
        float percentEnd = 0;
        
        sLinkEndId = request.getParameter("endLinkId"); 
        if(sLinkEndId == null)
             return null;
          lLinkEndId = Long.parseLong(sLinkEndId);
          sPercentEnd = request.getParameter("endPercentage");
          if(sPercentEnd == null)
             return null; 
          percentEnd = Float.parseFloat(sPercentEnd);
          endPoint = new PointOnNet[] {new PointOnNet(lLinkEndId, percentEnd)};
      }
      
      // numPaths stays 1 when absent; a present value must parse as an int and is used without a
      // range check.
      String numPathsStr  = request.getParameter("numPaths");
      if(numPathsStr != null)
         numPaths = Integer.parseInt(numPathsStr);
      
   		    
  		if("true".equalsIgnoreCase(request.getParameter("costOnly")))
         	costOnly = true;
      if("true".equalsIgnoreCase(request.getParameter("returnGeometry")))
          returnGeometry = true;
      if("true".equalsIgnoreCase(request.getParameter("geometryOnly")))
          geometryOnly = true;
 		        
     return new AlternativePathsRequest(startPoint, 
           endPoint, numPaths, costOnly, returnGeometry, geometryOnly);
  }
  
  /**
   * Unlike the path readers, this never returns null: an absent stops parameter gives a request
   * whose stops are null.
   */
  public static TspRequest getTspInput(HttpServletRequest request) throws ServletException 
  {
     boolean costOnly = false;
     boolean returnGeometry = false;
     
     String stopsStr= null;
     PointOnNet[][] stops = null; 
     
     stopsStr = request.getParameter("stops");
     if(stopsStr != null){
         PointOnNet[] stopsTmp = parseStops(stopsStr);
         stops = new PointOnNet[stopsTmp.length][1];
         for(int i=0;i<stops.length;i++){
            stops[i][0] = stopsTmp[i];
         }
     }
         
          
          if("true".equalsIgnoreCase(request.getParameter("costOnly")))
         	costOnly = true;
      if("true".equalsIgnoreCase(request.getParameter("returnGeometry")))
          returnGeometry = true;
      
   		        
     return new TspRequest(stops, costOnly, returnGeometry);
  }
  
  private final static Logger logger = 
      Logger.getLogger(ServerUtility.class.getName());
  

  /**
   * Requires the xml parameter and throws ServletException if it is absent. It logs the XML at
   * info level, parses it into a DOM and returns the long values XMLUtility reads from the linkIds
   * child of the root element.
   */
  public static long[] getTurnRestrictionValidationInput(HttpServletRequest request) 
      throws ServletException{
      
      String xmlString =  getStringParameter(request, "xml");
      logger.info(xmlString);      
      // getBytes uses the platform default charset, so the XML is re-encoded into bytes before
      // parsing.
      ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes());
      
      Element xml = streamToElement(bais);
     
      return XMLUtility.getFirstChildElementValueLongList(xml, null, "linkIds");
  }
  
  
  
  private static Element streamToElement(InputStream is) {
      Document doc = XMLUtility.streamToDocument(is);
      return doc.getDocumentElement();
  }
  
  
  /**
   * Only null counts as missing; an empty value is returned as is.
   */
  private static String getStringParameter(HttpServletRequest request, String key) throws ServletException {
      String value = request.getParameter(key);
      if(value==null) 
          throw new ServletException("Parameter "+key+" is null.");
      return value;
  }
  
  /**
   * Applies the same requirement as getStringParameter, then Long.parseLong, which throws
   * NumberFormatException on bad text.
   */
  private static long getLongParameter(HttpServletRequest request, String key) throws ServletException {
      String longStr = getStringParameter(request,key);
      return Long.parseLong(longStr);
  }

}
