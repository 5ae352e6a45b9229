/* Stand-in for the vendor's oracle.spatial.network.lod.NodeCostCalculator, written for this project: the stand-in has no node costs, so calculators have no members. */
package oracle.spatial.network.lod;

public interface NodeCostCalculator
{
}
