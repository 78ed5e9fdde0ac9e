// Stand-in for the host's scheduled job details, written from this project's calls.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * A job that the scheduler holds: it is held from its scheduling until its run has ended or it is
 * unscheduled.
 */
public final class JobDetails
{
    private final JobId jobId;

    private final JobRunnerKey jobRunnerKey;

    public JobDetails(JobId jobId, JobRunnerKey jobRunnerKey)
    {
        this.jobId = jobId;
        this.jobRunnerKey = jobRunnerKey;
    }

    public JobId getJobId()
    {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey()
    {
        return jobRunnerKey;
    }
}
