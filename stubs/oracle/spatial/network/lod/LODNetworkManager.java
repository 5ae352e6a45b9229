/* Stand-in for the vendor's oracle.spatial.network.lod.LODNetworkManager: hands out one NetworkIO per data source and network, written for this project. */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import oracle.spatial.network.ds.DbDataSource;

public class LODNetworkManager
{
    private static final Map<DbDataSource, Map<String, NetworkIO>> cache = new IdentityHashMap<>();

    private LODNetworkManager()
    {
    }

    /**
     * The network, read into memory on the first call for this data source and name. The full
     * name and the last argument are not used.
     */
    public static synchronized NetworkIO getCachedNetworkIO(DbDataSource dataSource, String networkName,
            String fullNetworkName, Object unused) throws LODNetworkException
    {
        Map<String, NetworkIO> ios = cache.computeIfAbsent(dataSource, ds -> new HashMap<>());
        NetworkIO io = ios.get(networkName);
        if (io == null)
        {
            io = new NetworkIO(dataSource, networkName);
            ios.put(networkName, io);
        }
        return io;
    }

    public static NetworkAnalyst getNetworkAnalyst(NetworkIO io) throws LODNetworkException
    {
        return new NetworkAnalyst(new NetworkExplorer(io));
    }
}
