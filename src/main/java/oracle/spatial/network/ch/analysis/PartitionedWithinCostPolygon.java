/*
 * Finds the nodes that lie within a cost limit of a set of start nodes, using the network's
 * partitions, and wraps their point geometries in a concave hull. A bounded search over the
 * contraction hierarchy records the cost of each reached boundary node and marks every partition
 * that has a boundary node within the limit. Each marked partition either stays as fully within
 * cost or moves to the active set when a boundary node fails the coverage test. Active partitions
 * are scanned node by node, while fully contained partitions add all their nodes, or only their
 * sample and lands-end nodes, without scanning. When no partition is marked, a plain within-cost
 * search on the original network is used instead; the result may finally be cut to the connected
 * component of the first start node.
 */
package oracle.spatial.network.ch.analysis;

import java.security.SecureRandom;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.Identifiable;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.IntToIntHashMap;
import oracle.spatial.util.Logger;

/** This is an instance of WithinCostPolygonAlgorithm. It uses partition/boundary graph.
 */
class PartitionedWithinCostPolygon implements WithinCostPolygonAlgorithm {

  private final static Logger logger = Logger.getLogger(PartitionedWithinCostPolygon.class.getName());

  /**
   * Integer flags for the outcome of the coverage test in updatePartitionOutFlag.
   */
  private final static int TRUE  = 1;
  private final static int FALSE = 0;

  protected ContractionHierarchy ch;
  protected Network originalNetwork;
  protected IntHashMap<Preprocessor.MaxReachInfo> maxReach;
  /**
   * Indexed by partition id; each row lists that partition's lands-end nodes, which boundary-only
   * mode keeps. sampleNodes is indexed the same way.
   */
  protected int[][] landsEndNodes;
  protected int[][] sampleNodes;

  protected DisjointGroups connectedComponents;

  protected GeometryReader nodeGeometryReader;
  protected GeometryReader linkGeometryReader;

  protected ConcaveHullGenerator concaveHullGenerator;

  protected Direction direction;

  public InternalExternalIdMap nodeIdMap;

  public PartitionedWithinCostPolygon(ContractionHierarchy ch, Network originalNetwork,
                                      IntHashMap<Preprocessor.MaxReachInfo> maxReach, int[][] landsEndNodes,
                                      int[][] sampleNodes,
                                      DisjointGroups connectedComponents,
                                      GeometryReader nodeGeometryReader,
                                      GeometryReader linkGeometryReader,
                                      ConcaveHullGenerator concaveHullGenerator,
                                      Direction direction
  ) {
    this.ch = ch;
    this.originalNetwork = originalNetwork;
    this.maxReach = maxReach;
    // A missing lands-end table becomes one empty row per partition, so later lookups by partition
    // id yield an empty set instead of failing. sampleNodes gets no such default.
    int nParts = originalNetwork.getNumberOfPartitions();
    if (landsEndNodes == null) {
      landsEndNodes = new int[nParts][0];
    }
    this.landsEndNodes = landsEndNodes;
    this.sampleNodes = sampleNodes;

    this.connectedComponents = connectedComponents;

    this.nodeGeometryReader = nodeGeometryReader;
    this.linkGeometryReader = linkGeometryReader;

    this.concaveHullGenerator = concaveHullGenerator;

    this.direction = direction;
  }


  /**
   * Records a reached boundary node's cost, even above the limit, for the later sweeps. It marks
   * the node's partition only when that cost is within the limit. The caller passes the unsettled
   * set, so one qualifying boundary node is enough: costs 120 and 80 against a limit of 100 still
   * mark the partition.
   */
  private static void updatePartitionInFlag(IntHashSet inPartitions,
                                            PathToNode node,
                                            IntToIntHashMap costMap, Network network,
                                            int costLimit) {
    int nodeId = node.getId();
    int cost = node.getCost();
    costMap.put(nodeId, cost);
    int nodePartition = network.getPartitionId(nodeId);

    if (!inPartitions.contains(nodePartition) && (cost <= costLimit)) {
      inPartitions.add(nodePartition);
    }
  }

