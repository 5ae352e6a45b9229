/*
 * Computes cost or path matrices between groups of source nodes and groups of target nodes,
 * indexed [source][target]. Each cell is first seeded with a direct answer of at most one link
 * from BidirectionalBfs. Then one reverse-direction Dijkstra per target group records, for every
 * node it settles, the target index and the path to that node, in a map shared across groups and
 * keyed by node id. One forward Dijkstra per source group then looks up each node it settles in
 * that map and keeps, per source/target pair, the meeting with the lowest forward plus backward
 * plus connector cost. Finally those meetings replace seeded cells only when the cell is empty or
 * the meeting is strictly cheaper.
 */
package oracle.spatial.network.ch.analysis;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.network.util.LongHashMap;
import oracle.spatial.util.Logger;

class MTMBidirectionalDijkstra implements MTMShortestPathsAlgorithm
{
    private static final Logger logger = Logger.getLogger(MTMBidirectionalDijkstra.class.getName()); 

    /**
     * Initial capacity given to every Dijkstra this class creates.
     */
    protected static final int initialCapacity = 1024;
    protected Network network;
    protected ShortcutLinkMap shortcutLinkMap;
    protected Direction direction;
    /**
     * Passed both to the single-link seeding and to every forward and backward Dijkstra.
     */
    protected int costBound;
    protected boolean markExpandedNodes = true;
    protected boolean shortestPathOnly = true;
    protected IntHashMap<AbstractPathToNode> markedNodes;
    protected IntHashMap<AbstractPathToNode> revisitableNodes;
    protected List<AbstractPathToNode> results;

    /**
     * Read only by computeBackwardSearchRadius, where it scales the radii.
     */
    private float gamma = 1.3f;

    /**
     * Construct a MTMBidirectionalDijkstra object.
     * 
     * @param network network
     * @param shortcutLinkMap shortcut link map
     * @param direction direction
     * @param costBound cost bound
     */
    public MTMBidirectionalDijkstra(Network network, ShortcutLinkMap shortcutLinkMap, Direction direction, 
         int costBound)
         
    {
        this.network = network;    
        this.shortcutLinkMap = shortcutLinkMap;    
        this.direction = direction;
        this.costBound = costBound;
    }

    /**
     * An empty cell reads as Integer.MAX_VALUE, so any real path compares as cheaper.
     */
    private static int getPathCost(Path[][] paths, int row, int col)
    {
        if (paths[row][col] != null)
            return paths[row][col].getCost();
        else
            return Integer.MAX_VALUE;
    }

    @Override
    public Path[][] manyToManyShortestPaths(SearchNodeInfo[][] sourceInfos, SearchNodeInfo[][] targetInfos)
        throws NetworkAnalysisException, NetworkAccessException
    {        
        // Cells start null; a cell still null after all steps means neither the seeding nor a
        // meeting produced a path.
        Path[][] paths = new Path[sourceInfos.length][targetInfos.length];
        //add paths with fewer than 2 links (same link or adjacent)
        for (int sourceIndex = 0; sourceIndex < sourceInfos.length; sourceIndex++)
        {
            for (int targetIndex = 0; targetIndex < targetInfos.length; targetIndex++)
            {
                Path path = BidirectionalBfs.findBetterSingleLinkPath(sourceInfos[sourceIndex], targetInfos[targetIndex], 
                    network, direction, costBound);
                if (path != null)
                    paths[sourceIndex][targetIndex] = path;
            }
        }
        // The backward search must run first, because the forward search reads the node-to-target
        // entries it fills.
        IntHashMap backwardMap = new IntHashMap();
        backwardSearch(targetInfos, backwardMap);

        LongHashMap pairMap = new LongHashMap();
        forwardSearch(sourceInfos, backwardMap, pairMap);
        // Runs last so that meetings compete with the single-link paths already seeded into the
        // matrix.
        constructPaths(pairMap, direction, network, shortcutLinkMap, paths);
        return paths;
    }

