// Stand-in for the host's scheduler run modes, written from this project's calls.
package com.atlassian.scheduler.config;

/**
 * Where a job runs. The stand-in host is a single node, so both run the job once on it.
 */
public enum RunMode
{
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
