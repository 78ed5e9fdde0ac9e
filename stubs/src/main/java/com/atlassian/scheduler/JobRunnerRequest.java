// Stand-in for the host's scheduler job run request, written from this project's calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

/**
 * What a job runner is asked to run: the job's configuration with its parameters.
 */
public interface JobRunnerRequest
{
    JobConfig getJobConfig();
}
