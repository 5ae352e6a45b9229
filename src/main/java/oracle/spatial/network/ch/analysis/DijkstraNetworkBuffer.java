/*
 * Builds a network buffer with a NetworkBufferDijkstra. The search is seeded from the sources,
 * then each node it yields is logged and expanded until it yields none, and the buffer the search
 * object gathered is returned. The network, both id maps and the cost converter are held here and
 * handed to a new search object on each call.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.util.Logger;

class DijkstraNetworkBuffer implements NetworkBufferAlgorithm
{
	private static final Logger logger =
			Logger.getLogger( DijkstraNetworkBuffer.class.getName() );

    protected Network network;
    protected InternalExternalIdMap nodeIdMap;
    protected InternalExternalIdMap linkIdMap;
    protected InternalExternalCostConverter costConverter;

    public DijkstraNetworkBuffer( final Network network,
                                  final InternalExternalIdMap nodeIdMap,
                                  final InternalExternalIdMap linkIdMap,
                                  final InternalExternalCostConverter costConverter )
	{
		this.network = network;
        this.nodeIdMap = nodeIdMap;
        this.linkIdMap = linkIdMap;
        this.costConverter = costConverter;
	}

    @Override
    public NetworkBuffer networkBuffer( final SearchNodeInfo[] sources, final int cost,
                                        final Constraint constraint, final Direction direction )
            throws NetworkAnalysisException, NetworkAccessException
    {
            // A new search object per call keeps calls independent; the sources go both to this
            // constructor and to initSingleSearch below.
            final NetworkBufferDijkstra dijkstra =
                new NetworkBufferDijkstra( this.network, direction, sources, cost, constraint,
                                           nodeIdMap, linkIdMap, costConverter );

            try
            {
                // Seeds the search, and it has to run before the first getNextNodeToExpand call.
                dijkstra.initSingleSearch( sources );

                PathToNode pn = null;
                int nCount = 0;
                int lastExpandedNode = Integer.MIN_VALUE;
                // The loop ends when getNextNodeToExpand returns null; nCount only feeds the debug
                // log.
                while( (pn = dijkstra.getNextNodeToExpand()) != null )
                {
                    ++nCount;
                    dijkstra.logExpandedNode( pn.getId(), direction );
                    dijkstra.expandForNetworkBufferNodes( pn );
                }

                logger.debug( "Number of expansions: " + nCount );
                return dijkstra.getNetworkBuffer();
            }
            catch( final NetworkAccessException e )
            {
                // Access failures, and at 157 any other Throwable including Errors, are printed
                // and rethrown wrapped in NetworkAnalysisException, so callers see one exception
                // type from the search.
                e.printStackTrace();
                throw new NetworkAnalysisException( e );
            }
            catch( final Throwable e )
            {
                e.printStackTrace();
                throw new NetworkAnalysisException( e );
            }
    }

}
