/* Stand-in for the vendor's oracle.spatial.network.lod.ParallelPairwiseShortestPaths: pairwise shortest paths, one task per start group on the AnalysisEngine pool, written for this project. */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Without a running AnalysisEngine the rows are computed on the calling thread. */
public class ParallelPairwiseShortestPaths implements PairwiseShortestPaths
{
    private final DefaultSingleSourceShortestPaths rows;

    public ParallelPairwiseShortestPaths(DefaultSingleSourceShortestPaths rows)
    {
        this.rows = rows;
    }

    public Matrix shortestPaths(PointOnNet[][] startPoints, PointOnNet[][] endPoints, LODNetworkConstraint constraint,
            Object unused, int direction) throws LODNetworkException
    {
        List<LogicalSubPath[]> result = run(startPoints, endPoints, direction, new double[startPoints.length][], true);
        Matrix matrix = new Matrix(startPoints.length, endPoints.length);
        for (int i = 0; i < startPoints.length; i++)
        {
            for (int j = 0; j < endPoints.length; j++)
            {
                matrix.set(i, j, result.get(i)[j]);
            }
        }
        return matrix;
    }

    public double[][] shortestPathCosts(PointOnNet[][] startPoints, PointOnNet[][] endPoints,
            LODNetworkConstraint constraint, Object unused, int direction) throws LODNetworkException
    {
        double[][] costs = new double[startPoints.length][];
        run(startPoints, endPoints, direction, costs, false);
        return costs;
    }

    private List<LogicalSubPath[]> run(PointOnNet[][] startPoints, PointOnNet[][] endPoints, int direction,
            double[][] costs, boolean wantPaths) throws LODNetworkException
    {
        List<Callable<LogicalSubPath[]>> tasks = new ArrayList<>();
        for (int i = 0; i < startPoints.length; i++)
        {
            final int row = i;
            costs[i] = new double[endPoints.length];
            tasks.add(() -> rows.row(startPoints[row], endPoints, direction, costs[row], wantPaths));
        }
        List<LogicalSubPath[]> result = new ArrayList<>();
        ExecutorService pool = AnalysisEngine.getAnalysisEngine().getExecutor();
        try
        {
            if (pool == null)
            {
                for (Callable<LogicalSubPath[]> task : tasks)
                {
                    result.add(task.call());
                }
            }
            else
            {
                for (Future<LogicalSubPath[]> f : pool.invokeAll(tasks))
                {
                    result.add(f.get());
                }
            }
        }
        catch (ExecutionException e)
        {
            throw e.getCause() instanceof LODNetworkException
                    ? (LODNetworkException) e.getCause() : new LODNetworkException(e.getCause());
        }
        catch (LODNetworkException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new LODNetworkException(e);
        }
        catch (Exception e)
        {
            throw new LODNetworkException(e);
        }
        return result;
    }
}
