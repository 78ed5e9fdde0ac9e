// Stand-in for the host's cluster lock service, on java.util.concurrent locks, written from this project's calls.
package standin.platform;

import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per name, the same lock for every call with that name (the stand-in host is a
 * single node).
 */
public class HostClusterLockService implements ClusterLockService
{
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    public HostClusterLockService()
    {
    }

    @Override
    public Lock getLockForName(String lockName)
    {
        return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
    }
}
