package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryConfiguration;
import com.landetra.testmanagement.model.ao.ResultSummaryConfigurationAttribute;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.ResultSummaryParameter;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.NextNotRunStepResult;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultDataStatisticsItems;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Active Objects runs each method of a service marked with this annotation in one transaction when
 * called through its transactional proxy. The several rows a create or set method writes are
 * therefore committed or rolled back together.
 */
@Transactional
public interface ResultService {
    /**
     * Creates the summary for prj; testProject is a separate argument, and the component and fix
     * version arguments are ID lists. ResultSummaryPreparationServiceImpl.prepare then fills the
     * summary with tests, steps, parameters and configuration, and ends with setCreated.
     */
    ResultSummary createSummary(Project prj, TestPlan plan, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions);

    /**
     * Takes the same editable fields as createSummary except the plan, so the plan of a summary
     * cannot be changed through this call.
     */
    ResultSummary editSummary(ResultSummary summary, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions );

    /**
     * Returns a ResultSummary, unlike the long overload below, which is documented as the hard
     * database delete. The two overloads differ only in argument type, so check which one a call
     * resolves to.
     */
    ResultSummary deleteSummary(ResultSummary summary);

    /**
     * Nuke them all! Use this method to remove summaries and make room for new ones. This is a true
     * delete command on the database. Make sure you actually need it.
     * @param issueId ID of the issue
     */
    void deleteSummary(long issueId);

    /**
     * Adds a new test to the given ResultSummary
     * @param prj The Project the test belongs to as TestProject
     * @param plan Ignored, may be null
     * @param summary The ResultSummary to add the test to
     * @param issue The Issue of the test
     * @param folders Path to the Test via folders, notice the setter FoldersToString will be called
     * @return the resulting ResultSummaryTest
     */
    ResultSummaryTest createTest(Project prj, TestPlan plan, ResultSummary summary, Issue issue, String folders, long position);

    /**
     * Creates a new TestStep on the given ResultSummaryTest
     * @param prj The Project the test belongs to as TestProject
     * @param plan Ignored, may be null
     * @param test The ResultSummaryTest to create the step for
     * @param name Name of the step
     * @param description Description of the step
     * @param expectedResult Expected result of the step
     * @param position Position of the step in the Test
     * @return the resulting ResultSummaryStep
     */
    ResultSummaryStep createStep(Project prj, TestPlan plan, ResultSummaryTest test, String name, String description, String expectedResult, long position);

    /**
     * Creates a new ResultSummaryConfiguration on the given ResultSummary
     * @param prj The Project the summary belongs to as TestProject
     * @param plan Ignored, may be null
     * @param summary The ResultSummary to add the configuration to
     * @param name Name of the TestConfiguration this one is copied from
     * @param description Description of the TestConfiguration this one is copied from
     * @return the resulting ResultSummaryConfiguration
     */
    ResultSummaryConfiguration createConfiguration(Project prj, TestPlan plan, ResultSummary summary, String name, String description);

    /**
     * Creates a new ResultSummaryConfigurationAttribute on the given ResultSummaryConfiguration
     * @param prj The Project the configuration belongs to as TestProject
     * @param plan Ignored, may be null
     * @param configuration The ResultSummaryConfiguration to add the attribute to
     * @param name Name of the ConfiguratioAttribute this one is copied from
     * @param values Values of the ConfiguratioAttribute this one is copied from
     * @return the resulting ResultSummaryConfigurationAttribute
     */
    ResultSummaryConfigurationAttribute createConfigurationAttribute(Project prj, TestPlan plan, ResultSummaryConfiguration configuration, String name, List<String> values);

    /**
     * Creates a new ResultSummaryParameter on the given ResultSummaryTest
     * @param prj The Project the test belongs to as TestProject
     * @param plan Ignored, may be null
     * @param test The ResultSummaryTest to add the parameter to
     * @param key Key of the parameter this one is copied from
     * @param identifier Identifier of the parameter this one is copied from
     * @param value Value of the parameter this one is copied from
     * @return the resulting ResultSummaryParameter
     */
    ResultSummaryParameter createParameter(Project prj, TestPlan plan, ResultSummaryTest test, String key, String identifier, String value);

