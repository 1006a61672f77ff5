package com.oracle.determinations.util.collections;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Creates a value for a key once and hands out the same value for that key afterwards
 * (for example a resource descriptor per API version). Subclasses give {@link #create(Object)}.
 * Safe for use by several threads; a value may be created twice in a race, but only the first one
 * stored is ever returned.
 */
public abstract class CachedFactory<K, V> {

    private final ConcurrentMap<K, V> cache = new ConcurrentHashMap<>();

    /**
     * Creates the value for a key; called at most once per key unless threads race.
     */
    public abstract V create(K key);

    /**
     * The value for the key, created on first use. A null key or a null value is not cached.
     */
    public V get(K key) {
        if (key == null) {
            return create(null);
        }
        V value = cache.get(key);
        if (value == null) {
            value = create(key);
            if (value != null) {
                V existing = cache.putIfAbsent(key, value);
                if (existing != null) {
                    value = existing;
                }
            }
        }
        return value;
    }

    /**
     * Forgets every value created.
     */
    public void clear() {
        cache.clear();
    }
}
