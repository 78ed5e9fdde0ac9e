/*
 * Exercises plan and single executions end to end through the PlanJobs fixture and its
 * ResultService. Each test builds issues and plans, starts an execution with jobs.run or the
 * operations service, then reports results through setStepResult and reads the test and summary
 * states back. The fixture's entities are not refreshed in place, so a test rereads the summary
 * (jobs.reread) or reloads a test by ID before it checks a state that an earlier result changed.
 * The private helpers at the end wrap the step call and the mapping of stored states to the
 * StepState, TestState and SummaryState enums.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.ResultSummaryParameter;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataStep;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultSummaryDto;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.rest.v2.PlanExecutionREST;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.DateHelper;
import com.landetra.testmanagement.util.EnumConstants.StepState;
import com.landetra.testmanagement.util.EnumConstants.SummaryState;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;
import com.landetra.testmanagement.util.EnumConstants.TestState;

/** Executions of plans and of single tests, their results, summaries, pages and states. */
class ExecutionJobsTest
{
    /**
     * Every test here uses the fixture's project, admin user, plan and tree services and
     * operations; it is built once per test instance.
     */
    private final PlanJobs jobs = new PlanJobs();

    /**
     * Field initializers run in textual order, so this must stay below jobs or it would read a
     * null fixture.
     */
    private final ResultService results = jobs.results;

    @Test
    void startsAnExecutionOfThePlanTree()
    {
        Issue rootTest = jobs.test("Root test");
        Issue nestedTest = jobs.test("Nested test", "First", "Second");
        TestPlan plan = jobs.plan("Nightly");
        jobs.add(plan, null, rootTest);
        // Nests Inner inside Outer, so the nested test sits two folders deep while the root test
        // has no folder.
        jobs.add(plan, jobs.folder(plan, jobs.folder(plan, null, "Outer"), "Inner"), nestedTest);

        // The next execution name is built from today's ISO date plus a running number in
        // brackets.
        String date = DateHelper.toIsoDate(DateHelper.getNow());
        // No execution exists yet, so the number is 1; after one run it becomes 2.
        assertEquals("Test Execution " + date + " (1)", jobs.operations.getNextExecutionName(jobs.project, plan));
        ResultSummary summary = jobs.run(plan, "tester");
        assertEquals("Test Execution " + date + " (2)", jobs.operations.getNextExecutionName(jobs.project, plan));
        assertEquals(SummaryState.NOT_RUN, results.mapToSummaryState(summary.getState()));
        assertNotNull(summary.getCreated());

        List<ResultSummaryTest> tests = results.getTests(jobs.project, plan, summary);
        // The tests come back with the nested test first, even though the root test was added to
        // the plan first.
        assertEquals(List.of(nestedTest.getKey(), rootTest.getKey()), tests.stream().map(ResultSummaryTest::getIssueKey).collect(Collectors.toList()));
        // The test's folders are stored as one string, and stringToFolders splits it back into the
        // outer-to-inner list.
        assertEquals(List.of("Outer", "Inner"), results.stringToFolders(tests.get(0).getFolders()));
        TestPlanExecutionData view = jobs.get(ConverterHelper.class).getPlanExecutionData(summary, jobs.operations.getExecution(jobs.project, summary), plan, jobs.project, jobs.admin, false);
        // The view path joins the project key, the folder names and the issue key with slashes.
        assertEquals("/DEMO/Outer/Inner/" + nestedTest.getKey(), view.tests.get(0).path);
        assertEquals(List.of("First", "Second"), names(results.getSteps(jobs.project, plan, tests.get(0))));
        // A test without steps still gets exactly one step result, the NO_STEPS placeholder, so it
        // can be reported like any other step.
        List<ResultSummaryStep> placeholder = results.getSteps(jobs.project, plan, tests.get(1));
        assertEquals(List.of("NO_STEPS"), names(placeholder));
        assertEquals(3, placeholder.get(0).getPosition());

        // The name stays at (2) after the delete, so a deleted execution still counts toward the
        // running number.
        results.deleteSummary(summary);
        assertEquals("Test Execution " + date + " (2)", jobs.operations.getNextExecutionName(jobs.project, plan));
    }

