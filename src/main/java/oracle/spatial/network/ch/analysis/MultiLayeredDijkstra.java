package oracle.spatial.network.ch.analysis;

import java.util.BitSet;
import java.util.Stack;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NodeIterator;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.model.ShortcutLinkInfo;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.util.Logger;

/**
 * Calculate Dijkstra routes in a multi-layered graph. The graph contains a main network and an overlay network.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 *
 */
class MultiLayeredDijkstra extends Dijkstra {
  private static final Logger logger = Logger.getLogger(MultiLayeredDijkstra.class.getName());
  /**
   * Bit set for every network2 node, indexed by the main-network node id that nodeIdMap2 gives as
   * its external id.
   */
  protected BitSet isNodeInNetwork2;
  protected Network network2;
  protected ShortcutLinkMap shortcutLinkMap2;
  protected InternalExternalIdMap nodeIdMap2;
  protected InternalExternalIdMap linkIdMap2;
  protected NodeIterator nodeIterator2;
  protected LinkIteratorForNode outgoingLinkIteratorForNode2;
  protected LinkIteratorForNode incomingLinkIteratorForNode2;

  /**
   * Node ids in network2 are internal ids that nodeIdMap2 maps to main-network node ids. Link ids
   * are mapped the same way by linkIdMap2.
   */
  public MultiLayeredDijkstra(Network network, ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2, InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2,
                              Direction direction,
                              int depthBound, int costBound, int searchSpaceBound, int initialQueueSize) {
    super(network, shortcutLinkMap, direction, depthBound, costBound, searchSpaceBound, initialQueueSize);
    this.network2 = network2;
    this.shortcutLinkMap2 = shortcutLinkMap2;
    this.nodeIdMap2 = nodeIdMap2;
    this.linkIdMap2 = linkIdMap2;
    this.outgoingLinkIteratorForNode2 = network2.newOutgoingLinkIteratorForNode();
    this.incomingLinkIteratorForNode2 = network2.newIncomingLinkIteratorForNode();
    this.nodeIterator2 = network2.newNodeIterator();
    // for quick look-up of nodes
    this.isNodeInNetwork2 = new BitSet(network.getNumberOfNodes()); // initializes to all zeros
    int numNodes2 = network2.getNumberOfNodes();
    for (int i = 0; i < numNodes2; ++i) {
      // Marks the node under its main-network id, because the search works in main-network ids.
      isNodeInNetwork2.set((int) nodeIdMap2.getExternalId(i));
    }
  }

  /**
   * A node in network2 is expanded only over its network2 links; its main-network links are not
   * followed. The node is marked settled even when the depth bound stops expansion. This always
   * returns false.
   */
  @Override
  protected boolean expand(PathToNode currentNode, Direction searchDirection)
      throws NetworkAccessException {
    int currentNodeId = currentNode.getId();
    LinkIteratorForNode currentLinks = null;
    if (currentNode.getDepth() < depthBound) {
      boolean inNetwork2 = isNodeInNetwork2.get(currentNodeId);
      if (inNetwork2) {
        setCurrentNode2(currentNodeId);
        currentLinks = getNextLinks2(currentNodeId, searchDirection);
      } else {
        setCurrentNode(currentNodeId);
        currentLinks = getNextLinks(currentNodeId, searchDirection);
      }
      while (currentLinks.next() == true) {
        int adjacentNodeId = currentLinks.getAdjacentNodeId();
        if (inNetwork2)
          adjacentNodeId = (int) nodeIdMap2.getExternalId(adjacentNodeId);
        relax(currentNode, currentLinks, adjacentNodeId);
      }
    }
    markedNodes.put(currentNodeId, currentNode);
    return false;
  }

  protected NodeIterator setCurrentNode(int nodeId) {
    NodeIterator nodeIterator = this.nodeIterator;
    nodeIterator.setNodeId(nodeId);
    nodeIterator.next();
    return nodeIterator;
  }

