/*
 * Solves a tour over the stops parsed from the request, using the shared Engine stored under the
 * servlet context attribute "engine", and writes the Engine's string result to the response.
 * returnGeometry() decides between the spatial and the plain tour call, and both are given the
 * same stops. POST requests are handled by doGet.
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

public class ChTspServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger =
    Logger.getLogger(ChAlternativePathsServlet.class.getName());

  public ChTspServlet()
  {
    super();
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServerUtility.TspRequest tspInput = ServerUtility.getTspInput(request);
    String output = "";
    try
    {
      Engine engine =
                (Engine)getServletContext().getAttribute("engine");
      // Only the output form differs between the two branches, since the stop list is passed
      // unchanged.
      if (tspInput.returnGeometry())
      {
        output = engine.spatialTsp(tspInput.stops);
      }
      else
      {
        output = engine.tsp(tspInput.stops);
      }
      response.getWriter().append(output);
    }
    catch (NetworkAnalysisException e)
    {
      // Analysis and access failures reach the container as ServletException.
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
