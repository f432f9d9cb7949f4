/*
 * Holds one lazily built thread pool for beacon tasks, sized from RumPropsManager properties, and
 * counts the tasks it turns away. getExecutor builds the pool once under a class lock, with a
 * bounded ArrayBlockingQueue, daemon threads and a rejection handler that bumps a static counter
 * instead of throwing. Callers drain that counter through getdiscardedBeaconsDueToQueueFull, which
 * reads and zeroes it in one step.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BeaconProcessorExecutorPool extends ThreadPoolExecutor {

	/**
	 * Volatile so the unlocked read in getExecutor sees either null or a pool whose thread factory
	 * and rejection handler are already set.
	 */
	private static volatile BeaconProcessorExecutorPool executor = null;
	private String DISCARDED_BEACON_COUNT_PROPS_KEY = "Discarded_Beacon_Count";

	public static final Logger logger = LogbackUtils.getLogger("Task-Thread");
	
	static final String syncObject = new String("DiscardCount");

	// count of beacons discarded because the queue is full
	private static AtomicLong discardedBeaconsDueToQueueFull = new AtomicLong(0);

	private BeaconProcessorExecutorPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> blockingQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, blockingQueue);
	}

	public static BeaconProcessorExecutorPool getExecutor() {
		// The first check keeps later calls lock-free; the second one, inside the lock, stops two
		// threads that both saw null from building two pools.
		if (executor == null) {
			synchronized (BeaconProcessorExecutorPool.class) {
				if (executor == null) {

					logger.info("Core Pool Size has been set");
					final int corePoolSize = RumPropsManager.getThreadCorePoolSize();

					logger.info("Max Pool Size has been set");
					final int maxPoolSize = RumPropsManager.getThreadMaxPoolSize();

					final long keepAliveTime = RumPropsManager.getKeepAliveTime();

					final int queueCapacity = RumPropsManager
							.getThreadQueueCapacity();

					logger.info(
							"corePoolSize {} , maxPoolSize {} , Keep Alive Time {} , Queue Capacity {} ",
							corePoolSize, maxPoolSize, keepAliveTime,
							queueCapacity);

					// Under the standard ThreadPoolExecutor rules, threads beyond corePoolSize
					// start only once this queue is full, and a task is rejected once the queue is
					// full and maxPoolSize threads are busy.
					final BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(
							queueCapacity);
					// The keep-alive value is read as milliseconds, so 60000 lets idle threads
					// above the core size end after one minute.
					BeaconProcessorExecutorPool pool = new BeaconProcessorExecutorPool(corePoolSize,
							maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
							blockingQueue);
					logger.info("EgThreadPoolExecutor is created with the following properties");

					logger.info("**********************************************************************************************************************************************");
					logger.info(
							"CorePool Size : {} Max.Pool Size : {}  KeepAlive Time : {} ms & Queue Size : {} ",
							corePoolSize, maxPoolSize, keepAliveTime,
							blockingQueue.remainingCapacity());
					logger.info("***********************************************************************************************************************************************");
					
					pool.setThreadFactory(new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							// Daemon threads do not keep the JVM alive, so queued tasks can be
							// lost when it exits.
							t.setDaemon(true);
							return t;
						}
					});
					
					// Rejection Handler For the Executor
					pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
							// execute returns normally for a dropped task; only this counter
							// records the loss.
							discardedBeaconsDueToQueueFull.incrementAndGet();
						}
					});
					// published only once it is fully set up
					executor = pool;
					
				}
			}
		}
		return executor;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
	}

	/**
	 * Purpose : Resetting the discarded beacon count
	 */
	public static void resetDiscardedBeaconsDueToQueueFull() {
		discardedBeaconsDueToQueueFull.set(0);
	}

	/**
	 * Getter for the discarded beacon count
	 *  Purpose : Getting the discarded beacon count and resetting it
	 * @return the number of beacons discarded since the last call
	 */
	public static long getdiscardedBeaconsDueToQueueFull() {
		// getAndSet reads and zeroes atomically, so no rejection is lost between read and reset;
		// after 5 rejections the first call returns 5 and the next returns 0.
		long discardedBeacons = discardedBeaconsDueToQueueFull.getAndSet(0);
		return discardedBeacons;
	}
}