    @Override
    public int[][] manyToManyShortestPathCosts(SearchNodeInfo[][] sourceInfos, SearchNodeInfo[][] targetInfos)
        throws NetworkAnalysisException, NetworkAccessException
    { 
        // Every cell is assigned in this loop, with Integer.MAX_VALUE marking pairs that have no
        // single-link answer yet.
        int[][] costs = new int[sourceInfos.length][targetInfos.length];
        for (int sourceIndex = 0; sourceIndex < sourceInfos.length; sourceIndex++)
        {
            for (int targetIndex = 0; targetIndex < targetInfos.length; targetIndex++)
            {
                Path path = BidirectionalBfs.findBetterSingleLinkPath(sourceInfos[sourceIndex], targetInfos[targetIndex], 
                    network, direction, costBound);
                if (path != null)
                    costs[sourceIndex][targetIndex] = path.getCost();
                else 
                   costs[sourceIndex][targetIndex] = Integer.MAX_VALUE;
            }
        }

        IntHashMap backwardMap = new IntHashMap();
        backwardSearch(targetInfos, backwardMap);
        
        LongHashMap pairMap = new LongHashMap();
        forwardSearch(sourceInfos, backwardMap, pairMap);

        // Lowers seeded costs where a meeting found something cheaper; cells never reached keep
        // Integer.MAX_VALUE.
        computePathCosts(pairMap, costs);
        return costs;
    }

    /**
     * A cell is replaced when it is empty, or when both halves of the meeting exist and their sum
     * is strictly lower. Seeded cost 40 against a meeting of 25 + 10 + 3 = 38 is replaced; on a
     * tie the seeded path stays.
     */
    private static void constructPaths(LongHashMap<BidirectionalBfs.PathToNodePair> map, Direction direction,
         Network network, ShortcutLinkMap shortcuts, Path[][] paths)
    {
        for (Iterator iterator = map.entriesIterator(); iterator.hasNext();)
        {
            LongHashMap.Entry entry = (LongHashMap.Entry)iterator.next();
            IntPair pair = longIndexToIntPair(entry.getKey());
            BidirectionalBfs.PathToNodePair value = (BidirectionalBfs.PathToNodePair)entry.getValue();            
            int sourceIndex = pair.start;
            int targetIndex = pair.end;
            if ((paths[sourceIndex][targetIndex] == null) || (
                (value.forwardNode != null) && (value.backwardNode != null) &&
                (paths[sourceIndex][targetIndex].getCost() > 
                value.forwardNode.getCost() + value.backwardNode.getCost() + value.connectorNodeCost
                )
               ))
            {
                paths[sourceIndex][targetIndex] = BidirectionalBfs.preparePath(value.forwardNode, value.backwardNode,
                    value.connectorNodeCost, network, shortcuts, direction);
            }
        }
    }

    /**
     * Inverse of indexPairToLongIndex: the unsigned shift yields the high 32 bits and the int cast
     * keeps the low 32 bits, so a key of 2 * 2^32 + 5 decodes to start 2, end 5.
     */
    private static IntPair longIndexToIntPair(long index)
    {
        return new IntPair((int)(index >>> 32), (int)index);
    }

    private static long indexPairToLongIndex(int start, int end)
    {
        // Packs the source index into the high 32 bits and the target index into the low 32 bits.
        // Decoding is exact when both indices are non-negative, which the array indices used here
        // always are.
        return (((long)start) << 32) + end;
    }

