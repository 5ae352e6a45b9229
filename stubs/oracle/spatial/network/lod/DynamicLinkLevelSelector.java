/* Stand-in for the vendor's oracle.spatial.network.lod.DynamicLinkLevelSelector, written for this project: the stand-in searches every link as one level, so the selector has nothing to select. */
package oracle.spatial.network.lod;

public class DynamicLinkLevelSelector
{
    public DynamicLinkLevelSelector(NetworkAnalyst analyst, int maxLinkLevel, HeuristicCostFunction heuristic,
            double[] costThresholds, int numHighLevelNeighbors, double costMultiplier,
            LODNetworkConstraint constraint)
    {
    }
}
