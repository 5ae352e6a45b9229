/*
 * Checks analysts that NetworkAnalystFactory builds from XML elements against worked routes on the
 * sample network. Three shared analysts are created once before all tests; each test then compares
 * costs, node and link lists, percentages, geometry ordinates or tour orders with values traced by
 * hand from the link lengths. Paths are read back through their reference Path, whose node i and
 * node i + 1 are joined by link i. The constraint test builds its own analysts, so the constraints
 * it adds never reach the shared ones.
 */
package oracle.spatial.network.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.analysis.NetworkAnalyst.AnalysisFunction;
import oracle.spatial.network.analysis.NetworkAnalyst.TspTourFlag;
import oracle.spatial.network.analysis.NetworkAnalystFactory.NetworkAnalystType;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.FlatNetworkAnalyst;
import oracle.spatial.network.ch.analysis.NetworkBuffer;
import oracle.spatial.network.ch.analysis.NumberComparisonOperator;

/**
 * The Java API: analysts built by NetworkAnalystFactory from XML settings, CH and FLAT on the
 * sample file set (cost 0, LENGTH in metres), LOD on the H2 network database. Two-way links have
 * a reverse twin with the negated id; 104-106 and 116-117 are one-way.
 */
public class NetworkAnalystFactoryTest {

    /**
     * Tolerance for costs, which the expected values give to one decimal place.
     */
    private static final double DELTA = 0.05;
    /**
     * Built once in createAnalysts and shared by every test, so no test may add constraints to
     * these three.
     */
    private static NetworkAnalyst ch;
    private static NetworkAnalyst flat;
    private static NetworkAnalyst lod;

