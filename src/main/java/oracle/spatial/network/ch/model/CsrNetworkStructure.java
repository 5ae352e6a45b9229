/*
 * Stores a network as compressed sparse rows: per node, a slice of link ids in a flat array,
 * located by an offset array of length node count plus one, and a per-link end node array. The
 * five-argument constructor derives the start node of each link, the incoming-link rows and the
 * per-partition node lists from the outgoing rows. The other constructors take start nodes and
 * incoming rows ready made and derive only the partition lists. write and read use one fixed field
 * order, and read rebuilds through the eight-argument constructor. Accessors index the arrays
 * directly, so out-of-range ids throw ArrayIndexOutOfBoundsException.
 */
package oracle.spatial.network.ch.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.util.Logger;

/**
 * Network structure in compressed sparse row form: for each node the outgoing (and incoming) link ids
 * are stored contiguously, indexed by a per-node first link index array.
 */
public class CsrNetworkStructure
{
    private static final Logger logger = Logger.getLogger(CsrNetworkStructure.class.getName());

    // Maps the internal link id to the id of its end node
    int[] endNodeId;
    /**
     * Link id to start node id; the five-argument constructor fills it by inverting the outgoing
     * rows.
     */
    int[] startNodeId;
    /**
     * Has one more entry than there are nodes; node n's outgoing links sit at
     * outgoingLinkId[first[n]] up to but excluding first[n+1], e.g. {0,2,2,3} gives node 0 two
     * links, node 1 none, node 2 one.
     */
    int[] firstOutgoingLinkIndex;
    /**
     * Holds link ids, not node ids; the node a link reaches is looked up through endNodeId.
     */
    int[] outgoingLinkId;
    /**
     * Same layout as firstOutgoingLinkIndex, but over incomingLinkId, grouping links by the node
     * they end at.
     */
    int[] firstIncomingLinkIndex;
    int[] incomingLinkId;
    /**
     * Indexed by node id with the same index as nodePartitions, so it must be at least as long
     * whenever partitions are set.
     */
    boolean[] isBoundaryNode;
    /**
     * Partition id per node; null means the network is not partitioned.
     */
    int[] nodePartitions;

    // Indices are partition Ids. Partition id start from zero and should be continuous (i.e. no local ids can be empty)
    int[][] partitionInternalNodes;
    /**
     * Same indexing as partitionInternalNodes but holds boundary nodes only; each node of a
     * partition is in exactly one of the two arrays.
     */
    int[][] partitionBoundaryNodes;

    /**
     * Stays 0 while no partition ids have been given.
     */
    int numPartitions = 0;
    /**
     * Never set in this class, so it reads as 0 here.
     */
    int nodeLevelFilter = 0;
    /**
     * Not a constructor argument; read restores it through setIsDirected after construction.
     */
    boolean isDirected = true;

    /**
     * Instantiate a partitioned link-based network.
     * 
     * @param firstOutgoingLinkIndex
     * @param outgoingLinkId
     * @param endNodeId
     * @param partitions
     * @param isBoundaryNode
     */
    public CsrNetworkStructure
    (
            int[] firstOutgoingLinkIndex,
            int[] outgoingLinkId,
            int[] endNodeId,
            int[] partitions,
            boolean[] isBoundaryNode
    )
    {
        this.outgoingLinkId = outgoingLinkId;
        this.firstOutgoingLinkIndex = firstOutgoingLinkIndex;
        this.endNodeId = endNodeId;
        this.nodePartitions = partitions;
        this.isBoundaryNode = isBoundaryNode;
        // Runs after all five fields are assigned, because these helpers read nodePartitions,
        // isBoundaryNode, the outgoing rows and endNodeId.
        populatePartitionNodes();
        populateStartNodeId();
        populateIncomingNetwork();
    }


