/*
 * Builds a network buffer: a Dijkstra search from one or more start points that records every
 * node, fully covered link and partially covered link reachable within a cost bound. The
 * constructor creates the NetworkBuffer that collects results. initSingleSearch seeds the queue
 * and records partial links for start points that lie partway along a link.
 * expandForNetworkBufferNodes then records each settled node and hands its links to
 * relaxForNetworkBufferNodes. That method either records a full link and queues its far node, or
 * records the reachable fraction of a link that crosses the bound.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;

/**
 * Calculates the Dijkstra from a set of starting nodes out to the maximum allowed cost.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 */
class NetworkBufferDijkstra extends ConstrainedDijkstra {

  /**
   * Collects every node and link interval found by the search; it is created once per instance and
   * read through getNetworkBuffer.
   */
  NetworkBuffer networkBuffer;
  public NetworkBufferDijkstra(Network network, Direction direction, SearchNodeInfo[] sourceNodes, int maxCost, Constraint constraint, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, InternalExternalCostConverter costConverter) {
    // No shortcut map is passed, and the depth and search-space bounds are Integer.MAX_VALUE, so
    // only maxCost (and the constraint) limit the search; 1024 is the initial queue size.
    super(network, null, direction, Integer.MAX_VALUE, maxCost, Integer.MAX_VALUE, 1024, constraint);
    this.networkBuffer = new NetworkBuffer(sourceNodes, maxCost, direction, network, nodeIdMap, linkIdMap, costConverter);
  }

  public NetworkBuffer getNetworkBuffer() {
    return this.networkBuffer;
  }
  
  @Override
  protected void initSingleSearch(SearchNodeInfo[] sourceNodes)
      throws NetworkAnalysisException, NetworkAccessException {
    super.initSingleSearch(sourceNodes);
    // After the superclass seeds the queue, each start point that passes the constraint and lies
    // partway along a link also gets the part of that link it can reach recorded.
    NetworkBuffer.InternalLinkInterval intLinkInt = null;
    for (int i = 0; i < sourceNodes.length; ++i) {
      SearchNodeInfo sni = sourceNodes[i];
      int nextCost = sni.getInitialCost();
      context.setNextLinkId(sni.getPrevLinkId());
      context.setNextNodeId(sni.getNodeId());
      context.setNextCost(nextCost);
      // Start points rejected by the constraint get no partial-link interval recorded.
      if (constraint != null && constraint.isNextNodeSatisfied(context) == false)
        continue;
      if (!sourceNodes[i].isNode()) {
        NetworkBuffer.FloatInterval flInt = null;
        // The interval runs from the start point's percentage to the link end in the search
        // direction: 1.0 going forward, 0.0 going backward.
        if (direction == Direction.BACKWARD) {
          flInt = new NetworkBuffer.FloatInterval(sourceNodes[i].getPercentage(), 0.0F);
        } else {
          flInt = new NetworkBuffer.FloatInterval(sourceNodes[i].getPercentage(), 1.0F);
        }
        // Integer.MIN_VALUE stands in for the previous link, because a start point has no link
        // leading into it.
        intLinkInt = new NetworkBuffer.InternalLinkInterval(Integer.MIN_VALUE, flInt);
        networkBuffer.addInternalPartialLinkInterval(sourceNodes[i].getPrevLinkId(), intLinkInt);
      }
    }
  }

  protected void expandForNetworkBufferNodes(PathToNode currentNode)
      throws NetworkAccessException {
    int currentNodeId = currentNode.getId();
    int currLinkId = currentNode.getPrevLinkId();
    int currCost = currentNode.getCost();
    // The node is recorded before the bound check, so a node reached exactly at the bound is still
    // part of the buffer even though its links are not explored.
    networkBuffer.addInternalNode(currentNodeId, currLinkId, currCost);
    if (currCost >= costBound)
      return;
    if (currentNode.getDepth() < depthBound - 1) {
      nodeIterator.setNodeId(currentNodeId);
      nodeIterator.next();
      LinkIteratorForNode currentLinks = getNextLinks(currentNodeId, direction);
      while (currentLinks.next() == true) {
        relaxForNetworkBufferNodes(currentNode, currentLinks, currentLinks.getAdjacentNodeId());
      }
    }
    markedNodes.put(currentNodeId, currentNode);
  }

  /**
   * Links that end within costBound are recorded as full links. Links that cross it are recorded
   * as partial intervals, and their far node is not queued.
   */
  protected void relaxForNetworkBufferNodes(PathToNode currentNode, LinkAttributesReader linkInfo, int nextNodeId)
      throws NetworkAccessException {
    int currentCost = currentNode.getCost();
    int newCost = currentCost + linkInfo.getCost();
    NetworkBuffer.FloatInterval fltInt = null;

    context.setNextLinkId(linkInfo.getLinkId());
    context.setNextNodeId(nextNodeId);
    context.setNextCost(newCost);
    if (constraint == null || constraint.isNextNodeSatisfied(context) == true) {
      if (newCost > costBound) {
        // This is the fraction of the link reachable within the bound. For example, with current
        // cost 80, link cost 40 and bound 100, newCost is 120, so pct = 1 - 20/40 = 0.5.
        float pct = 1.0F - (float) (newCost - costBound) / ((float) linkInfo.getCost());
        NetworkBuffer.InternalLinkInterval intLinkInt = null;
        // Going forward the covered part is 0 to pct from the link start; going backward it is
        // measured from the far end, for example 1.0 to 0.5.
        if (direction == Direction.BACKWARD) {
          fltInt = new NetworkBuffer.FloatInterval(1.0F, 1.0F - pct);
        } else {
          fltInt = new NetworkBuffer.FloatInterval(0.0F, pct);
        }
        intLinkInt = new NetworkBuffer.InternalLinkInterval(currentNode.getPrevLinkId(), fltInt);
        networkBuffer.addInternalPartialLinkInterval(linkInfo.getLinkId(), intLinkInt);
      } else {
        networkBuffer.addInternalFullLink(linkInfo.getLinkId(), currentNode.getPrevLinkId());
        if (!markedNodes.containsKey(nextNodeId)) {
          AbstractPathToNode pathToNode;
          // Each queue entry holds a list of PathToNode for one node rather than a single path, so
          // several arrivals at the same node are kept.
          ConstrainedBfs.PathToNodeList nextElementList = (ConstrainedBfs.PathToNodeList) queue.getElement(nextNodeId);
          if (nextElementList == null) {
            pathToNode = createNextElement(nextNodeId, linkInfo.getLinkId(), currentNode.getDepth(), currentNode, newCost);
            ConstrainedBfs.PathToNodeList elementList = new ConstrainedBfs.PathToNodeList();
            elementList.add(pathToNode);
            queue.insert(elementList);
          } else {
            pathToNode = createNextElement(nextNodeId, linkInfo.getLinkId(), currentNode.getDepth(), currentNode, newCost);
            nextElementList.add(pathToNode);
            // The queue entry is replaced only when the new path becomes the head of the list, so
            // its position in the queue is refreshed.
            if (nextElementList.getFist() == pathToNode) {
              queue.replaceElement(nextNodeId, nextElementList);
            }
          }
        }
      }
    }
  }
}
