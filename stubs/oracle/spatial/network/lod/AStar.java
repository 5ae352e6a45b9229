/* Stand-in for the vendor's oracle.spatial.network.lod.AStar: shortest path searches over the in-memory network of a NetworkIO, written for this project. */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;

/**
 * One Dijkstra search (A* when a heuristic is given) per question. Start and end point groups
 * are joined to the network through a virtual source or target node: a node point by a free
 * arc, a point on a link by the part of the link (and of its twin, if any) from or to the point.
 * Cost calculators and the link level selector are accepted but not consulted: costs are the
 * link cost column and all links form one level. Searches share nothing, so one AStar may serve
 * several threads.
 */
public class AStar
{
    private static final double INF = Double.POSITIVE_INFINITY;

    private final NetworkIO io;
    private final HeuristicCostFunction heuristic;

    public AStar(NetworkExplorer explorer, LinkCostCalculator[] linkCostCalculators,
            NodeCostCalculator[] nodeCostCalculators, HeuristicCostFunction heuristic,
            DynamicLinkLevelSelector linkLevelSelector)
    {
        this.io = explorer.getNetworkIO();
        this.heuristic = heuristic;
    }

    /** The cheapest path from any start point to any end point; LODNetworkException if none. */
    LogicalSubPath shortestPath(PointOnNet[] startPoints, PointOnNet[] endPoints) throws LODNetworkException
    {
        Query q = new Query();
        int s = q.origin(startPoints);
        int t = q.destination(endPoints);
        q.direct(s, startPoints, t, endPoints);
        List<Integer> arcs = q.path(s, t, null, null);
        if (arcs == null)
        {
            throw new LODNetworkException("No path found");
        }
        return q.subPath(arcs);
    }

    /**
     * Up to k loopless paths by increasing cost (Yen's algorithm), the shortest first;
     * LODNetworkException if there is no path at all. Alternatives that run over one link twice
     * (e.g. turning back over the start point) are not returned, though Yen still branches from
     * them; at most 3k paths are examined.
     */
    LogicalSubPath[] kShortestPaths(PointOnNet[] startPoints, PointOnNet[] endPoints, int k) throws LODNetworkException
    {
        if (k <= 0)
        {
            return new LogicalSubPath[0];
        }
        Query q = new Query();
        int s = q.origin(startPoints);
        int t = q.destination(endPoints);
        q.direct(s, startPoints, t, endPoints);
        List<Integer> first = q.path(s, t, null, null);
        if (first == null)
        {
            throw new LODNetworkException("No path found");
        }
        List<List<Integer>> found = new ArrayList<>();
        found.add(first);
        List<LogicalSubPath> result = new ArrayList<>();
        result.add(q.subPath(first));
        Set<List<Integer>> seen = new HashSet<>(found);
        List<List<Integer>> candidates = new ArrayList<>();
        while (result.size() < k && found.size() < 3 * k)
        {
            List<Integer> prev = found.get(found.size() - 1);
            for (int j = 0; j < prev.size(); j++)
            {
                // spur from the j-th node of prev, keeping its first j arcs
                List<Integer> root = prev.subList(0, j);
                Set<Integer> bannedArcs = new HashSet<>();
                for (List<Integer> p : found)
                {
                    if (p.size() > j && p.subList(0, j).equals(root))
                    {
                        bannedArcs.add(p.get(j));
                    }
                }
                boolean[] bannedNodes = new boolean[q.nodes];
                for (int i = 0; i < j; i++)
                {
                    bannedNodes[i == 0 ? s : q.to(prev.get(i - 1))] = true;
                }
                int spur = j == 0 ? s : q.to(prev.get(j - 1));
                List<Integer> spurPath = q.path(spur, t, bannedNodes, bannedArcs);
                if (spurPath != null)
                {
                    List<Integer> candidate = new ArrayList<>(root);
                    candidate.addAll(spurPath);
                    if (seen.add(candidate))
                    {
                        candidates.add(candidate);
                    }
                }
            }
            if (candidates.isEmpty())
            {
                break;
            }
            List<Integer> best = candidates.get(0);
            for (List<Integer> c : candidates)
            {
                if (q.cost(c) < q.cost(best))
                {
                    best = c;
                }
            }
            candidates.remove(best);
            found.add(best);
            if (!q.repeatsLink(best))
            {
                result.add(q.subPath(best));
            }
        }
        return result.toArray(new LogicalSubPath[0]);
    }

