/*
 * Loads a network from the files that share one directory path and base name: its info, CsrNetwork
 * structure with integer link costs, node and link id maps, and a cost scale. The constructor does
 * all of this loading, and each query afterwards reads these fields. A query maps the caller's
 * points to internal ids and builds a fresh DijkstraShortestPathFinder over the loaded network. It
 * runs that finder and, for a full path, maps the ids and the cost back to external form.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.util.Logger;

public class DijkstraNetworkAnalyst
{
    private static Logger logger = Logger.getLogger( DijkstraNetworkAnalyst.class.getName() );

    private NetworkInfo networkInfo;
    private Network network;
    private InternalExternalIdMap nodeIdMap;
    private InternalExternalIdMap linkIdMap;
    private InternalExternalCostConverter costConverter;
    /**
     * Passed unchanged to every DijkstraShortestPathFinder the queries build, where it selects the
     * original-network or dual-network initialisation.
     */
    private boolean useDualNetwork;

	public DijkstraNetworkAnalyst( final String filePath, final String baseName,
                                 final double costScale, final boolean useDualNetwork )
			throws NetworkAccessException
	{
		this.networkInfo = IOUtility.readNetworkInfo( filePath, baseName );

        final CsrNetworkStructure structure =
            IOUtility.readOriginalNetworkStructure( filePath, baseName );
        // Link costs are held as integers; the converter made at 47 turns an internal path cost
        // back into external units, but only when a full SubPath is returned.
        final int[] linkCosts = IOUtility.readLinkCost( filePath, baseName );
        this.network = new CsrNetwork( structure, null, linkCosts );

        // The timer spans only the two id map reads, not the info, structure and cost reads above.
        final long t = System.currentTimeMillis();
		this.nodeIdMap = IOUtility.readNodeIdMap( filePath, baseName );
		this.linkIdMap = IOUtility.readLinkIdMap( filePath, baseName );
        logger.info( "Time to load id maps: " + ((System.currentTimeMillis()-t)/1000.0) + "s" );

        this.costConverter = new ScalingCostConverter( costScale );
        this.useDualNetwork = useDualNetwork;
	}

    /**
     * Each call builds its own finder, so calls share only the fields the constructor set, and the
     * search range passed is Integer.MAX_VALUE. The last argument to the result conversion is true
     * exactly when the network is undirected.
     */
    public SubPath shortestPath( final PointOnNet[] sources, final PointOnNet[] targets,
                                 final Direction direction )
        throws NetworkAccessException, NetworkAnalysisException
    {
        final oracle.spatial.network.ch.model.PointOnNet[] internalSources =
            AnalysisUtility.externalToInternalPointOnNet( sources, nodeIdMap, linkIdMap );
        final oracle.spatial.network.ch.model.PointOnNet[] internalTargets =
            AnalysisUtility.externalToInternalPointOnNet( targets, nodeIdMap, linkIdMap );

        final DijkstraShortestPathFinder spFinder =
            new DijkstraShortestPathFinder( network, null, internalSources, internalTargets, direction,
                                            Integer.MAX_VALUE, useDualNetwork );
        final oracle.spatial.network.ch.model.SubPath internalSubPath =
            spFinder.computeShortestPath();
        return AnalysisUtility.internalToExternalSubPath( internalSubPath, nodeIdMap, linkIdMap,
                                                          costConverter, !network.isDirected() );
    }

	/**
	 * Runs the same search as shortestPath, but returns the cost as the finder computes it, in
	 * internal integer units with no pass through costConverter. To compare it with a SubPath
	 * cost, convert it with the same scale.
	 */
	public int shortestPathCost( final PointOnNet[] sources, final PointOnNet[] targets,
                                 final Direction direction )
        throws NetworkAccessException, NetworkAnalysisException
    {
        final oracle.spatial.network.ch.model.PointOnNet[] internalSources =
            AnalysisUtility.externalToInternalPointOnNet( sources, nodeIdMap, linkIdMap );
        final oracle.spatial.network.ch.model.PointOnNet[] internalTargets =
            AnalysisUtility.externalToInternalPointOnNet( targets, nodeIdMap, linkIdMap );

        final DijkstraShortestPathFinder spFinder =
            new DijkstraShortestPathFinder( network, null, internalSources, internalTargets, direction,
                                            Integer.MAX_VALUE, useDualNetwork );
        return spFinder.computeShortestPathCost();
    }

    public SpatialSubPath spatialShortestPath( final PointOnNet[] sources,
                                               final PointOnNet[] targets,
                                               final Direction direction )
        throws NetworkAccessException, NetworkAnalysisException
    {
        return null;
    }
}
