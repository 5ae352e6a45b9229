package oracle.spatial.network.ch.analysis;

import java.util.BitSet;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NodeIterator;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IdentifiablePriorityQueue;

/**
 * This class defines an internal model object for breadth-first search (BFSs)
 * 
 */
class MultiLayeredBfs extends Bfs {

    /**
     * A bitset to keep track those nodes of network2 which are not available in
     * network (the first network)
     */
    protected BitSet isNodeInNetwork2;

    /**
     * A special network for those nodes which are not present in the "ordinary"
     * network
     */
    protected Network network2;

    /**
     * A special shortcut map for the special network2
     */
    protected ShortcutLinkMap shortcutLinkMap2;

    /**
     * A map for internal ordinal numbers (in network2) and global external node
     * ids
     */
    protected InternalExternalIdMap nodeIdMap2;

    /**
     * A map for internal ordinal numbers (in network2) and global external link
     * ids
     */
    protected InternalExternalIdMap linkIdMap2;

    /**
     * One iterator of each kind per network, created once in the constructor and reset per node,
     * so a returned iterator stays valid only until the next call for the same network.
     */
    protected NodeIterator nodeIterator2;
    protected LinkIteratorForNode outgoingLinkIteratorForNode2;
    protected LinkIteratorForNode incomingLinkIteratorForNode2;

    /**
     * Creates a multi-layered BFS with default queue type
     * (IdentifiableFifoQueue)
     * 
     * @param network
     * @param shortcutLinkMap
     * @param network2
     * @param shortcutLinkMap2
     * @param nodeIdMap2
     * @param linkIdMap2
     * @param direction
     * @param depthBound
     * @param costBound
     * @param searchSpaceBound
     * @param queueCapacity
     */
    public MultiLayeredBfs(Network network, ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2, InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2,
      Direction direction, int depthBound, int costBound, int searchSpaceBound, int queueCapacity) {
        // The default queue is FIFO, so nodes are expanded in discovery order.
        this(network, shortcutLinkMap, network2, shortcutLinkMap2, nodeIdMap2, linkIdMap2, direction, depthBound, costBound, searchSpaceBound, new IdentifiableFifoQueue(queueCapacity));
    }

    /**
     * Creates a multi-layered BFS with specified queue
     * 
     * @param network
     * @param shortcutLinkMap
     * @param network2
     * @param shortcutLinkMap2
     * @param nodeIdMap2
     * @param linkIdMap2
     * @param direction
     * @param depthBound
     * @param costBound
     * @param searchSpaceBound
     * @param queue
     */
    protected MultiLayeredBfs(Network network, ShortcutLinkMap shortcutLinkMap, Network network2, ShortcutLinkMap shortcutLinkMap2, InternalExternalIdMap nodeIdMap2, InternalExternalIdMap linkIdMap2,
      Direction direction, int depthBound, int costBound, int searchSpaceBound, IdentifiablePriorityQueue queue) {
        this.network = network;
        this.shortcutLinkMap = shortcutLinkMap;
        this.network2 = network2;
        this.shortcutLinkMap2 = shortcutLinkMap2;
        this.nodeIdMap2 = nodeIdMap2;
        this.linkIdMap2 = linkIdMap2;
        this.direction = direction;
        this.depthBound = depthBound;
        this.costBound = costBound;
        this.searchSpaceBound = searchSpaceBound;

        // Iterators are built here rather than per expansion; both networks must be non-null at
        // construction.
        outgoingLinkIteratorForNode = network.newOutgoingLinkIteratorForNode();
        incomingLinkIteratorForNode = network.newIncomingLinkIteratorForNode();
        nodeIterator = network.newNodeIterator();

        outgoingLinkIteratorForNode2 = network2.newOutgoingLinkIteratorForNode();
        incomingLinkIteratorForNode2 = network2.newIncomingLinkIteratorForNode();
        nodeIterator2 = network2.newNodeIterator();

        // Each network2 node is flagged under its id in the first network, the id space the
        // search works in.
        isNodeInNetwork2 = new BitSet(network.getNumberOfNodes());
        for (int i = 0; i < network2.getNumberOfNodes(); i++) {
            isNodeInNetwork2.set((int) nodeIdMap2.getExternalId(i));
        }

        this.queue = queue;
    }

    /**
     * @see oracle.spatial.network.ch.analysis.Bfs#expand(oracle.spatial.network.ch.analysis.PathToNode,
     *      oracle.spatial.network.analysis.Direction)
     */
    @Override
    protected boolean expand(PathToNode sourceNode, Direction traversalDirection) throws NetworkAccessException {
        // Always false, so this override never ends the search early.
        boolean stopSearch = false;
        int currentNodeId = sourceNode.getId();
        LinkIteratorForNode nextLinks = null;
        // Nodes at depthBound are not expanded, but they still get marked below.
        if (sourceNode.getDepth() < depthBound) {
            // The bit decides which network's adjacency the id is resolved in.
            boolean inNetwork2 = isNodeInNetwork2.get(currentNodeId);
            if (inNetwork2) {
                setCurrentNode2(currentNodeId);
                nextLinks = getNextLinks2(currentNodeId, traversalDirection);
            } else {
                setCurrentNode(currentNodeId);
                nextLinks = getNextLinks(currentNodeId, traversalDirection);
            }
            while (nextLinks.next()) {
                int adjacentNodeId = nextLinks.getAdjacentNodeId();
                // network2's adjacent ids are its own; the search works in the first network's ids.
                if (inNetwork2) {
                    adjacentNodeId = (int) nodeIdMap2.getExternalId(adjacentNodeId);
                }
                relax(sourceNode, nextLinks, adjacentNodeId);
            }
        }
        // Recorded even when the depth bound skipped expansion, so the node counts as visited
        // either way.
        markedNodes.put(currentNodeId, sourceNode);
        return stopSearch;
    }

    /**
     * Prepares a node by setting internal iterator
     * 
     * @param internalNodeId
     */
    protected void setCurrentNode(int internalNodeId) {
        NodeIterator it = nodeIterator;
        // next() must follow setNodeId to move the iterator onto the node.
        it.setNodeId(internalNodeId);
        it.next();
    }

    protected void setCurrentNode2(int internalNodeId) {
        NodeIterator it = nodeIterator2;
        it.setNodeId(nodeIdMap2.getInternalId(internalNodeId));
        it.next();
    }

    /**
     * FORWARD walks outgoing links; every other direction walks incoming links. currentNodeId is
     * the node's id in the first network.
     */
    protected LinkIteratorForNode getNextLinks2(int currentNodeId, Direction traversalDirection) {
        int nodeId2 = nodeIdMap2.getInternalId(currentNodeId);
        if (traversalDirection == Direction.FORWARD) {
            outgoingLinkIteratorForNode2.setRangeForNode(nodeId2);
            return outgoingLinkIteratorForNode2;
        } else {
            incomingLinkIteratorForNode2.setRangeForNode(nodeId2);
            return incomingLinkIteratorForNode2;
        }
    }

}
