/*
 * Runs each task of the Preprocessor main on the sample network in H2 and checks the files and
 * tables it writes. The @BeforeClass method runs the NETWORK, USER_DATA, two CONTRACTION_HIERARCHY
 * and CONNECTED_COMPONENT tasks once into a shared temporary directory, and most tests only read
 * that directory back. The partitioned tasks and the file-sourced NETWORK build each write to a
 * fresh directory of their own, so their files never mix with the shared set. Costs are checked
 * against the sample's street lengths and times, scaled by 10, and contraction hierarchy costs are
 * checked against a Dijkstra analyst over every node pair.
 */
package oracle.spatial.network.ch.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.NdmToFileWriter;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.NetworkInfo;

/**
 * Runs each task of the Preprocessor main on the sample network in H2 and reads the files and
 * tables it writes back.
 */
public class PreprocessorTest {

    /**
     * Two cost columns, both scaled by 10 before storage: link 101's 455.4 m and 22.8 s are read
     * back as 4554 and 228.
     */
    private static final String COSTS = "-linkCostColumns LENGTH,TRAVEL_TIME -costUnits meter,second -costScaleFactors 10,10";
    /**
     * Node and link geometry plus two user data columns; HIGHWAY is the only boolean column and
     * STREET_NAME the only string column, so each sits at reader index 0.
     */
    private static final String USER_DATA = "-processNodeGeometry true -processLinkGeometry true -processLinkUserData true"
            + " -booleanLinkUserDataColumns HIGHWAY -stringLinkUserDataColumns STREET_NAME";

    /**
     * Set once by buildFileSet and read by every test except the partitioned, file-source and
     * unknown-network ones.
     */
    private static String dir;

    @BeforeClass
    public static void buildFileSet() throws Exception {
        // The tasks run in this order, NETWORK first, each writing into the same directory the
        // later tasks and the tests read from.
        dir = Files.createTempDirectory("ch").toString();
        preprocess(dir, "-task NETWORK -saveIdMapsToDB true " + COSTS);
        preprocess(dir, "-task USER_DATA " + COSTS + " " + USER_DATA);
        // Cost index 0 (length) also saves node levels to node_level.bin and to the NODE_CH_LEVEL
        // table, both checked in contractionHierarchyCostsEqualDijkstra.
        preprocess(dir, "-task CONTRACTION_HIERARCHY -costIndex 0 -saveNodeLevel true -saveContractionHierarchyLevelsToDB true " + COSTS);
        // A second hierarchy for cost index 1 (time), which chAnalyst(dir, 1) loads.
        preprocess(dir, "-task CONTRACTION_HIERARCHY -costIndex 1 " + COSTS);
        preprocess(dir, "-task CONNECTED_COMPONENT " + COSTS);
    }

    /**
     * Puts the database, network, directory and log file options in front of the task options and
     * calls main directly. args is split on single spaces, so a value must not hold a space; that
     * is why column lists are joined with commas.
     */
    static void preprocess(String fileDirectory, String args) throws Exception {
        String[] db = { "-dbUrl", SampleNetwork.DB_URL, "-dbUser", SampleNetwork.DB_USER, "-dbPassword", SampleNetwork.DB_PASSWORD,
                "-networkName", SampleNetwork.NETWORK_NAME, "-fileDirectory", fileDirectory,
                "-logFile", new File(fileDirectory, "ch.log").getPath() };
        String[] rest = args.split(" ");
        String[] all = new String[db.length + rest.length];
        System.arraycopy(db, 0, all, 0, db.length);
        System.arraycopy(rest, 0, all, db.length, rest.length);
        Preprocessor.main(all);
    }

