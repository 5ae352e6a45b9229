/* Stand-in for the vendor's oracle.spatial.network.lod.LinkCostCalculator, written for this project: the stand-in reads link costs from the network's cost column only, so calculators have no members. */
package oracle.spatial.network.lod;

public interface LinkCostCalculator
{
}
