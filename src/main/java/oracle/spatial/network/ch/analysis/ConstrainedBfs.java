package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.Identifiable;
import oracle.spatial.network.util.IdentifiablePriorityQueue;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.util.Logger;

/**
 * Breadth-first search in which every step must satisfy the constraint. A node can hold several
 * candidate paths, kept cheapest-first in one PathToNodeList that sits in the queue at most once.
 */
public class ConstrainedBfs extends Bfs {

  private static final Logger logger = Logger.getLogger(ConstrainedBfs.class.getName());

  protected Constraint constraint;
  protected SearchContext context;
  protected PathToNodeList currNode;

  public ConstrainedBfs(Network network, ShortcutLinkMap shortcutLinkMap,
      Direction direction, int costBound, int searchSpaceBound,
      int nodeCapacity, int seedCapacity, Constraint constraint) {
    super(network, shortcutLinkMap, direction, costBound, searchSpaceBound,
        nodeCapacity, new IdentifiableFifoQueue(seedCapacity));
    this.constraint = constraint;
  }

  protected ConstrainedBfs(Network network, ShortcutLinkMap shortcutLinkMap,
      Direction direction, int costBound, int searchSpaceBound,
      int nodeCapacity, IdentifiablePriorityQueue<PathToNodeList> queue,
      Constraint constraint) {
    super(network, shortcutLinkMap, direction, costBound, searchSpaceBound,
        nodeCapacity, queue);
    this.constraint = constraint;
  }

  protected SearchContext getSearchContext() {
    return context;
  }

  @Override
  protected void initSingleSearch(SearchNodeInfo[] startNodeInfos) throws NetworkAnalysisException,
      NetworkAccessException {

    // Fresh context, settled-node map and results for each search, so nothing carries over between
    // searches.
    context = new SearchContextImpl();
    context.setNetwork(network);
    markedNodes = new IntHashMap<PathToNode>(1024);
    results = new ArrayList<>();

    for (int i = 0; i < startNodeInfos.length; i++) {
      SearchNodeInfo nodeInfo = startNodeInfos[i];
      int initialCost = nodeInfo.getInitialCost();
      // The context describes the step into the start node so the constraint can judge the start
      // itself.
      context.setNextLinkId(nodeInfo.getPrevLinkId());
      context.setNextNodeId(nodeInfo.getNodeId());
      context.setNextCost(initialCost);

      if (constraint == null || constraint.isNextNodeSatisfied(context)) {
        // if there is no path list for this node yet, create one with the new path and queue it.
        // if there is already a path list for this node, simply add it to it (according to its
        // cost), but do not add the list again to the queue, since the queue already contains it.
        PathToNodeList pathList = (PathToNodeList) queue.getElement(nodeInfo.getNodeId());
        // Passed as the parent depth: -1 for a start at a node, 0 for a start on a link, where
        // startEdge then holds that link.
        int isStartPointNode = -1;
        int startEdge = Integer.MIN_VALUE;
        if (!startNodeInfos[i].isNode()) {
          isStartPointNode = 0;
          startEdge = startNodeInfos[i].getPrevLinkId();
        }

        AbstractPathToNode pathToNode = createNextElement(nodeInfo.getNodeId(), startEdge,
            isStartPointNode, null, initialCost);
        if (pathList == null) {
          pathList = new PathToNodeList(pathToNode);
          queue.insert(pathList);
        } else {
          pathList.add(pathToNode);
          if (pathList.getFist() == pathToNode) {
            queue.replaceElement(nodeInfo.getNodeId(), pathList);
          }
        }
      }
    }
  }

  @Override
  protected PathToNode getNextNodeToExpand() {
    // The whole list leaves the queue; only its cheapest path is expanded here, and expand puts
    // the rest back only when the node may be revisited.
    currNode = (PathToNodeList) queue.deleteMin(); // get path list with path having the min cost
    if (currNode == null) {
      return null;
    }
    return currNode.deleteFirst();
  }

  @Override
  protected PathToNode findNextNodeToExpand() {
    // get path list with path having the min cost
    PathToNodeList pathList = (PathToNodeList) queue.findMin();
    if (pathList == null) {
      return null;
    }
    // Peeks at the cheapest path without removing anything from the queue.
    return pathList.getFist();
  }

  @Override
  protected boolean expand(PathToNode ptn, Direction direction) throws NetworkAccessException {

    int nodeId = ptn.getId();
    if (markedNodes.containsKey(nodeId)) {
      return false;
    }

    nodeIterator.setNodeId(nodeId);
    nodeIterator.next();
    // Must be set before relaxing, since the constraint judges each next step against the path to
    // this node.
    context.setPathToCurrNode(ptn);

    LinkIteratorForNode lItr = getNextLinks(nodeId, direction);
    while (lItr.next()) {
      int nextNodeId = lItr.getAdjacentNodeId();
      if (!markedNodes.containsKey(nextNodeId)) {
        relax(ptn, lItr, nextNodeId);
      }
    }

    // A non-revisitable node is settled now, so its remaining paths are dropped. Otherwise it
    // stays unsettled and its leftover paths are re-queued. An empty list is never queued, because
    // getId and compareTo read its head.
    if (constraint == null || !constraint.isCurrNodeRevisitable(context)) {
      markedNodes.put(nodeId, ptn);
    } else {
      if (currNode.size() > 0) {
        queue.insert(currNode);
      }
    }

    return false;

  }

