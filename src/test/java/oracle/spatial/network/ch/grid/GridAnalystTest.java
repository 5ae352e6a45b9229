package oracle.spatial.network.ch.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.analysis.Direction;

/**
 * Reachable areas from the grid the Preprocessor builds on the sample (one node per level-0
 * cell, see PreprocessorTest), so the reached points are the nodes whose cost from the start is
 * within the limit. The start lies in node 1's level-0 and level-1 cells.
 */
public class GridAnalystTest {

    private static final double[] START = { -73.9899, 40.7501 };
    private static final double[][] NODES = { null, { -73.99, 40.75 }, { -73.9846, 40.7502 }, { -73.9803, 40.7501 },
            { -73.9748, 40.7497 }, { -73.9899, 40.7543 }, { -73.9852, 40.7539 }, { -73.9797, 40.7542 },
            { -73.975, 40.7538 }, { -73.9901, 40.7581 }, { -73.9848, 40.7584 }, { -73.9804, 40.758 },
            { -73.9749, 40.7579 } };
    private static final GeometryFactory JTS = new GeometryFactory();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GridAnalyst analyst;

    @BeforeClass
    public static void buildGrid() throws Exception {
        PreprocessorTest.buildGrid(tmp.getRoot());
        analyst = new GridAnalyst(new File(tmp.getRoot(), "grid.bin").getPath());
    }

    /** The sample node numbers at the points of a multipoint. */
    private static Set<Integer> nodes(JGeometry multiPoint) {
        double[] ords = multiPoint.getOrdinatesArray();
        Set<Integer> found = new TreeSet<>();
        for (int i = 0; i < ords.length; i += 2) {
            for (int n = 1; n < NODES.length; n++) {
                if (NODES[n][0] == ords[i] && NODES[n][1] == ords[i + 1]) {
                    found.add(n);
                }
            }
        }
        return found;
    }

    private static Set<Integer> nodes(Integer... ids) {
        return new TreeSet<>(Set.of(ids));
    }

    private static Polygon polygon(JGeometry g) {
        assertEquals(3, g.getType());
        double[] ords = g.getOrdinatesArray();
        Coordinate[] ring = new Coordinate[ords.length / 2];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = new Coordinate(ords[2 * i], ords[2 * i + 1]);
        }
        return JTS.createPolygon(ring);
    }

    /** The polygon holds the start inside and every point of the multipoint. */
    private static Polygon checkHull(JGeometry hull, JGeometry multiPoint) {
        Polygon p = polygon(hull);
        assertTrue(p.contains(JTS.createPoint(new Coordinate(START[0], START[1]))));
        double[] ords = multiPoint.getOrdinatesArray();
        for (int i = 0; i < ords.length; i += 2) {
            assertTrue(p.covers(JTS.createPoint(new Coordinate(ords[i], ords[i + 1]))));
        }
        return p;
    }

    @Test
    public void timeOrDistance() {
        // 50 s: 2 (22.8), 3 (40.9), 5 (47.8); 4 and 6 take 64 s
        assertEquals(nodes(1, 2, 3, 5), nodes(analyst.withinCostMultiPoint(START, 50, true, Direction.FORWARD)));
        // 500 m: 2 (455.4), 5 (478.2); 3 is 817.8 m away. The same 500 as seconds reaches all 12
        assertEquals(nodes(1, 2, 5), nodes(analyst.withinCostMultiPoint(START, 500, false, Direction.FORWARD)));
        assertEquals(12, nodes(analyst.withinCostMultiPoint(START, 500, true, Direction.FORWARD)).size());
    }

    @Test
    public void direction() {
        // Node 1 reaches 8 in 109.8 s, but from 8 the one-way links lead north first (221.4 s);
        // 12 is 155.4 s away and 175.8 s back
        Set<Integer> forward = nodes(analyst.withinCostMultiPoint(START, 150, true, Direction.FORWARD));
        Set<Integer> backward = nodes(analyst.withinCostMultiPoint(START, 150, true, Direction.BACKWARD));
        assertEquals(nodes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), forward);
        assertEquals(nodes(1, 2, 3, 4, 5, 6, 7, 9, 10, 11), backward);
        assertTrue(polygon(analyst.withinCostPolygon(START, 150, true, Direction.BACKWARD, 3.0)).getArea()
                < polygon(analyst.withinCostPolygon(START, 150, true, Direction.FORWARD, 3.0)).getArea());
    }

    @Test
    public void inMemoryOrDatabaseHull() throws Exception {
        JGeometry reached = analyst.withinCostMultiPoint(START, 150, true, Direction.FORWARD);
        Polygon dig = checkHull(analyst.withinCostPolygon(START, 150, true, Direction.FORWARD, 3.0), reached);
        try (Connection conn = DriverManager.getConnection(SampleNetwork.DB_URL, SampleNetwork.DB_USER,
                SampleNetwork.DB_PASSWORD)) {
            Polygon concave = checkHull(analyst.withinCostPolygon(START, 150, true, Direction.FORWARD, conn), reached);
            Polygon convex = checkHull(analyst.withinCostPolygon(START, 150, true, Direction.FORWARD, conn, 0.05, false, true),
                    reached);
            // the dig factor 3 keeps the convex hull; the database hull with ratio 0.05 digs in
            assertEquals(convex.getArea(), dig.getArea(), 1e-12);
            assertTrue(concave.getArea() < convex.getArea());
        }
    }

    @Test
    public void pointOutsideTheGridTakesTheNearestEdgeCell() {
        // west of the grid at node 5's latitude: answered as from node 5 (100 s reaches 1, 2, 3,
        // 6, 7, 9, 10; 4 is 112 s away)
        double[] outside = { -73.995, 40.7543 };
        JGeometry fromOutside = analyst.withinCostMultiPoint(outside, 100, true, Direction.FORWARD);
        assertEquals(nodes(1, 2, 3, 5, 6, 7, 9, 10), nodes(fromOutside));
        assertArrayEquals(analyst.withinCostMultiPoint(NODES[5], 100, true, Direction.FORWARD).getOrdinatesArray(),
                fromOutside.getOrdinatesArray(), 0);
    }
}
