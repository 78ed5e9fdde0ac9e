// Stand-in for the host's shared-access plug-in job, written from this project's calls.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

/**
 * A job class that the plug-in scheduler creates (by its no-argument constructor) and runs with the
 * job's data map at each run.
 */
public interface PluginJob
{
    void execute(Map<String, Object> jobDataMap);
}