    /**
     * Converts a stored numeric summary state into its enum. Results of mapFromState are written
     * to the database (ResultSummaryFilterServiceImpl stores them in the filter's state column),
     * so the codes must stay stable in both directions.
     */
    EnumConstants.SummaryState mapToSummaryState(long state);

    /**
     * Test states have their own mapping, separate from summary and step states. A number only has
     * meaning together with the kind of entity it came from.
     */
    EnumConstants.TestState mapToTestState(long state);

    /**
     * Step states use a third mapping; do not reuse a test or summary code here.
     */
    EnumConstants.StepState mapToStepState(long state);

    /**
     * The three mapFromState overloads are chosen by the compile-time enum type, so a bare null
     * argument is ambiguous and does not compile; pass a typed variable.
     * ResultSummaryFilterServiceImpl joins the SummaryState results with commas and drops any
     * state whose call throws.
     */
    long mapFromState(EnumConstants.SummaryState state);

    /**
     * Counterpart of mapToTestState; the value returned must map back to the same TestState.
     */
    long mapFromState(EnumConstants.TestState state);

    /**
     * Counterpart of mapToStepState; the value returned must map back to the same StepState.
     */
    long mapFromState(EnumConstants.StepState state);

    /**
     * Folder names in a string to be used in the ResultSummaryTest
     * @param folders List of the folder names along the way to the Test
     * @return The path as string
     */
    String foldersToString(List<String> folders);

    /**
     * Folder names as list parsed from ResultSummaryTest
     * @param folders Path to the issue via folder names
     * @return The path as list
     */
    List<String> stringToFolders(String folders);

    /**
     * Gets a summary from a project. Beware, Summarys are plan less!
     * @param prj The Project the test belongs to this the TestProject
     * @param summaryId ID of the summary
     * @return The summary
     */
    ResultSummary getSummary(Project prj, long summaryId);

    /**
     * Gets a summary from a project. Beware, Summarys are plan less!
     * @param prj The Project the test belongs to this the TestProject
     * @param plan Ignored, may be null
     * @param summaryId ID of the summary
     * @return The summary
     */
    ResultSummary getSummary(Project prj, TestPlan plan, long summaryId);

    /**
     * Gets a test from the project or given plan.
     * @param prj The Project the test belongs to this the TestProject
     * @param plan The plan to get the test from
     * @param summary The summary to get the test from
     * @param testId ID of the test
     * @return The test
     */
    ResultSummaryTest getTest(Project prj, TestPlan plan, ResultSummary summary, long testId);

    /**
     * Gets an ordered list of last tests for this issue for the last summaries that have been finished for the given project
     * @param prj The TestProject to use
     * @param issue The issue to find the test for
     * @return The tests found, empty list if none.
     */
    List<ResultSummaryTest> getLastPassedTest(Project prj, Issue issue);

    /**
     * Gets an ordered list of last tests for this issue for the last summaries that have been finished
     * @param issue The issue to find the test for
     * @return The tests found, empty list if none.
     */
    List<ResultSummaryTest> getLastPassedTest(Issue issue);

    /**
     * Gets an ordered list of last tests for this issue for the last x summaries. The count is limited where only summaries are taken that
     * have been finished.
     * @param issue The issue to find the test for
     * @param includeDeleted Set to true to also take tests of deleted summaries
     * @return The tests found, empty list if none.
     */
    List<ResultSummaryTest> getLastPassedTest(Issue issue, boolean includeDeleted);

    /**
     * Gets an ordered list of last tests for this issue for the last x summaries. The count is limited where only summaries are taken that
     * have been finished.
     * @param prj Only tests that are part of this Project will be taken
     * @param issue The issue to find the test for
     * @param includeDeleted Set to true to also take tests of deleted summaries
     * @return The tests found, empty list if none.
     */
    List<ResultSummaryTest> getLastPassedTest(Project prj, Issue issue, boolean includeDeleted);

    /**
     * Gets an ordered list of last tests for this issue from the given summaries. The summaries do not need to be finished. The list of summaries to use must be given.
     * @param issue The issue to find the test for
     * @param includeDeleted Set to true to also take tests of deleted summaries
     * @param currentProjects IDs of the projects to search.
     * @return The tests found, empty list if none.
     */
    List<ResultSummaryTest> getLastPassedTest(Issue issue, boolean includeDeleted, List<Long> currentProjects);