    /**
     * Same rule as constructPaths, but on costs: a cell is overwritten only when the meeting sum
     * is strictly below its current value, which is Integer.MAX_VALUE where no single-link answer
     * existed.
     */
    private static void computePathCosts(LongHashMap<BidirectionalBfs.PathToNodePair> map, int[][] costs)
    {
        for (Iterator iterator = map.entriesIterator(); iterator.hasNext();)
        {
            LongHashMap.Entry entry = (LongHashMap.Entry)iterator.next();
            IntPair pair = longIndexToIntPair(entry.getKey());
            BidirectionalBfs.PathToNodePair value = (BidirectionalBfs.PathToNodePair)entry.getValue();            
            int sourceIndex = pair.start;
            int targetIndex = pair.end;
            if ((value.forwardNode != null) && (value.backwardNode != null) &&
                (costs[sourceIndex][targetIndex] > value.forwardNode.getCost() + value.backwardNode.getCost() + 
                 value.connectorNodeCost))
            {
                if ((value.forwardNode != null) && (value.backwardNode != null))
                    costs[sourceIndex][targetIndex] = value.forwardNode.getCost() + value.backwardNode.getCost() +
                        value.connectorNodeCost;
                else
                    costs[sourceIndex][targetIndex] = Integer.MAX_VALUE;
            }
        }
    }

    //end node id -> radius
    private IntHashMap<Integer> computeBackwardSearchRadius(int[] sourceIds, int targetIds[], int costs[][])
    {
        //compute radius for each source
        float half = 0.5f;
        // Each source's radius is half of gamma times its largest cost to any target. A row whose
        // worst cost is 100 gets (int)(0.5 * 1.3 * 100) = 65.
        IntHashMap sourceRadius = new IntHashMap();
        for (int sourceIndex = 0; sourceIndex < sourceIds.length; sourceIndex++)
        {
            int maxCost = 0;
            for (int targetIndex = 0; targetIndex < targetIds.length; targetIndex++)
            {
                if (costs[sourceIndex][targetIndex] > maxCost) 
                    maxCost = costs[sourceIndex][targetIndex];
            }
            sourceRadius.put(sourceIds[sourceIndex], (int)(half * gamma * maxCost));
        }

        //compute radius for each target
        IntHashMap targetRadius = new IntHashMap();
        // Each target's radius is the largest value, over all sources, of gamma times the pair
        // cost minus that source's radius, starting from 0 so it is never negative. A cost of 100
        // from the source above gives 130 - 65 = 65.
        for (int targetIndex = 0; targetIndex < targetIds.length; targetIndex++)
        {
            int maxCost = 0;
            for (int sourceIndex = 0; sourceIndex < sourceIds.length; sourceIndex++)
            {
                int adjusted = (int)(gamma * costs[sourceIndex][targetIndex] - 
                    ((Integer)sourceRadius.get(sourceIds[sourceIndex])).intValue());
                if (adjusted > maxCost)
                    maxCost = adjusted;
            }
            targetRadius.put(targetIds[targetIndex], maxCost);
        }
        return targetRadius;
    }

    /**
     * One record per target group that settled a node in the backward search: the group's index
     * and the backward path from that group to the node.
     */
    private static class CostToDestination
    {
        CostToDestination(int endNodeIndex, PathToNode pathToEndNode)
        {
            this.endNodeIndex = endNodeIndex;
            this.pathToEndNode = pathToEndNode;
        }
        int endNodeIndex;
        PathToNode pathToEndNode;
    }

    /**
     * Each non-null target group gets its own reverse-direction Dijkstra seeded with all the
     * group's infos. Every node it settles receives one record, so a node reached by k groups
     * holds k records. Null groups are skipped, which leaves their column with only the
     * single-link answers.
     */
    private void backwardSearch(SearchNodeInfo[][] targetInfos, IntHashMap<List<CostToDestination>> searchTree)
        throws NetworkAnalysisException, NetworkAccessException
    {        
        Dijkstra search;
        for (int targetIndex = 0; targetIndex < targetInfos.length; targetIndex++)
        { 
            SearchNodeInfo[] targets = targetInfos[targetIndex];
            if (targets != null)
            {
                search = new Dijkstra(network, shortcutLinkMap, direction.getReverseDirection(), 
                    Integer.MAX_VALUE, costBound,
                    Integer.MAX_VALUE, initialCapacity);
                PathToNode nextNodeToExpand;
                List<CostToDestination> pairsAtNode;
                search.initMultipleSearch(targets);
                nextNodeToExpand = search.getNextNodeToExpand();
                while (nextNodeToExpand != null)
                {
                    // Lists are created lazily the first time any target group settles the node.
                    pairsAtNode = searchTree.get(nextNodeToExpand.getId());
                    if (pairsAtNode == null)
                    {
                        pairsAtNode = new LinkedList<CostToDestination>();
                        searchTree.put(nextNodeToExpand.getId(), pairsAtNode);
                    } 
                    // The node is recorded before it is expanded, so the stored path is the one at
                    // which the node was taken from the queue.
                    pairsAtNode.add(new CostToDestination(targetIndex, nextNodeToExpand));
                    search.expand(nextNodeToExpand, direction.getReverseDirection());
                    nextNodeToExpand = search.getNextNodeToExpand();
                }
            }
        }
    }

