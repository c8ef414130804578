/*
 * Holds pool settings by name and parses them from text. Each XOrderedThreadPoolInfo keeps a name,
 * core and maximum thread counts and a keep-alive time in milliseconds. Entries can be added or
 * removed fluently, or parsed from a string of ';'-separated "name:core,max,keepAlive" parts.
 * Iterating the config or the parsed list gives the entries that
 * XOrderedThreadPoolExecutorManager.init turns into executors.
 */
package com.sollevik.thread;

import com.sollevik.util.XTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Named settings for the ordered thread pools.
 */
public class XOrderedThreadPoolConfig implements Iterable<XOrderedThreadPoolConfig.XOrderedThreadPoolInfo> {
    public static final int DEFAULT_CORE_POOL_SIZE = 1;
    public static final int DEFAULT_MAX_POOL_SIZE = 3;
    public static final long DEFAULT_KEEP_ALIVE_TIME = 30 * 1000L;

    /**
     * Keyed by pool name, so adding a name twice keeps only the later settings, and iteration
     * order follows the HashMap rather than insertion order.
     */
    Map<String, XOrderedThreadPoolInfo> map = new HashMap<String, XOrderedThreadPoolInfo>();

    public XOrderedThreadPoolConfig() {
    }

    public XOrderedThreadPoolConfig addThreadPool(String name, int corePoolSize, int maxPoolSize, long keepAliveTime) {
        map.put(name, new XOrderedThreadPoolInfo(name, corePoolSize, maxPoolSize, keepAliveTime));
        return this;
    }

    public XOrderedThreadPoolConfig addThreadPool(String name, int corePoolSize, int maxPoolSize) {
        map.put(name, new XOrderedThreadPoolInfo(name, corePoolSize, maxPoolSize));
        return this;
    }

    public XOrderedThreadPoolConfig delThreadPool(String name) {
        map.remove(name);
        return this;
    }

    @Override
    public Iterator<XOrderedThreadPoolInfo> iterator() {
        return map.values().iterator();
    }

    /**
     * Parse a String to get a List of XOrderedThreadPoolInfo; entries are separated by ';'.
     */
    public static List<XOrderedThreadPoolInfo> parse(String str) {
        List<XOrderedThreadPoolInfo> list = new LinkedList<XOrderedThreadPoolInfo>();
        // The whole string is trimmed once and then split, so "io:2,4;net:1" gives two entries. A
        // leading or doubled ';' yields an empty entry, which makes XOrderedThreadPoolInfo.parse
        // throw, while Java's split drops a trailing empty piece.
        String[] arr = str.trim().split(";");
        for (String v : arr) {
            list.add(XOrderedThreadPoolInfo.parse(v));
        }
        return list;
    }

    protected static class XOrderedThreadPoolInfo {
        String name;
        int corePoolSize;
        int maxPoolSize;
        long keepAliveTime;
        public XOrderedThreadPoolInfo(String name, int corePoolSize, int maxPoolSize, long keepAliveTime) {
            this.name = name;
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        public XOrderedThreadPoolInfo(String name, int corePoolSize, int maxPoolSize) {
            this(name, corePoolSize, maxPoolSize, DEFAULT_KEEP_ALIVE_TIME);
        }

        public XOrderedThreadPoolInfo() {
            // Uses 3 core and 3 maximum threads, not DEFAULT_CORE_POOL_SIZE and
            // DEFAULT_MAX_POOL_SIZE, and leaves the name null.
            this(null, 3, 3);
        }

        /**
         * 执行串:<名称>:<核心线程数>,<最大线程数>,<空闲线程保持时间>
         */
        public static XOrderedThreadPoolInfo parse(String str) {
            if (str == null || str.isEmpty()) {
                throw new NullPointerException("str is null or empty!");
            }

            // Runs of ':' and ',' both act as separators, so "db:2,5" gives name "db", core 2, max
            // 5 and the default keep-alive of 30000 ms, while a bare "db" takes 1 and 3 for the
            // counts.
            String[] arr = str.trim().split("[:,]+");
            String t_name = arr[0].trim();
            int t_corePoolSize = DEFAULT_CORE_POOL_SIZE;
            if (arr.length >= 2) {
                t_corePoolSize = XTools.parseInt(arr[1], DEFAULT_CORE_POOL_SIZE);
            }
            int t_maxPoolSize = DEFAULT_MAX_POOL_SIZE;
            if (arr.length >= 3) {
                t_maxPoolSize = XTools.parseInt(arr[2], DEFAULT_MAX_POOL_SIZE);
            }
            // Without a fourth field, the three-argument constructor supplies
            // DEFAULT_KEEP_ALIVE_TIME.
            if (arr.length >= 4) {
                long t_keepAliveTime = XTools.parseLong(arr[3], DEFAULT_KEEP_ALIVE_TIME);
                return new XOrderedThreadPoolInfo(t_name, t_corePoolSize, t_maxPoolSize, t_keepAliveTime);
            } else {
                return new XOrderedThreadPoolInfo(t_name, t_corePoolSize, t_maxPoolSize);
            }
        }
    }
}