    @Test
    void stepResultsDriveTestAndSummary()
    {
        TestPlan plan = jobs.plan("Steps");
        jobs.add(plan, null, jobs.test("Stepped", "One", "Two"), jobs.test("Later", "Three"));
        // An empty assignee is accepted.
        ResultSummary summary = jobs.run(plan, "");
        List<ResultSummaryTest> tests = results.getTests(jobs.project, plan, summary);
        List<ResultSummaryStep> steps = results.getSteps(jobs.project, plan, tests.get(0));

        // The first step result moves the summary from NOT_RUN to RUNNING and stamps its start
        // time. Its test stays NOT_RUN while step Two is still open.
        step(plan, summary, steps.get(0), TestRunnerState.STEP_PASSED, "");
        ResultSummary started = jobs.reread(plan, summary);
        assertEquals(SummaryState.RUNNING, results.mapToSummaryState(started.getState()));
        assertNotNull(started.getStarted());
        assertEquals(TestState.NOT_RUN, testState(plan, summary, tests.get(0)));
        // getNextNotRunStep searches the whole execution, so it lands on the second step of the
        // first test.
        assertEquals("Two", results.getNextNotRunStep(jobs.project, plan, summary).step.getName());

        // Once the last step of a test has a result, the test takes its state and gets a finish
        // time.
        step(plan, summary, steps.get(1), TestRunnerState.STEP_PASSED, "");
        assertEquals(TestState.PASSED, testState(plan, summary, tests.get(0)));
        assertNotNull(results.getTest(jobs.project, plan, summary, tests.get(0).getID()).getFinished());
        // A second result for a step that already has one is refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> step(plan, jobs.reread(plan, summary), steps.get(1), TestRunnerState.STEP_FAILED, "again"));

        ResultSummaryStep last = results.getSteps(jobs.project, plan, tests.get(1)).get(0);
        // A failure whose message is only a space is refused, while the pass on the next line with
        // an empty message is accepted for the same step.
        assertThrows(InvalidParameterException.class, () -> step(plan, jobs.reread(plan, summary), last, TestRunnerState.STEP_FAILED, " "));
        step(plan, summary, last, TestRunnerState.STEP_PASSED, "");
        // With every step of every test passed, the summary becomes PASSED, gets a finish time and
        // has no next step left.
        ResultSummary finished = jobs.reread(plan, summary);
        assertEquals(SummaryState.PASSED, results.mapToSummaryState(finished.getState()));
        assertNotNull(finished.getFinished());
        assertNull(results.getNextNotRunStep(jobs.project, plan, finished));
    }

    @Test
    void failedStepSkipsTheRestOrOnlyItsTest()
    {
        TestPlan plan = jobs.plan("Failing");
        jobs.add(plan, null, jobs.test("Breaks", "A", "B"), jobs.test("After", "C"));

        ResultSummary stopped = jobs.run(plan, "");
        List<ResultSummaryTest> tests = results.getTests(jobs.project, plan, stopped);
        // A plain STEP_FAILED ends the whole execution. The summary is FAILED and finished, the
        // rest of the failing test and every later test are SKIPPED.
        step(plan, stopped, results.getSteps(jobs.project, plan, tests.get(0)).get(0), TestRunnerState.STEP_FAILED, "crashed");
        stopped = jobs.reread(plan, stopped);
        assertEquals(SummaryState.FAILED, results.mapToSummaryState(stopped.getState()));
        assertNotNull(stopped.getFinished());
        assertEquals(TestState.FAILED, testState(plan, stopped, tests.get(0)));
        assertEquals(TestState.SKIPPED, testState(plan, stopped, tests.get(1)));
        assertEquals(List.of(StepState.FAILED, StepState.SKIPPED), stepStates(plan, tests.get(0)));

        // A second execution of the same plan has its own test and step results; tests is reloaded
        // to point at them.
        ResultSummary continued = jobs.run(plan, "");
        tests = results.getTests(jobs.project, plan, continued);
        // STEP_FAILED_CONTINUE_TEST skips only the rest of the failing test (step B). The next
        // test stays NOT_RUN and can still be run.
        step(plan, continued, results.getSteps(jobs.project, plan, tests.get(0)).get(0), TestRunnerState.STEP_FAILED_CONTINUE_TEST, "crashed");
        assertEquals(List.of(StepState.FAILED, StepState.SKIPPED), stepStates(plan, tests.get(0)));
        assertEquals(TestState.NOT_RUN, testState(plan, continued, tests.get(1)));
        step(plan, continued, results.getSteps(jobs.project, plan, tests.get(1)).get(0), TestRunnerState.STEP_PASSED, "");
        continued = jobs.reread(plan, continued);
        // The execution finishes when its last test passes, but the earlier failure keeps the
        // summary FAILED.
        assertEquals(SummaryState.FAILED, results.mapToSummaryState(continued.getState()));
        assertNotNull(continued.getFinished());
        assertEquals(TestState.PASSED, testState(plan, continued, tests.get(1)));
    }

