package oracle.spatial.network.ch.io;

/**
 * The version of the data processor, written into the network info file of every network it
 * builds.
 */
public class Version {

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}
