/*
 * Starts the servlet-based Server once, waits for the Engine it stores in its servlet context, and
 * loads the sample network into the REST engine under CH_NAME. Each test then creates a servlet,
 * initialises it, posts name/value parameters through ServletCall and checks the JSON or XML text
 * that comes back. call puts the shared engine into the servlet's context before every post, so
 * each servlet answers from the Engine the Server built. The expected costs come from the sample's
 * LENGTH values: for example, link 101 is 455.4 and link 102 is 362.4.
 */
package oracle.spatial.network.ch.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.ServletCall;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.engine.NetworkLoader;

/**
 * The older servlet server on the sample network, as the container calls it: Server (with
 * consider_turn_restriction=true) builds the Engine, the servlets answer from it; the validators
 * ask the REST engine for a network loaded with its turn restrictions. Costs are LENGTH metres;
 * the one restricted turn is 101 -> 112.
 */
public class ServerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The REST name the sample is loaded under with its turn restrictions. */
    private static final String CH_NAME = "sampletr";
    /**
     * Set once by startServer from the Server context's "engine" attribute and handed to every
     * servlet by call.
     */
    private static Engine engine;

    @BeforeClass
    public static void startServer() throws Exception {
        Server server = new Server();
        // Parameters are name/value pairs; consider_turn_restriction is true, so the Engine
        // applies the restricted turn 101 -> 112 that the tests expect to be avoided.
        ServletCall.init(server, "file_directory", SampleNetwork.FILES.getPath(),
                "log_file", File.createTempFile("server", ".log").getPath(), "log_level", "ERROR",
                "consider_turn_restriction", "true", "preload_link_geometry", "true",
                "preload_node_geometry", "true");
        // The attribute may not be set when init returns, so this polls every 100 ms for up to 200
        // tries (about 20 seconds) before giving up.
        for (int i = 0; i < 200 && engine == null; i++) {
            Thread.sleep(100);
            engine = (Engine) server.getServletContext().getAttribute("engine");
        }
        assertNotNull("engine not started", engine);
        // run is called on this thread rather than started as a separate thread, so the REST
        // network under CH_NAME is fully loaded before any test asks AnalysisEngine for it.
        new NetworkLoader(CH_NAME, SampleNetwork.NETWORK_NAME, SampleNetwork.FILES.getPath(), "", true, false).run();
    }

    /**
     * params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException. The
     * engine is put into the servlet's own context before each post so that the servlet finds it
     * however that servlet was initialised.
     */
    private static String call(HttpServlet servlet, String... params) throws Exception {
        servlet.getServletContext().setAttribute("engine", engine);
        ServletCall call = new ServletCall(null);
        for (int i = 0; i < params.length; i += 2) {
            call.param(params[i], params[i + 1]);
        }
        return call.post(servlet).toString();
    }

    /**
     * Returns the same servlet after init so that a test can create and initialise it in one
     * expression.
     */
    private static HttpServlet servlet(HttpServlet servlet, String... initParams) throws Exception {
        ServletCall.init(servlet, initParams);
        return servlet;
    }

    private static JsonNode json(HttpServlet servlet, String... params) throws Exception {
        return MAPPER.readTree(call(servlet, params));
    }

    /** Every value of a key, in order: the servlets repeat sub-path keys in one object. */
    private static List<String> values(String body, String key) {
        List<String> values = new ArrayList<String>();
        // Captures either a bracketed value up to the first ']' or a scalar up to the next ',' or
        // '}'. For example, "links":[101,102] yields [101,102], and "pathCost":817.8 yields 817.8.
        Matcher m = Pattern.compile("\"" + key + "\":(\\[[^\\]]*\\]|[^,}]+)").matcher(body);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    /**
     * The validators read the path from the "xml" parameter, with link IDs separated by spaces in
     * traversal order.
     */
    private static String validate(HttpServlet validator, String linkIds) throws Exception {
        return call(validator, "xml", "<path><linkIds>" + linkIds + "</linkIds></path>");
    }

    @Test
    public void shortestPathsBetweenNodesAndLinkPoints() throws Exception {
        HttpServlet sp = servlet(new ChShortestPathServlet());
        JsonNode path = json(sp, "startNodeId", "1", "endNodeId", "3");
        assertEquals("[101,102]", path.get("links").toString());
        // 455.4 for link 101 plus 362.4 for link 102 gives 817.8, the same value that costOnly
        // prints.
        assertEquals(455.4 + 362.4, path.get("pathCost").asDouble(), 1e-9);
        assertEquals("{\"cost\":817.8}", call(sp, "startNodeId", "1", "endNodeId", "3", "costOnly", "true"));

        HttpServlet ch = servlet(new ContractionHierarchyServlet());
        path = json(ch, "startLinkId", "101", "startPercentage", "0.5", "endLinkId", "103", "endPercentage", "0.5");
        assertEquals("[101,102,103]", path.get("links").toString());
        // Half of 101 (227.7 of 455.4), all of 102 (362.4) and half of 103 (232.7) give 822.8;
        // pathCost adds the whole of all three links, 455.4 + 362.4 + 465.4 = 1283.2.
        assertEquals(227.7 + 362.4 + 232.7, path.get("subPathCost").asDouble(), 1e-9);
        assertEquals(1283.2, path.get("pathCost").asDouble(), 1e-9);
        // With geometryOnly, the body is just the LineString through the coordinates of nodes 1, 2
        // and 3.
        assertEquals("{\"type\":\"LineString\",\"coordinates\":[[-73.99,40.75],[-73.9846,40.7502],[-73.9803,40.7501]]}",
                call(ch, "startNodeId", "1", "endNodeId", "3", "returnGeometry", "true", "geometryOnly", "true"));
        // with the path, the geometry is a member of its one JSON object
        path = MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readTree(call(ch, "startNodeId", "1", "endNodeId", "3", "returnGeometry", "true"));
        assertEquals("[101,102]", path.get("links").toString());
    }

    /** A node start and an end on a link out of that very node meet at the node. */
    @Test
    public void nodeToPointOnItsOwnLink() throws Exception {
        JsonNode path = json(servlet(new ChShortestPathServlet()), "startNodeId", "1", "endLinkId", "101",
                "endPercentage", "0.5");
        assertEquals("[101]", path.get("links").toString());
        // 227.7 is half of link 101's cost of 455.4.
        assertEquals(227.7, path.get("subPathCost").asDouble(), 1e-9);
    }

    @Test
    public void alternativePaths() throws Exception {
        String body = call(servlet(new ChAlternativePathsServlet()), "startNodeId", "1", "endNodeId", "12",
                "numPaths", "3");
        assertEquals("[3]", values(body, "numPaths").toString());
        // The three paths are listed in ascending order of cost, and each path repeats its keys in
        // the same body.
        assertEquals("[2130.9, 2185.4, 2195.5]", values(body, "pathCost").toString());
        assertEquals("[[101,102,114,106,117], [110,111,107,108,109], [110,104,105,106,117]]",
                values(body, "links").toString());
    }

    @Test
    public void tsp() throws Exception {
        String body = call(servlet(new ChTspServlet()), "stops", "1,3 9");
        // The tour visits stops 0, 2, 1 and returns to 0; its last leg, 817.8, is the path from 1
        // to 3 reversed, so it shows as negative link IDs.
        assertEquals("[[0,2,1,0]]", values(body, "tspOrder").toString());
        assertEquals("[901.1, 1598.2, 817.8]", values(body, "subPathCost").toString());
        assertEquals("[[110,111], [-111,104,-112,102], [-102,-101]]", values(body, "links").toString());
    }

    /** The flat analysts take no turn restrictions; Dijkstra counts the end link up to the point. */
    @Test
    public void dijkstraAndBidirectionalDijkstra() throws Exception {
        JsonNode path = json(servlet(new DijkstraServlet()), "startLinkId", "101", "startPercentage", "0.5",
                "endLinkId", "103", "endPercentage", "0.5");
        // The same 822.8 as the contraction-hierarchy answer, 227.7 + 362.4 + 232.7, because this
        // path contains no restricted turn.
        assertEquals(822.8, path.get("subPathCost").asDouble(), 1e-9);
        assertEquals(1283.2, path.get("pathCost").asDouble(), 1e-9);

        path = json(servlet(new BidirectionalDijkstraServlet()), "startNodeId", "1", "endNodeId", "6");
        // 101 then 112 is exactly the restricted turn, which is taken here because this servlet
        // ignores restrictions.
        assertEquals("[101,112]", path.get("links").toString());
        assertEquals(455.4 + 414.5, path.get("pathCost").asDouble(), 1e-9);
    }

    /** 1 -> 6 is 101, 112 (869.9) without the restriction; 110, 104 (876.6) with it. */
    @Test
    public void restrictedTurnAvoided() throws Exception {
        HttpServlet sp = servlet(new ChShortestPathServlet());
        JsonNode path = json(sp, "startNodeId", "1", "endNodeId", "6");
        assertEquals("[110,104]", path.get("links").toString());
        assertEquals(478.2 + 398.4, path.get("pathCost").asDouble(), 1e-9);
        assertEquals("{\"cost\":876.6}", call(sp, "startNodeId", "1", "endNodeId", "6", "costOnly", "true"));

        // The REST analyst, loaded under CH_NAME with restrictions, must agree with the servlet:
        // the same cost of 876.6, starting on link 110.
        SubPath rest = AnalysisEngine.getAnalyst(CH_NAME).shortestPath(new PointOnNet[] { new PointOnNet(1) },
                new PointOnNet[] { new PointOnNet(6) }, Direction.FORWARD);
        assertEquals(876.6, rest.getCost(), 1e-9);
        assertEquals(110, rest.getReferencePath().getLinkId(0));
    }

    /**
     * Coming off 101 at node 2, the path turns back at node 3 and passes node 2 again to take 112:
     * 101 from its middle (227.7) + 102 + -102 (362.4 each), then all of 112 or half of it.
     */
    @Test
    public void restrictedTurnAvoidedByComingBackToTheJunction() throws Exception {
        HttpServlet sp = servlet(new ChShortestPathServlet());
        JsonNode path = json(sp, "startLinkId", "101", "startPercentage", "0.5", "endNodeId", "6");
        assertEquals("[101,102,-102,112]", path.get("links").toString());
        assertEquals(227.7 + 362.4 + 362.4 + 414.5, path.get("subPathCost").asDouble(), 1e-9);

        path = json(sp, "startNodeId", "1", "endLinkId", "112", "endPercentage", "0.5");
        assertEquals("[101,102,-102,112]", path.get("links").toString());
        assertEquals(1387.4, path.get("subPathCost").asDouble(), 1e-9);
    }

    @Test
    public void turnRestrictionValidator() throws Exception {
        HttpServlet validator = servlet(new TurnRestrictionValidatorServlet(), "chName", CH_NAME);
        // linkIndexes are zero-based positions in the submitted path, so 1 and 2 are the positions
        // of 101 and 112 in "-110 101 112".
        assertEquals("<turnRestrictionValidationResponse><isValid>false</isValid><invalidSegment>"
                + "<linkIndexes>1 2</linkIndexes><linkIds>101 112</linkIds></invalidSegment>"
                + "</turnRestrictionValidationResponse>", validate(validator, "-110 101 112"));
        assertEquals("<turnRestrictionValidationResponse><isValid>true</isValid></turnRestrictionValidationResponse>",
                validate(validator, "110 104 -112 102"));
        // the same junction the other way round is not restricted
        assertEquals("<turnRestrictionValidationResponse><isValid>true</isValid></turnRestrictionValidationResponse>",
                validate(validator, "-112 -101"));
    }

    /** The analyst's constraints report node ranges; the turn at the end spans links 1 and 2. */
    @Test
    public void constraintValidator() throws Exception {
        HttpServlet validator = servlet(new ConstraintValidatorServlet(), "chName", CH_NAME);
        assertEquals("<turnRestrictionValidationResponse><isValid>false</isValid><invalidSegment>"
                + "<linkIndexes>1 2</linkIndexes><linkIds>101 112</linkIds></invalidSegment>"
                + "</turnRestrictionValidationResponse>", validate(validator, "-110 101 112"));
        assertEquals("<turnRestrictionValidationResponse><isValid>true</isValid></turnRestrictionValidationResponse>",
                validate(validator, "110 104 -112 102"));
    }

    /** The code's own answer: node 99 is unknown. */
    @Test
    public void unknownNode() throws Exception {
        try {
            call(servlet(new ChShortestPathServlet()), "startNodeId", "99", "endNodeId", "3");
            fail();
        } catch (ServletException e) {
            // The servlet wraps the engine's exception in a ServletException, so the test checks
            // the cause's message, which must match the engine's text exactly.
            assertEquals("Node 99 does not exists.", e.getCause().getMessage());
        }
    }
}
