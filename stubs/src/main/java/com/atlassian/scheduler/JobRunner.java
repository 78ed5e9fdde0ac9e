// Stand-in for the host's scheduler job runner, written from this project's calls.
package com.atlassian.scheduler;

/**
 * Runs the jobs scheduled under the key it is registered with. A null response counts as success;
 * a thrown exception as failure.
 */
public interface JobRunner
{
    JobRunnerResponse runJob(JobRunnerRequest request);
}
