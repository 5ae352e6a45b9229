/* Stand-in for the vendor's oracle.spatial.network.lod.TspOp2: orders TSP stops (nearest neighbour tours refined by 2-opt) and finds the legs, written for this project. */
package oracle.spatial.network.lod;

import java.util.Arrays;

/**
 * The order lists stop indexes; a CLOSED tour of two or more stops repeats its first stop at the
 * end. Fixed starts are stop 0 (CLOSED tours too, as any rotation costs the same), fixed ends
 * the last stop. Legs: paths[i] from stop order[i] to stop order[i + 1].
 */
public class TspOp2
{
    private final DefaultPairwiseCostCalculator costCalculator;
    private final AStar aStar;

    public TspOp2(DefaultPairwiseCostCalculator costCalculator, AStar aStar)
    {
        this.costCalculator = costCalculator;
        this.aStar = aStar;
    }

    TspPath tsp(PointOnNet[][] points, TSP.TourFlag flag) throws LODNetworkException
    {
        if (points.length == 0)
        {
            throw new LODNetworkException("No TSP points");
        }
        int[] order = order(costCalculator.costs(points), flag);
        if (order == null)
        {
            throw new LODNetworkException("No tour found");
        }
        LogicalSubPath[] legs = new LogicalSubPath[order.length - 1];
        for (int i = 0; i < legs.length; i++)
        {
            legs[i] = aStar.shortestPath(points[order[i]], points[order[i + 1]]);
        }
        return new TspPath(order, legs);
    }

    /** The cheapest tour found, or null if every tour has an unreachable leg. */
    static int[] order(double[][] d, TSP.TourFlag flag)
    {
        int n = d.length;
        boolean closed = flag == TSP.TourFlag.CLOSED;
        boolean fixedStart = closed || flag == TSP.TourFlag.OPEN_FIXED_START || flag == TSP.TourFlag.OPEN_FIXED_START_END;
        int end = (flag == TSP.TourFlag.OPEN_FIXED_END || flag == TSP.TourFlag.OPEN_FIXED_START_END) && n > 1 ? n - 1 : -1;
        int[] best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int s = 0; s < (fixedStart ? 1 : n); s++)
        {
            if (s == end)
            {
                continue;
            }
            int[] tour = nearestNeighbour(d, s, end);
            twoOpt(tour, d, fixedStart ? 1 : 0, end >= 0 ? n - 2 : n - 1, closed);
            double c = cost(tour, d, closed);
            if (best == null || c < bestCost)
            {
                best = tour;
                bestCost = c;
            }
        }
        if (bestCost == Double.POSITIVE_INFINITY)
        {
            return null;
        }
        if (closed && n > 1)
        {
            best = Arrays.copyOf(best, n + 1);
            best[n] = best[0];
        }
        return best;
    }

    private static int[] nearestNeighbour(double[][] d, int start, int end)
    {
        int n = d.length;
        boolean[] used = new boolean[n];
        int[] tour = new int[n];
        tour[0] = start;
        used[start] = true;
        if (end >= 0)
        {
            used[end] = true;
            tour[n - 1] = end;
        }
        for (int k = 1; k < (end >= 0 ? n - 1 : n); k++)
        {
            int next = -1;
            for (int j = 0; j < n; j++)
            {
                if (!used[j] && (next < 0 || d[tour[k - 1]][j] < d[tour[k - 1]][next]))
                {
                    next = j;
                }
            }
            tour[k] = next;
            used[next] = true;
        }
        return tour;
    }

    /** Reverses segments within tour[lo..hi] while that lowers the cost (costs may be asymmetric). */
    private static void twoOpt(int[] tour, double[][] d, int lo, int hi, boolean closed)
    {
        double current = cost(tour, d, closed);
        boolean improved = true;
        while (improved)
        {
            improved = false;
            for (int i = lo; i < hi; i++)
            {
                for (int j = i + 1; j <= hi; j++)
                {
                    reverse(tour, i, j);
                    double c = cost(tour, d, closed);
                    if (c < current - 1e-9 * Math.abs(current))
                    {
                        current = c;
                        improved = true;
                    }
                    else
                    {
                        reverse(tour, i, j);
                    }
                }
            }
        }
    }

    private static void reverse(int[] tour, int i, int j)
    {
        for (; i < j; i++, j--)
        {
            int t = tour[i];
            tour[i] = tour[j];
            tour[j] = t;
        }
    }

    private static double cost(int[] tour, double[][] d, boolean closed)
    {
        double c = 0;
        for (int i = 0; i + 1 < tour.length; i++)
        {
            c += d[tour[i]][tour[i + 1]];
        }
        return closed && tour.length > 1 ? c + d[tour[tour.length - 1]][tour[0]] : c;
    }
}
