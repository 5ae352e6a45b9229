/* Stand-in for the vendor's oracle.spatial.network.lod.GeodeticCostFunction: great-circle distance between lon/lat node coordinates for the A* estimate, written for this project. */
package oracle.spatial.network.lod;

/**
 * The user data category and coordinate indexes are accepted for the callers' sake; the
 * stand-in takes node coordinates from the node geometry column instead of user data.
 */
public class GeodeticCostFunction implements HeuristicCostFunction
{
    private static final double EARTH_RADIUS = 6371200.0;

    public GeodeticCostFunction(int userDataCategory, int xCoordIndex, int yCoordIndex)
    {
    }

    public GeodeticCostFunction(int userDataCategory, int xCoordIndex, int yCoordIndex, int zCoordIndex)
    {
    }

    /** Nothing to record: the search reads the point's link end coordinates from the network. */
    public void setUserData(PointOnNet point, NetworkExplorer explorer)
    {
    }

    /** Haversine distance in metres between (lon, lat) pairs in degrees. */
    public double distance(double x1, double y1, double x2, double y2)
    {
        double lat1 = Math.toRadians(y1);
        double lat2 = Math.toRadians(y2);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(x2 - x1) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
