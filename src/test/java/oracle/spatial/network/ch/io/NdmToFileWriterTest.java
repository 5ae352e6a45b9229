/*
 * Dumps the sample network's tables to ds_* files with NdmToFileWriter's main and reads the raw
 * values back through object streams. Each test writes into a fresh temporary directory, and
 * readDoubles reads one double per link row in table order.
 */
package oracle.spatial.network.ch.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.junit.Test;

import oracle.spatial.network.SampleNetwork;

/**
 * Dumps the sample network's tables to the ds_* files and reads them back.
 */
public class NdmToFileWriterTest {

    /**
     * The database and network options come first and the test's own options follow; every call
     * gets a new directory.
     */
    private static String write(String... extra) throws Exception {
        String dir = Files.createTempDirectory("ds").toString();
        String[] db = { "-dbUrl", SampleNetwork.DB_URL, "-dbUser", SampleNetwork.DB_USER, "-dbPassword", SampleNetwork.DB_PASSWORD,
                "-networkName", SampleNetwork.NETWORK_NAME, "-fileDirectory", dir };
        String[] args = new String[db.length + extra.length];
        System.arraycopy(db, 0, args, 0, db.length);
        System.arraycopy(extra, 0, args, db.length, extra.length);
        NdmToFileWriter.main(args);
        return dir;
    }

    private static double[] readDoubles(File file) throws Exception {
        // One value per link: the sample has 17 links.
        double[] values = new double[17];
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readDouble();
            }
        }
        return values;
    }

    @Test
    public void writesNodesLinksAndEachCostColumn() throws Exception {
        String dir = write("-linkCostColumns", "LENGTH,TRAVEL_TIME", "-costUnits", "meter,second");
        // The link file starts with the first row's id, start node and end node as longs.
        long[] link = new long[3];
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "ds_link.bin")))) {
            for (int i = 0; i < 3; i++) {
                link[i] = in.readLong();
            }
        }
        // the first row of the link table: link 101 from node 1 to node 2
        assertEquals(101, link[0]);
        assertEquals(1, link[1]);
        assertEquals(2, link[2]);
        // The first link row's LENGTH, 455.4 m, unscaled.
        assertEquals(455.4, readDoubles(new File(dir, "ds_link_cost_0.bin"))[0], 1e-9);
        assertEquals(22.8, readDoubles(new File(dir, "ds_link_cost_1.bin"))[0], 1e-9);
        // 12 nodes of 8 bytes each; the 6 extra bytes are the object stream header and the block
        // data marker in front of 96 bytes of data.
        assertEquals(12 * 8, new File(dir, "ds_node.bin").length() - 6);
        assertEquals("OSM_NY", IOUtility.readNetworkInfo(dir, "").getNetworkName());
    }

    @Test
    public void writesTheCostFileOfASingleCostColumn() throws Exception {
        String dir = write("-linkCostColumns", "TRAVEL_TIME", "-costUnits", "second");
        // With only TRAVEL_TIME, the time cost becomes cost file 0.
        assertEquals(22.8, readDoubles(new File(dir, "ds_link_cost_0.bin"))[0], 1e-9);
    }

    @Test
    public void writesNoCostFileWithoutLinkCosts() throws Exception {
        String dir = write("-linkCostColumns", "LENGTH", "-costUnits", "meter", "-dumpLinkCosts", "false");
        // -dumpLinkCosts false skips the cost file even though a cost column is named.
        assertFalse(new File(dir, "ds_link_cost_0.bin").exists());
    }
}
