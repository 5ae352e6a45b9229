/*
 * Carries one network analysis request: the name chName, an optional cost index, a list of
 * constraints, and one nullable slot for each analysis kind (shortest path, multi-stop path, cost
 * matrix, TSP, alternative paths, secondary cost, within-cost polygon). NetworkAnalysisResponse
 * has a matching result slot for each kind. The class only stores values and checks none of them.
 * A reader of a request must test each slot for null to find the analyses that were asked for.
 */
package oracle.spatial.network.ch.rest.models;

import java.util.List;

import oracle.spatial.network.ch.rest.models.constraint.Constraint;
import oracle.spatial.network.ch.rest.models.costmatrix.CostMatrixRequest;
import oracle.spatial.network.ch.rest.models.secondarycost.SecondaryCostRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.AlternativePathsRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.MultiStopShortestPathRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathRequest;
import oracle.spatial.network.ch.rest.models.tsp.TspRequest;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonRequest;

public class NetworkAnalysisRequest
{
    private String                    chName;
    /**
     * Boxed, so an unset index stays null instead of becoming 0.
     * NetworkAnalysisResponse.setUnitFromMetadata reads an index below 1 as the primary cost, and
     * 1 or more as a one-based position among the secondary cost units.
     */
    private Integer                   costIndex;
    /**
     * A list despite the singular name, and the accessors keep that singular name too.
     */
    private List<Constraint>          constraint;
    /**
     * Nothing here limits how many of these analysis slots are set at once.
     */
    private ShortestPathRequest       shortestPathRequest;
    private MultiStopShortestPathRequest multiStopShortestPathRequest;
    private CostMatrixRequest         costMatrixRequest;
    private TspRequest                tspRequest;
    private AlternativePathsRequest   alternativePathsRequest;
    private SecondaryCostRequest      secondaryCostRequest;
    private WithinCostPolygonRequest  withinCostPolygonRequest;

    /**
     * Returns the stored list reference itself, so changes the caller makes to it show up in this
     * request.
     */
    public List<Constraint> getConstraint()
    {
        return constraint;
    }


    public void setConstraint(List<Constraint> constraint)
    {
        this.constraint = constraint;
    }


    public ShortestPathRequest getShortestPathRequest()
    {
        return shortestPathRequest;
    }

    public void setShortestPathRequest(ShortestPathRequest shortestPathRequest)
    {
        this.shortestPathRequest = shortestPathRequest;
    }

    public MultiStopShortestPathRequest getMultiStopShortestPathRequest() {
        return multiStopShortestPathRequest;
    }

    public void setMultiStopShortestPathRequest(MultiStopShortestPathRequest multiStopShortestPathRequest) {
        this.multiStopShortestPathRequest = multiStopShortestPathRequest;
    }

    public CostMatrixRequest getCostMatrixRequest()
    {
        return costMatrixRequest;
    }

    public void setCostMatrixRequest(CostMatrixRequest costMatrixRequest)
    {
        this.costMatrixRequest = costMatrixRequest;
    }

    public TspRequest getTspRequest()
    {
        return tspRequest;
    }

    public void setTspRequest(TspRequest tspRequest)
    {
        this.tspRequest = tspRequest;
    }

    public AlternativePathsRequest getAlternativePathsRequest() {
        return alternativePathsRequest;
    }

    public void setAlternativePathsRequest(AlternativePathsRequest alternativePathsRequest) {
        this.alternativePathsRequest = alternativePathsRequest;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public Integer getCostIndex() {
        return costIndex;
    }

    public void setCostIndex(Integer costIndex) {
        this.costIndex = costIndex;
    }

    public SecondaryCostRequest getSecondaryCostRequest() {
        return secondaryCostRequest;
    }

    public void setSecondaryCostRequest(SecondaryCostRequest secondaryCostRequest) {
        this.secondaryCostRequest = secondaryCostRequest;
    }

    public WithinCostPolygonRequest getWithinCostPolygonRequest() {
        return withinCostPolygonRequest;
    }

    public void setWithinCostPolygonRequest(WithinCostPolygonRequest withinCostPolygonRequest) {
        this.withinCostPolygonRequest = withinCostPolygonRequest;
    }
}
