/*
 * Falls back to running a task the pool refused on a freshly started thread named after the task's
 * class; if creating or starting that thread throws, the submitter gets a
 * RejectedExecutionException instead.
 */
package com.sollevik.task;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs a rejected task on a newly started thread of its own.
 */
public class SolleVikRejectedExecutionHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            Thread thread = new Thread(r, "rejectedExecution----" + r.getClass());
            thread.start();
        } catch (Exception e) {
            throw new RejectedExecutionException("[fail]rejectedExecution", e);
        }
    }
}
