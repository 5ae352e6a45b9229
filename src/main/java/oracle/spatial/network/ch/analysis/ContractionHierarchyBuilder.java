package oracle.spatial.network.ch.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.Link;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkImpl;
import oracle.spatial.network.ch.model.Node;
import oracle.spatial.network.ch.model.ShortcutLink;
import oracle.spatial.network.util.BinaryHeap;
import oracle.spatial.network.util.Identifiable;
import oracle.spatial.network.util.IdentifiableBinaryHeap;
import oracle.spatial.network.util.IdentifiablePriorityQueue;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.PriorityQueue;
import oracle.spatial.util.Logger;

/**
 * An implementation of the Contraction Hierarchy algorithm.
 */
public class ContractionHierarchyBuilder implements Serializable
{
    /** Logger instance */
    private static final Logger logger = Logger
            .getLogger(ContractionHierarchyBuilder.class.getName());

    private static final long serialVersionUID = 1l;
    
    /**
     * Queue entry for one node: its current score and the edge difference used for the
     * profitability test.
     */
    private static class NodeScore implements Identifiable, Comparable<NodeScore>, Serializable
    {
        private static final long serialVersionUID = 1L;
        
        private int nodeId;
        private int score = 0;
        private int edgeDifference = 0;
    
        NodeScore(int id, int score, int edgeDifference)
        {
            this.nodeId = id;
            this.score = score;
            this.edgeDifference = edgeDifference;
        }
    
        /**
         * @see Identifiable#getId()
         */
        @Override
        public int getId()
        {
            return nodeId;
        }
    
        @Override
        public int compareTo(NodeScore that)
        {
            // Ascending by score only, so deleteMin returns the lowest score. Node ID and edge
            // difference play no part, so ties come out in no fixed order.
            return this.score - that.score;
        }
    }
    
    /** Whether we can process partitions in parallel. */
    private boolean isParallel = false;

    /**
     * A parameter whether we just contract the first X% nodes.
     * The value should be between 0 and 1. If we just contract the first 99% nodes,
     * we don't guarantee any order between the last 1% nodes. Setting it smaller improves the speed but results in weaker CH algorithm.
     * The default value is 1.0.
     */
    private float contractionFactor = 1.0f;
    
    /**
     * Indicates whether to update the node score of the neighbors of the 
     * contracted node.
     */
    private boolean updateNeighborScores = false;

    /** 
     * Dijkstra's search depth bound when we try to determine whether a shortcut link 
     * need to be added for a node when we contract it. Setting this value to a bigger 
     * number increases bound check for Dijkstra's search, and thus reduce the number
     * of shortcut links we add, but it also slows down the preprocessing.
     */
    private int maxDepth = 5;

    /**
     * A parameter in node score. Edge difference is the number of edges as the difference between the
     * edges we need to add if we contract this node and the edges we need to delete before contracting
     * this node.
     */
    private int edgeDifferenceCoefficient = 2;
    
    /**
     * A parameter in node score. Number of original edges: The number of edges in the original graph that 
     * this node represents.
     */
    private int numOriginalEdgesCoefficient = 1;

    /** Upper bound of the number of original links counted for a single shortcut link. */
    private byte numOriginalEdgesBound = 3;
    
    /**
     * A parameter in node score. Deleted neighbors: The total number of neighbor nodes that are already 
     * contracted when we contract this node.
     */
    private int deletedNeighborsCoefficient = 1;
    
    /**
     * Specifies the maximum edge difference at which contraction is still profitable. 
     */
    private int maxProfitableEdgeDifference = Integer.MAX_VALUE;

    /**The temporary network object used to generate the contraction hierarchy */ 
    private DynamicNetwork network;
    
    /** Whether the network partitions are used during contraction. */
    private boolean useNetworkPartitions = false;

    /**
     * Set when levels are supplied. Contraction then follows nodeOrder and leaves nodeLevels and
     * nodeOrder unchanged.
     */
    private boolean isNodeLevelKnown = false;

    private boolean isReverseHierarchyNavigationAllowed = false;

    /**
     * Mapping from node level to node ID: what the ID of the node is at the given level.
     */
    private int[] nodeOrder;
    /** Mapping from node ID to node level: nodeLevels[i] is the level of node i. */
    private int[] nodeLevels;
    /**
     * Per node, how many links to contracted neighbours have been deleted; this feeds the
     * deleted-neighbour term of the score.
     */
    private int [] numContractedNeighbors;
    /**
     * Also serves as the level that marks a node not yet contracted.
     */
    private int numNodes;


    /**  
     * A constructor.
     * 
     * @param network the input network.
     * @param nodeLevels (optional) array of node level. nodeLevel[i] is the level of node i as id.
     * Set null if this is unknown, then a mapping from level (order) to node ID will be automatically created.
     * @param useNetworkPartitions true if network has been partitioned, otherwise false. 
     * @param isParallel whether to process partitions in parallel
     * @param contractionFactor the ratio such that we just contract the first (this ratio * number of nodes) nodes. The lowest is 0.
     * @param maxProfitableEdgeDifference only contract for nodes whose edge difference < this value
     * @param edgeDifferenceCoefficient
     * @param numOriginalEdgesCoefficient
     * @param deletedNeighborsCoefficient coefficients for computing node score
     * @param isReverseHierarchyNavigationAllowed to allow navigation backward on the hierarchy networks 
     * @throws NetworkAnalysisException 
     */
    public ContractionHierarchyBuilder(DynamicNetwork network,
                                       int [] nodeLevels,
                                       boolean useNetworkPartitions,
                                       boolean isParallel,
                                       float contractionFactor,
                                       int maxProfitableEdgeDifference,
                                       int edgeDifferenceCoefficient,
                                       int numOriginalEdgesCoefficient,
                                       int deletedNeighborsCoefficient,
                                       boolean isReverseHierarchyNavigationAllowed) throws NetworkAnalysisException, NetworkAccessException
    {
        this.network = network;
        this.useNetworkPartitions = useNetworkPartitions;
        this.isReverseHierarchyNavigationAllowed = isReverseHierarchyNavigationAllowed;
        this.isParallel = isParallel;
        this.contractionFactor = contractionFactor;
        this.maxProfitableEdgeDifference = maxProfitableEdgeDifference;
        this.edgeDifferenceCoefficient = edgeDifferenceCoefficient;
        this.numOriginalEdgesCoefficient = numOriginalEdgesCoefficient;
        this.deletedNeighborsCoefficient = deletedNeighborsCoefficient;

        numNodes = network.getNumberOfNodes();

        int numNodes = network.getNumberOfNodes();
        createNodeScoreQueue(updateNeighborScores, numNodes);
        if (nodeLevels != null)
        {
            // The caller's array is kept as given and its levels are not checked against the node
            // count.
            this.nodeLevels = nodeLevels;
            this.nodeOrder = nodeLevelToNodeOrder(nodeLevels);
            isNodeLevelKnown = true;
        }
        else
        {
            this.nodeOrder = new int[numNodes];
            this.nodeLevels = new int[numNodes];
        }
        this.numContractedNeighbors = new int[numNodes];

        logger.debug("Contraction parameters: " +
                System.getProperty("line.separator") +
                "contractionFactor = " + this.contractionFactor +
                System.getProperty("line.separator") + 
                "maxProfitableEdgeDifference = " + this.maxProfitableEdgeDifference + 
                System.getProperty("line.separator") + 
                "edgeDifferenceCoefficient = " + this.edgeDifferenceCoefficient + 
                System.getProperty("line.separator") + 
                "numOriginalEdgesCoefficient = " + this.numOriginalEdgesCoefficient +
                System.getProperty("line.separator") + 
                "deletedNeighborsCoefficient = " + this.deletedNeighborsCoefficient +
                System.getProperty("line.separator") +
                System.getProperty("line.separator") );
    }