  /**
   * Returns true when the partition must be scanned rather than taken whole, and an unreached
   * boundary node activates it at once. Otherwise the partition stays whole only if this node's
   * cost plus its stored within-partition reach fits the limit, and the same holds for every node
   * in its unreachable-boundary list, each of which must also have been reached. Example with
   * limit 100: boundary cost 30 plus reach 60 gives 90, but a listed node at cost 50 with reach 60
   * gives 110, so the result is true.
   */
  private static boolean updatePartitionOutFlag(IntHashMap<Preprocessor.MaxReachInfo> maxReachMap,
                                                int boundary, int partition,
                                                Dijkstra dijkstra, int costLimit,
                                                IntHashSet activePartitions,
                                                IntHashSet unsettledPartitions) {
    PathToNode boundaryNode = dijkstra.getVisitedNode(boundary);
    if (boundaryNode == null) {
      activatePartition(partition, activePartitions, unsettledPartitions);
      return true;
    }
    int tmpOutFlag = TRUE;
    Preprocessor.MaxReachInfo reachInfo = maxReachMap.get(boundary);
    if (boundaryNode.getCost() + reachInfo.getMaxReachWithinPartition() <= costLimit) {
      int vNodes[] = reachInfo.getUnreachableBoundaryNodes();
      for (int v = 0; v < vNodes.length; v++) {
        Preprocessor.MaxReachInfo reachInfo2 = maxReachMap.get(vNodes[v]);
        PathToNode pathToV = dijkstra.getVisitedNode(vNodes[v]);
        if (pathToV == null || (pathToV.getCost() + reachInfo2.getMaxReachWithinPartition() > costLimit)) {
          tmpOutFlag = FALSE;
          break;
        }
      }
    } else {
      tmpOutFlag = FALSE;
    }

    return tmpOutFlag == FALSE;
  }

  /**
   * Moves a partition from the unsettled set into the active set; repeating the call for the same
   * partition changes nothing further.
   */
  private static void activatePartition(int partition,
                                        IntHashSet activePartitions,
                                        IntHashSet unsettledPartitions) {
    activePartitions.add(partition);
    unsettledPartitions.remove(partition);
  }