    /**
     * Opens a new connection per call. The name is pasted into the SQL as given, so names with $
     * must bring their own double quotes.
     */
    private static int count(String table) throws SQLException {
        try (Connection c = DriverManager.getConnection(SampleNetwork.DB_URL, SampleNetwork.DB_USER, SampleNetwork.DB_PASSWORD);
                ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Rebuilds an analyst from the files alone: the network structure with the cost file of
     * costIndex, the hierarchy built for that index, cost data with scale factors 10 and 10 for
     * indexes 0 and 1, and user data with every flag off. Its costs come back unscaled, 1283.2 m
     * for nodes 1 to 4.
     */
    private static ContractionHierarchyNetworkAnalyst chAnalyst(String fileDirectory, int costIndex) throws Exception {
        CsrNetwork network = new CsrNetwork(IOUtility.readOriginalNetworkStructure(fileDirectory, ""), null,
                IOUtility.readLinkCost(fileDirectory, "", costIndex));
        return new ContractionHierarchyNetworkAnalyst(IOUtility.readContractionHierarchy(fileDirectory, "", costIndex), network,
                costIndex, new CostDataManager(fileDirectory, "", new double[] { 10, 10 }, null, new int[] { 0, 1 }),
                new UserDataManager(fileDirectory, "", false, false, false, false), IOUtility.readNetworkInfo(fileDirectory, ""));
    }

    /**
     * The analysts take arrays of candidate points; here each array holds a single node.
     */
    private static PointOnNet[] node(long id) {
        return new PointOnNet[] { new PointOnNet(id) };
    }

    @Test
    public void networkTaskWritesStructureCostsAndIdMaps() throws Exception {
        NetworkInfo info = IOUtility.readNetworkInfo(dir, "");
        // 12 nodes. The 17 links plus their 12 reverse twins make 29.
        assertEquals(12, info.getNumNodes());
        // 17 links, 12 of them two-way with a reverse twin
        assertEquals(29, info.getNumLinks());
        InternalExternalIdMap linkIds = IOUtility.readLinkIdMap(dir, "");
        int link101 = linkIds.getInternalId(101);
        // 455.4 m times the scale factor 10.
        assertEquals(4554, IOUtility.readLinkCost(dir, "", 0)[link101]);
        // 22.8 s times 10.
        assertEquals(228, IOUtility.readLinkCost(dir, "", 1)[link101]);
        // The reverse twin -101 gets its own internal id but the same cost.
        assertEquals(4554, IOUtility.readLinkCost(dir, "", 0)[linkIds.getInternalId(-101)]);
        // -saveIdMapsToDB wrote one row per node and one per link, twins included.
        assertEquals(12, count("\"OSM_NY_NIDMAP$\""));
        assertEquals(29, count("\"OSM_NY_LIDMAP$\""));
    }

    @Test
    public void userDataTaskWritesGeometryAndColumns() throws Exception {
        UserDataManager userData = new UserDataManager(dir, "", true, true, false, true);
        JGeometry node1 = userData.getPointOnNetGeometry(new PointOnNet(1));
        assertEquals(-73.99, node1.getPoint()[0], 1e-6);
        assertEquals(40.75, node1.getPoint()[1], 1e-6);
        // STREET_NAME is the only string column, so reader 0 holds it.
        int link109 = userData.getLinkIdMap().getInternalId(109);
        assertEquals("Broad Street", userData.getStringLinkUserDataReaders()[0].readString(link109));
        // The boolean reader is indexed by internal link id; the reverse twin -102 carries Main
        // Street's HIGHWAY flag too.
        assertTrue(userData.getBooleanLinkUserDataReaders()[0].readBoolean(userData.getLinkIdMap().getInternalId(-102)));
        // links are read back in their own direction, twins reversed, past the first bytes of
        // the file's twin flags too
        for (long link : new long[] { 101, 115 }) {
            double[] line = userData.getLinkGeometryReader().readGeometry(userData.getLinkIdMap().getInternalId(link)).getOrdinatesArray();
            double[] twin = userData.getLinkGeometryReader().readGeometry(userData.getLinkIdMap().getInternalId(-link)).getOrdinatesArray();
            // Each link is a two-point line, so the twin's ordinates with its points swapped must
            // equal the link's own.
            assertArrayEquals(new double[] { twin[2], twin[3], twin[0], twin[1] }, line, 0);
        }
        // Link 115 starts at node 7's longitude.
        assertEquals(-73.9797, userData.getLinkGeometryReader().readGeometry(userData.getLinkIdMap().getInternalId(115)).getOrdinatesArray()[0], 1e-9);
        // half way along link 110, from node 1 (-73.99, 40.75) to node 5 (-73.9899, 40.7543)
        JGeometry onLink = userData.getPointOnNetGeometry(new PointOnNet(110, 0.5f));
        // The midpoint latitude (40.75 + 40.7543) / 2 = 40.75215.
        assertEquals(40.75215, onLink.getPoint()[1], 1e-4);
    }

    @Test
    public void contractionHierarchyCostsEqualDijkstra() throws Exception {
        ContractionHierarchyNetworkAnalyst ch = chAnalyst(dir, 0);
        // The Dijkstra analyst reads the same files and returns stored costs, still scaled by 10.
        DijkstraNetworkAnalyst dijkstra = new DijkstraNetworkAnalyst(dir, "", 10, false);
        // All 144 ordered pairs, including each node to itself.
        for (long from = 1; from <= 12; from++) {
            for (long to = 1; to <= 12; to++) {
                double expected = dijkstra.shortestPathCost(node(from), node(to), Direction.FORWARD) / 10.0;
                assertEquals(from + "->" + to, expected, ch.shortestPathCost(node(from), node(to), Direction.FORWARD), 1e-9);
            }
        }
        // Main Street 101, 102, 103: 455.4 + 362.4 + 465.4 metres, 22.8 + 18.1 + 23.3 seconds
        assertEquals(1283.2, ch.shortestPathCost(node(1), node(4), Direction.FORWARD), 1e-9);
        // 22.8 + 18.1 + 23.3 = 64.2 s with the time hierarchy.
        assertEquals(64.2, chAnalyst(dir, 1).shortestPathCost(node(1), node(4), Direction.FORWARD), 1e-9);
        // One level per node.
        assertEquals(12, IOUtility.readNodeLevel(new ObjectInputStream(new FileInputStream(new File(dir, "node_level.bin")))).length);
        assertEquals(12, count("NODE_CH_LEVEL"));
    }

    @Test
    public void partitionedTasksWriteTheirFiles() throws Exception {
        // A separate directory, so the partitioned files never replace the shared set.
        String partitioned = Files.createTempDirectory("chp").toString();
        preprocess(partitioned, "-task NETWORK -useNetworkPartition true " + COSTS);
        preprocess(partitioned, "-task USER_DATA " + COSTS + " " + USER_DATA);
        preprocess(partitioned, "-task CONTRACTION_HIERARCHY -costIndex 0 -useNetworkPartition true " + COSTS);
        preprocess(partitioned, "-task MAX_REACH -costIndex 0 " + COSTS);
        preprocess(partitioned, "-task SAMPLE_NODE -sampleRatio 0.5 " + COSTS);
        assertTrue(new CsrNetwork(IOUtility.readOriginalNetworkStructure(partitioned, ""), null,
                IOUtility.readLinkCost(partitioned, "", 0)).isPartitioned());
        // The partitioned hierarchy still holds a level for each of the 12 nodes.
        assertEquals(12, IOUtility.readContractionHierarchy(new File(partitioned, "partitioned_contraction_hierarchy.bin").getPath())
                .getNodeLevels().length);
        InternalExternalIdMap nodeIds = IOUtility.readNodeIdMap(partitioned, "");
        // partition 1 holds the two western columns of the grid, partition 2 the eastern ones:
        // each lands end is its outer column, and max reach is kept for the boundary nodes
        int[][] landsEnd = IOUtility.readLandsEnd(partitioned, "");
        // external sorts the ids, so file order does not matter.
        assertArrayEquals(new long[] { 1, 5, 9 }, external(nodeIds, landsEnd[0]));
        assertArrayEquals(new long[] { 4, 8, 12 }, external(nodeIds, landsEnd[1]));
        // The max reach keys are the six middle nodes, none of them in an outer column.
        assertArrayEquals(new long[] { 2, 3, 6, 7, 10, 11 }, external(nodeIds, IOUtility.readMaxReach(partitioned, "", 0).keys()));
        // half of each partition's six nodes
        int[][] samples = IOUtility.readSampleNodes(partitioned, "");
        // -sampleRatio 0.5 of six nodes gives three samples per partition.
        assertArrayEquals(new int[] { 3, 3 }, new int[] { samples[0].length, samples[1].length });
    }

    /**
     * Maps internal ids to external ones and sorts them ascending, so arrays read from the files
     * compare regardless of order.
     */
    private static long[] external(InternalExternalIdMap ids, int[] internal) {
        long[] external = new long[internal.length];
        for (int i = 0; i < internal.length; i++) {
            external[i] = ids.getExternalId(internal[i]);
        }
        Arrays.sort(external);
        return external;
    }

    @Test
    public void componentTaskWritesItsFile() throws Exception {
        DisjointGroups components = IOUtility.readConnectedComponents(dir, "");
        // every node reaches every other one
        assertEquals(1, components.getNumberOfGroups());
        assertEquals(12, components.getNumberOfMembers());
    }

    @Test
    public void networkTaskReadsNdmToFileWriterFiles() throws Exception {
        // NdmToFileWriter dumps the tables to ds_* files here, and the NETWORK task reads them
        // back with -dataSourceType FILE instead of the database options.
        String files = Files.createTempDirectory("ds").toString();
        NdmToFileWriter.main(new String[] { "-dbUrl", SampleNetwork.DB_URL, "-dbUser", SampleNetwork.DB_USER, "-dbPassword",
                SampleNetwork.DB_PASSWORD, "-networkName", SampleNetwork.NETWORK_NAME, "-linkCostColumns", "LENGTH,TRAVEL_TIME",
                "-costUnits", "meter,second", "-fileDirectory", files });
        Preprocessor.main(new String[] { "-task", "NETWORK", "-dataSourceType", "FILE", "-networkName", SampleNetwork.NETWORK_NAME,
                "-linkCostColumns", "LENGTH,TRAVEL_TIME", "-costUnits", "meter,second", "-numCosts", "2", "-fileDirectory", files,
                "-logFile", new File(files, "ch.log").getPath() });
        // the same network as the database build: each two-way link with its reverse twin, the same ids and costs
        assertEquals(29, IOUtility.readNetworkInfo(files, "").getNumLinks());
        InternalExternalIdMap fromDb = IOUtility.readLinkIdMap(dir, "");
        InternalExternalIdMap fromFiles = IOUtility.readLinkIdMap(files, "");
        // Checking every internal id shows the file build numbers links exactly as the database
        // build does.
        for (int link = 0; link < 29; link++) {
            assertEquals(fromDb.getExternalId(link), fromFiles.getExternalId(link));
        }
        assertArrayEquals(IOUtility.readLinkCost(dir, "", 0), IOUtility.readLinkCost(files, "", 0));
        assertArrayEquals(IOUtility.readLinkCost(dir, "", 1), IOUtility.readLinkCost(files, "", 1));
        // Dividing by 10 gives metres again, so the file build scales costs as the database build
        // does; Main Street is as long from node 4 back to node 1.
        assertEquals(1283.2, new DijkstraNetworkAnalyst(files, "", 10, false).shortestPathCost(node(4), node(1), Direction.FORWARD) / 10.0,
                1e-9);
    }

    @Test
    public void unknownNetworkNameIsReported() throws Exception {
        String nope = Files.createTempDirectory("nope").toString();
        try {
            Preprocessor.main(new String[] { "-task", "NETWORK", "-dbUrl", SampleNetwork.DB_URL, "-dbUser", SampleNetwork.DB_USER,
                    "-dbPassword", SampleNetwork.DB_PASSWORD, "-networkName", "NOPE", "-linkCostColumns", "LENGTH",
                    "-fileDirectory", nope, "-logFile", new File(nope, "ch.log").getPath() });
            // Reached only if main returns without throwing.
            fail();
        } catch (NetworkAccessException e) {
            assertEquals("Metadata does not exist for network NOPE", e.getMessage());
        }
    }
}
