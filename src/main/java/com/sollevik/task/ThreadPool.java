/*
 * One process-wide executor: the static execute and count methods all forward to a single eagerly
 * created instance, which wraps a ThreadPoolExecutor whose threads come from SolleVikThreadFactory
 * and whose rejections go to SolleVikRejectedExecutionHandler.
 */
package com.sollevik.task;

import com.sollevik.core.Platform;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pool sized at twice the number of available processors.
 */
public class ThreadPool {
    private static ThreadPool instance = new ThreadPool();

    private int corePoolSize;

    /**
     * 线程池最大数量.
     */
    private int maximumPoolSize;

    private int keepAliveTime;

    private TimeUnit unit;

    private BlockingQueue<Runnable> workQueue;

    private ThreadPoolExecutor threadPool;

    private ThreadPool() {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past this size; with 4 processors it keeps at most 8 threads, and further tasks wait in
        // workQueue.
        corePoolSize = Platform.availableProcessors() * 2;
        maximumPoolSize = Platform.availableProcessors() * 2;
        keepAliveTime = 20;
        unit = TimeUnit.SECONDS;
        workQueue = new LinkedBlockingQueue<Runnable>();

        threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime, unit, workQueue, new SolleVikThreadFactory(),
                new SolleVikRejectedExecutionHandler());
    }

    public void process(Runnable task) {
        threadPool.execute(task);
    }

    public static void execute(Runnable task) {
        instance.process(task);
    }

    public static long getTaskCount() {
        return instance.threadPool.getTaskCount();
    }

    public static long getCompletedTaskCount() {
        return instance.threadPool.getCompletedTaskCount();
    }
}
