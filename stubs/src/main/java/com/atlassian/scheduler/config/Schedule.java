// Stand-in for the host's scheduler schedule, written from this project's calls.
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * When a job runs: once, at the given time.
 */
public final class Schedule
{
    private final Date runTime;

    private Schedule(Date runTime)
    {
        this.runTime = runTime;
    }

    /**
     * A single run at the given time; without a time, as soon as possible.
     */
    public static Schedule runOnce(Date runTime)
    {
        return new Schedule(runTime == null ? null : new Date(runTime.getTime()));
    }

    /** The time of the run, or null for as soon as possible. */
    public Date getRunTime()
    {
        return runTime == null ? null : new Date(runTime.getTime());
    }
}
