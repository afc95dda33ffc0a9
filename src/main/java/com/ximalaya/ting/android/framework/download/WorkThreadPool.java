/*
 * Wraps a ThreadPoolExecutor of one to ten threads over a caller-supplied queue, turning rejection
 * into a false return from executor. Submission, removal and the accessor share the instance lock.
 */
package com.ximalaya.ting.android.framework.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkThreadPool {
	private ThreadPoolExecutor poolExecutor;

	/**
	 * The time unit for "keep alive" is in seconds
	 */
	private static final long KEEP_ALIVE_TIME_SECONDS = 1;

	/**
	 * Sets the initial pool size
	 */
	private static final int CORE_POOL_SIZE = 1;

	/**
	 * Sets the maximum pool size
	 */
	private static final int MAX_POOL_SIZE = 10;

	public WorkThreadPool(BlockingQueue<Runnable> poolWorkQueue) {
		// Threads beyond the core one start only when the queue refuses a task, and idle extras
		// die after one second; AbortPolicy throws on rejection, which executor catches.
		poolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE_TIME_SECONDS, TimeUnit.SECONDS, poolWorkQueue,
				new ThreadPoolExecutor.AbortPolicy());
	}

	public synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		return poolExecutor;
	}

	/**
	 * 提交任务，被线程池拒绝时返回 false
	 * 
	 * @param task
	 */
	public synchronized boolean executor(Runnable task) {
		boolean result = true;

		try {
			poolExecutor.execute(task);
		} catch (RejectedExecutionException e) {
			result = false;
		}

		return result;
	}

	public synchronized void remove(Runnable task) {
		poolExecutor.remove(task);
	}

	public void shutdown() {
		poolExecutor.shutdown();
	}
}
