/*
 * Runs an integrity check as a one-off cluster job and reports its state from Jira application
 * properties. registerJob binds IntegrityCheckerTask to the runner key. scheduleJob queues a job
 * under a fixed id and stores that id as the last run job. getJobResultStatus is polled
 * afterwards: it reads the stored id, reports whether the job is running and its progress, and
 * once the scheduler no longer holds the job it clears the stored keys and adds the outcome and,
 * on success, the saved check result.
 */
package com.landetra.testmanagement.scheduler;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.status.RunOutcome;
import com.landetra.testmanagement.model.objects.IntegrityCheckerResult;
import com.landetra.testmanagement.model.objects.RequestDataIntegrityCheck;
import com.landetra.testmanagement.model.service.IntegrityCheckService;
import com.landetra.testmanagement.task.IntegrityCheckerTask;
import com.landetra.testmanagement.util.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class IntegrityCheckSchedulerManager extends SchedulerManagerImpl {

    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final ObjectMapper objectMapper;
    private final JiraAuthenticationContext jiraUser;
    private final IntegrityCheckService integrityCheckService;

    @Autowired
    public IntegrityCheckSchedulerManager(
            @NonNull ApplicationProperties applicationProperties,
            UserManager userManager,
            JiraAuthenticationContext jiraUser,
            IntegrityCheckService integrityCheckService) {
        // The same string is the job runner key here and the fixed job id in scheduleJob, so at
        // most one integrity check job exists at any time.
        super("landetra.requirements.integritychecker");
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.jiraUser = jiraUser;
        this.objectMapper = new ObjectMapper();
        this.integrityCheckService = integrityCheckService;
    }

    @Override
    public void registerJob() {
        // Scheduled jobs carry only parameters, so the task gets its services from this manager
        // when it is registered under jobRunnerKey.
        schedulerService.registerJobRunner(jobRunnerKey,
                new IntegrityCheckerTask(applicationProperties, userManager, jiraUser, integrityCheckService));
    }

    public void scheduleJob(@NonNull ApplicationUser user, RequestDataIntegrityCheck data) throws SchedulerServiceException {
        // The scheduler stores parameters as Serializable values, so RequestDataIntegrityCheck
        // compiles here only because it implements Serializable. The user's key is stored rather
        // than the user object.
        Map<String, Serializable> parameters = new HashMap<>();
        parameters.put("loggedUser", user.getKey());
        parameters.put("data", data);
        // Because a fixed id is given, the base scheduleJob returns null if a job with that id
        // still exists. In that case only an error is logged and the caller gets no exception.
        // Otherwise the job fires about DELAY milliseconds later on one node of the cluster.
        JobId jobId = scheduleJobOnce(RunMode.RUN_ONCE_PER_CLUSTER,
                "landetra.requirements.integritychecker", parameters);
        if (jobId == null) {
            loggerHelper.error("Failed to schedule job for user " + user.getName() + ".");
        } else {
            loggerHelper.debug("Scheduled job " + jobId.toString() + " for user " + user.getName() + ".");
            setLastRunJob(jobId.toString());
        }
    }

    public JSONObject getJobResultStatus() throws JSONException, IOException {
        JSONObject result = new JSONObject();

        String jobId = applicationProperties.getString("landetra.requirements.integritychecker.LAST_RUN_JOB");
        loggerHelper.debug("Last run job ID is " + jobId);
        // If no id is stored, either nothing was scheduled or an earlier poll already collected
        // the result, so only running=false is returned.
        if (StringUtils.isEmpty(jobId)) {
            loggerHelper.debug("There is no stored last run job ID so no running job.");
            result.put("running", false);
            return result;
        }

        boolean running = isJobRunning(jobId);
        result.put("running", running);
        String progress = applicationProperties.getString("landetra.requirements.integritychecker.PROGRESS");
        if (!StringUtils.isEmpty(progress)) {
            result.put("progress", progress);
        }
        // While the job is running, the stored keys are left in place so that later polls can keep
        // reading progress.
        if (running) {
            loggerHelper.debug("Job " + jobId + " is still running.");
            return result;
        }
        // The keys are cleared before the history lookup, so the outcome reaches exactly one poll.
        // For example, the first poll after a successful run returns running=false, progress,
        // status SUCCESS, result and duration. The next poll returns only running=false.
        resetLastRunJob();

        Map<String, Object> status = getJobResultStatus(jobId);
        // No run history is available for the job
        if (status == null) {
            return result;
        }
        // Only a SUCCESS outcome adds status and result, and any other outcome leaves just
        // running, progress and duration. The result is parsed from the JSON text stored under
        // INTEGRITY_CHECK_APP_PROPERTY_KEY, and malformed text surfaces as IOException.
        if (StringUtils.equals((String)status.get("status"), RunOutcome.SUCCESS.name())) {
            result.put("status", status.get("status"));
            IntegrityCheckerResult integrityCheckerResult = objectMapper.readValue(
                    applicationProperties.getText(Constants.INTEGRITY_CHECK_APP_PROPERTY_KEY), IntegrityCheckerResult.class);
            JSONObject obj = new JSONObject();
            obj.put("passed", integrityCheckerResult.passed);
            obj.put("errors", integrityCheckerResult.errors);
            result.put("result", obj);
        }
        result.put("duration", status.get("duration"));
        return result;
    }

    private void setLastRunJob(@Nullable String jobId) {
        applicationProperties.setString("landetra.requirements.integritychecker.LAST_RUN_JOB", jobId);
    }

    /**
     * Sets the last run id and the progress and step keys to null, so the next check starts
     * without leftover values.
     */
    private void resetLastRunJob() {
        setLastRunJob(null);
        applicationProperties.setString("landetra.requirements.integritychecker.PROGRESS", null);
        applicationProperties.setString("landetra.requirements.integritychecker.TOTAL_STEP", null);
        applicationProperties.setString("landetra.requirements.integritychecker.CURRENT_STEP", null);
        applicationProperties.setString("landetra.requirements.integritychecker.FIX_ERRORS", null);
    }
}
