package oracle.spatial.network.ch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.engine.Configuration;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisResponse;
import oracle.spatial.network.ch.rest.resources.Analysis;
import oracle.spatial.network.ch.rest.utls.GeocoderHelper;
import oracle.spatial.network.ch.rest.utls.Util;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Locations of /analysis requests give the paths of the matching link points. The engine is set up
 * as CHServletContextListener does; the shipped config.xml points geocoderUrl at the sample
 * network's street reference data.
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

    @Test
    public void coordinatesGiveThePathOfTheNearestLinkPoints() throws Exception {
        assertEquals(Util.networkAnalysisResponseToJson(analysis("\"shortestPathRequest\":{\"startPoint\":{\"linkId\":102,"
                + "\"percentage\":0.5},\"endPoint\":{\"linkId\":-113,\"percentage\":0.5}}")),
                Util.networkAnalysisResponseToJson(analysis("\"shortestPathRequest\":{\"startLocation\":" + SOUTH_OF_102
                        + ",\"endLocation\":" + WEST_OF_113 + "}")));
    }

    @Test
    public void locationErrorsAreAnswered() throws Exception {
        GeocoderHelper geocoder = AnalysisEngine.getGeocoder();
        AnalysisEngine.setGeocoder(null);
        try {
            assertEquals("Unable to parse input location.", analysis("\"shortestPathRequest\":{\"startLocation\":"
                    + SOUTH_OF_102 + ",\"endLocation\":" + WEST_OF_113 + "}").getShortestPathResponse().getError());
        } finally {
            AnalysisEngine.setGeocoder(geocoder);
        }

        // a link without a percentage: the TSP error reaches the response
        NetworkAnalysisResponse tsp = analysis("\"tspRequest\":{\"tspLocation\":["
                + "{\"pointOnNet\":{\"linkId\":102}},{\"pointOnNet\":{\"nodeId\":12}}]}");
        assertEquals("Unable to parse input location.", tsp.getTspResponse().getError());
        assertNull(tsp.getTspResponse().getShortestPath());

        // a street the reference data lacks is an error, not a stop left out of the tour
        tsp = analysis("\"tspRequest\":{\"tspLocation\":[{\"streetAddress\":\"Main Street, New York\"},"
                + "{\"streetAddress\":\"Broad Street, New York\"},{\"streetAddress\":\"Elm Street, New York\"}]}");
        assertEquals("Unable to parse input location.", tsp.getTspResponse().getError());
    }
}
