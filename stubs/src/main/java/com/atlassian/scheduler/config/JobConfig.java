// Stand-in for the host's scheduler job configuration, written from this project's calls.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What to run (the runner key), where (run mode), when (schedule) and with which parameters. Each
 * with... call gives a new configuration. By default a job runs once per cluster, as soon as
 * possible, without parameters.
 */
public final class JobConfig
{
    private final JobRunnerKey jobRunnerKey;

    private final RunMode runMode;

    private final Schedule schedule;

    private final Map<String, Serializable> parameters;

    private JobConfig(JobRunnerKey jobRunnerKey, RunMode runMode, Schedule schedule, Map<String, Serializable> parameters)
    {
        this.jobRunnerKey = Objects.requireNonNull(jobRunnerKey, "jobRunnerKey");
        this.runMode = Objects.requireNonNull(runMode, "runMode");
        this.schedule = Objects.requireNonNull(schedule, "schedule");
        this.parameters = parameters;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey)
    {
        return new JobConfig(jobRunnerKey, RunMode.RUN_ONCE_PER_CLUSTER, Schedule.runOnce(null), Collections.emptyMap());
    }

    public JobConfig withRunMode(RunMode runMode)
    {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    public JobConfig withSchedule(Schedule schedule)
    {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    /** A copy of the given parameters; null means none. */
    public JobConfig withParameters(Map<String, Serializable> parameters)
    {
        Map<String, Serializable> copy = parameters == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(parameters));
        return new JobConfig(jobRunnerKey, runMode, schedule, copy);
    }

    public JobRunnerKey getJobRunnerKey()
    {
        return jobRunnerKey;
    }

    public RunMode getRunMode()
    {
        return runMode;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    /** The job's parameters (unmodifiable). */
    public Map<String, Serializable> getParameters()
    {
        return parameters;
    }
}
