package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.PointOnNet;

/**
 * Finds a network buffer using a DijkstraNetworkBuffer algorithm.
 */
class FlatNetworkBufferFinder 
{
    /**
     * The default is always overwritten by the constructor.
     */
    private int radius = Integer.MAX_VALUE;
    private Direction direction;
    private SearchNodeInfo[] myStartSearchNodeInfo;        
    private NetworkBufferAlgorithm algo;
    private Constraint constraint;

    /**
     * Creates a DijkstraNetworkBuffer algorithm object.
     *
     * @param network The original (internal) network.
     * @param nodeIdMap Node id map.
     * @param linkIdMap Link id map.
     * @param costConverter Cost converter of the primary cost dimension.
     * @param startPoints Start points.
     * @param radius Maximum cost in the primary cost dimension, in internal cost metric.
     * @param constraint Constraint; may be null.
     * @param direction Search direction.
     */
    public FlatNetworkBufferFinder( 
        Network network, InternalExternalIdMap nodeIdMap, 
        InternalExternalIdMap linkIdMap, InternalExternalCostConverter costConverter,
        PointOnNet[] startPoints, int radius, Constraint constraint, Direction direction
    ) {
        this.direction = direction;
        this.radius = radius;
        // Start search nodes are built once here for this direction, so a finder is tied to one
        // point set and one direction.
        myStartSearchNodeInfo = AnalysisUtility.addPointsToOriginalNetwork(
            startPoints, network, direction 
        );
        // The algorithm receives the id maps and the primary cost converter together with the
        // network.
        algo = new DijkstraNetworkBuffer( network, nodeIdMap, linkIdMap, costConverter );
        this.constraint = constraint;
    }

    /**
     * Computes a network buffer, the portion of the network within the radius of the
     * start points.
     * 
     * @return The network buffer.
     * @throws NetworkAnalysisException If a problem occurred in the algorithm.
     * @throws NetworkAccessException If a problem trying to access the data layer occurred.
     */
    public NetworkBuffer computeNetworkBuffer() 
    throws NetworkAnalysisException, NetworkAccessException 
    {
        // Each call runs the algorithm again with the inputs fixed at construction.
        return algo.networkBuffer( myStartSearchNodeInfo, radius, constraint, direction );
    }
}
