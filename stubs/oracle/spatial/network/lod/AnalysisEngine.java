/* Stand-in for the vendor's oracle.spatial.network.lod.AnalysisEngine: the process-wide thread pool for parallel analysis, written for this project. */
package oracle.spatial.network.lod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.spatial.network.lod.config.ConfigManager;

/** The pool size is ConfigManager's engine thread count at startup(). */
public class AnalysisEngine
{
    private static final AnalysisEngine engine = new AnalysisEngine();

    private ExecutorService pool;

    private AnalysisEngine()
    {
    }

    public static AnalysisEngine getAnalysisEngine()
    {
        return engine;
    }

    public synchronized boolean isRunning()
    {
        return pool != null;
    }

    public synchronized void startup()
    {
        if (pool == null)
        {
            int n = Math.max(1, ConfigManager.getConfigManager().getEngineConfig().getNumThreads());
            pool = Executors.newFixedThreadPool(n, r -> {
                Thread t = new Thread(r, "lod-analysis");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Lets running tasks finish; the engine can be started again. */
    public synchronized void shutdown()
    {
        if (pool != null)
        {
            pool.shutdown();
            pool = null;
        }
    }

    /** The pool, or null when the engine is not running. */
    synchronized ExecutorService getExecutor()
    {
        return pool;
    }
}
