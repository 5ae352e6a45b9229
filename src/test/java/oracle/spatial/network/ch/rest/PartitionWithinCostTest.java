/*
 * Builds a partitioned copy of the sample network through the REST configuration resource, waits
 * until it is built and then loaded, and then asks for within-cost polygons with and without
 * usePartition to compare which sample nodes each polygon covers. createAndLoad runs once before
 * any test, since every request names CH_NAME, and removeFiles runs both before the build and
 * after the class. The polygon helper turns the response's GeoJSON into a JTS geometry, and
 * reached calls it twice so that each check also proves the partitioned and flat searches agree.
 */
package oracle.spatial.network.ch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.engine.Configuration;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonResponse;
import oracle.spatial.network.ch.rest.resources.Analysis;

/**
 * A network created and loaded with usePartition answers within-cost polygons from its partitions
 * (the sample's OSM_NY_PART$: nodes 1, 2, 5, 6, 9, 10 west, the others east) that reach the same
 * nodes as the flat search. The engine is set up as CHServletContextListener does.
 */
public class PartitionWithinCostTest {

    /**
     * Webapp root used both for the engine's Configuration and for the data directory
     * WEB-INF/data/<chName> that removeFiles clears.
     */
    private static final String CTX = "src/main/webapp/";
    private static final String CH_NAME = "parttest";
    private static final GeometryFactory JTS = new GeometryFactory();
    // node i + 1 of OSM_NY
    private static final double[][] NODES = { { -73.99, 40.75 }, { -73.9846, 40.7502 }, { -73.9803, 40.7501 },
            { -73.9748, 40.7497 }, { -73.9899, 40.7543 }, { -73.9852, 40.7539 }, { -73.9797, 40.7542 },
            { -73.975, 40.7538 }, { -73.9901, 40.7581 }, { -73.9848, 40.7584 }, { -73.9804, 40.758 },
            { -73.9749, 40.7579 } };

    @BeforeClass
    public static void createAndLoad() throws Exception {
        // Clears whatever an earlier run left in this network's data directory before the create
        // request writes there.
        removeFiles();
        new AnalysisEngine(new Configuration(CTX), CTX);
        // The create request returns this text at once while the build goes on in the background,
        // and the text must match the response exactly; backslashes in the database URL are
        // doubled so that a Windows path stays valid inside the JSON string.
        assertEquals("Conrtaction hierarchies network model is being built.", oracle.spatial.network.ch.rest.resources.Configuration
                .configure("{\"createNetworkRequest\":{\"chName\":\"" + CH_NAME + "\",\"networkName\":\"OSM_NY\","
                        + "\"linkCostColumns\":[\"LENGTH\",\"TRAVEL_TIME\"],\"costUnits\":[\"meter\",\"second\"],"
                        + "\"costScaleFactors\":[10,10],\"processGeometry\":true,\"usePartition\":true,\"dbUrl\":\""
                        + SampleNetwork.DB_URL.replace("\\", "\\\\") + "\",\"dbUser\":\"sa\",\"dbPassword\":\"sa\"}}")
                .getCreateNetworkResponse().getResponse());
        // Polls every 100 ms for at most 300 tries (about 30 seconds) and stops early once the
        // build has either finished or failed.
        for (int i = 0; i < 300 && !AnalysisEngine.isBuilt(CH_NAME) && !AnalysisEngine.isFailed(CH_NAME); i++) {
            Thread.sleep(100);
        }
        assertFalse(AnalysisEngine.isFailed(CH_NAME));
        oracle.spatial.network.ch.rest.resources.Configuration
                .configure("{\"loadNetworkRequest\":{\"chName\":\"" + CH_NAME + "\",\"usePartition\":true}}");
        // Loading also completes in the background, so this waits under the same bound of about 30
        // seconds, and the assertion fails the whole class setup if the network is still not
        // loaded.
        for (int i = 0; i < 300 && !AnalysisEngine.isLoaded(CH_NAME); i++) {
            Thread.sleep(100);
        }
        assertTrue(AnalysisEngine.isLoaded(CH_NAME));
    }

