/*
 * Runs a bidirectional Dijkstra search over two layered networks: a first network, and a second
 * network whose nodes have their own internal ids that nodeIdMap2 maps to first-network ids. One
 * forward and one backward MultiLayeredDijkstra share the same networks and maps. Each expansion
 * reads links from whichever layer holds the current node and converts second-layer neighbour ids
 * into the first network's id space. It then relaxes the neighbour and, where the opposite search
 * has already reached it, offers the meeting as a best-path candidate. shortestPath weighs
 * one-node, one-link and two-link candidates against the search result, and preparePath joins the
 * two half-paths into one Path.
 */
package oracle.spatial.network.ch.analysis;

import java.util.BitSet;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NodeIterator;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.util.Logger;

/**
 * This class defines an internal model object for bidirectional Dijkstra
 * 
 */
class MultiLayeredBiDijkstra extends BidirectionalDijkstra {
    private static final Logger logger = Logger.getLogger(MultiLayeredBiDijkstra.class.getName());


    /**
     * Creates a multi-layered bidirectional Dijkstra
     * 
     * @param network
     * @param shortcutLinkMap
     * @param network2
     * @param shortcutLinkMap2
     * @param nodeIdMap2
     * @param linkIdMap2
     * @param depthBound
     * @param costBound
     * @param searchSpaceBound
     * @param queueCapacity
     */
    public MultiLayeredBiDijkstra(Network network, ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2, InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2,
      int depthBound, int costBound, int searchSpaceBound, int queueCapacity) {
        // Both searches get the same networks, maps and bounds and differ only in direction;
        // costBound is also handed to the parent search.
        super(new MultiLayeredDijkstra(network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, Direction.FORWARD, depthBound, costBound, searchSpaceBound, queueCapacity),
          new MultiLayeredDijkstra(network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, Direction.BACKWARD, depthBound, costBound, searchSpaceBound, queueCapacity), costBound);
    }

    @Override
    protected void expandForward(PathToNode currentPathToNode) throws NetworkAccessException {
        // fs and bs must be the MultiLayeredDijkstra instances built in the constructor; the casts
        // expose the second-layer helpers and fields used below.
        MultiLayeredDijkstra forwardDijkstra = (MultiLayeredDijkstra) fs;
        MultiLayeredDijkstra backwardDijkstra = (MultiLayeredDijkstra) bs;

        int currentNode = currentPathToNode.getId();

        forwardDijkstra.logExpandedNode(currentNode, forwardDijkstra.getDirection());

        NodeIterator nodeIterator = null;
        LinkIteratorForNode nextLinks = null;
        int currentNodeCost = 0;
        int currentAdjacentNodeId;
        PathToNode currentAdjacentPathToNode;

        // Node ids in both searches live in the first network's id space; the bitset says whether
        // this node's links must be read from network2 instead.
        boolean inNetwork2 = forwardDijkstra.isNodeInNetwork2.get(currentNode);

        if (inNetwork2) {
            nodeIterator = forwardDijkstra.setCurrentNode2(currentNode);
            nextLinks = forwardDijkstra.getNextLinks2(currentNode, forwardDijkstra.getDirection());
        } else {
            nodeIterator = forwardDijkstra.setCurrentNode(currentNode);
            nextLinks = forwardDijkstra.getNextLinks(currentNode, forwardDijkstra.getDirection());
        }

        // The iterator is advanced once before its cost is read; this current-node cost is later
        // passed as the connector cost of any meeting found from here.
        nodeIterator.next();
        currentNodeCost = nodeIterator.getCost();

        while (nextLinks.next()) {
            currentAdjacentNodeId = nextLinks.getAdjacentNodeId();

            // use global/external id for values array -> nodeIdMap:
            // internal->external
            if (inNetwork2) {
                // network2 iterators report network2 ordinals; converting them keys the visited
                // lookup and relax by the same ids as nodes reached through the first network.
                currentAdjacentNodeId = (int) forwardDijkstra.nodeIdMap2.getExternalId(currentAdjacentNodeId);
            }

            // Read before relaxing, so it reflects only what the backward search has reached,
            // whatever this relaxation does.
            currentAdjacentPathToNode = backwardDijkstra.getVisitedNode(currentAdjacentNodeId);
            PathToNode fwdPathTo = forwardDijkstra.relax(currentPathToNode, nextLinks, currentAdjacentNodeId);
            // A candidate is offered only when relax returned a path and the backward search has
            // already seen the neighbour; the forward half is passed first.
            if ((fwdPathTo != null) && (currentAdjacentPathToNode != null)) {
                updateBestPath(fwdPathTo, currentAdjacentPathToNode, currentNodeCost);
            }
        }

        // Marked only after every outgoing link has been relaxed.
        forwardDijkstra.markExpandedNodes(currentNode, currentPathToNode);
    }

