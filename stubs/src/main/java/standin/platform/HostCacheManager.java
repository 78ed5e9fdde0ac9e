// Stand-in for the host's cache manager, on maps, written from this project's calls.
package standin.platform;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map per cache name, kept while the host runs.
 */
public class HostCacheManager implements CacheManager
{
    private final Map<String, MapCache<?, ?>> caches = new ConcurrentHashMap<>();

    public HostCacheManager()
    {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name)
    {
        return (Cache<K, V>) caches.computeIfAbsent(name, cacheName -> new MapCache<>());
    }

    private static final class MapCache<K, V> implements Cache<K, V>
    {
        private final Map<K, V> values = new ConcurrentHashMap<>();

        @Override
        public V get(K key)
        {
            return values.get(key);
        }

        @Override
        public void put(K key, V value)
        {
            values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
        }
    }
}
