/*
 * Immutable record of a search endpoint: a node id with an initial cost, a preceding link id and
 * cost, and a float percentage.
 */
package oracle.spatial.network.ch.analysis;

public class SearchNodeInfo {
    private int nodeId;
    private int initialCost;
    private int prevLinkId;
    private int prevLinkCost;
    private float percentage;

    public SearchNodeInfo(int nodeId, int initialCost, int prevLinkId, int prevLinkCost, float percentage) {
        this.nodeId = nodeId;
        this.initialCost = initialCost;
        this.prevLinkId = prevLinkId;
        this.prevLinkCost = prevLinkCost;
        this.percentage = percentage;
    }

    /**
     * A bare node has zero cost, no preceding link (Integer.MIN_VALUE) and zero percentage, which
     * is exactly what isNode recognizes.
     */
    public SearchNodeInfo(int nodeId) {
        this.nodeId = nodeId;
        initialCost = 0;
        prevLinkId = Integer.MIN_VALUE;
        prevLinkCost = Integer.MIN_VALUE;
        percentage = 0.0f;
    }

    public int getNodeId() {
        return nodeId;
    }

    public int getInitialCost() {
        return initialCost;
    }

    public int getPrevLinkId() {
        return prevLinkId;
    }

    public int getPrevLinkCost() {
        return prevLinkCost;
    }

    public float getPercentage() {
        return percentage;
    }

    public boolean isNode() {
        // Both conditions must hold, so a record built with a real link id or a non-zero cost is
        // never a bare node.
        return prevLinkId == Integer.MIN_VALUE && initialCost == 0;
    }
}
