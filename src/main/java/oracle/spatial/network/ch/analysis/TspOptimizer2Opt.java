/*
 * Builds several starting tours over an N by N cost matrix, improves each one with repeated
 * best-improvement 2-opt segment reversals, and returns the cheapest result. The starting tours
 * come from four sources: a depth-first search that tries the nearest node first, the same search
 * trying the farthest node first, the identity order 0..N-1, and a second depth-first search run.
 * Entries at or above Integer.MAX_VALUE count as missing links, and the searches skip them. A
 * reversal whose new link costs exactly Integer.MAX_VALUE is scored Integer.MAX_VALUE. CLOSED
 * tours store the start again as their last entry, a fixed start is always node 0 and a fixed end
 * is always node N-1.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.NetworkAnalyst;
import oracle.spatial.network.util.BinaryHeap;
import oracle.spatial.network.util.PriorityQueue;
import oracle.spatial.util.Logger;

/**
 * Class that implements TSP optimization using 2-opt neighborhood
 */
public class TspOptimizer2Opt implements TspOptimizer {

    private static final Logger logger =  Logger.getLogger(TspOptimizer2Opt.class.getName());

    /**
     * Cost reduction a 2-opt move must beat to be applied: refineOp2 starts each pass from
     * -tolerance and keeps only moves whose cost change is lower. With the default 0 any strictly
     * cheaper reversal is taken; with 5, a move that saves exactly 5 is rejected.
     */
    private int tolerance = 0;

    /**
     * Sets the tolerance a 2-opt move has to gain before it is applied
     *
     * @param tolerance
     */
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Gets the tolerance a 2-opt move has to gain before it is applied
     *
     * @return the tolerance
     */
    public int getTolerance() {
        return tolerance;
    }

