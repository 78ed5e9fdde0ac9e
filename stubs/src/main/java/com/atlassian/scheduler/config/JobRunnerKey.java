// Stand-in for the host's scheduler job runner key, written from this project's calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * Names a job runner; jobs say by this key which runner runs them.
 */
public final class JobRunnerKey
{
    private final String key;

    private JobRunnerKey(String key)
    {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobRunnerKey of(String key)
    {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof JobRunnerKey && key.equals(((JobRunnerKey) other).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
