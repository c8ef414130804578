package com.sollevik.task;

/**
 * Runs a Task on the shared ThreadPool.
 */
public class TaskProxy implements Runnable {

    public Task task;
    public TaskProxy(Task task) {
        this.task = task;
    }

    public void call() {
        ThreadPool.execute(this);
    }

    @Override
    public void run() {
        // Runs on a pool thread, not on the thread that called call.
        task.realCall();
    }
}