    @Test
    void testResultsFillTheirSteps()
    {
        TestPlan plan = jobs.plan("Whole tests");
        jobs.add(plan, null, jobs.test("Passes", "P1", "P2"), jobs.test("Fails", "F1"));
        ResultSummary summary = jobs.run(plan, "");
        List<ResultSummaryTest> tests = results.getTests(jobs.project, plan, summary);

        // A ResultArg built from a test reports the whole test: TEST_PASSED marks each of its
        // steps PASSED.
        results.setStepResult(jobs.project, plan, summary, new ResultArg(tests.get(0)), TestRunnerState.TEST_PASSED, "", jobs.admin);
        assertEquals(List.of(StepState.PASSED, StepState.PASSED), stepStates(plan, tests.get(0)));
        assertEquals(TestState.PASSED, testState(plan, summary, tests.get(0)));
        // The test already has a result, so a whole-test failure on it is refused just like a
        // repeated step result.
        assertThrows(InvalidParameterException.class,
                () -> results.setStepResult(jobs.project, plan, jobs.reread(plan, summary), new ResultArg(tests.get(0)), TestRunnerState.TEST_FAILED_CONTINUE, "no", jobs.admin));

        // TEST_FAILED_CONTINUE on the last open test finishes the execution, and its message is
        // stored as the test's failure message.
        results.setStepResult(jobs.project, plan, jobs.reread(plan, summary), new ResultArg(tests.get(1)), TestRunnerState.TEST_FAILED_CONTINUE, "wrong", jobs.admin);
        ResultSummary finished = jobs.reread(plan, summary);
        assertEquals(SummaryState.FAILED, results.mapToSummaryState(finished.getState()));
        assertEquals("wrong", results.getTest(jobs.project, plan, finished, tests.get(1).getID()).getFailureMessage());
        ResultDataStatistics statistics = results.getSummaryStatistics(jobs.project, plan, finished);
        assertEquals(1, statistics.tests.passed);
        assertEquals(1, statistics.tests.failed);
        // One passed test out of two gives 50.0 percent.
        assertEquals(50.0, statistics.tests.passedPercentage);
        // The plan holds only this execution, so the failure shows up in the plan-wide statistics
        // too.
        assertEquals(1, results.getPlanStatistics(jobs.project, plan).failed);
    }

    @Test
    void skippedTestWithoutStepsSkipsItsPlaceholder()
    {
        TestPlan plan = jobs.plan("Skipped");
        jobs.add(plan, null, jobs.test("No steps"));
        ResultSummary summary = jobs.run(plan, "");
        ResultSummaryTest test = results.getTests(jobs.project, plan, summary).get(0);
        // TEST_SKIPPED reported on the placeholder step of a test without steps marks that
        // placeholder SKIPPED.
        step(plan, summary, results.getSteps(jobs.project, plan, test).get(0), TestRunnerState.TEST_SKIPPED, "");
        assertEquals(List.of(StepState.SKIPPED), stepStates(plan, test));
    }

