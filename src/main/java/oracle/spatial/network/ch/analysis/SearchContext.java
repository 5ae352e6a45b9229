package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;

/**
 * State of one search step given to constraints: the node being expanded, the path to it, and the
 * candidate next node and the link leading to it.
 */
public interface SearchContext {
    /**
     * The network on which a graph search is conducted.
     * @return The network object under consideration.
     */
    public Network getNetwork();
    public void setNetwork(Network network);
    public int getCurrNodeId();
    public int getNextNodeId();
    public int getNextLinkId();
    public PathToNode getPathToCurrNode();
    /**
     * Obtain the direction in which the search is being performed.
     * @return The direction of search.
     */
    public Direction getDirection();
    public void setPathToCurrNode(PathToNode pathToCurrNode);

    public void setNextLinkId(int i);
    public void setNextNodeId(int i);
    public void setNextCost(int i);
    
}