     /**
      * Mapping from the node level to node ID. More specifically, the element at index i
      * tells the node ID of the node at level i. Nodes whose level is the highest level
      * in the given array are not included in the result.
      * @param nodeLevel node levels indexed by node ID
      * @return node IDs indexed by node level
      */
     public static int[] nodeLevelToNodeOrder(int[] nodeLevel)
     {
        int maxLevel = -1;
        for (int i = 0; i < nodeLevel.length; i++) 
            if (nodeLevel[i] > maxLevel) maxLevel = nodeLevel[i];
        // Example: levels [2, 0, 1, 2] give maxLevel 2 and order [1, 2]; nodes 0 and 3 sit at the
        // top level and are left out. Lower levels that no node has stay 0. A negative level
        // throws on indexing, and an empty input throws on allocating with size -1.
        int [] order = new int[maxLevel];
        for (int i = 0; i < nodeLevel.length; i++)
        {
            if (nodeLevel[i] < maxLevel)
                order[nodeLevel[i]] = i;
        }
        return order;
     }

    /**  
     * Constructor with the default value of other contraction parameters
     * 
     * @param network the input network.
     */
    public ContractionHierarchyBuilder(DynamicNetwork network) throws NetworkAnalysisException, NetworkAccessException
    {
        this(network, null, false, false);
    }

    /**
     * Constructor with the given edge difference parameters and the default value of other contraction parameters
     *
     * @param network the input network.
     * @param maxProfitableEdgeDifference only contract for nodes whose edge difference < this value
     * @param edgeDifferenceCoefficient coefficient of the edge difference in the node score
     * @param nodeLevels (optional) array of node level, null if unknown
     * @param useNetworkPartitions true if network has been partitioned, otherwise false
     * @param isParallel whether to process partitions in parallel
     */
    public ContractionHierarchyBuilder(DynamicNetwork network,
                                       int maxProfitableEdgeDifference,
                                       int edgeDifferenceCoefficient,
                                       int [] nodeLevels,
                                       boolean useNetworkPartitions,
                                       boolean isParallel) throws NetworkAnalysisException, NetworkAccessException
    {
        this(network, nodeLevels, useNetworkPartitions, isParallel, 1.0f, maxProfitableEdgeDifference,
             edgeDifferenceCoefficient, 1, 1, false);
    }

    /**
     * Constructor with the default value of the contraction parameters
     *
     * @param network the input network.
     * @param nodeLevels (optional) array of node level, null if unknown
     * @param useNetworkPartitions true if network has been partitioned, otherwise false
     * @param isParallel whether to process partitions in parallel
     */
    public ContractionHierarchyBuilder(DynamicNetwork network,
                                       int [] nodeLevels,
                                       boolean useNetworkPartitions,
                                       boolean isParallel) throws NetworkAnalysisException, NetworkAccessException
    {
        this(network, nodeLevels, useNetworkPartitions, isParallel, 1.0f, Integer.MAX_VALUE, 2, 1, 1, false);
    }

    /**
     * This class contains the information about how many links need
     * to be removed and how many new shortcut links need to be added for a node.
     */
    private static class OriginalAndShortcutLinkCounts
    {
        /** total num of incoming and outgoing links */
        int numLinksToBeDeleted;
        /** total num of original links contained in the links to be deleted */
        int numOriLinksToBeDeleted;

        int numShortcutLinksToBeAdded;

        /** total num of original links contained in the shortcutLinks list that are already inside the network */
        int numOriLinksToBeReplaced;
    }

    /** @return the existing network with shortcut links */
    public Network getNetwork()
    {
        return network;
    }

    /**
     * Runs the creation of the contraction hierarchy.
     * @return The CH that has been created.
     * @throws NetworkAnalysisException
     * @throws NetworkAccessException
     */
    public ContractionHierarchy contract() throws NetworkAnalysisException, NetworkAccessException
    {
        ContractionHierarchy ch = null;
        if (useNetworkPartitions)
        {
            if (isNodeLevelKnown)
                ch = contractWithNodeLevel();
            else
                ch = contractPartitionedNetworkWithoutNodeOrder();
        }
        else
        {
            if (isNodeLevelKnown)
                ch =  contractWithNodeLevel();
            else
                ch = contractWithoutNodeLevel();
        }

        logger.info("Number of nodes in CH: " + ch.getNetwork().getNumberOfNodes());
        logger.info("Number of links in CH: " + ch.getNetwork().getNumberOfLinks());
        logger.info("Number of shortcut links in CH: " + ch.getShortcutLinkMap().size());

        return ch;
    }
    
    /**
     * Swaps array[index1] and array[index2].
     * @param array
     * @param index1
     * @param index2
     */
    private static void swap(IntArrayList array, int index1, int index2)
    {
        int temp = array.get(index1);
        array.set(index1, array.get(index2));
        array.set(index2, temp);
    }

    /**
     * Removes, for each node, the references to incoming links whose start node has a lower level
     * and to outgoing links whose end node has a lower level.
     */
    private void removeUselessLinkReferences()
    {
        int numNodes = network.getNumberOfNodes();
        for (int i = 0; i < numNodes; i++)
        {
            Node node = network.getNodeAttributes(i);

            // remove useless incoming links
            IntArrayList incomingStartNodes = node.getIncomingLinks();
            for (int j = 0; j < incomingStartNodes.size(); j++)
            {
                Link link = network.getLinkAttributes(incomingStartNodes.get(j));
                // Only this node's reference is dropped; the link itself and the other endpoint's
                // reference remain.
                if (nodeLevels[link.getStartNodeId()] < nodeLevels[i])
                {
                    incomingStartNodes.remove(j);
                    // Step back so the element shifted into position j is examined.
                    j--;
                }
            }

            // remove useless outgoing links
            IntArrayList outgoingEndNodes = node.getOutgoingLinks();
            for (int j = 0; j < outgoingEndNodes.size(); j++)
            {
                Link link = network.getLinkAttributes(outgoingEndNodes.get(j));
                if (nodeLevels[link.getEndNodeId()] < nodeLevels[i])
                {
                    outgoingEndNodes.remove(j);
                    j--;
                }
            }
        }

    }
    