    @Test
    void summariesArePagedNewestFirstWithTheirStateTexts()
    {
        Issue test = jobs.test("Paged executions", "Only", "Other");
        TestPlan plan = jobs.plan("Paging");
        jobs.add(plan, null, test);
        ResultSummary first = jobs.run(plan, "");
        ResultSummary second = jobs.run(plan, "");
        ResultSummary third = jobs.run(plan, "");
        // The fourth execution is deleted at once, so the counts and pages below see three
        // executions, while getSummariesInclDeleted still returns four.
        ResultSummary gone = jobs.run(plan, "");
        results.deleteSummary(gone);
        // The second execution passes as a whole. The third gets STEP_FAILED_CONTINUE_STEP on its
        // first step and is later shown as failed. The first has no results.
        results.setStepResult(jobs.project, plan, second, new ResultArg(results.getTests(jobs.project, plan, second).get(0)), TestRunnerState.TEST_PASSED, "", jobs.admin);
        step(plan, third, results.getSteps(jobs.project, plan, results.getTests(jobs.project, plan, third).get(0)).get(0), TestRunnerState.STEP_FAILED_CONTINUE_STEP, "off");

        assertEquals(3, results.getSummariesCount(jobs.project, plan));
        assertEquals(3, results.getSummariesCount(jobs.project, plan, test));
        // The last two arguments are page size and offset: offset 0 with size 2 gives the two
        // newest, third then second, and offset 2 gives the remaining first execution.
        assertEquals(List.of(third.getID(), second.getID()), ids(results.getSummariesPaginated(jobs.project, plan, 2, 0, false)));
        assertEquals(List.of(first.getID()), ids(results.getSummariesPaginated(jobs.project, plan, 2, 2, false)));
        // The overloads that take the test page the same way, because the test is in every
        // execution of this plan.
        assertEquals(List.of(third.getID(), second.getID()), ids(results.getSummariesPaginated(jobs.project, plan, test, 2, 0, false)));
        assertEquals(List.of(first.getID()), ids(results.getSummariesPaginated(jobs.project, plan, test, 2, 2, false)));
        assertEquals(4, results.getSummariesInclDeleted(jobs.project, plan).size());

        I18nHelper i18n = jobs.get(I18nHelper.class);
        // With a page size of 5, all three executions are returned, newest first, each with a
        // lowercase state code and its translated text.
        List<ResultSummaryDto> shown = jobs.get(TestPlanOperationService.class).getExecutionDataForPlan(jobs.project, List.of(plan), 5).get(0).getResults();
        assertEquals(List.of("failed", "passed", "notrun"), shown.stream().map(ResultSummaryDto::getState).collect(Collectors.toList()));
        assertEquals(i18n.getText("com.landetra.testmanagement.execution.state.failed"), shown.get(0).getStateString());
        assertEquals("Failed", shown.get(0).getStateString());
        assertEquals("Not run", shown.get(2).getStateString());
        // An execution that has not run yet can still be run.
        assertTrue(shown.get(2).isCanRun());

        ResultSummary running = jobs.run(plan, "");
        step(plan, running, results.getSteps(jobs.project, plan, results.getTests(jobs.project, plan, running).get(0)).get(0), TestRunnerState.STEP_PASSED, "");
        // The plan is deleted while this execution is running; getTestPlan still returns the
        // deleted plan, so its execution can be read back.
        jobs.plans.deleteTestPlan(jobs.project, plan);
        TestPlan deleted = jobs.plans.getTestPlan(jobs.project, plan.getID());
        // Deleting the plan marked the running execution as aborted, which shows as state aborted
        // and can no longer be run.
        assertTrue(jobs.operations.getExecution(jobs.project, jobs.reread(deleted, running)).aborted);
        ResultSummaryDto aborted = jobs.get(TestPlanOperationService.class).getExecutionDataForPlan(jobs.project, List.of(deleted), 5).get(0).getResults().get(0);
        assertEquals("aborted", aborted.getState());
        assertEquals("Aborted", aborted.getStateString());
        assertFalse(aborted.isCanRun());
    }

