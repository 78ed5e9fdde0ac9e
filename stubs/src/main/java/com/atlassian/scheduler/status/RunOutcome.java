// Stand-in for the host's scheduler run outcomes, written from this project's calls.
package com.atlassian.scheduler.status;

/**
 * How a job's run ended: its runner succeeded or failed, or no runner was registered for its key.
 */
public enum RunOutcome
{
    SUCCESS,
    FAILED,
    UNAVAILABLE
}
