/*
 * Static registry that builds one XOrderedThreadPoolExecutor per configured name, either from a
 * config string or from an XOrderedThreadPoolConfig, and serves them to XTask.call through lookup.
 * Only the first init call takes effect. lookup returns null for unknown names or before init.
 */
package com.sollevik.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the named XOrderedThreadPoolExecutors.
 */
public class XOrderedThreadPoolExecutorManager {

    private static boolean initialized = false;
    private static Map<String, XOrderedThreadPoolExecutor> map = new ConcurrentHashMap<String, XOrderedThreadPoolExecutor>();

    /**
     * Later calls are ignored, whichever overload is used. A name listed twice keeps the executor
     * built for its later entry.
     */
    public synchronized static void init(String initString) {
        if (!initialized) {
            for (XOrderedThreadPoolConfig.XOrderedThreadPoolInfo conf : XOrderedThreadPoolConfig.parse(initString)) {
                map.put(conf.name, new XOrderedThreadPoolExecutor(conf.corePoolSize, conf.maxPoolSize, conf.keepAliveTime));
            }
            initialized = true;
        }
    }

    public synchronized static void init(XOrderedThreadPoolConfig config) {
        if (!initialized) {
            for (XOrderedThreadPoolConfig.XOrderedThreadPoolInfo conf : config) {
                map.put(conf.name, new XOrderedThreadPoolExecutor(conf.corePoolSize, conf.maxPoolSize, conf.keepAliveTime));
            }
            initialized = true;
        }
    }

    public static XOrderedThreadPoolExecutor lookup(String name) {
        return map.get(name);
    }

    /**
     * Asks each executor to finish its queued work. initialized stays true, so a later init will
     * not rebuild the pools.
     */
    public static void shutdown() {
        for (XOrderedThreadPoolExecutor v : map.values()) {
            v.shutdown();
        }
    }
}
