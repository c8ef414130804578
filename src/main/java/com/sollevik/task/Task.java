/*
 * call() wraps the task in a new TaskProxy and invokes it; realCall() runs execute() and logs any
 * Exception under the concrete class name, while an Error still propagates.
 */
package com.sollevik.task;

import com.sollevik.core.Debug;

/**
 * A unit of work that call() hands to the shared ThreadPool.
 */
public abstract class Task {

    private static final String TAG = "task";

    public abstract void execute() throws Exception;

    public void call() {
        new TaskProxy(this).call();
    }

    /**
     * Runs execute() on the pool thread; an Exception is logged and never reaches the pool.
     */
    public void realCall() {
        try {
            execute();
        } catch (Exception e) {
            Debug.e(TAG, getClass().getName() + " failed!", e);
        }
    }
}
