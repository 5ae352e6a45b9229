/*
 * Contract for objects that answer many-to-many queries as sub-path or cost matrices, using start
 * and end points fixed when they were built.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.SubPath;

interface MTMShortestPathsFinder
{
    public SubPath[][] computeMTMShortestPaths()
        throws NetworkAnalysisException, NetworkAccessException;

    public int[][] computeMTMShortestPathCosts()
        throws NetworkAnalysisException, NetworkAccessException;

}
