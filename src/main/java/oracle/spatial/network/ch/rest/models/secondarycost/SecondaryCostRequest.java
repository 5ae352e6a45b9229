package oracle.spatial.network.ch.rest.models.secondarycost;

import java.util.List;

/**
 * Request body for the secondary costs of a path, given as a shortest path response gives it:
 * the links and nodes of the path, the start and end link indexes with their percentages, and
 * the primary cost.
 */
public class SecondaryCostRequest {

    private Double cost;
    private List<Long> nodeIds;
    private List<Long> linkIds;
    private Integer startIndex;
    private Double startPercentage;
    private Integer endIndex;
    private Double endPercentage;

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public List<Long> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<Long> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public List<Long> getLinkIds() {
        return linkIds;
    }

    public void setLinkIds(List<Long> linkIds) {
        this.linkIds = linkIds;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Double getStartPercentage() {
        return startPercentage;
    }

    public void setStartPercentage(Double startPercentage) {
        this.startPercentage = startPercentage;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Double getEndPercentage() {
        return endPercentage;
    }

    public void setEndPercentage(Double endPercentage) {
        this.endPercentage = endPercentage;
    }
}