    /**
     * One search from a point group to several others. Forward: paths from group to each of
     * others; backward: paths from each of others to group. Fills costs (infinite when
     * unreachable); returns the paths if wanted (then an unreachable one is an error), else null.
     */
    LogicalSubPath[] oneToMany(PointOnNet[] group, PointOnNet[][] others, boolean backward, double[] costs,
            boolean wantPaths) throws LODNetworkException
    {
        Query q = new Query();
        int g = backward ? q.destination(group) : q.origin(group);
        int[] targets = new int[others.length];
        for (int j = 0; j < others.length; j++)
        {
            if (backward)
            {
                targets[j] = q.origin(others[j]);
                q.direct(targets[j], others[j], g, group);
            }
            else
            {
                targets[j] = q.destination(others[j]);
                q.direct(g, group, targets[j], others[j]);
            }
        }
        Tree tree = q.search(g, backward, targets, INF, null, null, null);
        LogicalSubPath[] paths = wantPaths ? new LogicalSubPath[others.length] : null;
        for (int j = 0; j < others.length; j++)
        {
            costs[j] = tree.dist[targets[j]];
            if (wantPaths)
            {
                if (costs[j] == INF)
                {
                    throw new LODNetworkException("No path found between point groups");
                }
                paths[j] = q.subPath(tree.arcsTo(targets[j]));
            }
        }
        return paths;
    }

    /**
     * The concave hull of all places within the cost of the centers: reached nodes, the centers
     * and, on links only partly within reach, the point where the cost runs out (on the straight
     * line between the link's nodes). reaching: places from which the centers are within the cost.
     */
    JGeometry withinCostPolygon(PointOnNet[] centers, double cost, boolean reaching) throws LODNetworkException
    {
        Query q = new Query();
        int c = reaching ? q.destination(centers) : q.origin(centers);
        Tree tree = q.search(c, reaching, null, cost, null, null, null);
        List<double[]> points = new ArrayList<>();
        for (int u = 0; u < q.nodes; u++)
        {
            double d = tree.dist[u];
            if (d > cost)
            {
                continue;
            }
            if (u < q.n)
            {
                points.add(new double[] {io.nodeX[u], io.nodeY[u]});
            }
            for (int a : q.arcsOf(u, reaching))
            {
                double ac = q.cost(a);
                int base = q.base(a);
                if (base < 0)
                {
                    continue;
                }
                if (u == c)
                {
                    // a center on a link
                    points.add(io.pointOnArc(base, reaching ? q.p1(a) : q.p0(a)));
                }
                if (d + ac > cost)
                {
                    double f = (cost - d) / ac;
                    double pct = reaching ? q.p1(a) - f * (q.p1(a) - q.p0(a)) : q.p0(a) + f * (q.p1(a) - q.p0(a));
                    points.add(io.pointOnArc(base, pct));
                }
            }
        }
        points.removeIf(p -> Double.isNaN(p[0]) || Double.isNaN(p[1]));
        if (points.isEmpty())
        {
            throw new LODNetworkException("No node with coordinates within the cost");
        }
        return JGeometry.createMultiPoint(points.toArray(), 2, io.srid).concaveHullDig(4.0);
    }

    /** Shortest path tree of one search: cost and last arc per node of the query graph. */
    private static final class Tree
    {
        final double[] dist;
        final int[] pred;
        final Query q;
        final int origin;
        final boolean backward;

        Tree(Query q, int origin, boolean backward)
        {
            this.q = q;
            this.origin = origin;
            this.backward = backward;
            dist = new double[q.nodes];
            pred = new int[q.nodes];
            Arrays.fill(dist, INF);
            Arrays.fill(pred, -1);
        }

        /** Arcs in travel order between the origin and v (v reached). */
        List<Integer> arcsTo(int v)
        {
            List<Integer> arcs = new ArrayList<>();
            while (v != origin)
            {
                int a = pred[v];
                arcs.add(a);
                v = backward ? q.to(a) : q.from(a);
            }
            if (!backward)
            {
                Collections.reverse(arcs);
            }
            return arcs;
        }
    }

    /**
     * The network plus the virtual nodes and arcs of one question. Arc ids below m are the
     * network's arcs; virtual arc m + i covers fraction p0..p1 of network arc base (or nothing
     * when base is -1).
     */
    private final class Query
    {
        final int n = io.nodeCount;
        final int m = io.arcCount;
        int nodes = n;
        final List<int[]> vArcs = new ArrayList<>(); // from, to, base
        final List<double[]> vRange = new ArrayList<>(); // p0, p1, cost
        final Map<Integer, List<Integer>> vOut = new HashMap<>();
        final Map<Integer, List<Integer>> vIn = new HashMap<>();

        int from(int a)
        {
            return a < m ? io.arcFrom[a] : vArcs.get(a - m)[0];
        }

