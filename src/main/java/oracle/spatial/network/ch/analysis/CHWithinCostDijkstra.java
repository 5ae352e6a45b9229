package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntHashSet;

/**
 * CHWithinCostDijkstra class is a CH Dijkstra implementation that checks if a node is within cost  or not.
 * 
 *
 */
class CHWithinCostDijkstra extends WithinCostDijkstra {    
    /**
     * Both iterators must be set before a search. One iterator is reused per direction, so a
     * returned iterator holds only until the next call for that direction.
     */
    protected LinkIteratorForNode outgoingLowLevelLinkIteratorForNode;
    protected LinkIteratorForNode incomingLowLevelLinkIteratorForNode;

    public CHWithinCostDijkstra(Network network, Direction direction, int costBound, IntHashSet nodesToExclude) {
        super(network, direction, costBound, nodesToExclude);
    }
        
    @Override
    protected LinkIteratorForNode getNextLowLevelLinks(int nodeId, Direction direction) {
        LinkIteratorForNode linkIt = null;
        if(direction == Direction.FORWARD) {
            linkIt = outgoingLowLevelLinkIteratorForNode;
            linkIt.setRangeForNode(nodeId);
        } else {
            linkIt = incomingLowLevelLinkIteratorForNode;
            linkIt.setRangeForNode(nodeId);
        }
        return linkIt;
    }    
    
    /**
     * Expands the given node along its lower-level links in the search direction
     * and marks the node afterwards.
     * 
     * @param node
     *            A PathToNode for which the down-link search is to be done
     * 
     */
    protected void downwardExpandForWithinCostNodes(PathToNode node) throws NetworkAccessException {
        int nodeId = node.getId();

        // Expands only if one more link keeps the depth under depthBound. The node is marked in
        // either case.
        if (node.getDepth() < depthBound - 1) {
            nodeIterator.setNodeId(nodeId);
            // Positions nodeIterator on this node so relaxation can add the node's own cost.
            nodeIterator.next();
            LinkIteratorForNode linkAttributesReader = getNextLowLevelLinks(nodeId, direction);
            while (linkAttributesReader.next()) {
                int nextNodeId = linkAttributesReader.getAdjacentNodeId();
                // Marked nodes are settled. Skipping them keeps the search from cycling back.
                if (markedNodes.containsKey(nextNodeId)) { // a cycle exist
                    continue; // skip this link
                }
                if (!nodesToExclude.contains(nextNodeId)) {
                    downwardRelaxForWithinCostNodes(node, linkAttributesReader, nextNodeId);
                }
            }
        }
        // Marking comes after expansion, so links from this node can still reach unmarked
        // neighbours.
        markedNodes.put(nodeId, node);
    }
    
    /**
     * Relaxes the given node if a shorter path can be obtained for that
     * discounting the node to be marked for future references of insertion
     * 
     * @param fromPathNode
     *            PathToNode of the current node from which the relaxation
     *            should be performed
     * @param linkAttributesReader
     *            LinkAttributesReader of the link connecting to the node to be
     *            relaxed
     * @param nextNodeId
     *            Node ID of the connecting node to be relaxed
     * @throws NetworkAccessException
     */
    protected void downwardRelaxForWithinCostNodes(PathToNode fromPathNode, LinkAttributesReader linkAttributesReader, int nextNodeId)
            throws NetworkAccessException {
        // Path cost plus the current node's cost plus the link cost, e.g. 10 + 2 + 5 = 17.
        int cost = fromPathNode.getCost() + nodeIterator.getCost() + linkAttributesReader.getCost();

        // A cost equal to costBound is still kept.
        if(cost > costBound) {
            return;
        }
        AbstractPathToNode pathNode = null;
        PathToNode node = (PathToNode) queue.getElement(nextNodeId);
        if (node == null) {
            pathNode = createNextElement(nextNodeId, linkAttributesReader.getLinkId(), fromPathNode.getDepth(), fromPathNode, cost);
            queue.insert(pathNode);
        } else {
        	// Replaces an entry only on a strictly lower cost. A tie keeps the existing entry.
        	if (cost < node.getCost()) {
	            pathNode = createNextElement(nextNodeId, linkAttributesReader.getLinkId(), fromPathNode.getDepth(), fromPathNode, cost);
	            queue.replaceElement(nextNodeId, pathNode);
            }
        } 
    }
}