    /**
     * Each non-null source group gets its own forward Dijkstra. For every node settled, each
     * backward record stored at that node is a candidate meeting for the pair (source group,
     * record's target group), compared against the best meeting so far under the packed pair key.
     */
    private void forwardSearch(SearchNodeInfo[][] sourceInfos, IntHashMap<List<CostToDestination>> searchTree,
        LongHashMap<BidirectionalBfs.PathToNodePair> pairMap) 
        throws NetworkAnalysisException, NetworkAccessException
    {
        Dijkstra search;
        int numExpansions = 0;
        for (int sourceIndex = 0; sourceIndex < sourceInfos.length; sourceIndex++)
        { 
            SearchNodeInfo[] sources = sourceInfos[sourceIndex];
            if (sources != null)
            {
                search = new Dijkstra(network, shortcutLinkMap, direction, Integer.MAX_VALUE, costBound,
                    Integer.MAX_VALUE, initialCapacity);
                PathToNode nextNodeToExpand;
                List<CostToDestination> pairsAtNode;
                search.initMultipleSearch(sources);
                nextNodeToExpand = search.getNextNodeToExpand(); 
                while (nextNodeToExpand != null)
                {
                   pairsAtNode = searchTree.get(nextNodeToExpand.getId());
                   if (pairsAtNode != null)
                   {
                       for (CostToDestination pair : pairsAtNode)
                       {
                           long pairIndex = indexPairToLongIndex(sourceIndex, pair.endNodeIndex);
                           BidirectionalBfs.PathToNodePair bestSoFar = pairMap.get(pairIndex);
                           // Positions the search's node iterator on the meeting node and takes
                           // the cost of its first entry; this connector cost is added once to the
                           // forward and backward costs.
                           search.nodeIterator.setNodeId(nextNodeToExpand.getId());
                           search.nodeIterator.next();
                           int connectorCost = search.nodeIterator.getCost();
                           // The comparison is strict, so on equal totals the earlier meeting is
                           // kept. A new meeting of 20 + 15 + 2 = 37 replaces a stored 40 but not
                           // a stored 37.
                           if ((bestSoFar == null) || (
                                    nextNodeToExpand.getCost() + pair.pathToEndNode.getCost() + connectorCost <
                                    bestSoFar.forwardNode.getCost() + bestSoFar.backwardNode.getCost() +
                                    bestSoFar.connectorNodeCost
                                ))
                           {
                               pairMap.put(pairIndex, new BidirectionalBfs.PathToNodePair(nextNodeToExpand, 
                                   pair.pathToEndNode, connectorCost));
                           }
                        }
                    }
                    // Counts expansions over all source groups together; the total is logged once
                    // after every group has been searched.
                    numExpansions++;
                    search.expand(nextNodeToExpand, direction);
                    nextNodeToExpand = search.getNextNodeToExpand();
                }
            }
        }
        logger.debug("Total num expansions in forward search is " + numExpansions);
    }

    /**
     * Holder for the source and target indices decoded from a packed long key.
     */
    private static class IntPair
    {
        private int start;
        private int end;
        IntPair(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        public int hashCode()
        {
            return 31 * start + end;
        }

        public boolean equals(Object object)
        {
            IntPair pair = (IntPair)object;
            return start == pair.start && end == pair.end;
        }
    } //IntPair

} //MTMBidirectionalDijkstra
