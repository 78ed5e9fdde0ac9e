// Stand-in for the host's cluster lock service, written from this project's calls.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/**
 * Hands out named locks: every call with the same name gives the same lock.
 */
public interface ClusterLockService
{
    Lock getLockForName(String lockName);
}