    /**
     * Groups node ids by partition, splitting boundary from internal nodes; nodes are scanned in
     * id order, so each list is ascending. For example partitions {1,0,1} with boundary flags
     * {false,true,false} give internal {[],[0,2]}, boundary {[1],[]} and numPartitions 2. A
     * negative partition id makes the list lookup throw. With no partitions it returns without
     * touching existing lists.
     */
    private void populatePartitionNodes()
    {
        if (nodePartitions == null)
        {
            return;
        }

        ArrayList<IntArrayList> partitions = new ArrayList<IntArrayList>();
        ArrayList<IntArrayList> partitionBoundaries = new ArrayList<IntArrayList>();
        for (int i = 0; i < nodePartitions.length; i++)
        {
            int p = nodePartitions[i];
            // Initialize if partition Id of a previously not seen partition
            if (p >= partitions.size())
            {
                // Pads the lists up to index p, so a partition id that no node uses still gets
                // empty arrays.
                for (int j = partitions.size(); j <= p; j++)
                {
                    partitions.add(new IntArrayList());
                    partitionBoundaries.add(new IntArrayList());
                }
            }
            if (isBoundaryNode[i])
            {
                partitionBoundaries.get(p).add(i);
            }
            else
            {
                partitions.get(p).add(i);
            }
        }

        partitionInternalNodes = new int[partitions.size()][];
        for (int i = 0; i < partitionInternalNodes.length; i++)
        {
            partitionInternalNodes[i] = partitions.get(i).toArray();
        }
        
        partitionBoundaryNodes = new int[partitionBoundaries.size()][];
        for (int i = 0; i < partitionInternalNodes.length; i++)
        {
            partitionBoundaryNodes[i] = partitionBoundaries.get(i).toArray();
        }
        
        if (partitionInternalNodes != null)
        {
            numPartitions = partitionInternalNodes.length;
        }

    }

    /**
     * Takes precomputed start nodes and incoming rows instead of deriving them; read uses this
     * form.
     */
    public CsrNetworkStructure
    (
            int[] firstOutgoingLink,
            int[] internalLinkDescriptors,
            int[] internalNodeAttributes,
            int[] nodePartitionId,
            boolean[] isPartitionBoundaryNode,
            int[] startNodeId,
            int[] firstIncomingLink,
            int[] internalLinkDescriptorsIncoming
    )
    {
        this
        (
                firstOutgoingLink, 
                internalLinkDescriptors, 
                internalNodeAttributes, 
                nodePartitionId, 
                isPartitionBoundaryNode, 
                startNodeId, 
                firstIncomingLink, 
                internalLinkDescriptorsIncoming,
                null,
                null,
                null,
                null
        );
    }
    
    public CsrNetworkStructure
    (
            int[] firstOutgoingLink,
            int[] internalLinkDescriptors,
            int[] internalNodeAttributes,
            int[] nodePartitionId,
            boolean[] isPartitionBoundaryNode,
            int[] startNodeId,
            int[] firstIncomingLink,
            int[] internalLinkDescriptorsIncoming,
            int[] firstIncomingSharp,
            int[] internalSharpLinkDescriptorsIncoming,
            int[] firstOutgoingSharp,
            int[] internalSharpLinkDescriptorsOutgoing
    )
    {
        // Stores the given arrays as they are, so start nodes and incoming rows must already agree
        // with the outgoing rows.
        this.outgoingLinkId = internalLinkDescriptors;
        this.firstOutgoingLinkIndex = firstOutgoingLink;
        this.endNodeId = internalNodeAttributes;
        this.nodePartitions = nodePartitionId;
        this.isBoundaryNode = isPartitionBoundaryNode;
        populatePartitionNodes();
        this.startNodeId = startNodeId;
        this.firstIncomingLinkIndex = firstIncomingLink;
        this.incomingLinkId = internalLinkDescriptorsIncoming;
    }
    
    /**
     * Writes isDirected, the three outgoing arrays, a partition flag (followed by partitions and
     * boundary flags only when true), then start nodes and incoming rows; read must consume the
     * same order. An empty partition array is written as flag false, so after reading it becomes
     * null and isPartitioned returns false.
     */
    public void write(DataOutput output) throws IOException
    {
    	long before = System.currentTimeMillis();
    	output.writeBoolean(isDirected);
    	IOUtility.writeIntArray(output, firstOutgoingLinkIndex);
    	IOUtility.writeIntArray(output, outgoingLinkId);
    	IOUtility.writeIntArray(output, endNodeId);
    	if (nodePartitions != null && nodePartitions.length > 0)
    	{
    	    output.writeBoolean(true);
    	    IOUtility.writeIntArray(output, nodePartitions);
    	    IOUtility.writeBooleanArray(output, isBoundaryNode);
    	}
    	else
    	{
    	    output.writeBoolean(false);
    	}
    	IOUtility.writeIntArray(output, startNodeId);
    	IOUtility.writeIntArray(output, firstIncomingLinkIndex);
    	IOUtility.writeIntArray(output, incomingLinkId);
    	logger.info("Time to dump the network structure: " + (System.currentTimeMillis() - before) + "ms");
    }
    