  /**
   * Callers pass a main-network id, which must be translated to the network2 internal id before
   * the iterator is positioned.
   */
  protected NodeIterator setCurrentNode2(int nodeId) {
    NodeIterator nodeIterator2 = this.nodeIterator2;
    nodeIterator2.setNodeId(nodeIdMap2.getInternalId(nodeId));
    nodeIterator2.next();
    return nodeIterator2;
  }

  /**
   * Returns a shared iterator that is reset on every call, so each iteration must finish before
   * the next call.
   */
  protected LinkIteratorForNode getNextLinks2(int currentNodeId, Direction searchDirection) {
    int internalNodeId = nodeIdMap2.getInternalId(currentNodeId);
    if (searchDirection == Direction.FORWARD) {
      outgoingLinkIteratorForNode2.setRangeForNode(internalNodeId);
      return outgoingLinkIteratorForNode2;
    } else {
      incomingLinkIteratorForNode2.setRangeForNode(internalNodeId);
      return incomingLinkIteratorForNode2;
    }
  }

  /**
   * Settled nodes are never reopened. The search-space bound counts settled and queued nodes
   * together. A queued node is replaced only on a strictly lower cost, so ties keep the existing
   * entry. Returns null when nothing was inserted or replaced.
   */
  @Override
  protected PathToNode relax(PathToNode currentNode, LinkAttributesReader linkInfo, int nextNodeId)
      throws NetworkAccessException {
    if (markedNodes.containsKey(nextNodeId)) {
      return null;
    }
    int currentCost = currentNode.getCost();
    int newCost = currentCost + linkInfo.getCost();
    if (newCost <= costBound && markedNodes.size() + queue.size() <= searchSpaceBound) {
      AbstractPathToNode pathToNode = null;
      PathToNode nextElement = (PathToNode) queue.getElement(nextNodeId);
      int linkId = linkInfo.getLinkId();
      if (nextElement == null) {
        pathToNode = createNextElement(nextNodeId, linkId, currentNode.getDepth(), currentNode, newCost);
        queue.insert(pathToNode);
      } else {
        if (newCost < nextElement.getCost()) {
          pathToNode = createNextElement(nextNodeId, linkId, currentNode.getDepth(), currentNode, newCost);
          queue.replaceElement(nextNodeId, pathToNode);
        }
      }
      return pathToNode;
    }
    return null;
  }

