package oracle.spatial.network.ch.rest.models;

/**
 * A network position in a request: a node id, or a link id with a percentage along the link. All
 * fields are boxed so that an absent key stays null; a node id wins over link and percentage.
 */
public class PointOnNet {

    private Long nodeId;
    private Long linkId;
    private Double percentage;

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public Double getPercentage() {
        return percentage;
    }

    public void setPercentage(Double percentage) {
        this.percentage = percentage;
    }
}