    /**
     * Reads fields back in write's order; the partition and boundary arrays are read only when the
     * flag is true, and the incoming rows are taken from the stream, not recomputed.
     */
    public static CsrNetworkStructure read(DataInput input) throws IOException
    {
    	long before = System.currentTimeMillis();
    	boolean isDirected = input.readBoolean();
    	int [] firstOutgoingLinkIndex = IOUtility.readIntArray(input);
    	int [] outgoingLinkId = IOUtility.readIntArray(input);
    	int [] endNodeId = IOUtility.readIntArray(input);
    	boolean hasPartitions = input.readBoolean();
    	int [] nodePartitions = null;
    	boolean [] isBoundaryNode = null;
    	if (hasPartitions)
    	{
    	    nodePartitions = IOUtility.readIntArray(input);
    	    isBoundaryNode = IOUtility.readBooleanArray(input);
    	}
    	int [] startNodeId = IOUtility.readIntArray(input);
    	int [] firstIncomingLinkIndex = IOUtility.readIntArray(input);
    	int [] incomingLinkId = IOUtility.readIntArray(input);
    	logger.info("Time to read the network structure: " + (System.currentTimeMillis() - before) + "ms");
    	CsrNetworkStructure ns = new CsrNetworkStructure
		(
				firstOutgoingLinkIndex,
				outgoingLinkId,
				endNodeId,
				nodePartitions,
				isBoundaryNode,
				startNodeId,
				firstIncomingLinkIndex,
				incomingLinkId
		);
    	ns.setIsDirected(isDirected);
    	return ns;
    }
    
    /**
     * Rebuilds the partition node lists at once, so isBoundaryNode must already cover every node.
     */
    public void setNodePartitions(int[] partitionId)
    {
        this.nodePartitions = partitionId;
        populatePartitionNodes();
    }

    private static int countNumPartitions(int[] nodePartionId)
    {
        if (nodePartionId == null)
        {
            return 0;
        }
        int maxIndex = Integer.MIN_VALUE;
        for (int i = 0; i < nodePartionId.length; i++)
        {
            if (nodePartionId[i] > maxIndex)
            {
                maxIndex = nodePartionId[i];
            }
        }

        // Indices of partitions are expected to start at zero
        return maxIndex + 1;
    }




    /**
     * Inverts the outgoing rows: each link listed in node n's slice gets start node n. The array
     * is sized by link count, so a link listed under no node keeps start node 0.
     */
    private void populateStartNodeId()
    {
        int numNodes = firstOutgoingLinkIndex.length - 1;
        startNodeId = new int[endNodeId.length];
        for (int nodeId = 0; nodeId < numNodes; nodeId++)
        {
            for (int outgoingIndex = firstOutgoingLinkIndex[nodeId]; outgoingIndex < firstOutgoingLinkIndex[nodeId + 1]; outgoingIndex++)
            {
                int linkId = outgoingLinkId[outgoingIndex];
                startNodeId[linkId] = nodeId;
            }
        }
    }


    /***
     * Returns true if the network is directed
     */
    public boolean isDirected()
    {
        return isDirected;
    }


    public void setIsDirected(boolean isDirected)
    {
        this.isDirected = isDirected;
    }


    /***
     * Returns true if the network has been sharded into multiple partitions
     */
    public boolean isPartitioned()
    {
       // Only checks for partition ids; the partition lists themselves are not consulted.
       return nodePartitions != null;
    }
    
    public int getStartNodeId(int linkId)
    {
        return startNodeId[linkId];
    }
    
    public int getEndNodeId(int linkId)
    {
        return endNodeId[linkId];
    }
    /**
     * Number of partitions in the network
     */
    public int getNumberOfPartitions()
    {
        // Set by populatePartitionNodes to the highest partition id seen plus one.
        return numPartitions;
    }

    /**
     * Count the number of internal nodes belonging to a partition
     * 
     * @param partitionId
     *            must be between [0, {@link #getNumberOfPartitions()}[
     * @return the number of internal nodes in the partition
     */
    public int getNumberOfInternalNodesInPartition(int partitionId)
    {
        return partitionInternalNodes[partitionId].length;
    }

    public int getNumberOfBoundaryNodesInPartition(int partitionId)
    {
        return partitionBoundaryNodes[partitionId].length;
    }
    
    /**
     * Count the number of nodes belonging to a partition
     * 
     * @param partitionId
     *            must be between [0, {@link #getNumberOfPartitions()}[
     * @return the number of nodes in the partition
     */
    public int getNumberOfNodesInPartition(int partitionId)
    {
        // Sums the two list lengths, which never overlap, since every node lands in exactly one of
        // them.
        return partitionInternalNodes[partitionId].length + partitionBoundaryNodes[partitionId].length;
    }
    
