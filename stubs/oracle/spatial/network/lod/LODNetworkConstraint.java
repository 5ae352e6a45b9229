/* Stand-in for the vendor's oracle.spatial.network.lod.LODNetworkConstraint, written for this project: the project never builds one (it only passes null), so it has no members. */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint
{
}