    /**
     * Gets the result of the last execution of this test
     * @param issue Issue where the test belongs to
     * @return Result test, null if none
     */
    ResultSummaryTest getLastResult(Issue issue);

    /**
     * Gets the result of the last execution of this test
     * @param issue Issue where the test belongs to
     * @param fromDate Search from date
     * @return Result test, null if none
     */
    ResultSummaryTest getLastResult(Issue issue, Date fromDate);

    /**
     * Gets all executions of the issue in date descending order.
     * @param issue Issue where the test belong to
     * @return List of tests, empty list if none
     */
    List<ResultSummaryTest> getExecutions(Issue issue);

    /**
     * Gets all executions of the issue in date descending order.
     * @param prj Only summaries that are part of this Project will be taken
     * @param issue Issue where the test belong to
     * @return List of tests, empty list if none
     */
    List<ResultSummaryTest> getExecutions(Project prj, Issue issue);

    /**
     * Gets a step from the project, plan or summary.
     * @param prj The Project the test belongs to this the TestProject
     * @param plan The plan to get the test from
     * @param summary The summary to get the step from
     * @param stepId ID of the step
     * @return The step
     */
    ResultSummaryStep getStep(Project prj, TestPlan plan, ResultSummary summary, long stepId);

    /**
     * Gets a configuration from the project, plan, or summary
     * @param prj The Project the test belongs to this the TestProject
     * @param plan The plan to get the test from
     * @param summary The summary to get the configuration from
     * @param configurationId ID of the configuration
     * @return The configuration
     */
    ResultSummaryConfiguration getConfiguration(Project prj, TestPlan plan, ResultSummary summary, long configurationId);

    /**
     * Gets a configuration attribute from the project, plan, or summary
     * @param prj The Project the test belongs to this the TestProject
     * @param plan The plan to get the test from
     * @param summary The summary to get the configuration from
     * @param attributeId ID of the attribute
     * @return The configuration attribute
     */
    ResultSummaryConfigurationAttribute getConfigurationAttribute(Project prj, TestPlan plan, ResultSummary summary, long attributeId);

    /**
     * Gets a filled parameter from the project, plan, or summary
     * @param prj The Project the test belongs to this the TestProject
     * @param plan ignored
     * @param summary The summary to get the configuration from
     * @param parameterId ID of the parameter
     * @return The parameter
     */
    ResultSummaryParameter getParameter(Project prj, TestPlan plan, ResultSummary summary, long parameterId);

    /**
     * Gets available summaries. Default order: Creation Date
     * @param prj The TestProject to get the summaries for
     * @param plan ignored
     */
    List<ResultSummary> getSummaries(Project prj, TestPlan plan);

    /**
     * Gets an ordered list of summaries from offset, at most pageSize, where
     * summary state is finished for the given Project.
     * Initial position of summaries is sorted by date of creation descending.
     * @param prj  The TestProject to get the summaries for
     * @param plan ignored
     * @param pageSize Maximum number of retrieved summaries
     * @param offset Starting index of summaries
     * @param hasFilter true=no maximum, all summaries from offset are retrieved
     * @return The matching summaries, empty list if not found
     */
    List<ResultSummary> getSummariesPaginated(Project prj, TestPlan plan, int pageSize, int offset, boolean hasFilter);

    List<ResultSummary> getSummariesPaginated(Project prj, TestPlan plan, Issue issue, int userPageSize, int offset, boolean hasFilter);

    /**
     * Gets the last finished summary from the Project and optional plan.
     * @param prj The TestProject to use
     * @param plan Ignored
     * @return The last finished ResultSummary, otherwise null
     */
    ResultSummary getLastFinishedSummary(Project prj, TestPlan plan);

    /**
     * Gets a summary by its root ID
     * @param rootId The root summaries ID
     * @return The summary, otherwise null
     */
    ResultSummary getResultSummaryByRootId(long rootId);

    /**
     * Gets the last finished summary that includes the specified issue
     * @param issue The issue to search for
     * @return The last finished ResultSummaryTests, otherwise null
     */
    ResultSummaryTest getFinishedSummaryTest(Issue issue, ResultSummary summary);