  private static int[] findWithinCostNodes(final SearchNodeInfo[] nodeInfos, final int maxCost,
                                           final boolean boundaryOnly,
                                           final Direction direction,
                                           final Network originalNetwork,
                                           final ContractionHierarchy ch,
                                           final IntHashMap<Preprocessor.MaxReachInfo> maxReach,
                                           final int[][] landsEndNodes,
                                           final int[][] sampleNodes,
                                           final DisjointGroups connectedComponents) throws NetworkAnalysisException, NetworkAccessException {
    long startTime = System.currentTimeMillis();

    IntHashSet activePartitions = new IntHashSet();
    IntHashSet unsettledPartitions = new IntHashSet();
    IntToIntHashMap partitionNodeCostMap = new IntToIntHashMap();

    final Network network = ch.getNetwork();
    final ShortcutLinkMap shortcutLinkMap = ch.getShortcutLinkMap();

    IntHashSet startingPartitions = new IntHashSet();
    for (int n = 0; n < nodeInfos.length; n++) {
      final int partition = originalNetwork.getPartitionId(nodeInfos[n].getNodeId());
      startingPartitions.add(partition);
    }

    // One search over the contraction hierarchy, started from all start nodes together. Its
    // visited nodes and costs are read back by updatePartitionOutFlag, so this instance must
    // outlive the coverage test.
    Dijkstra dijkstra = new Dijkstra(network, shortcutLinkMap, direction,
                                     Integer.MAX_VALUE, maxCost, Integer.MAX_VALUE, 1024);
    dijkstra.initSingleSearch(nodeInfos);
    long now = System.currentTimeMillis();
    PathToNode n = dijkstra.getNextNodeToExpand();
    int expansions = 0;
    // Every node the search yields is expanded, but only boundary nodes feed the partition marking
    // and the cost map used by the sweeps.
    while (n != null) {
      int nodeId = n.getId();
      if (network.isBoundaryNode(nodeId)) {
        updatePartitionInFlag(unsettledPartitions, n, partitionNodeCostMap, network, maxCost);
      }
      dijkstra.expand(n, direction);
      n = dijkstra.getNextNodeToExpand();
      expansions++;
    }

    logger.info("Number of expansions during IN flag update: " + expansions);
    logger.info("Time to update partition IN flag: " + (System.currentTimeMillis() - now) + "ms");
    now = System.currentTimeMillis();

    // Walks a snapshot of the marked partitions, because activatePartition removes entries from
    // the live set during the loop. The first boundary node that fails the coverage test activates
    // the partition and ends its check. Partitions that pass for all their boundary nodes stay
    // unsettled and are later treated as fully within cost.
    int[] unsettledParts = unsettledPartitions.toArray();
    for (int p = 0; p < unsettledParts.length; p++) {
      int partition = unsettledParts[p];
      int[] boundaryNodes = network.getBoundaryNodesInPartition(partition);
      outer:
      for (int b = 0; b < boundaryNodes.length; b++) {
        if (updatePartitionOutFlag(maxReach, boundaryNodes[b], partition, dijkstra, maxCost,
                                   activePartitions, unsettledPartitions)) {
          activatePartition(partition, activePartitions, unsettledPartitions);
          break outer;
        }
      }
    }

    logger.info("Time to update partition OUT flag: " + (System.currentTimeMillis() - now) + "ms");

    // Nothing was marked, so no boundary node was reached within the limit; the whole answer comes
    // from a plain search on the original network and the partition steps are skipped.
    if (activePartitions.size() == 0 && unsettledPartitions.size() == 0) {
      return flatWicp(originalNetwork, shortcutLinkMap, direction, nodeInfos, maxCost, boundaryOnly);
    }
    now = System.currentTimeMillis();

    IntHashSet allWithinCostNodes = new IntHashSet();
    int[] activeParts = activePartitions.toArray();
    int[] nodeLevels = ch.getNodeLevels();
    // A partition holding a start node gets its own search from the start nodes; any other active
    // partition is swept using only the boundary costs recorded above.
    for (int p = 0; p < activeParts.length; p++) {
      int partition = activeParts[p];
      IntHashSet landsEndNodeSet = arrayToHashSet(landsEndNodes[partition]);
      if (startingPartitions.contains(partition)) {
        addWithinCostNodesInStartPartition(nodeInfos, maxCost, partition,
                                           boundaryOnly, direction, originalNetwork,
                                           allWithinCostNodes, landsEndNodeSet);
      } else {
        phastScanPartition(partition, network, nodeLevels, partitionNodeCostMap,
                           maxCost,
                           boundaryOnly, direction, allWithinCostNodes, landsEndNodeSet);

      }
    }

    long phastScanTime = System.currentTimeMillis() - now;
    logger.info("Time to phast scan: " + phastScanTime + "ms");
    logger.info("Time to find iso-cost nodes: " + (System.currentTimeMillis() - startTime) + "ms");

    if (logger.getLevel() <= 3) {
      logger.debug("Active partitions: " + activeParts.length);
      logger.debug(toString(activeParts));
      int[] unsettle = unsettledPartitions.toArray();
      logger.debug("Unsettled partitions: " + unsettle.length);
      logger.debug(toString(unsettle));
    }
    now = System.currentTimeMillis();

    int[] isoNodes = allWithinCostNodes.toArray();
    int[] unsettledPartitionArray = unsettledPartitions.toArray();

    logger.debug("Boundary only? " + boundaryOnly);
    // Fully contained partitions are appended without scanning: in boundary-only mode only their
    // sample and lands-end nodes, otherwise all their internal and boundary nodes.
    if (boundaryOnly) {
      int[][] landsEndNodeArrays = new int[unsettledPartitionArray.length][];
      int[][] sampleNodeArrays = new int[unsettledPartitionArray.length][];
      for (int p = 0; p < unsettledPartitionArray.length; p++) {
        int partition = unsettledPartitionArray[p];

        sampleNodeArrays[p] = sampleNodes[partition];
        landsEndNodeArrays[p] = landsEndNodes[partition];
      }
      isoNodes = mergeIntArrays(isoNodes, new int[][][]{sampleNodeArrays, landsEndNodeArrays});
    } else {
      int[][] internalNodeArrays = new int[unsettledPartitionArray.length][];
      int[][] boundaryNodeArrays = new int[unsettledPartitionArray.length][];
      for (int p = 0; p < unsettledPartitionArray.length; p++) {
        int partition = unsettledPartitionArray[p];

        internalNodeArrays[p] = network.getInternalNodesInPartition(partition);
        boundaryNodeArrays[p] = network.getBoundaryNodesInPartition(partition);
      }

      isoNodes = mergeIntArrays(isoNodes, new int[][][]{internalNodeArrays, boundaryNodeArrays});
    }

    if (connectedComponents != null) {

      // drop nodes that are not in the same connected component as the first start node
      IntArrayList outOfBoundIndice = new IntArrayList();
      int startingGroup = connectedComponents.getGroupId(nodeInfos[0].getNodeId());
      for (int i = 0; i < isoNodes.length; i++) {
        int isoNodegroup = connectedComponents.getGroupId(isoNodes[i]);
        if (isoNodegroup != startingGroup) {
          outOfBoundIndice.add(i);
        }
      }

      // Removed indices were collected in ascending order. The kept nodes are therefore copied as
      // the prefix before the first removed index, then as each run between consecutive removed
      // indices, shifted left by the number removed so far. For length 6 with indices 1 and 4
      // removed, index 0 is copied, then 2..3 go to 1..2 and 5 goes to 3, giving four nodes.
      int outCount = outOfBoundIndice.size();
      if (outCount > 0) {
        int newLength = isoNodes.length - outCount;
        int[] newIsoNodes = new int[newLength];

        System.arraycopy(isoNodes, 0, newIsoNodes, 0, outOfBoundIndice.get(0));

        for (int j = 0; j < outCount; j++) {
          int curr = outOfBoundIndice.get(j);
          int next = isoNodes.length;
          if (j < outCount - 1) {
            next = outOfBoundIndice.get(j + 1);
          }

          System.arraycopy(isoNodes, curr + 1, newIsoNodes, curr - j, next - curr - 1);
        }
        isoNodes = newIsoNodes;

      }

    }

    logger.info("Time to add nodes in fully contained partitions: " + (System.currentTimeMillis() - now) + "ms");
    logger.debug("Number of within cost nodes used: " + isoNodes.length);

    return isoNodes;
  }