        int to(int a)
        {
            return a < m ? io.arcTo[a] : vArcs.get(a - m)[1];
        }

        int base(int a)
        {
            return a < m ? a : vArcs.get(a - m)[2];
        }

        double p0(int a)
        {
            return a < m ? 0 : vRange.get(a - m)[0];
        }

        double p1(int a)
        {
            return a < m ? 1 : vRange.get(a - m)[1];
        }

        double cost(int a)
        {
            return a < m ? io.arcCost[a] : vRange.get(a - m)[2];
        }

        double cost(List<Integer> arcs)
        {
            double c = 0;
            for (int a : arcs)
            {
                c += cost(a);
            }
            return c;
        }

        boolean repeatsLink(List<Integer> arcs)
        {
            Set<Long> links = new HashSet<>();
            for (int a : arcs)
            {
                if (base(a) >= 0 && !links.add(Math.abs(io.arcIds[base(a)])))
                {
                    return true;
                }
            }
            return false;
        }

        /** Arcs leaving u (entering u when backward). */
        List<Integer> arcsOf(int u, boolean backward)
        {
            List<Integer> arcs = new ArrayList<>();
            if (u < n)
            {
                int[] start = backward ? io.inStart : io.outStart;
                int[] list = backward ? io.inArcs : io.outArcs;
                for (int i = start[u]; i < start[u + 1]; i++)
                {
                    arcs.add(list[i]);
                }
            }
            List<Integer> v = (backward ? vIn : vOut).get(u);
            if (v != null)
            {
                arcs.addAll(v);
            }
            return arcs;
        }

        void addArc(int from, int to, int base, double p0, double p1)
        {
            int a = m + vArcs.size();
            vArcs.add(new int[] {from, to, base});
            vRange.add(new double[] {p0, p1, base < 0 ? 0 : (p1 - p0) * io.arcCost[base]});
            vOut.computeIfAbsent(from, x -> new ArrayList<>()).add(a);
            vIn.computeIfAbsent(to, x -> new ArrayList<>()).add(a);
        }

        /** A virtual node with arcs to where travel from the points can continue. */
        int origin(PointOnNet[] points) throws LODNetworkException
        {
            int s = nodes++;
            for (PointOnNet p : points)
            {
                if (p.isNode())
                {
                    addArc(s, node(p), -1, 0, 0);
                }
                else
                {
                    int a = arc(p);
                    double pct = pct(p, a);
                    addArc(s, io.arcTo[a], a, pct, 1);
                    int t = io.twin(a);
                    if (t >= 0)
                    {
                        addArc(s, io.arcTo[t], t, 1 - pct, 1);
                    }
                }
            }
            return s;
        }

        /** A virtual node with arcs from where travel can reach the points. */
        int destination(PointOnNet[] points) throws LODNetworkException
        {
            int d = nodes++;
            for (PointOnNet p : points)
            {
                if (p.isNode())
                {
                    addArc(node(p), d, -1, 0, 0);
                }
                else
                {
                    int a = arc(p);
                    double pct = pct(p, a);
                    addArc(io.arcFrom[a], d, a, 0, pct);
                    int t = io.twin(a);
                    if (t >= 0)
                    {
                        addArc(io.arcFrom[t], d, t, 0, 1 - pct);
                    }
                }
            }
            return d;
        }

        /** Arcs for start and end points on the same link, along it without passing a node. */
        void direct(int s, PointOnNet[] startPoints, int d, PointOnNet[] endPoints) throws LODNetworkException
        {
            for (PointOnNet sp : startPoints)
            {
                if (sp.isNode())
                {
                    continue;
                }
                int a = arc(sp);
                double ps = pct(sp, a);
                int t = io.twin(a);
                for (PointOnNet ep : endPoints)
                {
                    if (ep.isNode())
                    {
                        continue;
                    }
                    int b = arc(ep);
                    double pe = pct(ep, b);
                    if (b != a && b != t)
                    {
                        continue;
                    }
                    if (b == t)
                    {
                        pe = 1 - pe;
                    }
                    if (ps <= pe)
                    {
                        addArc(s, d, a, ps, pe);
                    }
                    if (t >= 0 && ps >= pe)
                    {
                        addArc(s, d, t, 1 - ps, 1 - pe);
                    }
                }
            }
        }

        private int node(PointOnNet p) throws LODNetworkException
        {
            int v = io.nodeIndexOf(p.getNodeId());
            if (v < 0)
            {
                throw new LODNetworkException("Node " + p.getNodeId() + " does not exist");
            }
            return v;
        }

