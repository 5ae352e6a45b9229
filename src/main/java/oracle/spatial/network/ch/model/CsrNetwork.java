/*
 * Holds a network in compressed sparse row form: a CsrNetworkStructure keeps the link endpoint
 * arrays and, per node, offsets into sorted outgoing and incoming link-id arrays, while this class
 * adds a node cost array indexed by node id and a link cost array indexed by link id. Most Network
 * queries go straight to the structure. The iterators walk one node's offset range, or a span of
 * node or link ids, and turn each position into a link id, endpoint and cost. write and read
 * handle the structure, then node costs, then link costs, so the two must keep that order.
 */
package oracle.spatial.network.ch.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.util.Logger;

/**
 * Implementation of a network in CSR format.
 * The implementation also stores node and link costs as two separate integer arrays.
 */
public class CsrNetwork implements Network, Serializable {
   /**
    * Used only to log how long write and read take, at info level.
    */
   private static final Logger logger = Logger
         .getLogger(CsrNetwork.class.getName());

   // Navigation structure; incoming and outgoing links are referenced by link id.
   CsrNetworkStructure networkStructure;

   /**
    * Stores the node cost, one entry per node.
    */
   int[] nodeCost;

   /**
    * Stores the link cost. This array is synchronized with the startNodeId and
    * endNodeId arrays, i.e. linkCost[i] specifies the cost for the link with the
    * ID i (with start node startNodeId[i] and end node endNodeId[i]).
    */
   int[] linkCost;

   /**
    * Stores the arrays as given, without copying or checking lengths; nodeCost needs one entry per
    * node and linkCost one per link, because both are indexed by id.
    */
   public CsrNetwork(CsrNetworkStructure networkStructure, int[] nodeCost, int[] linkCost){
      this.networkStructure = networkStructure;
      this.nodeCost = nodeCost;
      this.linkCost = linkCost;
   }

   /**
    * The stream order here (structure, node cost, link cost) is the order read consumes, so any
    * change must be made in both methods.
    */
   public void write(DataOutput dataOutput) throws IOException {
      long t0 = System.currentTimeMillis();
      networkStructure.write(dataOutput);
      IOUtility.writeIntArray(dataOutput, nodeCost);
      IOUtility.writeIntArray(dataOutput, linkCost);
      logger.info("Time to dump the network: "
            + (System.currentTimeMillis() - t0) + "ms");

   }
   
   public static CsrNetwork read(DataInput dataInput) throws IOException {
      long t0 = System.currentTimeMillis();
      CsrNetworkStructure networkStructure = CsrNetworkStructure.read(dataInput);
      int[] nodeCost = null;
      nodeCost = IOUtility.readIntArray(dataInput);
      // A zero-length node cost array becomes null, so getNodeCost returns null rather than an
      // empty array; getNodeAttributes and the node iterator's getCost then cannot be used. Link
      // costs get no such conversion.
      if (nodeCost != null && nodeCost.length == 0 ) nodeCost = null;
      int[] linkCost = IOUtility.readIntArray(dataInput);
      logger.info("Time to read the network: "
            + (System.currentTimeMillis() - t0) + "ms");
      return new CsrNetwork(networkStructure, nodeCost, linkCost);
   }

   /**
    * Returns the largest partition id plus one, assuming ids run from 0; for {0, 2, 1} the maximum
    * is 2 and the result 3. A null array gives 0.
    */
   private static int countNumPartitions(int[] partition) {
      if (partition == null) return 0;
      int numPartitions = Integer.MIN_VALUE;
      for (int i = 0; i < partition.length; i++) {
         if (partition[i] > numPartitions) {
            numPartitions = partition[i];
         }
      }
      return numPartitions + 1;
   }
   

   @Override
   public boolean isDirected() {
      return networkStructure.isDirected();
   }

   @Override
   public void setIsDirected(boolean isDirected) {
      networkStructure.setIsDirected(isDirected);
   }


   public boolean isPartitioned() {
      return networkStructure.isPartitioned();
   }

   public CsrNetworkStructure getNetworkStructure() {
      return networkStructure;
   }
   
