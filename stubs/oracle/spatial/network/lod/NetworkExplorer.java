/* Stand-in for the vendor's oracle.spatial.network.lod.NetworkExplorer: gives the searches access to a network's IO, written for this project. */
package oracle.spatial.network.lod;

public class NetworkExplorer
{
    private final NetworkIO io;

    public NetworkExplorer(NetworkIO io)
    {
        this.io = io;
    }

    public NetworkIO getNetworkIO()
    {
        return io;
    }
}
