/*
 * Runs a within-cost Dijkstra that stays inside one partition, given by the partition ID passed to
 * the constructor. expandForPartitionedWithinCostNodes relaxes the unmarked neighbours of a
 * settled node and then marks that node. relaxForPartitionedWithinCostNodes queues only neighbours
 * in the same partition within costBound. It returns a code, and the expand method uses it to
 * report whether any link reached past a limit.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.LinkAttributesReader;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;

/**
 * A partitioned variant of within cost Dijkstra.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 */
class PartitionedWithinCostDijkstra extends WithinCostDijkstra {
  private int partitionId;

  public PartitionedWithinCostDijkstra(Network newTables, Direction direction, int costBound, int partitionId) {
    super(newTables, direction, costBound, null);
    this.partitionId = partitionId;
  }

  /**
   * Returns true if any relaxed neighbour returned code 3, meaning it went past costBound or past
   * currentNodeCost. The node is marked even when the depth bound stops expansion.
   */
  protected boolean expandForPartitionedWithinCostNodes(PathToNode currentNode, int currentNodeCost)
      throws NetworkAccessException {
    boolean isAllExpanded = false;
    int nextNodeSign = 1;
    int currentNodeId = currentNode.getId();
    if (currentNode.getDepth() < depthBound - 1) {
      nodeIterator.setNodeId(currentNodeId);
      nodeIterator.next();
      LinkIteratorForNode currentLinks = getNextLinks(currentNodeId, direction);
      while (currentLinks.next() == true) {
        int adjacentNodeId = currentLinks.getAdjacentNodeId();
        if (!markedNodes.containsKey(adjacentNodeId)) {
          nextNodeSign = relaxForPartitionedWithinCostNodes(currentNode, currentLinks, adjacentNodeId, currentNodeCost);
          isAllExpanded |= (nextNodeSign == 3);
        }
      }
    }
    markedNodes.put(currentNodeId, currentNode);
    return isAllExpanded;
  }

  /**
   * The return code is 3 when newCost is past costBound, or when the neighbour was queued or
   * improved beyond costLimit. It is 0 for a node in another partition and 2 for a queued or
   * improved node within costLimit. It is 1 when the existing queue entry is already as cheap.
   */
  protected int relaxForPartitionedWithinCostNodes(PathToNode currentNode, LinkAttributesReader linkInfo,
                                                   int nextNodeId, int costLimit)
      throws NetworkAccessException {
    int currentCost = currentNode.getCost();
    int newCost = currentCost + linkInfo.getCost();
    // The cost bound is checked before the partition, so a neighbour in another partition that is
    // also too expensive still returns 3.
    if (newCost > costBound) {
      return 3;
    }
    if (network.getPartitionId(nextNodeId) != partitionId) {
      return 0;
    }
    AbstractPathToNode pathToNode;
    PathToNode nextElement = (PathToNode) queue.getElement(nextNodeId);
    if (nextElement == null) {
      pathToNode = createNextElement(nextNodeId, linkInfo.getLinkId(), currentNode.getDepth(), currentNode, newCost);
      queue.insert(pathToNode);
      return newCost > costLimit ? 3 : 2;
    }
    if (newCost < nextElement.getCost()) {
      pathToNode = createNextElement(nextNodeId, linkInfo.getLinkId(), currentNode.getDepth(), currentNode, newCost);
      queue.replaceElement(nextNodeId, pathToNode);
      return newCost > costLimit ? 3 : 2;
    }
    return 1;
  }
}
