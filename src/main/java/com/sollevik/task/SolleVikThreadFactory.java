package com.sollevik.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named "sollevik-" followed by a running number.
 */
public class SolleVikThreadFactory implements ThreadFactory {
    /**
     * Static, so all factory instances share one counter; the first thread is sollevik-1.
     */
    private static AtomicInteger next_id = new AtomicInteger();
    public SolleVikThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = "sollevik-" + next_id.incrementAndGet();
        return new Thread(r, name);
    }
}