  /**
   * Calculates the original link corresponding to the given chLinkId.
   * The whole set of original link IDs is returned over the nodes and links container objects passed in the argument.
   *
   * @param toNodeId the ID of the node at one end of chLinkId
   * @param chLinkId the id of the link in the CH graph joining toNodeId and nextNodeId
   * @param nextNodeId the ID of the node at the other end of chLinkId
   * @param nodes ordered dense container of the original nodes corresponding to the chLinkId
   * @param links ordered dense container of the original link IDs which are found to be on the shortest path
   * @param shortcutLinkMap the map storing shortcuts for the main network
   * @param network2 the network of the overlay graph
   * @param shortcutLinkMap2 the map storing shortcuts for the overlay graph  
   * @param nodeIdMap2 the container holding the bidirectional mapping of external and internal node IDs for network2
   * @param linkIdMap2 the container holding the bidirectional mapping of external and internal link IDs for network2
   * @param isNodeInNetwork2 bit map of the node IDs, true if the node is in network2
   * @param direction the search direction
   */
  protected static void processNode(int toNodeId, int chLinkId, int nextNodeId, Stack<Integer> nodes, Stack<Integer> links,
                                    ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2,
                                    InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2, BitSet isNodeInNetwork2,
                                    Direction direction) {
    // Integer.MIN_VALUE marks a node reached without a link, such as a search start, so only the
    // node is pushed.
    if (chLinkId == Integer.MIN_VALUE) {
      nodes.push(toNodeId);
    } else {
      ShortcutLinkInfo shortcutLinkInfo = null;

      boolean boolIsNode2Link = false;
      // A link counts as an overlay link only when both of its end nodes are in network2.
      if (isNodeInNetwork2.get(toNodeId) && isNodeInNetwork2.get(nextNodeId)) {
        // both nodes are in the overlay network, so chLinkId is in the overlay network
        boolIsNode2Link = true;
      }
      if (boolIsNode2Link) {
        if (shortcutLinkMap2 != null && shortcutLinkMap2.isShortcutLink(chLinkId)) {
          shortcutLinkInfo = shortcutLinkMap2.getParentLinks(chLinkId);
        } else {
          // the link might be a shortcut of the main network
          int possibleOriginalLinkId = (int)linkIdMap2.getExternalId(chLinkId);
          if (shortcutLinkMap != null && shortcutLinkMap.isShortcutLink(possibleOriginalLinkId)) {
            shortcutLinkInfo = shortcutLinkMap.getParentLinks(possibleOriginalLinkId);
            if (shortcutLinkInfo != null) {
              chLinkId = possibleOriginalLinkId;
              boolIsNode2Link = false;
            }
          }
        }
      } else if (shortcutLinkMap != null && shortcutLinkMap.isShortcutLink(chLinkId)) {
        shortcutLinkInfo = shortcutLinkMap.getParentLinks(chLinkId);
      }
      if (shortcutLinkInfo == null) {
        // non-shortcut link
        nodes.push(toNodeId);
        if (boolIsNode2Link)
          chLinkId = (int)linkIdMap2.getExternalId(chLinkId); // we need the original link id
        links.push(chLinkId);
      } else {
        int contractedLinkId1 = shortcutLinkInfo.getContractedLinkId1();
        int contractedLinkId2 = shortcutLinkInfo.getContractedLinkId2();
        int contractedNodeId = shortcutLinkInfo.getContractedNodeId();
        // Only the contracted node is translated here. Each part link is translated in the
        // recursive call, once both of its ends are known to be overlay nodes.
        if (boolIsNode2Link)
          contractedNodeId = (int)nodeIdMap2.getExternalId(contractedNodeId); // we need the original node id
        switch (direction) {
          case FORWARD: // from v to k to w : v--+-->w
                        //                         \ /
                        //                          k
            processNode(toNodeId, contractedLinkId2, contractedNodeId, nodes, links, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
            processNode(contractedNodeId, contractedLinkId1, nextNodeId, nodes, links, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
            break;
          case BACKWARD: // from w to k to v : w<--+-->v
                         //                         \ /
                         //                          k
            processNode(toNodeId, contractedLinkId1, contractedNodeId, nodes, links, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
            processNode(contractedNodeId, contractedLinkId2, nextNodeId, nodes, links, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
            break;
          default:
            // no valid action to do
            break;
        }
      }
    }
  }

  /**
   * Walks back from endNode to the search start, unpacking shortcuts. It returns nodes and links
   * ordered from start to end, with nodes normally one more than links. Returns null when endNode
   * is null.
   */
  protected static Path preparePath(PathToNode endNode, SearchNodeInfo endSearchNodeInfo, Network network,
                                    ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2,
                                    InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2, BitSet isNodeInNetwork2, Direction direction) {
    if (endNode == null) {
      // no path found from the two nodes
      return null;
    }
    Stack<Integer> nodes = new java.util.Stack<Integer>();
    Stack<Integer> links = new java.util.Stack<Integer>();
    // The target lies on a link, so that link and its far node are pushed first and therefore come
    // last in the path. They are looked up in the main network.
    if (endSearchNodeInfo != null) {
      int endInternalEdgeId = endSearchNodeInfo.getPrevLinkId();
      if (endInternalEdgeId != Integer.MIN_VALUE) {
        links.push(endInternalEdgeId);
        LinkIterator linkIterator = network.newLinkIterator();
        linkIterator.setLinkId(endInternalEdgeId);
        if (linkIterator.next() == false)
          throw new InternalError("Link with internal ID "+endInternalEdgeId+" does not exist!");
        int endNodeId;
        if (direction == Direction.FORWARD) {
          endNodeId = linkIterator.getEndNodeId();
        } else {
          endNodeId = linkIterator.getStartNodeId();
        }
        nodes.push(endNodeId);
      }
    }
    PathToNode currentNode = endNode;
    while (currentNode != null) {
      int nextNodeId = Integer.MIN_VALUE;
      PathToNode nextElement = currentNode.getPrevNode();
      if (nextElement != null)
        nextNodeId = nextElement.getId();
      processNode(currentNode.getId(), currentNode.getPrevLinkId(), nextNodeId, nodes, links, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
      currentNode = currentNode.getPrevNode();
    }
    // add the start node of the first link
    if (links.size() == nodes.size()) {
      int startLinkId = links.peek();
      LinkIterator startLinkIterator = network.newLinkIterator();
      startLinkIterator.setLinkId(startLinkId);
      if (startLinkIterator.next() == false)
        throw new InternalError("Link with internal ID "+startLinkId+" does not exist!");
      int startNodeId;
      if (direction == Direction.FORWARD) {
        startNodeId = startLinkIterator.getStartNodeId();
      } else {
        startNodeId = startLinkIterator.getEndNodeId();
      }
      nodes.push(startNodeId);
    } else if (links.size() > nodes.size()) // should never happen
      throw new InternalError(links.size()+">"+nodes.size()+": Number of links cannot be greater than the number of nodes on a path! ");
    IntArrayList nodesList = new IntArrayList(nodes.size());
    while (nodes.size() > 0)
      nodesList.add((int)nodes.pop());
    IntArrayList linksList = new IntArrayList(links.size());
    while (links.size() > 0)
      linksList.add((int)links.pop());
    // The path cost is endNode's cost.
    return new PathImpl(direction, nodesList, linksList, endNode.getCost());
  }

  /**
   * Dijkstra settles nodes in cost order, so the first target settled ends the search with its
   * shortest path. Every failure, including InternalError from path building, is rethrown as
   * NetworkAnalysisException.
   */
  @Override
  public Path shortestPath(SearchNodeInfo[] sourceNodes, SearchNodeInfo[] targetNodes)
      throws NetworkAnalysisException {
    try {
      int numExpansions = 0;
      PathToNode nextNodeToExpand;
      initSingleSearch(sourceNodes);
      int[] targetNodeIds = getNodeId(targetNodes);
      int lastExpandedNodeId = Integer.MIN_VALUE;
      nextNodeToExpand = getNextNodeToExpand();
      while (nextNodeToExpand != null) {
        ++numExpansions;
        lastExpandedNodeId = nextNodeToExpand.getId();
        logExpandedNode(lastExpandedNodeId, Direction.FORWARD);
        if (isPathFound(targetNodes, targetNodeIds, nextNodeToExpand)) {
          logger.debug("Num expansions: "+numExpansions);
          return preparePath(nextNodeToExpand, findMatchingEndSearchNode(nextNodeToExpand, targetNodes), network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);
        }
        expand(nextNodeToExpand, direction);
        nextNodeToExpand = getNextNodeToExpand();
      }
      // This line reads the first source and target, so both arrays need at least one element when
      // no path is found.
      logger.info("No path found from Node "+sourceNodes[0].getNodeId()+" to Node "+targetNodes[0].getNodeId()+". Last node at round "+numExpansions+" is: "+lastExpandedNodeId);
      return null;
    } catch (NetworkAccessException e) {
      e.printStackTrace();
      throw new NetworkAnalysisException(e);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new NetworkAnalysisException(e);
    }
  }
}
