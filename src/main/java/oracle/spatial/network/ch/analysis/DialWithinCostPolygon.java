package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.util.Logger;

/**
 * A concrete implementation for WithinCostPolygonAlgorithm that casts rays
 * from the source node, snaps the ray end points to nodes and collects the
 * nodes along the shortest paths to them that are within the cost.
 * 
 */
class DialWithinCostPolygon implements WithinCostPolygonAlgorithm
{
  private static final Logger logger = 
    Logger.getLogger(DialWithinCostPolygon.class.getName());

  /**
   * Earth radius in meters, used to turn a ground distance into degrees.
   */
  private static final double EARTH_RADIUS = 6371200.0;
  private static final double PI = 3.141592653589793;
  
  protected Network network;

  protected ShortcutLinkMap shortcutLinkMap;

  protected GeometryReader nodeGeometryReader;
  
  protected ConcaveHullGenerator concaveHullGenerator;
  
  protected NodeSnapper nodeSnapper;
  
  protected InternalExternalIdMap nodeIdMap;

  protected int numRays = 360;
  
  protected int costBound = Integer.MAX_VALUE;
  
  /**
   * Constructs a DialWithinCostPolygon object given the input network, 
   * shortcut link map, node geometry reader, concave hull generator, and 
   * node snapper objects.
   * 
   * @param network The input network.
   * @param shortcutLinkMap The map between a shortcut link ID and its 
   *   two component link IDs.
   * @param nodeGeometryReader The node geometry reader object.
   * @param nodeIdMap The internal/external ID map for nodes.
   * @param concaveHullGenerator The concave hull generator object.
   * @param nodeSnapper The node snapper object.
   * @param numRays The number of rays to calculate a concave hull.
   * @param costBound The cost bound for within cost/distance.
   */
  public DialWithinCostPolygon(Network network, 
            ShortcutLinkMap shortcutLinkMap, 
            GeometryReader nodeGeometryReader, 
            InternalExternalIdMap nodeIdMap,
            ConcaveHullGenerator concaveHullGenerator,
            NodeSnapper nodeSnapper,
            int numRays,
            int costBound) 
  {
    this.network = network;
    this.shortcutLinkMap = shortcutLinkMap;
    this.nodeGeometryReader = nodeGeometryReader;
    this.nodeIdMap = nodeIdMap;
    this.concaveHullGenerator = concaveHullGenerator;
    this.nodeSnapper = nodeSnapper;
    this.numRays = numRays;
    this.costBound = costBound;
  }
  