    /**
     * @see #getFinishedSummaryTest(Issue, ResultSummary)
     * @param prj Ignored
     * @param plan Ignored
     * @param issue The issue to search for
     * @return The last finished ResultSummaryTests, otherwise null
     */
    ResultSummaryTest getFinishedSummaryTest(Project prj, TestPlan plan, Issue issue, ResultSummary summary);

    /**
     * Checks if this plan has been or is executed
     * @param plan The plan to check for, has to be editable!
     * @return True if there are summaries, false otherwise
     */
    boolean hasExecution(TestPlan plan);


    /**
     * Gets summaries that match the given filter
     * @param prj The Project for which the summaries are gotten
     * @param plan ignored
     * @param filter The filter for the summaries
     * @return List of matching filter, empty if none were found
     */
    List<ResultSummary> getSummaries(Project prj, TestPlan plan, ResultSummaryFilter filter);

    /**
     * Gets summaries including deleted ones. The summaries are not filtered by TEST_PROJECTS.
     * @param prj The Project for which the summaries are gotten
     * @param plan ignored
     * @return List of matching filter, empty if none were found
     */
    List<ResultSummary> getSummariesInclDeleted(Project prj, TestPlan plan);

    /**
     * Gets summaries that match the given filter firing on summary run date. The summaries are not filtered by TEST_PROJECTS.
     * @param prj The Project for which the summaries are gotten
     * @param plan ignored
     * @param fromDate Search from date
     * @return List of matching filter, empty if none were found
     */
    List<ResultSummary> getSummariesInclDeleted(Project prj, TestPlan plan, Date fromDate);

    /**
     * Gets summaries that match the given filter
     * @param prj The Project for which the summaries are gotten
     * @param plan ignored
     * @param issue The issue for which the summaries are gotten
     * @return List of matching filter, empty if none were found
     */
    List<ResultSummary> getSummaries(Project prj, TestPlan plan, Issue issue);


    /**
     * Find the summaries where ~ testId~ is found in.
     * @param issue Issue (TEST) which summary list is taken
     * @return List of found summaries
     */
    List<ResultSummary> getSummaries(Issue issue);


    /**
     * Find the summaries where ~ testId~ is found in.
     * @param issue Issue (TEST) which summary list is taken
     * @param filter Filter for the ResultSummary e.g. In progress summarys or runtime
     * @return List of found summaries
     */
    List<ResultSummary> getSummaries(Issue issue, ResultSummaryFilter filter);

    /**
     * Gets summaries that match the given filter. Searches only for result summaries that are filtered by test project
     * as they can be seen by the plan owner.
     * @param prj The Project for which the summaries are gotten
     * @param plan ignored
     * @param issue The issue for which the summaries are gotten
     * @param filter The filter for the summaries
     * @return List of matching filter, empty if none were found
     */
    List<ResultSummary> getSummaries(Project prj, TestPlan plan, Issue issue, ResultSummaryFilter filter);

    /**
     * Count counterpart of getSummaries(Project, TestPlan). Keep the two in agreement when
     * changing which summaries that method includes.
     */
    int getSummariesCount(Project prj, TestPlan plan);

    /**
     * Count counterpart of getSummaries(Project, TestPlan, Issue), with the same agreement rule.
     */
    int getSummariesCount(Project prj, TestPlan plan, Issue issue);

    /**
     * A filter that ResultSummaryFilterService.getFilter creates for a new user and project has
     * empty strings in every text field, null dates and FALSE for both hide flags. saveFilter with
     * every optional argument null stores the same values.
     */
    boolean filterIsSet(ResultSummaryFilter filter);

    /**
     * Gets tests for the summary
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param summary The ResultSummary for which the tests are gotten
     * @return List of tests in specified format excluding soft deleted summaries, empty if none were found
     */
    List<ResultSummaryTest> getTests(Project prj, TestPlan plan, ResultSummary summary);

    /**
     * Gets tests steps for the summaries test
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param test The ResultSummaryTest for which the steps are gotten
     * @return List of tests steps in specified format, empty if none were found
     */
    List<ResultSummaryStep> getSteps(Project prj, TestPlan plan, ResultSummaryTest test);

    /**
     * Gets tests configurations for the summary
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param summary The ResultSummary for which the tests are gotten
     * @return List of tests in specified format, empty if found none
     */
    List<ResultSummaryConfiguration> getConfigurations(Project prj, TestPlan plan, ResultSummary summary);

