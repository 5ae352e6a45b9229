/*
 * Stand-in for the vendor's router engine network, written for this project. Locating geocoded
 * addresses on the network through the router's database is not available here.
 */
package oracle.spatial.router.engine;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.network.lod.PointOnNet;

public class Network {

    public static PointOnNet[][] computeLoci(ArrayList<GeocoderAddress> addresses, char side,
            Connection conn, String networkName) {
        throw new UnsupportedOperationException("Router engine is not available");
    }
}
