// Stand-in for the host's shared-access plug-in scheduler, written from this project's calls.
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

/**
 * Runs plug-in jobs by name, first at the start time and then every repeat interval, until they
 * are unscheduled.
 */
public interface PluginScheduler
{
    /** Schedules the job under its name, replacing a job of that name. */
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval);

    /**
     * Stops the job of that name; a run in progress finishes.
     *
     * @throws IllegalArgumentException when no job of that name is scheduled
     */
    void unscheduleJob(String jobKey);
}
