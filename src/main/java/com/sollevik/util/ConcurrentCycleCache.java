/*
 * Wraps every public CycleCache operation in one shared ReentrantLock, so puts, reads, size and
 * reset from different threads run one at a time. The lock must be reentrant because the inherited
 * putAll calls put and elements calls get. Both dispatch back to these locked overrides while the
 * same thread already holds the lock.
 */
package com.sollevik.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentCycleCache<T> extends CycleCache<T> {
    private ReentrantLock lock = new ReentrantLock();


    public ConcurrentCycleCache(int capacity) {
        super(capacity);
    }

    @Override
    public void put(T e) {
        try {
            lock.lock();
            super.put(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void putAll(Collection<T> es) {
        try {
            lock.lock();
            super.putAll(es);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T get(int idx) {
        try {
            lock.lock();
            return super.get(idx);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<T> elements() {
        try {
            lock.lock();
            // The list is built while the lock is held, so it reflects one consistent state of
            // head and count.
            return super.elements();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        try {
            lock.lock();
            return super.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reset() {
        try {
            lock.lock();
            super.reset();
        } finally {
            lock.unlock();
        }
    }
}
