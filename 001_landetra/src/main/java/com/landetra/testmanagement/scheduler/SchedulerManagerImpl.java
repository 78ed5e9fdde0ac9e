/*
 * Base for scheduler managers that each own one job runner key, built on the platform
 * SchedulerService and SchedulerHistoryService. Subclasses pass the key to the constructor and
 * register their own runner. Scheduling, unscheduling and lookups without an id are all tied to
 * that key, and run-once jobs start DELAY milliseconds after the call. Result lookups go from
 * getJobResultStatus to getJobResult, and then either to the given id or to the first job found
 * for the key.
 */
package com.landetra.testmanagement.scheduler;

import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.landetra.testmanagement.util.LoggerHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public abstract class SchedulerManagerImpl implements SchedulerManager {

    /**
     * Delay in milliseconds before a run-once job fires. A call at time t schedules the run for t
     * + 5000 ms.
     */
    public static final int DELAY = 5000;
    protected final LoggerHelper loggerHelper = new LoggerHelper(SchedulerManagerImpl.class);
    /**
     * Both services are field-injected, so they are still null inside the constructor and can only
     * be used after injection.
     */
    @Autowired
    protected SchedulerService schedulerService;
    @Autowired
    protected SchedulerHistoryService schedulerHistoryService;
    protected final JobRunnerKey jobRunnerKey;

    public SchedulerManagerImpl(@NonNull String jobRunnerKey) {
        this.jobRunnerKey = JobRunnerKey.of(jobRunnerKey);
    }

    @Override
    public void unregisterJob() {
        // Jobs are removed before the runner is unregistered, so no job is left pointing at a
        // runner key that has nothing behind it.
        unscheduleAllJobs();
        schedulerService.unregisterJobRunner(jobRunnerKey);
    }

    @Nullable
    @Override
    public JobId scheduleJob(@NonNull RunMode runMode, @NonNull Schedule schedule,
                             @Nullable String jobId, @Nullable Map<String, Serializable> parameters) throws SchedulerServiceException {

        JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey)
                .withRunMode(runMode).
                        withSchedule(schedule);

        if (null != parameters) {
            jobConfig = jobConfig.withParameters(parameters);
        }

        JobId jobID;
        // A null or empty id lets the scheduler generate one. A given id is reused, but if a job
        // with that id still exists the call logs and returns null without rescheduling.
        if (StringUtils.isEmpty(jobId)) {
            jobID = schedulerService.scheduleJobWithGeneratedId(jobConfig);
        } else {
            if (isJobRunning(jobId)) {
                loggerHelper.info("Scheduler with job ID " + jobId + " is still running.");
                return null;
            }
            jobID = JobId.of(jobId);
            schedulerService.scheduleJob(jobID, jobConfig);
        }

        loggerHelper.info("Scheduler started with job ID " + jobID.toString() + ".");
        return jobID;
    }

    @Nullable
    @Override
    public JobId scheduleJobOnce(@NonNull RunMode runMode, @Nullable String jobId,
                                 @Nullable Map<String, Serializable> parameters) throws SchedulerServiceException {
        return scheduleJob(runMode, Schedule.runOnce(new Date(System.currentTimeMillis() + DELAY)), jobId, parameters);
    }

    @Nullable
    @Override
    public JobId scheduleJobOnce(@NonNull RunMode runMode, @Nullable String jobId)
            throws SchedulerServiceException {
        return scheduleJob(runMode, Schedule.runOnce(new Date(System.currentTimeMillis() + DELAY)), jobId, null);
    }

    @Override
    public void unscheduleJob(@NonNull String jobId) {
        JobId jobID = JobId.of(jobId);
        JobDetails jobDetails = schedulerService.getJobDetails(jobID);
        // A job is removed only if its runner key matches this manager's, so another manager's job
        // cannot be unscheduled through this method. A missing job only logs a warning.
        if (null != jobDetails && jobRunnerKey.equals(jobDetails.getJobRunnerKey())) {
            schedulerService.unscheduleJob(jobID);
        } else {
            loggerHelper.warn("JobId " + jobId + " is not running or does not belong to " + jobRunnerKey.toString() + ".");
        }
    }

    @Override
    public void unscheduleAllJobs() {
        List<JobDetails> jobDetailsList = schedulerService.getJobsByJobRunnerKey(jobRunnerKey);
        for (JobDetails jobDetails : jobDetailsList) {
            // Each job returned for the key is checked against it again before it is unscheduled.
            if (null != jobDetails && jobRunnerKey.equals(jobDetails.getJobRunnerKey())) {
                schedulerService.unscheduleJob(jobDetails.getJobId());
            } else {
                loggerHelper.warn("JobId " + jobDetails.getJobId() + " is not running or does not belong to " + jobRunnerKey.toString() + ".");
            }
        }
    }

    @Nullable
    @Override
    public JobDetails getJobDetails(@Nullable String jobId) {
        if (null != jobId) {
            return schedulerService.getJobDetails(JobId.of(jobId));
        }
        // With no id, the first job for this runner key is used. When there are several jobs,
        // which one comes first depends on the order the scheduler returns them in.
        List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(jobRunnerKey);
        if (jobs.isEmpty()) {
            loggerHelper.warn("There are no running jobs for job runner key " + jobRunnerKey.toString() + ".");
            return null;
        }
        return jobs.get(0);
    }

    @Nullable
    @Override
    public RunDetails getJobResult(@Nullable String jobId) {
        if (null != jobId) {
            return schedulerHistoryService.getLastRunForJob(JobId.of(jobId));
        }
        // With no id, the last run of the first job for the key is used. Null comes back when
        // there is no such job or no recorded run.
        JobDetails jobDetails = getJobDetails(null);
        return null != jobDetails ? schedulerHistoryService.getLastRunForJob(jobDetails.getJobId()) : null;
    }

    @Nullable
    @Override
    public Map<String, Object> getJobResultStatus(@Nullable String jobId) {
        RunDetails lastRunDetails = getJobResult(jobId);
        if (null == lastRunDetails) {
            loggerHelper.warn("No job result found for job ID " + jobId + ".");
            return null;
        }
        // A missing message becomes an empty string, and surrounding whitespace is trimmed.
        final String message = StringUtils.defaultString(lastRunDetails.getMessage()).trim();
        // The map is filled in an instance initializer of an anonymous HashMap subclass. It holds
        // the status as the RunOutcome name (for example SUCCESS), the trimmed message, and the
        // duration in milliseconds.
        return new HashMap<String, Object>() {{
            put("status", lastRunDetails.getRunOutcome().name());
            put("message", message);
            put("duration", lastRunDetails.getDurationInMillis());
        }};
    }

    @Override
    public boolean isJobRunning(@NonNull String jobId) {
        JobId jobID = JobId.of(jobId);
        // "Running" here means the scheduler still holds details for the id, which also covers a
        // job that is scheduled but has not started yet.
        return null != schedulerService.getJobDetails(jobID);
    }
}
