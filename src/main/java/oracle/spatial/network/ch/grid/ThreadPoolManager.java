package oracle.spatial.network.ch.grid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.spatial.util.Logger;

/*!

 @example ThreadPoolManager.java Thread pool APIs and Thread pool manager class

 */
public class ThreadPoolManager {

	   private static final Logger logger = Logger.getLogger(ThreadPoolManager.class.getName());

	private ExecutorService executor;

	private int numThreads = 1;

	/**
	 * Created eagerly, and the one instance is shared.
	 */
	private static ThreadPoolManager instance = new ThreadPoolManager();

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Set the number of threads if the thread pool is not started
	 * 
	 * @param numThreads the number of threads for the pool
	 */
	public void setNumberOfThreads(int numThreads) {
		if (isThreadPoolStarted()) {
			logger.warn("Cannot set the number of threads when the thread pool has started. Do nothing.");
			return;
		}
		// Takes effect at the next startThreadPool.
		this.numThreads = numThreads;
	}

	public int getNumberOfThreads() {
		return numThreads;
	}

	public void startThreadPool() {
		if (isThreadPoolStarted()) {
			logger.info("Thread pool is already started. Do nothing.");
			return;
		}
		executor = Executors.newFixedThreadPool(numThreads);
	}

	/**
	 * Started means an executor exists and has not been shut down.
	 */
	public boolean isThreadPoolStarted() {
		if( executor != null && executor.isShutdown() == false )
		{
			return true;
		}
		return false;
	}

	/**
	 * Only valid after startThreadPool, since executor is dereferenced. Afterwards getExecutor
	 * returns null and the pool can be started again.
	 */
	public void shutdownThreadPool() {
		executor.shutdown();
		executor = null;
	}

}