  private static SecureRandom random = new SecureRandom();
  /**
   * Returns the input array itself when percentage is exactly 1. Otherwise the result holds length
   * times percentage entries, rounded down: for example, 3 entries from 10 at 0.35.
   */
  private static int[] sample(int[] arr, double percentage) {
    if (percentage == 1) {
      return arr;
    }

    int n = (int)(arr.length*percentage);
    double rnd = random.nextDouble();
    int[] sample = new int[n];
    for (int i = 0; i < n; i++) {
      sample[i] = arr[(int)((arr.length - 1)*rnd)];
    }
    return sample;
  }

  private static IntHashSet arrayToHashSet(int[] arr) {
    IntHashSet set = new IntHashSet(arr.length);
    for(int i = 0; i < arr.length; i++) {
      set.add(arr[i]);
    }

    return set;
  }


  /**
   * Sums every length first so that only one array is allocated, then copies a followed by each
   * inner array in order. For a = [1, 2] with groups {[3], [4, 5]} and {[6]}, the result is 1
   * through 6.
   */
  private static int[] mergeIntArrays(int[] a, int[][][] arrays) {
    int n = a.length;
    for (int[][] array : arrays) {
      for (int[] arr : array) {
        n += arr.length;
      }
    }
    int[] merged = new int[n];
    int start = 0;

    System.arraycopy(a, 0, merged, start, a.length);
    start += a.length;

    for (int[][] array : arrays) {
      for (int[] arr : array) {
        System.arraycopy(arr, 0, merged, start, arr.length);
        start += arr.length;
      }
    }
    return merged;
  }

  private static int[] mergeIntArrays(int[] a, int[] b) {

    int[] merged = new int[a.length + b.length];
    System.arraycopy(a, 0, merged, 0, a.length);
    System.arraycopy(b, 0, merged, a.length, b.length);

    return merged;

  }

  private static int[] mergeIntArrays(int[] a, int[] b, int[] c) {
    int[] merged = new int[a.length + b.length + c.length];

    System.arraycopy(a, 0, merged, 0, a.length);
    System.arraycopy(b, 0, merged, a.length, b.length);
    System.arraycopy(c, 0, merged, a.length + b.length, c.length);

    return merged;
  }

