/*
 * Checks the executions tab of a test issue by rendering it for the admin user and searching the
 * returned HTML. In the first case the test is filed in the definition tree and put in a plan, and
 * several runs are made: two are finished through the result service and one is left open. The
 * HTML is then searched for the finished runs' names in order, their assignees' display names,
 * their outcomes and the project name. The second case skips the tree step and expects no HTML at
 * all. Every case finds the tab through the panel field.
 */
package com.landetra.testmanagement.issuetabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PlanJobs;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;

import standin.host.PluginContainer;

/** The executions tab of an issue, as the host's issue view shows it. */
class ExecutionTabPanelTest
{
    private final PlanJobs jobs = new PlanJobs();

    /**
     * The tab is picked from all registered issue tab panels by its module key, and orElseThrow
     * makes creating the test instance fail if no panel has that key.
     */
    private final PluginContainer.TabPanel panel = jobs.container.getIssueTabPanels().stream()
            .filter(tabPanel -> tabPanel.getModule().getModule().getKey().equals("execution-tab")).findFirst().orElseThrow();

    @Test
    void listsTheFinishedExecutionsOfADefinedTestNewestFirst()
    {
        Issue test = jobs.test("Tabbed test", "Step");
        // Filing the test in the definition tree is the step that makes the tab render; the second
        // case leaves it out and gets an empty list.
        jobs.tree.addItem(jobs.project, null, test.getId(), jobs.admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        TestPlan plan = jobs.plan("Tabbed");
        jobs.add(plan, null, test);
        ResultSummary failed = finish(plan, "tester", TestRunnerState.TEST_FAILED_CONTINUE);
        ResultSummary passed = finish(plan, "admin", TestRunnerState.TEST_PASSED);
        // Started but given no result, so the tab must not list it.
        ResultSummary open = jobs.run(plan, "tester");

        assertEquals(jobs.get(I18nHelper.class).getText("com.landetra.testmanagement.issuetabs.execution.label"), panel.getLabel(jobs.get(I18nHelper.class)));
        List<String> html = panel.getModule().renderActions(test, jobs.admin);
        assertEquals(1, html.size());
        String tab = html.get(0);
        // The trailing '<' means the name has to end an element's text, not just occur somewhere
        // in a longer string.
        assertFalse(tab.contains(open.getName() + "<"));
        int newer = tab.indexOf(passed.getName() + "<");
        int older = tab.indexOf(failed.getName() + "<");
        // The passed run was finished second and has to appear first. If the failed run's name
        // were missing, older would be -1 and this check would also fail.
        assertTrue(newer >= 0 && older > newer, tab);
        assertTrue(tab.contains("Tess Tester") && tab.contains("Administrator"));
        assertTrue(tab.contains(">Failed<") && tab.contains(">Passed<"));
        assertTrue(tab.contains(jobs.project.getName()));
    }

    @Test
    void showsOnlyForTestsOfTheDefinitionTree()
    {
        Issue planned = jobs.test("Only planned", "Step");
        TestPlan plan = jobs.plan("Untabbed");
        jobs.add(plan, null, planned);
        finish(plan, "tester", TestRunnerState.TEST_PASSED);
        // The plan has a finished run of this test, but without a definition tree entry the tab
        // gives no HTML at all.
        assertTrue(panel.getModule().renderActions(planned, jobs.admin).isEmpty());
    }

    /**
     * Starts a run assigned to the user and sets the result of its first test with the given
     * state; in these one-test plans that is enough for the tab to show the run as finished.
     */
    private ResultSummary finish(TestPlan plan, String assignee, TestRunnerState state)
    {
        ResultSummary run = jobs.run(plan, assignee);
        jobs.results.setStepResult(jobs.project, plan, run, new ResultArg(jobs.results.getTests(jobs.project, plan, run).get(0)), state, "result", jobs.admin);
        return run;
    }
}