    @BeforeClass
    public static void createAnalysts() throws Exception {
        // CH and FLAT read the same file set, while LOD names a network and a config file and
        // connects to the H2 database by URL.
        ch = NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.CH, files());
        flat = NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.FLAT, files());
        lod = NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.LOD, element("networkName", "OSM_NY",
                "LODConfigFile", "LODConfigs.xml", "dbUrl", SampleNetwork.DB_URL, "dbUser", SampleNetwork.DB_USER,
                "dbPassword", SampleNetwork.DB_PASSWORD));
    }

    /** An analyst element with the given child elements (name, text, name, text, ...). */
    private static Element element(String... children) throws Exception {
        // The new document only serves as a factory for elements; the root is returned without
        // being appended to it.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("analyst");
        // children alternates element name and text content, so element() with no arguments gives
        // an empty analyst element, as the CRP case uses.
        for (int i = 0; i < children.length; i += 2) {
            Element child = document.createElement(children[i]);
            child.setTextContent(children[i + 1]);
            root.appendChild(child);
        }
        return root;
    }

    private static Element files() throws Exception {
        // Each call builds new elements, so every analyst gets its own settings tree.
        return element("fileDirectory", SampleNetwork.FILES.getPath(), "filePrefix", "",
                "internalToExternalCostRatio", "10");
    }

    /**
     * The API takes each location as an array of points, so a single node is wrapped in a
     * one-element array.
     */
    private static PointOnNet[] node(long id) {
        return new PointOnNet[] { new PointOnNet(id) };
    }

    /**
     * percentage is the fraction along the link from its start node, 0.5 being the middle, as
     * pointsOnLinks checks.
     */
    private static PointOnNet[] onLink(long linkId, float percentage) {
        return new PointOnNet[] { new PointOnNet(linkId, percentage) };
    }

    private static long[] nodes(SubPath subPath) {
        Path path = subPath.getReferencePath();
        // A path of depth d lists d links and d + 1 nodes, e.g. nodes 1, 2, 3, 4 over links 101,
        // 102, 103.
        long[] ids = new long[path.getDepth() + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = path.getNodeId(i);
        }
        return ids;
    }

    private static long[] links(SubPath subPath) {
        Path path = subPath.getReferencePath();
        long[] ids = new long[path.getDepth()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = path.getLinkId(i);
        }
        return ids;
    }

    /**
     * The cost is compared within DELTA, and the node and link ids exactly, in order.
     */
    private static void assertPath(double cost, long[] nodes, long[] links, SubPath subPath) {
        assertEquals(cost, subPath.getCost(), DELTA);
        assertArrayEquals(nodes, nodes(subPath));
        assertArrayEquals(links, links(subPath));
    }

    private static void assertCosts(double[][] expected, double[][] actual) {
        // The expected rows drive the loop, and each row is compared with the same row of actual.
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], actual[i], DELTA);
        }
    }

    private static long[] sorted(long[] ids) {
        // Sorts in place and returns the same array, so buffer node ids compare equal in whatever
        // order they come.
        Arrays.sort(ids);
        return ids;
    }

    private static double tourCost(TspTour tour) {
        double cost = 0;
        // A tour's cost is the sum of its leg costs; a CLOSED tour includes the leg back to the
        // first stop.
        for (SubPath leg : tour.getPaths()) {
            cost += leg.getCost();
        }
        return cost;
    }

    @Test
    public void contractionHierarchyAnalyst() throws Exception {
        // Links 101, 102, 103 in turn: 455.4 + 362.4 + 465.4 = 1283.2.
        assertPath(1283.2, new long[] { 1, 2, 3, 4 }, new long[] { 101, 102, 103 },
                ch.shortestPath(node(1), node(4), Direction.FORWARD));
        SpatialSubPath spatial = ch.spatialShortestPath(node(1), node(4), Direction.FORWARD);
        // Longitude, latitude pairs for nodes 1 to 4 in travel order.
        assertArrayEquals(new double[] { -73.99, 40.75, -73.9846, 40.7502, -73.9803, 40.7501, -73.9748, 40.7497 },
                spatial.getGeometry().getOrdinatesArray(), 1e-9);
    }

    /** The factory joins the files' user data manager (node and link id maps) to FLAT. */
    @Test
    public void flatAnalyst() throws Exception {
        // 455.4 + 362.4 + 458.7 + 398.4 + 456.0 = 2130.9, cheaper than 2166.5 for leaving 7 over
        // 115 and 109.
        assertPath(2130.9, new long[] { 1, 2, 3, 7, 8, 12 }, new long[] { 101, 102, 114, 106, 117 },
                flat.shortestPath(node(1), node(12), Direction.FORWARD));
        // The cost-only call must agree with the cost of the full path.
        assertEquals(2130.9, flat.shortestPathCost(node(1), node(12), Direction.FORWARD), DELTA);
    }

    @Test
    public void lodAnalyst() throws Exception {
        // Twin -103 takes the route back from 4 to 3, and -108, -107 run 11 -> 10 -> 9: 465.4 +
        // 458.7 + 426.6 + 373.3 + 447.6 = 2171.6.
        assertPath(2171.6, new long[] { 4, 3, 7, 11, 10, 9 }, new long[] { -103, 114, 115, -108, -107 },
                lod.shortestPath(node(4), node(9), Direction.FORWARD));
        // 4 -> 8 over one-way 116 (456.2), then 117 (456.0).
        assertEquals(912.2, lod.shortestPathCost(node(4), node(12), Direction.FORWARD), DELTA);
        // BACKWARD reverses the alternatives as it does the shortest path
        assertPath(2171.6, new long[] { 9, 10, 11, 7, 3, 4 }, new long[] { -107, -108, 115, 114, -103 },
                lod.alternativePaths(node(4), node(9), 2, Double.POSITIVE_INFINITY, 0.5, Direction.BACKWARD)[0]);
    }

    /** BACKWARD routes run from the end points to the start points: 12 -> 4 avoids one-way 116, 117. */
    @Test
    public void directions() throws Exception {
        PointOnNet[][] starts = { node(1), node(4) };
        PointOnNet[][] ends = { node(9), node(12) };
        // Row i belongs to start i and column j to end j. 1 -> 9 costs 901.1 in both directions
        // over links 110 and 111, while the pairs with 4 and 12 differ because of one-way 116 and
        // 117.
        assertCosts(new double[][] { { 901.1, 2130.9 }, { 2171.6, 912.2 } },
                ch.manyToManyShortestPathCosts(starts, ends, Direction.FORWARD));
        // BACKWARD gives the cost from each end point to each start point; e.g. 12 -> 1 is 2166.5,
        // the same as the first BACKWARD alternative below.
        assertCosts(new double[][] { { 901.1, 2166.5 }, { 2063.6, 1814.1 } },
                ch.manyToManyShortestPathCosts(starts, ends, Direction.BACKWARD));
        // FLAT agrees with CH on 12 -> 4.
        assertEquals(1814.1, flat.shortestPathCost(node(4), node(12), Direction.BACKWARD), DELTA);
    }

    /**
     * CH and FLAT list a BACKWARD route from the start point on: each link is travelled against
     * the listing (its reverse path is the route in travel order), percentages count along the
     * listing, and the geometry runs as travelled, from the end point to the start point.
     */
    @Test
    public void backwardShortestPaths() throws Exception {
        for (NetworkAnalyst analyst : new NetworkAnalyst[] { ch, flat }) {
            // 12 -> 11 -> 7 -> 3 -> 4: 463.4 + 426.6 + 458.7 + 465.4
            SpatialSubPath fromNodes = analyst.spatialShortestPath(node(4), node(12), Direction.BACKWARD);
            assertPath(1814.1, new long[] { 4, 3, 7, 11, 12 }, new long[] { 103, -114, -115, -109 }, fromNodes);
            // The ordinates start at node 12 and end at node 4, whose position -73.9748, 40.7497
            // closes the forward geometry above.
            assertArrayEquals(new double[] { -73.9749, 40.7579, -73.9804, 40.758, -73.9797, 40.7542, -73.9803, 40.7501,
                    -73.9748, 40.7497 }, fromNodes.getGeometry().getOrdinatesArray(), 1e-9);
            // The reverse path puts 12 first and 4 last while keeping the link ids as listed, so
            // -109 comes first and 103 last.
            Path route = fromNodes.getReferencePath().getEquivalentReversePath();
            assertArrayEquals(new long[] { 12, 4, -109, 103 },
                    new long[] { route.getNodeId(0), route.getNodeId(4), route.getLinkId(0), route.getLinkId(3) });

            // From 103 at 0.5 on to 4 (232.7), 4 -> 1 (1283.2), then along 101 to 0.5 (227.7).
            SubPath onLinks = analyst.shortestPath(onLink(101, 0.5f), onLink(103, 0.5f), Direction.BACKWARD);
            // The listing opens and closes on partial links: 101 between nodes 2 and 1, and 103
            // between nodes 4 and 3; 232.7 + 1283.2 + 227.7 = 1743.6.
            assertPath(1743.6, new long[] { 2, 1, 2, 3, 4, 3 }, new long[] { 101, -101, -102, -103, 103 }, onLinks);
            // The end index points at the fifth and last listed link, 103.
            assertEquals(4, onLinks.getEndIndex());
            assertEquals(1743.6, analyst.shortestPathCost(onLink(101, 0.5f), onLink(103, 0.5f), Direction.BACKWARD), DELTA);

            // From 101 at 0.25 straight on to 0.75 (0.5 * 455.4), listed from node 2.
            SubPath sameLink = analyst.shortestPath(onLink(101, 0.75f), onLink(101, 0.25f), Direction.BACKWARD);
            assertPath(227.7, new long[] { 2, 1 }, new long[] { 101 }, sameLink);
            // The start argument, at 0.75, comes back as 0.25, and the end argument, at 0.25, as
            // 0.75.
            assertEquals(0.25, sameLink.getStartPercentage(), 1e-6);
            assertEquals(0.75, sameLink.getEndPercentage(), 1e-6);
        }
        // The third forward alternative (1, 5, 6, 7, 8, 12) can't be driven back against one-way
        // 104-106 and 117; 12, 11, 10, 6, 2, 1 comes third: 463.4 + 373.3 + 501.5 + 414.5 + 455.4
        SubPath[] alternatives = ch.alternativePaths(node(1), node(12), 3, Double.POSITIVE_INFINITY, 0.5, Direction.BACKWARD);
        // Three alternatives are asked for, and all three are found.
        assertEquals(3, alternatives.length);
        assertPath(2166.5, new long[] { 1, 2, 3, 7, 11, 12 }, new long[] { -101, -102, -114, -115, -109 }, alternatives[0]);
        // 463.4 + 373.3 + 447.6 + 901.1 = 2185.4, the last term being 1 -> 9 over 110 and 111
        // traced in reverse.
        assertPath(2185.4, new long[] { 1, 5, 9, 10, 11, 12 }, new long[] { -110, -111, -107, -108, -109 }, alternatives[1]);
        assertPath(2208.1, new long[] { 1, 2, 6, 10, 11, 12 }, new long[] { -101, -112, -113, -108, -109 }, alternatives[2]);
    }

    /** A point on link L at p lies p of the way from L's start and leaves in L's direction. */
    @Test
    public void pointsOnLinks() throws Exception {
        for (NetworkAnalyst analyst : new NetworkAnalyst[] { ch, flat }) {
            // 0.5 * 455.4 + 362.4 + 0.5 * 465.4
            SubPath middle = analyst.shortestPath(onLink(101, 0.5f), onLink(103, 0.5f), Direction.FORWARD);
            assertPath(822.8, new long[] { 1, 2, 3, 4 }, new long[] { 101, 102, 103 }, middle);
            // The start lies on listed link 0 (101) and the end on listed link 2 (103), both
            // halfway along.
            assertEquals(0, middle.getStartIndex());
            assertEquals(0.5, middle.getStartPercentage(), 1e-6);
            assertEquals(2, middle.getEndIndex());
            assertEquals(0.5, middle.getEndPercentage(), 1e-6);
            // One-way 106 is left towards node 8: 199.2 + 456.0 + 463.4 + 426.6 + 458.7 + 465.4
            assertPath(2469.3, new long[] { 7, 8, 12, 11, 7, 3, 4 }, new long[] { 106, 117, -109, -115, -114, 103 },
                    analyst.shortestPath(onLink(106, 0.5f), node(4), Direction.FORWARD));
            // The twin -101 runs 2 -> 1: 0.75 * 455.4 to node 1, then 1 -> 4.
            assertPath(1624.75, new long[] { 2, 1, 2, 3, 4 }, new long[] { -101, 101, 102, 103 },
                    analyst.shortestPath(onLink(-101, 0.25f), node(4), Direction.FORWARD));
        }
    }

    /** CH keeps dissimilar paths within the cost limit. */
    @Test
    public void alternativePaths() throws Exception {
        // No cost limit, so only the similarity setting of 0.5 limits which paths come back.
        SubPath[] paths = ch.alternativePaths(node(1), node(12), 3, Double.POSITIVE_INFINITY, 0.5, Direction.FORWARD);
        assertEquals(3, paths.length);
        assertPath(2130.9, new long[] { 1, 2, 3, 7, 8, 12 }, new long[] { 101, 102, 114, 106, 117 }, paths[0]);
        assertPath(2185.4, new long[] { 1, 5, 9, 10, 11, 12 }, new long[] { 110, 111, 107, 108, 109 }, paths[1]);
        // 1, 5, 6, 7, 8, 12 costs 2195.5 and shares 106 and 117 with the first path.
        assertPath(2195.5, new long[] { 1, 5, 6, 7, 8, 12 }, new long[] { 110, 104, 105, 106, 117 }, paths[2]);
        // A cost limit of 2190 drops the third path, whose cost is 2195.5.
        assertEquals(2, ch.alternativePaths(node(1), node(12), 3, 2190, 0.5, Direction.FORWARD).length);
        // The third shares 106 and 117 (40 %) with the first.
        assertEquals(2, ch.alternativePaths(node(1), node(12), 3, Double.POSITIVE_INFINITY, 0.3, Direction.FORWARD).length);
    }

    /** Stops 1, 4, 8, 5: each flag has its own cheapest order; CLOSED returns to stop 0. */
    @Test
    public void tspTourFlags() throws Exception {
        // The stops are indexes 0 to 3 into this array, and the expected orders refer to them.
        PointOnNet[][] stops = { node(1), node(4), node(8), node(5) };
        Object[][] expected = {
                { TspTourFlag.CLOSED, new int[] { 0, 1, 2, 3, 0 }, 4380.8 },
                { TspTourFlag.OPEN, new int[] { 3, 0, 1, 2 }, 2217.6 },
                { TspTourFlag.OPEN_FIXED_START, new int[] { 0, 3, 1, 2 }, 2575.1 },
                { TspTourFlag.OPEN_FIXED_END, new int[] { 1, 2, 0, 3 }, 3556.9 },
                { TspTourFlag.OPEN_FIXED_START_END, new int[] { 0, 1, 2, 3 }, 3902.6 } };
        // Each row pairs a flag with its expected order and summed leg cost; the flag name labels
        // a failing assertion.
        for (Object[] e : expected) {
            TspTour tour = ch.tsp(stops, (TspTourFlag) e[0], Direction.FORWARD);
            assertArrayEquals(e[0].toString(), (int[]) e[1], tour.getOrder());
            assertEquals(e[0].toString(), (Double) e[2], tourCost(tour), DELTA);
        }
        // getPaths()[2] is the third leg, from order position 2 to position 3, that is from stop
        // node 8 to stop node 5.
        TspTour closed = ch.tsp(stops, TspTourFlag.CLOSED, Direction.FORWARD);
        // Leg 8 -> 5 runs 8, 12, 11, 10, 9, 5.
        assertPath(2163.2, new long[] { 8, 12, 11, 10, 9, 5 }, new long[] { 117, -109, -108, -107, -111 }, closed.getPaths()[2]);
    }

    @Test
    public void constraints() throws Exception {
        // A fresh analyst, so the prohibited link never affects the shared ch.
        ContractionHierarchyNetworkAnalyst constrainedCh = (ContractionHierarchyNetworkAnalyst)
                NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.CH, files());
        // With 114 prohibited, 1 -> 12 falls back to the route over 5 and 9 at 2185.4, and the
        // cost matrix has to respect the same constraint.
        constrainedCh.addProhibitedLinksConstraint(new long[] { 114 });
        assertPath(2185.4, new long[] { 1, 5, 9, 10, 11, 12 }, new long[] { 110, 111, 107, 108, 109 },
                constrainedCh.shortestPath(node(1), node(12), Direction.FORWARD));
        assertEquals(2185.4, constrainedCh.manyToManyShortestPathCosts(new PointOnNet[][] { node(1) },
                new PointOnNet[][] { node(12) }, Direction.FORWARD)[0][0], DELTA);

        FlatNetworkAnalyst constrainedFlat = (FlatNetworkAnalyst)
                NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.FLAT, files());
        // Node 4 is reached only over 103 (465.4 m).
        constrainedFlat.addLinkCostConstraint(NumberComparisonOperator.LE, 460);
        // With no route left, the path is null and the cost is positive infinity.
        assertNull(constrainedFlat.shortestPath(node(1), node(4), Direction.FORWARD));
        assertEquals(Double.POSITIVE_INFINITY, constrainedFlat.shortestPathCost(node(1), node(4), Direction.FORWARD), 0);
        // The cost limit is cleared before the user-data constraint is added, so the two never act
        // together.
        constrainedFlat.clearConstraints();
        // ROAD_CLASS 3 on 104-106, 116, 117.
        constrainedFlat.addIntLinkUserDataConstraint(0, NumberComparisonOperator.LE, 2);
        // Int user data 0 at most 2 excludes 106 and 117, leaving 114, 115 and 109 for 455.4 +
        // 362.4 + 458.7 + 426.6 + 463.4 = 2166.5.
        assertPath(2166.5, new long[] { 1, 2, 3, 7, 11, 12 }, new long[] { 101, 102, 114, 115, 109 },
                constrainedFlat.shortestPath(node(1), node(12), Direction.FORWARD));
    }

    /** Within 500 m: from node 8 only 12 (one-way 117); towards node 8 from 4 and 7. */
    @Test
    public void flatBufferAndWithinCostPolygon() throws Exception {
        // Buffers exist only on FLAT, so the analyst is cast once support has been checked.
        assertTrue(flat.isAnalysisFunctionSupported(AnalysisFunction.NETWORK_BUFFER));
        NetworkBuffer forward = ((FlatNetworkAnalyst) flat).networkBuffer(node(8), 500, Direction.FORWARD);
        assertArrayEquals(new long[] { 8, 12 }, sorted(forward.getNodeIds()));
        assertEquals(456.0, forward.getNodeCost(12), DELTA);
        NetworkBuffer backward = ((FlatNetworkAnalyst) flat).networkBuffer(node(8), 500, Direction.BACKWARD);
        assertArrayEquals(new long[] { 4, 7, 8 }, sorted(backward.getNodeIds()));
        // Node costs are costs to node 8: from 4 over 116 (456.2) and from 7 over half of 106
        // (398.4).
        assertEquals(456.2, backward.getNodeCost(4), DELTA);
        assertEquals(398.4, backward.getNodeCost(7), DELTA);
        // Around 101@0.5 the search comes back to node 1, so link 101 holds two intervals.
        NetworkBuffer around = ((FlatNetworkAnalyst) flat).networkBuffer(onLink(101, 0.5f), 1000, Direction.FORWARD);
        assertTrue(around.hasLink(101) && around.isCovered(new PointOnNet(101, 0.25f)));
        // getNumberOfLinks must agree with the length of the link id list.
        assertEquals(around.getLinkIds().length, around.getNumberOfLinks());

        // Within 1000 m of node 1: nodes 1, 2, 3, 5, 6 (869.9) and 9 (901.1).
        JGeometry polygon = flat.withinCostPolygon(node(1), 1000, 1, 100, Direction.FORWARD);
        // Vertices are collected as a set of "x,y" strings, so their order and any repeated
        // closing vertex don't matter.
        Set<String> vertices = new HashSet<String>();
        double[] ordinates = polygon.getOrdinatesArray();
        for (int i = 0; i < ordinates.length; i += 2) {
            vertices.add(ordinates[i] + "," + ordinates[i + 1]);
        }
        // Six distinct vertices, one per reached node; the first three are the positions of nodes
        // 1, 2 and 3 seen in the CH geometry.
        assertEquals(new HashSet<String>(Arrays.asList("-73.99,40.75", "-73.9846,40.7502", "-73.9803,40.7501",
                "-73.9899,40.7543", "-73.9852,40.7539", "-73.9901,40.7581")), vertices);
    }

    /** Mistakes the code checks for answer with NetworkAnalysisException. */
    @Test
    public void mistakes() throws Exception {
        try {
            NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.CRP, element());
            fail("CRP built");
        } catch (NetworkAnalysisException e) {
            // CRP is refused with a message that names it.
            assertEquals("CRP analyst is not supported!", e.getMessage());
        }
        // FLAT reports TSP as unsupported, and tsp then throws rather than answering.
        assertFalse(flat.isAnalysisFunctionSupported(AnalysisFunction.TSP));
        try {
            flat.tsp(new PointOnNet[][] { node(1), node(4) }, TspTourFlag.CLOSED, Direction.FORWARD);
            fail("FLAT tsp answered");
        } catch (NetworkAnalysisException e) {
            assertEquals("tsp not supported!", e.getMessage());
        }
        try {
            NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.FLAT,
                    element("fileDirectory", "no/such/directory", "filePrefix", ""));
            fail("FLAT built without files");
        } catch (NetworkAnalysisException e) {
            // A missing file directory is wrapped, with NetworkAccessException as the cause.
            assertTrue(e.getCause() instanceof NetworkAccessException);
        }
        try {
            NetworkAnalystFactory.createNetworkAnalyst(NetworkAnalystType.LOD, element("networkName", "NO_SUCH_NET",
                    "LODConfigFile", "LODConfigs.xml", "dbUrl", SampleNetwork.DB_URL, "dbUser", SampleNetwork.DB_USER,
                    "dbPassword", SampleNetwork.DB_PASSWORD));
            fail("LOD built without a network");
        } catch (NetworkAnalysisException e) {
            // The message names the unknown network.
            assertTrue(e.getMessage().contains("NO_SUCH_NET"));
        }
    }
}