    /**
     * Removes, for each node, the references to links whose other node has a lower level than this node. 
     */
    private void separateHighLowLevelLinkReferences()
    {
        int numNodes = network.getNumberOfNodes();
        for (int i = 0; i < numNodes; i++)
        {
            Node node = network.getNodeAttributes(i);

            // separate incoming links
            IntArrayList incomingLinks = node.getIncomingLinks();
            int linkId;
            for (int j = 0; j < incomingLinks.size(); j++)
            {
                linkId = incomingLinks.get(j);
                Link dumLink = network.getLinkAttributes(linkId);

                // Only this node's reference is removed. Each link therefore stays listed at its
                // lower-level endpoint, and at both endpoints when their levels are equal.
                if (nodeLevels[dumLink.getStartNodeId()] < nodeLevels[i])
                {
                    incomingLinks.remove(j);
                    j--;
                }
            }

            // separate outgoing links
            IntArrayList outgoingLinks = node.getOutgoingLinks();
            for (int j = 0; j < outgoingLinks.size(); j++)
            {
                linkId = outgoingLinks.get(j);
                Link dumLink = network.getLinkAttributes(linkId);
                if (nodeLevels[dumLink.getEndNodeId()] < nodeLevels[i])
                {
                    outgoingLinks.remove(j);
                    j--;
                }
            }
        }
    }

