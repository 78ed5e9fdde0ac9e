/*
 * Checks that the integrity check's job runner is registered with the host scheduler only while
 * the start-up listener is active. Each check schedules a one-off job under the runner key and
 * polls the scheduler history for its outcome. A run succeeds while the runner is registered and
 * comes back UNAVAILABLE once destroy has removed it. afterPropertiesSet registers the runner
 * again, and the test finally clears the checker's step and progress properties.
 */
package com.landetra.testmanagement.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;
import com.landetra.testmanagement.model.objects.RequestDataIntegrityCheck;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The start-up listener gives the host's scheduler the integrity check's job runner when the
 * plug-in starts and takes it back when the plug-in stops.
 */
class StartUpListenerTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final SchedulerService scheduler = container.getComponent(SchedulerService.class);

    @Test
    void integrityCheckRunnerIsThereWhileThePluginRuns() throws Exception
    {
        StartUpListener listener = container.getComponent(StartUpListener.class);

        // Before anything changes, the runner is already registered and the job succeeds.
        assertEquals(RunOutcome.SUCCESS, runIntegrityCheck());
        listener.destroy();
        try
        {
            // With the runner removed, the scheduler reports the job as UNAVAILABLE instead of
            // running it.
            assertEquals(RunOutcome.UNAVAILABLE, runIntegrityCheck());
        }
        finally
        {
            // In a finally block, so the runner is registered again even if the assertion above
            // fails and other tests still find it.
            listener.afterPropertiesSet();
        }
        assertEquals(RunOutcome.SUCCESS, runIntegrityCheck());
        // Sets each of the four step and progress application properties under the runner key's
        // prefix to null after the runs.
        for (String step : new String[] { "TOTAL_STEP", "CURRENT_STEP", "FIX_ERRORS", "PROGRESS" })
        {
            container.getComponent(ApplicationProperties.class).setString("landetra.requirements.integritychecker." + step, null);
        }
    }

    /** Runs an integrity check of nothing at once and waits for its outcome. */
    private RunOutcome runIntegrityCheck() throws Exception
    {
        // A new RequestDataIntegrityCheck with nothing set is the job's data, and admin is passed
        // as the logged user.
        Map<String, Serializable> parameters = Map.of("loggedUser", "admin", "data", new RequestDataIntegrityCheck());
        // Schedules a run at the current time under a generated job id, so each call has its own
        // history entry.
        JobId job = scheduler.scheduleJobWithGeneratedId(JobConfig.forJobRunnerKey(JobRunnerKey.of("landetra.requirements.integritychecker"))
                .withSchedule(Schedule.runOnce(new Date())).withParameters(parameters));
        SchedulerHistoryService history = container.getComponent(SchedulerHistoryService.class);
        // Polls the history every 50 ms for up to 10 seconds until the run appears.
        long end = System.currentTimeMillis() + 10000;
        RunDetails run = history.getLastRunForJob(job);
        while (run == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            run = history.getLastRunForJob(job);
        }
        return run.getRunOutcome();
    }
}