    /**
     * Get the partition Id for a node.
     * 
     * @param nodeId
     */
    public int getPartitionId(int nodeId)
    {
        // Throws NullPointerException when the network is not partitioned.
        return nodePartitions[nodeId];
    }


    /**
     * Get the partition Ids for the whole network
     */
    public int[] getNodePartitions()
    {
        // Returns the stored array itself; writing to it does not rebuild the partition lists.
        return nodePartitions;
    }

    /**
     * Get all the nodes (boundary and internal) in a partition.
     * 
     * @param partitionId
     */
    public int[] getNodesInPartition(int partitionId)
    {
        // Builds a new array each call: internal nodes first, then boundary nodes.
        return mergeArray(this.partitionInternalNodes[partitionId], this.partitionBoundaryNodes[partitionId]);
    }
    
    private static int[] mergeArray(int[] part1, int[] part2)
    {
        int[] merged = new int[part1.length + part2.length];
        System.arraycopy(part1, 0, merged, 0, part1.length);
        System.arraycopy(part2, 0, merged, part1.length, part2.length);
        
        return merged;
    }
    
    /**
     * Get the internal nodes in a partition.
     * 
     * @param partitionId
     */
    public int[] getInternalNodesInPartition(int partitionId)
    {
        // Returns the stored array, not a copy, unlike getNodesInPartition.
        return this.partitionInternalNodes[partitionId];
    }
    
    /**
     * Get the boundary nodes in a partition.
     * 
     * @param partitionId
     */
    public int[] getBoundaryNodesInPartition(int partitionId)
    {
        return this.partitionBoundaryNodes[partitionId];
    }

    /**
     * Test if a node is at the boundary of a partition
     * 
     * @param nodeId
     */
    public boolean isBoundaryNode(int nodeId)
    {           
        return isBoundaryNode[nodeId];
    }

    public int getNumberOfNodes()
    {
        // The offset array carries one trailing entry, so its length minus one is the node count.
        return firstOutgoingLinkIndex.length - 1;
    }

    public int getNumberOfLinks()
    {
        // endNodeId has one entry per link id, so its length is the link count.
        return endNodeId.length;
    }

    /***
     * Test if a node exists in the network
     * 
     * @param nodeId
     */
    public boolean nodeExists(int nodeId)
    {
        return nodeId >= 0 && nodeId < firstOutgoingLinkIndex.length - 1;
    }



    /**
     * Get the node level filter of the network.
     */
    public int getNodeLevelFilter()
    {
        return nodeLevelFilter;
    }


    public void populateIncomingNetwork()
    {
        // Replaces any incoming rows already held with ones derived from the outgoing rows.
        int numNodes = getNumberOfNodes();
        int numLinks = getNumberOfLinks();

        firstIncomingLinkIndex = new int[numNodes + 1];
        incomingLinkId = new int[numLinks];

        for (int nodeId = 0; nodeId < numNodes; nodeId++)
        {
            for (int outgoingLinkIndex = firstOutgoingLinkIndex[nodeId]; outgoingLinkIndex < firstOutgoingLinkIndex[nodeId + 1]; outgoingLinkIndex++)
            {
                int linkId = outgoingLinkId[outgoingLinkIndex];
                int endNodeIndex = endNodeId[linkId];
                // Counts into slot end+1 so that the prefix sum below turns slot n into node n's
                // start offset. Example: links 0:0→2, 1:1→2, 2:2→0 give counts {0,1,0,2}, prefix
                // sums {0,1,1,3}, so node 0 receives link 2 and node 2 receives links 0 and 1.
                firstIncomingLinkIndex[endNodeIndex + 1]++;
            }
        }

        for (int i = 1; i < numNodes + 1; i++)
        {
            firstIncomingLinkIndex[i] += firstIncomingLinkIndex[i - 1];
        }

        // Per-node count of incoming links already placed, added to the row start; links are
        // placed in start-node scan order.
        int[] auxiliaryIndex = new int[numNodes];
        for (int nodeId = 0; nodeId < numNodes; nodeId++)
        {
            for (int outgoingLinkIndex = firstOutgoingLinkIndex[nodeId]; outgoingLinkIndex < firstOutgoingLinkIndex[nodeId + 1]; outgoingLinkIndex++)
            {
                int linkId = outgoingLinkId[outgoingLinkIndex];
                int endNodeIndex = endNodeId[linkId];
                int incomingLinkIndex = firstIncomingLinkIndex[endNodeIndex] + auxiliaryIndex[endNodeIndex];
                incomingLinkId[incomingLinkIndex] = linkId;
                auxiliaryIndex[endNodeIndex]++;
            }
        }
    }
}