    /**
     * Contracts each partition, concurrently if parallel processing is enabled. Each partition
     * gets a starting level computed from the number of internal nodes of the preceding partitions. 
     */
    private ContractionHierarchy contractPartitionedNetworkWithoutNodeOrder() throws NetworkAnalysisException, NetworkAccessException
    { 
        // Every node starts at level numNodes; nodes not internal to any partition keep it and
        // form the top level.
        for (int i = 0; i < numNodes; i++) nodeLevels[i] = numNodes;

        int numPartitions = network.getNumberOfPartitions();
        if (numPartitions == 0)
            throw (new NetworkAnalysisException("No partition found!"));

        int [] startLevels = new int [numPartitions];
        startLevels[0] = 0;
        // Prefix sums of the internal node counts give each partition its own level range.
        // Example: counts 5, 3, 4 give start levels 0, 5, 8.
        for (int i = 0; i < numPartitions - 1; i++)
            startLevels[i + 1] = startLevels[i] + network.getNumberOfInternalNodesInPartition(i);

        Future[] futures = null;
        if (isParallel)
            futures = new Future[numPartitions];

        logger.info("Number of partitions: " + numPartitions);
        for (int i = 0; i < numPartitions; i++)
        {
            logger.info("Contracting for partition " + i);
            final int[] nodeIds = network.getInternalNodesInPartition(i);
            final int startNodeLevel = startLevels[i];
            if (isParallel)
            {
                Callable callable = new Callable()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        contractOnePartitionWithoutNodeOrder(nodeIds, startNodeLevel);
                        return null;
                    }
                };
                // Partitions run on a shared pool. They touch disjoint nodes and level ranges,
                // while updates to the shared network and neighbour counts are synchronized.
                futures[i] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
            }
            else
            {
                contractOnePartitionWithoutNodeOrder(nodeIds, startNodeLevel);
            }
        }

        if (isParallel)
        {
            // All partitions must finish before the cleanup. The first failure in partition order
            // ends the method as a NetworkAnalysisException.
            for (int i = 0; i < numPartitions; i++)
            {
                try
                {
                    futures[i].get();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                    throw new NetworkAnalysisException(e);
                }
            }
        }
        
        // No trimming here: nodeOrder keeps one slot per node.
        postContractionCleanup(nodeLevels.length, false);

        return new ContractionHierarchy(network, nodeLevels);
    }
    
    private static PriorityQueue<NodeScore> createNodeScoreQueue(boolean identifiablePriorityQueueNeeded, int numNodes)
    {
        // The identifiable heap supports the replaceElement call contractNode makes when neighbour
        // scores are updated; the plain heap suffices otherwise. Initial capacity is twice the
        // node count.
        return identifiablePriorityQueueNeeded ?
                new IdentifiableBinaryHeap<NodeScore>(numNodes * 2) :
                new BinaryHeap<NodeScore>(numNodes * 2);
    }
    
    /**
     * Contracts a partition without specifying explicit node order, but we can assume
     * a starting order number for this partition (this is to optimize space usage).
     * @throws NetworkAccessException 
     * @throws NetworkAnalysisException 
     */
    private void contractOnePartitionWithoutNodeOrder(int[] nodeIds, int startNodeLevel) throws NetworkAnalysisException, NetworkAccessException
    {
        PriorityQueue<NodeScore> nodeScores = createNodeScoreQueue(updateNeighborScores, nodeIds.length);
        
        logger.debug("Start computing first round of edge difference for " + nodeIds.length + " nodes ...");
        long t = System.currentTimeMillis();
        for (int i = 0; i < nodeIds.length; i++)
        {
            int nodeId = nodeIds[i];
            // Only nodes without an assigned level are scored; 0 counts as unassigned, like any
            // value at or above numNodes.
            if (nodeLevels[nodeId] <= 0 || nodeLevels[nodeId] >= numNodes)
            {
                nodeLevels[nodeId] = numNodes;
                NodeScore nodeScore = computeNodeScore(nodeId);
                nodeScores.insert(nodeScore);
            }
        }
        logger.debug("Time to compute first round of node score took " + (System.currentTimeMillis() - t)/1000.0 + " s.");

        logger.debug("level - total links - contracted node ID - numIncidentLinks - numUndeletedIncidentLinks");

        int endLevel = startNodeLevel + nodeIds.length;
        for (int level = startNodeLevel, nodeId; level < endLevel; level++)
        {
            NodeScore nodeScore = null;
            if (updateNeighborScores)  // when neighbors' scores are updated, delete min directly
                nodeScore = nodeScores.deleteMin();
            else
                nodeScore = getNextNodeToContract(nodeScores);
            if (nodeScore == null)
            {
                break;
            }
            else if (!isContractionProfitable(nodeScore.edgeDifference))
            {
                logger.debug("Contraction is no longer profitable. Stopped before level " + level);
                break;
            }
            
            nodeId = nodeScore.nodeId;
            // Logs every 10000th level, every 1000th level in the last percent, and the final
            // three. Example: with 1050 nodes, 1000-step logging starts above level 990.
            if (level % 10000 == 0 || 
                    level > (numNodes/100) * 99 && level % 1000 == 0 ||
                    level >= endLevel - 3)
            {
                Node node = network.getNodeAttributes(nodeId);
                int cntIncidentLinks = node.getIncomingLinks().size() + node.getOutgoingLinks().size();
                int numNotDeletedLinks = getNumIncidentLinks(node);
                logger.debug(level + " - " + network.getNumberOfLinks() + " - " + nodeScore.nodeId + " - " + cntIncidentLinks + " - " + numNotDeletedLinks);
            }
            contractNode(nodeScores, nodeId, level, false);
        }
    }


    /**
     * Optionally trims the node order to the number of contracted levels, then separates
     * the high and low level link references.
     */
    private void postContractionCleanup(int numLevels, boolean trimNodeOrder)
    {
        int numNodesToBeContracted = numLevels;

        // adjust nodeOrder to the adjusted contraction number (same as number of contracted nodes)
        if (trimNodeOrder && numNodesToBeContracted < nodeOrder.length)
        {
            // Uncontracted nodes still at level numNodes move to nodeOrder.length, one above the
            // last contracted level. Example: 1000 nodes with 998 contracted puts them at level
            // 998.
            nodeOrder = trimToSize(nodeOrder, numNodesToBeContracted);
            for (int i = 0; i < nodeLevels.length; i++)
            {
                if (nodeLevels[i] == numNodes)
                    nodeLevels[i] = nodeOrder.length;
            }
        }

        // Runs after all levels are final, because it filters links by comparing levels.
        separateHighLowLevelLinkReferences();
    }

    /**
     * Contracts a graph without specifying any node level order information.
     * @return the created contraction hierarchy
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private ContractionHierarchy contractWithoutNodeLevel() throws NetworkAnalysisException, NetworkAccessException
    {
        PriorityQueue<NodeScore> nodeScores = createNodeScoreQueue(updateNeighborScores, numNodes);
        int level = 0;
        
        logger.debug("Start computing first round of edge difference for " + numNodes + " nodes ...");
        long t = System.currentTimeMillis();
        for (int nodeId = 0; nodeId < numNodes; nodeId++)
        {
            // Same rule as for partitions. A fresh nodeLevels array is all zeros, so every node is
            // scored and set to the uncontracted level numNodes.
            if (nodeLevels[nodeId] <= 0 || nodeLevels[nodeId] >= numNodes)
            {
                nodeLevels[nodeId] = numNodes;
                NodeScore nodeScore = computeNodeScore(nodeId);
                nodeScores.insert(nodeScore);
            }
        }
        logger.debug("Time to compute first round of node score took " + (System.currentTimeMillis() - t)/1000.0 + " s.");

        logger.debug("level - total links - contracted node ID - numIncidentLinks - numUndeletedIncidentLinks");

        // we just contract the first (contractionFactor * number of nodes) nodes, minus two
        int maxLevel = (int) (network.getNumberOfNodes() * contractionFactor);
        // Example: 1000 nodes with factor 1.0 give 998 levels, so at least two nodes stay
        // uncontracted. A factor of 0 gives -2 and contracts nothing.
        maxLevel = maxLevel - 2;

        for (int nodeId; level < maxLevel; level++)
        {
            NodeScore nodeScore = null;
            if (updateNeighborScores)  // when neighbors' scores are updated, delete min directly
                nodeScore = nodeScores.deleteMin();
            else
                nodeScore = getNextNodeToContract(nodeScores);

            if (nodeScore == null)
            {
                break;
            }
            else if (!isContractionProfitable(nodeScore.edgeDifference))
            {
                logger.debug("Contraction is no longer profitable. Stopped before level " + level);
                break;
            }            
            nodeId = nodeScore.nodeId;
            if (level % 10000 == 0 || 
                    level > (numNodes/100) * 99 && level % 1000 == 0 ||
                    level >= maxLevel - 3)
            {
                Node node = network.getNodeAttributes(nodeId);
                int cntIncidentLinks = node.getIncomingLinks().size() + node.getOutgoingLinks().size();
                int numNotDeletedLinks = getNumIncidentLinks(node);
                logger.debug(level + " - " + network.getNumberOfLinks() + " - " + nodeScore.nodeId + " - " + cntIncidentLinks + " - " + numNotDeletedLinks);
            }
            contractNode(nodeScores, nodeId, level, false);
        }
        // level is the number of nodes actually contracted, which is less than maxLevel when the
        // queue empties or contraction stops being profitable.
        postContractionCleanup(level, true);      
        return new ContractionHierarchy(network, nodeLevels);
    }

    /**
     * Contracts a graph that has specified node level
     * @return the created contraction hierarchy
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private ContractionHierarchy contractWithNodeLevel() throws NetworkAnalysisException, NetworkAccessException
    {
        logger.debug("level - total links - contracted node ID - numIncidentLinks - numUndeletedIncidentLinks");

        int contractionCount = 0;
        for (int i = 0; i < nodeOrder.length; i++)
        {
            if (nodeOrder[i] < 0 || nodeOrder[i] >= numNodes)
                continue;   // ignore (do not count) invalid node IDs

            if (i % 10000 == 0 || 
                    i > (numNodes/100) * 99 && i % 1000 == 0 ||
                    i >= nodeOrder.length - 3)
            {
                Node node = network.getNodeAttributes(nodeOrder[i]);
                int cntIncidentLinks = node.getIncomingLinks().size() + node.getOutgoingLinks().size();
                int numNotDeletedLinks = getNumIncidentLinks(node);
                logger.debug(i + " - " + network.getNumberOfLinks() + " - " + nodeOrder[i] + " - " + cntIncidentLinks + " - " + numNotDeletedLinks);
            }

            if (nodeOrder[i] >= 0)
            {
                // The index i is the level, so skipped invalid entries leave gaps. No queue is
                // passed, which works because contractNode does not update scores when levels are
                // supplied.
                contractNode(null, nodeOrder[i], i, false);
                contractionCount++;
            }
        }
        // Counts only valid entries and does no trimming.
        postContractionCleanup(contractionCount, false);
        return new ContractionHierarchy(network, nodeLevels);
    }
    
    /**
     * Determines whether a contraction with the given edge difference profitable or not.
     * @param edgeDifference
     * @return true if the edge difference is below the maximum profitable edge difference
     */
    private boolean isContractionProfitable(int edgeDifference)
    {
        // Strict: a node whose edge difference equals the limit stops the contraction. The default
        // Integer.MAX_VALUE admits any lower value.
        return edgeDifference < maxProfitableEdgeDifference;
    }
    

    /**
     * Creates a new integer array just big enough to hold the given number of elements
     * and copies the elements from the source array into it. 
     * @param source The source array.
     * @param partLength Number of elements to copy. This gives the size of the new array.
     * @return the trimmed array
     */
    private int[] trimToSize(int[] source, int partLength)
    {
        int[] trimmed = new int[partLength];
        System.arraycopy(source, 0, trimmed, 0, partLength);
        return trimmed;
    }


    /**
     * Fetch next node with minimum available score. If neighbors' scores are not
     * updated when a node is contracted, then the returned node might have an
     * outdated score, which is not minimum any more. Therefore, we recompute this
     * node's score and update its value in the score queue. This process is repeated
     * until the minimum value removed from the heap is also updated and the ID of
     * the updated one is unchanged. 
     * @param nodeScores
     * @return Node score with the minimum score, or null if the queue is empty
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private NodeScore getNextNodeToContract(PriorityQueue<NodeScore> nodeScores) throws NetworkAnalysisException, NetworkAccessException
    {
        NodeScore nodeScore = nodeScores.deleteMin();

        if (nodeScore == null)
            return null;

        // With neighbour updates on, stored scores are already current, so no recomputation is
        // done.
        if (updateNeighborScores)
            return nodeScore;

        NodeScore newNodeScore = computeNodeScore(nodeScore.getId());
        // Lazy update: the popped node is re-queued only if its recomputed score got worse.
        // Example: stored 3, recomputed 5, so it is reinserted with 5. A node with score 4 that
        // now comes out is recomputed in turn. If the same node comes out again, it is taken with
        // 5 without another check.
        while (newNodeScore.score > nodeScore.score)
        {
            int oldId = nodeScore.nodeId;
            nodeScore.score = newNodeScore.score;
            nodeScore.edgeDifference = newNodeScore.edgeDifference;
            nodeScores.insert(nodeScore);
            nodeScore = nodeScores.deleteMin();
            if (nodeScore.nodeId == oldId)
                break;  // because of the same score for multiple nodes
            newNodeScore = computeNodeScore(nodeScore.nodeId);
        }
        return nodeScore;
    }

    /**
     * Compute the score for a node. The score is a weighted sum of the edge
     * difference, the number of original edges of the needed shortcuts and the
     * number of already contracted neighbors.
     * @param nodeId nodeID
     * @return the node score
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private NodeScore computeNodeScore(int nodeId) throws NetworkAnalysisException, NetworkAccessException
    {
        List<ShortcutLink> shortcutList = findShortCutLinks(nodeId, false);

        int edgeDiff = computeEdgeDifference(nodeId, shortcutList);
        int oriLinks = computeNumOriginalEdges(shortcutList);
        // Example with the default coefficients 2, 1, 1: 2 new shortcuts and 4 live incident links
        // give an edge difference of -2. Two shortcuts of 2 original links each give 4. One
        // contracted neighbour adds 1. The score is 2*(-2) + 4 + 1 = 1.
        int score = edgeDifferenceCoefficient * edgeDiff + 
             numOriginalEdgesCoefficient * oriLinks + 
             deletedNeighborsCoefficient * numContractedNeighbors[nodeId];

        return new NodeScore(nodeId, score, edgeDiff);
    }

    
    private int getNumShortcutEdges(List<ShortcutLink> shortcutList)
    {
        int numShortcut = 0;
        for (ShortcutLink shortcutLink : shortcutList)
        {
            // A shortcut whose endpoints already have a shortcut link replaces that link in
            // addReplaceShortcutLink, so only the others add an edge.
            if (getExistingStartNodeLinkIndex(shortcutLink.getStartNodeId(), shortcutLink.getEndNodeId()) < 0)
                numShortcut++;
        }
        return numShortcut;
    }

    /**
     * Edge difference: the difference between the number of edges we add (shortcut links) if 
     * we contract this node and the number of incident links of this node.
     * @param nodeId 
     * @param shortcutList list of shortcuts links that will be added if we contract this node
     * @return the edge difference
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private int computeEdgeDifference(int nodeId, List<ShortcutLink> shortcutList) throws NetworkAnalysisException, NetworkAccessException
    {
        Node node = network.getNodeAttributes(nodeId);
        return getNumShortcutEdges(shortcutList) -
        getNumIncidentLinks(node);
    }


    /**
     * Edge difference ratio: the ratio between the number of edges we add (shortcut links) if 
     * we contract this node and the number of incident links of this node.
     * @param nodeId 
     * @param shortcutList list of shortcuts links that will be added if we contract this node
     * @return the edge difference ratio
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private float computeEdgeDifferenceRatio(int nodeId, List<ShortcutLink> shortcutList) throws NetworkAnalysisException, NetworkAccessException
    {
        Node node = network.getNodeAttributes(nodeId);
        // Float division: a node with no live incident links gives Infinity, or NaN when no
        // shortcut is needed either.
        return ((float)getNumShortcutEdges(shortcutList)) /
        getNumIncidentLinks(node);
    }


    /**
     * The ratio between the number of edges we add (shortcut links) if we 
     * contract this node and the number of incident links of this node.
     * 
     * @param nodeId
     * @param shortcutList
     * @return the ratio
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private float computeOriginalEdgeDifferenceRatio(int nodeId, List<ShortcutLink> shortcutList) throws NetworkAnalysisException, NetworkAccessException
    {
        Node node = network.getNodeAttributes(nodeId);
        return ((float)getNumShortcutEdges(shortcutList)) /
        getNumIncidentLinks(node);
    }

    private int computeNumOriginalEdges(List<ShortcutLink> shortcutList)
    {
        int numOriEdges = 0;
        for (ShortcutLink shortcutLink : shortcutList)
        {
            numOriEdges += shortcutLink.getNumOriginalLinks();
        }
        return numOriEdges;
    }

    /**
     * Find and add/replace the needed shortcut links for this contracted node.
     * @param contractingNodeId the node being contracted
     * @param isContractingStaticNodes
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException
     */
    private void addShortCut(int contractingNodeId, boolean isContractingStaticNodes) 
    		throws NetworkAnalysisException, NetworkAccessException
    {
        List<ShortcutLink> shortcutList = findShortCutLinks(contractingNodeId, isContractingStaticNodes);

        for (ShortcutLink i : shortcutList)
        {
            addReplaceShortcutLink(i);
        }
    }


    /**
     * Adds the given shortcut link to the network, or replaces an existing shortcut link
     * that has the same start and end node.
     * @param link the shortcut link
     * @return 1 if link is added, 0 if link is replaced
     */
    synchronized private int addReplaceShortcutLink(ShortcutLink link) 
    {
        // Synchronized because partitions contracted in parallel share one network and its link
        // count.
        int startNodeId = link.getStartNodeId();
        int endNodeId = link.getEndNodeId();
        Node node = network.getNodeAttributes(startNodeId);
        IntArrayList outgoingLinks = node.getOutgoingLinks();

        // An existing shortcut to the same end node is overwritten in place and keeps its link ID.
        // A plain link with the same endpoints is not replaced, so the shortcut is added beside
        // it.
        for (int i = 0; i < outgoingLinks.size(); i++)
        {
            int linkId = outgoingLinks.get(i);

            if (network.isLinkDeleted(linkId))
                break;

            Link l = network.getLinkAttributes(linkId);
            if (l == null)
                System.out.println("null link internal ID: " + linkId);
            if (l.getEndNodeId() == endNodeId && (l instanceof ShortcutLink))
            {
                link.setLinkId(linkId);
                network.setLink(linkId, link);
                return 0;
            }
        }
        // The ID is the current link count, the next free index, and it overwrites the provisional
        // ID given in findShortCutLinks.
        link.setLinkId(network.getNumberOfLinks());
        // The new link is placed in front of the deleted links in the endpoint lists, so the
        // live-first ordering survives the insertion.
        network.addLinkBeforeDeletedLinks(link);

        return 1;
    }

    /**
     * Contract the given node and update node score(when a node is contracted, 
     * its neighbors' numbers of deleted neighbors are updated, and so are their
     * score).
     * 
     * @param nodeScores
     * @param contractedNodeId
     * @param level
     * @param isContractingStaticNodes If we are just contracting nodes inside the static partitions.
     * @throws NetworkAnalysisException 
     * @throws NetworkAccessException 
     */
    private void contractNode(PriorityQueue<NodeScore> nodeScores, int contractedNodeId, int level, boolean isContractingStaticNodes) 
    		throws NetworkAnalysisException, NetworkAccessException
    {
        Node node = network.getNodeAttributes(contractedNodeId);

        // Shortcuts are found before the incident links are deleted, because the witness search
        // reads exactly those live links.
        addShortCut(contractedNodeId, isContractingStaticNodes);	// add the needed shortcut links

        // Levels and order are recorded only when none were supplied; otherwise both arrays
        // already hold the final mapping.
        if (!isNodeLevelKnown)
        {
            nodeLevels[contractedNodeId] = level;
            nodeOrder[level] = contractedNodeId;
        }

        IntArrayList incomingLinks = node.getIncomingLinks();
        int incomingLinkListSize = incomingLinks.size();

        IntArrayList outgoingLinks = node.getOutgoingLinks();
        int outgoingLinkListSize = outgoingLinks.size();

        // set of nodes which are neighbors to this node, now we know its upper bound size
        IntHashSet neighbors = new IntHashSet(incomingLinkListSize + outgoingLinkListSize, 1.0f);  

        Link link;
        int adjacentNodeId;
        int linkId;

        // process incoming links
        int i = 0;
        for (i = 0; i < incomingLinkListSize; i++)
        {
            linkId = incomingLinks.get(i);
            if (network.isLinkDeleted(linkId))
                break;

            link = network.getLinkAttributes(linkId);
            adjacentNodeId = link.getStartNodeId();

            neighbors.add(adjacentNodeId);

            Node n = network.getNodeAttributes(adjacentNodeId);
            // The link is moved to the end of the neighbour's outgoing list before it is marked
            // deleted, so every list keeps live links first and deleted links last. All loops here
            // stop at the first deleted link and depend on this ordering.
            synchronized(this)      // synchronize for the case of parallel processing
            {
                n.moveOutgoingLinkToEnd(linkId);
                network.deleteLink(linkId);                    // mark this link as deleted
                // Counted per link, not per neighbour, so a neighbour joined in both directions
                // gains two.
                numContractedNeighbors[adjacentNodeId]++;
            }
        }

        //now process outgoing links
        for (i = 0; i < outgoingLinkListSize; i++)
        {
            linkId = outgoingLinks.get(i);

            if (network.isLinkDeleted(linkId))  // deleted links are at the end of the list
                break;

            link = network.getLinkAttributes(linkId);
            adjacentNodeId = link.getEndNodeId();

            neighbors.add(adjacentNodeId);

            Node n = network.getNodeAttributes(adjacentNodeId);
            // Same ordering rule for the neighbour's incoming list: the deleted link has to sit
            // behind every live link.
            synchronized(this)
            {
                n.moveIncomingLinkToEnd(linkId);
                network.deleteLink(linkId);             // mark this link as deleted
                numContractedNeighbors[adjacentNodeId]++;
            }
        }

        if (!isNodeLevelKnown && updateNeighborScores)  // currently, don't update them if links order known
        {
            int[] neighborArray = neighbors.toArray();

            for (i = 0; i < neighborArray.length; i++)
            {
                int neighborId = neighborArray[i];
                if (useNetworkPartitions && 
                        network.isBoundaryNode(neighborId))
                    continue;   // skip updating boundary nodes when partitions are used

                // Needs the identifiable queue from createNodeScoreQueue; replaceElement finds the
                // entry by node ID.
                NodeScore newNodeScore = computeNodeScore(neighborId);
                ((IdentifiablePriorityQueue<NodeScore>)nodeScores).replaceElement(neighborId, newNodeScore);
            }
        }
    }

    /**
     * Returns the number of links that are incident on the given node, and are 
     * not marked deleted.
     * @param node
     */
    private int getNumIncidentLinks(Node node)
    {
        // Scans the whole lists instead of stopping at the first deleted link.
        int count = 0;
        IntArrayList incomingLinks = node.getIncomingLinks();
        int linkId;
        for (int i = 0; i < incomingLinks.size(); i++)
        {
            linkId = incomingLinks.get(i);
            if (!network.isLinkDeleted(linkId))
                count++;
        }
        IntArrayList outgoingLinks = node.getOutgoingLinks();
        for (int i = 0; i < outgoingLinks.size(); i++)
        {
            linkId = outgoingLinks.get(i);
            if (!network.isLinkDeleted(linkId))
                count++;
        }
        return count;
    }

    /**
     * Finds the shortcut links needed when the given node is contracted. For each
     * incoming link, a bounded Dijkstra's search (witness search) is run from its
     * start node while avoiding the contracted node. A shortcut to the end node of
     * an outgoing link is only needed if no cheaper witness path has been found.
     * @param nodeId the node to be contracted
     * @param isContractingStaticNodes
     * @return Candidate shortcut links
     * @throws NetworkAccessException 
     * @throws NetworkAnalysisException 
     */
    private ArrayList<ShortcutLink> findShortCutLinks(int nodeId, boolean isContractingStaticNodes)
                                                      throws NetworkAnalysisException, NetworkAccessException
    {
        // With the default maxDepth of 5, the witness search stops expanding at depth 4.
        int levelLimit = maxDepth - 1;
        int partitionId = -1;     // -1 means we don't use partitions
        if (useNetworkPartitions)
            partitionId = network.getPartitionId(nodeId);

        ArrayList<ShortcutLink> shortcutList = new ArrayList<ShortcutLink>();

        Node node = network.getNodeAttributes(nodeId);
        int nodeCost = node.getCost();

        // stores the cost for the shortcut for the end node
        IntHashMap shortcutToEndNodeCostMap = new IntHashMap(100);  
        // stores the nodes that are witnessed and don't need a shortcut link
        IntHashSet witnessedNodes = new IntHashSet(100);  
        // for other start nodes, the costs of their links to the end nodes of the outgoing links
        IntHashMap nodeToContractedNodeCostMap = new IntHashMap();	

        ArrayList<CostToNode> costEntryList;
        IntArrayList outgoingLinks = node.getOutgoingLinks();
        IntArrayList incomingLinks = node.getIncomingLinks();
        int outDegree = outgoingLinks.size();
        int inDegree = incomingLinks.size();

        // The sizes include deleted links. A node whose links are all deleted passes this test,
        // but the loops below stop at the first deleted link and add nothing.
        if (inDegree == 0 || outDegree == 0)
            return shortcutList;		//no shortcuts needed

        // Filled per incoming link; index j matches position j of the outgoing list.
        int[] shortcutEndNode = new int[outDegree];
        Link linkIt;
        int linkId;
        int maxCostDifference = Integer.MIN_VALUE;
        for (int i = 0; i < outDegree; i++)
        {
            linkId = outgoingLinks.get(i);

            if (network.isLinkDeleted(linkId))  // break if we see a deleted link since those
                break;			    // are at the end of links list.

            int endNodeId = network.getLinkAttributes(linkId).getEndNodeId();
            Node endNode = network.getNodeAttributes(endNodeId);
            int costFromContractedNode = Integer.MIN_VALUE;
            int minCostToEndNode = Integer.MAX_VALUE;
            IntArrayList endNodeIncomingLinks = endNode.getIncomingLinks();
            int endNodeInDegree = endNodeIncomingLinks.size();
            for (int j = 0; j < endNodeInDegree; j++)
            {
                int incomingLinkId = endNodeIncomingLinks.get(j);
                if (network.isLinkDeleted(incomingLinkId))
                    break;

                linkIt = network.getLinkAttributes(incomingLinkId);
                int startNodeId = linkIt.getStartNodeId();
                if (startNodeId == nodeId)
                {
                    costFromContractedNode = linkIt.getCost();
                }
                else if (!useNetworkPartitions || network.getPartitionId(startNodeId) == partitionId)
                {
                    // Records, for every other node with a live link into this end node, which end
                    // node it reaches and at what cost; when the search settles such a node, it
                    // can witness the shortcut. With partitions, only predecessors in the same
                    // partition are recorded.
                    costEntryList = (ArrayList<CostToNode>)nodeToContractedNodeCostMap.get(startNodeId);
                    if (costEntryList == null)
                    {
                        costEntryList = new ArrayList<CostToNode>();
                        nodeToContractedNodeCostMap.put(startNodeId, costEntryList);
                    }
                    int cost = linkIt.getCost();
                    if (minCostToEndNode > cost)
                        minCostToEndNode = cost;
                    costEntryList.add(new CostToNode(endNodeId, cost));
                }
            }
            // Every live outgoing link of the node must appear among the live incoming links of
            // its end node.
            assert costFromContractedNode != Integer.MIN_VALUE;
            // This is the margin by which reaching this end node through the contracted node costs
            // more than the cheapest other link into it. Example: link cost 7 and cheapest other
            // link in 3 give 4. With no other link in, minCostToEndNode stays Integer.MAX_VALUE
            // and the margin is far below zero, so it only becomes the maximum when every end node
            // lacks another predecessor.
            int costDifference = costFromContractedNode - minCostToEndNode;
            if (maxCostDifference < costDifference)
                maxCostDifference = costDifference;
        }

        for (int i = 0; i < inDegree; i++)
        {
            linkId = incomingLinks.get(i);

            if (network.isLinkDeleted(linkId))
                break;

            Link incomingLink = network.getLinkAttributes(linkId);
            // The witness search is bounded by the incoming link cost plus the largest margin.
            // Example: incoming cost 10 and margin 4 give a bound of 14.
            int startNodeId = incomingLink.getStartNodeId();
            // cost bound of the witness search
            int costBound = incomingLink.getCost() + maxCostDifference;

            // Both collections describe a single incoming link and are reset for each one.
            shortcutToEndNodeCostMap.clear();
            witnessedNodes.clear();

            for (int j = 0; j < outDegree; j++)
            {
                linkId = outgoingLinks.get(j);

                if (network.isLinkDeleted(linkId))
                    break;

                linkIt = network.getLinkAttributes(linkId);
                shortcutEndNode[j] = linkIt.getEndNodeId();
                // No shortcut runs from a node back to itself; an end node equal to the start node
                // is left out here and again when shortcuts are built.
                if (shortcutEndNode[j] != startNodeId)
                {
                    int pathCost = incomingLink.getCost() + 
                                   nodeCost + 
                                   linkIt.getCost();
                    shortcutToEndNodeCostMap.put(shortcutEndNode[j], pathCost);
                }
            }

            // Run a forward Dijkstra's search from the adjacent node
            CHDijkstra search = new CHDijkstra(network, nodeId, levelLimit, 
                                               costBound, Integer.MAX_VALUE, useNetworkPartitions, partitionId);
            search.initMultipleSearch(startNodeId);

            for (PathToNode entry = search.getNextNodeToExpand(); entry != null; entry = search.getNextNodeToExpand())
            {
                int expandingNodeId = entry.getId();
                
                // nodes of other partitions are neither checked nor expanded
                if (useNetworkPartitions &&
                    network.getPartitionId(expandingNodeId) != partitionId)
                    continue;
                
                costEntryList = (ArrayList<CostToNode>)nodeToContractedNodeCostMap.get(expandingNodeId);

                if (costEntryList != null)
                {
                    for (CostToNode costEntry : costEntryList)
                    {
                        // An end node already witnessed for this incoming link is not checked
                        // again.
                        if (witnessedNodes.contains(costEntry.nodeId)) continue;

                        Integer shortcutCost = (Integer)shortcutToEndNodeCostMap.get(costEntry.nodeId);
                        Node tempEndNode = network.getNodeAttributes(expandingNodeId);
                        // The comparison is strict, so a witness path of equal cost does not
                        // suppress the shortcut. The predecessor's node cost is added here, just
                        // as the contracted node's cost is part of the shortcut cost.
                        if (shortcutCost != null &&
                            entry.getCost() + tempEndNode.getCost() + costEntry.cost < shortcutCost.intValue())
                        {
                            // a witness path is cheaper than the shortcut
                            witnessedNodes.add(costEntry.nodeId);
                        }
                    }
                }
                search.expand(entry, search.getDirection());
            }

            for (int j = 0; j < outDegree; j++)
            {
                linkId = outgoingLinks.get(j);
                if (network.isLinkDeleted(linkId))
                    break;

                if (shortcutEndNode[j] != startNodeId && !witnessedNodes.contains(shortcutEndNode[j]))
                {
                    linkIt = network.getLinkAttributes(linkId);
                    // Same cost as pathCost above: incoming link, contracted node, outgoing link.
                    int shortcutCost = incomingLink.getCost() + linkIt.getCost() + node.getCost();
                    // This provisional ID is shared by every shortcut found in this call;
                    // addReplaceShortcutLink assigns the final one.
                    int newLinkId = network.getNumberOfLinks();

                    shortcutList.add(new ShortcutLink(newLinkId,
                                                      startNodeId, 
                                                      shortcutEndNode[j], 
                                                      shortcutCost, 
                                                      nodeId,
                                                      incomingLink.getLinkId(),
                                                      linkIt.getLinkId(),
                                                      getNumOriginalLinks(incomingLink, linkIt)));
                }
            }
        }

        return shortcutList;
    }
    
    private int[] unwrapLinkIds(Link linkIt, DynamicNetwork network)
    {
        IntArrayList list = new IntArrayList();
        unwrapLinkIds(linkIt, network, list);
        return list.toArray();
    }
    
    private void unwrapLinkIds(Link linkIt, DynamicNetwork network, IntArrayList list)
    {
        if (linkIt instanceof ShortcutLink)
        {
            ShortcutLink shortcutLink = (ShortcutLink)linkIt;
            linkIt = network.getLinkAttributes(shortcutLink.getContractedLinkId1());
            unwrapLinkIds(linkIt, network, list);

            linkIt = network.getLinkAttributes(shortcutLink.getContractedLinkId2());
            unwrapLinkIds(linkIt, network, list);
        }
        else list.add(linkIt.getLinkId());
    }

    // note: there could be duplicates
    private static int[] getCommonElements(int[] a1, int[] a2)
    {
        // Every equal pair is added, so a value appearing twice in one array and once in the other
        // is returned twice.
        IntArrayList common = new IntArrayList(a1.length);
        for (int i = 0; i < a1.length; i++)
            for (int j = 0; j < a2.length; j++)
                if (a1[i] == a2[j])
                    common.add(a1[i]);            
        return common.toArray();
    }
    
    private static boolean contains(int [] a1, int[] a2)
    {
        boolean result = false;
        for (int i = 0, i2; i <= a1.length - a2.length; i++)
        {
            result = true;
            for (i2 = 0; i2 < a2.length; i2++)
                if (a1[i + i2] != a2[i2])
                {
                    result = false;
                    break;
                }
            if (result) break;
        }
        return result;
    }

    private byte getNumOriginalLinks(Link linkIt)
    {
        // A plain link represents exactly one original link.
        byte numOrigLinks = 1;
        if (linkIt instanceof ShortcutLink)
        {
            numOrigLinks = ((ShortcutLink)linkIt).getNumOriginalLinks();
            // The count is capped at numOriginalEdgesBound (3), so a new shortcut's sum from the
            // two-link overload is at most 6 and fits the byte.
            numOrigLinks = numOrigLinks < numOriginalEdgesBound ? numOrigLinks : numOriginalEdgesBound;
        }
        return numOrigLinks;
    }
    
    /*
     * Return the sum of the bounded original link counts of startLinkIt and endLinkIt.
     * @param startLinkIt
     * @param endLinkIt
     * @return
     */
    private byte getNumOriginalLinks(Link startLinkIt, Link endLinkIt)
    {
        return (byte)(getNumOriginalLinks(startLinkIt) +
                      getNumOriginalLinks(endLinkIt));
    }

    /** finds the index of a shortcut link from startNode to endNode among the outgoing links of startNode, -1 if none */
    private int getExistingStartNodeLinkIndex(int startNodeId, int endNodeId)
    {
        int linkId;
        Node node = network.getNodeAttributes(startNodeId);
        IntArrayList outgoingLinks = node.getOutgoingLinks();

        for (int i = 0; i < outgoingLinks.size(); i++)
        {
            linkId = outgoingLinks.get(i);

            if (network.isLinkDeleted(linkId))
                break;

            Link l = network.getLinkAttributes(linkId);
            // Returns the position in the outgoing list, not the link ID; plain links are not
            // counted as matches.
            if (l.getEndNodeId() == endNodeId && (l instanceof ShortcutLink))
                return i;
        }
        return -1;
    }
    
    
    
    private static class CostToNode
    {
        int nodeId;
        int cost;
        CostToNode(int nodeId, int cost)
        {
            this.nodeId = nodeId;
            this.cost = cost;
        }
    }
    
    /**
     * Dijkstra's search used for the witness search. It avoids the node to be
     * contracted and, if partitions are used, nodes of other partitions.
     */
    private static class CHDijkstra extends Dijkstra
    {
        private int nodeToAvoid;
        private boolean useNetworkPartitions;
        private int partitionId;

        public CHDijkstra(DynamicNetwork dynamicNetwork, int nodeToAvoid,
            int levelLimit, int cost, int max, boolean useNetworkPartitions,
            int partitionId)
        {
            super(dynamicNetwork, null, Direction.FORWARD, levelLimit, cost,
                  max, 1024);
            this.nodeToAvoid = nodeToAvoid;
            this.useNetworkPartitions = useNetworkPartitions;
            this.partitionId = partitionId;
        }

        @Override
        protected boolean expand(PathToNode currentPath, Direction direction)
            throws NetworkAccessException
        {
            // Paths at the depth bound are settled but not expanded further.
            if (currentPath.getDepth() >= depthBound)
                return false;

            DynamicNetwork dynamicNetwork = (NetworkImpl)network;
            int expandingNodeId = currentPath.getId();
            nodeIterator.setNodeId(expandingNodeId);
            nodeIterator.next();
            outgoingLinkIteratorForNode.setRangeForNode(expandingNodeId);
            LinkIteratorForNode linkIterator = getNextLinks(expandingNodeId, direction);
            int adjacentNodeId;

            while (linkIterator.next())
            {
                if (dynamicNetwork.isLinkDeleted(linkIterator.getLinkId()))
                    // we are at the end of links
                    break;
                adjacentNodeId = linkIterator.getAdjacentNodeId();
                // skip nodes in other partitions or inside partition neighbors
                if (adjacentNodeId == nodeToAvoid ||
                    useNetworkPartitions &&
                    network.getPartitionId(adjacentNodeId) != partitionId ||
                    markedNodes.containsKey(adjacentNodeId))
                    continue;
                relax(currentPath, linkIterator, adjacentNodeId);
            }

            markExpandedNodes(expandingNodeId, currentPath);

            // the search is never stopped early
            return false;
        }
    }
}
