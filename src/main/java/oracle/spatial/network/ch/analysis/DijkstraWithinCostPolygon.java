/*
 * Builds a polygon around the nodes a cost-limited search reaches. A WithinCostDijkstra runs from
 * the sources, and the expanded node ids are collected, with boundaryOnly deciding which of them
 * are kept. The point geometry of each kept node is read. These points go to the concave hull
 * generator together with the first source's geometry as the central point.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.util.Logger;

class DijkstraWithinCostPolygon implements WithinCostPolygonAlgorithm
{
	private static final Logger logger =
		Logger.getLogger( DijkstraWithinCostPolygon.class.getName() );

	protected Network network;
	protected GeometryReader nodeGeometryReader;
	protected ConcaveHullGenerator concaveHullGenerator;
	/**
	 * With true, a node is kept only when expandForWithinCostNodes returns true for it; with
	 * false, every expanded node is kept, and expansion runs either way.
	 */
	protected boolean boundaryOnly = false;
    public InternalExternalIdMap nodeIdMap;

	public DijkstraWithinCostPolygon( final Network network,
                                      final GeometryReader nodeGeometryReader,
	                                  final ConcaveHullGenerator concaveHullGenerator,
	                                  final boolean boundaryOnly )
	{
		this.network = network;
		this.nodeGeometryReader = nodeGeometryReader;
		this.concaveHullGenerator = concaveHullGenerator;
		this.boundaryOnly = boundaryOnly;
	}

	/**
	 * Get internal IDs of nodes found within the given cost.
     * @param sources source nodes.
	 * @param cost maximum allowable cost.
     * @param direction direction.
     */
	protected int[] withinCostNodes( final SearchNodeInfo[] sources, final int cost,
                                     final Direction direction )
            throws NetworkAnalysisException
	{
        // Timed for the info log at 328; withinCostPolygon times the same call again for its own
        // debug log.
        final long t = System.currentTimeMillis();

		final WithinCostDijkstra dijkstra =
            new WithinCostDijkstra( network, direction, cost, null );

		final IntArrayList withinCostNodesList = new IntArrayList();
        try
		{
			dijkstra.initSingleSearch( sources );

			PathToNode pn = null;
            int expansionCount = 0;
            int lastExpandedNode = Integer.MIN_VALUE;
			while( ( pn = dijkstra.getNextNodeToExpand() ) != null )
			{
                ++expansionCount;
                final int internalId = pn.getId();
                dijkstra.logExpandedNode( internalId, direction );
                // The expansion must stay in this condition, ahead of the boundaryOnly test,
                // because it has to run for every node. For example, with boundaryOnly false, a
                // node whose call returns false is still expanded and then added at 320.
                if( dijkstra.expandForWithinCostNodes( pn, cost ) )
                {
                    withinCostNodesList.add( internalId );
                }
                else if( !boundaryOnly )
                {
                    withinCostNodesList.add( internalId );
                }
			}

            logger.info( "Number of expansions: " + expansionCount );

            // Ids appear in the order the search expanded them.
            final int[] result = withinCostNodesList.toArray();

            logger.info( "Time to find within cost nodes: " + (System.currentTimeMillis()-t) + "ms" );

            return result;
		}
		catch( final NetworkAccessException e )
		{
			// Access failures, and at 339 any other Throwable, are printed and rethrown wrapped in
			// NetworkAnalysisException.
			e.printStackTrace();
			throw new NetworkAnalysisException( e );
		}
		catch( final Throwable e )
		{
			e.printStackTrace();
			throw new NetworkAnalysisException( e );
		}
	}

	@Override
	public JGeometry withinCostPolygon( final SearchNodeInfo[] sources, final int cost,
                                        final double distThreshold,
                                        final Direction direction )
            throws NetworkAnalysisException
	{
        // t first times the node search, then is reset at 359 so the second log covers only the
        // hull; the geometry reads in between fall in neither.
        long t = System.currentTimeMillis();
		final int[] withinCostNodes = withinCostNodes( sources, cost, direction );
        logger.debug( "Time to find within cost nodes: " +
                      (System.currentTimeMillis() - t) );
        try
		{
            // Only the first source serves as the hull's central point. If sources is empty and
            // the search above still returned, the index error here is wrapped by the catch below.
            final JGeometry centralPoint = nodeGeometryReader.readGeometry( sources[ 0 ].getNodeId() );

            final JGeometry[] withinCostNodeGeometries = nodeGeometryReader.readGeometries( withinCostNodes );
            t = System.currentTimeMillis();
            final JGeometry concaveHull =
                concaveHullGenerator.concaveHull( withinCostNodeGeometries, centralPoint,
                                                  false );
            logger.debug( "Time to compute concaveHull: " +
                          (System.currentTimeMillis() - t) );
            return concaveHull;
		}
		catch( final Exception e )
		{
			// Any exception from the geometry reads or the hull, checked or runtime, reaches
			// callers as NetworkAnalysisException.
			throw new NetworkAnalysisException( e );
		}
	}
}
