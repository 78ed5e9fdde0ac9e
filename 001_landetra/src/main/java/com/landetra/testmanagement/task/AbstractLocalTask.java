package com.landetra.testmanagement.task;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

/**
 * Provides some functionalities for tasks which will be executed on the local Jira instance by different
 * threads. 
 *
 */
public abstract class AbstractLocalTask {

	/**
	 * Set by subclasses and used to unregister their job runner once it has run.
	 */
	protected SchedulerService scheduler;

	/**
	 * Delay until the task is processed after registering them at the scheduler
	 */
	protected static final int DELAY = 10*1000;

	/**
	 * Registers the job with the scheduler as local job.
	 * @return Resulting job ID or null in case of errors
	 */
	protected static JobId scheduleLocal(final JobRunnerKey jobRunnerKey,
			final JobRunner jobRunner, final SchedulerService scheduler) {
		// The runner is registered before the job is scheduled, so it exists when the job fires
		// ten seconds later. It runs only on this node, where the runner instance lives. If
		// scheduling fails, the method returns null and the runner remains registered.
		try {
			scheduler.registerJobRunner(jobRunnerKey, jobRunner);
			JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey).withSchedule(Schedule.runOnce(new Date(System.currentTimeMillis() + DELAY)))
					.withRunMode(RunMode.RUN_LOCALLY);
			return scheduler.scheduleJobWithGeneratedId(jobConfig);
		} catch (SchedulerServiceException e) {
			return null;
		}
	}
}