    /**
     * Optimizes the shortest path tour among a list of nodes using 2-opt algorithm
     *
     * @param nodeDistances N by N distance matrix. Here N is the number of nodes representing the TSP tour
     * @param flag tour type (open, open fix start, open fix end, open fix start and end, closed)
     * @return order of the nodes to be visited. Returns null if path is not found
     * @throws NetworkAccessException if the network cannot be accessed
     * @throws NetworkAnalysisException if there is an error in network analysis
     */
    public int[] optimize(
            double[][] nodeDistances,
            NetworkAnalyst.TspTourFlag flag
    ) throws NetworkAccessException, NetworkAnalysisException {
        int[] path = null;

        logger.debug("Begin calling getInitialGreedyTour...");
        // With antiGreedy false the search tries the nearest reachable unused node first at each
        // step.
        int[] initialGreedyPath = getInitialGreedyTour(nodeDistances, flag, false);
        logger.debug("End calling getInitialGreedyTour.");

        // No start node leads to a complete path over existing links, so there is nothing to
        // refine.
        if (initialGreedyPath == null) {
            return null;
        }
        if (logger.getLevel() <= 4) {
            logger.info("Initial greedy tour: " + intArrayToString(initialGreedyPath));
            logger.info("Cost for initial greedy tour: "+ computeTspCost(initialGreedyPath, nodeDistances));
        }

        logger.debug("Start refining greedy tour...");
        int[] refinedGreedyPath = refineOp2(initialGreedyPath, nodeDistances, flag);
        logger.debug("End refining greedy tour.");

        double refinedGreedyCost = computeTspCost(refinedGreedyPath, nodeDistances);
        logger.info("Refined greedy tour: " + intArrayToString(refinedGreedyPath));
        logger.info("Cost for refined greedy tour: " + refinedGreedyCost);

        path = refinedGreedyPath;
        double bestPathCost = refinedGreedyCost;

        logger.debug("Begin calling getInitialAntiGreedyTour...");
        int[] initialAntiGreedyPath = getInitialGreedyTour(nodeDistances, flag, true);
        logger.debug("End calling getInitialAntiGreedyTour.");

        if (logger.getLevel() <= 4) {
            logger.info("Initial anti-greedy tour: " + intArrayToString(initialAntiGreedyPath));
            logger.info("Cost for initial anti-greedy tour: "+ computeTspCost(initialAntiGreedyPath, nodeDistances));
        }
        if (initialAntiGreedyPath == null) {
            return null;
        }
        logger.debug("Begin refining anti-greedy tour...");
        int[] refinedAntiGreedyPath = refineOp2(initialAntiGreedyPath, nodeDistances, flag);
        logger.debug("End refining anti-greedy tour.");

        double refinedAntiGreedyCost = computeTspCost(refinedAntiGreedyPath, nodeDistances);
        logger.info("Cost for refined anti-greedy tour: " + refinedAntiGreedyCost);
        // The comparison is strict, so on a tie the earlier candidate is kept, with greedy checked
        // first.
        if (refinedAntiGreedyCost < bestPathCost) {
            logger.info("anti-greedy is better");
            path = refinedAntiGreedyPath;
            bestPathCost = refinedAntiGreedyCost;
        }

        // Try with an arbitrary tour
        for (int i = 0; i < nodeDistances.length; i++) {
            // Reuses the anti-greedy array, whose length already fits the flag (N, or N+1 for
            // CLOSED), to hold the identity order; this keeps a fixed start at 0 and a fixed end
            // at N-1 but ignores missing links.
            initialAntiGreedyPath[i] = i;
        }
        if (flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            // CLOSED tours repeat the start, so the extra last slot becomes 0; for N = 3 the tour
            // is [0, 1, 2, 0].
            initialAntiGreedyPath[initialAntiGreedyPath.length - 1] = 0;
        }

        if (logger.getLevel() <= 4) {
            logger.info("Initial arbitrary tour: " + intArrayToString(initialAntiGreedyPath));
            logger.info("Cost for initial arbitrary tour: "+ computeTspCost(initialAntiGreedyPath, nodeDistances));
        }
        logger.debug("Start refining arbitrary tour...");
        int[] refinedArbitraryPath = refineOp2(initialAntiGreedyPath, nodeDistances, flag);
        logger.debug("End refining arbitrary tour.");

        double refinedArbitraryCost = computeTspCost(refinedArbitraryPath, nodeDistances);
        logger.info("Refined arbitrary tour: " + intArrayToString(refinedArbitraryPath));
        logger.info("Cost for refined arbitrary tour: " + refinedArbitraryCost);
        if (refinedArbitraryCost < bestPathCost) {
            logger.info("arbitrary is better");
            path = refinedArbitraryPath;
            bestPathCost = refinedArbitraryCost;
        }

        logger.debug("Begin calling getInitialFarthestInsertionTour...");
        // With antiGreedy true this depth-first search tries the farthest reachable unused node
        // first at each step.
        int[] initialFarthestPath = getInitialFarthestInsertionTour(nodeDistances, flag, true);
        logger.debug("End calling getInitialAntiGreedyTour.");

        if (logger.getLevel() <= 4) {
            logger.info("Initial anti-greedy tour: " + intArrayToString(initialFarthestPath));
            logger.info("Cost for initial anti-greedy tour: "+ computeTspCost(initialFarthestPath, nodeDistances));
        }
        if (initialFarthestPath == null) {
            return null;
        }
        logger.debug("Begin refining farthest insertion tour...");
        int[] refinedFarthestPath = refineOp2(initialFarthestPath, nodeDistances, flag);
        logger.debug("End refining farthest insertion tour.");

        double refinedFarthestCost = computeTspCost(refinedFarthestPath, nodeDistances);
        logger.info("Cost for refined farthest insertion tour: " + refinedFarthestCost);
        if (refinedFarthestCost < bestPathCost) {
            logger.info("farthest insertion is better");
            path = refinedFarthestPath;
            bestPathCost = refinedFarthestCost;
        }

        // The cheapest of the refined candidates that were built.
        return path;
    }

    /**
     * Sums link costs along the path. For CLOSED tours this includes the closing link, since the
     * start is stored again as the last entry. Fractions are kept: adding 1.6 twice gives 3.2.
     */
    private static double computeTspCost(int[] path, double[][] nodeDistances) {
        double ret = 0;
        for (int i = 0; i < path.length - 1; ++i) {
            ret += nodeDistances[path[i]][path[i+1]];
        }
        return ret;
    }