    @AfterClass
    public static void removeFiles() {
        // listFiles returns null when the directory does not exist, so a first run with nothing to
        // clean only attempts the directory delete; only files directly inside are removed, and
        // the directory delete fails quietly if anything remains in it.
        File directory = new File(CTX + "WEB-INF/data/" + CH_NAME);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        directory.delete();
    }

    /**
     * options is appended verbatim as extra JSON members, so each value must start with a comma. A
     * Polygon is built from its outer ring, coordinates[0]; any other geometry type is read as a
     * flat coordinate list and becomes a LineString, which covers only points lying on it.
     */
    private static Geometry polygon(int node, int cost, String options) throws Exception {
        WithinCostPolygonResponse response = Analysis.analysis("{\"chName\":\"" + CH_NAME + "\",\"withinCostPolygonRequest\":"
                + "{\"centerPoints\":{\"pointOnNet\":[{\"nodeId\":" + node + "}]},\"cost\":" + cost + options + "}}")
                .getWithinCostPolygonResponse();
        assertNull(response.getError());
        JsonNode geometry = new ObjectMapper().readTree(response.getGeometry());
        JsonNode points = geometry.get("type").asText().equals("Polygon") ? geometry.get("coordinates").get(0)
                : geometry.get("coordinates");
        Coordinate[] coordinates = new Coordinate[points.size()];
        for (int i = 0; i < points.size(); i++) {
            coordinates[i] = new Coordinate(points.get(i).get(0).asDouble(), points.get(i).get(1).asDouble());
        }
        return geometry.get("type").asText().equals("Polygon") ? JTS.createPolygon(coordinates) : JTS.createLineString(coordinates);
    }

    /** The nodes the polygon covers, by the partitioned search and, as it must agree, the flat one. */
    private static String reached(int node, int cost, String options) throws Exception {
        List<List<Integer>> reached = new ArrayList<>();
        // The first pass adds usePartition and the second does not, so index 0 holds the
        // partitioned result and index 1 the flat one; node numbers are the NODES index plus one.
        for (String partition : new String[] { ",\"usePartition\":true", "" }) {
            Geometry polygon = polygon(node, cost, options + partition);
            List<Integer> covered = new ArrayList<>();
            for (int i = 0; i < NODES.length; i++) {
                // covers, unlike contains, also counts a node lying exactly on the polygon's edge
                // as reached.
                if (polygon.covers(JTS.createPoint(new Coordinate(NODES[i][0], NODES[i][1])))) {
                    covered.add(i + 1);
                }
            }
            reached.add(covered);
        }
        assertEquals(reached.get(1), reached.get(0));
        return reached.get(0).toString();
    }

    @Test
    public void partitionedPolygonContainsTheCentreAndTheReachedNodes() throws Exception {
        // The point is node 6's own coordinate, NODES[5], which is the centre of the search.
        assertTrue(polygon(6, 900, ",\"usePartition\":true").covers(JTS.createPoint(new Coordinate(-73.9852, 40.7539))));
        // from 6: 2 at 414.5, 7 at 464.5, 10 at 501.5, 3 at 776.9, 8 at 862.9, 1 at 869.9, and 11 at
        // 874.8, a boundary node of the east partition that no east node is reached through
        assertEquals("[1, 2, 3, 6, 7, 8, 10, 11]", reached(6, 900, ""));
    }

    @Test
    public void partitionedSearchReachesWhatTheFlatSearchReaches() throws Exception {
        // east internal node 4 at 1283.2 is reached through boundary node 3 only
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 9, 10]", reached(1, 1500, ""));
        // no boundary node within the cost: 8 and 12 at 456, by the flat search
        assertEquals("[8, 12]", reached(8, 900, ""));
        // to 6: 5 at 398.4, 2 at 414.5, 10 at 501.5, 3 at 776.9, 9 at 821.3, 1 at 869.9, 11 at 874.8
        assertEquals("[1, 2, 3, 5, 6, 9, 10, 11]", reached(6, 900, ",\"direction\":\"BACKWARD\""));
    }
}
