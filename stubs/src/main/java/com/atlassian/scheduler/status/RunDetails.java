// Stand-in for the host's scheduler run record, written from this project's calls.
package com.atlassian.scheduler.status;

import java.util.Objects;

/**
 * The record of one run of a job: how long it took, how it ended, and the runner's message.
 */
public final class RunDetails
{
    private final long durationInMillis;

    private final RunOutcome runOutcome;

    private final String message;

    public RunDetails(long durationInMillis, RunOutcome runOutcome, String message)
    {
        this.durationInMillis = durationInMillis;
        this.runOutcome = Objects.requireNonNull(runOutcome, "runOutcome");
        this.message = message;
    }

    public long getDurationInMillis()
    {
        return durationInMillis;
    }

    public RunOutcome getRunOutcome()
    {
        return runOutcome;
    }

    /** The runner's message; may be null. */
    public String getMessage()
    {
        return message;
    }
}