  /**
   * Casts rays around the first source node and snaps their end points to nodes. It finds shortest
   * paths from all froms, taken as one source group, to each snapped node. Nodes along each path
   * are kept until the running cost passes maxCost.
   */
  protected int[] withinCostNodes(SearchNodeInfo[] froms, 
                                  int maxCost,
                                  Direction direction) 
  throws NetworkAnalysisException, NetworkAccessException
  {
	MTMBidirectionalDijkstra dijkstra = 
	  new MTMBidirectionalDijkstra(network, shortcutLinkMap, direction, costBound);
	  
    JGeometry sourcePoint = nodeGeometryReader.readGeometry(froms[0].getNodeId());
    JGeometry[] rayFinalPoints = new JGeometry[numRays];
    
    int dimens = sourcePoint.getDimensions();
    int srid = sourcePoint.getSRID();
    double[] sourceXY = sourcePoint.getPoint();
    
    // Holds radians per degree (pi / 180), whatever the name says.
    double degPerRad = Math.PI / 180.0;
 
    // numRays rays evenly spaced around the circle, ending at a distance derived from maxCost
    for(int i = 0; i < numRays; i++) 
    {
      // Offset in degrees is distance / R * 180 / pi, with distance = maxCost / 10 in integer
      // division. Example: maxCost 10000 gives 1000, and 1000 / 6371200 * 57.2958 is about 0.009
      // degrees. x and y use the same offset, so the ray ends lie on a circle in coordinate units.
      double x = sourceXY[0] + (maxCost / 10) * 
        Math.cos(i * 360.0 / numRays * degPerRad) * 180.0 / PI / EARTH_RADIUS;
      
      double y = sourceXY[1] + (maxCost / 10) * 
        Math.sin(i * 360.0 / numRays * degPerRad) * 180.0 / PI / EARTH_RADIUS;
      
      rayFinalPoints[i] = 
        JGeometry.createPoint(new double[]{x, y}, dimens, srid);
    }

    long time = System.currentTimeMillis();
    
    long[] toNodeIds = nodeSnapper.nearestNodes(rayFinalPoints);

    logger.debug("Time to find nearest nodes: " + 
      (System.currentTimeMillis() - time) + "ms");

    // Each snapped node becomes its own single-node target group. Their number can be smaller than
    // numRays because nearestNodes removes duplicates.
    SearchNodeInfo[][] tos = new SearchNodeInfo[toNodeIds.length][1];

    for(int i = 0; i < toNodeIds.length; i++) 
    {
      tos[i][0] = new SearchNodeInfo(nodeIdMap.getInternalId(toNodeIds[i]));
    }
    
    SearchNodeInfo[][] sources = new SearchNodeInfo[1][];
    sources[0] = froms;
    
    time = System.currentTimeMillis();
    
    Path[][] allShortestPaths = dijkstra.manyToManyShortestPaths(sources, tos);

    logger.debug("Time to find all shortest paths: " + 
      (System.currentTimeMillis() - time) + "ms");
    
    IntHashSet routeNodes = new IntHashSet();
    
    LinkIterator it = network.newLinkIterator();
    
    // A null path means its target was not reached and it is skipped. A found path always adds its
    // first node, even if no later node is within cost.
    for(int i = 0; i < allShortestPaths[0].length; i++)
    { 
      Path p = allShortestPaths[0][i];
      
      if(p == null)
      {
        continue;
      }
      else 
      {
        routeNodes.add(p.getNodeId(0));
      }
      
      int d = p.getDepth();
      
      int cumulativeCost = 0;
      
      // Costs build up from index 1. Once the total passes maxCost, the rest of that path is not
      // examined. If the iterator yields no link, the total stays unchanged for that step.
      for(int j = 1; j < d; j++) 
      {
        int pathNodeId = p.getNodeId(j);

        it.setLinkId(p.getLinkId(j));
        
        if(it.next())
        {
          cumulativeCost += it.getCost();
        }

        if(cumulativeCost > maxCost) 
        {
          break;
        }
        else 
        {
          routeNodes.add(pathNodeId);
        }            
      }
    }
    
    return routeNodes.toArray();    
  } 
  
  /**
   * Builds the hull from the geometries of the within-cost nodes, anchored at the source node's
   * geometry, with lenientClosedPolygon false. Any failure while reading or building the hull is
   * rethrown as NetworkAnalysisException.
   */
  @Override
  public JGeometry withinCostPolygon(SearchNodeInfo[] froms, 
                                     int maxCost, 
                                     double timeout, 
                                     Direction direction) 
  throws NetworkAnalysisException, NetworkAccessException
  {
    int[] routeNodes = withinCostNodes(froms, maxCost, direction);

    try 
    {
      JGeometry[] geoms = nodeGeometryReader.readGeometries(routeNodes);
        
      JGeometry sourceGeom = nodeGeometryReader.readGeometry(
                               froms[0].getNodeId());
        
      long time = System.currentTimeMillis();
        
      JGeometry convexHull = concaveHullGenerator.concaveHull(geoms, 
                                                              sourceGeom, 
                                                              false);

      logger.debug("Time for concaveHull " + 
        (System.currentTimeMillis() - time));
        
      return convexHull;
    } 
    catch (Exception e) 
    {
      throw new NetworkAnalysisException(e);
    }   
  }
}