    @Override
    protected void expandBackward(PathToNode currentPathToNode) throws NetworkAccessException {
        MultiLayeredDijkstra forwardDijkstra = (MultiLayeredDijkstra) fs;
        MultiLayeredDijkstra backwardDijkstra = (MultiLayeredDijkstra) bs;

        int currentNode = currentPathToNode.getId();

        backwardDijkstra.logExpandedNode(currentNode, backwardDijkstra.getDirection());

        NodeIterator nodeIterator = null;
        LinkIteratorForNode nextLinks = null;
        int currentNodeCost = 0;
        int currentAdjacentNodeId;
        PathToNode currentAdjacentPathToNode;

        boolean inNetwork2 = backwardDijkstra.isNodeInNetwork2.get(currentNode);

        if (inNetwork2) {
            nodeIterator = backwardDijkstra.setCurrentNode2(currentNode);
            nextLinks = backwardDijkstra.getNextLinks2(currentNode, backwardDijkstra.getDirection());
        } else {
            nodeIterator = backwardDijkstra.setCurrentNode(currentNode);
            nextLinks = backwardDijkstra.getNextLinks(currentNode, backwardDijkstra.getDirection());
        }

        nodeIterator.next();
        currentNodeCost = nodeIterator.getCost();

        while (nextLinks.next()) {
            currentAdjacentNodeId = nextLinks.getAdjacentNodeId();

            // use global/external id for values array -> nodeIdMap:
            // internal->external
            if (inNetwork2) {
                // The forward search's map serves here too, since both searches were built with
                // the same nodeIdMap2.
                currentAdjacentNodeId = (int) forwardDijkstra.nodeIdMap2.getExternalId(currentAdjacentNodeId);
            }

            currentAdjacentPathToNode = forwardDijkstra.getVisitedNode(currentAdjacentNodeId);
            PathToNode bwdPathTo = backwardDijkstra.relax(currentPathToNode, nextLinks, currentAdjacentNodeId);
            if ((bwdPathTo != null) && (currentAdjacentPathToNode != null)) {
                // Arguments are swapped relative to expandForward so the forward half always comes
                // first.
                updateBestPath(currentAdjacentPathToNode, bwdPathTo, currentNodeCost);
            }
        }

        backwardDijkstra.markExpandedNodes(currentNode, currentPathToNode);
      }