    @Test
    void savedResultFilterSelectsSummaries()
    {
        TestPlan plan = jobs.plan("Filtered runs");
        jobs.add(plan, null, jobs.test("Filtered test", "Only"));
        ResultSummary open = jobs.run(plan, "tester");
        // Three executions with assignees tester, none and admin; only the admin one is completed
        // below, by passing its test.
        jobs.run(plan, null);
        ResultSummary done = jobs.run(plan, "admin");
        results.setStepResult(jobs.project, plan, done, new ResultArg(results.getTests(jobs.project, plan, done).get(0)), TestRunnerState.TEST_PASSED, "", jobs.admin);

        ResultSummaryFilterService filters = jobs.get(ResultSummaryFilterService.class);
        // The filter is saved per user and project and starts out unset here.
        assertFalse(results.filterIsSet(filters.getFilter(jobs.admin, jobs.project)));
        // Only the state argument is set (PASSED), so just the completed execution matches.
        filters.saveFilter(jobs.admin, jobs.project, null, null, null, null, List.of(SummaryState.PASSED), null, null, null, null, null, null, null);
        assertEquals(List.of(done.getID()), ids(results.getSummaries(jobs.project, plan, filters.getFilter(jobs.admin, jobs.project))));
        // This argument filters by assignee, so only the execution assigned to tester matches.
        filters.saveFilter(jobs.admin, jobs.project, null, null, null, "tester", null, null, null, null, null, null, null, null);
        assertEquals(List.of(open.getID()), ids(results.getSummaries(jobs.project, plan, filters.getFilter(jobs.admin, jobs.project))));
        // Saving with every argument null clears the filter, which filterIsSet then reports as not
        // set.
        filters.saveFilter(jobs.admin, jobs.project, null, null, null, null, null, null, null, null, null, null, null, null);
        assertFalse(results.filterIsSet(filters.getFilter(jobs.admin, jobs.project)));
    }

