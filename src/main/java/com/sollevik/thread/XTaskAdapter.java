/*
 * Fixes the pool name and queue key at construction and makes their getters final, so subclasses
 * only supply execute and each instance always goes to the same pool and queue.
 */
package com.sollevik.thread;

/**
 * XTask with a fixed threadPoolId and queueId.
 */
public abstract class XTaskAdapter extends XTask {
    private String threadPoolId;
    private Object queueId;

    public XTaskAdapter(String threadPoolId, Object queueId) {
        this.threadPoolId = threadPoolId;
        this.queueId = queueId;
    }

    @Override
    final public String getThreadPoolId() {
        return threadPoolId;
    }

    @Override
    final public Object getQueueId() {
        return queueId;
    }

    @Override
    abstract public void execute() throws Exception;
}