   public int[] getNodeCost() {
      return nodeCost;
   }
   
   public int[] getLinkCost() {
      return this.linkCost;
   }

   @Override
   public int getNumberOfPartitions() {
      return networkStructure.getNumberOfPartitions();
   }

   @Override
   public int getNumberOfInternalNodesInPartition(int partitionId) {
      return networkStructure.getNumberOfInternalNodesInPartition(partitionId);
   }

   @Override
   public int getNumberOfBoundaryNodesInPartition(int partitionId) {
      return networkStructure.getNumberOfBoundaryNodesInPartition(partitionId);
   }

   @Override
   public int getNumberOfNodesInPartition(int partitionId) {
      return networkStructure.getNumberOfNodesInPartition(partitionId);
   }

   public int[] getNodePartitions() {
      return networkStructure.getNodePartitions();
   }

   @Override
   public int getPartitionId(int nodeId) {
      return networkStructure.getPartitionId(nodeId);
   }

   @Override
   public int[] getNodesInPartition(int partitionId) {
      return networkStructure.getNodesInPartition(partitionId);
   }

   @Override
   public int[] getInternalNodesInPartition(int partitionId) {
      return networkStructure.getInternalNodesInPartition(partitionId);
   }

   @Override
   public int[] getBoundaryNodesInPartition(int partitionId) {
      return networkStructure.getBoundaryNodesInPartition(partitionId);
   }

   @Override
   public boolean isBoundaryNode(int nodeId) {
      return networkStructure.isBoundaryNode(nodeId);
   }

   @Override
   public int getNumberOfNodes() {
      return networkStructure.getNumberOfNodes();
   }

   @Override
   public int getNumberOfLinks() {
      return networkStructure.getNumberOfLinks();
   }

   @Override
   public NodeIterator newNodeIterator() {
      return new CsrNodeIterator(this);
   }

   @Override
   public LinkIteratorForNode newOutgoingLinkIteratorForNode() {
      return new CsrOutgoingLinkIterator(this);
   }

   @Override
   public LinkIteratorForNode newIncomingLinkIteratorForNode() {
      return new CsrIncomingLinkIterator(this);
   }

   @Override
   public LinkIterator newLinkIterator() {
      return new CsrLinkIterator(this);
   }

   @Override
   public boolean nodeExists(int nodeId) {
      return networkStructure.nodeExists(nodeId);
   }

   @Override
   public LinkAttributes getLinkAttributes(int linkId) {
      // Builds a new LinkImpl on each call from the current arrays, so later cost changes are not
      // seen by an object already returned.
      return new LinkImpl(linkId, networkStructure.startNodeId[linkId], networkStructure.endNodeId[linkId], linkCost[linkId]);
   }

   @Override
   public NodeAttributes getNodeAttributes(int nodeId) {
      // The cost is read from nodeCost and the partition from the structure at call time.
      return new NodeAttributesImpl(nodeId, nodeCost[nodeId], getPartitionId(nodeId));
   }

   @Override
   public int getNodeLevelFilter() {
      return networkStructure.getNodeLevelFilter();
   }

   /**
    * Replaces the node cost.
    * 
    * @param nodeCost int new node cost
    */
   public void setNodeCost(int[] nodeCost) {
      // Only the reference is replaced. Iterators read network.nodeCost on every getCost call, so
      // iterators created earlier see the new array at once.
      this.nodeCost = nodeCost;
   }

   /**
    * Replaces the link cost.
    * 
    * @param linkCost
    */
   public void setLinkCost(int[] linkCost) {
      // Iterators read network.linkCost on every call, so existing iterators and later
      // getLinkAttributes calls use the new array straight away.
      this.linkCost = linkCost;
   }

   /**
    * linkId starts at 0 and indexes startNodeId, endNodeId and linkCost directly. The first next()
    * after setLinkId stays on that link; each later next() moves on by one.
    */
   private static class CsrLinkIterator implements LinkIterator {
      private CsrNetwork network;
      private int linkId;
      /**
       * False until next() has returned the current linkId once; setLinkId resets it so the chosen
       * link is not skipped.
       */
      private boolean isRead;

