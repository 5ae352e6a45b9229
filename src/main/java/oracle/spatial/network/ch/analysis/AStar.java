package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IdentifiableBinaryHeap;
import oracle.spatial.util.Logger;

/**
 * Extension of Dijkstra's shortest-path algorithm: AStar includes in its path cost function a 
 * heuristic that guides search in direction of target node. 
 * AStar settles only those nodes which yield a search tree that is usually much smaller than 
 * that of Dijkstra’s algorithm. The heuristic used is the geodesic 
 * distance computed between two node geometries.
 */
public class AStar extends Bfs {
  private static final Logger logger = Logger.getLogger(AStar.class.getName());
  
  /**
   * Sphere radius in meters, so the heuristic below is a great-circle distance in meters before it
   * is converted to internal cost units.
   */
  private static final double EARTH_RADIUS = 6371200.0;
  private static final double PI = Math.PI;
  
  private GeometryReader nodeGeometryReader;
  private double[] endPointGeometry;
  private InternalExternalCostConverter costConverter;
  
  /**
	   * Creates an instance of this AStar algorithm.
	   * @param network The <code>Network</code> to be searched.
	   * @param linkMap A function that maps links to shortcuts or shortcuts to links.
	   * @param direction The direction in which the links are to be followed.
	   * @param source The start node.
	   * @param target The end node.
	   * @param maxDepth The maximum number of hops of the path to be computed.
	   * @param capacity The maximum number of elements in the priority queue.
	   * @param nodeGeometry The geometry of the nodes.
	   * @param endPointGeometry The geometry of the end point of the search.
	   * @param converter The converter between the internal cost and the external cost.
	   */
  public AStar(Network network, ShortcutLinkMap linkMap, Direction direction, 
      int source, int target, int maxDepth, int capacity, 
      GeometryReader nodeGeometry, double[] endPointGeometry,
      InternalExternalCostConverter converter) {
    super(network, linkMap, direction, source, target, maxDepth, new IdentifiableBinaryHeap(capacity));
    this.nodeGeometryReader = nodeGeometry;
    this.endPointGeometry = endPointGeometry;
    this.costConverter = converter;
  }
  
  /** {@inheritDoc} */
  protected AbstractPathToNode createNextElement(int nodeId, int linkId, int depth, PathToNode pathToPrevNode, int nodeCost) throws NetworkAccessException {
   // The estimate is computed once, when the element is created, and stored with it, so compareTo
   // never reads geometry. The price is one geometry read per created element.
   int heuristicCost = getHeuristicCost(nodeId, nodeGeometryReader, endPointGeometry, costConverter);
   // The new element is one hop deeper than the path it extends.
   return new AStarPathToNodeImpl(nodeId, depth + 1, linkId, pathToPrevNode, nodeCost, heuristicCost);
  }
  
  /**
   * Reads the node point as [longitude, latitude] in degrees and compares it with the end point.
   * The distance is converted to internal units so it can be added to path costs.
   */
  protected static int getHeuristicCost(int nodeId, GeometryReader geometryReader, double[] endPoint, InternalExternalCostConverter converter) throws NetworkAccessException {
    double[] nodePoint = geometryReader.readGeometry(nodeId).getPoint();
    double geodeticDistance = getHeuristicCost(nodePoint[0], nodePoint[1], endPoint[0], endPoint[1]);
    return converter.externalToInternalCost(geodeticDistance);
  }
  
  /**
   * Spherical law of cosines. For example, two equator points 1 degree apart give cosAngle =
   * cos(1°), and acos yields 0.01745 rad × 6371200 ≈ 111,200 m.
   */
  private static double getHeuristicCost(double lon1, double lat1, double lon2, double lat2) {
    // Convert to radians:
    lat1 = lat1 * (PI / 180); 
    lat2 = lat2 * (PI / 180); 
    lon1 = lon1 * (PI / 180); 
    lon2 = lon2 * (PI / 180); 
    
    // Compute cosAngle:
    double cosAngle = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
    
    // Check results:
    if (cosAngle > 1.0) {
      cosAngle = 1.0;
    } else if (cosAngle < -1.0) {
      cosAngle = -1.0;
    }
    
    return Math.acos(cosAngle) * EARTH_RADIUS;
  }
  
  protected static class AStarPathToNodeImpl extends PathToNodeImpl {
    /** The heuristic cost of visiting the node. */
    int heuristicCost;
    
    AStarPathToNodeImpl(int nodeId, int depth, int prevLinkId, PathToNode pathToPrevNode, int nodeCost, int heuristicCost) {
      super(nodeId, depth, prevLinkId, pathToPrevNode, nodeCost);
      this.heuristicCost = heuristicCost;
    }
    
    /** 
     * Returns the heuristic estimation of the cost from the node to the target node.
     */
    int getHeuristicCost() {
      return heuristicCost;
    }
    
    public int compareTo(Object o) {
      // Ordering by cost so far plus the estimate makes the heap pop the node that looks cheapest
      // all the way to the target. The cast requires every compared element to be an
      // AStarPathToNodeImpl.
      int thisCost = getCost() + getHeuristicCost();
      int otherCost = ((AStarPathToNodeImpl) o).getCost() + ((AStarPathToNodeImpl) o).getHeuristicCost();
      return thisCost > otherCost ? 1 : (thisCost < otherCost ? -1 : 0);
    }
  }
}
