/*
 * Builds an approximate region reachable from a single start within a cost limit.
 * withinCostPolygon asks withinCostPoints for sample points and a center; withinCostPoints places
 * the start on its link or at its node and calls searchFromNode, which visits only the links
 * attached to one node and places one point per link at the farthest reachable fraction. Three or
 * more points go to the concave hull generator, while one or two points are widened into thin
 * polygons by the createRectangle overloads, which share the perpendicular-offset helpers. The
 * center travels back to the caller through a one-element array.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

/**
 * This implementation iterates the links of the start node to get all points
 * on links that are reachable from the start node within the costThreshold.
 * Only when %points >= 3,  it computes the concave hull.
 * The result geometry would be either a polygon or a 2D rectangle.
 * The implementation is used for the case when %startPoints = 1.
 *
 */
class SmallCostWithinCostPolygon implements WithinCostPolygonAlgorithm 
{
  private static final Logger logger = Logger.getLogger(SmallCostWithinCostPolygon.class.getName());

  /**
   * Supplies the outgoing or incoming link iterators that searchFromNode walks.
   */
  protected Network network;
  protected GeometryReader nodeGeometryReader;
  /**
   * Reads link line strings by link id, both for the start link and for every link around the
   * search node.
   */
  protected GeometryReader linkGeometryReader;
  protected ConcaveHullGenerator concaveHullGenerator;

  public SmallCostWithinCostPolygon(Network network,
                                    GeometryReader nodeGeometryReader,
                                    GeometryReader linkGeometryReader,
                                    ConcaveHullGenerator concaveHullGenerator)
  {
    this.network = network;
    this.nodeGeometryReader = nodeGeometryReader;
    this.linkGeometryReader = linkGeometryReader;
    this.concaveHullGenerator = concaveHullGenerator;
  }

  @Override
  public JGeometry withinCostPolygon(SearchNodeInfo[] startNodeInfo,
                                   int maxCost,
                                   double precision,
                                   Direction direction) throws NetworkAnalysisException
  {
    long startTime = System.currentTimeMillis();
    // Exactly one start is accepted; a null array, an empty one, or several starts return null
    // instead of a geometry.
    if (startNodeInfo == null || startNodeInfo.length != 1)
    {
      return null;
    }
    
    // One-element array so withinCostPoints can hand back the center point alongside the returned
    // point list.
    JGeometry [] center = new JGeometry[1];

    List<JGeometry> pointList = withinCostPoints( startNodeInfo[0], maxCost, direction, center);
    JGeometry [] points = new JGeometry[pointList.size()];
    pointList.toArray(points);

    JGeometry result = null;
     
    // Chooses the output by point count: three or more, which then include the center appended by
    // withinCostPoints, go to the concave hull; one or two become thin polygons built around the
    // center; zero leaves the result null.
    if (points != null && points.length >= 3)
    {
      long concaveHullTime = System.currentTimeMillis();
      result = concaveHullGenerator.concaveHull(points, center[0], false);
      concaveHullTime = System.currentTimeMillis() - concaveHullTime;
      logger.debug("Time to compute concaveHull: " + concaveHullTime);
    } else if(points != null && points.length == 1)
    {
      // With a single reachable point the polygon is a strip of width 2 x 0.00005 running from the
      // center to that point.
      result = createRectangle(center[0], points[0]);
    } else if(points != null && points.length == 2)
    {
      result = createRectangle(center[0], points[0], points[1]);
    }
    return result;
  }

