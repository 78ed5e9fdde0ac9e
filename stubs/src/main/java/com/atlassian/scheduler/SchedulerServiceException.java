// Stand-in for the host's scheduler failure, written from this project's calls.
package com.atlassian.scheduler;

/**
 * The scheduler could not schedule a job.
 */
public class SchedulerServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SchedulerServiceException(String message)
    {
        super(message);
    }
}