      public CsrLinkIterator(CsrNetwork network) {
         this.network = network;
      }

      /**
       * Call before iterating. Allows iteration on subranges.
       * 
       * @param linkId
       */
      @Override
      public void setLinkId(int linkId) {
         this.linkId = linkId;
         isRead = false;
      }

      @Override
      public boolean next() {
         // Example with 3 links after setLinkId(1): next gives link 1 (true), then 2 (true), then
         // 3 (false). Without setLinkId, linkId starts at 0 and the whole link array is walked.
         if (isRead)
            linkId++;
         isRead = true;
         return linkId < network.getNumberOfLinks();
      }

      @Override
      public int getLinkId() {
         return linkId;
      }

      @Override
      public int getStartNodeId() {
         return network.networkStructure.startNodeId[linkId];
      }

      @Override
      public int getEndNodeId() {
         return network.networkStructure.endNodeId[linkId];
      }

      @Override
      public int getCost() {
      	return network.linkCost[linkId];
      }

   }
   
   
   /**
    * A node's outgoing links sit at positions firstOutgoingLinkIndex[n] up to, but not including,
    * firstOutgoingLinkIndex[n+1] of outgoingLinkId, so the offset array needs one more entry than
    * there are nodes.
    */
   private static class CsrOutgoingLinkIterator implements LinkIteratorForNode {
      private CsrNetwork network;
      // Points to the "outgoing" index arrays
      private int currLinkIndex;
      private int lastLinkIndex;
      
      public CsrOutgoingLinkIterator(CsrNetwork network) {
         this.network = network;
      }
      
      public CsrOutgoingLinkIterator(CsrNetwork network, int firstLinkIndex, int lastLinkIndex) {
         this.network = network;
         // Starts one before the first position, so the first next() lands on firstLinkIndex.
         this.currLinkIndex = firstLinkIndex-1;
         this.lastLinkIndex = lastLinkIndex;
      }
      
      @Override
      public void setRangeForNode(int nodeId) {
         // Example with offsets [0, 2, 5]: node 1 covers positions 2, 3 and 4, so next returns
         // true three times. A node whose two offsets are equal has no outgoing links, and the
         // first next returns false.
         setRange(network.networkStructure.firstOutgoingLinkIndex[nodeId], network.networkStructure.firstOutgoingLinkIndex[nodeId+1]);
      }

      private void setRange(int firstLinkIndex, int lastLinkIndex) {
         this.currLinkIndex = firstLinkIndex -1;
         this.lastLinkIndex = lastLinkIndex;
      }
      
      @Override
      public boolean next() {
         // Getters are only valid after a next() that returned true; before that currLinkIndex is
         // one below the range.
         ++currLinkIndex;
         return currLinkIndex < lastLinkIndex;
      }

      @Override
      public int getLinkId() {
         return network.networkStructure.outgoingLinkId[currLinkIndex];
      }
      
      @Override
      public int getAdjacentNodeId() {
         // For an outgoing link the neighbour is the link's end node, found through the link id
         // stored at the current position.
         return network.networkStructure.endNodeId[network.networkStructure.outgoingLinkId[currLinkIndex]];
      }

      @Override
      public int getCost() {
      	return network.linkCost[network.networkStructure.outgoingLinkId[currLinkIndex]];
      }

      @Override
      public int getStartNodeId() {
         return network.networkStructure.startNodeId[network.networkStructure.outgoingLinkId[currLinkIndex]];
      }

      @Override
      public int getEndNodeId() {
         return network.networkStructure.endNodeId[network.networkStructure.outgoingLinkId[currLinkIndex]];
      }
   }
   
   /**
    * Mirrors the outgoing iterator over firstIncomingLinkIndex and incomingLinkId; the range for
    * node n again runs from offset n up to offset n+1, exclusive.
    */
   private static class CsrIncomingLinkIterator implements LinkIteratorForNode {
      private CsrNetwork network;
      // Points to the "incoming" index arrays
      private int currLinkIndex;
      private int lastLinkIndex;
      
