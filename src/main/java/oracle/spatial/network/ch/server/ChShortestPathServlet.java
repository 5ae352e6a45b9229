/*
 * Serves contraction-hierarchy shortest-path requests, choosing among three Engine calls from
 * flags parsed out of the request. costOnly() is checked first and asks only for the cost.
 * Otherwise returnGeometry selects the spatial result, with geometryOnly passed on, and failing
 * that the plain path result is returned. The Engine is read from the servlet context attribute
 * "engine" on every request, and POST is routed to GET.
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

public class ChShortestPathServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(ContractionHierarchyServlet.class.getName());

  public ChShortestPathServlet()
  {
    super();
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServerUtility.ShortestPathRequest shortestPathInput =
              ServerUtility.getShortestPathInput(request);
    String output = "";
    try
    {
      Engine engine =
                (Engine)getServletContext().getAttribute("engine");
      // Order matters: a request that both sets returnGeometry and satisfies costOnly() gets the
      // cost answer, since this test runs first.
      if (shortestPathInput.costOnly())
      {
        output =
          engine.shortestPathCHCost(shortestPathInput.startPoint,
            shortestPathInput.endPoint);
      }
      else if (shortestPathInput.returnGeometry)
      {
        output =
          engine.spatialShortestPathCH(shortestPathInput.startPoint,
            shortestPathInput.endPoint, shortestPathInput.geometryOnly);
      }
      else
      {
        output =
          engine.shortestPathCH(shortestPathInput.startPoint,
            shortestPathInput.endPoint);
      }
      response.getWriter().append(output);
    }
    catch (NetworkAnalysisException e)
    {
      // Either network exception becomes a ServletException, while write errors stay IOExceptions.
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
