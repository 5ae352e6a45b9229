package oracle.spatial.network.ch.analysis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.spatial.util.Logger;

/**
 * Singleton class to manage a thread pool.
 *
 */
public class ThreadPoolManager
{

  private static final Logger logger = Logger.getLogger(ThreadPoolManager.class.getName());

  private ExecutorService executor;
  private int numThreads = 1;
  /**
   * Created eagerly at class load, so getInstance needs no locking.
   */
  private static ThreadPoolManager instance = new ThreadPoolManager();

  private ThreadPoolManager()
  {
  }

  /**
   * Get a Singleton instance.
   * @return an instance of ThreadPoolManager
   */
  public static ThreadPoolManager getInstance()
  {
    return instance;
  }

  /**
   * Get the ExecutorService managed by this class
   * @return an instance of ExecutorService
   */
  public ExecutorService getExecutor()
  {
    // Null before startThreadPool and after shutdownThreadPool.
    return executor;
  }

  /**
   * Set number of threads for the thread pool to use. The thread pool should be not be started for this set function to be operational.
   * @param numThreads number of concurrent threads to use
   */
  public void setNumberOfThreads(int numThreads)
  {
    if (isThreadPoolStarted())
    {
      logger.warn("Cannot set the number of threads when the thread pool has started. Do nothing.");
      return;
    }

    // Takes effect at the next startThreadPool.
    this.numThreads = numThreads;
  }

  /**
   * Get number of threads configured for the thread pool.
   * @return number of concurrent threads configured
   */
  public int getNumberOfThreads()
  {
    return numThreads;
  }

  /**
   * Use the configured or the default number of threads to create the thread pool.
   * If the thread pool is started already, this function will do nothing.
   */
  public void startThreadPool()
  {
    if (isThreadPoolStarted())
    {
      logger.info("Thread pool is already started. Do nothing.");
      return;
    }

    // newFixedThreadPool rejects a numThreads below 1 with IllegalArgumentException.
    executor = Executors.newFixedThreadPool(numThreads);
  }

  /**
   * Check whether the thread pool is started and accepting new tasks.
   * @return true if the thread pool is started and accepting new tasks, false otherwise
   */
  public boolean isThreadPoolStarted()
  {
    // A shut-down executor counts as not started, so a new pool can be created.
    return (executor != null && !executor.isShutdown());
  }

  /**
   * Shutdown the thread pool. Once the thread pool is shutdown, new tasks cannot be added, and previous tasks will be executed.
   */
  public void shutdownThreadPool()
  {
    // Must follow startThreadPool, since executor is null otherwise.
    executor.shutdown(); // only stops the thread pool from accepting new work
    // Clearing the field lets startThreadPool build a fresh pool later.
    executor = null;
  }
}