    /**
     * Formats as "[0 2 1]" with single spaces, "[]" for an empty array and an empty string for
     * null; it is called only when building log messages.
     */
    private static String intArrayToString(int[] a) {
        if (a == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        if (a.length > 0) {
            sb.append(a[0]);
            for (int i = 1; i < a.length; ++i) {
                sb.append(' ').append(a[i]);
            }
        }
        sb.append(']');
        return sb.toString();

    }

    /**
     * Depth-first search for one complete tour, where each stack entry is a partial path. The
     * first path that covers all nodes is returned. Earlier choices are revisited only at dead
     * ends, where no unused node is reachable or the closing or end link is missing. Returns null
     * when no start leads to a full path.
     */
    private int[] getInitialGreedyTour(
            double nodeDistances[][],
            NetworkAnalyst.TspTourFlag flag,
            boolean antiGreedy
    ) throws NetworkAnalysisException {
        // With one node the tour is just [0], even for CLOSED, where no closing entry is appended.
        int tspNodeSize = nodeDistances.length;
        if (tspNodeSize == 1) {
            return new int[] { 0 };
        }

        int pathSize = tspNodeSize;
        if (flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            pathSize++;
        }

        Stack<ArrayList<Integer>> stack = new Stack<ArrayList<Integer>>();
        ArrayList<Integer> list = null;

        // Highest start node to try: N-1 for OPEN and CLOSED, N-2 for OPEN_FIXED_END because N-1
        // is reserved as the end, and 0 otherwise, so a fixed start always begins at node 0.
        int startTerminalNode = 0;
        if (flag == NetworkAnalyst.TspTourFlag.OPEN || flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            startTerminalNode = tspNodeSize - 1;
        }
        else if (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END) {
            startTerminalNode = tspNodeSize - 2;
        }

        // Pushed from high to low so that node 0 is on top and is tried as the first start; for N
        // = 4 and OPEN the stack holds 3, 2, 1, 0, and 0 is popped first.
        for (int node = startTerminalNode; node >= 0; --node) {
            list = new ArrayList<Integer>();
            list.add(node);
            stack.push(list);
        }

        while (!stack.empty()) {
            list = stack.pop();
            int listSize = list.size();
            // A path of N distinct nodes is complete. For CLOSED it is accepted only if the link
            // back to its first node exists; otherwise the search drops it and backtracks.
            if (listSize == tspNodeSize) {
                if (flag == NetworkAnalyst.TspTourFlag.CLOSED) {
                    if (nodeDistances[list.get(listSize - 1)][list.get(0)] >= Integer.MAX_VALUE) {
                        continue;
                    }
                    list.add((int)list.get(0));
                    return toArray(list);
                }

                return toArray(list);
            }
            else if (listSize == tspNodeSize - 1 &&
                    (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END || flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END)) {
                // For fixed-end tours, the N-1 nodes other than the end are now placed, so only
                // the link into node N-1 remains. If that link is missing, the path is dropped and
                // the search backtracks.
                if (nodeDistances[list.get(listSize - 1)][tspNodeSize - 1] >= Integer.MAX_VALUE) {
                    continue;
                }
                list.add(tspNodeSize - 1);
                return toArray(list);
            }
            else {
                // Nodes already on the path cannot be revisited; for fixed-end tours node N-1 is
                // also barred, so it can appear only as the last entry.
                Set<Integer> usedNodes = new HashSet<Integer>();
                usedNodes.addAll(list);
                if (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END ||
                        flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END) {
                    usedNodes.add(tspNodeSize - 1);
                }

                int start = list.get(list.size() - 1);
                // Candidates from the last node are drained in heap order and pushed, so the one
                // removed last sits on top and is expanded next. Each push copies the partial
                // path, so sibling branches never share a list.
                PriorityQueue queue = new BinaryHeap(tspNodeSize);
                addNextNodesToQueue(queue, start, nodeDistances, usedNodes, antiGreedy);
                while (!queue.isEmpty()) {
                    int nextNode = ((ComparablePoint)queue.deleteMin()).index;
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    newList.addAll(list);
                    newList.add(nextNode);
                    stack.push(newList);
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first search as getInitialGreedyTour, except that a full path is accepted without
     * looking up the closing link for CLOSED or the link into node N-1 for fixed-end tours.
     */
    private int[] getInitialFarthestInsertionTour(
            double nodeDistances[][],
            NetworkAnalyst.TspTourFlag flag,
            boolean antiGreedy
    ) throws NetworkAnalysisException {
        int tspNodeSize = nodeDistances.length;
        if (tspNodeSize == 1) {
            return new int[] { 0 };
        }

        int pathSize = tspNodeSize;
        if (flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            pathSize++;
        }

        Stack<ArrayList<Integer>> stack = new Stack<ArrayList<Integer>>();
        ArrayList<Integer> list = null;

        int startTerminalNode = 0;
        if (flag == NetworkAnalyst.TspTourFlag.OPEN || flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            startTerminalNode = tspNodeSize - 1;
        }
        else if (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END) {
            startTerminalNode = tspNodeSize - 2;
        }

        for (int node = startTerminalNode; node >= 0; --node) {
            list = new ArrayList<Integer>();
            list.add(node);
            stack.push(list);
        }

        while (!stack.empty()) {
            list = stack.pop();
            int listSize = list.size();
            if (listSize == tspNodeSize) {
                if (flag == NetworkAnalyst.TspTourFlag.CLOSED) {
                    list.add((int)list.get(0));
                    return toArray(list);
                }

                return toArray(list);
            }
            else if (listSize == tspNodeSize - 1 &&
                    (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END || flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END)) {
                list.add(tspNodeSize - 1);
                return toArray(list);
            }
            else {
                Set<Integer> usedNodes = new HashSet<Integer>();
                usedNodes.addAll(list);
                if (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END || flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END) {
                    usedNodes.add(tspNodeSize - 1);
                }

                int start = list.get(list.size() - 1);
                PriorityQueue queue = new BinaryHeap(tspNodeSize);
                addNextNodesToQueue(queue, start, nodeDistances, usedNodes, antiGreedy);
                while (!queue.isEmpty()) {
                    int nextNode = ((ComparablePoint)queue.deleteMin()).index;
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    newList.addAll(list);
                    newList.add(nextNode);
                    stack.push(newList);
                }
            }
        }

        return null;
    }

    /**
     * Unboxes into a new int array with the same length and order; null in gives null out.
     */
    private static int[] toArray(ArrayList<Integer> arrayList) {
        if (arrayList == null) {
            return null;
        }

        int[] array = new int[arrayList.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = arrayList.get(i);
        }

        return array;
    }

    /**
     * Offers each unused node j directly reachable from i, skipping costs outside the int range as
     * missing links. The heap hands out the lowest key first. Negating the cost when antiGreedy is
     * false makes the farthest neighbour leave first, so it is pushed first and expanded last.
     * With costs 2, 5 and 9, the greedy search expands 2 first and the anti-greedy search expands
     * 9 first.
     */
    private void addNextNodesToQueue(
            PriorityQueue queue,
            int i,
            double[][] distances,
            Set<Integer> usedNodes,
            boolean antiGreedy
    ) {
        for (int j = 0; j < distances.length; ++j) {
            if (!usedNodes.contains(j)) {
                double d = distances[i][j];
                if (d < Integer.MAX_VALUE && d > Integer.MIN_VALUE) {
                    if (!antiGreedy) {
                        d = -d;
                    }
                    queue.insert(new ComparablePoint(j, d));
                }
            }
        }
    }

    /**
     * Heap entry pairing a node index with its key; compareTo orders entries by ascending cost and
     * treats equal costs as equal.
     */
    private static class ComparablePoint implements Comparable {
        private int index;
        private double cost;

        private ComparablePoint(int index, double cost) {
            this.index = index;
            this.cost = cost;
        }

        public int compareTo(Object o) {
            double d = ((ComparablePoint)o).cost;
            if (this.cost > d) {
                return 1;
            }
            else if (this.cost < d) {
                return -1;
            }
            return 0;
        }

    }

    /**
     * Reverses path[i..j] in place, both ends included, reading from a full copy so that
     * overwritten entries are never read back. On [a, b, c, d, e] with i = 1 and j = 3 it gives
     * [a, d, c, b, e]; it does nothing when i >= j.
     */
    private void reverseOrder(int[] path, int i, int j) {
        if (i >= j) {
            return;
        }

        int[] copyOfPath = new int[ path.length ];
        System.arraycopy(path, 0, copyOfPath, 0, path.length);
        for (int loopIndex = i; loopIndex <= j; loopIndex++) {
            path[loopIndex] = copyOfPath[ i + j - loopIndex ];
        }
    }

    /**
     * Best-improvement 2-opt: each pass scores every movable segment with getReverseCost and
     * reverses the one with the most negative cost change if it beats -tolerance. Passes repeat
     * until no segment qualifies.
     */
    private int[] refineOp2(
            int[] path,
            double[][] distances,
            NetworkAnalyst.TspTourFlag flag
    ) {
        int pathSize = path.length;
        // Tours with at most one movable position are returned as they are. With both ends fixed
        // (CLOSED repeats its start at the end), a path of 3 has only its middle entry movable;
        // with one end fixed, a path of 2 has one movable entry.
        if ((pathSize <= 3 && (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END || flag == NetworkAnalyst.TspTourFlag.CLOSED)) ||
            (pathSize <= 2 && (flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START || flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END))) {
            return path;
        }

        // Reversals work on this copy, so the caller's array is not changed on this branch.
        int[] refinedPath = new int[ path.length ];
        System.arraycopy(path, 0, refinedPath, 0, path.length);
        int start = 0;
        int end = 0;
        double netGain = 0.0;
        double maxNetGain = 0.0;
        do {
            maxNetGain = -tolerance;
            start = end = 0;
            int firstNode = 0;
            // A fixed first entry keeps position 0 out of every reversal.
            if (flag == NetworkAnalyst.TspTourFlag.CLOSED ||
                    flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START ||
                    flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END) {
                firstNode = 1;
            }
            int lastNode = refinedPath.length - 1;
            // Likewise, a fixed or repeated last entry keeps the final position out; for CLOSED
            // with N = 5 (length 6) only positions 1 to 4 move.
            if (flag == NetworkAnalyst.TspTourFlag.CLOSED ||
                    flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_END ||
                    flag == NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END) {
                lastNode =  refinedPath.length - 2;
            }
            for (int i = firstNode; i <= lastNode - 1; ++i) {
                for (int j = i + 1; j <= lastNode; ++j) {
                    netGain = getReverseCost(refinedPath, i, j, distances, flag);
                    if (netGain < maxNetGain) {
                        maxNetGain = netGain;
                        start = i;
                        end = j;
                    }
                }
            }
            // start and end stay 0 when no pair beats the threshold, because any accepted pair has
            // start < end; that ends the search.
            if (start == end) {
                break;
            }
            reverseOrder(refinedPath, start, end);
        } while(true);
        return refinedPath;
    }

    /**
     * Cost change from reversing path[start..end]. The link into path[end] replaces the link into
     * path[start], the link out of path[start] replaces the link out of path[end], and the
     * segment's own links are charged in reverse. For [0, 1, 2, 3] reversed over 1..2 this gives
     * d[0][2] - d[0][1] + d[1][3] - d[2][3] + d[2][1] - d[1][2].
     */
    private double getReverseCost(
            int[] path,
            int start,
            int end,
            double[][] distances,
            NetworkAnalyst.TspTourFlag flag
    ) {
        double newPrevDistance = 0.0;
        double oldPrevDistance = 0.0;
        // At position 0 there is no incoming link, so both terms stay 0.
        if (start - 1 >= 0) {
            newPrevDistance = distances[path[start - 1]][path[end]];
            if (newPrevDistance == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            oldPrevDistance = distances[path[start - 1]][path[start]];
        }

        double newNextDistance = 0.0;
        double oldNextDistance = 0.0;
        // The same holds when nothing follows end; refineOp2 never moves a CLOSED tour's last
        // entry, so end + 1 stays in range there.
        if (end + 1 < path.length || flag == NetworkAnalyst.TspTourFlag.CLOSED) {
            newNextDistance = distances[path[start]][path[end + 1]];
            if (newNextDistance == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            oldNextDistance = distances[path[end]][path[end + 1]];
        }

        double reverseDistance = getReverseSegmentCost(path, start, end, distances);
        if (reverseDistance == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return newPrevDistance - oldPrevDistance + newNextDistance - oldNextDistance + reverseDistance;
    }

    /**
     * Cost of walking path[start..end] backwards minus walking it forwards, which is zero for
     * symmetric costs; for a two-entry segment [a, b] it is d[b][a] - d[a][b].
     */
    private double getReverseSegmentCost(
            int[] path,
            int start,
            int end,
            double[][] distances
    ) {
        if (start == end) {
            return 0;
        }

        boolean increment = true;
        if (end > start) {
            increment = true;
        }
        else {
            increment = false;
        }
        if (!increment) {
            int tmp = start;
            start = tmp;
        }

        double reverseCost = 0;
        // With start < end, as refineOp2 always passes, increment is true, and a reversed link
        // equal to Integer.MAX_VALUE stops the sum with Integer.MAX_VALUE.
        for (int i = start; i < end; ++i) {
            double d1 = distances[path[i + 1]][path[i]];
            if (increment && d1 == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            double d2 = distances[path[i]][path[i + 1]];
            if (!increment && d2 == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            reverseCost += d1 - d2;
        }

        if (!increment) {
            reverseCost = -reverseCost;
        }

        return reverseCost;
    }

    /**
     * Sums the links from path[start] to path[end] into an int. Each += narrows the running sum to
     * int, so adding 1.6 twice gives 1 and then 2. Returns 0 when start >= end.
     */
    private int getTspCost(int[] path, int start, int end, double[][] distances, int extraCost) {
        int ret = 0;
        if (start >= end) {
            return 0;
        }

        for (int i = start; i < end; ++i) {
            ret += distances[path[i]][path[i + 1]];
        }

        return ret;
    }
}
