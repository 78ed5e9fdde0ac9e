/*
 * Checks the testPlan and failedInExecution query functions through the host's search service,
 * with plans, tests and runs built by a new PlanJobs for each test instance. testPlan takes a
 * project name and a plan name and matches the plan's tests. failedInExecution also takes an
 * execution name and matches the tests that failed in the newest finished run of that name.
 * Results are sorted by issue id before comparison, so assertions can use exact lists. Wrong or
 * missing arguments are checked against the count or text of the parse errors.
 */
package com.landetra.testmanagement.jql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.service.PlanJobs;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;

/** The query functions testPlan and failedInExecution, typed into the host's issue search. */
class PlanQueryFunctionsTest
{
    private final PlanJobs jobs = new PlanJobs();

    private final SearchService search = jobs.get(SearchService.class);

    private final I18nHelper i18n = jobs.get(I18nHelper.class);

    @Test
    void testPlanFindsTheTestsOfThePlan() throws Exception
    {
        Issue first = jobs.test("Searched first");
        Issue second = jobs.test("Searched second");
        jobs.test("Not planned");
        TestPlan plan = jobs.plan("Searched");
        jobs.add(plan, null, first);
        // first is added again under the new Deeper folder, yet the queries below still list it
        // only once.
        jobs.add(plan, jobs.folder(plan, null, "Deeper"), second, first);

        // The plan name matches without regard to case.
        assertEquals(List.of(first.getKey(), second.getKey()), keys("issue in testPlan(\"Demo Project\", \"" + plan.getName().toUpperCase() + "\")"));
        // An empty project name and a space-padded plan name still find the plan.
        assertEquals(List.of(first.getKey(), second.getKey()), keys("issue in testPlan(\"\", \" " + plan.getName() + " \")"));
        assertEquals(List.of(second.getKey()), keys("issue in testPlan(\"Demo Project\", \"" + plan.getName() + "\") AND summary ~ second"));
    }

    @Test
    void testPlanRejectsWhatItCannotFind()
    {
        TestPlan plan = jobs.plan("Gone");
        // With only the project argument, parsing yields exactly one error.
        assertEquals(1, errors("issue in testPlan(\"Demo Project\")").size());
        assertEquals(List.of(i18n.getText("com.landetra.testmanagement.jql.invalid.projectname")), errors("issue in testPlan(\"No Such Project\", \"x\")"));
        // The plan is deleted after it was created, so its name no longer resolves and the
        // plan-name error appears.
        jobs.plans.deleteTestPlan(jobs.project, plan);
        assertEquals(List.of(i18n.getText("com.landetra.testmanagement.jql.testplan.invalid.planname")), errors("issue in testPlan(\"Demo Project\", \"" + plan.getName() + "\")"));
    }

    @Test
    void failedInExecutionFindsTheFailuresOfItsLatestFinishedRun() throws Exception
    {
        Issue stable = jobs.test("Stable");
        Issue flaky = jobs.test("Flaky");
        TestPlan plan = jobs.plan("Flaky plan");
        jobs.add(plan, null, stable, flaky);
        String name = PlanJobs.unique("Nightly");
        // PlanJobs.unique gives the run name, so the query matches only the runs made in this
        // case.
        String query = "issue in failedInExecution(\"Demo Project\", \"" + plan.getName() + "\", \"" + name + "\")";

        // First run: stable fails and flaky passes, so only stable matches.
        finish(plan, name, TestRunnerState.TEST_FAILED_CONTINUE, TestRunnerState.TEST_PASSED);
        assertEquals(List.of(stable.getKey()), keys(query));
        // Sleeping makes the next run start at a later clock time than this one.
        Thread.sleep(5);
        // Second run of the same name swaps the outcomes; the query now follows the newer run and
        // lists only flaky.
        finish(plan, name, TestRunnerState.TEST_PASSED, TestRunnerState.TEST_FAILED_CONTINUE);
        assertEquals(List.of(flaky.getKey()), keys(query));
        Thread.sleep(5);
        // A third run is created but given no results. Because it is not finished, the query still
        // reports the failures of the second run.
        jobs.operations.createExecution(jobs.admin, jobs.project, plan, name, "", "", null, List.of(), List.of(), new com.landetra.testmanagement.rest.v2.PlanExecutionREST.SimpleProgress());
        assertEquals(List.of(flaky.getKey()), keys(query));

        // Unlike the plan name, the execution name does not match in another case; upper-casing it
        // gives the execution-name error.
        assertEquals(List.of(i18n.getText("com.landetra.testmanagement.jql.failedinexectuion.invalid.executionname")),
                errors("issue in failedInExecution(\"Demo Project\", \"" + plan.getName() + "\", \"" + name.toUpperCase() + "\")"));
        assertEquals(1, errors("issue in failedInExecution(\"Demo Project\", \"" + plan.getName() + "\")").size());
    }

    /** Runs an execution of the plan under the name to its end with these results of its two tests. */
    private void finish(TestPlan plan, String name, TestRunnerState first, TestRunnerState second)
    {
        // The run is created with an empty description and fields, no further assignee data, and a
        // SimpleProgress to report to.
        ResultSummary run = jobs.operations.createExecution(jobs.admin, jobs.project, plan, name, "", "", null, List.of(), List.of(),
                new com.landetra.testmanagement.rest.v2.PlanExecutionREST.SimpleProgress());
        List<ResultSummaryTest> tests = jobs.results.getTests(jobs.project, plan, run);
        // Each result is set on the run as re-read through jobs.reread, not on the object
        // createExecution returned.
        jobs.results.setStepResult(jobs.project, plan, jobs.reread(plan, run), new ResultArg(tests.get(0)), first, "first", jobs.admin);
        jobs.results.setStepResult(jobs.project, plan, jobs.reread(plan, run), new ResultArg(tests.get(1)), second, "second", jobs.admin);
    }

    private List<String> keys(String jql) throws Exception
    {
        SearchService.ParseResult parsed = search.parseQuery(jobs.admin, jql);
        assertTrue(parsed.isValid(), () -> jql + ": " + parsed.getErrors());
        // Sorting by issue id puts the tests in creation order, which is the order the assertions
        // list them in.
        return search.search(jobs.admin, parsed.getQuery(), PagerFilter.getUnlimitedFilter()).getResults().stream().sorted(java.util.Comparator.comparing(Issue::getId)).map(Issue::getKey).collect(Collectors.toList());
    }

    private List<String> errors(String jql)
    {
        return List.copyOf(search.parseQuery(jobs.admin, jql).getErrors().getErrorMessages());
    }
}
