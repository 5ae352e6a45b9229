/*
 * Checks whether a path, given as a sequence of external link ids, breaks the network's
 * constraints, and answers with an XML document listing each offending stretch. init starts a
 * background thread that runs startup, which builds one combined validator and the link id map;
 * both are kept in volatile fields that request threads read. doPost maps the ids to internal ids,
 * runs the validator on a forward path and turns the returned ranges into XML through
 * validationResultToXml and its small element builders. doGet forwards to doPost.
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

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.analysis.Constraint;
import oracle.spatial.network.ch.analysis.ConstraintOperator;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConstraintValidatorServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(TurnRestrictionValidatorServlet.class.getName());

  /**
   * Stays null when the analyst has no constraint list, in which case every path is reported
   * valid.
   */
  private volatile Constraint validator = null;

  /**
   * Written last in startup, so a thread that sees it non-null also sees the validator assignment
   * made before it.
   */
  private volatile InternalExternalIdMap linkIdMap;

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    // super.init must run first, because startup on the new thread reads the init parameter
    // through getServletConfig.
    super.init(config);
    // Load the constraints on a separate thread.
    new Thread(new TurnRestrictionValidatorServletStarter()).start();
  }

  private class TurnRestrictionValidatorServletStarter implements Runnable
  {
    public void run()
    {
      startup();
    }
  }

  private void startup()
  {
    String chName =
      getServletConfig().getInitParameter("chName");
    ContractionHierarchyNetworkAnalyst analyst = null;
    try
    {
      analyst = AnalysisEngine.getAnalyst(chName);
      List constraints = analyst.getConstraints();
      if (constraints != null)
      {
        // The constraints are merged into one validator through ConstraintOperator.and and
        // published before linkIdMap.
        validator =
            ConstraintOperator.and((Constraint[])constraints.toArray(new Constraint[0]));
      }
      linkIdMap = analyst.getUserDataManager().getLinkIdMap();
    }
    catch (Exception e)
    {
      // Failures are only logged, so linkIdMap stays null and the next request retries startup.
      logger.error(e);
    }
  }

  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // If the background load has not finished yet, it is retried on the request thread.
    if (linkIdMap == null)
    {
      startup();
    }
    long[] linkIds = ServerUtility.getTurnRestrictionValidationInput(request);
    try
    {
      IntArrayList linkIntIds = new IntArrayList(linkIds.length);
      for (int i = 0; i < linkIds.length; i++)
      {
        // Each external id is translated to the internal id the path and constraints work with. If
        // loading never succeeded, linkIdMap is still null here and the catch below reports the
        // failure.
        linkIntIds.add(linkIdMap.getInternalId(linkIds[i]));
      }
      PathImpl path = new PathImpl(Direction.FORWARD, null, linkIntIds,linkIds.length);
      // Ranges are node positions in the path: low to high spans links low to high - 1.
      Constraint currentValidator = validator;
      // The validator is read once into a local so that a concurrent startup cannot swap it
      // between the null check and the call.
      IntRange[] invalidPaths =
        currentValidator == null ? null : currentValidator.getInvalidPathSegments(path);
      String xmlResponse = XMLUtility.xml2String(validationResultToXml(linkIds, invalidPaths));
      response.getWriter().append(xmlResponse);
    }
    catch (Exception e)
    {
      // Mapping, validation and XML errors are logged and rethrown as ServletException.
      logger.error(e);
      throw new ServletException(e);
    }
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    doPost(request, response);
  }

  /**
   * A null or empty segment array means the path is valid. Each range spans nodes: low 2 and high
   * 4 give link indexes 2 3, paired with the ids at those positions of linkIds.
   */
  private Element validationResultToXml(long[] linkIds, IntRange[] segments)
    throws LODNetworkException
  {
    Boolean isValid = true;
    if (segments != null && segments.length > 0)
    {
      isValid = false;
    }
    Document doc = getDocumentBuilder().newDocument();
    Element root = addValidatePathResponseDocumentRoot(doc, doc);
    addIsValid(doc, root, isValid);
    if (!isValid)
    {
      for (int i = 0; i < segments.length; i++)
      {
        int segmentStartPos = segments[i].getLow();
        int segmentEndPos = segments[i].getHigh();
        logger.debug("Invalid segment: " + segmentStartPos + " - " + segmentEndPos);
        // The length is high minus low. For linkIds 11 12 13 14 15 and a range with low 1 and high
        // 4, the indexes are 1 2 3 and the ids are 12 13 14. Equal bounds give an empty segment,
        // and high may not exceed the number of links.
        int[] linkIndexes = new int[segmentEndPos - segmentStartPos];
        long[] turnSequenceLinkIds = new long[linkIndexes.length];
        for (int j = 0; j < linkIndexes.length; j++)
        {
          linkIndexes[j] = segmentStartPos + j;
          turnSequenceLinkIds[j] = linkIds[linkIndexes[j]];
        }
        addInvalidSegment(doc, root, linkIndexes, turnSequenceLinkIds);
      }
    }
    return root;
  }

  private DocumentBuilder getDocumentBuilder() throws LODNetworkException
  {
    try
    {
      // A fresh namespace-aware builder is created for each response, and any factory error is
      // wrapped as LODNetworkException.
      DocumentBuilderFactory factory =
          XMLUtility.getDocumentBuilderFactory();
      factory.setIgnoringElementContentWhitespace(true);
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder();
    }
    catch (Exception e)
    {
      logger.error(e);
      throw new LODNetworkException(e);
    }
  }

  private Element addValidatePathResponseDocumentRoot(Document doc, Node parent)
  {
    Element root =
        doc.createElementNS(null, "turnRestrictionValidationResponse");
    // Called with the document itself as parent, so this element becomes the document root.
    parent.appendChild(root);
    return root;
  }

  private Element addIsValid(Document doc, Node parent, boolean value)
  {
    Element e = doc.createElementNS(null, "isValid");
    e.appendChild(doc.createTextNode(Boolean.toString(value)));
    parent.appendChild(e);
    return e;
  }

  private static String intArrayToString(int[] array)
  {
    // Null and empty arrays give an empty string; otherwise values are space separated, e.g. 1 2
    // 3.
    if (array == null || array.length == 0)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(array[0]);
    for (int i = 1; i < array.length; i++)
    {
      sb.append(' ').append(array[i]);
    }
    return sb.toString();
  }

  private static String longArrayToString(long[] array)
  {
    if (array == null || array.length == 0)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(array[0]);
    for (int i = 1; i < array.length; i++)
    {
      sb.append(' ').append(array[i]);
    }
    return sb.toString();
  }

  private Element addInvalidSegment(Document doc, Node parent,
      int[] linkIndexes, long[] linkIds)
  {
    // Each invalid range becomes one invalidSegment element holding a linkIndexes child and a
    // linkIds child in that order; the element returned is the linkIds child.
    Element e = doc.createElementNS(null, "invalidSegment");
    parent.appendChild(e);
    parent = e;
    Element ee = doc.createElementNS(null, "linkIndexes");
    parent.appendChild(ee);
    ee.appendChild(doc.createTextNode(intArrayToString(linkIndexes)));
    ee = doc.createElementNS(null, "linkIds");
    parent.appendChild(ee);
    ee.appendChild(doc.createTextNode(longArrayToString(linkIds)));
    return ee;
  }
}
