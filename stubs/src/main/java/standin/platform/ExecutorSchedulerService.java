// Stand-in for the host's scheduler and its run history, on a scheduled executor, written from this project's calls.
package standin.platform;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs each scheduled job once at its time, on a thread of its own executor, with the runner
 * registered for the job's key at that time. The job is held (getJobDetails answers for it) from
 * its scheduling until its run has ended; then the run's outcome, message and duration are kept as
 * the job's last run. Without a registered runner the run ends as UNAVAILABLE.
 */
public class ExecutorSchedulerService implements SchedulerService, SchedulerHistoryService, AutoCloseable
{
    private static final Logger LOG = Logger.getLogger(ExecutorSchedulerService.class.getName());

    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();

    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();

    private final Map<JobId, RunDetails> lastRuns = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor;

    public ExecutorSchedulerService()
    {
        AtomicInteger threadNumber = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "scheduler-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner)
    {
        jobRunners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey)
    {
        jobRunners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException
    {
        // Only the run time is read, so each job runs once here, whereas the host's scheduler runs
        // a job with an interval or cron schedule again and again until it is unscheduled.
        Date runTime = jobConfig.getSchedule().getRunTime();
        long delay = runTime == null ? 0L : Math.max(0L, runTime.getTime() - System.currentTimeMillis());
        ScheduledJob job = new ScheduledJob(jobId, jobConfig);
        ScheduledJob replaced = jobs.put(jobId, job);
        if (replaced != null)
        {
            replaced.cancel();
        }
        try
        {
            job.future = executor.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e)
        {
            jobs.remove(jobId, job);
            throw new SchedulerServiceException("The scheduler has stopped; job " + jobId + " was not scheduled.");
        }
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException
    {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    @Override
    public void unscheduleJob(JobId jobId)
    {
        ScheduledJob job = jobs.remove(jobId);
        if (job != null)
        {
            job.cancel();
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId)
    {
        ScheduledJob job = jobs.get(jobId);
        return job == null ? null : job.details();
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey)
    {
        List<JobDetails> result = new ArrayList<>();
        for (ScheduledJob job : jobs.values())
        {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey))
            {
                result.add(job.details());
            }
        }
        return result;
    }

    @Override
    public RunDetails getLastRunForJob(JobId jobId)
    {
        return lastRuns.get(jobId);
    }

    /** Stops the executor; jobs not yet run do not run. */
    @Override
    public void close()
    {
        executor.shutdownNow();
    }

    private void run(ScheduledJob job)
    {
        if (jobs.get(job.id) != job)
        {
            return;
        }
        long start = System.currentTimeMillis();
        RunOutcome outcome;
        String message;
        JobRunner runner = jobRunners.get(job.config.getJobRunnerKey());
        if (runner == null)
        {
            outcome = RunOutcome.UNAVAILABLE;
            message = "No job runner is registered for the key " + job.config.getJobRunnerKey() + ".";
        }
        else
        {
            JobConfig config = job.config;
            // This request answers only with the job's config, whereas the host's request also
            // gives the job's id and the run's start time.
            JobRunnerRequest request = () -> config;
            try
            {
                JobRunnerResponse response = runner.runJob(request);
                outcome = response == null ? RunOutcome.SUCCESS : response.getRunOutcome();
                message = response == null ? null : response.getMessage();
            }
            catch (RuntimeException e)
            {
                LOG.log(Level.WARNING, "Job " + job.id + " (" + config.getRunMode() + ") failed.", e);
                JobRunnerResponse failed = JobRunnerResponse.failed(e);
                outcome = failed.getRunOutcome();
                message = failed.getMessage();
            }
        }
        lastRuns.put(job.id, new RunDetails(System.currentTimeMillis() - start, outcome, message));
        // The job is dropped once its single run ends, so getJobDetails gives null for it
        // afterwards, unlike a repeating job on the host.
        jobs.remove(job.id, job);
    }

    private static final class ScheduledJob
    {
        private final JobId id;

        private final JobConfig config;

        private volatile ScheduledFuture<?> future;

        private ScheduledJob(JobId id, JobConfig config)
        {
            this.id = id;
            this.config = config;
        }

        private JobDetails details()
        {
            return new JobDetails(id, config.getJobRunnerKey());
        }

        private void cancel()
        {
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null)
            {
                scheduled.cancel(false);
            }
        }
    }
}
