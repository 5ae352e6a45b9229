package oracle.spatial.network.ch.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.spatial.network.SampleNetwork;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;

/**
 * Runs the grid Preprocessor main on a copy of the sample file set. The grid is laid so that each
 * of the 12 nodes has a level-0 cell of its own (3 rows by 4 columns of 0.005 degrees), so the
 * cell matrices hold plain node-to-node costs.
 */
public class PreprocessorTest {

    static final String MBR = "[-73.9905,40.7455,-73.9705,40.76]";
    static final String CELL_SIZE = "[0.55,0.11]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void copySample(File dir) throws Exception {
        for (File f : SampleNetwork.FILES.listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
    }

    /** Copies the sample file set into dir, runs the main there and reads back dir/grid.bin. */
    static Grid buildGrid(File dir) throws Exception {
        return buildGrid(dir, CELL_SIZE);
    }

    private static Grid buildGrid(File dir, String cellSize) throws Exception {
        copySample(dir);
        Preprocessor.main(new String[] { "-fileDirectory", dir.getPath(), "-filePrefix", "",
                "-logFile", new File(dir, "grid.log").getPath(), "-logLevel", "ERROR",
                "-mbr", MBR, "-cellSize", cellSize, "-range", "3", "-thread", "2" });
        return GridDao.readGridFromFile(new File(dir, "grid.bin").getPath());
    }

    @Test
    public void writesCellsWithTheirCostMatrices() throws Exception {
        Grid grid = buildGrid(tmp.getRoot());

        assertArrayEquals(new int[] { 12, 12 }, grid.getNumOfCell());
        assertArrayEquals(new double[] { 0.005, 0.001 }, grid.getDegrees(), 0);
        Cell[][] level0 = grid.getCells()[0];
        assertEquals(3, level0.length);
        assertEquals(4, level0[0].length);
        assertEquals(15, grid.getCells()[1].length);
        assertEquals(20, grid.getCells()[1][0].length);

        // node 8 at the east end of Market Street
        Cell node8 = level0[1][3];
        assertEquals(1, node8.getNumOfNodes());
        assertArrayEquals(new double[] { -73.975, 40.7538 }, node8.getCentroidNodeCoords(), 0);

        // Main Street (links 101-103) is the highway: its nodes 1-4 are the cells' highway nodes,
        // node 1 included although its first outgoing link has internal id 0
        for (int c = 0; c < 4; c++) {
            assertArrayEquals(level0[0][c].getCentroidNodeCoords(), level0[0][c].getCentroidNodeCoordsHighway(), 0);
            assertNull(level0[1][c].getCentroidNodeCoordsHighway());
        }

        // node 1 to node 4 along Main Street: 22.8 + 18.1 + 23.3 s, 455.4 + 362.4 + 465.4 m
        CellCost oneToFour = level0[0][0].getL0tol0()[0][3];
        assertEquals(64, oneToFour.travelTime);
        assertEquals(1283, oneToFour.travelDistance);

        // node 8 to node 1 must go round by 12, 11, 7, 3, 2 (221.4 s, 2622.5 m); node 1 reaches
        // node 8 by 2, 3, 4 in 109.8 s and by 2, 3, 7 in 1674.9 m
        assertEquals(221, node8.getL0tol0()[0][0].travelTime);
        assertEquals(2622, node8.getL0tol0()[0][0].travelDistance);
        assertEquals(109, node8.getL0tol0r()[0][0].travelTime);
        assertEquals(1674, node8.getL0tol0r()[0][0].travelDistance);

        // level 1: node 5's 5x5 block holds only node 5's own cell, at row 8, column 0
        CellCost[][] block = level0[1][0].getL0tol1();
        assertEquals(8, block[3][0].row);
        assertEquals(0, block[3][0].col);
        assertEquals(0, block[3][0].travelTime);
    }

    @Test
    public void levelOneBlockOfANearlyWholeRatio() throws Exception {
        // degrees 0.0045 / 0.0015 give 2.9999999999999996: node 2's cell (1, 1) still holds a 3x3
        // block, down to node 6's level-1 cell (5, 3), 41.5 s from node 2
        CellCost six = buildGrid(tmp.getRoot(), "[0.495,0.165]").getCells()[0][1][1].getL0tol1()[2][0];
        assertEquals(5, six.row);
        assertEquals(41, six.travelTime);
    }

    @Test(timeout = 20000)
    public void analystGroupsDoNotWaitForTheGridsTasks() throws Exception {
        copySample(tmp.getRoot());
        // an analyst that splits its many-to-many costs into groups of one point submits them to a
        // pool of its own: the grid's two tasks hold both threads of the grid's pool
        new Preprocessor(tmp.getRoot().getPath(), "") {
            @Override
            public ContractionHierarchyNetworkAnalyst initChAnalyst(boolean reducedEdge) {
                ContractionHierarchyNetworkAnalyst analyst = super.initChAnalyst(reducedEdge);
                analyst.setGroupSize(1);
                return analyst;
            }
        }.preprocess(Preprocessor.parseMbrString(MBR), Preprocessor.parseCellSizeString(CELL_SIZE), 2);
        Grid grid = GridDao.readGridFromFile(new File(tmp.getRoot(), "grid.bin").getPath());
        assertEquals(1283, grid.getCells()[0][0][0].getL0tol0()[0][3].travelDistance);
    }

    @Test
    public void logLevelNames() {
        assertEquals(9, Preprocessor.stringToIntLogLevel("FATAL"));
        assertEquals(0, Preprocessor.stringToIntLogLevel("finest"));
        assertEquals(7, Preprocessor.stringToIntLogLevel("TRACE"));
    }
}
