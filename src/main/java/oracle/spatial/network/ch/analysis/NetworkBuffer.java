/*
 * Holds the result of a network buffer: the center points, a radius and a direction, the nodes
 * reached with their costs, and the links covered either whole or by fractional intervals. Callers
 * fill it through addInternalNode, which records each way a node was reached as a packed
 * <prevLinkId, cost> pair, and through addInternalFullLink and addInternalPartialLinkInterval,
 * which file each link in exactly one of three maps. Queries turn external ids into internal ones
 * through the two id maps, then look up these maps or derive a cost along a link from node costs,
 * link costs and center fractions. They convert the answer back to external ids and costs.
 * Direction decides whether a link is entered at its start node with fractions rising from 0 or at
 * its end node with fractions falling from 1, and the shared link iterator is repositioned by each
 * cost lookup.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.IntHashSet;

/**
 * This class represents a buffer.
 */
public class NetworkBuffer {
  /**
   * Absolute tolerance used by compare, so fractions and interval ends differing by at most 1e-10
   * are treated as equal.
   */
  private static final double TOLERANCE = 1e-10;

  // The node id map for converting internal/external node ids.
  private InternalExternalIdMap nodeIdMap;
  // The link id map for converting internal/external link ids.
  private InternalExternalIdMap linkIdMap;
  // The cost converter for converting internal/external link/node cost.
  private InternalExternalCostConverter costConverter;
  
  /**
   * Source of the link iterators; used to look up a link's end nodes and cost by internal id.
   */
  private Network network;
  /**
   * Shared iterator that getPointOnLinkCostInternal and getInternalLinkIntervalCosts reposition
   * with setLinkId before reading a link's cost and end nodes, so each lookup overwrites the
   * position left by the previous one.
   */
  private LinkIterator linkIterator;
    
  // Information maintained by NetworkBuffer 
  private int radius;
  /**
   * BACKWARD means links are entered at their end node and fractions fall from 1.0 toward 0.0; any
   * other value uses the start node and rising fractions.
   */
  private Direction direction;
     
  // fullLinks stores the key-value pairs, where the key is the internal ID of the full link
  // and the value is the internal ID of the predecessor link.
  private IntHashMap<Integer> fullLinks;
  /**
   * Links covered by exactly one partial interval, with the predecessor link it was reached
   * through; a link leaves this map as soon as a second interval arrives.
   */
  private IntHashMap<InternalLinkInterval> singleLinkIntervalMap;
  /**
   * Links holding two intervals, built by addInternalPartialLinkInterval from the earlier single
   * entry plus the new one; further partial or full additions for such a link are ignored.
   */
  private IntHashMap<InternalLinkInterval[]> multiLinkIntervalMap;
  
  // singleNodeCosts stores the key-value pairs, where the key is the internal ID of the node
  // and the value stores the pair <prevLinkId, cost>.
  private IntHashMap<Long> singleNodeCosts;
  /**
   * Nodes reached more than once; each element packs <prevLinkId, cost> like singleNodeCosts, one
   * per addInternalNode call, and a node is never in both maps.
   */
  private IntHashMap<long[]> multipleNodeCosts;
  
  /**
   * Center points as passed in; the lookup structures below are built from them and are what the
   * queries read.
   */
  private SearchNodeInfo[] centerPoint;
  /**
   * Internal ids of the center points that are nodes.
   */
  private IntHashSet centerNode;
  /**
   * For center points lying on links, maps the internal link id to the percentages of those points
   * along it, in the order given.
   */
  private IntHashMap<ArrayList<Float>> centerPointOnLink;
    
  /**
   * Sorts center points into centerNode and centerPointOnLink, filing a point on a link under its
   * prevLink id; all node and link maps start empty and are filled only by the add methods.
   */
  public NetworkBuffer(SearchNodeInfo[] centerPoints, int radius, Direction direction,
      Network network, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap,
      InternalExternalCostConverter costConverter) {
    
    this.network = network;
    linkIterator = this.network.newLinkIterator();
    this.nodeIdMap = nodeIdMap;
    this.linkIdMap = linkIdMap;
    this.costConverter = costConverter;
    this.radius = radius;
    this.centerPoint = centerPoints;
    centerNode = new IntHashSet(1);
    centerPointOnLink = new IntHashMap<ArrayList<Float>> (1);
    for (int i = 0; i < centerPoints.length; i++) {
      if (centerPoints[i].isNode()) {
        centerNode.add(centerPoints[i].getNodeId());
      } else {
        int linkId = centerPoints[i].getPrevLinkId();
        ArrayList list = centerPointOnLink.get(linkId);
        // The first center on a link creates its list; later centers on the same link append to
        // it.
        if (list == null) {
          list = new ArrayList<Float>();
          centerPointOnLink.put(linkId, list);
    }
        list.add(centerPoints[i].getPercentage());
      }
    }
    
    this.direction = direction;
    singleNodeCosts = new IntHashMap<Long>(); 
    multipleNodeCosts = new IntHashMap<long[]>(); 
    fullLinks = new IntHashMap<Integer>();
    singleLinkIntervalMap = new IntHashMap<InternalLinkInterval>();
    multiLinkIntervalMap = new IntHashMap<InternalLinkInterval[]>();
  }

  /**
   * The radius is kept in internal cost units and converted on every call.
   */
  public double getRadius() {
    return costConverter.internalToExternalCost(radius);
  }

  public Direction getDirection() {
    return direction;
  }

  /**
   * Returns node centers first, then centers on links, all mapped to external ids; centers taken
   * out by removeCentralPoint are not listed.
   */
  public PointOnNet[] getCentralPoints() {
    ArrayList result = new ArrayList(); 
    if (centerNode != null) {
      int[] internalNodeIds = centerNode.toArray();
      for (int i = 0; i < internalNodeIds.length ; i++) {
        result.add(new PointOnNet(nodeIdMap.getExternalId(internalNodeIds[i])));
      }
    }
    if (centerPointOnLink != null) {
      int[] internalLinkIds = centerPointOnLink.keys();
      for (int i = 0; i < internalLinkIds.length ; i++) {
        int internalLinkId = internalLinkIds[i];
        Iterator<Float> itor = centerPointOnLink.get(internalLinkId).iterator();
        while (itor.hasNext()) {
          result.add(new PointOnNet(linkIdMap.getExternalId(internalLinkId), 
                                    itor.next().floatValue()));
        }
      }
    }
    return (PointOnNet[]) result.toArray(new PointOnNet[0]);
  } 
  