  /**
   * Runs a within-cost search confined to the start partition on the original network and adds
   * nodes to withinCostNodes as they are expanded. A node is kept when the expansion call returns
   * true. Otherwise it is kept only if it is a lands-end node or boundary-only mode is off, so in
   * full mode every expanded node is kept.
   */
  private static void addWithinCostNodesInStartPartition(final SearchNodeInfo[] nodeInfos,
                                                         final int costLimit,
                                                         final int startingPartition,
                                                         final boolean boundaryOnly,
                                                         final Direction direction,
                                                         final Network network,
                                                         final IntHashSet withinCostNodes,
                                                         final IntHashSet landsEndNodes) throws NetworkAnalysisException, NetworkAccessException {
    PartitionedWithinCostDijkstra dijkstra = new PartitionedWithinCostDijkstra(network, direction,
                                                                               costLimit, startingPartition);
    try {
      dijkstra.initSingleSearch(nodeInfos);
      PathToNode n = dijkstra.getNextNodeToExpand();
      int expansions = 0;
      int lastCost = Integer.MIN_VALUE;
      while (n != null) {
        expansions++;
        int id = n.getId();
        dijkstra.logExpandedNode(id, direction);
        if (dijkstra.expandForPartitionedWithinCostNodes(n, costLimit)) {
          withinCostNodes.add(id);
        } else {
          if (landsEndNodes.contains(id)) {
            withinCostNodes.add(id);
          } else if (!boundaryOnly) {
            withinCostNodes.add(id);
          }
        }
        n = dijkstra.getNextNodeToExpand();
      }

      logger.debug("Number of expansions: " + expansions);
    } catch (Throwable t) {
      t.printStackTrace();
      throw new NetworkAnalysisException(t);
    }
  }

  /**
   * Relaxes node n from neighbours on its incoming links (FORWARD) or outgoing links (otherwise)
   * that already carry a cost: seeded boundary nodes or nodes scanned earlier in this partition.
   * Integer.MIN_VALUE from the map marks a node without cost. The best cost is stored for n so
   * later nodes can build on it. When n crosses the limit but its parent does not, the parent sits
   * on the cost frontier and is always kept. When n is within the limit, n is kept only if it is in
   * marginSet or boundary-only mode is off, as in the start partition.
   */
  private static void phastScanNode(final Network network, final int n, final int costLimit,
                                    final boolean boundaryOnly, final Direction direction,
                                    final IntHashSet withinCostNodes, final IntToIntHashMap nodeCostMap,
                                    final IntHashSet marginSet) {

    Identifiable boundaryNode = null;
    LinkIteratorForNode incomingLinkIter;
    if (direction == Direction.FORWARD) {
      incomingLinkIter = network.newIncomingLinkIteratorForNode();
    } else {
      incomingLinkIter = network.newOutgoingLinkIteratorForNode();
    }
    incomingLinkIter.setRangeForNode(n);
    int minCost = Integer.MAX_VALUE;
    int parentBoundary = Integer.MIN_VALUE;
    int parentBoundaryCost = Integer.MIN_VALUE;
    boolean prev = false;
    while (incomingLinkIter.next()) {
      int boundary;
      if (direction == Direction.FORWARD) {
        boundary = incomingLinkIter.getStartNodeId();
      } else {
        boundary = incomingLinkIter.getEndNodeId();
      }
      int linkCost = incomingLinkIter.getCost();
      // Neighbours that are not yet scanned, or boundary nodes the hierarchy search never reached,
      // carry no cost and are skipped.
      int boundaryCost = nodeCostMap.get(boundary);
      if (boundaryCost != Integer.MIN_VALUE) {
        int cost = boundaryCost + linkCost;
        if (cost < minCost) {
          minCost = cost;
          parentBoundary = boundary;
          parentBoundaryCost = boundaryCost;
          prev = true;
        }
      }
    }

    if (prev) {
      nodeCostMap.put(n, minCost);

      // With a limit of 100, a parent at 90 over a link of 20 gives 110, so the parent is kept and
      // n is not. A parent at 70 over the same link gives 90, so n itself is the candidate.
      if (minCost > costLimit && parentBoundaryCost <= costLimit) {
        withinCostNodes.add(parentBoundary);
      } else if (minCost <= costLimit) {
        if (marginSet.contains(n) || !boundaryOnly) {
          withinCostNodes.add(n);
        }
      }
    }

  }

