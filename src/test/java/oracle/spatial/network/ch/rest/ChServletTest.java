/*
 * Drives the web application's jobs through ChServlet as the container would call it, on the
 * sample network named "sample" and the H2 network database bound to the JNDI name "roads".
 * startWebApplication binds JNDI, builds an AnalysisEngine that loads the sample into a temporary
 * data directory, then initialises the one servlet every test posts to. post, analysis and their
 * helpers build request JSON by string pasting and parse the answers with Jackson; constrained
 * returns raw text so tests can search it. Configuration tests start network builds that finish
 * later, so await polls the network list until a status appears.
 */
package oracle.spatial.network.ch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.ServletCall;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.engine.Configuration;
import oracle.spatial.network.ch.rest.resources.Analysis;
import oracle.spatial.network.ch.rest.servlets.ChServlet;

/**
 * The web application's jobs through ChServlet as the container calls it, on the sample network
 * (chName "sample") and the H2 network database behind JNDI name "roads".
 */
public class ChServletTest {

    /**
     * The web application directory handed to the AnalysisEngine.
     */
    private static final String CTX = "src/main/webapp/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final GeometryFactory JTS = new GeometryFactory();
    /**
     * Node 6's coordinates as they appear in the GeoJSON the servlet writes.
     */
    private static final String NODE_6 = "-73.9852,40.7539";
    /**
     * One servlet shared by all tests; analysis engine settings changed in one test stay for the
     * next.
     */
    private static ChServlet servlet;

    @BeforeClass
    public static void startWebApplication() throws Exception {
        // Bound first, so requests naming jndiName "roads" can reach the database.
        SampleNetwork.bindJndi();
        String dataDirectory = Files.createTempDirectory("chdata").toString();
        // The engine keeps its networks where static calls such as AnalysisEngine.getAnalyst reach
        // them, and the servlet built after it serves those networks.
        new AnalysisEngine(new Configuration(new ByteArrayInputStream(("<config><loadSampleNetwork>true</loadSampleNetwork>"
                + "<rootDataDirectory>" + dataDirectory + "</rootDataDirectory></config>").getBytes())), CTX);
        servlet = new ChServlet();
        ServletCall.init(servlet);
    }

    private static JsonNode post(String path, String json) throws Exception {
        // The response body is parsed as JSON, so any non-JSON answer fails here.
        return MAPPER.readTree(new ServletCall(path).json(json).post(servlet).toString());
    }

    /**
     * request must be JSON members without braces; "chName":"sample" is put in front.
     */
    private static JsonNode analysis(String request) throws Exception {
        return post("/analysis", "{\"chName\":\"sample\"," + request + "}");
    }

    private static JsonNode path(String from, String to) throws Exception {
        return analysis("\"shortestPathRequest\":{\"startPoint\":" + from + ",\"endPoint\":" + to + "}")
                .get("shortestPathResponse");
    }

    private static String node(int id) {
        return "{\"nodeId\":" + id + "}";
    }

    /**
     * Returns the shortest path response as text, so tests can look for a link list with contains.
     */
    private static String constrained(String constraint, int from, int to) throws Exception {
        return analysis("\"constraint\":[" + constraint + "],\"shortestPathRequest\":{\"startPoint\":" + node(from)
                + ",\"endPoint\":" + node(to) + "}").get("shortestPathResponse").toString();
    }

    /**
     * Takes the outer ring of a GeoJSON polygon; JTS needs the ring closed, first point equal to
     * last.
     */
    private static Polygon polygon(JsonNode geometry) {
        JsonNode ring = geometry.get("coordinates").get(0);
        Coordinate[] coordinates = new Coordinate[ring.size()];
        for (int i = 0; i < ring.size(); i++) {
            coordinates[i] = new Coordinate(ring.get(i).get(0).asDouble(), ring.get(i).get(1).asDouble());
        }
        return JTS.createPolygon(coordinates);
    }

    /**
     * Centred on node 6; options must start with a comma because they are pasted after the cost.
     */
    private static Polygon withinCost(int cost, String options) throws Exception {
        JsonNode response = analysis("\"withinCostPolygonRequest\":{\"centerPoints\":{\"pointOnNet\":[" + node(6) + "]},\"cost\":"
                + cost + options + "}").get("withinCostPolygonResponse");
        return polygon(response.get("geometry"));
    }

