/*
 * Carries the outcome of one network analysis: one nullable result slot per analysis kind,
 * matching NetworkAnalysisRequest, plus error text and the unit in which costs are given. The unit
 * can be set directly or copied from Metadata. By default it is the primary cost unit; a one-based
 * cost index selects a secondary cost unit instead.
 */
package oracle.spatial.network.ch.rest.models;

import oracle.spatial.network.ch.rest.models.costmatrix.CostMatrixResponse;
import oracle.spatial.network.ch.rest.models.secondarycost.SecondaryCostResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.AlternativePathsResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.MultiStopShortestPathResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathResponse;
import oracle.spatial.network.ch.rest.models.tsp.TspResponse;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonResponse;

public class NetworkAnalysisResponse
{
    private ShortestPathResponse      shortestPathResponse;
    private MultiStopShortestPathResponse multiStopShortestPathResponse;
    private CostMatrixResponse        costMatrixResponse;
    private TspResponse               tspResponse;
    private AlternativePathsResponse  alternativePathsResponse;
    private SecondaryCostResponse     secondaryCostResponse;
    private WithinCostPolygonResponse withinCostPolygonResponse;
    /**
     * Error text, kept alongside the result slots rather than replacing them.
     */
    private String error;
    /**
     * Unit of the reported costs, filled by setUnit or one of the setUnitFromMetadata forms.
     */
    private String unit;

    public ShortestPathResponse getShortestPathResponse()
    {
        return shortestPathResponse;
    }

    public void setShortestPathResponse(ShortestPathResponse shortestPathResponse)
    {
        this.shortestPathResponse = shortestPathResponse;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    /**
     * Always takes the primary unit, just as the two-argument form does for any cost index below
     * 1.
     */
    public void setUnitFromMetadata(Metadata metadata) { this.unit = metadata.getUnit();}

    public void setUnitFromMetadata(Metadata metadata, int costIndex)
    {
        this.unit = metadata.getUnit();
        if (costIndex >= 1 && (--costIndex < metadata.getSecondaryCostUnits().length))
            this.unit = metadata.getSecondaryCostUnits()[costIndex];
    }

    public MultiStopShortestPathResponse getMultiStopShortestPathResponse() {
        return multiStopShortestPathResponse;
    }

    public void setMultiStopShortestPathResponse(MultiStopShortestPathResponse multiStopShortestPathResponse) {
        this.multiStopShortestPathResponse = multiStopShortestPathResponse;
    }

    public CostMatrixResponse getCostMatrixResponse()
    {
        return costMatrixResponse;
    }

    public void setCostMatrixResponse(CostMatrixResponse costMatrixResponse)
    {
        this.costMatrixResponse = costMatrixResponse;
    }

    public TspResponse getTspResponse()
    {
        return tspResponse;
    }

    public void setTspResponse(TspResponse tspResponse)
    {
        this.tspResponse = tspResponse;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public AlternativePathsResponse getAlternativePathsResponse() {
        return alternativePathsResponse;
    }

    public void setAlternativePathsResponse(AlternativePathsResponse alternativePathsResponse) {
        this.alternativePathsResponse = alternativePathsResponse;
    }

    public SecondaryCostResponse getSecondaryCostResponse() {
        return secondaryCostResponse;
    }

    public void setSecondaryCostResponse(SecondaryCostResponse secondaryCostResponse) {
        this.secondaryCostResponse = secondaryCostResponse;
    }

    public WithinCostPolygonResponse getWithinCostPolygonResponse() {
        return withinCostPolygonResponse;
    }

    public void setWithinCostPolygonResponse(WithinCostPolygonResponse withinCostPolygonResponse) {
        this.withinCostPolygonResponse = withinCostPolygonResponse;
    }
}
