/*
 * Serves turn-restriction checks of a path given as link ids. At init, in the background, startup
 * scans the constraints of the analyst named by the chName init parameter and keeps a
 * TurnRestrictionValidator in the validator field. startup runs again on a request while none has
 * been found. doPost, which doGet also uses, reads link ids through ServerUtility and asks the
 * validator for the invalid index ranges. It then writes an XML reply: a
 * turnRestrictionValidationResponse root with an isValid element and one invalidSegment per range,
 * listing its link indexes and link ids.
 */
package oracle.spatial.network.ch.server;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.network.ch.analysis.Constraint;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.router.ch.ndm.TurnRestrictionValidator;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TurnRestrictionValidatorServlet extends HttpServlet
{

   private static final long serialVersionUID = 1L;

   /**
    * Runnable handed to the startup thread that init starts.
    */
   private class TurnRestrictionValidatorServletStarter implements Runnable
   {
      public void run()
      {
         startup();
      }
   }

   /**
    * Stays null until startup finds a matching constraint; it is written by the startup thread and
    * read by request threads.
    */
   private TurnRestrictionValidator validator = null;

   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);

      // Look up the validator in the background so init does not block.
      Thread serialStarter = new Thread(new TurnRestrictionValidatorServletStarter());
      serialStarter.start();
   }

   private void startup()
   {
      ServletConfig config = getServletConfig();
      String chName = config.getInitParameter("chName");

      try
      {
         // The list is raw, so the cast below is unchecked; if several constraints are validators,
         // the last one seen is kept.
         List constraints = AnalysisEngine.getAnalyst(chName).getConstraints();
         if (constraints != null)
         {
            for (Constraint constraint : (List<Constraint>) constraints)
            {
               if (constraint instanceof TurnRestrictionValidator)
               {
                  validator = (TurnRestrictionValidator) constraint;
               }
            }
         }
      }
      catch (Exception e)
      {
         // Failures are only logged, so validator may remain null.
         logger.error(e);
      }
   }

   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException
   {
      
      // Retries the lookup when the background startup has not set a validator yet.
      if(validator == null)
         startup();

      // Read outside the try, so a missing xml parameter reaches the caller as its own
      // ServletException rather than a wrapped one.
      long[] linkIds = ServerUtility.getTurnRestrictionValidationInput(req);
      
      IntRange[] invalidPathSegments;
      try
      {
         invalidPathSegments = validator.getInvalidPathSegments(linkIds);
         String validationResult = 
               XMLUtility.xml2String(this.validationResultToXml(linkIds, invalidPathSegments));
         resp.getWriter().append(validationResult); 
      }
      catch (Exception e)
      {
         logger.error(e);
         // Errors from validation or XML writing are logged and rethrown wrapped in
         // ServletException.
         throw new ServletException(e);
      }
      
      
   }
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
   IOException
   {
      doPost(req,resp);
   }
   
   
/**
 * Each IntRange is treated as inclusive on both ends and indexes into linkIds. With linkIds
 * {10,11,12,13,14,15} and a range 2..4, the segment gets indexes "2 3 4" and ids "12 13 14". Null
 * or no ranges means isValid is true.
 */
private Element validationResultToXml(long[] linkIds, IntRange[] invalidPathSegments)
         throws LODNetworkException
   {
      Boolean isValid = true;
      
      if(invalidPathSegments != null 
            && invalidPathSegments.length > 0)
         isValid = false;
      
      Document document = getDocumentBuilder().newDocument();
      
      Element parent = addValidatePathResponseDocumentRoot(document, document);
      addIsValid(document, parent, isValid);
      if(!isValid)
      {
       for (int i = 0; i < invalidPathSegments.length; i++)
       {
          int low = invalidPathSegments[i].getLow();
          int high = invalidPathSegments[i].getHigh();      
          logger.debug("Invalid segment: " + low + " - " + high);
         
          int[] linkIndexes = new int[high-low+1];
          long[] invalidLinkIds = new long[linkIndexes.length];
          for(int n=0;n<linkIndexes.length;n++){
             linkIndexes[n] = low+n;
             invalidLinkIds[n] = linkIds[linkIndexes[n]];
          }
          
          addInvalidSegment(document, parent, linkIndexes, invalidLinkIds);          
       }
      }
      
     
      return parent;
   }
   /**
    * Builds a fresh namespace-aware builder on each call; any failure is logged and wrapped in
    * LODNetworkException.
    */
   private DocumentBuilder getDocumentBuilder() throws LODNetworkException 
   {
      try
      {
         DocumentBuilderFactory dbf = XMLUtility.getDocumentBuilderFactory();
         dbf.setIgnoringElementContentWhitespace(true);
         dbf.setNamespaceAware(true);
         return dbf.newDocumentBuilder();
      }
      catch (Exception e)
      {
         logger.error(e);
         throw new LODNetworkException(e);
      }
   }

   /**
    * Appending the root to the Document makes it the document element; later elements hang from
    * the returned node.
    */
   private Element addValidatePathResponseDocumentRoot(Document document, Node parent)
   {
      Element container = document.createElementNS(null, "turnRestrictionValidationResponse");
      parent.appendChild(container);
      return container;
   }
   
   
   private Element addIsValid(Document document, Node parent, boolean isValid) {
       Element container = document.createElementNS(null, "isValid");
       container.appendChild(document.createTextNode(Boolean.toString(isValid)));
       parent.appendChild(container);
       return container;
    }
 
   
   /**
    * Joins with single spaces and gives "" for null or empty input; {2,3,4} gives "2 3 4".
    */
   private static String intArrayToString(int[] intArray)
   {
      if (intArray == null || intArray.length == 0)
         return "";

      StringBuilder sb = new StringBuilder();
      sb.append(intArray[0]);
      for (int i = 1; i < intArray.length; i++)
      {
         sb.append(' ').append(intArray[i]);
      }

      return sb.toString();
   }
   
   private static String longArrayToString(long[] longArray)
   {
      if (longArray == null || longArray.length == 0)
         return "";

      StringBuilder sb = new StringBuilder();
      sb.append(longArray[0]);
      for (int i = 1; i < longArray.length; i++)
      {
         sb.append(' ').append(longArray[i]);
      }

      return sb.toString();
   }

   /**
    * Adds one invalidSegment with linkIndexes and linkIds children; it returns the linkIds
    * element, which the caller does not use.
    */
   private Element addInvalidSegment(Document document, Node parent, int[] linkIndexes, long[] invalidLinkIds)
   {
      Element container = document.createElementNS(null, "invalidSegment");
      parent.appendChild(container);
      
      
      Element container1 = document.createElementNS(null, "linkIndexes");
      container.appendChild(container1);
      container1.appendChild(document.createTextNode(intArrayToString(linkIndexes)));
      
      container1 = document.createElementNS(null, "linkIds");
      container.appendChild(container1);
      container1.appendChild(document.createTextNode(longArrayToString(invalidLinkIds)));
      
      
      return container1;
      
   }
   private final static Logger logger = Logger.getLogger(TurnRestrictionValidatorServlet.class.getName());
}