    /**
     * Null when no network has that chName.
     */
    private static String status(String chName) throws Exception {
        for (JsonNode network : post("/configuration/networks", "").get("networks")) {
            if (network.get("chName").asText().equals(chName)) {
                return network.get("status").asText();
            }
        }
        return null;
    }

    private static void await(String chName, String status) throws Exception {
        // Polls up to 300 times, 100 ms apart, about 30 s in all.
        for (int i = 0; i < 300 && !status.equals(status(chName)); i++) {
            Thread.sleep(100);
        }
        // Asserts again, so a timeout reports the last status seen.
        assertEquals(status, status(chName));
    }

    private static int rows(String table) throws Exception {
        // The name is quoted to keep its case and the $ sign.
        try (Connection c = DriverManager.getConnection(SampleNetwork.DB_URL, SampleNetwork.DB_USER, SampleNetwork.DB_PASSWORD);
                ResultSet rs = c.createStatement().executeQuery("select count(*) from \"" + table + "\"")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void networkIsCreatedLoadedAndDescribed() throws Exception {
        assertEquals("Loaded", status("sample"));
        // The build runs in the background, so the answer only reports that it began.
        assertEquals("Conrtaction hierarchies network model is being built.", post("/configuration",
                "{\"createNetworkRequest\":{\"chName\":\"byjndi\",\"networkName\":\"OSM_NY\",\"linkCostColumns\":[\"LENGTH\",\"TRAVEL_TIME\"],"
                        + "\"costUnits\":[\"meter\",\"second\"],\"costScaleFactors\":[10,10],\"processGeometry\":true,"
                        + "\"processTurnRestrictions\":true,\"jndiName\":\"roads\"}}").get("createNetworkResponse").get("response").asText());
        // Backslashes in the URL are doubled so the pasted JSON string stays valid.
        post("/configuration", "{\"createNetworkRequest\":{\"chName\":\"byurl\",\"networkName\":\"OSM_NY\",\"linkCostColumns\":[\"LENGTH\"],"
                + "\"costUnits\":[\"meter\"],\"costScaleFactors\":[10],\"dbUrl\":\"" + SampleNetwork.DB_URL.replace("\\", "\\\\")
                + "\",\"dbUser\":\"sa\",\"dbPassword\":\"sa\"}}");
        // Both builds must reach ReadyToLoad before they are loaded.
        await("byjndi", "ReadyToLoad");
        await("byurl", "ReadyToLoad");
        for (String chName : new String[] { "byjndi", "byurl" }) {
            assertEquals("Contraction hierarchies network model is being loaded.", post("/configuration",
                    "{\"loadNetworkRequest\":{\"chName\":\"" + chName + "\"}}").get("loadNetworkResponse").get("response").asText());
            await(chName, "Loaded");
        }
        JsonNode metadata = post("/configuration", "{\"metadataRequest\":{\"chName\":\"byjndi\"}}").get("metadataResponse");
        assertEquals("OSM_NY", metadata.get("networkName").asText());
        assertEquals("[\"meter\",\"second\"]", metadata.get("costUnits").toString());
        assertTrue(metadata.get("processTurnRestrictions").asBoolean());
        // costIndex 1 picks the second cost, time: 22.8 + 18.1 + 23.3 = 64.2 s.
        JsonNode seconds = post("/analysis", "{\"chName\":\"byjndi\",\"costIndex\":1,\"shortestPathRequest\":{\"startPoint\":"
                + node(1) + ",\"endPoint\":" + node(4) + "}}");
        assertEquals("second", seconds.get("unit").asText());
        assertEquals(64.2, seconds.get("shortestPathResponse").get("cost").asDouble(), 1e-9);
        // byurl has only LENGTH, so its default cost is metres.
        assertEquals(1283.2, post("/analysis", "{\"chName\":\"byurl\",\"shortestPathRequest\":{\"startPoint\":" + node(1)
                + ",\"endPoint\":" + node(4) + "}}").get("shortestPathResponse").get("cost").asDouble(), 1e-9);
    }

    @Test
    public void threadPoolSettingsReachTheNextAnalyses() throws Exception {
        // Form parameters rather than JSON; 202 means accepted.
        assertEquals(202, new ServletCall("/configuration/threadpool").param("chName", "sample").param("numThread", "2")
                .param("groupSize", "7").post(servlet).status);
        JsonNode metadata = post("/configuration", "{\"metadataRequest\":{\"chName\":\"sample\"}}").get("metadataResponse");
        assertEquals(2, metadata.get("numThread").asInt());
        assertEquals(7, metadata.get("groupSize").asInt());
        // The settings reach the engine's own analyst, not only the metadata.
        assertEquals(7, AnalysisEngine.getAnalyst("sample").getGroupSize());
        // a cost matrix with more points than the group size runs in groups on the pool
        JsonNode matrix = analysis("\"costMatrixRequest\":{\"startPoint\":[" + node(1) + "," + node(2) + "," + node(3) + "," + node(4)
                + "," + node(5) + "," + node(6) + "," + node(7) + "," + node(8) + "],\"endPoint\":[" + node(12) + "]}");
        // Eight start points exceed the group size 7, so the matrix runs in groups; node 1 to node
        // 12 costs 2130.9 m.
        assertEquals(2130.9, matrix.get("costMatrixResponse").get("costMatrix").get(0).get(0).asDouble(), 1e-9);
        // An unknown chName is refused with 400.
        assertEquals(400, new ServletCall("/configuration/threadpool").param("chName", "nope").param("numThread", "2")
                .param("groupSize", "7").post(servlet).status);
    }

    @Test
    public void shortestPathBetweenNodesLinkPointsAndCandidates() throws Exception {
        JsonNode nodes = path(node(1), node(4));
        assertEquals("[1,2,3,4]", nodes.get("nodeIds").toString());
        // Main Street: 455.4 + 362.4 + 465.4 metres
        assertEquals(1283.2, nodes.get("cost").asDouble(), 1e-9);
        // Starting a quarter along link 101 leaves 0.75 × 455.4 = 341.55 m of it, plus 827.8 m to
        // node 4: 1169.35.
        JsonNode onLink = path("{\"linkId\":101,\"percentage\":0.25}", node(4));
        assertEquals(0.25, onLink.get("startPercentage").asDouble(), 1e-9);
        assertEquals(0.75 * 455.4 + 362.4 + 465.4, onLink.get("cost").asDouble(), 0.1);
        // to a node whose internal id equals the start link's: on to node 7, not only to the end of link 104
        JsonNode toNode = path("{\"linkId\":104,\"percentage\":0.25}", node(7));
        assertEquals("[104,105]", toNode.get("linkIds").toString());
        // 0.75 × 398.4 + 464.5 = 763.3 m.
        assertEquals(0.75 * 398.4 + 464.5, toNode.get("cost").asDouble(), 0.1);
        // With two start candidates, the cheaper one wins: from node 3 the path is one link.
        JsonNode candidates = analysis("\"shortestPathRequest\":{\"startPoints\":{\"pointOnNet\":[" + node(1) + "," + node(3)
                + "]},\"endPoints\":{\"pointOnNet\":[" + node(4) + "]}}").get("shortestPathResponse");
        assertEquals("[3,4]", candidates.get("nodeIds").toString());
        // Asks for the path geometry with threshold 5 and expects no error.
        JsonNode geometry = analysis("\"shortestPathRequest\":{\"startPoint\":" + node(1) + ",\"endPoint\":" + node(4)
                + ",\"geometry\":true,\"threshold\":5}").get("shortestPathResponse");
        assertNull(geometry.get("error"));
        // The line starts at node 1.
        assertEquals("[-73.99,40.75]", geometry.get("geometry").get("coordinates").get(0).toString());
    }

    @Test
    public void multiStopMatrixTspAndAlternatives() throws Exception {
        JsonNode legs = analysis("\"multiStopShortestPathRequest\":{\"waypoint\":[" + node(1) + "," + node(4) + "," + node(12) + "]}")
                .get("multiStopShortestPathResponse").get("shortestPath");
        // The first leg, node 1 to node 4 along Main Street.
        assertEquals(1283.2, legs.get(0).get("cost").asDouble(), 1e-9);
        // Fourth Avenue north: 456.2 + 456.0
        assertEquals(912.2, legs.get(1).get("cost").asDouble(), 1e-9);
        JsonNode matrix = analysis("\"costMatrixRequest\":{\"startPoint\":[" + node(1) + "," + node(4) + "],\"endPoint\":[" + node(12)
                + "," + node(9) + "]}").get("costMatrixResponse").get("costMatrix");
        // Rows are start points 1 and 4, columns end points 12 and 9.
        assertEquals("[[2130.9,901.1],[912.2,2171.6]]", matrix.toString());
        String stops = node(1) + "," + node(4) + "," + node(12) + "," + node(9);
        JsonNode closed = analysis("\"tspRequest\":{\"tspPoint\":[" + stops + "],\"tourFlag\":\"CLOSED\"}").get("tspResponse");
        // A closed tour returns to its start, so the order has five entries and four legs.
        assertEquals("[0,1,2,3,0]", closed.get("order").toString());
        assertEquals(4, closed.get("shortestPath").size());
        // The open tour with fixed ends keeps the given order and has one leg fewer.
        JsonNode open = analysis("\"tspRequest\":{\"tspPoint\":[" + stops + "],\"tourFlag\":\"OPEN FIXED START END\"}").get("tspResponse");
        assertEquals("[0,1,2,3]", open.get("order").toString());
        assertEquals(3, open.get("shortestPath").size());
        JsonNode alternatives = analysis("\"alternativePathsRequest\":{\"startPoint\":" + node(1) + ",\"endPoint\":" + node(12)
                + ",\"k\":3}").get("alternativePathsResponse").get("shortestPath");
        assertEquals(3, alternatives.size());
        assertEquals("[1,2,3,7,8,12]", alternatives.get(0).get("nodeIds").toString());
        // The second alternative costs 2185.4, more than the first.
        assertEquals(2185.4, alternatives.get(1).get("cost").asDouble(), 1e-9);
    }

    @Test
    public void secondaryCostsOfAPath() throws Exception {
        // Given the path's primary cost in metres, the answer holds the other cost: one entry, in
        // seconds.
        JsonNode costs = analysis("\"secondaryCostRequest\":{\"cost\":1283.2,\"nodeIds\":[1,2,3,4],\"linkIds\":[101,102,103],"
                + "\"startIndex\":0,\"startPercentage\":0.0,\"endIndex\":2,\"endPercentage\":1.0}").get("secondaryCostResponse")
                .get("secondaryCost");
        assertEquals(1, costs.size());
        assertEquals("second", costs.get(0).get("unit").asText());
        assertEquals(64.2, costs.get(0).get("cost").asDouble(), 1e-9);
        // a quarter of link 101, which takes 22.8 seconds
        JsonNode quarter = analysis("\"secondaryCostRequest\":{\"cost\":113.85,\"nodeIds\":[1,2],\"linkIds\":[101],\"startIndex\":0,"
                + "\"startPercentage\":0.25,\"endIndex\":0,\"endPercentage\":0.5}").get("secondaryCostResponse").get("secondaryCost");
        // 0.25 × 22.8 = 5.7 s.
        assertEquals(5.7, quarter.get(0).get("cost").asDouble(), 0.05);
    }

    @Test
    public void withinCostPolygonsContainTheCentre() throws Exception {
        Coordinate centre = new Coordinate(-73.9852, 40.7539);
        Polygon small = withinCost(600, "");
        Polygon large = withinCost(900, "");
        assertTrue(large.covers(JTS.createPoint(centre)));
        // A larger cost limit gives a larger area.
        assertTrue(large.getArea() > small.getArea());
        // the database's concave hull keeps nodes 2, 6 and 7 that the default hull leaves inside
        assertFalse(withinCost(900, ",\"useDb\":true").equalsTopo(large));
        // Fourth Avenue runs north only: node 4 reaches node 6 too late backward
        assertFalse(withinCost(900, ",\"direction\":\"BACKWARD\"").equalsTopo(large));
    }

    @Test
    public void constraintsShapeThePath() throws Exception {
        // With 102 barred, the path from 1 to 4 goes round by 112, 105, -114.
        assertTrue(constrained("{\"prohibitedLinks\":[102]}", 1, 4).contains("\"linkIds\":[101,112,105,-114,103]"));
        String avoidMainStreet = "\"linkIds\":[110,104,105]";
        assertTrue(constrained("{\"permittedLinks\":[110,104,105]}", 1, 7).contains(avoidMainStreet));
        // the highway flag, lanes, speed limit and road class each set Main Street apart
        assertTrue(constrained("{\"userDataIndex\":0,\"booleanValue\":false}", 1, 7).contains(avoidMainStreet));
        assertTrue(constrained("{\"userDataIndex\":0,\"numberComparisonOperator\":\"<\",\"byteValue\":3}", 1, 7).contains(avoidMainStreet));
        assertTrue(constrained("{\"userDataIndex\":0,\"numberComparisonOperator\":\"<\",\"floatValue\":15}", 1, 7).contains(avoidMainStreet));
        assertTrue(constrained("{\"userDataIndex\":0,\"numberComparisonOperator\":\"!=\",\"intValue\":1}", 1, 7).contains(avoidMainStreet));
        // signals: Market Street 104 has 2
        assertTrue(constrained("{\"userDataIndex\":0,\"numberComparisonOperator\":\"<\",\"shortValue\":2}", 1, 7).contains("[101,102,114]"));
        // No street name containing "avenue" in any case: only Main Street is left from 1 to 4.
        assertTrue(constrained("{\"userDataIndex\":0,\"stringValue\":\"avenue\",\"stringComparisonOperator\":\"!CONTAINS_IGNORE_CASE\"}",
                1, 4).contains("[101,102,103]"));
        // only links longer than 400 metres: not Main Street 102 (362.4)
        assertTrue(constrained("{\"linkCost\":400,\"numberComparisonOperator\":\">\"}", 1, 7).contains("[101,112,105]"));
        // A rectangle over Main Street's middle.
        String box = "[[-73.987,40.749],[-73.978,40.749],[-73.978,40.752],[-73.987,40.752],[-73.987,40.749]]";
        String triangle = "[[-73.987,40.749],[-73.978,40.749],[-73.982,40.752],[-73.987,40.749]]";
        assertTrue(constrained("{\"prohibitedZone\":[{\"type\":\"Polygon\",\"coordinates\":[" + box + "]}]}", 1, 7).contains(avoidMainStreet));
        // a zone that is not a rectangle is looked up in the database
        assertTrue(constrained("{\"prohibitedZone\":[{\"type\":\"Polygon\",\"coordinates\":[" + triangle + "]}]}", 1, 7)
                .contains(avoidMainStreet));
        // Only links inside the southern zone may be used.
        assertTrue(constrained("{\"permittedZone\":[{\"type\":\"Polygon\",\"coordinates\":[[[-73.995,40.749],[-73.978,40.749],"
                + "[-73.978,40.7545],[-73.995,40.7545],[-73.995,40.749]]]}]}", 1, 7).contains("[101,102,114]"));
        // a zone covers both directions of a two-way link: not back over Third Avenue 114, and on over Broad Street -108
        String thirdAvenue = "[[-73.9815,40.7515],[-73.979,40.7515],[-73.9795,40.753],[-73.9815,40.7515]]";
        assertTrue(constrained("{\"prohibitedZone\":[{\"type\":\"Polygon\",\"coordinates\":[" + thirdAvenue + "]}]}", 7, 1)
                .contains("\"cost\":2148.6"));
        String northMiddle = "[[-73.9865,40.7535],[-73.979,40.7535],[-73.979,40.759],[-73.9865,40.7595],[-73.9865,40.7535]]";
        assertTrue(constrained("{\"permittedZone\":[{\"type\":\"Polygon\",\"coordinates\":[" + northMiddle + "]}]}", 7, 6)
                .contains("\"linkIds\":[115,-108,-113]"));
        // the first field of a constraint wins: prohibited links before permitted links
        assertTrue(constrained("{\"prohibitedLinks\":[102],\"permittedLinks\":[101,102,103]}", 1, 4).contains("[101,112,105,-114,103]"));
        // When no path is left, the answer is an error object rather than an HTTP error.
        assertEquals("{\"error\":\"Unable to find shortest path\"}", constrained("{\"prohibitedLinks\":[103]}", 1, 4));
    }

    @Test
    public void pointsOnTheNetworkAsGeoJson() throws Exception {
        // A node id alone gives the node's point.
        assertEquals("{\"type\":\"Point\",\"coordinates\":[" + NODE_6 + "]}",
                new ServletCall("/analysis/point").param("chName", "sample").param("id", "6").post(servlet).toString().trim());
        // With percentage 0.5 the id is read as a link, 109.
        JsonNode half = MAPPER.readTree(new ServletCall("/analysis/point").param("chName", "sample").param("id", "109")
                .param("percentage", "0.5").post(servlet).toString());
        // half way from node 11 (-73.9804, 40.758) to node 12 (-73.9749, 40.7579)
        assertEquals(-73.97765, half.get("coordinates").get(0).asDouble(), 1e-6);
    }

    @Test
    public void networkBufferIsWrittenToTheDatabase() throws Exception {
        // Runs twice with the same buffer name to check that overwrite replaces the tables.
        for (int i = 0; i < 2; i++) {
            // 201 means the tables were created.
            assertEquals(201, new ServletCall("/analysis/networkbuffer").param("chName", "sample").param("costIndex", "0")
                    .param("bufferName", "TESTBUF").param("bufferCenter", "6", "109@0.5").param("cost", "500")
                    .param("direction", "FORWARD").param("overwrite", "true").post(servlet).status);
            // overwrite drops the tables first, so the second buffer replaces the first
            assertEquals(1, rows("TESTBUF_NBR$"));
            assertEquals(1, rows("TESTBUF_NBCN$"));
            assertEquals(1, rows("TESTBUF_NBCL$"));
        }
        // The node and link tables hold many rows, where the tables above hold one.
        assertTrue(rows("TESTBUF_NBN$") > 1);
        assertTrue(rows("TESTBUF_NBL$") > 1);
        // Without cost index, cost, direction and overwrite, the request is refused with 400.
        assertEquals(400, new ServletCall("/analysis/networkbuffer").param("chName", "sample").param("bufferName", "TESTBUF")
                .param("bufferCenter", "6").post(servlet).status);
    }

    @Test
    public void jaxRsResourcesAnswerAsTheServlet() throws Exception {
        // The JAX-RS resource is called directly, outside the servlet.
        Response response = new Analysis().analysisPOST("{\"chName\":\"sample\",\"shortestPathRequest\":{\"startPoint\":" + node(1)
                + ",\"endPoint\":" + node(4) + "}}");
        // Compared as parsed JSON, so field order and spacing do not matter.
        assertEquals(analysis("\"shortestPathRequest\":{\"startPoint\":" + node(1) + ",\"endPoint\":" + node(4) + "}"),
                MAPPER.readTree(response.getEntity().toString()));
        oracle.spatial.network.ch.rest.resources.Configuration configuration = new oracle.spatial.network.ch.rest.resources.Configuration();
        assertEquals(post("/configuration", "{\"metadataRequest\":{\"chName\":\"sample\"}}"),
                MAPPER.readTree(configuration.configurationPost("{\"metadataRequest\":{\"chName\":\"sample\"}}").getEntity().toString()));
    }

    @Test
    public void mistakesGetTheCodesOwnAnswers() throws Exception {
        // An unknown chName is answered with an error field in the JSON.
        assertEquals("Contraction Hierarchies Network Not Available.", post("/analysis",
                "{\"chName\":\"nope\",\"shortestPathRequest\":{\"startPoint\":" + node(1) + ",\"endPoint\":" + node(4) + "}}")
                .get("error").asText());
        // An empty body is answered with an error message.
        assertEquals("Invalid input request.", post("/analysis", "").get("error").asText());
        // a cost matrix without end points fails in the analysis
        assertEquals(500, new ServletCall("/analysis").json("{\"chName\":\"sample\",\"costMatrixRequest\":{\"startPoint\":["
                + node(1) + "]}}").post(servlet).status);
        assertEquals("Contraction hierarchies network not found.", post("/configuration",
                "{\"metadataRequest\":{\"chName\":\"nope\"}}").get("metadataResponse").get("error").asText());
        // The hyphen in "no-pe" breaks the letters-and-digits rule.
        assertEquals("Invalid chName. Allow only letters and digits in chName.", post("/configuration",
                "{\"createNetworkRequest\":{\"chName\":\"no-pe\",\"costScaleFactors\":[10]}}").get("createNetworkResponse")
                .get("response").asText());
        // Unknown paths get 404.
        assertEquals(404, new ServletCall("/nope").post(servlet).status);
    }
}