  @Override
  protected PathToNode relax(PathToNode currNode, LinkAttributesReader linkReader, int nextNodeId)
      throws NetworkAccessException {

    if (markedNodes.containsKey(nextNodeId)) {
      return null;
    }

    int nextCost = currNode.getCost() + linkReader.getCost();
    // The search-space bound counts both settled nodes and lists still queued.
    if (nextCost > costBound || (markedNodes.size() + queue.size()) > searchSpaceBound) {
      return null;
    }

    context.setNextLinkId(linkReader.getLinkId());
    context.setNextNodeId(nextNodeId);
    context.setNextCost(nextCost);

    if (constraint == null || constraint.isNextNodeSatisfied(context)) {
      // if there is no path list for this node yet, create one with the new path and queue it.
      // if there is already a path list for this node, simply add it to it (according to its
      // cost), but do not add the list again to the queue, since the queue already contains it.

      PathToNode nextNode = null;
      PathToNodeList pathList = (PathToNodeList) queue.getElement(nextNodeId);

      if (pathList == null) {
        nextNode = createNextElement(nextNodeId, linkReader.getLinkId(), currNode.getDepth(),
            currNode, nextCost);
        // The path is added before insert, because the queue keys the list by its head's node ID.
        pathList = new PathToNodeList();
        pathList.add(nextNode);
        queue.insert(pathList);
      } else {
        nextNode = createNextElement(nextNodeId, linkReader.getLinkId(), currNode.getDepth(),
            currNode, nextCost);
        pathList.add(nextNode);
        // A new cheapest path lowers the list's key, so the queue must move the list up.
        if (pathList.getFist() == nextNode) {
          queue.replaceElement(nextNodeId, pathList);
        }
      }
      return nextNode;
    }
    return null;
  }

  @Override
  protected boolean isPathFound(SearchNodeInfo[] endNodeInfos, int[] endNodeIds,
      PathToNode nextNode) {
    int nodeId = nextNode.getId();
    if (!contains(endNodeIds, nodeId)) {
      return false;
    }
    // The end link is judged as a step from the end node, with its cost added to the path cost.
    context.setPathToCurrNode(nextNode);
    // Several end infos can share one node ID; the path counts as found if any of them satisfies
    // the constraint.
    for (int j = 0; j < endNodeInfos.length; j++) {
      if (endNodeInfos[j].getNodeId() == nodeId) {
        context.setNextLinkId(endNodeInfos[j].getPrevLinkId());
        context.setNextCost(nextNode.getCost() + endNodeInfos[j].getPrevLinkCost());
        context.setNextNodeId(nodeId);
        context.setNetwork(network);
        if (constraint == null || constraint.isNextNodeSatisfied(context)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Paths to one node in ascending cost order. Its ID and queue order come from the head path, so
   * it must not be queued or compared while empty.
   */
  static class PathToNodeList implements Identifiable, Comparable<PathToNodeList> {

    private PathToNodeLinkedList list = null;

    PathToNodeList(PathToNode node) {
      list = new PathToNodeLinkedList(node, null);
    }

    PathToNodeList() {
    }

    // keeps the paths ordered by ascending cost
    void add(PathToNode newNode) {
      if (list == null) {
        list = new PathToNodeLinkedList(newNode, null);
      } else if (list.node.getCost() > newNode.getCost()) {
        list = new PathToNodeLinkedList(newNode, list);
      } else {
        PathToNodeLinkedList crtList = list;
        while (crtList.next != null && crtList.next.node.getCost() <= newNode.getCost()) {
          crtList = crtList.next;
        }
        PathToNodeLinkedList nextList = crtList.next;
        crtList.next = new PathToNodeLinkedList(newNode, nextList);
      }
    }

    @Override
    public int compareTo(PathToNodeList other) {
      return list.node.compareTo(other.list.node);
    }

    @Override
    public int getId() {
      return list.node.getId();
    }

    public PathToNode getFist() {
      return list.node;
    }

    /**
     * Requires a non-empty list; the removed cell is unlinked from the rest.
     */
    public PathToNode deleteFirst() {
      PathToNode first = list.node;
      PathToNodeLinkedList removedList = list;
      list = list.next;
      removedList.next = null;
      return first;
    }

    /**
     * Walks the whole chain, so this takes time linear in the list length.
     */
    public int size() {
      int size = 0;
      PathToNodeLinkedList crtList = list;
      while (crtList != null) {
        size++;
        crtList = crtList.next;
      }
      return size;
    }
  }

  private static class PathToNodeLinkedList {
    PathToNode node;
    PathToNodeLinkedList next;

    PathToNodeLinkedList(PathToNode node, PathToNodeLinkedList next) {
      this.node = node;
      this.next = next;
    }
  }

}
