package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.NetworkAnalyst;

/**
 * Optimize an initial TSP.
 * 
 */
public interface TspOptimizer
{
    /**
     * Rearrange destinations to optimize the tour given the distance matrix.
     * @param distanceMatrix a two dimensional array of all-to-all cost values
     * @param tourFlag should return a circuit or open-loop tour
     * @return an int array containing optimized indexes
     */
    public int[] optimize(double[][] distanceMatrix, NetworkAnalyst.TspTourFlag tourFlag) throws NetworkAccessException, NetworkAnalysisException;
}
