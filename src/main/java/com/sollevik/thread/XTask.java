/*
 * Base for work that runs on a named XOrderedThreadPoolExecutor. call resolves the pool by
 * getThreadPoolId through XOrderedThreadPoolExecutorManager and submits the task, and the executor
 * then serialises it with other tasks sharing getQueueId. run wraps execute, prints any exception
 * and logs a warning when a run takes 50 ms or longer.
 */
package com.sollevik.thread;

import android.util.Log;

/**
 * Task run on the XOrderedThreadPoolExecutor named by its threadPoolId, ordered by its queueId.
 */
public abstract class XTask implements Runnable{

    private static final String TAG = "XTask";

    /**
     * Task实际执行函数，该函数抛出异常可被捕获并输出log。
     * @throws Exception
     */
    abstract public void execute() throws Exception;

    /**
     * 通过XOrderedThreadPoolExecutorManager获得线程池。
     * @see XOrderedThreadPoolExecutorManager
     */
    abstract public String getThreadPoolId();

    /**
     * 返回Runnable执行所需的队列标识
     */
    abstract public Object getQueueId();

    public final void call() {
        call(this);
    }

    final public void realCall() {
        // Exceptions from execute are printed here and not rethrown, so the executor's
        // afterExecute sees no failure for them.
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    final public void run() {
        long t0 = System.nanoTime();
        realCall();
        long t1 = System.nanoTime();
        // Nanoseconds become whole milliseconds, so 120,000,000 ns gives 120 ms and is logged,
        // while 49,999,999 ns gives 49 ms and is not.
        long cost = (t1 - t0) / 1000000L;
        if (cost >= 50) {
            Log.w(TAG, "==[" + getThreadPoolId() + "][" + Thread.currentThread().getId() + "] " + getClass().getName() + ", queueId:" + getQueueId() + ", cost:" + cost + "ms");
        }
    }

    /**
     * 运行Task实例。
     * @param task
     */
    public static final void call(XTask task) {
        // All checks throw in the caller's thread before anything is queued; a null queueId is
        // caught later by the executor's key lookup.
        if (task == null) {
            throw new NullPointerException("task is null!");
        }
        String threadPoolId = task.getThreadPoolId();
        if (threadPoolId == null) {
            throw new RuntimeException("[" + task.getClass().getName() + "].threadPoolId is null");
        }
        XOrderedThreadPoolExecutor tpe = XOrderedThreadPoolExecutorManager.lookup(threadPoolId);
        if (tpe == null) {
            throw new RuntimeException("no XOrderedThreadPoolExecutor found for [" + task.getClass().getName() + "].threadPoolId \"" + threadPoolId + "\".");
        }
        tpe.execute(task);
    }

    /**
     * 运行Runnable。
     * @param threadPoolId
     * @param queueId
     * @param task
     */
    public static final void call(String threadPoolId, Object queueId, Runnable task) {
        // Wraps a plain Runnable so it can be routed by pool name and queue key like any other
        // XTask.
        call(new XRunnableTask(task, threadPoolId, queueId));
    }

    private static final class XRunnableTask extends XTask {
        Runnable task;
        String threadPoolId;
        Object queueId;
        public XRunnableTask(Runnable task, String threadPoolId, Object queueId) {
            this.task = task;
            this.threadPoolId = threadPoolId;
            this.queueId = queueId;
        }
        @Override
        public String getThreadPoolId() {
            return threadPoolId;
        }
        @Override
        public Object getQueueId() {
            return queueId;
        }
        @Override
        public void execute() throws Exception {
            task.run();
        }
    }
}
