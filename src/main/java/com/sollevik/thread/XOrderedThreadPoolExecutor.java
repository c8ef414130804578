/*
 * Runs XTasks so that tasks with the same queueId execute one at a time in submission order, while
 * different queueIds run in parallel on the shared threads. execute takes each XTask's queueId as
 * a key, finds or creates a ChildExecutor for it in childExecutors, and hands the task over. A
 * ChildExecutor queues its tasks and submits itself to the underlying pool, then drains its queue
 * on one worker thread. So the pool's own work queue holds ChildExecutors rather than the tasks
 * themselves. Rejected ChildExecutors are run on a temporary thread, so their queued tasks still
 * drain.
 */
package com.sollevik.thread;

import android.util.Log;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool that runs XTasks sharing a queueId one after another, in submission order.
 */
public class XOrderedThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "XOrderedThreadPoolExecutor";
    private ConcurrentMap<Object, Executor> childExecutors = new ConcurrentHashMap<Object, Executor>();
    private volatile boolean notifyOnShutdown = false;

    public XOrderedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        // keepAliveTime is read in milliseconds. The queue is unbounded, so rejection happens only
        // after shutdown.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new XRejectedExecutionHandler());
    }

    public XOrderedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory, new XRejectedExecutionHandler());
    }

    @Override
    protected void terminated() {
        super.terminated();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Pending entries are mostly ChildExecutor instances, so with notifyOnShutdown set the log
        // lines show those wrappers rather than individual XTasks.
        List<Runnable> list;
        if (notifyOnShutdown) {
            list = super.shutdownNow();
            for (Runnable task : list) {
                Log.i(TAG, "notify: " + task.toString());
            }
        } else {
            list = super.shutdownNow();
        }
        return list;
    }

    @Override
    public void execute(Runnable command) {
        // Anything that is not an XTask fails here, before a key is looked up, so every accepted
        // command goes through a per-key ChildExecutor.
        if(!(command instanceof XTask)){
            throw new RejectedExecutionException("command must be enclosed with XTask.");
        }
        if (command instanceof XTask) {
            Object key = getChildExecutorKey(command);
            getChildExecutor(key).execute(command);
        } else {
            executeUnordered(command);
        }
    }

    protected void executeUnordered(Runnable command) {
        super.execute(command);
    }

    @Override
    public boolean remove(Runnable task) {
        return super.remove(task);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }

    public void setNotifyOnShutdown(boolean b) {
        notifyOnShutdown = b;
    }

    public boolean getNotifyOnShutdown() {
        return notifyOnShutdown;
    }

    /**
     * Serial runner for one queueId: tasks holds what is still waiting, and isRunning marks
     * whether a pool thread is currently draining it.
     */
    private final class ChildExecutor implements Executor, Runnable{
        private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
        private final AtomicBoolean isRunning = new AtomicBoolean();
        private final AtomicInteger tasksCount = new AtomicInteger();

        public ChildExecutor() {
        }

        @Override
        public void execute(Runnable command) {
            // The task is queued before isRunning is read, so a running drain loop can still pick
            // it up. The executor is only submitted when no drain seems active; a duplicate
            // submission does no harm because run lets only one caller through.
            tasksCount.incrementAndGet();
            tasks.add(command);
            if (!isRunning.get()) {
                executeUnordered(this);
            }
        }

        @Override
        public void run() {
            // The compareAndSet lets exactly one thread drain the queue; any other submitted copy
            // of this executor returns at once without running tasks.
            if (isRunning.compareAndSet(false, true)) {
                try {
                    Thread thread = Thread.currentThread();
                    while (true) {
                        Runnable task = tasks.poll();
                        if (task == null) {
                            break;
                        }

                        boolean ran = false;
                        // The executor's hooks are called around each inner task as well as around
                        // the ChildExecutor itself, so beforeExecute and afterExecute also see the
                        // individual XTasks.
                        beforeExecute(thread, task);
                        try {
                            task.run();
                            ran = true;
                            afterExecute(task, null);
                        } catch (RuntimeException ex) {
                            if (!ran) {
                                afterExecute(task, ex);
                            }
                            throw ex;
                        }
                    }
                } finally {
                    isRunning.set(false);
                }

                // Re-schedule if necessary
                if (!isRunning.get() && !tasks.isEmpty()) {
                    // A task added after poll returned null but before isRunning was cleared would
                    // otherwise sit unrun, because its submitter saw isRunning true and did not
                    // submit; this check resubmits the executor for it.
                    executeUnordered(this);
                }
            }
        }
    }

    protected Object getChildExecutorKey(Runnable task) {
        // Non-XTask commands would share the key 0, but a null queueId from an XTask throws in the
        // submitting thread.
        Object queueId = 0;
        if (task instanceof XTask) {
            queueId = ((XTask)task).getQueueId();
            if (queueId == null) {
                throw new RuntimeException("[" + task.getClass().getName() + "].queueId is null");
            }
        }
        return queueId;
    }

    protected Executor getChildExecutor(final Object key) {
        Executor executor = childExecutors.get(key);
        if (executor == null) {
            executor = new ChildExecutor();
            // putIfAbsent makes two threads that race on a new key share one ChildExecutor, which
            // keeps that key's tasks strictly serial; the first get avoids allocating an executor
            // when one already exists.
            Executor oldExecutor = childExecutors.putIfAbsent(key, executor);

            if (oldExecutor != null) {
                executor = oldExecutor;
            }
        }
        return executor;
    }

    /**
     * Starts the rejected runnable, normally a ChildExecutor, on a new thread. Any Throwable from
     * creating or starting that thread becomes a RejectedExecutionException for the caller.
     */
    private static final class XRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {

                Thread t = new Thread(r, "Temporary task executor");
                t.start();
            } catch (Throwable e) {
                throw new RejectedExecutionException("Failed to start a new thread", e);
            }
        }
    }
}
