// Stand-in for the host's cache manager, written from this project's calls.
package com.atlassian.cache;

/**
 * Hands out caches by name: every call with the same name gives the same cache.
 */
public interface CacheManager
{
    <K, V> Cache<K, V> getCache(String name);
}