        /** The arc a link point lies on: its link id, else the link it is the twin of. */
        private int arc(PointOnNet p) throws LODNetworkException
        {
            int a = io.arc(p.getLinkId());
            if (a < 0)
            {
                a = io.arc(-p.getLinkId());
            }
            if (a < 0)
            {
                throw new LODNetworkException("Link " + p.getLinkId() + " does not exist");
            }
            return a;
        }

        private double pct(PointOnNet p, int a)
        {
            return io.arcIds[a] == p.getLinkId() ? p.getPercentage() : 1 - p.getPercentage();
        }

        /** Arcs of the cheapest path from u to t avoiding the banned nodes and arcs, or null. */
        List<Integer> path(int u, int t, boolean[] bannedNodes, Set<Integer> bannedArcs)
        {
            Tree tree = search(u, false, new int[] {t}, INF, bannedNodes, bannedArcs, heuristic == null ? null : entries(t));
            return tree.dist[t] == INF ? null : tree.arcsTo(t);
        }

        /** Coordinates of the network nodes with an arc into t. */
        private double[][] entries(int t)
        {
            List<double[]> points = new ArrayList<>();
            for (int a : arcsOf(t, true))
            {
                int u = from(a);
                if (u < n)
                {
                    points.add(new double[] {io.nodeX[u], io.nodeY[u]});
                }
            }
            return points.toArray(new double[0][]);
        }

        /**
         * Dijkstra from origin over arcs (against them when backward), until all targets are
         * settled, or the cost exceeds bound (only without estimate). With goal coordinates, each
         * node is keyed by its cost plus the scaled heuristic distance to the nearest goal.
         */
        Tree search(int origin, boolean backward, int[] targets, double bound, boolean[] bannedNodes,
                Set<Integer> bannedArcs, double[][] goals)
        {
            Tree tree = new Tree(this, origin, backward);
            double k = goals == null || goals.length == 0 ? 0 : io.costPerDistance(heuristic);
            boolean[] done = new boolean[nodes];
            boolean[] isTarget = new boolean[nodes];
            int remaining = 0;
            if (targets != null)
            {
                for (int t : targets)
                {
                    if (!isTarget[t])
                    {
                        isTarget[t] = true;
                        remaining++;
                    }
                }
            }
            PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
            tree.dist[origin] = 0;
            queue.add(new double[] {0, origin});
            while (!queue.isEmpty())
            {
                int u = (int) queue.poll()[1];
                if (done[u])
                {
                    continue;
                }
                if (tree.dist[u] > bound)
                {
                    break;
                }
                done[u] = true;
                if (isTarget[u] && --remaining == 0)
                {
                    break;
                }
                for (int a : arcsOf(u, backward))
                {
                    int v = backward ? from(a) : to(a);
                    if ((bannedNodes != null && bannedNodes[v]) || (bannedArcs != null && bannedArcs.contains(a)))
                    {
                        continue;
                    }
                    double d = tree.dist[u] + cost(a);
                    if (d < tree.dist[v])
                    {
                        tree.dist[v] = d;
                        tree.pred[v] = a;
                        queue.add(new double[] {d + (k > 0 && v < n ? k * nearest(v, goals) : 0), v});
                    }
                }
            }
            return tree;
        }

        private double nearest(int v, double[][] goals)
        {
            double min = INF;
            for (double[] g : goals)
            {
                min = Math.min(min, heuristic.distance(io.nodeX[v], io.nodeY[v], g[0], g[1]));
            }
            return min;
        }

        /** The sub-path of a list of arcs from a virtual origin to a virtual destination. */
        LogicalSubPath subPath(List<Integer> arcs)
        {
            List<Integer> links = new ArrayList<>();
            for (int a : arcs)
            {
                if (base(a) >= 0)
                {
                    links.add(a);
                }
            }
            double cost = cost(arcs);
            if (links.isEmpty())
            {
                // start and end at one node
                long node = io.nodeIds[to(arcs.get(0))];
                return new LogicalSubPath(new LogicalPath(new long[] {node}, new long[0], 0), 0, 0, 0, 0, cost);
            }
            long[] nodeIds = new long[links.size() + 1];
            long[] linkIds = new long[links.size()];
            double refCost = 0;
            nodeIds[0] = io.nodeIds[io.arcFrom[base(links.get(0))]];
            for (int i = 0; i < linkIds.length; i++)
            {
                int b = base(links.get(i));
                linkIds[i] = io.arcIds[b];
                nodeIds[i + 1] = io.nodeIds[io.arcTo[b]];
                refCost += io.arcCost[b];
            }
            return new LogicalSubPath(new LogicalPath(nodeIds, linkIds, refCost), 0, p0(links.get(0)),
                    linkIds.length - 1, p1(links.get(links.size() - 1)), cost);
        }
    }
}
