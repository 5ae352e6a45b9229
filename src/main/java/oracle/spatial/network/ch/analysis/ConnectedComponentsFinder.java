package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;

import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashSet;

/**
 * This class takes in a network and returns disjoint groups of node IDs.<br>
 * Each group contains node IDs, which are connected with one another.<br>
 * Nodes from one group have no direct or indirect links connecting them to nodes from other groups.<br>
 * The contraction level of the network does not matter,<br>
 * since shortcut links preserve connectivity information both between and within the groups.
 *
 */
public class ConnectedComponentsFinder {
  
  /**
   * Read on every call to computeConnectedComponents, so groups always reflect the network's
   * current state.
   */
  private Network network;

  /**
   * @param network the network for which connected components are being computed.
   */
  public ConnectedComponentsFinder(Network network) {
    this.network = network;
  }

  /**
   * @return a new instance of the DisjointGroups class, containing node IDs grouped into disjoint (unconnected) groups.<br>
   * <u>Example 1:</u> DisjointGoups for a network with a single sub-network consisting of 6 nodes: 0, 100, 84, 885, 530 and 310.
   * <pre>
   * <i>DisjointGroups {</i>
   *   <i>groupIdsByNodeId: [0, 0, 0, 0, 0, 0]</i> <i>/\ -Connectivity group ID of node with Id=0 is 0.<br>
   *                                                  -Connectivity group ID of node with Id=1 is 0.<br>
   *                                                  -Connectivity group ID of node with Id=2 is 0.<br>
   *                                                  -...</i>
   *   <i>nodeIdsByGroupId: [[0, 100, 84, 885, 530, 310]]</i> <i>/\ -All 6 nodes are in group 0.</i>
   * <i>}</i>
   * </pre>
   * <u>Example 2:</u> DisjointGoups for a network with two unconnected (and disjoint) sub-networks. One sub-network contains 6 nodes: 0, 100, 84, 885, 530 and 310.<br>
   * The other contains 2 nodes: 15 and 12.
   * <pre>
   * <i>DisjointGroups {</i>
   *   <i>groupIdsByNodeId: [0, 0, 0, 0, 0, 0, 1, 1]</i> <i>/\ -Connectivity group ID of node with Id=0 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=1 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=2 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=3 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=4 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=5 is 0.<br>
   *                                                        -Connectivity group ID of node with Id=6 is 1.<br>
   *                                                        -Connectivity group ID of node with Id=7 is 1.</i>
   *   <i>nodeIdsByGroupId: [[0, 100, 84, 885, 530, 310], [15, 12]]</i> <i>/\ -Node IDs 0, 100, 84, 885, 530 and 310 are in group 0.<br>
   *                                                                       -Node IDs 15 and 12 are in group 1.</i>
   * <i>}</i>
   * </pre>
   * @see DisjointGroups
   */
  public DisjointGroups computeConnectedComponents() {
    // Node IDs are used directly as indexes, so they must be dense in 0..nodeCount-1; -1 marks a
    // node not yet placed in any group.
    int nodeCount = network.getNumberOfNodes();
    int[] nodeIdToGroups = new int[nodeCount];
    for (int i = 0; i < nodeCount; i++)
      nodeIdToGroups[i] = -1;
    // Starts at -1 and is pre-incremented on each new group, so the first group gets ID 0 and
    // group IDs match positions in disjointGroups.
    int groupIndex = -1;
    ArrayList<int[]> disjointGroups = new ArrayList<int[]>();
    for (int i = 0; i < nodeCount; i++) {
      // A node already reached by an earlier search belongs to that search's group; only unreached
      // nodes start a new group.
      if (nodeIdToGroups[i] == -1) {
        int[] groupNodes = findConnectedNodes(++groupIndex, i, nodeIdToGroups, network);
        disjointGroups.add(groupNodes);
      }
    }
    // An empty network yields an empty mapping array and no groups.
    return new DisjointGroups(nodeIdToGroups, disjointGroups.toArray(new int[][] {}));
  }
  
  // A helper method, which finds all nodes connected to the node determined by rootNodeId.
  // This is a stack-based depth-first traversal. Links are traversed bi-directionally to return all node with which the root one is connected,
  // including those connected to it via incoming and outgoing links.
  // nodeIdToGroups keeps track on groups of nodes IDs which are node representatives of connected subnetworks.
  // A groupIndex is an auto-incremented group number, which increases every time findConnectedNodes was called
  // for a node, which hasn't been visited by the previous search paths, thus belonging to a new group (and a new subnetwork).
  // Returns nodeIds of all nodes with which nodeId 'rootNodeId' is connected.
  private static int[] findConnectedNodes(int groupIndex, int rootNodeId, int[] nodeIdToGroups, Network network) {
    // Visited set local to this one search; other groups' nodes are never reachable from here, so
    // it need not be shared.
    IntHashSet par = new IntHashSet();
    IntArrayList stack = new IntArrayList();
    stack.add(rootNodeId);
    LinkIteratorForNode linkItr = network.newOutgoingLinkIteratorForNode();
    LinkIteratorForNode revLinkItr = network.newIncomingLinkIteratorForNode();
    // depth is the logical top of the stack; slots at or above it are stale and get overwritten
    // instead of removed.
    int depth = 1;
    while (depth > 0) {
      depth--;
      int node = stack.get(depth);
      // A node can be pushed by several neighbours before it is popped, so it may be popped again;
      // re-adding and re-marking it with the same group is harmless.
      par.add(node);
      nodeIdToGroups[node] = groupIndex;

      linkItr.setRangeForNode(node);
      while (linkItr.next()) {
        int adjNodeId = linkItr.getEndNodeId();
        if (!par.contains(adjNodeId)) {
          // Reuse a stale slot when one exists, otherwise grow the list.
          if (stack.size() > depth) {
            stack.set(depth, adjNodeId);
          } else {
            stack.add(adjNodeId);
          }
          depth++;
        }
      }

      // Following incoming links as well makes the grouping ignore link direction: two nodes
      // joined by a one-way link share a group.
      revLinkItr.setRangeForNode(node);
      while (revLinkItr.next()) {
        int adjNodeId = revLinkItr.getStartNodeId();
        if (!par.contains(adjNodeId)) {
          if (stack.size() > depth) {
            stack.set(depth, adjNodeId);
          } else {
            stack.add(adjNodeId);
          }
          depth++;
        }
      }

    }
    return par.toArray();
  }
}
