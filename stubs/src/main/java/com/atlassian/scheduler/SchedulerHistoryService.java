// Stand-in for the host's scheduler run history, written from this project's calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunDetails;

/**
 * The record of the jobs' runs.
 */
public interface SchedulerHistoryService
{
    /** The record of the job's last run, or null when it has not run. */
    RunDetails getLastRunForJob(JobId jobId);
}