  /**
   * Sweeps one active partition that holds no start node. Internal nodes are sorted by contraction
   * level, highest first, so each node can draw its cost from neighbours scanned before it. The
   * cost map starts with this partition's boundary costs from the hierarchy search and grows as
   * nodes are scanned. The last parameter receives the partition's lands-end set from the caller
   * and serves as the set that boundary-only mode keeps.
   */
  private static void phastScanPartition(int partition, Network network, int[] nodeLevels,
                                         IntToIntHashMap nodeCostMap,
                                         int costLimit, boolean boundaryOnly, Direction direction,
                                         IntHashSet withinCostNodes, IntHashSet unsettledPartitions) {
    int[] boundaryNodes = network.getBoundaryNodesInPartition(partition);
    int[] internalNodes = network.getInternalNodesInPartition(partition);

    NodeLevel[] nodeLevelArray = new NodeLevel[internalNodes.length];
    for (int i = 0; i < internalNodes.length; i++) {
      int node = internalNodes[i];
      nodeLevelArray[i] = new NodeLevel(node, nodeLevels[node]);
    }

    Arrays.sort(nodeLevelArray);

    // A fresh map per partition confines the sweep to this partition's own boundary costs and
    // scanned nodes; it is sized for every node the sweep can add.
    IntToIntHashMap boundaryNodeCostMap = new IntToIntHashMap(internalNodes.length + boundaryNodes.length);
    for (int i = 0; i < boundaryNodes.length; i++) {
      int node = boundaryNodes[i];
      int cost = nodeCostMap.get(node);
      if (cost != Integer.MIN_VALUE) {
        boundaryNodeCostMap.put(node, cost);
        // A reached boundary node within the limit is kept on the same terms as an internal node:
        // when it is in the lands-end set or boundary-only mode is off.
        if (cost <= costLimit && (unsettledPartitions.contains(node) || !boundaryOnly)) {
          withinCostNodes.add(node);
        }
      }
    }

    for (int i = 0; i < nodeLevelArray.length; i++) {
      int n = nodeLevelArray[i].nodeId;
      phastScanNode(network, n, costLimit, boundaryOnly, direction,
                    withinCostNodes, boundaryNodeCostMap, unsettledPartitions);
    }

  }


  /**
   * Within-cost search without partitions, used when no boundary node was reached within the
   * limit.
   */
  private static int[] flatWicp(Network network, ShortcutLinkMap shortcutLinkMap,
                                Direction direction,
                                SearchNodeInfo[] nodeInfos, int costLimit, boolean boundaryOnly) throws NetworkAnalysisException {
    return new DijkstraWithinCostPolygon(network, null, null, boundaryOnly).withinCostNodes(nodeInfos, costLimit, direction);
  }

  /**
   * A shrink ratio of 0.9 or less selects boundary-only mode: 0.5 keeps only frontier, lands-end
   * and sample nodes, while 1.0 keeps every node within cost. The hull is built around the first
   * start node's geometry, so nodeInfos must not be empty. Failures reading geometries or building
   * the hull are rethrown as NetworkAnalysisException.
   */
  @Override
  public JGeometry withinCostPolygon(SearchNodeInfo[] nodeInfos, final int costLimit,
                                     final double shrinkRatio,
                                     final Direction direction) throws NetworkAnalysisException, NetworkAccessException {

    long now = System.currentTimeMillis();
    int[] isoNodes = findWithinCostNodes(nodeInfos, costLimit,
                                         shrinkRatio <= 0.9, direction,
                                         originalNetwork,
                                         ch, maxReach, landsEndNodes,
                                         sampleNodes, connectedComponents);
    logger.info("Time to find within cost nodes: " + (System.currentTimeMillis() - now) + "ms");

    try {
      JGeometry startingNode = nodeGeometryReader.readGeometry(nodeInfos[0].getNodeId());
      JGeometry[] nodeGeometries = nodeGeometryReader.readGeometries(isoNodes);
      now = System.currentTimeMillis();
      JGeometry concaveHull = concaveHullGenerator.concaveHull(nodeGeometries, startingNode, false);
      logger.info("Time to compute concaveHull " + (System.currentTimeMillis() - now) + "ms");

      return concaveHull;
    } catch (Exception e) {
      throw new NetworkAnalysisException(e);
    }
  }

  private static String toString(int[] arr) {
    StringBuilder buf = new StringBuilder();
    for (int i : arr) {
      buf.append(i).append(" ");
    }
    return buf.toString();
  }

  /**
   * Pairs a node with its contraction level. compareTo returns the other level minus this level,
   * so sorting puts higher levels first: levels 5 and 2 give 2 minus 5, which places the level-5
   * node ahead.
   */
  private static class NodeLevel implements Identifiable, Comparable<NodeLevel> {
    int nodeId;
    int level;

    NodeLevel(int node, int nodeLevel) {
      nodeId = node;
      level = nodeLevel;
    }

    public int compareTo(NodeLevel nodeLevel) {
      return nodeLevel.level - level;
    }

    public int getId() {
      return nodeId;
    }
  }


}
