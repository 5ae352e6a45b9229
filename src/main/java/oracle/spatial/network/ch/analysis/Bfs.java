/*
 * Runs queue-driven searches over a Network: a path to any of several targets, all target paths
 * within a link-count limit, and the set of nodes reachable under a cost limit. Each search seeds
 * the queue from the source infos, then repeatedly dequeues an entry, tests it, and expands it by
 * relaxing the links of its node, recording expanded nodes in markedNodes so they are never queued
 * again. Queue entries are PathToNode elements chained back through their previous node, and
 * preparePath walks that chain to rebuild node and link id lists, unpacking shortcut links through
 * the ShortcutLinkMap. The queue decides expansion order: the default one is insertion-ordered,
 * and the protected constructor accepts any other. The queue, markedNodes, result lists and link
 * iterators are instance state reused across searches, so one instance can run only one search at
 * a time.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NodeIterator;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.Identifiable;
import oracle.spatial.network.util.IdentifiablePriorityQueue;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.PriorityQueue;
import oracle.spatial.util.Logger;

/**
 * Breadth First Search <br />
 * 
 * Supported algorithms: <br />
 * a. shortest path <br />
 * b. within cost <br />
 * c. all paths within a depth bound <br />
 */
class Bfs
  implements ShortestPathAlgorithm
{
  private static final Logger logger = 
                      Logger.getLogger(Bfs.class.getName());

  /**
   * Starting capacity of the markedNodes map created for each search.
   */
  protected static final int INITIAL_CAPACITY = 1024;

  //we need the following objects
  protected Network network;
  //we need limits during search
  protected int depthBound;
  /**
   * relax drops any path whose cost would exceed this; withinCostNodes overwrites it with its own
   * limit, and that value stays for later searches on the same instance.
   */
  protected int costBound;
  /**
   * relax stops adding or improving entries once expanded plus queued nodes exceed this count;
   * e.g. with a bound of 1000, 600 marked and 401 queued give 1001 and the link is skipped.
   */
  protected int searchSpaceBound;
  /**
   * Each link iterator is a single shared cursor that getNextLinks repositions, so starting
   * another iteration in the same direction while one is running disturbs the first.
   */
  protected LinkIteratorForNode outgoingLinkIteratorForNode;
  protected LinkIteratorForNode incomingLinkIteratorForNode;
  protected NodeIterator nodeIterator;
  protected ShortcutLinkMap shortcutLinkMap;

  /**
   * Entries waiting for expansion, looked up by node id; relax keeps one entry per node by
   * replacing rather than adding when the id is already queued.
   */
  protected IdentifiablePriorityQueue queue;
  /**
   * Nodes already expanded, mapped to the entry they were expanded with; relax ignores links into
   * any of them, and getVisitedNode checks here before the queue.
   */
  protected IntHashMap<PathToNode> markedNodes;

  protected Direction direction;

  /**
   * Target entries collected by allPaths, paired by index with matchingEndSearchNodeForResults.
   */
  protected List<PathToNode> results;
  protected List<SearchNodeInfo> matchingEndSearchNodeForResults;

  protected IntArrayList nodesToReverseNavigate;

  public Bfs() {
    super();
  }

  public Bfs(Network network, ShortcutLinkMap shortcutLinkMap,
             Direction direction,
             int depthBound, int costBound, int searchSpaceBound,
             int queueCapacity) {
    // The insertion-ordered queue makes expansion follow the order in which entries were queued,
    // which gives the breadth-first behaviour.
    this(network, shortcutLinkMap, direction, 
         depthBound, costBound, searchSpaceBound, 
         new IdentifiableFifoQueue<PathToNode>(queueCapacity));
  }

  /**
   * The link and node iterators are created once here and reused by every search this instance
   * runs.
   */
  protected Bfs(Network network, ShortcutLinkMap shortcutLinkMap,
             Direction direction,
             int depthBound, int costBound, int searchSpaceBound,
             IdentifiablePriorityQueue queue) {
    this.network = network;
    this.shortcutLinkMap = shortcutLinkMap;
    this.direction = direction;
    this.depthBound = depthBound;
    this.costBound = costBound;
    this.searchSpaceBound = searchSpaceBound;
    this.outgoingLinkIteratorForNode =
      network.newOutgoingLinkIteratorForNode();
    this.incomingLinkIteratorForNode =
      network.newIncomingLinkIteratorForNode();
    this.nodeIterator = network.newNodeIterator();

    this.queue = queue;
  }

  public Direction getDirection() {
    return direction;
  }

  /**
   * Takes effect from the next search, since initSingleSearch only drains whatever queue is
   * current.
   */
  void setPriorityQueue(IdentifiablePriorityQueue queue) {
    this.queue = queue;
  }

  protected void initSingleSearch(SearchNodeInfo[] sourceInfos) 
                             throws NetworkAnalysisException, 
                                    NetworkAccessException {
    // A fresh markedNodes map and a drained queue make each search start with nothing visited.
    this.markedNodes = 
      new IntHashMap<PathToNode>(INITIAL_CAPACITY);
    while (this.queue.deleteMin() != null);

    for (int i = 0; i < sourceInfos.length; i++) {
      int initialCost = sourceInfos[i].getInitialCost();
      // A node source gets prevDepth -1, so its entry has depth 0 and no incoming link; a source
      // on a link gets prevDepth 0, so depth 1, and keeps that link as its previous link, which
      // preparePath later uses to add the link's other end node.
      int prevDepth = -1;
      int prevLinkId = Integer.MIN_VALUE;
      if (!sourceInfos[i].isNode()) {
        prevDepth = 0;
        prevLinkId = 
          sourceInfos[i].getPrevLinkId();
      }
      // Each entry starts at the source's initial cost, so every cost compared later includes the
      // offset from the source point.
      AbstractPathToNode node =
        createNextElement(sourceInfos[i].getNodeId(), prevLinkId,
                        prevDepth, null, initialCost);
      this.queue.insert(node);
    }
  }

  protected void initMultipleSearch(SearchNodeInfo[] sourceInfos) 
                              throws NetworkAnalysisException, 
                                     NetworkAccessException {
    initSingleSearch(sourceInfos);
    this.results = new ArrayList<PathToNode>();
    this.matchingEndSearchNodeForResults =
      new ArrayList<SearchNodeInfo>();
  }

  /**
   * Seeds one node at depth 0 and cost 0; unlike the array overload, it neither drains the queue
   * first nor creates matchingEndSearchNodeForResults.
   */
  protected void initMultipleSearch(int nodeId) {
    this.queue.insert(new PathToNodeImpl(nodeId, 0, Integer.MIN_VALUE, null, 0));
    this.markedNodes = 
      new IntHashMap<PathToNode>(INITIAL_CAPACITY);
    this.results = new ArrayList<PathToNode>();
  }

  protected void addToResult(PathToNode node) {
    this.results.add(node);
  }

  protected List<PathToNode> getResults() {
    return results;
  }


  /**
   * Relaxes the node's links in the given direction only while its depth is below depthBound, so a
   * node at the bound is marked but adds no neighbours; it always returns false.
   */
  protected boolean expand(PathToNode node, Direction direction) 
                    throws NetworkAccessException {
    final int id = node.getId();
    if (node.getDepth() < this.depthBound) {
      this.nodeIterator.setNodeId(id);
      this.nodeIterator.next();
      LinkIteratorForNode it = getNextLinks(id, direction);
      while(it.next()) {
        relax(node, it, it.getAdjacentNodeId());
      }
    }
    // Marking comes after relaxing, so from now on relax ignores every link leading back into this
    // node.
    this.markedNodes.put(id, node);
    return false;
  }

  protected LinkIteratorForNode
    getNextLinks(int nodeId, Direction direction) {
    if (direction == Direction.FORWARD) {
      this.outgoingLinkIteratorForNode.setRangeForNode(nodeId);
      return this.outgoingLinkIteratorForNode;
    } else {
      this.incomingLinkIteratorForNode.setRangeForNode(nodeId);
      return this.incomingLinkIteratorForNode;
    }
  }

  /**
   * Selects and repositions the same shared iterators as getNextLinks.
   */
  protected LinkIteratorForNode
    getNextLowLevelLinks(int nodeId, Direction direction) {
    if (direction == Direction.FORWARD) {
      this.outgoingLinkIteratorForNode.setRangeForNode(nodeId);
      return this.outgoingLinkIteratorForNode;
    } else {
      this.incomingLinkIteratorForNode.setRangeForNode(nodeId);
      return this.incomingLinkIteratorForNode;
    }
  }

  protected 
  AbstractPathToNode createNextElement(int nodeId, int prevLinkId,
                                       int prevDepth, PathToNode prevNode, 
                                       int cost) 
                                           throws NetworkAccessException {
    // Depth grows by one per link, so prevDepth -1 gives a source depth of 0.
    return new PathToNodeImpl(nodeId, prevDepth+1, prevLinkId, prevNode, cost);
  }

  protected PathToNode relax(PathToNode node, 
                LinkAttributesReader linkIterator,
                int endNodeId) 
                    throws NetworkAccessException {
    // Expanded nodes are final; no cheaper path found later replaces them.
    if (this.markedNodes.containsKey(endNodeId)) {
      return null;
    }
    int linkCost = linkIterator.getCost();
    int newPathCost = node.getCost() + linkCost;
    // Both limits reject before anything is queued; the search-space count covers nodes already
    // known and not the one being reached.
    if (newPathCost > this.costBound ||
        this.markedNodes.size() + 
        this.queue.size() >  this.searchSpaceBound)
    {
      return null;
    }
    AbstractPathToNode nextHeapElement = null;
    PathToNode nextNode =
      (PathToNode)this.queue.getElement(endNodeId);
    // A queued node is replaced only by a strictly cheaper path, so equal cost keeps the first
    // path found; e.g. queued at cost 12, a new path costing 10 replaces it and one costing 12
    // does not. With the FIFO queue the replacement also moves the node to the back.
    if (nextNode == null) {
      nextHeapElement =
        createNextElement(endNodeId, linkIterator.getLinkId(), 
                        node.getDepth(), node, newPathCost);
      this.queue.insert(nextHeapElement);
    } else if (newPathCost < nextNode.getCost()) {
      nextHeapElement =
        createNextElement(endNodeId, linkIterator.getLinkId(),
                        node.getDepth(),node, newPathCost);
      this.queue.replaceElement(endNodeId, nextHeapElement);
    }
    // Returns the new or replacing entry, or null when the link was skipped or brought no
    // improvement.
    return nextHeapElement;
  }

  protected void markExpandedNodes(int nodeId, PathToNode node) {
    this.markedNodes.put(nodeId, node);
  }

  protected PathToNode getVisitedNode(int id) {
    // Looks in expanded nodes first, then in the queue; null means the node has not been reached
    // yet.
    PathToNode node = this.markedNodes.get(id);
    if (node == null) {
      node = (PathToNode)this.queue.getElement(id);
    }
    return node;
  }

  protected PathToNode getNextNodeToExpand() {
    // Removes the entry the queue treats as minimum; findNextNodeToExpand only peeks at it.
    return (PathToNode)this.queue.deleteMin();
  }

  protected PathToNode findNextNodeToExpand() {
    return (PathToNode)this.queue.findMin();
  }

  /* *** interface methods *** */

  public int shortestPathCost(SearchNodeInfo[] sourceInfos,
                               SearchNodeInfo[] targetInfos)
                          throws NetworkAnalysisException {
    Path path =
      shortestPath(sourceInfos, targetInfos);
    // Integer.MAX_VALUE is returned when no path was found.
    if (path != null) {
      return path.getCost();
    } else {
      return Integer.MAX_VALUE;
    }
  }

  /* ************ shortest path network analysis functions ************ */

  public Path shortestPath(SearchNodeInfo[] sourceInfos,
                          SearchNodeInfo[] targetInfos)
                    throws NetworkAnalysisException {
    try {
      initSingleSearch(sourceInfos);
      int count = 0;
      int lastExpandedNodeId = Integer.MIN_VALUE;
      int[] targetNodeIds = getNodeId(targetInfos);
      // The search returns the first target taken from the queue, so the queue's order decides
      // which path is returned.
      for (PathToNode node = getNextNodeToExpand();
           node != null;
           node = getNextNodeToExpand()) {
        count++;

        lastExpandedNodeId = node.getId();
        logExpandedNode(lastExpandedNodeId, Direction.FORWARD);

        // A target is tested when dequeued, not when queued, so a cheaper path may have replaced
        // its entry in the meantime.
        if (isPathFound(targetInfos, targetNodeIds, node)) {
          logger.debug("Num expansions: " + count);
          SearchNodeInfo endSearchNode = 
            findMatchingEndSearchNode(node, targetInfos);
          return preparePath(node, endSearchNode, this.network, 
                             this.shortcutLinkMap,this.direction);
        } else {
          expand(node, this.direction);
        }
      }
      // Reached only when the queue empties without dequeuing a target.
      logger.info("No path found from Node " + 
                  sourceInfos[0].getNodeId() + " to Node " +
                  targetInfos[0].getNodeId() +
                  ". Last node at round " + count +" is: " +
                  lastExpandedNodeId);
      return null;
    } catch (NetworkAccessException e) {
      e.printStackTrace();
      throw new NetworkAnalysisException(e);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new NetworkAnalysisException(e);
    }
  }

  protected boolean isPathFound(SearchNodeInfo[] targetInfos,
                                        int[] targetNodeIds,
                                        PathToNode node) {
    // Matches by node id only; targetInfos is available to subclasses that test more than the id.
    return contains(targetNodeIds, node.getId());
  }

  protected static boolean contains(int[] array, int value) {
     for (int i : array) {
        if (i == value) {
           return true;
        }
     }
     return false;
  }

  public Path[] allPaths(SearchNodeInfo[] sourceNodeInfos,
                         SearchNodeInfo[] targetNodeInfos,
                         int maxSegs)
                     throws NetworkAnalysisException,
                            NetworkAccessException {
    initMultipleSearch(sourceNodeInfos);
    try {
      int count = 0;
      int shortestCost = Integer.MAX_VALUE;
      int minSegs = Integer.MAX_VALUE;
      int maxCost = Integer.MIN_VALUE;

      // With a zero link limit a path is returned only when the very same array object is passed
      // as sources and targets; the first dequeued source then forms a path of one node.
      if (maxSegs == 0) {
        if (targetNodeInfos != sourceNodeInfos) {
          return new Path[0];
        }
        PathToNode node = getNextNodeToExpand();
        results.add(node);
        return preparePaths(results, null, this.network, this.shortcutLinkMap,
                            direction);
      }
      // The loop stops at the first dequeued entry deeper than maxSegs, even if shallower entries
      // are still queued.
      for (PathToNode node = getNextNodeToExpand();
           node != null && node.getDepth() <= maxSegs;
           node = getNextNodeToExpand()) {
        count++;
        final int nodeId = node.getId();
        logExpandedNode(nodeId, this.direction);
        // The target id array is rebuilt from targetNodeInfos for each dequeued entry.
        boolean isTarget = contains(getNodeId(targetNodeInfos), nodeId);
        if (isTarget) {
            SearchNodeInfo endSearchNodeInfo = 
              findMatchingEndSearchNode(node, targetNodeInfos);
            results.add(node);
            matchingEndSearchNodeForResults.add(endSearchNodeInfo);
        }
        int currentSegs = node.getDepth();
        // Entries at exactly maxSegs are recorded but not expanded, so no deeper entries are
        // created from them.
        if (currentSegs < maxSegs) {
            expand(node, this.direction);
        }
      }

      // Paths come back in the order their targets were dequeued.
      return preparePaths(results, matchingEndSearchNodeForResults,
                 this.network, this.shortcutLinkMap, direction);
    } catch (NetworkAccessException e) {
      throw new NetworkAnalysisException(e);
    }
  }

  public int[] withinCostNodes(SearchNodeInfo[] sourceInfos,
                               int withinCost)
                         throws NetworkAnalysisException {
    IntArrayList nodes = new IntArrayList();
    // The limit is written into costBound so relax also drops paths above it.
    this.costBound = withinCost;
    try {
      initSingleSearch(sourceInfos);
      int count = 0;
      int lastExpandedNodeId = Integer.MIN_VALUE;
      // Since relax already drops paths costing more than the bound, this condition ends the whole
      // search at the first dequeued node whose cost equals it; e.g. with a limit of 50, a node at
      // cost 50 stops the loop and is not listed.
      for (PathToNode node = getNextNodeToExpand();
           node != null && node.getCost() < this.costBound;
           node = getNextNodeToExpand()) {
        count++;

        int nodeId = node.getId();
        nodes.add(nodeId);

        lastExpandedNodeId = nodeId;
        logExpandedNode(lastExpandedNodeId, Direction.FORWARD);

        expand(node, this.direction);
      }
      logger.debug("Number of expansions: " + count);
      return nodes.toArray();
    } catch (NetworkAccessException e) {
      logger.error(e);
      throw new NetworkAnalysisException(e);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new NetworkAnalysisException(e);
    }
  }

  /**
   * Returns the first target info whose node id equals the entry's id, or null when none does.
   */
  static SearchNodeInfo 
         findMatchingEndSearchNode(PathToNode node,
                                           SearchNodeInfo[]
                                                     targetInfos) {
    for (int i = 0; i < targetInfos.length; i++) {
      if (targetInfos[i].getNodeId() == node.getId()) {
        return targetInfos[i];
      }
    }
    return null;
  }

  protected static int[] getNodeId(SearchNodeInfo[] targetInfos) {
    int[] nodeIds = new int[targetInfos.length];
    for (int i = 0; i < targetInfos.length; i++) {
      nodeIds[i] = targetInfos[i].getNodeId();
    }
    return nodeIds;
  }

  /**
   * Without a matching-end list every path gets a null end search node, so no trailing partial
   * link or extra cost is added.
   */
  protected static Path[] preparePaths(List<? extends PathToNode> resultsList,
                                       List<SearchNodeInfo> matchingEndSearchNodeForResults,
                                       Network network, 
                                       ShortcutLinkMap shortcutLinkMap,
                                       Direction direction) {
     Path[] paths = new Path[resultsList.size()];
     for (int i = 0; i < resultsList.size(); i++) {
        paths[i] = preparePath(resultsList.get(i),
                               matchingEndSearchNodeForResults == null ? null :
                               matchingEndSearchNodeForResults.get(i),
                               network, shortcutLinkMap, direction);
     }
     return paths;
  }

  protected void logExpandedNode(int nodeId, Direction direction) {
    // The message is built only when the logger's level value is 0 or less.
    if (logger.getLevel() <= 0) {
      logger.finest(nodeId + " " + direction);
    }
  }

  /**
   * Rebuilds a path from an entry chain: nodes and links are pushed from the end back to the
   * source, then popped so both lists run from the source. Example: entry t reached by link 7 from
   * a, and a by link 5 from source s, give node stack t, a, s and link stack 7, 5, popped to nodes
   * s, a, t and links 5, 7. A null entry gives null.
   */
  protected static Path preparePath(PathToNode node,
                                    SearchNodeInfo endSearchNode,
                                    Network network, 
                                    ShortcutLinkMap shortcutLinkMap,
                                    Direction direction) {
     if (node == null) {
        return null;
     }
    Stack<Integer> nodeStack = new Stack<Integer>();
    Stack<Integer> linkStack = new Stack<Integer>();
    // A target on a link adds that link and its far node in the search direction (end node
    // forward, start node backward) beyond the entry's node.
    if (endSearchNode != null && endSearchNode.getPrevLinkId() != Integer.MIN_VALUE) {
      int prevLinkId = endSearchNode.getPrevLinkId();
      //it was pointing to endNode
      linkStack.push(prevLinkId);
      LinkIterator linkIterator = network.newLinkIterator();
      linkIterator.setLinkId(prevLinkId);
      if (linkIterator.next()) {
        int nodeId = direction == Direction.FORWARD ? linkIterator.getEndNodeId() :
                                         linkIterator.getStartNodeId();
        nodeStack.push(nodeId);
      } else {
        // A link id the network cannot find is reported as an InternalError instead of returning a
        // partial path.
        throw new InternalError("Link with internal ID " + 
             prevLinkId + " does not exist!"); 
      }
    }

    AbstractPathToNode curr = (AbstractPathToNode) node;
    while (curr != null) {
        processNode(curr.getId(), curr.getPrevLinkId(), nodeStack, linkStack,
                    shortcutLinkMap, direction);
        curr = (AbstractPathToNode) curr.getPrevNode();
    }
    // Equal counts mean the first entry was a source on a link, whose incoming link was pushed
    // without its near node; that link's start node (forward) or end node (backward) is added so
    // the path has one more node than links.
    if (linkStack.size() == nodeStack.size()) {
      int linkId = linkStack.peek();
      LinkIterator linkIterator = network.newLinkIterator();
      linkIterator.setLinkId(linkId);
      if (linkIterator.next()) {
        int nodeId = direction == Direction.FORWARD ? linkIterator.getStartNodeId() :
                                         linkIterator.getEndNodeId();
        nodeStack.push(nodeId);
      } else {
        throw new InternalError("Link with internal ID " + 
             linkId + " does not exist!"); 
      }
    } else if (linkStack.size() > nodeStack.size()) {
      // More links than nodes cannot form a path and is reported as an internal error.
      throw new InternalError(linkStack.size()+">" + nodeStack.size() + 
                   ": Number of links cannot be greater than the number of nodes on a path! ");
    }
    IntArrayList nodeIds = new IntArrayList(nodeStack.size());
    while (nodeStack.size() > 0) {
       nodeIds.add(nodeStack.pop());
    }
    IntArrayList linkIds = new IntArrayList(linkStack.size());
    while (linkStack.size() > 0) {
       linkIds.add(linkStack.pop());
    }
    // The cost is that of the end entry, including any initial cost of the source, plus the part
    // of a target's link up to the target point.
    return new PathImpl(direction, nodeIds, linkIds,
        node.getCost() + (endSearchNode == null ? 0 : endSearchNode.getInitialCost()));
  }
 

  /**
   * Pushes one entry's node and incoming link; a shortcut link is replaced by its two contracted
   * links around the contracted node, recursing so nested shortcuts unfold fully. Forward, the
   * second contracted link ends at nodeId and is pushed first because the stacks are filled from
   * the path's end; backward the two links swap roles. A null shortcutLinkMap treats every link as
   * plain, and a link id of Integer.MIN_VALUE pushes the node alone.
   */
  private static void processNode(int nodeId, int prevLinkId, 
              Stack<Integer> nodeStack, Stack<Integer> linkStack,
              ShortcutLinkMap shortcutLinkMap, Direction direction) {
      if (prevLinkId == Integer.MIN_VALUE) {
        nodeStack.push(nodeId);
      } else {
        //get the contracted nodes for prevLinkId
        if (shortcutLinkMap != null && shortcutLinkMap.isShortcutLink(prevLinkId)) {
          final int contractedLinkId1 = shortcutLinkMap.getContractedLinkId1(prevLinkId);
          final int contractedLinkId2 = shortcutLinkMap.getContractedLinkId2(prevLinkId);
          switch (direction) {
          case FORWARD:
            processNode(nodeId, contractedLinkId2, nodeStack, linkStack,
                        shortcutLinkMap, direction);
            processNode(shortcutLinkMap.getContractedNodeId(prevLinkId),
                        contractedLinkId1, nodeStack, linkStack,
                        shortcutLinkMap, direction);
            break;
          case BACKWARD:
            processNode(nodeId, contractedLinkId1, nodeStack, linkStack,
                        shortcutLinkMap, direction);
            processNode(shortcutLinkMap.getContractedNodeId(prevLinkId),
                        contractedLinkId2, nodeStack, linkStack,
                        shortcutLinkMap, direction);
          }
        } else {
          nodeStack.push(nodeId);
          linkStack.push(prevLinkId);
        }
      }

  }

  /* ***** Support classes ***** */

  /**
   * Tree of search paths starting at a root node.
   */
  protected static class NetworkSearchTree {
    private Network network;
    private ShortcutLinkMap shortcutLinkMap;
    private Direction direction = Direction.FORWARD;
    private long root;
    /**
     * Tree entries keyed by node id cast to int, iterated in insertion order; adding an id again
     * replaces its entry.
     */
    private LinkedHashMap<Integer, PathToNode> nodeMap;

    public NetworkSearchTree(Network network, 
                             ShortcutLinkMap shortcutLinkMap,
                             long root, 
                             Direction direction) {
      super();
      this.nodeMap = new LinkedHashMap<Integer, PathToNode>();
      this.network = network;
      this.shortcutLinkMap = shortcutLinkMap;
      this.root = root;
      this.direction = direction;
    }

    public void addTreeNode(PathToNode node) {
      final int nodeId = node.getId();
      this.nodeMap.put(nodeId, node);
    }

    /**
     * Long ids are cast to int, so an id outside int range will not match its entry.
     */
    public boolean contains(long id) {
      return this.nodeMap.containsKey((int) id);
    }

    public Iterator<Integer> getNodeIds() {
      return this.nodeMap.keySet().iterator();
    }
    
    public Iterator<PathToNode> treeNodeIterator() {
      return this.nodeMap.values().iterator();
    }

    public PathToNode getTreeNode(long nodeId) {
      return this.nodeMap.get((int) nodeId);
    }

    /**
     * Returns null when the node is not in the tree; no end search node is applied, so no partial
     * link or extra cost is added.
     */
    public Path getPathFromRoot(long nodeId) {
      return 
        Bfs.preparePath(getTreeNode(nodeId), null, this.network, 
                        this.shortcutLinkMap, this.direction);
    }

    /**
     * Compares with the root id given at construction, without consulting the map.
     */
    public boolean isRoot(long nodeId) {
      return this.root == nodeId;
    }

    public void removeNode(long nodeId) {
      this.nodeMap.remove((int) nodeId);
    }

  }

  /**
   * The constructor is private, so only code within Bfs can create instances.
   */
  protected static class NodeLinkIds {
    private long nodeId;
    private long linkId;

    private NodeLinkIds(long nodeId, long linkId) {
      this.nodeId = nodeId;
      this.linkId = linkId;
    }
  }


  /**
   * Expansion counter that callers advance with incNumExpansions.
   */
  protected static class Statistics {
    int numExpansions = 0;
 
    protected int getNumExpansions() {
      return numExpansions;
    }

    protected void incNumExpansions() {
      this.numExpansions++;
    }

  }


  /**
   * Queue keyed by element id in which the oldest entry counts as the minimum, so Comparable
   * ordering is never consulted. Inserting an id already present overwrites its value but keeps
   * its original position.
   */
  static class IdentifiableFifoQueue<E extends Identifiable & Comparable>
        implements IdentifiablePriorityQueue<E>
  {
    LinkedHashMap<Integer, E> map = null;

    IdentifiableFifoQueue(int capacity) {
      this.map = new LinkedHashMap<Integer,E>(capacity);
    }

    public void clear() {
      this.map.clear();
    }

    public int size() {
      return this.map.size();
    }

    public void insert(final E identifiable) {
      final int id = identifiable.getId();
      this.map.put(id, identifiable);
    }

    public boolean isEmpty() {
      return this.map.isEmpty();
    }

    public E findMin() {
      if (this.map.isEmpty()) {
        return null;
      } 
      // The oldest entry in insertion order, or null when empty.
      return this.map.values().iterator().next();
    }

    public  E deleteMin() {
      if (this.map.isEmpty()) {
        return null;
      } 
      Identifiable e = this.map.values().iterator().next();
      this.map.remove(e.getId());
      return (E)e;
    }

    public  E getElement(int id) {
      return this.map.get(id);
    }

    /**
     * Removing before putting moves the id to the back of the order, unlike insert; returns the
     * previous element, or null if the id was absent.
     */
    public  E replaceElement(int id, E element) {
      Identifiable e = this.map.remove(id);
      this.map.put(id, element);
      return (E)e;
    }
  }


  /**
   * Plain first-in, first-out queue: findMin and deleteMin return the head, or null when empty,
   * ignoring element ordering.
   */
  static class FifoQueue<E extends Comparable>
      implements PriorityQueue<E>
  {
    Queue<E> queue = null;
    PriorityQueue priorityQueue = null;

    FifoQueue() {
      queue = new LinkedList<E>();
    }

    public void clear() {
      queue.clear();
    }

    public int size() {
      return queue.size();
    }

    public void insert(E element) {
      queue.add(element);
    }

    public boolean isEmpty() {
      return queue.isEmpty();
    }

    public  E findMin() {
      if (queue.isEmpty()) {
        return null;
      } 
      return queue.peek();
    }

    public  E deleteMin() {
      if (queue.isEmpty()) {
        return null;
      } 
      return queue.poll();
    }
  }


}
