/*
 * Keeps Tickables by key and ticks every one on each heartbeat. All map access goes through one
 * reentrant lock, so registration from other threads waits for a running pass to finish.
 */
package com.lorrotra.store.family;

import com.sollevik.core.Debug;
import com.sollevik.core.Tickable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TickableManager {
    public static final String TAG = "tickable";

    private Map<String, Tickable> tickableMap = new HashMap<>();

    private Set<String> setRemove = new HashSet<>();

    private ReentrantLock tickableLock = new ReentrantLock();


    public void heartbeat(long now, long dt) {
        try {
            tickableLock.lock();
            updateTickable(now, dt);
        } catch (Exception e) {
            Debug.e(TAG, "process tickable map fialed!", e);
        } finally {
            tickableLock.unlock();
        }
    }

    private void updateTickable(long now, long dt) {
        setRemove.clear();
        // Iterates over a copy, so a tickable that adds or removes entries during its tick on the
        // same thread, which the reentrant lock allows, cannot break the iteration.
        Set<Map.Entry<String, Tickable>> set = new HashMap<>(tickableMap).entrySet();
        for (Map.Entry<String, Tickable> entry : set) {
            Tickable tickable = entry.getValue();
            // A key registered with null is dropped after the pass instead of being ticked.
            if (tickable == null) {
                setRemove.add(entry.getKey());
            } else {
                try {
                    tickable.tick(now, dt);
                } catch (Exception e) {
                    Debug.e(TAG, "execute tickable failed! [" + tickable.getClass() + "]", e);
                }
            }
        }

        if (!setRemove.isEmpty()) {
            for (String key : setRemove) {
                tickableMap.remove(key);
            }
        }
    }

    public void addTickable(String key, Tickable tickable) {
        try {
            tickableLock.lock();
            // An existing key is replaced, so the old tickable is no longer ticked.
            tickableMap.put(key, tickable);
        } finally {
            tickableLock.unlock();
        }
    }

    public Tickable removeTickable(String key) {
        try {
            tickableLock.lock();
            return tickableMap.remove(key);
        } finally {
            tickableLock.unlock();
        }
    }

    public void clearTickable() {
        try {
            tickableLock.lock();
            tickableMap.clear();
        } finally {
            tickableLock.unlock();
        }
    }
}