      public CsrIncomingLinkIterator(CsrNetwork network) {
         this.network = network;
      }
      
      public CsrIncomingLinkIterator(CsrNetwork network, int firstLinkIndex, int lastLinkIndex) {
         this.network = network;
         this.currLinkIndex = firstLinkIndex-1;
         this.lastLinkIndex = lastLinkIndex;
      }
      
      @Override
      public void setRangeForNode(int nodeId) {
         // Reads firstIncomingLinkIndex[nodeId+1], so nodeId must be below the node count.
         setRange(network.networkStructure.firstIncomingLinkIndex[nodeId], network.networkStructure.firstIncomingLinkIndex[nodeId+1]);
      }

      private void setRange(int firstLinkIndex, int lastLinkIndex) {
         this.currLinkIndex = firstLinkIndex -1;
         this.lastLinkIndex = lastLinkIndex;
      }
      
      @Override
      public boolean next() {
         ++currLinkIndex;
         return currLinkIndex < lastLinkIndex;

      }

      @Override
      public int getLinkId() {
         return network.networkStructure.incomingLinkId[currLinkIndex];
      }
      
      @Override
      public int getAdjacentNodeId() {
         // For an incoming link the neighbour is the link's start node, the reverse of the
         // outgoing iterator.
         return network.networkStructure.startNodeId[network.networkStructure.incomingLinkId[currLinkIndex]];
      }

      @Override
      public int getCost() {
      	return network.linkCost[network.networkStructure.incomingLinkId[currLinkIndex]];
      }

      @Override
      public int getStartNodeId() {
         return network.networkStructure.startNodeId[network.networkStructure.incomingLinkId[currLinkIndex]];
      }

      @Override
      public int getEndNodeId() {
         return network.networkStructure.endNodeId[network.networkStructure.incomingLinkId[currLinkIndex]];
      }
   }
  
   /**
    * Walks node ids directly, since in this form node ids are dense array indexes; getCost and
    * getNodeId are valid only after next() returns true.
    */
   private static class CsrNodeIterator implements NodeIterator {
      private CsrNetwork network;
      // Points to the nodeId of the current node
      private int nodeId;
      private Node node;
      
      private int maxNodeId;

      public CsrNodeIterator(CsrNetwork network) {
         this.network = network;
      }
      
      @Override
      public void setNodeIdRange(int firstNodeId, int lastNodeId) {
         // Both bounds are half-open: firstNodeId is included and lastNodeId excluded.
         nodeId = firstNodeId-1;
         int numNodes = network.getNumberOfNodes();
         // lastNodeId could be greater than the number of nodes
         this.maxNodeId = (lastNodeId < numNodes) ? lastNodeId : numNodes;
      }
      
      @Override
      public void setNodeId(int nodeId) {
         // Sets a one-node range: next() moves to nodeId, then returns false. The node count is
         // not checked here.
         this.nodeId = nodeId - 1;
         maxNodeId = nodeId + 1;
      }

      @Override
      public boolean next() {
         ++nodeId;
		   return nodeId < maxNodeId;
      }
      
      @Override
      public int getCost() {
      	// Needs nodeCost to be non-null, which read does not ensure when the stored array was
      	// empty.
      	return network.nodeCost[nodeId];
      }

      @Override
      public int getNodeId() {
         return nodeId;
      }
   }

/**
 * Holds its own copies of the values, so setCost and setPartition change only this object and
 * never the network's arrays.
 */
private static class NodeAttributesImpl implements NodeAttributes {
   private int nodeId;
   private int cost;
   private int partition;
   
   NodeAttributesImpl(int nodeId, int cost, int partition) {
      this.nodeId = nodeId;
      this.cost = cost;
      this.partition = partition;
   }
   
   
   public int getNodeId() {
      return nodeId;
   }
   @Override
   public int getCost() {
      return cost;
   }
   @Override
   public void setCost(int cost) {
      this.cost = cost;
   }
   @Override
   public int getPartition() {
      return partition;
   }
   @Override
   public void setPartition(int partition) {
      this.partition = partition;
   }
}

}
