/*
 * Keeps the most recent capacity elements in a fixed array used as a ring. put fills slots in
 * order until the array is full, then overwrites the oldest slot and moves head forward. Index 0
 * of get is therefore always the oldest element kept.
 */
package com.sollevik.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CycleCache<T> {
    private Object[] elements;
    private int capacity; // 容量
    private int head; // [head, head+count-1]
    private int count; // 元素个数统计

    /**
     * @param capacity 容量
     */
    public CycleCache(int capacity) {
        elements = new Object[capacity];
        this.capacity = capacity;
        this.head = 0;
        this.count = 0;
    }

    /**
     * 添加元素 e 到循环缓存
     *
     * @param e
     */
    public void put(T e) {
        // While filling, head stays 0 and the next free slot equals count. Once full, count stays
        // at capacity: with capacity 3 and head 0, a fourth put writes slot (0+3)%3 = 0 and head
        // becomes 1, so get(0) reads slot 1.
        if (count < capacity) {
            elements[count++] = e;
        } else {
            int pos = ((head + count) % capacity);
            elements[pos] = e;
            head++;
        }
    }

    /**
     * 往循环缓存中添加元素集合
     *
     * @param items
     */
    public void putAll(Collection<T> items) {
        if (items != null && !items.isEmpty())
            for (T e : items)
                put(e);
    }

    @SuppressWarnings("unchecked")
    public T get(int idx) {
        Object element = null;
        // An empty cache returns null for any idx before the range check runs.
        if (count < 1)
            return null;
        if (idx < 0 || idx >= count) {
            throw new IndexOutOfBoundsException("idx");
        }
        int pos = (head + idx) % capacity;
        element = elements[pos];

        return (T) element;
    }

    public List<T> elements() {
        List<T> list = new LinkedList<T>();
        for (int i = 0; i < count; i++) {
            list.add(get(i));
        }
        return list;

    }

    public int size() {
        return count;
    }

    public void reset() {
        this.head = 0;
        this.count = 0;
    }

}
