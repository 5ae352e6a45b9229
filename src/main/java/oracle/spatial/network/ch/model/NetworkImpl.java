/*
 * Keeps a mutable graph in memory, where nodes and links sit in lists whose positions are their
 * internal ids and each node holds the ids of its outgoing and incoming links. Links are appended
 * with addLink or addLinkBeforeDeletedLinks, and their endpoint nodes must be added first.
 * setNodePartitions assigns each node a partition, marks the ends of links that cross partitions
 * as boundary nodes, and builds the per-partition node arrays that the partition getters read.
 * toStaticNetwork copies the current state into compressed-sparse-row arrays, and the nested
 * iterators walk nodes, single links or one node's link list by reading these same lists.
 */
package oracle.spatial.network.ch.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

import oracle.spatial.network.util.BooleanArrayList;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.util.Logger;

public class NetworkImpl implements DynamicNetwork, Serializable {
    private static final Logger logger = Logger.getLogger(NetworkImpl.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Position in the list is the id: getNodeAttributes and getLinkAttributes look entries up by
     * index, so ids run from 0 without gaps.
     */
    private ArrayList<NodeImpl> nodes = new ArrayList<NodeImpl>();
    private ArrayList<LinkImpl> links = new ArrayList<LinkImpl>();

    /**
     * Partition of each node, indexed by node id. It stays empty until setNodePartitions runs, and
     * while it is empty toStaticNetwork passes a null partition array.
     */
    private IntArrayList nodePartition = new IntArrayList();
    /**
     * Parallel to nodePartition; true when the node ends a link whose other end lies in a
     * different partition.
     */
    private BooleanArrayList isBoundaryNode = new BooleanArrayList();
    /**
     * Indexed by partition, each entry holding the ids of that partition's non-boundary nodes in
     * ascending order; null until populatePartitionNodes runs.
     */
    int[][] partitionInternalNodes;
    int[][] partitionBoundaryNodes;

    /**
     * Bits set by deleteLink. Deleted links stay in links and in the nodes' lists, so the counts
     * do not drop.
     */
    private BitSet isLinkDeleted = new BitSet();

    private boolean isDirected = true;
    private int nodeLevelFilter = 0;
    private int numShortcutLinks = 0;
    /**
     * -1 means not yet computed; getNumberOfPartitions fills it in on demand.
     */
    private int numPartitions = -1;

    @Override
    public boolean isDirected() {
        return isDirected;
    }

    @Override
    public void setIsDirected(boolean isDirected) {
        this.isDirected = isDirected;

    }

    public InternalExternalIdMap getPartitionIdMap() {
        // External partition ids are internal ones plus one, matching the two methods below:
        // partition index 0 is external id 1.
        return new OffsetIdMap(1);
    }

    public long getExternalPartitionId(int partitionIndex) {
        return partitionIndex + 1;
    }

    public int getInternalPartitionId(long externalPartitionId) {
        return (int) (externalPartitionId - 1);
    }

    @Override
    public Network toStaticNetwork() {
        // Builds CSR arrays. The links leaving node n are outgoingLinks from index
        // outgoingLinkIndexOffset[n] up to, but not including, outgoingLinkIndexOffset[n+1], and
        // incoming links are laid out the same way.
        int NUM_NODES = getNumberOfNodes();
        int NUM_LINKS = getNumberOfLinks();

        int outgoingLinks[] = new int[NUM_LINKS];
        int outgoingLinkIndexOffset[] = new int[NUM_NODES + 1];
        // Per-link attributes are indexed by the link's own id, so every link id must be below the
        // link count.
        int endNodeIds[] = new int[NUM_LINKS];
        int linkWeight[] = new int[NUM_LINKS];

        int nodeWeight[] = new int[NUM_NODES];
        // Stays null when no partitions were set, and CsrNetworkStructure then receives null.
        int nodePartition[] = null;
        if (this.nodePartition.size() > 0)
            nodePartition = new int[this.nodePartition.size()];

        int incomingLinks[] = new int[NUM_LINKS];
        int incomingLinkIndexOffset[] = new int[NUM_NODES + 1];
        int startNodeIds[] = new int[NUM_LINKS];

        Node currNode = null;
        Link currLink = null;
        // Running write positions into the two flattened link arrays. They advance once per list
        // entry, so the total size of all outgoing lists, or of all incoming lists, must not
        // exceed NUM_LINKS.
        int cntOutgoingLinkIndex = 0, cntIncomingLinkInxex = 0;
        IntArrayList adjacentLinksForThisNode = null;
        for (int nodeId = 0; nodeId < NUM_NODES; nodeId++) {
            // store node specific information
            currNode = nodes.get(nodeId);
            nodeWeight[nodeId] = currNode.getCost();
            if (nodePartition != null)
                nodePartition[nodeId] = this.nodePartition.get(nodeId);

            // store outgoing link specific information
            adjacentLinksForThisNode = currNode.getOutgoingLinks();
            int adjacentLinksCount = adjacentLinksForThisNode.size();
            for (int index = 0; index < adjacentLinksCount; index++) {
                // The node's list holds positions in links, while the stored value is the link's
                // own id; the two match when links were added in id order.
                currLink = links.get(adjacentLinksForThisNode.get(index));
                int originalLinkId = currLink.getLinkId();

                outgoingLinks[cntOutgoingLinkIndex] = originalLinkId;

                // store link attributes
                endNodeIds[originalLinkId] = currLink.getEndNodeId();
                startNodeIds[originalLinkId] = currLink.getStartNodeId();
                linkWeight[originalLinkId] = currLink.getCost();
                cntOutgoingLinkIndex++;
            } // end adding forward links for this node
            // Prefix sum of list sizes: with 2 links leaving node 0 and 1 leaving node 1, the
            // offsets become 0, 2, 3.
            outgoingLinkIndexOffset[nodeId + 1] = outgoingLinkIndexOffset[nodeId] + adjacentLinksCount;

            // store incoming link related attributes.
            adjacentLinksForThisNode = currNode.getIncomingLinks();
            adjacentLinksCount = adjacentLinksForThisNode.size();
            for (int index = 0; index < adjacentLinksCount; index++) {
                currLink = links.get(adjacentLinksForThisNode.get(index));
                int originalLinkId = currLink.getLinkId();

                // A link appears in its start node's outgoing list and in its end node's incoming
                // list, so its attributes are written twice with the same values. isLinkDeleted is
                // not consulted, so marked links are copied too.
                incomingLinks[cntIncomingLinkInxex] = originalLinkId;

                // store link attributes
                endNodeIds[originalLinkId] = currLink.getEndNodeId();
                startNodeIds[originalLinkId] = currLink.getStartNodeId();
                linkWeight[originalLinkId] = currLink.getCost();
                cntIncomingLinkInxex++;
            }
            incomingLinkIndexOffset[nodeId + 1] = incomingLinkIndexOffset[nodeId] + adjacentLinksCount;
        }

        // isBoundaryNode is passed even when it is empty, which is the case when setNodePartitions
        // never ran.
        CsrNetworkStructure networkStructure = new CsrNetworkStructure(/*ForwardGraph*/outgoingLinkIndexOffset, outgoingLinks,
                endNodeIds, nodePartition, isBoundaryNode.toArray(), startNodeIds, incomingLinkIndexOffset, incomingLinks);
        Network network = new CsrNetwork(networkStructure, nodeWeight, linkWeight);
        network.setIsDirected(isDirected());
        return network;
    }

    @Override
    public void compact() {
        // Drops spare capacity in the node list, the link list and each node's adjacency lists;
        // later adds grow them again.
        nodes.trimToSize();
        links.trimToSize();
        for (Node n : nodes) {
            n.getIncomingLinks().trimToSize();
            n.getOutgoingLinks().trimToSize();
        }
    }

    public Node getNode(int id) {
        return getNodeAttributes(id);
    }

    @Override
    public Link getLinkAttributes(int linkId) {

        Link link = null;
        try {
            // An out-of-range index prints the stack trace and yields null, and a null slot logs a
            // warning and also yields null, so callers must check the result.
            link = links.get(linkId);
            if (link == null) {
                logger.warn("Null link for internalLinkId: " + linkId);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return link;
    }

    @Override
    public int getNodeLevelFilter() {
        return nodeLevelFilter;
    }

    @Override
    public void setNodeLevelFilter(int nodeLevelFilter) {
        this.nodeLevelFilter = nodeLevelFilter;
    }

    @Override
    public void setLink(int linkIndex, Link link) {
        // Replaces the entry in place without touching any node's link lists or the shortcut
        // count. The cast throws ClassCastException for any Link that is not a LinkImpl.
        this.links.set(linkIndex, (LinkImpl) link);
    }

    @Override
    public int getNumberOfShortcutLinks() {
        return numShortcutLinks;
    }

    @Override
    public void addNode(int nodeId, int cost) {
        // nodeId is not used: the node's id is its position in nodes, so callers must add nodes in
        // id order 0, 1, 2 and so on.
        NodeImpl n = new NodeImpl(this);
        n.setCost(cost);
        nodes.add(n);

    }

    @Override
    public NodeImpl getNodeAttributes(int id) {
        NodeImpl n = null;
        try {
            // Any index outside the list, a negative one included, makes ArrayList throw. The
            // exception is swallowed and null is returned, which addOutgoingLink, addIncomingLink
            // and NodeIteratorImpl rely on.
            n = nodes.get(id);
        } catch (IndexOutOfBoundsException e) {

        }
        return n;
    }

    @Override
    public int addLinkBeforeDeletedLinks(Link newLink) {
        // The new id is the current link count, so the link lands at the position equal to its id.
        int linkId = getNumberOfLinks();

        newLink.setLinkId(linkId);
        links.add((LinkImpl) newLink);
        // Both endpoints must already exist, since a missing node comes back null here.
        this.getNodeAttributes(newLink.getStartNodeId()).addOutgoingLinkBeforeDeletedLinks(newLink.getLinkId());
        this.getNodeAttributes(newLink.getEndNodeId()).addIncomingLinkBeforeDeletedLinks(newLink.getLinkId());

        // Counts shortcuts for getNumberOfShortcutLinks; links added through addLink or setLink
        // are not counted.
        if (newLink instanceof ShortcutLink)
            numShortcutLinks++;

        return linkId;
    }

    @Override
    public void addLink(int linkId, int startNode, int endNode, int cost) {
        // The link goes at the next position while the node lists record linkId, so a lookup by id
        // finds this link only when linkId equals the current link count.
        LinkImpl link = new LinkImpl(linkId, startNode, endNode, cost);
        links.add(link);
        // Each endpoint must already exist, or IllegalArgumentException is thrown.
        addOutgoingLink(startNode, linkId);
        addIncomingLink(endNode, linkId);
    }

    @Override
    public void setNodePartitions(int[] nodePartitions) {
        // Replaces any earlier partitioning and resets every boundary flag to false. The array
        // needs an entry for every node that any link touches.
        this.nodePartition = new IntArrayList(nodePartitions.length);
        this.isBoundaryNode = new BooleanArrayList(nodePartitions.length);
        for (int i = 0; i < nodePartitions.length; i++) {
            this.nodePartition.add(nodePartitions[i]);
            isBoundaryNode.add(false);
        }

        LinkIterator it = newLinkIterator();
        int count = this.getNumberOfLinks();
        for (int i = 0; i < count; i++) {
            it.setLinkId(i);
            // Link ids for which the iterator reports no link are skipped.
            if (it.next()) {
                int startNode = it.getStartNodeId();
                int endNode = it.getEndNodeId();
                // A link across partitions makes both of its ends boundary nodes: a link from node
                // 3 in partition 0 to node 7 in partition 2 marks both 3 and 7.
                if (nodePartitions[startNode] != nodePartitions[endNode]) {
                    this.setIsBoundaryNode(startNode, true);
                    this.setIsBoundaryNode(endNode, true);
                }
            }
        }
        // Forces the partition count to be recomputed on the next request, then rebuilds the
        // per-partition arrays from the new flags.
        this.numPartitions = -1;
        populatePartitionNodes();

    }

    private void addOutgoingLink(int nodeIndex, int linkIndex) {
        NodeImpl n = getNodeAttributes(nodeIndex);
        if (n == null) {
            throw new IllegalArgumentException("Node with internal ID " + nodeIndex + " does not exist."
                    + " Please add the node first!");
        }
        n.addOutgoingLink(linkIndex);
    }

    private void addIncomingLink(int nodeIndex, int linkIndex) {
        NodeImpl n = getNodeAttributes(nodeIndex);
        if (n == null) {
            throw new IllegalArgumentException("Node with internal ID " + nodeIndex + " does not exist."
                    + " Please add the node first!");
        }
        n.addIncomingLink(linkIndex);
    }

    public IntArrayList getOutgoingLinks(int nodeId) {
        return nodes.get(nodeId).getOutgoingLinks();
    }

    public IntArrayList getIncomingLinks(int nodeId) {
        return nodes.get(nodeId).getIncomingLinks();
    }

    @Override
    public int getNumberOfNodes() {
        return nodes.size();
    }

    @Override
    public int getNumberOfLinks() {
        return links.size();
    }

    @Override
    public LinkIteratorForNode newOutgoingLinkIteratorForNode() {
        return new OutgoingLinkIteratorForNodeImpl(this);
    }

    @Override
    public LinkIterator newLinkIterator() {
        return new LinkIteratorForLinkImpl(this);
    }

    @Override
    public LinkIteratorForNode newIncomingLinkIteratorForNode() {
        return new IncomingLinkIteratorForNodeImpl(this);
    }

    public void computeNumberOfPartitions() {
        // The count is the highest partition id plus one. Ids 0, 2 and 1 give 3, gaps are counted,
        // and no nodes at all gives 0.
        int numPartitions = -1;
        int cntNodes = nodePartition.size();
        for (int nodeIdx = 0; nodeIdx < cntNodes; nodeIdx++) {
            int nodePartition = this.nodePartition.get(nodeIdx);
            if (nodePartition > numPartitions)
                numPartitions = nodePartition;
        }

        this.numPartitions = numPartitions + 1;
    }

    @Override
    public int getNumberOfPartitions() {
        // Only -1 triggers the computation; a result of 0 is kept as it is.
        if (numPartitions == -1)
            computeNumberOfPartitions();

        return numPartitions;
    }

    @Override
    public int getNumberOfInternalNodesInPartition(int partitionNumber) {
        // Reads the arrays directly, so populatePartitionNodes must have run first, which
        // setNodePartitions does. A partition number at or above the number of arrays throws.
        return this.partitionInternalNodes[partitionNumber].length;
    }

    @Override
    public int getNumberOfBoundaryNodesInPartition(int partitionNumber) {
        return this.partitionBoundaryNodes[partitionNumber].length;
    }

    @Override
    public int getNumberOfNodesInPartition(int partitionNumber) {
        // No node is counted twice, because each node is either a boundary node or not.
        return this.partitionInternalNodes[partitionNumber].length + this.partitionBoundaryNodes[partitionNumber].length;
    }

    @Override
    public int getPartitionId(int nodeId) {
        return nodePartition.get(nodeId);
    }

    @Override
    public boolean isBoundaryNode(int nodeId) {
        // Valid only for node ids covered by the last setNodePartitions call.
        return isBoundaryNode.get(nodeId);
    }

    @Override
    public void setIsBoundaryNode(int nodeId, boolean isBoundaryNode) {
        this.isBoundaryNode.set(nodeId, isBoundaryNode);
    }

    @Override
    public void populatePartitionNodes() {
        if (this.nodePartition == null)
            return;

        // index 0 collects internal nodes, index 1 boundary nodes, one list per partition
        @SuppressWarnings("unchecked")
        ArrayList<IntArrayList>[] partitionNodes = new ArrayList[2];
        partitionNodes[0] = new ArrayList<IntArrayList>();
        partitionNodes[1] = new ArrayList<IntArrayList>();

        int cntNodes = this.nodePartition.size();
        for (int i = 0; i < cntNodes; i++) {
            int nodePartition = this.nodePartition.get(i);
            int numPartitions = partitionNodes[0].size();
            // Grows both outer lists until the node's partition has a slot. If the first node seen
            // is in partition 2, empty lists for 0, 1 and 2 are added at once, and partitions with
            // no nodes end up as empty arrays.
            if (nodePartition >= numPartitions) {
                for (int j = numPartitions; j <= nodePartition; j++) {
                    partitionNodes[0].add(new IntArrayList());
                    partitionNodes[1].add(new IntArrayList());
                }
            }

            // Nodes are visited in id order, so each resulting array is sorted in ascending order.
            if (!isBoundaryNode.get(i)) {
                partitionNodes[0].get(nodePartition).add(i);
            } else {
                partitionNodes[1].get(nodePartition).add(i);
            }
        }

        // There is one outer entry per partition, up to the highest partition id seen.
        partitionInternalNodes = new int[partitionNodes[0].size()][];
        for (int i = 0; i < partitionInternalNodes.length; i++) {
            partitionInternalNodes[i] = partitionNodes[0].get(i).toArray();
        }

        partitionBoundaryNodes = new int[partitionNodes[1].size()][];
        for (int i = 0; i < partitionBoundaryNodes.length; i++) {
            partitionBoundaryNodes[i] = partitionNodes[1].get(i).toArray();
        }
    }

    @Override
    public int[] getNodesInPartition(int partitionId) {
        // Returns the boundary nodes first, then the internal ones. Each part is in ascending
        // order, but the whole array need not be.
        int[] boundaryNodes = getBoundaryNodesInPartition(partitionId);
        int[] internalNodes = getInternalNodesInPartition(partitionId);
        int[] nodes = new int[boundaryNodes.length + internalNodes.length];
        System.arraycopy(boundaryNodes, 0, nodes, 0, boundaryNodes.length);
        System.arraycopy(internalNodes, 0, nodes, boundaryNodes.length, internalNodes.length);
        return nodes;
    }

    @Override
    public int[] getBoundaryNodesInPartition(int partitionNumber) {
        // Builds the arrays on first use; the internal-node getter does the same.
        if (this.partitionBoundaryNodes == null)
            populatePartitionNodes();
        return this.partitionBoundaryNodes[partitionNumber];
    }

    @Override
    public int[] getInternalNodesInPartition(int partitionNumber) {
        if (this.partitionInternalNodes == null)
            populatePartitionNodes();
        return this.partitionInternalNodes[partitionNumber];
    }

    @Override
    public NodeIterator newNodeIterator() {
        return new NodeIteratorImpl(this);
    }

    /**
     * Walks node ids within a half-open range set by setNodeIdRange or setNodeId, one of which
     * must be called before next.
     */
    static class NodeIteratorImpl implements NodeIterator {
        NetworkImpl network;
        int nodeId;
        Node node;
        int maxNodeId;

        NodeIteratorImpl(NetworkImpl network) {
            this.network = network;
        }

        @Override
        public void setNodeIdRange(int minNodeId, int maxNodeId) {
            // Starts one below the minimum because next increments before it reads: the range 4 to
            // 7 visits 4, 5 and 6.
            nodeId = minNodeId - 1;
            this.maxNodeId = maxNodeId;
        }

        @Override
        public void setNodeId(int nodeId) {
            this.nodeId = nodeId - 1;
            // A one-node range: setNodeId(5) yields node 5 once, and the next call returns false.
            this.maxNodeId = nodeId + 1;
        }

        @Override
        public boolean next() {
            if (++nodeId < maxNodeId) {
                node = network.getNodeAttributes(nodeId);
                // Ids whose lookup gives null, such as those past the end of the node list, are
                // skipped until the range runs out.
                while (node == null) {
                    if (++nodeId >= maxNodeId) {
                        return false;
                    }
                    node = network.getNodeAttributes(nodeId);
                }
                return true;
            }
            return false;
        }

        @Override
        public int getNodeId() {
            return nodeId;
        }

        @Override
        public int getCost() {
            // Uses the node found by the last successful next.
            return node.getCost();
        }
    }

    @Override
    public boolean nodeExists(int nodeId) {
        return nodeId >= 0 && nodeId < nodes.size();
    }

    /**
     * Reads at most one link per instance: isRead is set on the first next and never cleared, so
     * later calls return false even after setLinkId.
     */
    static class LinkIteratorImpl implements LinkIterator {
        NetworkImpl network;
        int linkId;
        Link link;
        boolean isRead = false;

        LinkIteratorImpl(NetworkImpl network) {
            this.network = network;
        }

        @Override
        public void setLinkId(int linkId) {
            this.linkId = linkId;
        }

        @Override
        public boolean next() {
            if (!isRead) {
                link = network.getLinkAttributes(linkId);
                if (link != null) {
                    isRead = true;
                    return true;
                }
            }
            isRead = true;
            return false;
        }

        @Override
        public int getLinkId() {
            return linkId;
        }

        @Override
        public int getStartNodeId() {
            return link.getStartNodeId();
        }

        @Override
        public int getEndNodeId() {
            return link.getEndNodeId();
        }

        @Override
        public int getCost() {
            return link.getCost();
        }
    }

    @Override
    public void deleteLink(int linkToDelete) {
        // Only sets the bit; the link stays reachable by id and through the nodes' lists.
        this.isLinkDeleted.set(linkToDelete, true);
    }

    @Override
    public boolean isLinkDeleted(int linkToCheck) {
        // BitSet returns false for bits never set, including ids beyond its length.
        return this.isLinkDeleted.get(linkToCheck);
    }


    /**
     * Walks the outgoing list of one node chosen by setRangeForNode, which must come first. A
     * missing node makes that call throw NullPointerException.
     */
    static class OutgoingLinkIteratorForNodeImpl implements LinkIteratorForNode {
        NetworkImpl network;
        IntArrayList linkIdsForNode;
        int currIndexOnLinkIdsForNode;
        int maxLinkIndexExclusive;

        OutgoingLinkIteratorForNodeImpl(NetworkImpl network) {
            this.network = network;
        }

        @Override
        public void setRangeForNode(int nodeId) {
            linkIdsForNode = network.getNodeAttributes(nodeId).getOutgoingLinks();
            // Starts at -1 because next increments before the check, so the first next lands on
            // index 0 and an empty list returns false at once.
            currIndexOnLinkIdsForNode = -1;

            maxLinkIndexExclusive = linkIdsForNode.size();
        }

        @Override
        public boolean next() {
            ++currIndexOnLinkIdsForNode;

            if (currIndexOnLinkIdsForNode < maxLinkIndexExclusive)
                return true;
            else
                return false;
        }

        @Override
        public int getLinkId() {
            return linkIdsForNode.get(currIndexOnLinkIdsForNode);
        }

        @Override
        public int getAdjacentNodeId() {
            // Each getter looks the link up again by id; for an outgoing link the adjacent node is
            // the end node.
            Link link = network.getLinkAttributes(getLinkId());
            return link.getEndNodeId();
        }

        @Override
        public int getCost() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getCost();
        }

        @Override
        public int getStartNodeId() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getStartNodeId();
        }

        @Override
        public int getEndNodeId() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getEndNodeId();
        }
    }

