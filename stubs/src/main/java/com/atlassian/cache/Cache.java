// Stand-in for the host's cache, written from this project's calls.
package com.atlassian.cache;

/**
 * A named map of cached values.
 */
public interface Cache<K, V>
{
    /** The cached value, or null. */
    V get(K key);

    void put(K key, V value);
}
