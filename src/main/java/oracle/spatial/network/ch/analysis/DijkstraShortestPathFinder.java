/*
 * Chooses a search engine and a ShortestPathFinder strategy once, at construction, then forwards
 * both queries to that strategy. The constrained constructor pairs a ConstrainedDijkstra with
 * ShortestPathFinderOriginal on the original network. The plain constructor uses a Dijkstra on the
 * original network. The flag constructor uses the same plain setup when its flag is false; when it
 * is true, it runs a Dijkstra over the dual network under ShortestPathFinderDual. Every engine
 * gets maxSearchRange, Integer.MAX_VALUE for two other int arguments, and 10 *
 * DEFAULT_EXPECTED_PATH_DEPTH as its last argument.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;

class DijkstraShortestPathFinder
{
    /**
     * Static and not final; multiplied by 10 it gives 10000, the last argument passed to every
     * search engine built below.
     */
    private static int DEFAULT_EXPECTED_PATH_DEPTH = 1000;

    /**
     * Assigned once by whichever init method the constructor runs; both compute methods just
     * delegate to it.
     */
    private ShortestPathFinder finder;

    public DijkstraShortestPathFinder( final Network network, final PointOnNet[] sources,
                                       final PointOnNet[] targets, final Constraint constraint,
                                       final Direction direction, final int maxSearchRange )
    {
        initWithOriginalNetwork( network, sources, targets, constraint, direction,
                                 maxSearchRange );
    }

	public DijkstraShortestPathFinder( final Network network, final PointOnNet[] sources,
                                       final PointOnNet[] targets, final Direction direction,
                                       final int maxSearchRange )
	{
        initWithOriginalNetwork( network, sources, targets, direction, maxSearchRange );
	}

    /**
     * With useDualNetwork false, dualNetwork is ignored and this behaves like the plain
     * constructor. With true, the search runs on dualNetwork instead.
     */
    public DijkstraShortestPathFinder( final Network originalNetwork, final Network dualNetwork,
                                       final PointOnNet[] sources, final PointOnNet[] targets,
                                       final Direction direction, final int maxSearchRange,
                                       final boolean useDualNetwork )
            throws NetworkAccessException
    {
        if( !useDualNetwork )
            initWithOriginalNetwork( originalNetwork, sources, targets, direction, maxSearchRange );
        else
            initWithDualNetwork( originalNetwork, dualNetwork, sources, targets, direction,
                                 maxSearchRange );
    }

    /**
     * This is the only path that takes a constraint. It goes to a ConstrainedDijkstra on the
     * original network, with maxSearchRange as the range and Integer.MAX_VALUE for the two other
     * int arguments.
     */
    private void initWithOriginalNetwork( final Network network, final PointOnNet[] sources,
                                          final PointOnNet[] targets, final Constraint constraint,
                                          final Direction direction, final int maxSearchRange )
    {
        final ConstrainedDijkstra dijkstra =
            new ConstrainedDijkstra( network, null, direction, Integer.MAX_VALUE, maxSearchRange,
                                     Integer.MAX_VALUE, 10 * DEFAULT_EXPECTED_PATH_DEPTH,
                                     constraint );
        this.finder =
            new ShortestPathFinderOriginal( network, sources, targets, direction, dijkstra );
    }

	private void initWithOriginalNetwork( final Network network, final PointOnNet[] sources,
                                          final PointOnNet[] targets, final Direction direction,
                                          final int maxSearchRange )
	{
        final Dijkstra dijkstra =
            new Dijkstra( network, null, direction, Integer.MAX_VALUE, maxSearchRange,
                          Integer.MAX_VALUE, 10 * DEFAULT_EXPECTED_PATH_DEPTH );
        this.finder =
            new ShortestPathFinderOriginal( network, sources, targets, direction, dijkstra );
	}

    /**
     * The engine expands dualNetwork, while ShortestPathFinderDual receives both networks along
     * with the sources and targets.
     */
    private void initWithDualNetwork( final Network originalNetwork, final Network dualNetwork,
                                      final PointOnNet[] sources, final PointOnNet[] targets,
                                      final Direction direction, final int maxSearchRange )
    {
        final Dijkstra dijkstra =
            new Dijkstra( dualNetwork, null, direction, Integer.MAX_VALUE, maxSearchRange,
                          Integer.MAX_VALUE, 10 * DEFAULT_EXPECTED_PATH_DEPTH );
        this.finder = new ShortestPathFinderDual( originalNetwork, dualNetwork, sources, targets,
                                                  direction, dijkstra );
    }

    public SubPath computeShortestPath() throws NetworkAnalysisException
    {
        return this.finder.computeShortestPath();
    }

    /**
     * Returns the cost in the network's internal integer units; no conversion happens on this
     * path.
     */
    public int computeShortestPathCost() throws NetworkAnalysisException
    {
        return this.finder.computeShortestPathCost();
    }
}
