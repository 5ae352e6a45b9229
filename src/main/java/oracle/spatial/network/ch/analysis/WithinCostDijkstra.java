/*
 * Runs a Dijkstra expansion limited by a cost bound and reports, for each settled node, whether it
 * lies at the edge of the region reachable within a limit cost. expandForWithinCostNodes relaxes
 * each unmarked neighbour through relaxForWithinCostNodes, collects the codes that come back, and
 * then adds the node to markedNodes.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntHashSet;

class WithinCostDijkstra extends Dijkstra {

    static final int NEXT_NODE_DISTANCE_CODE_IN_UNKNOWN     = 0;
    static final int NEXT_NODE_DISTANCE_CODE_IN_NON_OPTIMAL = 1;
    static final int NEXT_NODE_DISTANCE_CODE_IN_OPTIMAL     = 2;
    static final int NEXT_NODE_DISTANCE_CODE_OUT            = 3;

    protected IntHashSet nodesToExclude;

    public WithinCostDijkstra(Network network, Direction direction, int costBound, IntHashSet nodesToExclude) {
        super(network, null, direction, Integer.MAX_VALUE, costBound, Integer.MAX_VALUE, 1024);
        this.nodesToExclude = nodesToExclude;
    }

    /**
     * Returns true when the node borders the region: either some unmarked neighbour costs more
     * than limitCost, or none of them got a new best cost, which includes a node with no unmarked
     * neighbours. A node at depth depthBound - 1 or deeper is not expanded and returns false. The
     * node is marked in every case. With limitCost 100, a node at cost 90 with links of 5 and 20
     * to unseen nodes returns true.
     */
    protected boolean expandForWithinCostNodes(PathToNode currentNode, int limitCost) throws NetworkAccessException {
        boolean isNext = false;
        boolean isNodeMarked = true;
        int nodeId = currentNode.getId();
        if (currentNode.getDepth() < depthBound - 1) {
            nodeIterator.setNodeId(nodeId);
            nodeIterator.next();
            LinkIteratorForNode iterator = getNextLinks(nodeId, direction);
            while (iterator.next()) {
                int nextNodeId = iterator.getAdjacentNodeId();
                if (!markedNodes.containsKey(nextNodeId)) {
                    int nextNodeDistanceCode = relaxForWithinCostNodes(currentNode, iterator, nextNodeId, limitCost);
                    isNext = isNext || nextNodeDistanceCode == NEXT_NODE_DISTANCE_CODE_OUT;
                    isNodeMarked = isNodeMarked && nextNodeDistanceCode != NEXT_NODE_DISTANCE_CODE_IN_OPTIMAL;
                }
            }

            isNext = isNext || isNodeMarked;
        }

        markedNodes.put(nodeId, currentNode);

        return isNext;
    }

    /**
     * Costs above costBound give OUT without queueing. Otherwise a new or cheaper cost is queued
     * and reported as OUT if it exceeds limitCost, or as IN_OPTIMAL if not. A cost no lower than
     * the queued one gives IN_NON_OPTIMAL. With limitCost 100, a cost of 150 within costBound is
     * queued but reported OUT.
     */
    protected int relaxForWithinCostNodes(PathToNode currentNode, LinkAttributesReader pathInfoReader, int nextNodeId, int limitCost) throws NetworkAccessException {
        int nextNodeCost = currentNode.getCost() + pathInfoReader.getCost();
        if (nextNodeCost > costBound) {
            return NEXT_NODE_DISTANCE_CODE_OUT;
        }

        Object nextElement = (PathToNode)queue.getElement(nextNodeId);
        if (nextElement == null) {
            nextElement = createNextElement(nextNodeId, pathInfoReader.getLinkId(), currentNode.getDepth(), currentNode, nextNodeCost);
            queue.insert((AbstractPathToNode)nextElement);
            if (nextNodeCost > limitCost) {
                return NEXT_NODE_DISTANCE_CODE_OUT;
            }
            return NEXT_NODE_DISTANCE_CODE_IN_OPTIMAL;
        } else if (nextNodeCost < ((PathToNode)nextElement).getCost()) {
            nextElement = createNextElement(nextNodeId, pathInfoReader.getLinkId(), currentNode.getDepth(), currentNode, nextNodeCost);
            queue.replaceElement(nextNodeId, (AbstractPathToNode)nextElement);
            if (nextNodeCost > limitCost) {
                return NEXT_NODE_DISTANCE_CODE_OUT;
            }
            return NEXT_NODE_DISTANCE_CODE_IN_OPTIMAL;
        }

        return NEXT_NODE_DISTANCE_CODE_IN_NON_OPTIMAL;
    }
}