    /**
     * Gets the attributes of the configuration
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param config The ResultSummaryConfiguration for which the attributes are gotten
     * @return List of attributes in specified format, empty if found none
     */
    List<ResultSummaryConfigurationAttribute> getConfigurationAttributes(Project prj, TestPlan plan, ResultSummaryConfiguration config);

    /**
     * Gets tests parameters for the summary
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param test The ResultSummaryTest for which the parameters are gotten
     * @return List of parameter in specified format, empty if found none
     */
    List<ResultSummaryParameter> getParameters(Project prj, TestPlan plan, ResultSummaryTest test);

    /**
     * Gets tests parameters for the summary as a map.
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param test The ResultSummaryTest for which the parameters are gotten
     * @return Map of parameters, empty if found none
     */
    Map<String, ResultSummaryParameter> getParametersAsMap(Project prj, TestPlan plan, ResultSummaryTest test);

    /**
     * Checks the summary for the next not executed test.
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param summary The ResultSummary for which the next not executed test is looked for
     * @return Next tests if existing, null if not
     */
    NextNotRunStepResult getNextNotRunStep(Project prj, TestPlan plan, ResultSummary summary);

    /**
     * Checks the summary for the next not executed test.
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param summary The ResultSummary for which the next not executed test is looked for
     * @param testList Parameters what test list to search
     * @param stepList Parameters what steps to search
     * @param stepParameters Parameters the steps must have
     * @return Next tests if existing, null if not
     */
    NextNotRunStepResult getNextNotRunStep(Project prj, TestPlan plan, ResultSummary summary, EnumConstants.NextTestList testList, EnumConstants.NextStepList stepList, EnumConstants.NextStepParameters stepParameters);

    /**
     * Checks the summary for the next not executed test. Depending which test list test have to be given. The summaries test list take precedence over the state of the same
     * named members.
     * @param prj The Project for which the tests are gotten
     * @param plan ignored
     * @param summary The ResultSummary for which the next not executed test is looked for
     * @param testList Test list to look for the test
     * @param stepList it must have steps in this state pending or run to be taken into account for the search
     * @param stepParameters Parameters must be in this state
     * @return Next tests if existing, null if not
     */
    NextNotRunStepResult getNextTest(Project prj, TestPlan plan, ResultSummary summary, ResultSummaryTest test, EnumConstants.NextTestList testList, EnumConstants.NextStepList stepList, EnumConstants.NextStepParameters stepParameters);

    /**
     * @return Test beside the given one in the given direction, null if not found
     */
    ResultSummaryTest getTestBeside(Project prj, TestPlan plan, ResultSummary summary, ResultSummaryTest test, EnumConstants.Direction where);

    /**
     * Records a runner state and failure message for the step the ResultArg points to. The acting
     * user is passed as appUser.
     */
    void setStepResult(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg, EnumConstants.TestRunnerState state, String failureMessage, ApplicationUser appUser);

    /**
     * Test-level counterpart of setStepResult, taking the same state, failure message and user
     * arguments.
     */
    void setTestResultForPlan(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg, EnumConstants.TestRunnerState state, String failureMessage, ApplicationUser appUser);

    /**
     * ResultSummaryPreparationServiceImpl calls this only after every test, step, parameter and
     * the configuration of the summary exist, and right before reporting progress as completed.
     */
    void setCreated(Project prj, TestPlan plan, ResultSummary summary);

    /**
     * Returns the statistics for plan
     */
    ResultDataStatisticsItems getPlanStatistics(Project prj, TestPlan plan);

    /**
     * Takes a ResultSummaryFilter such as the one ResultSummaryFilterService stores per user and
     * project.
     */
    List<ResultDataStatistics> getLastExecutionStatistics(Project prj, TestPlan plan, ResultSummaryFilter filter);

    /**
     * Return statistics of run tests in a summary
     */
    ResultDataStatistics getSummaryStatistics(Project prj, TestPlan plan, ResultSummary summary);

    /**
     * Replaces the given ATTRNAME in strings so that values from the parameter list with the same key are replaced.
     * @param value String to find tags inside
     * @param parameterList List of parameters
     */
    String replaceParameters(String value, List<ResultSummaryParameter> parameterList);
}
