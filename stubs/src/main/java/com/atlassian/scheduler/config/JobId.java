// Stand-in for the host's scheduler job id, written from this project's calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * Names a scheduled job.
 */
public final class JobId
{
    private final String id;

    private JobId(String id)
    {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static JobId of(String id)
    {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof JobId && id.equals(((JobId) other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
