package oracle.spatial.network.ch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.engine.Configuration;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathResponse;
import oracle.spatial.network.ch.rest.resources.Analysis;
import oracle.spatial.network.ch.rest.utls.GeocoderHelper;
import oracle.spatial.network.ch.rest.utls.Util;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Locations of /analysis requests (coordinates, street addresses, points on the network) give the
 * paths of the matching node or link points. The engine is set up as CHServletContextListener does;
 * the shipped config.xml points geocoderUrl at the sample network's street reference data.
 */
public class GeocoderLocationTest {

    private static final String CTX = "src/main/webapp/";

    // just south of the midpoint of link 102 (right of its direction): 102@0.5
    private static final String SOUTH_OF_102 = "{\"geoLocation\":{\"longitude\":-73.98246,\"latitude\":40.7499}}";
    // just west of the midpoint of link 113 (left of its direction): the twin -113@0.5
    private static final String WEST_OF_113 = "{\"geoLocation\":{\"longitude\":-73.98559,\"latitude\":40.75618}}";

    @BeforeClass
    public static void startEngine() {
        new AnalysisEngine(new Configuration(CTX), CTX);
    }

    private static NetworkAnalysisResponse analysis(String request) throws Exception {
        return Analysis.analysis("{\"chName\":\"sample\"," + request + "}");
    }

    private static ShortestPathResponse samePath(String locations, String points) throws Exception {
        NetworkAnalysisResponse byLocation = analysis(locations);
        assertEquals(Util.networkAnalysisResponseToJson(analysis(points)),
                Util.networkAnalysisResponseToJson(byLocation));
        return byLocation.getShortestPathResponse();
    }

    @Test
    public void coordinatesGiveThePathOfTheNearestLinkPoints() throws Exception {
        ShortestPathResponse path = samePath(
                "\"shortestPathRequest\":{\"startLocation\":" + SOUTH_OF_102 + ",\"endLocation\":" + WEST_OF_113 + "}",
                "\"shortestPathRequest\":{\"startPoint\":{\"linkId\":102,\"percentage\":0.5},"
                        + "\"endPoint\":{\"linkId\":-113,\"percentage\":0.5}}");
        assertEquals(Arrays.asList(102L, 114L, 115L, -108L, -113L), path.getLinkIds());
        // 181.2 + 458.7 + 426.6 + 373.3 + 250.75
        assertEquals(1690.6, path.getCost(), 0.06);
    }

    @Test
    public void streetAddressesGiveThePathOfTheStreetsLinkMidpoints() throws Exception {
        ShortestPathResponse path = samePath(
                "\"shortestPathRequest\":{\"startLocation\":{\"streetAddress\":\"Main Street, New York\"},"
                        + "\"endLocation\":{\"streetAddress\":\"Broad Street, New York\"}}",
                "\"shortestPathRequest\":{\"startPoint\":{\"linkId\":101,\"percentage\":0.5},"
                        + "\"endPoint\":{\"linkId\":107,\"percentage\":0.5}}");
        // back over -101 to node 1, then First Avenue up to Broad Street
        assertEquals(Arrays.asList(101L, -101L, 110L, 111L, 107L), path.getLinkIds());
        assertEquals(227.7 + 455.4 + 478.2 + 422.9 + 223.8, path.getCost(), 0.06);
    }

    @Test
    public void pointsOnTheNetworkNeedTheGeocoderObject() throws Exception {
        String locations = "\"shortestPathRequest\":{\"startLocation\":{\"pointOnNet\":{\"nodeId\":1}},"
                + "\"endLocation\":{\"pointOnNet\":{\"nodeId\":12}}}";
        ShortestPathResponse path = samePath(locations,
                "\"shortestPathRequest\":{\"startPoint\":{\"nodeId\":1},\"endPoint\":{\"nodeId\":12}}");
        assertEquals(Arrays.asList(101L, 102L, 114L, 106L, 117L), path.getLinkIds());
        assertEquals(2130.9, path.getCost(), 0.06);

        GeocoderHelper geocoder = AnalysisEngine.getGeocoder();
        AnalysisEngine.setGeocoder(null);
        try {
            assertEquals("Unable to parse input location.",
                    analysis(locations).getShortestPathResponse().getError());
        } finally {
            AnalysisEngine.setGeocoder(geocoder);
        }
    }

    @Test
    public void locationErrorsOfMultiStopAndTspAreAnswered() throws Exception {
        // an address matching nothing
        NetworkAnalysisResponse unmatched = analysis("\"shortestPathRequest\":{\"startLocation\":" + SOUTH_OF_102
                + ",\"endLocation\":{\"streetAddress\":\"Elm Street, New York\"}}");
        assertEquals("Unable to parse input location.", unmatched.getShortestPathResponse().getError());

        // a link without a percentage: the TSP error reaches the response
        NetworkAnalysisResponse tsp = analysis("\"tspRequest\":{\"tspLocation\":["
                + "{\"pointOnNet\":{\"linkId\":102}},{\"pointOnNet\":{\"nodeId\":12}}]}");
        assertEquals("Unable to parse input location.", tsp.getTspResponse().getError());
        assertNull(tsp.getTspResponse().getShortestPath());
    }
}