  /**
   * Node centers are removed by internal id; centers on a link are matched by percentage within
   * TOLERANCE, so every center on that link at an equal percentage is removed.
   */
  public void removeCentralPoint(PointOnNet centerPoint) {
    if (centerPoint.isNode()) {
      int internalNodeId = nodeIdMap.getInternalId(centerPoint.getNodeId());
      centerNode.remove(internalNodeId);
    } else {
      int internalLinkId = linkIdMap.getInternalId(centerPoint.getLinkId());
      ArrayList list = centerPointOnLink.get(internalLinkId);
      if (list != null) {
        for (int i = 0; i < list.size(); i++) {
          if (compare(((Float)list.get(i)).floatValue(), centerPoint.getPercentage()) == 0) {
            // Stepping the index back after removal makes the element that shifted into slot i the
            // next one checked.
            list.remove(i--);
          }
        }
        // Dropping the empty list stops getCentralPoints from listing the link.
        if (list.size() == 0) {
          centerPointOnLink.remove(internalLinkId);
        }
      }
    } 
  }

  /**
   * Records a link reached in full through internalPrevLinkId while keeping each link in only one
   * of fullLinks, singleLinkIntervalMap and multiLinkIntervalMap.
   */
  public void addInternalFullLink(int internalLinkId, int internalPrevLinkId) {
    InternalLinkInterval internalLinkInterval = singleLinkIntervalMap.get(internalLinkId);

    if (internalLinkInterval != null) {
      // The link was already present with a FloatInterval. Add the part before
      // that interval as another partial interval.
      FloatInterval interval1 = null;
      // The added interval runs from the link's entry end to the existing interval's start:
      // forward with existing [0.6, 0.9] adds [0.0, 0.6], backward with existing [0.4, 0.1] adds
      // [1.0, 0.4].
      if (direction == Direction.BACKWARD) {
        // In this case the startFraction is set to 1.0 and endFraction is set to
        // the start() fraction of the interval.
        interval1 = new FloatInterval(1.0f,
             Float.valueOf(internalLinkInterval.getInterval().getStart()));
      } else {
        // In this case the startFraction is set to 0.0 and endFraction is set to
        // the start() value of the interval.
        interval1 = new FloatInterval(0.0f,
             Float.valueOf(internalLinkInterval.getInterval().getStart()));
      }
      // Add the link interval.
      addInternalPartialLinkInterval(internalLinkId,
          new InternalLinkInterval(internalPrevLinkId, interval1));
      // The link has just moved to multiLinkIntervalMap and must not also enter fullLinks.
      return;
    }

    // A link already holding two intervals keeps them and is not turned into a full link.
    InternalLinkInterval[] partialLinks = multiLinkIntervalMap.get(internalLinkId);

    if (partialLinks != null) {
      // The full link was already present with multiple FloatIntervals. Return
      // without adding the link.
      return;
    }

    // Since the addition of the fulllink is the first time, add the link to
    // FullLinkMap.
    fullLinks.put(internalLinkId, internalPrevLinkId);
  }