  // Use search to get all nodes and edges within maxCost,
  // with considerations of initial and previous link information.
  private List<JGeometry> withinCostPoints(SearchNodeInfo searchNodeInfo, int maxCost,
                                          Direction direction, JGeometry [] center)
      throws NetworkAnalysisException
  {
    List<JGeometry> points = new ArrayList<JGeometry>();
    try
    {
      // A start that lies on a link rather than at a node begins at a fractional position on its
      // previous link.
      if (!searchNodeInfo.isNode())
      {
        int prevLink = searchNodeInfo.getPrevLinkId();
        int initialCost = searchNodeInfo.getInitialCost();
        int prevLinkCost = searchNodeInfo.getPrevLinkCost();
        float percentage = searchNodeInfo.getPercentage();
        int fromNode = searchNodeInfo.getNodeId();

        logger.debug("prevLinkId, initialCost, prevLinkCost, percentage: "
            + prevLink + ", " + initialCost + ", " + prevLinkCost + ", "
            + percentage);

        JGeometry currLink = this.linkGeometryReader.readGeometry(prevLink);

        // The ratio is the reachable position along the previous link: the start sits at
        // (prevLinkCost - initialCost) / prevLinkCost and maxCost moves it further. For example
        // prevLinkCost 100, initialCost 40 and maxCost 70 give (70 + 60) / 100 = 1.3, so the link
        // end is reached with 30 cost left; maxCost 20 gives 0.8 and no node search follows.
        double ratio = (maxCost + (prevLinkCost - initialCost))
            / (double) prevLinkCost;
        // Stays 0 unless the cost limit passes the end of the link, so searchFromNode is skipped
        // when the whole budget is used up on the start link.
        int searchCost = 0;
        if (ratio > 1.0)
        {
          searchCost = maxCost - initialCost;
          ratio = 1.0;
        }

        // The node geometry is read here only for the debug log.
        JGeometry linkNode = this.nodeGeometryReader.readGeometry(fromNode);
        logger.debug("linkNode geometry:\n" + linkNode.toGeoJson());

        JGeometry startPoint = JGeometry.createPoint(
            JGeometryUtility.getPointOnLineString(currLink, ratio),
            currLink.getDimensions(), currLink.getSRID());

        logger.debug("ratio = " + ratio);

        points.add(startPoint);

        // The center is the start position itself, 0.6 of the way along the link in the example
        // above.
        center[0] = JGeometry.createPoint(JGeometryUtility.getPointOnLineString(
            currLink, (prevLinkCost - initialCost) / (double) prevLinkCost),
            currLink.getDimensions(), currLink.getSRID());

        
        if (searchCost > 0)
        {
          searchFromNode(searchNodeInfo.getNodeId(), searchCost,
              direction, points);
        }
      }
      else
      {
        // A start at a node spends the whole maxCost on the links around it, and the node geometry
        // becomes the center.
        searchFromNode(searchNodeInfo.getNodeId(), maxCost, direction, points);
        center[0] = this.nodeGeometryReader.readGeometry(searchNodeInfo.getNodeId());
      }
      // The center joins the point set only when the hull branch will be taken, so the one- and
      // two-point cases see only the reached points.
      if(points.size() >= 3)
      {
        points.add(center[0]);
      }

    } catch (Exception e)
    {
      // Any failure, including a NetworkAnalysisException from searchFromNode, is wrapped in a new
      // NetworkAnalysisException.
      throw new NetworkAnalysisException(e);
    }

    return points;
  }

  // Search for nodes and points on links
  // reachable from FromNodeId within costThreshold
  private void searchFromNode(int fromNodeId, int costThreshold, Direction direction, List<JGeometry> points)
      throws NetworkAnalysisException
  {
    // FORWARD walks outgoing links; any other direction walks incoming links.
    LinkIteratorForNode itr = (direction == Direction.FORWARD) ? this.network
        .newOutgoingLinkIteratorForNode() : this.network
        .newIncomingLinkIteratorForNode();
    try
    {
      // Only links attached to fromNodeId are visited and the nodes beyond them are not expanded,
      // so each link adds exactly one point.
      itr.setRangeForNode(fromNodeId);
      while (itr.next())
      {
        int currLinkCost = itr.getCost();
        int currLinkId = itr.getLinkId();

        JGeometry currLink = this.linkGeometryReader.readGeometry(currLinkId);
        // The fraction is costThreshold divided by the link cost, capped at 1.0: threshold 30 on a
        // link of cost 120 gives 0.25, and on a link of cost 20 gives the link end. With a
        // positive threshold a zero-cost link yields an infinite quotient, which the cap turns
        // into 1.0.
        JGeometry nextNode = JGeometry.createPoint(
            JGeometryUtility.getPointOnLineString(currLink, Math.min(1.0, (double)
                costThreshold / currLinkCost)), currLink.getDimensions(), currLink.getSRID());
        
        points.add(nextNode);
      }
    } catch (Exception e)
    {
      throw new NetworkAnalysisException(e);
    }
  }

  // Generates the polygon created by 3 input points 
  protected static JGeometry createRectangle(JGeometry startPoint, JGeometry firstPoint, JGeometry secondPoint)
  {
    if (startPoint == null || firstPoint == null || secondPoint == null)
    {
      return null;
    }

    double[] startCoords = startPoint.getPoint();
    double[] firstCoords = firstPoint.getPoint();
    double[] secondCoords = secondPoint.getPoint();

    // A null coordinate array for any of the three points also returns null.
    if (startCoords == null || firstCoords == null || secondCoords == null)
    {
      return null;
    }

    // Vector from startPoint firstPoint
    double[] firstPointVec = createRectangleHelper(startCoords, firstCoords);
    // Vector from startPoint secondPoint
    double[] secondPointVec = createRectangleHelper(startCoords, secondCoords);

    // Each helper result holds the two offset corners beside the start followed by the two beside
    // the far point; averaging the start corners of both arms gives two shared corners at the
    // center.
    double[] intermediatePoint = intermediatePointHelper(firstPointVec,secondPointVec);

    // The ring runs shared corner, the first arm's far corners, the other shared corner, the
    // second arm's far corners in reverse, and closes on its first vertex, outlining both arms
    // joined at the center.
    double[] points = new double[]
    {
        intermediatePoint[0], intermediatePoint[1],
        firstPointVec[4], firstPointVec[5],
        firstPointVec[6], firstPointVec[7],
        intermediatePoint[2], intermediatePoint[3],
        secondPointVec[6], secondPointVec[7],
        secondPointVec[4], secondPointVec[5],
        intermediatePoint[0], intermediatePoint[1]
    };

    JGeometry resultGeom = JGeometry.createLinearPolygon(
        points, startPoint.getDimensions(), startPoint.getSRID());

    logger.debug("createRectangle\n" + resultGeom.toGeoJson());

    return resultGeom;
  }