    /**
     * The same walk over the node's incoming list, set up in the same order.
     */
    static class IncomingLinkIteratorForNodeImpl implements LinkIteratorForNode {
        NetworkImpl network;
        IntArrayList linkIdsForNode;
        int currIndexOnLinkIdsForNode;
        int maxLinkIndexExclusive;

        IncomingLinkIteratorForNodeImpl(NetworkImpl network) {
            this.network = network;
        }

        @Override
        public void setRangeForNode(int nodeId) {
            this.linkIdsForNode = network.getNodeAttributes(nodeId).getIncomingLinks();
            this.currIndexOnLinkIdsForNode = -1;

            this.maxLinkIndexExclusive = this.linkIdsForNode.size();
        }

        @Override
        public boolean next() {
            ++currIndexOnLinkIdsForNode;

            if (currIndexOnLinkIdsForNode < maxLinkIndexExclusive)
                return true;
            else
                return false;
        }

        @Override
        public int getLinkId() {
            return linkIdsForNode.get(currIndexOnLinkIdsForNode);
        }

        @Override
        public int getAdjacentNodeId() {
            // For an incoming link the adjacent node is the start node.
            Link link = network.getLinkAttributes(getLinkId());
            return link.getStartNodeId();
        }

        @Override
        public int getCost() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getCost();
        }

        @Override
        public int getStartNodeId() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getStartNodeId();
        }

        @Override
        public int getEndNodeId() {
            Link link = network.getLinkAttributes(getLinkId());
            return link.getEndNodeId();
        }
    }
}
