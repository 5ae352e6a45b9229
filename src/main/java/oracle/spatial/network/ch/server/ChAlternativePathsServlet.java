/*
 * Returns alternative routes between two points by parsing the request into a start point, an end
 * point and a path count, then asking the shared Engine in the servlet context attribute "engine"
 * for them. The returnGeometry flag picks the spatial variant, which also receives geometryOnly;
 * otherwise the plain variant is used. Both calls get the same two fixed extra arguments, positive
 * infinity and 0.5, whose meaning lies in the Engine. GET and POST behave the same.
 */
package oracle.spatial.network.ch.server;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;

public class ChAlternativePathsServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(ChAlternativePathsServlet.class.getName());

  public ChAlternativePathsServlet()
  {
    super();
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServerUtility.AlternativePathsRequest altPathsInput =
              ServerUtility.getAlternativePathsInput(request);
    String output = "";
    try
    {
      Engine engine =
                (Engine)getServletContext().getAttribute("engine");
      if(altPathsInput.returnGeometry)
      {
        output = engine.spatialAlternativePaths(altPathsInput.startPoint,
              altPathsInput.endPoint, altPathsInput.numPaths,
              Double.POSITIVE_INFINITY, 0.5d, altPathsInput.geometryOnly);
      }
      else
      {
        output = engine.alternativePaths(altPathsInput.startPoint,
              altPathsInput.endPoint, altPathsInput.numPaths,
              Double.POSITIVE_INFINITY, 0.5d);
      }
      // The Engine's string is appended unchanged, and no content type is set here.
      response.getWriter().append(output);
    }
    catch (NetworkAnalysisException e)
    {
      // Network failures of either kind surface as a ServletException.
      throw new ServletException(e);
    }
    catch (NetworkAccessException e)
    {
      throw new ServletException(e);
    }
  }

  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    doGet(request, response);
  }
}
