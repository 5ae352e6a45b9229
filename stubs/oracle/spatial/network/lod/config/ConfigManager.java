/* Stand-in for the vendor's oracle.spatial.network.lod.config.ConfigManager: the process-wide
 * LOD configuration, read from a plain XML file, written for this project. */
package oracle.spatial.network.lod.config;

import java.io.InputStream;

import org.w3c.dom.Element;

import oracle.spatial.network.lod.util.XMLUtility;

/**
 * Configuration form (every element optional):
 * <pre>
 * &lt;LODConfigs&gt;
 *   &lt;engine&gt;
 *     &lt;numThreads&gt;4&lt;/numThreads&gt;
 *   &lt;/engine&gt;
 * &lt;/LODConfigs&gt;
 * </pre>
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private final EngineConfig engineConfig = new EngineConfig();

    private ConfigManager() {
    }

    public static ConfigManager getConfigManager() {
        return instance;
    }

    public EngineConfig getEngineConfig() {
        return engineConfig;
    }

    /**
     * Applies the values found in the XML to this manager. A null stream changes nothing;
     * a value that is absent keeps its current setting.
     */
    public void loadConfig(InputStream in) throws Exception {
        if (in == null) {
            return;
        }
        Element root = XMLUtility.getDocumentBuilderFactory().newDocumentBuilder().parse(in).getDocumentElement();
        Element engine = null;
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "engine".equals(n.getNodeName())) {
                engine = (Element) n;
                break;
            }
        }
        if (engine != null) {
            String numThreads = XMLUtility.getFirstChildElementValue(engine, null, "numThreads");
            if (numThreads != null) {
                engineConfig.setNumThreads(Integer.parseInt(numThreads));
            }
        }
    }

    /** Settings of the LOD analysis engine; the thread count defaults to 1. */
    public static class EngineConfig {

        private volatile int numThreads = 1;

        public int getNumThreads() {
            return numThreads;
        }

        /** @throws IllegalArgumentException if numThreads is below 1 */
        public void setNumThreads(int numThreads) {
            if (numThreads < 1) {
                throw new IllegalArgumentException("numThreads must be at least 1: " + numThreads);
            }
            this.numThreads = numThreads;
        }
    }
}
