/*
 * Computes a shortest path with the Engine's plain Dijkstra search between the start and end
 * points parsed from the request, and appends the result string to the response. The Engine is
 * fetched from the servlet context attribute "engine" on each call. No output flags are consulted,
 * and POST is served by doGet.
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

public class DijkstraServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(DijkstraServlet.class.getName());

  public DijkstraServlet()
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
      Engine engine =
                (Engine)getServletContext().getAttribute("engine");
      output =
          engine.shortestPathDijkstra(shortestPathInput.startPoint,
            shortestPathInput.endPoint);
      response.getWriter().append(output);
    }
    catch (NetworkAnalysisException e)
    {
      // The checked network exceptions are rethrown as ServletException so doGet keeps the servlet
      // signature.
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
