/*
 * Answers shortest-path requests by handing the parsed start and end points to the shared Engine's
 * bidirectional Dijkstra search and writing the string it returns as the response body. The Engine
 * comes from the servlet context attribute "engine", so it must be registered there before the
 * first request. GET and POST are served the same way.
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

public class BidirectionalDijkstraServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(BidirectionalDijkstraServlet.class.getName());

  public BidirectionalDijkstraServlet()
  {
    super();
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServerUtility.ShortestPathRequest shortestPathInput =
              ServerUtility.getShortestPathInput(request);
    String output;
    try
    {
      // getAttribute returns null when no "engine" attribute is set, and the call below would then
      // fail with a NullPointerException rather than a ServletException.
      Engine engine =
                (Engine)getServletContext().getAttribute("engine");
      output =
          engine.shortestPathBiDijkstra(shortestPathInput.startPoint,
            shortestPathInput.endPoint);
      response.getWriter().append(output);
    }
    catch (NetworkAnalysisException e)
    {
      // Both network exception types are wrapped in ServletException so the container reports
      // them, while an IOException from the writer passes through as is.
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
