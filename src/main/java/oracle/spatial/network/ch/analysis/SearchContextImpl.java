/*
 * Holds the mutable state of one search step that constraints read: the network, the search
 * direction, the path reaching the current node and the candidate next node, link and cost, each
 * set through its setter before constraints read it.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;

public class SearchContextImpl implements SearchContext {
    private Network network;
    /**
     * Integer.MIN_VALUE marks an id that has not been set yet; nextCost uses -1 instead.
     */
    private int startNodeId = Integer.MIN_VALUE;
    private int endNodeId = Integer.MIN_VALUE;
    private int nextNodeId = Integer.MIN_VALUE;
    private int nextLinkId = Integer.MIN_VALUE;
    private int nextCost = -1;
    private PathToNode pathToCurrNode;
    private Direction direction;

    public SearchContextImpl() {        
    }

    @Override
    public Network getNetwork() {
        return network;
    }
    
    @Override
    public void setNetwork(Network network) {
        this.network = network;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    public int getCurrNodeId() {
        // The current node is derived from the path rather than stored, so it follows every
        // setPathToCurrNode call and is Integer.MIN_VALUE while no path is set.
        return pathToCurrNode != null ? pathToCurrNode.getId() : Integer.MIN_VALUE;
    }

    @Override
    public int getNextNodeId() {
        return nextNodeId;
    }

    @Override
    public void setNextNodeId(int nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    @Override
    public int getNextLinkId() {
        return nextLinkId;
    }

    @Override
    public void setNextLinkId(int nextLinkId) {
        this.nextLinkId = nextLinkId;
    }

    @Override
    public PathToNode getPathToCurrNode() {
        return pathToCurrNode;
    }

    @Override
    public void setPathToCurrNode(PathToNode pathToCurrNode)
    {
        this.pathToCurrNode = pathToCurrNode;
    }

    @Override
    public void setNextCost(int nextCost)
    {
        this.nextCost = nextCost;
    }
}
