/*
 * Contract for managing the jobs of one scheduler job runner: registering and removing the runner,
 * scheduling recurring or run-once jobs with an optional fixed id and parameters, and looking up
 * job details and last-run results. A nullable return means no job was scheduled or no record
 * exists.
 */
package com.landetra.testmanagement.scheduler;

import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import java.io.Serializable;
import java.util.Map;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public interface SchedulerManager {

    void registerJob();

    void unregisterJob();

    /**
     * A non-empty jobId fixes the job's id, while a null or empty one lets the scheduler generate
     * it, as in SchedulerManagerImpl.
     */
    @Nullable
    JobId scheduleJob(@NonNull RunMode runMode, @NonNull Schedule schedule, @Nullable String jobId,
                      @Nullable Map<String, Serializable> parameters) throws SchedulerServiceException;

    @Nullable
    JobId scheduleJobOnce(@NonNull RunMode runMode, @Nullable String jobId,
                          @Nullable Map<String, Serializable> parameters) throws SchedulerServiceException;

    @Nullable
    JobId scheduleJobOnce(@NonNull RunMode runMode, @Nullable String jobId)
            throws SchedulerServiceException;

    void unscheduleJob(@NonNull String jobId);

    void unscheduleAllJobs();

    boolean isJobRunning(@NonNull String jobId);

    @Nullable
    JobDetails getJobDetails(@Nullable String jobId);

    @Nullable
    RunDetails getJobResult(@Nullable String jobId);

    @Nullable
    Map<String, Object> getJobResultStatus(@Nullable String jobId);
}