    /**
     * Computes the shortest path between two dual entries
     * 
     * @param entry1
     * @param entry2
     * @return a possibly null path
     * @throws NetworkAnalysisException
     */
    @Override
    public Path shortestPath(SearchNodeInfo[] entry1, SearchNodeInfo[] entry2) throws NetworkAnalysisException {
        MultiLayeredDijkstra forwardDijkstra = (MultiLayeredDijkstra) fs;

        // Returns at once when both entries resolve to the same node, skipping every other check.
        Path sp = findSingleNodePath(entry1, entry2, forwardDijkstra.direction);

        if (sp != null) { // path has exactly one node
            return sp;
        }

        // Reset on each call because bestCost and bestPath are fields kept from earlier queries;
        // bestCost then serves as the bound that later candidates must beat.
        bestCost = Integer.MAX_VALUE;
        bestPath = null;
        Path intermediateBestPath = null;

         // Direct candidates use the first network only and receive the current bestCost, so each
         // returns only something cheaper; a one-link cost of 20 lets the two-link check return
         // only paths under 20.
         sp = findBetterSingleLinkPath(entry1, entry2, forwardDijkstra.network, forwardDijkstra.direction, bestCost);

        if (sp != null) {
            intermediateBestPath = sp;
            bestCost = intermediateBestPath.getCost();
        }

         sp = findBetterTwoLinkPath(entry1, entry2, forwardDijkstra.network, forwardDijkstra.direction, bestCost);

        if (sp != null) {
            intermediateBestPath = sp;
            bestCost = intermediateBestPath.getCost();
        }

        // Runs the bidirectional search, which fills bestPath through updateBestPath.
        findShortestPathPair(entry1, entry2);

        if (bestPath != null) {
            sp = preparePath(bestPath.forwardNode, bestPath.backwardNode, bestPath.connectorNodeCost, forwardDijkstra.network, forwardDijkstra.shortcutLinkMap, forwardDijkstra.network2, forwardDijkstra.shortcutLinkMap2,
              forwardDijkstra.nodeIdMap2, forwardDijkstra.linkIdMap2, forwardDijkstra.isNodeInNetwork2, forwardDijkstra.getDirection());
            // Strict comparison: on a tie, for example both costing 12, the direct candidate is
            // returned.
            if ((intermediateBestPath == null) || (sp.getCost() < intermediateBestPath.getCost())) {
                return sp;
            } else {
                return intermediateBestPath;
            }
        }

        // Null when neither the direct checks nor the search found a path.
        return intermediateBestPath;
    }

    /**
     * Takes two (high-level-stored) paths and creates a path object out of them
     * 
     * @param forwardPathToConnectingNode
     * @param backwardPathToConnectingNode
     * @param connectorNodeCost
     * @param network
     * @param shortcutLinkMap
     * @param network2
     * @param shortcutLinkMap2
     * @param nodeIdMap2
     * @param linkIdMap2
     * @param isNodeInNetwork2
     * @param direction
     * @return the combined path
     */
    public static Path preparePath(PathToNode forwardPathToConnectingNode, 
      PathToNode backwardPathToConnectingNode, int connectorNodeCost, 
      Network network, ShortcutLinkMap shortcutLinkMap, Network network2, 
      ShortcutLinkMap shortcutLinkMap2, InternalExternalIdMap nodeIdMap2, 
      InternalExternalIdMap linkIdMap2, BitSet isNodeInNetwork2, Direction direction) {
        long startTime = System.currentTimeMillis();

        // check if path consists of source = target node
        if ((forwardPathToConnectingNode.getDepth() == 0 && backwardPathToConnectingNode.getDepth() == 0)) {
            // Both halves at depth zero mean the source and target coincide at the meeting node.
            return prepareSingleNodePath(forwardPathToConnectingNode.getId(), direction);
        }

        // The forward half runs from the source to the meeting node.
        Path forwardPath = MultiLayeredDijkstra.preparePath(forwardPathToConnectingNode, null, network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction);

        // prepare directed path from backwardPathToConnectingNode
        Path reverseBackwardPath = MultiLayeredDijkstra.preparePath(backwardPathToConnectingNode, null, network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, isNodeInNetwork2, direction.getReverseDirection()).getEquivalentReversePath();

        // The backward half was built in the reverse direction and then flipped, so it runs from
        // the meeting node to the target; appending joins the halves with connectorNodeCost.
        forwardPath.append(reverseBackwardPath, connectorNodeCost);

        // Timing is logged at info level for every multi-node path built.
        logger.info("Time to prepare path: " + (System.currentTimeMillis() - startTime) + "ms");

        return forwardPath;

    }

}
