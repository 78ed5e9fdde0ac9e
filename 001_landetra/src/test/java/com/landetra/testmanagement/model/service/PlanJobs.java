package com.landetra.testmanagement.model.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.rest.v2.PlanExecutionREST;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * What the plan and execution tests set up through the plug-in's own services on the shared
 * host: tests with steps in the sample project, plans with folders, executions. Names are unique
 * per call, so tests do not meet each other's data.
 */
public final class PlanJobs
{
    private static final AtomicInteger NUMBER = new AtomicInteger();

    public final PluginContainer container = StandInHost.forTests();

    public final ApplicationUser admin = container.signIn("admin", "admin");

    public final Project project = container.getStore().getProjectByKey("DEMO");

    public final ProjectTreeService tree = container.getComponent(ProjectTreeService.class);

    public final TestPlanService plans = container.getComponent(TestPlanService.class);

    public final ResultService results = container.getComponent(ResultService.class);

    public final ResultOperationService operations = container.getComponent(ResultOperationService.class);

    public PlanJobs()
    {
        PermissionAccessService permissionAccess = container.getComponent(PermissionAccessService.class);
        synchronized (PlanJobs.class)
        {
            if (permissionAccess.getProject(project.getId()) == null)
            {
                permissionAccess.addProject(project.getId());
            }
        }
    }

    public <T> T get(Class<T> type)
    {
        return container.getComponent(type);
    }

    public static String unique(String name)
    {
        return name + " " + NUMBER.incrementAndGet() + "-" + System.nanoTime();
    }

    /** A new test issue of the sample project with these step names. */
    public Issue test(String summary, String... steps)
    {
        IssueService issueService = get(IssueService.class);
        IssueInputParameters parameters = issueService.newIssueInputParameters();
        parameters.setProjectId(project.getId()).setIssueTypeId("10000").setSummary(summary);
        Issue issue = issueService.create(admin, issueService.validateCreate(admin, parameters)).getIssue();
        for (String step : steps)
        {
            get(TestStepService.class).createTestStep(issue, step, step + " action", step + " result");
        }
        return issue;
    }

    public TestPlan plan(String name)
    {
        return plans.createTestPlan(project, unique(name), "About " + name, false, null);
    }

    public TypeParam in(TestPlan plan)
    {
        return new TypeParam(ProjectTreeService.TYPE.PLAN, tree.getRootFolderForTestPlan(project, plan), plan);
    }

    public ProjectTreeFolder folder(TestPlan plan, ProjectTreeFolder parent, String name)
    {
        return tree.addFolder(project, name, "", parent, in(plan));
    }

    /** Adds the tests to the folder of the plan (its root when the folder is null). */
    public void add(TestPlan plan, ProjectTreeFolder folder, Issue... tests)
    {
        for (Issue test : tests)
        {
            tree.addItem(project, folder, test.getId(), admin, in(plan));
        }
    }

    /**
     * Starts an execution of the plan under its default name, assigned to the user key. Waits a
     * little first, so that executions started one after the other differ in their creation time.
     */
    public ResultSummary run(TestPlan plan, String assignee)
    {
        try
        {
            Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        String name = operations.getNextExecutionName(project, plan);
        ResultSummary summary = operations.createExecution(admin, project, plan, name, "", assignee, null, List.of(), List.of(),
                new PlanExecutionREST.SimpleProgress());
        return results.getSummary(project, plan, summary.getID());
    }

    public ResultSummary reread(TestPlan plan, ResultSummary summary)
    {
        return results.getSummary(project, plan, summary.getID());
    }
}