  /**
   * Averages matching start-side corners of the two arms: indices 0-1 of each give the first
   * shared corner, indices 2-3 the second.
   */
  private static double[] intermediatePointHelper(double[] firstPointVec,
                                                  double[] secondPointVec)
  {
    double pt1x = (firstPointVec[0] + secondPointVec[0]) / 2d;
    double pt1y = (firstPointVec[1] + secondPointVec[1]) / 2d;
    double pt2x = (firstPointVec[2] + secondPointVec[2]) / 2d;
    double pt2y = (firstPointVec[3] + secondPointVec[3]) / 2d;

    return new double[]
    {
        pt1x, pt1y, pt2x, pt2y
    };
  }

  // Generates the polygon created by 2 input points 
  protected static JGeometry createRectangle(JGeometry startPoint, JGeometry endPoint)
  {
    if (startPoint == null || endPoint == null)
    {
      return null;
    }

    double[] startCoords = startPoint.getPoint();
    double[] endCoords = endPoint.getPoint();

    if (startCoords == null || endCoords == null)
    {
      return null;
    }

    double[] coords = createRectangleHelper(startCoords, endCoords);

    if (coords == null)
    {
      return null;
    }

    // Corners are visited start A, start B, end B, end A and back to start A, so the ring goes
    // around the strip without crossing itself.
    double[] points = new double[]
    {
        coords[0], coords[1], coords[2], coords[3], coords[6], coords[7],
        coords[4], coords[5], coords[0], coords[1]
    };

    JGeometry resultGeom = JGeometry.createLinearPolygon(points,
        startPoint.getDimensions(), startPoint.getSRID());

    logger.debug("createRectangle\n" + resultGeom.toGeoJson());
    return resultGeom;
  }

  /**
   * Returns eight values: two corners beside startPoint, then two beside endPoint, each pair
   * offset on either side along the perpendicular slope. A vertical segment makes m infinite and
   * -1/m zero; a horizontal one makes m zero and -1/m infinite; appendPointsHelper has a branch
   * for each.
   */
  private static double[] createRectangleHelper(double[] startPoint, double[] endPoint)
  {
    double m = (endPoint[1] - startPoint[1])/ (endPoint[0] - startPoint[0]);
    m = -1 / m;
    logger.debug("m = " + m);

    // Half the strip width, added directly to coordinates, so it is in the geometry's coordinate
    // units.
    double d = 0.00005;

    double[] coords1 = appendPointsHelper(startPoint, d, m);
    double[] coords2 = appendPointsHelper(endPoint, d, m);

    if (coords1 == null || coords2 == null)
    {
      return null;
    }

    // Both pairs are reordered the same way, so each index pair keeps matching sides at the two
    // ends; for a finite nonzero m the corner with the smaller y comes first.
    if (m < 0)
    {
      return new double[]
      {
          coords1[0], coords1[1], coords1[2], coords1[3],
          coords2[0], coords2[1], coords2[2], coords2[3]
      };
    } else
    {
      return new double[]
      {
          coords1[2], coords1[3], coords1[0], coords1[1],
          coords2[2], coords2[3], coords2[0], coords2[1]
      };

    }
  }

  /**
   * Returns the two points at distance d from startPoint along slope m, the positive-x side first,
   * or for the axis-aligned branches the positive side first.
   */
  private static double[] appendPointsHelper(double[] startPoint, double d, double m)
  {
    double x1, x2, y1, y2;
    x1 = x2 = y1 = y2 = 0.0;

    if (m == 0)
    {
      x1 = startPoint[0] + d;
      y1 = startPoint[1];

      x2 = startPoint[0] - d;
      y2 = startPoint[1];
    } else if (Double.isInfinite(m))
    {
      x1 = startPoint[0];
      y1 = startPoint[1] + d;

      x2 = startPoint[0];
      y2 = startPoint[1] - d;
    } else
    {
      // s and t form a step of length d with slope t / s = m, since s^2 + t^2 = d^2; for m = 1 and
      // d = 0.00005 both are about 0.0000354.
      double s = d / Math.sqrt(1 + m * m);
      double t = m * s;

      x1 = startPoint[0] + s;
      y1 = startPoint[1] + t;

      x2 = startPoint[0] - s;
      y2 = startPoint[1] - t;

    }
    return new double[]
    {
        x1, y1, x2, y2
    };
  }
}