  /**
   * Adds a partial interval unless the link is already full or already holds two intervals; a
   * second interval moves the link from singleLinkIntervalMap to multiLinkIntervalMap after its
   * end is clipped.
   */
  public void addInternalPartialLinkInterval(int internalLinkId,
      InternalLinkInterval internalLinkInterval) {
    if (fullLinks.containsKey(internalLinkId)) {
      // The full link was already present. Return without adding the link interval.
      return;
    }
    if (multiLinkIntervalMap.get(internalLinkId) != null) {
      // The multiple partial links were already present.
      return;
    }
    InternalLinkInterval existingLinkInterval = singleLinkIntervalMap.get(internalLinkId);
    // Clipping the second interval at the first one's start keeps their overlap out of the stored
    // intervals.
    if (existingLinkInterval != null) {
      // Multiple partial links are added within this search. Adjust the interval to end
      // at the existing start().By doing this, the resulting buffer is guaranteed to
      // not have any overlapping intervals for the same link.
      FloatInterval existingIntervalVal = existingLinkInterval.getInterval();
      FloatInterval newIntervalVal = internalLinkInterval.getInterval();
      // The clip changes the FloatInterval object passed in, so the caller's interval changes too.
      // Forward: existing [0.6, 0.9] and new [0.0, 0.8] give new end 0.6; backward: existing [0.4,
      // 0.1] and new [1.0, 0.2] give new end 0.4. An end that stops short of the existing start is
      // left unchanged.
      if (direction != Direction.BACKWARD) {
        // New interval overlaps the existing interval, so set the end() to
        // start() of the existing interval.
        if (newIntervalVal.getEnd() > existingIntervalVal.getStart()) {
          newIntervalVal.setEnd(existingIntervalVal.getStart());
        }
      } else {
        // New interval overlaps the existing interval, so set the end() to
        // start() of the existing interval.
        if (newIntervalVal.getEnd() < existingIntervalVal.getStart()) {
          newIntervalVal.setEnd(existingIntervalVal.getStart());
        }
      }
      // Add the link interval 
      InternalLinkInterval[] partialLinks = new InternalLinkInterval[] { existingLinkInterval,
          internalLinkInterval };
      // The existing interval stays first in the array and the clipped new one second.
      multiLinkIntervalMap.put(internalLinkId, partialLinks);
      // Remove the entry with single partial interval already added.
      singleLinkIntervalMap.remove(internalLinkId);
    } else {
      // Add the link interval to singleLinkIntervalMap.
      singleLinkIntervalMap.put(internalLinkId, internalLinkInterval);
    }
  }

  
  /**
   * Returns nodeCost plus the link cost scaled by fraction, truncated toward zero by the int cast,
   * when that is below currentCost. Example: nodeCost 40, linkCost 100 and fraction 0.25 give 65,
   * which replaces any higher currentCost.
   */
  private static int updateMinCost(int currentCost, int linkCost, float fraction,
      int nodeCost) {
    int cost = nodeCost + (int)(linkCost * fraction);
    if (cost < currentCost) {
      return cost;
    }
    return currentCost;
  }
  
     
  /**
   * A node is covered when it has any recorded cost; a point on a link when its link is full or
   * its percentage lies inside one of the link's intervals.
   */
  public boolean isCovered(PointOnNet point) {
    if (point.isNode()) {
      int nodeId = nodeIdMap.getInternalId(point.getNodeId());
      return singleNodeCosts.containsKey(nodeId) || multipleNodeCosts.containsKey(nodeId);
    } else {
      int linkId = linkIdMap.getInternalId(point.getLinkId());
      if (fullLinks.containsKey(linkId)) {
        // If the point is covered by a full link, then return true.
        return true;
      } else {
        // Check whether the point is present in any one of the singleInternalLink
        InternalLinkInterval interval = singleLinkIntervalMap.get(linkId);
        if (interval != null) {
          FloatInterval fInterval = interval.getInterval();
          double fraction = point.getPercentage();
          // The product of the distances to both ends is zero or negative exactly when the
          // fraction lies between them, ends included, whichever end is larger, so forward and
          // backward intervals need no separate case. Example: [0.2, 0.6] with fraction 0.4 gives
          // 0.2 * -0.2 = -0.04, covered; fraction 0.7 gives 0.5 * 0.1 = 0.05, not covered.
          if ((fraction - fInterval.getStart()) * (fraction - fInterval.getEnd()) <= 0) {
            return true;
          }
        }
        InternalLinkInterval[] intervals = multiLinkIntervalMap.get(linkId);
        if (intervals != null) {
          double fraction = point.getPercentage();
          for (int i = 0; i < intervals.length; i++) {
            FloatInterval fInterval = intervals[i].getInterval();
            if ((fraction - fInterval.getStart()) * (fraction - fInterval.getEnd()) <= 0) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Maps the external link id to the external id of the node the link is entered from under the
   * buffer's direction.
   */
  public long getFromNodeId(long externalLinkId) {
    int fromInternalNodeId = getInternalFromNodeId(linkIdMap.getInternalId(externalLinkId));
    return nodeIdMap.getExternalId(fromInternalNodeId);
  }
  
  /**
   * Uses a fresh iterator, so the shared linkIterator keeps its position. Returns the start node
   * unless direction is BACKWARD, then the end node, and Integer.MIN_VALUE when the iterator finds
   * no link.
   */
  public int getInternalFromNodeId(int internalLinkId) {
    LinkIterator link = network.newLinkIterator();
    link.setLinkId(internalLinkId);
    if (link.next()) {
      int fromNodeId = Integer.MIN_VALUE;
      if (direction != Direction.BACKWARD) {
        fromNodeId = link.getStartNodeId();
      } else {
        fromNodeId = link.getEndNodeId();
      }
      return fromNodeId;
    }
    return Integer.MIN_VALUE; // link not found
  }
  
  /**
   * Cost at the link's entry node for the predecessor link recorded for this link;
   * Integer.MIN_VALUE when the node has no entry for that predecessor.
   */
  public int getInternalFromNodeCost(int internalLinkId) {
    return getInternalNodeCost(getInternalFromNodeId(internalLinkId), 
        getInternalPrevLinkId(internalLinkId));
  }
  

  /**
   * Converts each internal cost to external units, keeping the order.
   */
  private double[] internalToExternalCosts(int[] costs) {
    double[] convertedCosts = new double[costs.length];
    for(int i = 0; i < costs.length; i++) {
      convertedCosts[i] = costConverter.internalToExternalCost(costs[i]);
    }
    return convertedCosts;
  }

  /**
   * Both branches return external cost units.
   */
  public double getCost(PointOnNet point) {
    if (point.isNode()) {
      return getNodeCost(point.getNodeId());
    } else {
      return getPointOnLinkCost(point.getLinkId(), point.getPercentage());
    }
  }
  
  /**
   * Returns the only cost of a node reached once, or the smallest of its costs over all
   * predecessor links; Integer.MIN_VALUE when the node is not in the buffer.
   */
  private int getInternalNodeCost(int nodeId) {
    Long single = singleNodeCosts.get(nodeId);
    if (single != null) {
      return longToLowerInt(single.longValue());
    }    
    // A node missing from both maps was not reached.
    long[] multi = multipleNodeCosts.get(nodeId);
    if (multi == null) {
      return Integer.MIN_VALUE;
    }
    // Starting at Integer.MAX_VALUE lets the first stored cost always replace it.
    int cost = Integer.MAX_VALUE;
    for (int i = 0; i < multi.length; i ++) {
      int c = longToLowerInt(multi[i]);
      if (c < cost) {
        cost = c;                  
      }
    }
    return cost;
  }

  private double getPointOnLinkCost(long linkId, float fraction) {
    int cost = getPointOnLinkCostInternal(linkIdMap.getInternalId(linkId), fraction);    
    return costConverter.internalToExternalCost(cost);
  }
  
  /**
   * Cost to reach a fraction along a link. With centers on the link, each center gives a candidate
   * and the smallest is returned. Without centers, the cost is the start node's lowest cost plus
   * the scaled link cost, or Integer.MAX_VALUE if the start node was not reached.
   */
  private int getPointOnLinkCostInternal(int linkId, float fraction) {
    int linkCost;
    int nodeCost;
    linkIterator.setLinkId(linkId);
    linkCost = linkIterator.getCost();
    int cost = Integer.MAX_VALUE;
    int centerLinkCost = 0;
    boolean found = false;
    // Only a non-empty list counts as having centers; otherwise the start-node path below is used.
    ArrayList<Float> centers = centerPointOnLink.get(linkId);
    if (centers != null && centers.size() > 0) {
      Iterator<Float> itor = centers.iterator();
      while(itor.hasNext()) {
        float fraction2 = itor.next().floatValue();;
        // A center before the point reaches it along the link alone: link cost 200, center 0.25
        // and point 0.75 give 0 + 200 * 0.5 = 100.
        if (fraction2 < fraction) {
          cost = updateMinCost(cost, linkCost, fraction-fraction2, centerLinkCost);
          found = true;
        } else if (fraction2 > fraction) {
          // A center after the point is not on the way from the start node, so the candidate is
          // the start node's cost for this link's predecessor plus the cost up to the fraction; it
          // is skipped when the node has no entry for that predecessor.
          nodeCost = getInternalNodeCost(linkIterator.getStartNodeId(), getInternalPrevLinkId(linkId));
          if (nodeCost != Integer.MIN_VALUE) {
            cost = updateMinCost(cost, linkCost, fraction, nodeCost);
          }
          found = true;
        } else {
          // the pointOnLink is just the center point
          cost = 0;
          found = true;
        }
      }
      if (found) {
        return cost;
      }
    }
    // Without centers the node's minimum over all predecessors is used, not the cost tied to this
    // link's predecessor.
    nodeCost = getInternalNodeCost(linkIterator.getStartNodeId());
    if (nodeCost != Integer.MIN_VALUE) {
      cost = updateMinCost(cost, linkCost, fraction, nodeCost);
    } else {
      cost = Integer.MAX_VALUE;
    }
    found = true;
    if (found) {
      return cost;
    }
    return Integer.MIN_VALUE;
  }
  
  /**
   * Converts the ids to internal ones, computes the internal cost range and converts both of its
   * ends to external cost.
   */
  public DoubleInterval getLinkIntervalCost(long linkId, long prevLinkId, 
      FloatInterval interval) {
    IntInterval costSetting = getInternalLinkIntervalCosts(
        linkIdMap.getInternalId(linkId), linkIdMap.getInternalId(prevLinkId), interval);
    return new DoubleInterval(costConverter.internalToExternalCost(costSetting.getStart()), 
      costConverter.internalToExternalCost(costSetting.getEnd()));
  }
  
  /**
   * Returns the costs at the interval's start and end fractions, or null when none can be derived.
   * The entry node is the start node for a forward interval and the end node otherwise, with its
   * cost taken for the given predecessor link; links holding centers are costed through
   * computeCentralLinkIntervalCost.
   */
  public IntInterval getInternalLinkIntervalCosts(int linkId, int prevLinkId, FloatInterval interval) {
    int centerLinkCost, nodeCost;
    linkIterator.setLinkId(linkId);
    centerLinkCost = linkIterator.getCost();;
    nodeCost = getInternalNodeCost(
        (interval.isForward()) ? linkIterator.getStartNodeId():linkIterator.getEndNodeId(), 
         prevLinkId);
    ArrayList<Float> centers = centerPointOnLink.get(linkId);
    if (centers != null && centers.size() > 0) {
      return computeCentralLinkIntervalCost(centerLinkCost, nodeCost, interval, centers);
    } else {
      return computeNonCentralLinkIntervalCost(centerLinkCost, nodeCost, interval);
    }
  }
  
  /**
   * Tries each center on the link and keeps the candidate with the lowest start cost; a center at
   * the interval start returns zero-based costs at once. Returns null when no center yields a
   * candidate.
   */
  private IntInterval computeCentralLinkIntervalCost(int linkCost, int nodeCost, FloatInterval interval,
      ArrayList<Float> centers) {
    IntInterval tmp = null, newTmp = null;
    double ret  = Double.MAX_VALUE;
    Iterator<Float> itor = centers.iterator();
    while (itor.hasNext()) {
      float centerPoint = itor.next().floatValue();;
      // Compared within TOLERANCE: a center above the interval start means the interval lies below
      // it, and a center below means the interval lies above it.
      int c = compare(centerPoint, interval.getStart());
      if (c == 0) {
        return computeZeroStartIntervalCost(linkCost, interval);
      } else if (c > 0) {
        newTmp = computeBackwardStartIntervalCost(linkCost, nodeCost, interval, centerPoint);
        if (newTmp != null && newTmp.getStart() < ret) {
          tmp = newTmp;
          ret = tmp.getStart();
        }
      } else {
        newTmp = computeForwardStartIntervalCost(linkCost, nodeCost, interval, centerPoint);
        if (newTmp != null && newTmp.getStart() < ret) {
          tmp = newTmp;
          ret = tmp.getStart();
        }
      }
    }
    return tmp;
  }
  
  /**
   * The interval starts at a center, so its start costs 0 and its end costs the link cost times
   * the interval length. Example: link cost 80 and [0.25, 0.75] give [0, 40]; a point interval, or
   * a link cost of Integer.MIN_VALUE, gives [0, 0].
   */
  private IntInterval computeZeroStartIntervalCost(int linkCost, FloatInterval interval) {    
    IntInterval tmp = null;
    if (interval.isForward()) {
      if (linkCost != Integer.MIN_VALUE) {
        tmp = new IntInterval(0, (int)(linkCost * (interval.getEnd() - interval.getStart())));
      } else {
        tmp = new IntInterval(0, 0);
      }
    } else if (interval.isBackward()) {
      if (linkCost != Integer.MIN_VALUE) {
        tmp = new IntInterval(0, (int)(linkCost * (interval.getStart() - interval.getEnd())));
      } else {
        tmp = new IntInterval(0, 0);
      }
    } else {
      tmp = new IntInterval(0, 0);
    }
    return tmp;
  }
  
  /**
   * For a backward or point interval below the center, costs grow with distance from the center:
   * link cost 100, center 0.75 and [0.5, 0.25] give [25, 50]. A forward interval is costed from
   * the entry node as if no center were present; null when the link cost is Integer.MIN_VALUE.
   */
  private IntInterval computeBackwardStartIntervalCost(int linkCost, int nodeCost,
      FloatInterval interval, float center) {
    IntInterval tmp = null;
    if (interval.isBackward() || interval.isPoint()) {
      if (linkCost != Integer.MIN_VALUE) {
        tmp = new IntInterval((int)(linkCost * (center - interval.getStart())), 
                              (int)(linkCost * (center - interval.getEnd())));
      }
    } else if (interval.isForward()) {
      tmp = computeNonCentralLinkIntervalCost(linkCost, nodeCost, interval);
    }
    return tmp;
  }
  
  /**
   * Mirror of computeBackwardStartIntervalCost for an interval above the center: link cost 100,
   * center 0.25 and [0.5, 0.75] give [25, 50]. A backward interval is costed from the entry node
   * instead.
   */
  private IntInterval computeForwardStartIntervalCost(int linkCost, int nodeCost,
      FloatInterval interval, float center) {
    IntInterval tmp = null;
    if (interval.isForward() || interval.isPoint()) {
      if (linkCost != Integer.MIN_VALUE) {
        tmp = new IntInterval((int)(linkCost * (interval.getStart() - center)), 
                              (int)(linkCost * (interval.getEnd() - center)));
      }
    } else if (interval.isBackward()) {
      tmp = computeNonCentralLinkIntervalCost(linkCost, nodeCost, interval);
    }
    return tmp;
  }
  
  /**
   * Costs measured from the entry node: forward fractions are used as they are, and any other
   * interval's fractions become distances from the end node through 1 - fraction. Example:
   * backward [0.75, 0.25], link cost 100 and node cost 50 give [75, 125]. Null when either cost is
   * Integer.MIN_VALUE.
   */
  private IntInterval computeNonCentralLinkIntervalCost(int linkCost, int nodeCost, FloatInterval interval) {
    IntInterval tmp = null;
    float startFraction, endFraction;
    if (interval.isForward()) {
      startFraction = interval.getStart();
      endFraction = interval.getEnd();
    } else  {
      startFraction = 1.0f - interval.getStart();
      endFraction = 1.0f - interval.getEnd();
    }
    if (nodeCost != Integer.MIN_VALUE && linkCost != Integer.MIN_VALUE) {
      tmp = new IntInterval(nodeCost + (int)(startFraction * linkCost),
          nodeCost + (int)(endFraction * linkCost));
    }
    return tmp;
  }

  /**
   * Records one way of reaching a node. The first call stores a packed value in singleNodeCosts,
   * the second moves both values into a two-element array in multipleNodeCosts, and each later
   * call copies the array one element longer. Entries are never merged, so a repeated predecessor
   * adds another pair.
   */
  public void addInternalNode(int node, int prevLink, int cost) {    
    long value = mapTwoIntsToLong(prevLink, cost);
    Long single = singleNodeCosts.get(node);
    long [] multi;    
    if (single != null) {
      multi = new long[2];
      multi[0] = single.longValue();
      multi[1] = value;
      multipleNodeCosts.put(node, multi);
      singleNodeCosts.remove(node);
    } else {
      multi = multipleNodeCosts.get(node);
      if (multi != null) {        
        long[] tmp = new long[multi.length + 1];
        System.arraycopy(multi, 0, tmp, 0, multi.length);
        tmp[multi.length] = value;        
        multipleNodeCosts.put(node, tmp);
      } else {
        singleNodeCosts.put(node, value);
      }      
    }
  }

  /**
   * Puts higher into the top 32 bits and adds lower. Example: 7 and 25 give 7 * 4294967296 + 25 =
   * 30064771097, which longToHigherInt and longToLowerInt split back into 7 and 25.
   */
  public static long mapTwoIntsToLong(int higher, int lower) {
    return (((long)higher) << 32) + ((long)lower);
  }
     
  public static int longToHigherInt(long value) {
    return (int)(value >>> 32);
  }
  
  /**
   * Shifting left by 32 and back with the unsigned shift keeps only the low 32 bits, which the
   * cast returns.
   */
  public static int longToLowerInt(long value) {
    return (int)(value << 32 >>> 32);
  }

  /**
   * Flattens a node's entries into [prevLinkId0, cost0, prevLinkId1, cost1, ...] in insertion
   * order; null when the node is absent.
   */
  private int[] getInternalNodeCosts(int nodeId) {
    Long single = singleNodeCosts.get(nodeId);
    if (single == null) {
      int[] result = null;
      long[] multi = multipleNodeCosts.get(nodeId);
      if (multi == null) {
        return null;
      }
      result = new int [multi.length * 2];
      for (int i = 0; i < multi.length; i++) {
        result[2 * i] = longToHigherInt(multi[i]);
        result[2 * i + 1] = longToLowerInt(multi[i]);
      }
      return result;
    } else {
      return new int[] { longToHigherInt(single.longValue()),
          longToLowerInt(single.longValue()) };
    }
    
    
  }
  
  /**
   * Minimum cost over all predecessors; for an absent node the Integer.MIN_VALUE marker is handed
   * to the converter as is.
   */
  public double getNodeCost(long externalNodeId) {
    int nodeId = nodeIdMap.getInternalId(externalNodeId);
    int nodeCost = getInternalNodeCost(nodeId);
    return costConverter.internalToExternalCost(nodeCost);
  }
  
  public double getNodeCost(long externalNodeId, long externalPrevLinkId) {
    int nodeId = nodeIdMap.getInternalId(externalNodeId);
    int preLinkId = linkIdMap.getInternalId(externalPrevLinkId);
    int nodeCost = getInternalNodeCost(nodeId, preLinkId);
    return costConverter.internalToExternalCost(nodeCost);
  }
  
  /**
   * Returns the cost of the first pair whose predecessor matches, so with a repeated predecessor
   * the earliest pair wins; Integer.MIN_VALUE when none matches.
   */
  public int getInternalNodeCost(int nodeId, int prevLinkId) {
    int[] costs = getInternalNodeCosts(nodeId);
    if (costs != null) {
      // costs holds <prevLinkId, cost> pairs
      for (int i = 0; i < costs.length / 2; i++) {
        if (costs[2 * i] == prevLinkId) {
          return costs[2 * i + 1];
        }
      }
    }
    return Integer.MIN_VALUE;
  }
  
  public long getPrevLinkId(long externalLinkId) {
    int prevLinkId = getInternalPrevLinkId(linkIdMap.getInternalId(externalLinkId));
    return linkIdMap.getExternalId(prevLinkId);
  }
  
  /**
   * Looks in fullLinks, then the single interval, then each of the two-interval array in order,
   * skips predecessors equal to Integer.MIN_VALUE and returns the first other one found;
   * Integer.MIN_VALUE if there is none.
   */
  private int getInternalPrevLinkId(int linkId) {
    Integer prevLinkId = fullLinks.get(linkId);
    if (prevLinkId != null  && prevLinkId.intValue() != Integer.MIN_VALUE) {
        return prevLinkId.intValue();
    }
    InternalLinkInterval linkInterval = singleLinkIntervalMap.get(linkId);
    if (linkInterval != null) {
      prevLinkId = linkInterval.getPrevLinkId();
      if (prevLinkId.intValue() != Integer.MIN_VALUE) {
        return prevLinkId.intValue();
      }
    }
    InternalLinkInterval [] linkIntervals = multiLinkIntervalMap.get(linkId);
    if (linkIntervals != null) {
      for (int i = 0; i < linkIntervals.length; i++) {
        prevLinkId = linkIntervals[i].getPrevLinkId();
        if (prevLinkId.intValue() != Integer.MIN_VALUE) {
          return prevLinkId.intValue();
        }
      }
    }
    return Integer.MIN_VALUE;
  }
   
  /**
   * Removes the link specified by the external link Id.
   * It should be noted that the provided link Id is always external link Id.
   *
   * @param externalLinkId the external ID of the link to be removed
   */
  public void removeLink(long externalLinkId) {
    
    // Only coverage is removed; centers on the link and node costs stay as they are.
    int internalLinkId = linkIdMap.getInternalId(externalLinkId);
    // Remove the link from fullLinks and both link interval maps
    fullLinks.remove(internalLinkId);
    singleLinkIntervalMap.remove(internalLinkId);
    multiLinkIntervalMap.remove(internalLinkId);
  }

  /**
   * Removes the node specified by the external node Id.
   * It should be noted that the provided node Id is always the external node Id.
   *
   * @param externalNodeId the external node ID of the node to be removed.
   */
  public void removeNode(long externalNodeId) {
    // Links and center points stay untouched.
    int internalNodeId = nodeIdMap.getInternalId(externalNodeId);
    // Remove the cost.
    singleNodeCosts.remove(internalNodeId);
    multipleNodeCosts.remove(internalNodeId);
  }

  /**
   * Ids from singleNodeCosts come first; since a node is never in both maps, no id repeats.
   */
  public long [] getNodeIds() {
    if (singleNodeCosts == null)  {
      return null;
    }
    int [] singleNodeIds = singleNodeCosts.keys();
    int [] multipleNodeIds = multipleNodeCosts.keys();
    int [] internalNodeIds = new int [singleNodeIds.length + multipleNodeIds.length];
    System.arraycopy(singleNodeIds, 0, internalNodeIds, 0, singleNodeIds.length);
    System.arraycopy(multipleNodeIds, 0, internalNodeIds, singleNodeIds.length,
        multipleNodeIds.length);
    long [] externalNodeIds = new long [internalNodeIds.length];
    for (int i = 0; i < internalNodeIds.length; i++) {
      externalNodeIds[i] = nodeIdMap.getExternalId(internalNodeIds[i]);
    }
    return externalNodeIds;
  }

  public long [] getLinkIds() {
    int[] internalIds = getInternalLinkIds();
    long [] linkIds = new long[internalIds.length];
    for (int i = 0; i < internalIds.length; i++) {
      linkIds[i] = linkIdMap.getExternalId(internalIds[i]);
    }
    
    return linkIds;
  }

  /**
   * Concatenates full, single-interval and two-interval link ids in that order; the add methods
   * keep each link in one map, so ids do not repeat.
   */
  public int [] getInternalLinkIds() {
    int [] fullLinkIds = fullLinks.keys();
    int [] singleLinkIds = singleLinkIntervalMap.keys();
    int [] multipleLinkIds = multiLinkIntervalMap.keys();
    int NUM = fullLinkIds.length + singleLinkIds.length + multipleLinkIds.length;
    int [] internalIds = new int[NUM];
    System.arraycopy(fullLinkIds, 0, internalIds, 0, fullLinkIds.length);
    System.arraycopy(singleLinkIds, 0, internalIds, fullLinkIds.length, singleLinkIds.length);
    System.arraycopy(multipleLinkIds, 0, internalIds, fullLinkIds.length + singleLinkIds.length,
        multipleLinkIds.length);
    return internalIds;
  }
  
  /**
   * Maps each internal id through the given map, keeping the order.
   */
  private static long[] internalToExternalIds(int[] internalIds, InternalExternalIdMap idMap) {
    long [] externalIds = new long[internalIds.length];
    for (int i = 0; i < externalIds.length; i++) {
      externalIds[i] = idMap.getExternalId(internalIds[i]);
    }
    return externalIds;
  }
  
  public long [] getFullLinkIds() {
    return internalToExternalIds(fullLinks.keys(), linkIdMap);    
  }

  public boolean isFullLink(long externalLinkId) {
    int internalLinkId = linkIdMap.getInternalId(externalLinkId);
    return fullLinks.containsKey(internalLinkId);
  }

  public boolean isSinglePartialLink(long externalLinkId) {
    int internalLinkId = linkIdMap.getInternalId(externalLinkId);
    return singleLinkIntervalMap.containsKey(internalLinkId);
  }

  public boolean isMultiplePartialLink(long externalLinkId) {
    int internalLinkId = linkIdMap.getInternalId(externalLinkId);
    return multiLinkIntervalMap.containsKey(internalLinkId);
  }
   
  public long [] getSingleLinkIntervalIds() {
    return internalToExternalIds(singleLinkIntervalMap.keys(), linkIdMap);  
  }

  public long [] getMultipleLinkIntervalIds() {
    return internalToExternalIds(multiLinkIntervalMap.keys(), linkIdMap);
  }

  /**
   * Returns the intervals covering a link with external predecessor ids, or null when the link is
   * not covered. A full link gets one interval over the whole link in the buffer's direction.
   * Partial links return their stored FloatInterval objects, so changes made through them reach
   * the buffer.
   */
  public LinkInterval[] getLinkIntervals(long externalLinkId) {
    // Initialize the array of internal link interval to return
    LinkInterval [] linkIntervals = null;
    // Get the internal Link Id corresponding to the external link Id.
    int currentInternalLinkId = linkIdMap.getInternalId(externalLinkId);
    
    Integer prevInternLinkId = fullLinks.get(currentInternalLinkId);
    
    if (prevInternLinkId != null) {
      FloatInterval interval = null;
      if (direction != Direction.BACKWARD) {
        interval = new FloatInterval(0.0f, 1.0f);
      } else {
        interval = new FloatInterval(1.0f, 0.0f);
      }
      linkIntervals = new LinkInterval[] {
          new LinkInterval(linkIdMap.getExternalId(prevInternLinkId), interval) };
    } else {
      // Check if the link is present in either single or multiple link interval maps.
      InternalLinkInterval ili = singleLinkIntervalMap.get(currentInternalLinkId);

      if (ili != null) {
        linkIntervals = new LinkInterval[] { new LinkInterval(linkIdMap.getExternalId(ili.prevLinkId),
            ili.interval) };
      } else {
        InternalLinkInterval[] iliArray = multiLinkIntervalMap.get(currentInternalLinkId);
        if (iliArray != null) {
          linkIntervals = new LinkInterval[iliArray.length];
          for (int i = 0; i < iliArray.length; i++) {
            linkIntervals[i] = new LinkInterval(linkIdMap.getExternalId(iliArray[i].getPrevLinkId()),
                iliArray[i].getInterval());
          }
        }
      }
    }
    return linkIntervals;
  }

  /**
   * Each reached node counts once, however many predecessors it has.
   */
  public int getNumberOfNodes() {
    if (singleNodeCosts != null) {
      return singleNodeCosts.size() + multipleNodeCosts.size();
    }
    return 0;
  }

  /**
   * Each covered link counts once, whether full or partial.
   */
  public int getNumberOfLinks() {
    int ret = 0;
    if (fullLinks != null) {
      ret += fullLinks.size();
    }
    if (singleLinkIntervalMap != null) {
      ret += singleLinkIntervalMap.size();
    }
    if (multiLinkIntervalMap != null) {
      ret += multiLinkIntervalMap.size();
    }
    return ret;
  }


  /**
   * Integer.MIN_VALUE from the id map is treated as an unknown id and answers false without a map
   * lookup.
   */
  public boolean hasLink(long externalLinkId) {
    int linkId = linkIdMap.getInternalId(externalLinkId);
    if (linkId == Integer.MIN_VALUE) return false;
    return fullLinks.containsKey(linkId) || singleLinkIntervalMap.containsKey(linkId)
        || multiLinkIntervalMap.containsKey(linkId);
  }

  public boolean hasNode(long externalNodeId) {
    int nodeId = nodeIdMap.getInternalId(externalNodeId);
    if (nodeId == Integer.MIN_VALUE) return false;
    return singleNodeCosts.containsKey(nodeId) || multipleNodeCosts.containsKey(nodeId);
  }

  /**
   * Returns 1 or -1 only when d1 and d2 differ by more than TOLERANCE, otherwise 0.
   */
  private static int compare(double d1, double d2) {
    double comp = d1 - d2;
    if (comp > TOLERANCE) {
      return 1;
    }
    if (comp < - TOLERANCE) {
      return -1;
    }
    return 0;
  }
  
  /**
   * Returns a copy of the array, or null for null.
   */
  private static double [] cloneArray(double [] elements) {
    double[] ret = null;
    if (elements != null) {
      ret = new double[elements.length];
      System.arraycopy(elements, 0, ret, 0, elements.length);
    }
    return ret;
  }
   
  /**
   * Fractions along a link from start to end; their order gives the direction, so [0.2, 0.6] is
   * forward and [0.6, 0.2] backward. Mutable, since addInternalPartialLinkInterval may move the
   * end.
   */
  public static class FloatInterval {
    private float start;
    private float end;

    public FloatInterval(float dim1, float dim2) {
      start = dim1;
      end = dim2;
    }

    public float getStart() {
      return start;
    }
    
    public float getEnd() {
      return end;
    }
    
    public void setStart(float val) {
      this.start = val;
    }
    
    public void setEnd(float val) {
      this.end = val;
    }
    
    public float length() {
      return Math.abs(end - start);
    }
    
    /**
     * True only when start is below end by more than TOLERANCE.
     */
    public boolean isForward() {
      return compare(start, end) < 0;
    }

    public boolean isBackward() {
      return compare(start, end) > 0;
    }

    /**
     * Ends equal within TOLERANCE; exactly one of isForward, isBackward and isPoint holds for any
     * interval.
     */
    public boolean isPoint() {
      return compare(start, end) == 0;
    }
  }

  /**
   * Cost range in internal units; end may be below start, and length is the absolute difference.
   */
  public static class IntInterval {
    private int start;
    private int end;

    public IntInterval(int dim1, int dim2) {
      start = dim1;
      end = dim2;
    }
    
    public int getStart() {
      return start;
    }
    
    public int getEnd() {
      return end;
    }
 
    public int length() {
      return Math.abs(end - start);
    }

  }
  
  /**
   * Cost range in external units, as returned by getLinkIntervalCost.
   */
  public static class DoubleInterval {
    private double start;
    private double end;

    public DoubleInterval(double dim1, double dim2) {
      start = dim1;
      end = dim2;
    }
    
    public double getStart() {
      return start;
    }
    
    public double getEnd() {
      return end;
    }
 
    public double length() {
      return Math.abs(end - start);
    }
  }

  /**
   * Interval paired with an internal predecessor link id, as stored in the buffer's link maps.
   */
  public static class InternalLinkInterval {
    private int prevLinkId;
    private FloatInterval interval;

    public InternalLinkInterval(int prevLinkId, FloatInterval interval) {
      this.prevLinkId = prevLinkId;
      this.interval = interval;
    }
    public void setPrevLinkId(int prevLinkId) {
      this.prevLinkId = prevLinkId;
    }
    
    public int getPrevLinkId () {
      return prevLinkId;
    } 
    
    public void setInterval(FloatInterval interval) {
      this.interval = interval;
    }
    
    public FloatInterval getInterval() {
      return interval;
    }
  }

  /**
   * Interval paired with an external predecessor link id, as returned by getLinkIntervals.
   */
  public static class LinkInterval {
    private long prevLinkId;
    private FloatInterval interval;

    protected LinkInterval(long prevLinkId, FloatInterval interval) {
      this.prevLinkId = prevLinkId;
      this.interval = interval;
    }
    public void setPrevLinkId(long prevLinkId) {
      this.prevLinkId = prevLinkId;
    }
    
    public long getPrevLinkId () {
      return prevLinkId;
    } 
    
    public void setInterval(FloatInterval intervalVal) {
      this.interval = intervalVal;
    }
    
    public FloatInterval getInterval() {
      return interval;
    }

  }
  
  /**
   * Collects the intervals of one internal link together with a reverse flag. prevLinkIds[i] pairs
   * with intervals[i], so prevLinkIds needs at least as many entries; with null or empty intervals
   * the list stays null until an add method creates it.
   */
  public static class LinkIntervals {
    int linkId;
    boolean isReverse;
    ArrayList<LinkInterval> linkIntervals = null;

    public LinkIntervals(int linkId, boolean isReverse, int[] prevLinkIds,
        FloatInterval[] intervals) {
      this.linkId = linkId;
      this.isReverse = isReverse;

      if (intervals != null && intervals.length > 0) {
        this.linkIntervals = new ArrayList<LinkInterval>(intervals.length);

        for (int i = 0; i < intervals.length; i++) {
          // Each int predecessor id is widened to long.
          linkIntervals.add(new LinkInterval(prevLinkIds[i], intervals[i]));
        }
      }
    }

    public int getInternalLinkId() {
      return linkId;
    }

    public boolean isReverse() {
      return isReverse;
    }

    /**
     * Null when no interval was ever added.
     */
    public LinkInterval[] getLinkIntervalArray() {
      if (linkIntervals == null) {
        return null;
      }
      return linkIntervals.toArray(new LinkInterval[0]);
    }

    public FloatInterval[] getIntervals() {
      if (linkIntervals == null) {
        return null;
      }
      FloatInterval[] intervals = new FloatInterval[linkIntervals.size()];
      for (int i = 0; i < intervals.length; i++) {
        intervals[i] = linkIntervals.get(i).getInterval();
      }
      return intervals;
    }

    /**
     * Adds each interval unless one with the same ends within TOLERANCE is already present or it
     * is a point; an accepted interval is in the list before the next check, so repeats inside the
     * same array are caught too.
     */
    public void addIntervals(LinkInterval [] linkIntervalsToAdd) {
      if (this.linkIntervals == null) {
        this.linkIntervals = new ArrayList<LinkInterval>();
      }
      for (int i = 0; i < linkIntervalsToAdd.length; i++) {
        // Check that the interval is not already present.
        if (!hasInterval(linkIntervalsToAdd[i].getInterval())) {
          // Also check that the interval is not a point.
          if (!linkIntervalsToAdd[i].getInterval().isPoint()) 
            linkIntervals.add(linkIntervalsToAdd[i]);
        }
      }
    }

    /**
     * Same rule for a single interval: no duplicates within TOLERANCE and no points.
     */
    public void addInterval(LinkInterval intervalToAdd) {
      if (this.linkIntervals == null) {
        this.linkIntervals = new ArrayList<LinkInterval>();
      }
      // Check that the interval is not already present.
      if (!hasInterval(intervalToAdd.getInterval())) {
        // Also check that the interval is not a point.
        if (!intervalToAdd.getInterval().isPoint()) 
          linkIntervals.add(intervalToAdd);
      }
    }

    /**
     * This method checks whether the interval is already added or not.
     *
     * @param interval the interval to check for
     * @return if the interval is added
     */
    public boolean hasInterval(FloatInterval interval) {
      // Both ends are compared within TOLERANCE, so [0.2, 0.6] and [0.6, 0.2] count as different
      // intervals.
      Iterator iter = linkIntervals.iterator();
      while(iter.hasNext()) {
        LinkInterval val = (LinkInterval)iter.next();
        FloatInterval intervalVal = val.getInterval();
        if (compare(intervalVal.start, interval.start) == 0 && 
            compare(intervalVal.end, interval.end) == 0) {
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Costs at a link's two end nodes and along it in each direction; each starts at
   * Integer.MIN_VALUE, the value this class uses for a cost that is not available.
   */
  private static class LinkCost {

    int startNodeCost = Integer.MIN_VALUE;

    int forwardLinkCost = Integer.MIN_VALUE;

    int endNodeCost = Integer.MIN_VALUE;

    int backwardLinkCost = Integer.MIN_VALUE;

    LinkCost() {
    }

    void setStartNodeCost(int startNodeCost) {
      this.startNodeCost = startNodeCost;
    }

    int getStartNodeCost() {
      return startNodeCost;

    }

    void setForwardLinkCost(int forwardLinkCost) {
      this.forwardLinkCost = forwardLinkCost;
    }

    int getForwardLinkCost() {
      return forwardLinkCost;
    }

    void setEndNodeCost(int endNodeCost) {
      this.endNodeCost = endNodeCost;
    }

    int getEndNodeCost() {
      return endNodeCost;
    }

    void setBackwardLinkCost(int backwardLinkCost) {
      this.backwardLinkCost = backwardLinkCost;
    }

    int getBackwardLinkCost() {
      return backwardLinkCost;
    }

  }
}
