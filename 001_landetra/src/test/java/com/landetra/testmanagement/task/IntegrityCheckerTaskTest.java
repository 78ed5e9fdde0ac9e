/*
 * Runs the integrity check in two ways: as a scheduled job through IntegrityCheckSchedulerManager,
 * polled with getJobResultStatus, and by calling IntegrityCheckerTask.runJob directly with a
 * JobConfig. Before each test a DEMO tree item is left pointing at an issue deleted from the
 * store, so the issue-reference check has an error to report or fix. Progress lives in application
 * properties under the PROPERTY prefix. clearProgress empties those keys before and after each
 * test, so no run sees leftover progress. DEMO is deactivated again afterwards only if this test
 * activated it.
 */
package com.landetra.testmanagement.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.RunOutcome;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.RequestDataIntegrityCheck;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.scheduler.IntegrityCheckSchedulerManager;
import com.landetra.testmanagement.util.Constants;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The integrity check as the admin page starts it: a job of the host's scheduler (its runner
 * registered by the start-up listener) whose progress and result the page polls.
 */
class IntegrityCheckerTaskTest
{
    /**
     * The prefix of the four progress keys; without its trailing dot it is also the job runner key
     * used in config.
     */
    private static final String PROPERTY = "landetra.requirements.integritychecker.";

    private final PluginContainer container = StandInHost.forTests();

    private final ApplicationProperties properties = container.getComponent(ApplicationProperties.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    private ApplicationUser admin;

    private boolean demoActivated;

    private ProjectTreeItem brokenItem;

    @BeforeEach
    void breakAnItem()
    {
        clearProgress();
        admin = container.signIn("admin", "admin");
        // Records whether DEMO was active beforehand, so that restore undoes only this test's
        // activation.
        demoActivated = access.getProject(demo.getId()) != null;
        access.addProject(demo.getId());
        IssueService issueService = container.getComponent(IssueService.class);
        Issue issue = issueService.create(admin, issueService.validateCreate(admin,
                issueService.newIssueInputParameters().setProjectId(demo.getId()).setIssueTypeId("10000").setSummary("Deleted behind the tree's back"))).getIssue();
        // A definition tree item at the tree root (null folder) for the new issue.
        brokenItem = container.getComponent(ProjectTreeService.class).addItem(demo, null, issue.getId(), admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        // Deleting the issue from the store, and not through the tree, leaves the tree item behind
        // with a dangling issue reference.
        container.getStore().deleteIssue(issue.getId());
    }

    @AfterEach
    void restore()
    {
        clearProgress();
        if (!demoActivated)
        {
            access.removeProject(demo.getId());
        }
    }

    @Test
    void scheduledCheckReportsItsProgressAndResultOnce() throws Exception
    {
        IntegrityCheckSchedulerManager manager = container.getComponent(IntegrityCheckSchedulerManager.class);
        RequestDataIntegrityCheck data = new RequestDataIntegrityCheck();
        data.allChecks = true;
        // checkCount is the total step count that the progress reports, "2" here.
        data.checkCount = 2;

        manager.scheduleJob(admin, data);
        JSONObject status = manager.getJobResultStatus();
        // The status reads as running right after scheduling, before the job has done any work.
        assertTrue(status.getBoolean("running"));
        // Polls every 250 ms, for at most 20 s, while the job still reports running.
        long end = System.currentTimeMillis() + 20000;
        while (status.getBoolean("running") && System.currentTimeMillis() < end)
        {
            Thread.sleep(250);
            status = manager.getJobResultStatus();
        }

        assertEquals(RunOutcome.SUCCESS.name(), status.getString("status"));
        // The progress is stored as a JSON string inside the status: the last check run, step 2 of
        // 2, with no fixing.
        JSONObject progress = new JSONObject(status.getString("progress"));
        assertEquals(Map.of("child", "checkFolderParentReferences", "current", "2", "total", "2", "fixErrors", "false"), progress.toMap());
        JSONArray errors = status.getJSONObject("result").getJSONArray("errors");
        assertEquals("issueReferences", errors.getJSONObject(0).getString("error"));
        // The broken item is listed by its tree id and its issue id. The issue id is cast to int
        // because JSONArray.toList gives small JSON numbers as Integer.
        assertTrue(errors.getJSONObject(0).getJSONArray("items").toList().contains(Map.of("id", brokenItem.getID(), "jiraIssueId", (int) brokenItem.getItem(), "type", "issue")));
        assertEquals("FolderParentReferences", status.getJSONObject("result").getJSONArray("passed").getJSONObject(0).getString("passed"));
        // Once the result has been read, a second read reports only running false, so the result
        // is handed out once.
        assertEquals("{\"running\":false}", manager.getJobResultStatus().toString());
    }

    @Test
    void fixRunRepairsTheSelectedChecksOnly()
    {
        RequestDataIntegrityCheck data = new RequestDataIntegrityCheck();
        // A fix run that selects only the issue-reference check, so it has one step.
        data.fixErrors = true;
        data.checkCount = 1;
        data.checkReferences.checkIssueReferences = true;
        IntegrityCheckerTask task = container.createModule(IntegrityCheckerTask.class);

        // Calls the runner directly, without the scheduler, giving it the request data and the
        // signed-in user's name as job parameters.
        JobRunnerResponse response = task.runJob(() -> config(Map.of("data", data, "loggedUser", "admin")));

        assertEquals(RunOutcome.SUCCESS, response.getRunOutcome());
        // After fixing, the stored result lists issueReferences as passed with no errors, and the
        // broken item is gone.
        assertEquals("{\"passed\":[{\"passed\":\"issueReferences\"}],\"errors\":[]}", properties.getText(Constants.INTEGRITY_CHECK_APP_PROPERTY_KEY));
        assertEquals("1", properties.getString(PROPERTY + "CURRENT_STEP"));
        assertNull(container.getComponent(ProjectTreeService.class).getItem(demo, brokenItem.getID()));
        // Without loggedUser the run fails, and the progress property is left non-empty.
        assertEquals(RunOutcome.FAILED, task.runJob(() -> config(Map.of("data", data))).getRunOutcome());
        assertFalse(properties.getString(PROPERTY + "PROGRESS").isEmpty());
    }

    /** The progress that a check leaves until the admin page reads its result. */
    private void clearProgress()
    {
        for (String key : new String[] { "TOTAL_STEP", "CURRENT_STEP", "FIX_ERRORS", "PROGRESS" })
        {
            // Setting a key to null clears it.
            properties.setString(PROPERTY + key, null);
        }
    }

    private static JobConfig config(Map<String, Serializable> parameters)
    {
        return JobConfig.forJobRunnerKey(JobRunnerKey.of("landetra.requirements.integritychecker")).withParameters(parameters);
    }
}