    @Test
    void assigneeFilterSelectsSummariesOfATestAndLastStatistics()
    {
        Issue test = jobs.test("Assigned test", "Only");
        TestPlan plan = jobs.plan("Assigned runs");
        jobs.add(plan, null, test);
        jobs.run(plan, "tester");
        ResultSummary done = jobs.run(plan, "admin");
        results.setStepResult(jobs.project, plan, done, new ResultArg(results.getTests(jobs.project, plan, done).get(0)), TestRunnerState.TEST_PASSED, "", jobs.admin);

        ResultSummaryFilterService filters = jobs.get(ResultSummaryFilterService.class);
        ResultSummaryFilter filter = filters.saveFilter(jobs.admin, jobs.project, null, null, null, "admin", null, null, null, null, null, null, null, null);
        // The issue overload finds the executions of that test that match the assignee filter.
        assertEquals(List.of(done.getID()), ids(results.getSummaries(test, filter)));
        // The statistics ids are longs, so the int ID is cast to make the two lists compare equal.
        assertEquals(List.of((long) done.getID()), results.getLastExecutionStatistics(jobs.project, plan, filter).stream().map(statistics -> statistics.id).collect(Collectors.toList()));
        // Clears the saved filter again, as at the end of the previous filter test.
        filters.saveFilter(jobs.admin, jobs.project, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Test
    void singleExecutionsArePagedByTest() throws Exception
    {
        // The singles plan holds executions of single tests; a second lookup returns the same
        // plan, so it is created once and reused.
        TestPlan singles = jobs.plans.getDummyTestPlan(jobs.project);
        assertEquals(singles.getID(), jobs.plans.getDummyTestPlan(jobs.project).getID());
        // The singles plan may already hold issues from other executions, so the later count is
        // compared with this starting value.
        int before = jobs.plans.getPaginatedSinglesCount(jobs.project.getId(), singles.getID());
        Issue first = jobs.test("Single one", "S1");
        Issue second = jobs.test("Single two");
        // The first issue is run twice, so the singles count grows by two distinct issues, not by
        // three executions.
        for (Issue issue : List.of(first, second, first))
        {
            jobs.operations.createExecutionSingle(jobs.admin, jobs.project, issue, singles, PlanJobs.unique("Single"), "", "", null, List.of(), List.of(),
                    null, new PlanExecutionREST.SimpleProgress());
        }
        int count = jobs.plans.getPaginatedSinglesCount(jobs.project.getId(), singles.getID());
        assertEquals(before + 2, count);
        int listed = 0;
        // Paging through the issues with a page size of 2 adds up to the count, so each page
        // boundary loses or repeats no issue.
        for (int offset = 0; offset < count; offset += 2)
        {
            listed += jobs.plans.getPaginatedIssuesForDummyTestPlan(jobs.project, singles, offset, 2).size();
        }
        assertEquals(count, listed);
        assertEquals(2, results.getSummariesCount(jobs.project, singles, first));
        List<Issue> issues = jobs.plans.getIssuesforDummyTestPlan(jobs.project, singles);
        // Only the two issues made here are kept, because the singles plan can hold others. The
        // first issue comes before the second.
        assertEquals(List.of(first.getKey(), second.getKey()), issues.stream().map(Issue::getKey).filter(key -> key.equals(first.getKey()) || key.equals(second.getKey())).collect(Collectors.toList()));
        // Both executions of the first issue are counted as its total results.
        assertEquals(2, jobs.get(TestPlanOperationService.class).getExecutionDataForSingle(jobs.project, List.of(first), singles, 5).get(0).getTotalResults());

        TestExecutionCacheService pageSizes = jobs.get(TestExecutionCacheService.class);
        // A user with no saved setting gets a page size of 5; the update is stored per project and
        // user, so another project ID still gets 5.
        assertEquals(5, pageSizes.getProjectExecutionSettings("developer", jobs.project.getId()));
        pageSizes.updateOrCreateExecutionsData(jobs.project.getId(), "developer", 20);
        assertEquals(20, pageSizes.getProjectExecutionSettings("developer", jobs.project.getId()));
        assertEquals(5, pageSizes.getProjectExecutionSettings("developer", jobs.project.getId() + 1));
    }

    @Test
    void executionKeepsItsComponentsAndVersions()
    {
        TestPlan plan = jobs.plan("Versioned");
        jobs.add(plan, null, jobs.test("Versioned test", "Only"));
        // Components 10001 and 10000 and version 10001 are stored with the execution. The asserts
        // show them resolved to names in the order given.
        ResultSummary summary = jobs.operations.createExecution(jobs.admin, jobs.project, plan, PlanJobs.unique("Release run"), "", "", jobs.project,
                List.of(10001L, 10000L), List.of(10001L), new PlanExecutionREST.SimpleProgress());
        ResultDataSummary data = jobs.operations.getExecution(jobs.project, jobs.reread(plan, summary));
        assertEquals(List.of("Frontend", "Backend"), data.components);
        assertEquals(List.of("2.0"), data.versions);
        ResultSummaryDto shown = jobs.get(TestPlanOperationService.class).getExecutionDataForPlan(jobs.project, List.of(plan), 5).get(0).getResults().get(0);
        assertEquals(List.of("Frontend", "Backend"), shown.getComponents().stream().map(component -> component.getName()).collect(Collectors.toList()));
        assertEquals("2.0", shown.getFixVersions().get(0).name);
        // An execution started without components reports the single entry None.
        assertEquals(List.of("None"), jobs.operations.getExecution(jobs.project, jobs.run(plan, "")).components);
    }

    @Test
    void planValuesFillTheParametersOfTheExecution()
    {
        Issue test = jobs.test("Browser test");
        // The step's name, text and expected result use the ##browser## placeholder, which the
        // Browser parameter fills.
        jobs.get(TestStepService.class).createTestStep(test, "Open ##browser##", "Start ##browser##", "##browser## runs");
        ParameterService parameters = jobs.get(ParameterService.class);
        // Firefox is the parameter's default value, used unless the plan or the run gives another.
        Parameter browser = parameters.createParameter("Browser", "Firefox");
        parameters.addParameter(browser.getID(), test.getId());
        TestPlan plan = jobs.plan("Browsers");
        // The tree item is created directly, instead of through jobs.add, because the plan value
        // below is saved on it.
        ProjectTreeItem item = jobs.tree.addItem(jobs.project, null, test.getId(), jobs.admin, jobs.in(plan));
        // The plan value Chrome overrides the default Firefox for this test in this plan.
        jobs.get(ParameterPlanValueService.class).saveParameterValue(item, browser, "Chrome");

        ResultSummary summary = jobs.run(plan, "");
        ResultSummaryTest run = results.getTests(jobs.project, plan, summary).get(0);
        // The execution keeps the placeholder identifier together with the value it resolved for
        // the run.
        List<ResultSummaryParameter> values = results.getParameters(jobs.project, plan, run);
        assertEquals("##browser##", values.get(0).getIdentifier());
        assertEquals("Chrome", values.get(0).getValue());
        ResultDataStep step = jobs.get(ResultSummaryReportService.class).createReport(jobs.admin, jobs.admin.getDirectoryUser(), jobs.project, plan, summary).tests.get(0).steps.get(0);
        // The report replaces the placeholder in the step name and expected result but keeps the
        // template text as originalName.
        assertEquals("Open Chrome", step.name);
        assertEquals("Open ##browser##", step.originalName);
        assertEquals("Chrome runs", step.expectedResult);

        // An inline value Safari passed to a single execution overrides the default in the same
        // way.
        ResultSummary single = jobs.operations.createExecutionSingle(jobs.admin, jobs.project, test, jobs.plans.getDummyTestPlan(jobs.project), PlanJobs.unique("Single browser"),
                "", "", null, List.of(), List.of(), List.of(new ParameterInlineData("Browser", "Safari")), new PlanExecutionREST.SimpleProgress());
        TestPlan singles = jobs.plans.getDummyTestPlan(jobs.project);
        assertEquals("Safari", results.getParameters(jobs.project, singles, results.getTests(jobs.project, singles, single).get(0)).get(0).getValue());
    }

    @Test
    void stepWithParametersKeepsItsAttachmentsInTheExecution()
    {
        Issue test = jobs.test("Attached browser test");
        TestStep templateStep = jobs.get(TestStepService.class).createTestStep(test, "Open ##browser##", "Start ##browser##", "##browser## runs");
        // The attachment belongs to the template step, not to any execution.
        jobs.get(AttachmentService.class).add(jobs.project.getKey(), String.valueOf(templateStep.getID()), AttachmentType.TEST_STEP, "Screen.png", "screen.png", 5, "image/png", jobs.admin);
        ParameterService parameters = jobs.get(ParameterService.class);
        parameters.addParameter(parameters.createParameter("Browser", "Firefox").getID(), test.getId());
        TestPlan plan = jobs.plan("Attached browsers");
        jobs.add(plan, null, test);

        ResultSummary summary = jobs.run(plan, "");
        // The step data of the execution carries the template step's attachment along with the
        // substituted default value Firefox.
        TestStepData step = jobs.get(ConverterHelper.class).getPlanExecutionData(summary, jobs.operations.getExecution(jobs.project, summary), plan, jobs.project, jobs.admin, false).tests.get(0).steps.get(0);
        assertEquals("Open Firefox", step.name);
        assertEquals("Screen.png", step.attachments.get(0).getFilename());
    }

    private void step(TestPlan plan, ResultSummary summary, ResultSummaryStep step, TestRunnerState state, String message)
    {
        // Reports one step (a ResultArg built from the step) as the admin user. Callers pass
        // whichever summary object they hold, fresh or stale.
        results.setStepResult(jobs.project, plan, summary, new ResultArg(step), state, message, jobs.admin);
    }

    private TestState testState(TestPlan plan, ResultSummary summary, ResultSummaryTest test)
    {
        // Reloads the test by ID, because the ResultSummaryTest taken before the results still
        // holds its old state.
        return results.mapToTestState(results.getTest(jobs.project, plan, summary, test.getID()).getState());
    }

    private List<StepState> stepStates(TestPlan plan, ResultSummaryTest test)
    {
        // Reloads the test's steps so their states reflect the results reported since they were
        // first read.
        return results.getSteps(jobs.project, plan, test).stream().map(step -> results.mapToStepState(step.getState())).collect(Collectors.toList());
    }

    private static List<String> names(List<ResultSummaryStep> steps)
    {
        return steps.stream().map(ResultSummaryStep::getName).collect(Collectors.toList());
    }

    private static List<Integer> ids(List<ResultSummary> summaries)
    {
        return summaries.stream().map(ResultSummary::getID).collect(Collectors.toList());
    }
}
