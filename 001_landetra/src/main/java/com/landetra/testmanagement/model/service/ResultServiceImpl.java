/*
 * Stores and updates test executions through ActiveObjects: a summary row per execution, its
 * tests, the steps of each test, configurations with attributes, and parameters. Most reads are
 * scoped by project id, plan id and summary id (ROOT_ID) and pass results through sanitize before
 * returning them. States are kept as numeric codes that the three lookup tables built in the
 * constructor translate to and from enums. Recording a result runs under one cluster-wide named
 * lock and cascades from step to test to summary, ending with a check for the next NOT_RUN step.
 * Statistics methods count states and turn the counts into one-decimal percentages, and the filter
 * helpers apply a ResultSummaryFilter in memory.
 */
package com.landetra.testmanagement.model.service;

import static com.landetra.testmanagement.util.AoSanitizer.sanitize;
import static com.landetra.testmanagement.util.QueryHelper.select;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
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
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.DateHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.EnumConstants.Direction;
import com.landetra.testmanagement.util.EnumConstants.StepState;
import com.landetra.testmanagement.util.EnumConstants.SummaryState;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;
import com.landetra.testmanagement.util.EnumConstants.TestState;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * The only instance state is the injected services and three code tables that are filled in the
 * constructor and only read afterwards. Every other piece of data lives in ActiveObjects rows, so
 * concurrent writers coordinate through the lock named by LOCK_NAME and not through fields.
 */
public class ResultServiceImpl implements ResultService {

	/**
	 * Lookup tables pairing each persisted state code with its enum; the mapTo and mapFrom methods
	 * search them linearly.
	 */
	private final ArrayList<MapSummaryState> _summaryStates;
	private final ArrayList<MapTestState> _testStates;
	private final ArrayList<MapStepState> _stepStates;

	private final ActiveObjects _ao;
	/**
	 * One lock name for the whole class, so result recording, setCreated and next-step lookups are
	 * serialised against each other on every node and for every summary, not per summary.
	 */
	private static final String LOCK_NAME = ResultServiceImpl.class.getName() + ".myLockedTask";
	private final ClusterLockService _clusterLockService;
	private final UserPreferencesManager userPreferencesManager;
	private final LoggerHelper loggerHelper;

	private static final String GET_SUMMARIES_PAGINATED_METHOD_NAME = "getSummariesPaginated";
	/**
	 * Matches rows that are not deleted. DELETED is nullable, so a row with no flag counts as live
	 * along with one holding false. Binds project id, plan id and false, in that order.
	 */
	private static final String PROJECT_PLAN_DELETED_WHERE_CLAUSE = "PROJECT_ID = ? AND PLAN_ID = ? AND (DELETED IS NULL OR DELETED = ?)";
	private static final String ISSUE_ID_CLAUSE = "ISSUE_ID = ?";
	/**
	 * Separator between folder names inside the single stored folders string; foldersToString and
	 * stringToFolders both depend on this value.
	 */
	private final String _folderSep = "\n";

	/**
	 * The codes below are the values written to the state columns, so renumbering them would
	 * reinterpret every stored row. Summaries use 0 to 5. Tests and steps use 0 to 3 with the same
	 * meaning per number, for example 2 is PASSED in both.
	 */
	public ResultServiceImpl(ActiveObjects ao, ClusterLockService clusterLockService, UserPreferencesManager userPreferencesManager) {
		loggerHelper = new LoggerHelper(ResultServiceImpl.class);
		_ao = ao;
		_clusterLockService = clusterLockService;
		this.userPreferencesManager = userPreferencesManager;
		_summaryStates = new ArrayList<MapSummaryState>();
		_summaryStates.add(new MapSummaryState(0, EnumConstants.SummaryState.CREATING));
		_summaryStates.add(new MapSummaryState(1, EnumConstants.SummaryState.NOT_RUN));
		_summaryStates.add(new MapSummaryState(2, EnumConstants.SummaryState.RUNNING));
		_summaryStates.add(new MapSummaryState(3, EnumConstants.SummaryState.FAILED));
		_summaryStates.add(new MapSummaryState(4, EnumConstants.SummaryState.PASSED));
		_summaryStates.add(new MapSummaryState(5, EnumConstants.SummaryState.SKIPPED));

		_testStates = new ArrayList<MapTestState>();
		_testStates.add(new MapTestState(0, EnumConstants.TestState.NOT_RUN));
		_testStates.add(new MapTestState(1, EnumConstants.TestState.FAILED));
		_testStates.add(new MapTestState(2, EnumConstants.TestState.PASSED));
		_testStates.add(new MapTestState(3, EnumConstants.TestState.SKIPPED));

		_stepStates = new ArrayList<MapStepState>();
		_stepStates.add(new MapStepState(0, EnumConstants.StepState.NOT_RUN));
		_stepStates.add(new MapStepState(1, EnumConstants.StepState.FAILED));
		_stepStates.add(new MapStepState(2, EnumConstants.StepState.PASSED));
		_stepStates.add(new MapStepState(3, EnumConstants.StepState.SKIPPED));
	}

	@Override
	public ResultSummary createSummary(Project prj, TestPlan plan, String name, String description, String assignee,
			Project testProject, List<Long> testComponents, List<Long> testFixVersions) {

		// Validates the required inputs, then inserts the summary in CREATING state; setCreated
		// later moves it to NOT_RUN. A null description is stored as an empty string and a missing
		// test project as id 0. Id lists are joined with commas, so [10, 20] becomes "10,20", and
		// StringUtils.join returns null for a null list.
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (name == null) {
			throw new java.security.InvalidParameterException("name");
		}

		ResultSummary result = _ao.create(ResultSummary.class);
		result.setName(name);
		result.setDescription(description == null ? "" : description);
		result.setProjectId(prj.getId());
		result.setState(mapFromState(EnumConstants.SummaryState.CREATING));
		result.setTestPlanId(plan.getID());
		result.setAssignee(assignee);
		result.setTestProjectId(testProject == null ? 0L : testProject.getId());
		result.setTestComponents(StringUtils.join(testComponents, ","));
		result.setTestFixVersions(StringUtils.join(testFixVersions, ","));
		// New summaries are stored with an explicit false so that both the IS NULL checks and the
		// DELETED = false joins treat them as live.
		result.setDeleted(false);
		result.save();
		return sanitize(result);
	}

	@Override
	public ResultSummary editSummary(ResultSummary result, String name, String description, String assignee,
			Project testProject, List<Long> testComponents, List<Long> testFixVersions) {
		// Overwrites the editable fields on the given entity with the same defaults as
		// createSummary. Project, plan, state and the deletion flag are left unchanged.
		if (result == null) {
			throw new java.security.InvalidParameterException("result");
		}
		if (name == null) {
			throw new java.security.InvalidParameterException("name");
		}

		result.setName(name);
		result.setDescription(description == null ? "" : description);
		result.setAssignee(assignee);
		result.setTestProjectId(testProject == null ? 0L : testProject.getId());
		result.setTestComponents(StringUtils.join(testComponents, ","));
		result.setTestFixVersions(StringUtils.join(testFixVersions, ","));
		result.save();
		return sanitize(result);
	}

	@Override
	public ResultSummary deleteSummary(ResultSummary result) {
		// Soft delete: the row stays and only the flag changes. The IS NULL OR DELETED queries and
		// the RS.DELETED joins stop returning it, while getSummariesInclDeleted and the getSummary
		// lookups still find it.
		if (result == null) {
			throw new java.security.InvalidParameterException("result");
		}

		result.setDeleted(true);
		result.save();
		return sanitize(result);
	}

	@Override
	public void deleteSummary(long issueId) {
		loggerHelper.start("deleteSummary");
		loggerHelper.param(issueId);

		// An issue id of 0 is rejected before any query runs. After that, every ResultSummaryTest
		// row with this ISSUE_ID is hard-deleted, in all projects and summaries, while this method
		// leaves ResultSummary rows and steps in place.
		if (issueId == 0) {
			throw new java.security.InvalidParameterException("issueKey");
		}

		ResultSummaryTest[] summaries = _ao.find(ResultSummaryTest.class, ISSUE_ID_CLAUSE, issueId);

		for (ResultSummaryTest summaryTest : summaries)
			_ao.delete(summaryTest);

		loggerHelper.end("deleteSummary");
	}

	/**
	 * Создание теста
	 */
	@Override
	public ResultSummaryTest createTest(Project prj, TestPlan plan, ResultSummary summary, Issue issue, String folders,
			long position) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		if (folders == null) {
			throw new java.security.InvalidParameterException("folders");
		}

		// Copies the issue's description, key and summary text into the row, so the execution
		// keeps its own copy of the test case text. The failure message starts empty and the state
		// starts at NOT_RUN, code 0.
		String desc = issue.getDescription();

		ResultSummaryTest result = _ao.create(ResultSummaryTest.class);
		result.setDescription(desc == null ? "" : desc);
		result.setFailureMessage("");
		result.setFolders(folders);
		result.setIssueId(issue.getId());
		result.setIssueKey(issue.getKey());
		result.setName(issue.getSummary());
		// The position is stored as given. getTestBeside finds neighbours at position plus or
		// minus one, so a neighbour is found only where positions within a summary are
		// consecutive.
		result.setPosition(position);
		result.setProjectId(prj.getId());
		result.setState(mapFromState(EnumConstants.TestState.NOT_RUN));
		result.setSummary(summary.getID());
		result.setTestPlanId(plan.getID());
		result.save();
		return sanitize(result);
	}

	@Override
	public ResultSummaryStep createStep(Project prj, TestPlan plan, ResultSummaryTest test, String name,
			String description, String expectedResult, long position) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		if (name == null) {
			throw new java.security.InvalidParameterException("name");
		}

		// Creates a NOT_RUN step under the given test. The summary id is copied from the test's
		// own summary link, not passed separately, so step and test point at the same summary.
		ResultSummaryStep result = _ao.create(ResultSummaryStep.class);
		result.setDescription(description == null ? "" : description);
		result.setFailureMessage("");
		result.setName(name);
		// STEP_POSITION sets the order of getSteps and decides which step getNextNotRunStep picks
		// first.
		result.setPosition(position);
		result.setProjectId(prj.getId());
		result.setState(mapFromState(EnumConstants.StepState.NOT_RUN));
		result.setSummary(test.getSummary());
		result.setExpectedResult(expectedResult == null ? "" : expectedResult);
		result.setTest(test.getID());
		result.setTestPlanId(plan.getID());
		result.save();
		return sanitize(result);
	}

	@Override
	public ResultSummaryConfiguration createConfiguration(Project prj, TestPlan plan, ResultSummary summary,
			String name, String description) {

		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		if (name == null) {
			throw new java.security.InvalidParameterException("name");
		}

		// The configuration is linked to its summary and plan; a null description becomes an empty
		// string, as it does for summaries.
		ResultSummaryConfiguration result = _ao.create(ResultSummaryConfiguration.class);
		result.setProjectId(prj.getId());
		result.setTestPlanId(plan.getID());
		result.setSummary(summary.getID());
		result.setName(name);
		result.setDescription(description == null ? "" : description);
		result.save();
		return sanitize(result);
	}

	/**
	 * создание аттрибута запуска
	 */
	@Override
	public ResultSummaryConfigurationAttribute createConfigurationAttribute(Project prj, TestPlan plan,
			ResultSummaryConfiguration configuration, String name, List<String> values) {

		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (configuration == null) {
			throw new java.security.InvalidParameterException("configuration");
		}

		if (name == null) {
			throw new java.security.InvalidParameterException("name");
		}

		// The summary id is taken from the configuration. Values are stored comma-joined, so ["x",
		// "y"] is stored as "x,y", and a null list is stored as an empty string.
		ResultSummaryConfigurationAttribute result = _ao.create(ResultSummaryConfigurationAttribute.class);
		result.setProjectId(prj.getId());
		result.setTestPlanId(plan.getID());
		result.setSummary(configuration.getSummary());
		result.setConfiguration(configuration.getID());
		result.setName(name);
		result.setAttributeValues(values == null ? "" : StringUtils.join(values, ","));
		result.save();
		return sanitize(result);
	}

	/**
	 * создание параметра запуска
	 */
	@Override
	public ResultSummaryParameter createParameter(Project prj, TestPlan plan, ResultSummaryTest test, String key,
			String identifier, String value) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		if (key == null) {
			throw new java.security.InvalidParameterException("key");
		}

		if (identifier == null) {
			throw new java.security.InvalidParameterException("identifier");
		}

		if (value == null) {
			throw new java.security.InvalidParameterException("value");
		}

		// All six inputs are required, and the summary id comes from the test. The identifier is
		// the placeholder text that replaceParameters later swaps for the value.
		ResultSummaryParameter result = _ao.create(ResultSummaryParameter.class);
		result.setProjectId(prj.getId());
		result.setTestPlanId(plan.getID());
		result.setSummary(test.getSummary());
		result.setTest(test.getID());
		result.setKey(key);
		result.setIdentifier(identifier);
		result.setValue(value);
		result.save();
		return sanitize(result);
	}

	@Override
	public SummaryState mapToSummaryState(long state) {
		// Linear search of the code table. An unknown code such as 6 throws
		// InvalidParameterException rather than returning null, so a bad stored state surfaces as
		// an exception in every caller.
		for (MapSummaryState ms : _summaryStates) {
			if (ms.val == state)
				return ms.state;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public TestState mapToTestState(long state) {
		// Same lookup for test codes 0 to 3; any other value throws.
		for (MapTestState ms : _testStates) {
			if (ms.val == state)
				return ms.state;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public StepState mapToStepState(long state) {
		// Same lookup for step codes 0 to 3; any other value throws.
		for (MapStepState ms : _stepStates) {
			if (ms.val == state)
				return ms.state;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public long mapFromState(SummaryState state) {
		// Reverse lookup in the same table, for example RUNNING gives 2. A null state matches no
		// entry and throws.
		for (MapSummaryState ms : _summaryStates) {
			if (ms.state == state)
				return ms.val;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public long mapFromState(TestState state) {
		// Reverse lookup for test states, for example FAILED gives 1.
		for (MapTestState ms : _testStates) {
			if (ms.state == state)
				return ms.val;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public long mapFromState(StepState state) {
		// Reverse lookup for step states, for example SKIPPED gives 3.
		for (MapStepState ms : _stepStates) {
			if (ms.state == state)
				return ms.val;
		}
		throw new java.security.InvalidParameterException("state");
	}

	@Override
	public ResultSummary getSummary(Project prj, long AOid) {
		// Looks up by id within the project only, with no plan or deletion check, so soft-deleted
		// summaries are returned too. Returns null when the id does not exist in that project.
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		ResultSummary[] summaries = _ao.find(ResultSummary.class,
				select(ResultSummary.class).where("PROJECT_ID = ? AND ID = ?", prj.getId(), AOid));

		return summaries.length > 0 ? sanitize(summaries[0]) : null;
	}

	@Override
	public ResultSummary getSummary(Project prj, TestPlan plan, long AOid) {
		// Plan-scoped variant that also ignores the deletion flag, so setStepResult and setCreated
		// reread soft-deleted summaries as well.
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		ResultSummary[] summaries = _ao.find(ResultSummary.class,
				select(ResultSummary.class).where("PROJECT_ID = ? AND PLAN_ID = ?  AND ID = ?", prj.getId(),
						plan.getID(), AOid).limit(1));

		return summaries.length > 0 ? sanitize(summaries[0]) : null;
	}

	@Override
	public ResultSummaryTest getTest(Project prj, TestPlan plan, ResultSummary summary, long AOid) {
		// ROOT_ID is the summary column on test rows. The test must therefore belong to this
		// project, plan and summary, and any mismatch returns null.
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
				select(ResultSummaryTest.class).where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND ID = ?",
						prj.getId(), plan.getID(), summary.getID(), AOid));

		return tests.length > 0 ? sanitize(tests[0]) : null;
	}

	@Override
	public List<ResultSummaryTest> getLastPassedTest(Project prj, Issue issue) {
		// Convenience overloads: without a project the search covers every project, and deleted
		// summaries are included unless incDeleted is false.
		return getLastPassedTest(prj, issue, true);
	}

	@Override
	public List<ResultSummaryTest> getLastPassedTest(Issue issue) {
		return getLastPassedTest(null, issue, true);
	}

	@Override
	public List<ResultSummaryTest> getLastPassedTest(Issue issue, boolean incDeleted) {
		return getLastPassedTest(null, issue, incDeleted);
	}

	@Override
	public List<ResultSummaryTest> getLastPassedTest(@Nullable Project prj, Issue issue, boolean incDeleted) {
		// Returns at most two tests of the issue, the latest pass and possibly a failure newer
		// than it; see the stream callback below for the exact rule.
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		final List<ResultSummaryTest> tests = new ArrayList<ResultSummaryTest>();

		Query query = select(ResultSummaryTest.class);

		// With no project, the query matches the issue's test rows in every project.
		if (null == prj)
			query = query.where(ISSUE_ID_CLAUSE, issue.getId());
		else {
			query = query.where("PROJECT_ID = ? AND ISSUE_ID = ?", prj.getId(), issue.getId());
		}

		// Rows arrive newest finish first, and the two flags keep state across onRowRead calls.
		// The first PASSED row is kept, and a FAILED row is kept only if it is the first failure
		// and comes before any pass. For finish order F2, F1, P0 the result is [F2, P0]; for P1,
		// F0 it is [P1]; for F1, F0 it is [F1].
		_ao.stream(ResultSummaryTest.class, query.order("DFINISED DESC"),
				new EntityStreamCallback<ResultSummaryTest, Integer>() {
					boolean failedFound = false;
					boolean passedFound = false;

					@Override
					public void onRowRead(ResultSummaryTest resultSummaryTest) {
						// When deleted summaries are excluded, each row costs one summary lookup.
						// getResultSummaryByRootId returns null for a soft-deleted summary and
						// throws for summary id 0.
						if (!incDeleted && null == getResultSummaryByRootId(resultSummaryTest.getSummary())) {
							return;
						}

						EnumConstants.TestState testState = ResultServiceImpl.this
								.mapToTestState(resultSummaryTest.getState());
						if (!passedFound && EnumConstants.TestState.PASSED.equals(testState)) {
							passedFound = true;
							tests.add(resultSummaryTest);
						}

						if (!passedFound && !failedFound && EnumConstants.TestState.FAILED.equals(testState)) {
							failedFound = true;
							tests.add(resultSummaryTest);
						}
					}
				});

		return sanitize(tests);
	}

	@Override
	public List<ResultSummaryTest> getLastPassedTest(Issue issue, boolean incDeleted, List<Long> currentProjects) {
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		final List<ResultSummaryTest> tests = new ArrayList<ResultSummaryTest>();

		// Same selection as the overload above, limited to the listed project ids. The ids are
		// written into the SQL text as "(1,2,3)" and are not bound as parameters.
		String inClause = "(" + StringUtils.join(currentProjects, ",") + ")";
		Query query = select(ResultSummaryTest.class);
		query = query.where("PROJECT_ID IN" + inClause + " AND ISSUE_ID = ?", issue.getId());

		_ao.stream(ResultSummaryTest.class, query.order("DFINISED DESC"),
				new EntityStreamCallback<ResultSummaryTest, Integer>() {
					boolean failedFound = false;
					boolean passedFound = false;

					@Override
					public void onRowRead(ResultSummaryTest resultSummaryTest) {
						// Same deleted-summary check and pass/fail selection as the single-project
						// overload above.
						if (!incDeleted && null == getResultSummaryByRootId(resultSummaryTest.getSummary())) {
							return;
						}

						EnumConstants.TestState testState = ResultServiceImpl.this
								.mapToTestState(resultSummaryTest.getState());
						if (!passedFound && EnumConstants.TestState.PASSED.equals(testState)) {
							passedFound = true;
							tests.add(resultSummaryTest);
						}

						if (!passedFound && !failedFound && EnumConstants.TestState.FAILED.equals(testState)) {
							failedFound = true;
							tests.add(resultSummaryTest);
						}
					}
				});

		return sanitize(tests);
	}

	@Override
	public ResultSummaryTest getLastResult(Issue issue) {
		loggerHelper.start("getLastResult");
		long startDate = System.currentTimeMillis();
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		// Newest FAILED or PASSED run of the issue in any project. There is no summary join, so
		// runs in deleted summaries count. NOT_RUN and SKIPPED rows are ignored, and the method
		// returns null if the issue never finished as passed or failed.
		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
				select(ResultSummaryTest.class)
						.where("ISSUE_ID = ? AND (TEST_STATE = ? OR TEST_STATE = ?)", issue.getId(),
								mapFromState(EnumConstants.TestState.FAILED),
								mapFromState(EnumConstants.TestState.PASSED))
						.order("DFINISED DESC").limit(1));

		loggerHelper.endWithTime("getLastResult", startDate);
		return tests.length > 0 ? sanitize(tests[0]) : null;
	}

	@Override
	public ResultSummaryTest getLastResult(Issue issue, Date date) {
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		if (date == null) {
			throw new java.security.InvalidParameterException("date");
		}

		// Same as above, limited to runs finished at or before the given date, which gives the
		// issue's result as of that moment.
		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
				select(ResultSummaryTest.class)
						.where("ISSUE_ID = ? AND (TEST_STATE = ? OR TEST_STATE = ?) AND DFINISED <= ?", issue.getId(),
								mapFromState(EnumConstants.TestState.FAILED),
								mapFromState(EnumConstants.TestState.PASSED), date)
						.order("DFINISED DESC").limit(1));

		return tests.length > 0 ? sanitize(tests[0]) : null;
	}

	@Override
	public List<ResultSummaryTest> getExecutions(Issue issue) {
		return getExecutions(null, issue);
	}

	@Override
	public List<ResultSummaryTest> getExecutions(@Nullable Project prj, Issue issue) {
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		// Joins each test row to its summary so that soft-deleted executions can be dropped. The
		// equality RS.DELETED = false does not match rows whose flag is NULL, which differs from
		// the IS NULL checks used in the other queries.
		Query query = select(ResultSummaryTest.class).alias(ResultSummaryTest.class, "RST")
				.alias(ResultSummary.class, "RS").join(ResultSummary.class, "RST.ROOT_ID = RS.ID");

		if (null == prj)
			query = query.where(
					"RST.ISSUE_ID = ? AND (RST.TEST_STATE = ? OR RST.TEST_STATE = ?) AND RS.DELETED = ?", issue.getId(),
					mapFromState(EnumConstants.TestState.FAILED), mapFromState(EnumConstants.TestState.PASSED),
					false);
		else {
			query = query.where(
					"RST.PROJECT_ID = ? AND RST.ISSUE_ID = ? AND (RST.TEST_STATE = ? OR RST.TEST_STATE = ?) AND RS.DELETED = ?",
					prj.getId(), issue.getId(), mapFromState(EnumConstants.TestState.FAILED),
					mapFromState(EnumConstants.TestState.PASSED), false);
		}

		ResultSummaryTest[] summaryTests = _ao.find(ResultSummaryTest.class, query.order("DFINISED DESC"));

		// Returns null, not an empty list, when nothing matches, so callers must check for null.
		return summaryTests.length > 0 ? sanitize(Arrays.asList(summaryTests)) : null;

	}

	@Override
	public ResultSummaryTest getTestBeside(Project prj, TestPlan plan, ResultSummary summary, ResultSummaryTest test,
			Direction direction) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		// Moves one position forward or back: a test at position 5 gives the test at 6 for NEXT or
		// at 4 for PREV. Any other direction returns null, and a null direction throws on equals.
		// Null is also returned beyond either end.
		long position = test.getPosition();
		if (direction.equals(EnumConstants.Direction.NEXT)) {
			position++;
		} else if (direction.equals(EnumConstants.Direction.PREV)) {
			position--;
		} else {
			return null;
		}

		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
				select(ResultSummaryTest.class).where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND TEST_POSITION = ?",
						prj.getId(), plan.getID(), summary.getID(), position));

		return tests.length > 0 ? sanitize(tests[0]) : null;
	}

	@Override
	public ResultSummaryConfiguration getConfiguration(Project prj, TestPlan plan, ResultSummary summary, long AOid) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Id lookup scoped to project, plan and summary through ROOT_ID; an id that belongs to
		// another summary returns null.
		ResultSummaryConfiguration[] configurations = _ao.find(ResultSummaryConfiguration.class,
				select(ResultSummaryConfiguration.class).where(
						"PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND ID = ?", prj.getId(), plan.getID(),
						summary.getID(), AOid));

		return configurations.length > 0 ? sanitize(configurations[0]) : null;
	}

	@Override
	public ResultSummaryConfigurationAttribute getConfigurationAttribute(Project prj, TestPlan plan,
			ResultSummary summary, long AOid) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Same scoped id lookup for an attribute, checked against the summary and not the
		// configuration.
		ResultSummaryConfigurationAttribute[] configurations = _ao.find(ResultSummaryConfigurationAttribute.class,
				select(ResultSummaryConfigurationAttribute.class).where(
						"PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND ID = ?", prj.getId(), plan.getID(),
						summary.getID(), AOid));

		return configurations.length > 0 ? sanitize(configurations[0]) : null;
	}

	@Override
	public ResultSummaryParameter getParameter(Project prj, TestPlan plan, ResultSummary summary, long AOid) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Same scoped id lookup for a parameter, again checked against the summary.
		ResultSummaryParameter[] parameter = _ao.find(ResultSummaryParameter.class,
				select(ResultSummaryParameter.class).where(
						"PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND ID = ?", prj.getId(), plan.getID(),
						summary.getID(), AOid));

		return parameter.length > 0 ? sanitize(parameter[0]) : null;
	}

	@Override
	public boolean hasExecution(TestPlan plan) {
		loggerHelper.start("hasExecution");
		loggerHelper.param(plan);

		// Binds plan.getProject() as the project id and counts live summaries. Any count above
		// zero means an execution exists, including one still in CREATING, because state is not
		// filtered.
		Query query = select(ResultSummary.class)
				.where(PROJECT_PLAN_DELETED_WHERE_CLAUSE, plan.getProject(), plan.getID(), false);

		loggerHelper.end("hasExecution");
		return _ao.count(ResultSummary.class, query) > 0;
	}

	@Override
	public List<ResultSummary> getSummaries(Project prj, TestPlan plan) {
		loggerHelper.start("getSummaries");
		loggerHelper.param(prj, plan);
		if (null == prj) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (null == plan) {
			throw new java.security.InvalidParameterException("plan");
		}

		List<ResultSummary> summaries = new ArrayList<ResultSummary>();

		// Streams every live summary of the plan, newest created first, and sanitizes each row as
		// it is read rather than loading an array first.
		Query batchSummaryQuery = select(ResultSummary.class)
				.where(PROJECT_PLAN_DELETED_WHERE_CLAUSE, prj.getId(), plan.getID(), false).order("DCREATED DESC");
		_ao.stream(ResultSummary.class, batchSummaryQuery,
				entity -> summaries.add(sanitize(entity)));

		loggerHelper.end("getSummaries");
		return summaries;
	}

	@Override
	public List<ResultSummary> getSummariesPaginated(Project project, TestPlan plan, int userPageSize, int offset,
			boolean hasFilter) {
		loggerHelper.start(GET_SUMMARIES_PAGINATED_METHOD_NAME);
		loggerHelper.param(project, plan, userPageSize, offset);
		if (null == project) {
			throw new java.security.InvalidParameterException("project");
		}

		if (null == plan) {
			throw new java.security.InvalidParameterException("plan");
		}

		List<ResultSummary> summaries = new ArrayList<ResultSummary>();

		// offset skips that many of the newest summaries. The limit applies only when there is no
		// filter, so offset 20 with page size 10 gives rows 21 to 30, but with hasFilter it gives
		// every row from 21 on.
		Query query = select(ResultSummary.class).offset(offset)
				.where(PROJECT_PLAN_DELETED_WHERE_CLAUSE, project.getId(), plan.getID(), false)
				.order("DCREATED DESC");

		if (!hasFilter)
			query = query.limit(userPageSize);

		_ao.stream(ResultSummary.class, query,
				entity -> summaries.add(sanitize(entity)));

		loggerHelper.end(GET_SUMMARIES_PAGINATED_METHOD_NAME);
		return summaries;
	}

	@Override
	public ResultSummary getLastFinishedSummary(Project prj, TestPlan plan) {
		loggerHelper.start("getLastFinishedSummary");
		loggerHelper.param(prj, plan);
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		// Picks the newest created summary in FAILED or PASSED state, not the newest finished one.
		// All matches are loaded and only the first is kept.
		ResultSummary[] summaries = _ao.find(ResultSummary.class,
				select(ResultSummary.class)
						.where("PROJECT_ID = ? AND PLAN_ID = ? AND (TEST_STATE = ? OR TEST_STATE = ?) AND (DELETED IS NULL OR DELETED = ?)",
								prj.getId(), plan.getID(), mapFromState(EnumConstants.SummaryState.FAILED),
								mapFromState(EnumConstants.SummaryState.PASSED), false)
						.order("DCREATED DESC"));
		loggerHelper.end("getLastFinishedSummary");

		return summaries.length > 0 ? sanitize(summaries[0]) : null;
	}

	@Override
	public ResultSummary getResultSummaryByRootId(long rootId) {
		loggerHelper.start("getResultSummaryByRootId");
		loggerHelper.param(rootId);

		// Id 0 is rejected. The method returns the summary only if it exists and is not
		// soft-deleted, which is how the incDeleted checks above tell live summaries apart.
		if (rootId == 0) {
			throw new java.security.InvalidParameterException("rootId");
		}

		ResultSummary[] summaries = _ao.find(ResultSummary.class, select(ResultSummary.class)
				.where("ID = ? AND (DELETED IS NULL OR DELETED = ?)", rootId, false).order("DCREATED DESC"));
		loggerHelper.end("getResultSummaryByRootId");
		return summaries.length > 0 ? sanitize(summaries[0]) : null;

	}

	@Override
	public ResultSummaryTest getFinishedSummaryTest(Issue issue, ResultSummary summary) {
		// Convenience form without project or plan scope.
		return getFinishedSummaryTest(null, null, issue, summary);
	}

	@Override
	public ResultSummaryTest getFinishedSummaryTest(@Nullable Project prj, @Nullable TestPlan plan, Issue issue,
			ResultSummary summary) {
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Newest run of the issue within one summary that reached PASSED, FAILED or SKIPPED.
		// Project and plan narrow the query only when both are given, so a project with a null
		// plan falls back to issue and summary alone.
		Query query = select(ResultSummaryTest.class);

		if (null == prj || null == plan)
			query = query.where("ISSUE_ID = ? AND ROOT_ID = ? AND TEST_STATE IN (?,?,?)", issue.getId(),
					summary.getID(), mapFromState(EnumConstants.TestState.PASSED),
					mapFromState(EnumConstants.TestState.FAILED), mapFromState(EnumConstants.TestState.SKIPPED));
		else {
			query = query.where("PROJECT_ID = ? AND PLAN_ID = ? AND ISSUE_ID = ? AND ROOT_ID = ? AND TEST_STATE IN (?,?,?)",
					prj.getId(), plan.getID(), issue.getId(), summary.getID(),
					mapFromState(EnumConstants.TestState.PASSED),
					mapFromState(EnumConstants.TestState.FAILED), mapFromState(EnumConstants.TestState.SKIPPED));
		}

		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class, query.order("DFINISED DESC").limit(1));

		return tests.length > 0 ? sanitize(tests[0]) : null;
	}

	@Override
	public List<ResultSummary> getSummaries(Project prj, TestPlan plan, ResultSummaryFilter filter) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		// Loads all live summaries of the plan, then filters them in memory. With a null or empty
		// filter the full list comes back.
		return sanitize(filterSummaries(getSummaries(prj, plan), filter));
	}

	@Override
	public List<ResultSummary> getSummariesInclDeleted(Project prj, TestPlan plan) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		// Includes soft-deleted summaries, newest created first, with no state filter.
		ResultSummary[] summaries = _ao.find(ResultSummary.class,
				select(ResultSummary.class).where("PROJECT_ID = ? AND PLAN_ID = ?", prj.getId(), plan.getID())
						.order("DCREATED DESC"));
		return sanitize(Arrays.asList(summaries));
	}

	@Override
	public List<ResultSummary> getSummariesInclDeleted(Project prj, TestPlan plan, Date date) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (date == null) {
			throw new java.security.InvalidParameterException("date");
		}

		// Matches summaries by name only: the text "Test Execution " followed by
		// DateHelper.toIsoDate(date) and anything after it. A summary whose name lacks that prefix
		// is not found, whatever its dates.
		ResultSummary[] summaries = _ao.find(ResultSummary.class, select(ResultSummary.class)
				.where("PROJECT_ID = ? AND PLAN_ID = ? AND NAME LIKE ?", prj.getId(), plan.getID(),
						"Test Execution " + DateHelper.toIsoDate(date) + "%")
				.order("DCREATED DESC"));
		return sanitize(Arrays.asList(summaries));
	}

	@Override
	public List<ResultSummary> getSummaries(Issue issue) {
		return getSummaries(null, null, issue);
	}

	@Override
	public List<ResultSummary> getSummaries(Issue issue, ResultSummaryFilter filter) {
		return sanitize(filterSummaries(getSummaries(issue), filter));
	}

	/**
	 * Maximum number of ids placed in one IN clause by getSummaries(prj, plan, issue), which keeps
	 * the number of bind parameters per query bounded.
	 */
	public static final int BATCH_SIZE = Constants.QUERY_BATCH_SIZE;

	@Override
	public List<ResultSummary> getSummaries(@Nullable Project prj, @Nullable TestPlan plan, Issue issue) {
		loggerHelper.start("getSummaries");
		loggerHelper.param(prj, plan, issue);

		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		// Works in two phases: stream the issue's test rows, scoped to project and plan only when
		// both are given; collect each row's summary id; then fetch the live summaries in IN
		// batches. A summary that holds the issue in several test rows contributes its id several
		// times.
		Query query = select(ResultSummaryTest.class);

		if (null != prj && null != plan) {
			query = query.where("PROJECT_ID = ? AND PLAN_ID = ? AND ISSUE_ID = ?", prj.getId(), plan.getID(), issue.getId());
		} else {
			query = query.where(ISSUE_ID_CLAUSE, issue.getId());
		}
		List<ResultSummaryTest> tests = new ArrayList<>();

		if (null != query) {
			_ao.stream(ResultSummaryTest.class, query,
					entity -> tests.add(entity));
		} else {
			return Collections.emptyList();
		}

		List<Object> parameters = new ArrayList<>();
		for (ResultSummaryTest test : tests) {
			parameters.add(test.getSummary());
		}

		List<ResultSummary> summaries = new ArrayList<>();
		int totalParameters = parameters.size();
		// With a batch size of 100 and 250 ids, indexBatch takes 0, 100 and 200 and batchSize
		// takes 100, 100 and 50. Each batch gets one "?" per id, and false is appended after the
		// placeholders are counted so that it binds to the trailing DELETED "?".
		for (int indexBatch = 0; indexBatch < totalParameters; indexBatch += BATCH_SIZE) {
			int batchSize = Math.min(BATCH_SIZE, totalParameters - indexBatch);
			List<Object> batchParameters = new ArrayList<>(parameters.subList(indexBatch, indexBatch + batchSize));
			String placeholderString = Joiner.on(", ").join(Collections.nCopies(batchParameters.size(), "?"));
			batchParameters.add(false);
			Object[] batchParametersValues = batchParameters.toArray(new Object[0]);

			Query batchSummaryQuery = select(ResultSummary.class)
					.where("ID IN (" + placeholderString + ") AND (DELETED IS NULL OR DELETED = ?)", batchParametersValues)
					.order("DCREATED DESC");
			ResultSummary[] batchSummaries = _ao.find(ResultSummary.class, batchSummaryQuery);
			summaries.addAll(Arrays.asList(batchSummaries));
		}
		loggerHelper.end("getSummaries");
		return sanitize(summaries);
	}

	@Override
	public List<ResultSummary> getSummariesPaginated(Project project, TestPlan plan, Issue issue, int userPageSize,
			int offset, boolean hasFilter) {
		loggerHelper.start(GET_SUMMARIES_PAGINATED_METHOD_NAME);
		loggerHelper.param(project, plan, issue, userPageSize, offset);
		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}

		// Pages through the join of summaries and the issue's test rows in the database, newest
		// summary id first. Unlike getSummaries(prj, plan, issue), rows are returned without
		// sanitize. As in the other paginated method, the limit applies only without a filter.
		Query query = select(ResultSummary.class)
				.alias(ResultSummaryTest.class, "RST").alias(ResultSummary.class, "RS")
				.join(ResultSummaryTest.class, "RST.ROOT_ID = RS.ID")
				.order("RS.ID DESC")
				.offset(offset);

		if (!hasFilter) {
			query = query.limit(userPageSize);
		}

		if (null != project && null != plan) {
			query = query.where("RST.PROJECT_ID = ? AND RST.PLAN_ID = ? AND RST.ISSUE_ID = ? AND RS.DELETED = ?", project.getId(), plan.getID(), issue.getId(), false);
		} else {
			query = query.where("RST.ISSUE_ID = ? AND RS.DELETED = ?", issue.getId(), false);
		}
		List<ResultSummary> tests = new ArrayList<>();
		_ao.stream(ResultSummary.class, query,
				entity -> tests.add(entity));
		loggerHelper.end(GET_SUMMARIES_PAGINATED_METHOD_NAME);
		return tests;
	}

	@Override
	public List<ResultSummary> getSummaries(Project prj, TestPlan plan, Issue issue, ResultSummaryFilter filter) {
		loggerHelper.start("getSummaries");
		loggerHelper.param(prj, plan, issue, filter);

		// Requires all three scope objects, unlike the nullable overload it delegates to, and then
		// filters in memory.
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (issue == null) {
			throw new java.security.InvalidParameterException("issue");
		}
		loggerHelper.end("getSummaries");
		return sanitize(filterSummaries(getSummaries(prj, plan, issue), filter));
	}

	@Override
	public List<ResultSummaryTest> getTests(Project prj, TestPlan plan, ResultSummary summary) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Tests of one summary in TEST_POSITION order, the same order that getTestBeside moves
		// through.
		ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
				select(ResultSummaryTest.class)
						.where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ?", prj.getId(), plan.getID(),
								summary.getID())
						.order("TEST_POSITION ASC"));
		return sanitize(Arrays.asList(tests));
	}

	@Override
	public List<ResultSummaryStep> getSteps(Project prj, TestPlan plan, ResultSummaryTest test) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		// Steps of one test in STEP_POSITION order. The result-recording code uses this list to
		// cascade states and to check whether every step passed.
		ResultSummaryStep[] steps = _ao.find(ResultSummaryStep.class,
				select(ResultSummaryStep.class).where("PROJECT_ID = ? AND PLAN_ID = ? AND TEST_ID = ?", prj.getId(),
						plan.getID(), test.getID())
						.order("STEP_POSITION ASC"));
		return sanitize(Arrays.asList(steps));
	}

	@Override
	public List<ResultSummaryConfiguration> getConfigurations(Project prj, TestPlan plan, ResultSummary summary) {

		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Configurations of one summary, sorted by name.
		ResultSummaryConfiguration[] configurations = _ao.find(ResultSummaryConfiguration.class,
				select(ResultSummaryConfiguration.class)
						.where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ?", prj.getId(), plan.getID(),
								summary.getID())
						.order("NAME"));
		return sanitize(Arrays.asList(configurations));
	}

	@Override
	public List<ResultSummaryConfigurationAttribute> getConfigurationAttributes(Project prj, TestPlan plan,
			ResultSummaryConfiguration configuration) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (configuration == null) {
			throw new java.security.InvalidParameterException("configuration");
		}

		// Attributes are scoped by configuration id, not by summary, and sorted by name.
		ResultSummaryConfigurationAttribute[] attributes = _ao.find(ResultSummaryConfigurationAttribute.class,
				select(ResultSummaryConfigurationAttribute.class)
						.where("PROJECT_ID = ? AND PLAN_ID = ? AND CONFIGURATION_ID = ?", prj.getId(), plan.getID(),
								configuration.getID())
						.order("NAME"));
		return sanitize(Arrays.asList(attributes));
	}

	@Override
	public List<ResultSummaryParameter> getParameters(Project prj, TestPlan plan, ResultSummaryTest test) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		// Parameters are ordered by IDENTIFIER, which is also the order in which replaceParameters
		// applies them.
		ResultSummaryParameter[] parameters = _ao.find(ResultSummaryParameter.class,
				select(ResultSummaryParameter.class).where("PROJECT_ID = ? AND PLAN_ID = ? AND TEST_ID = ?",
						prj.getId(), plan.getID(), test.getID())
						.order("IDENTIFIER"));
		return sanitize(Arrays.asList(parameters));
	}

	@Override
	public Map<String, ResultSummaryParameter> getParametersAsMap(Project prj, TestPlan plan, ResultSummaryTest test) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (test == null) {
			throw new java.security.InvalidParameterException("test");
		}

		// Keyed by parameter key in identifier order. If two parameters share a key, the one
		// streamed later replaces the value but keeps the earlier entry's place in the
		// LinkedHashMap order.
		Map<String, ResultSummaryParameter> parameters = new LinkedHashMap<String, ResultSummaryParameter>();

		_ao.stream(ResultSummaryParameter.class, select(ResultSummaryParameter.class)
				.where("PROJECT_ID = ? AND PLAN_ID = ? AND TEST_ID = ?", prj.getId(), plan.getID(), test.getID())
				.order("IDENTIFIER"), entity -> parameters.put(entity.getKey(), sanitize(entity)));
		return parameters;
	}

	@Override
	public ResultSummaryStep getStep(Project prj, TestPlan plan, ResultSummary summary, long AOid) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		if (summary == null) {
			throw new java.security.InvalidParameterException("summary");
		}

		// Step lookup scoped by ROOT_ID, the summary column on steps, so a step id from another
		// summary returns null.
		ResultSummaryStep[] steps = _ao.find(ResultSummaryStep.class,
				select(ResultSummaryStep.class).where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND ID = ?",
						prj.getId(), plan.getID(), summary.getID(), AOid));

		return steps.length > 0 ? sanitize(steps[0]) : null;
	}

	@Override
	public void setStepResult(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg,
			TestRunnerState state, String failureMessage, ApplicationUser appUser) {

		// Records one runner outcome and cascades it: step state, then test state, then summary
		// state, finish dates and executor. The lock is held for the whole update so the reread,
		// state checks and cascading writes do not interleave with any other result recording.
		// getNextNotRunStep, called further down, takes the same named lock again inside this one.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			NullityWrapper prjCheck = new NullityWrapper(prj, "prj");
			NullityWrapper planCheck = new NullityWrapper(plan, "plan");
			NullityWrapper summaryCheck = new NullityWrapper(summary, "summary");
			NullityWrapper argCheck = new NullityWrapper(arg, "arg");
			NullityWrapper appUserCheck = new NullityWrapper(appUser, "appUser");

			// Reports the first null in the order prj, plan, summary, arg, appUser, so a null arg
			// and a null appUser give "arg".
			String checkNullParameters = checkIfNull(prjCheck, planCheck, summaryCheck, argCheck, appUserCheck);
			if (checkNullParameters != null) {
				throw new java.security.InvalidParameterException(checkNullParameters);
			}

			// The step comes from arg's step. The test comes from arg's test, or else from that
			// step's test. With neither, test is null and the method returns without changing
			// anything.
			ResultSummaryStep step = initializeStep(prj, plan, summary, arg);
			ResultSummaryTest test = setResultSummaryTest(prj, plan, summary, arg, step);

			if (null == test)
				return;

			// Reread inside the lock so state decisions use the stored values and not a possibly
			// stale copy from the caller. Summary changes collect on this object and are saved
			// once at the end by saveSummary.
			ResultSummary summaryReread = getSummary(prj, plan, summary.getID());
			if (summaryReread == null) {
				return;
			}
			java.util.Date runDate = DateHelper.getNow();

			boolean summaryChanged = false;

			// summaryState keeps the state read before any change here. A summary that was NOT_RUN
			// is therefore still treated as NOT_RUN by updateSummaryOnStepNext, even after being
			// switched to RUNNING just below.
			SummaryState summaryState = mapToSummaryState(summaryReread.getState());
			if (summaryState == SummaryState.NOT_RUN) {
				summaryReread.setStarted(runDate);
				summaryReread.setState(mapFromState(SummaryState.RUNNING));
				summaryChanged = true;
			}

			// Step outcome branch. The step must exist and still be NOT_RUN. If either check
			// throws, nothing has been saved yet, because the RUNNING change above is only held in
			// memory.
			if (EnumConstants.TestRunnerState.checkStateStep(state)) {
				if (step == null) {
					throw new java.security.InvalidParameterException("step");
				}
				checkInvalidStep(step);

				StepState stepstate = setStepState(state, failureMessage);

				step.setFailureMessage(failureMessage);
				step.setState(mapFromState(stepstate));
				step.setRun(runDate);
				step.setExecutedBy(appUser.getKey());
				step.save();

				// A failed step marks the test FAILED and saves it at once, while the summary is
				// only marked FAILED in memory.
				summaryChanged = saveTestAndUpdateSummary(stepstate, summaryReread, summaryChanged, test, appUser);

				// STEP_FAILED then skips every not-run test and step in the whole summary, while
				// STEP_FAILED_CONTINUE_TEST skips only this test's remaining steps. Other failing
				// runner states skip nothing more.
				if (stepstate == EnumConstants.StepState.FAILED) {
					setStateAfterFailStep(state, prj, plan, summary, test, runDate, appUser);
				}
			}

			// Test outcome branch. Recording a state on a test that already finished with a
			// different state throws. Repeating the same state is allowed, and a failing state
			// needs a non-blank message.
			if (EnumConstants.TestRunnerState.checkTestStep(state)) {
				TestState teststate = setTestState(state);
				TestState teststateCurrent = mapToTestState(test.getState());

				checkInvalidTestState(teststateCurrent, teststate, state, failureMessage);
				// Pass or skip also resolves every remaining NOT_RUN step of the test. A
				// placeholder step named NO_STEPS, if one was passed in arg, gets the same state.
				if (state == EnumConstants.TestRunnerState.TEST_PASSED) {

					setStateForRemainingTestSteps(prj, plan, test,
							mapFromState(EnumConstants.StepState.PASSED), runDate, appUser);
					updateStateOnPassStep(step, runDate);
				} else if (state == EnumConstants.TestRunnerState.TEST_SKIPPED) {
					setStateForRemainingTestSteps(prj, plan, test,
							mapFromState(EnumConstants.StepState.SKIPPED), runDate, appUser);
					updateStateOnSkipStep(step, runDate);
				} else if (teststate == EnumConstants.TestState.FAILED) {
					summaryReread.setState(mapFromState(EnumConstants.SummaryState.FAILED));
					summaryChanged = true;

					setStateAfterFailTest(state, prj, plan, summary, test, runDate, appUser);
					updateStateOnFailStep(step, runDate);
				}
				test.setFailureMessage(failureMessage);
				test.setState(mapFromState(teststate));
				test.setExecutedBy(appUser.getKey());
				test.save();
			}

			// After the writes, looks for any NOT_RUN step left in the summary. If none is left,
			// the summary gets its finish date.
			NextNotRunStepResult stepNext = getNextNotRunStep(prj, plan, summary);
			summaryChanged = checkStepNextIfNull(summaryReread, summaryChanged, stepNext, runDate);

			List<ResultSummaryStep> resultSummarySteps = getSteps(prj, plan, test);

			// This is true when the test has no steps, because allMatch on an empty stream is
			// true.
			boolean allTestPassed = resultSummarySteps.stream()
					.allMatch(summaryStep -> mapToTestState(summaryStep.getState()) == EnumConstants.TestState.PASSED);
			// The test counts as finished when no NOT_RUN step remains or the next one belongs to
			// another test. Only then are its finish date and executor written, and a NOT_RUN test
			// whose steps all passed becomes PASSED.
			updateTestStateNext(stepNext, test, runDate, appUser, allTestPassed);
			// A summary read as RUNNING whose last step just passed becomes PASSED. If any step or
			// test set it to FAILED during this call, or it was already FAILED, it stays FAILED.
			summaryChanged = updateSummaryOnStepNext(stepNext, summaryState, summaryChanged, summaryReread);

			saveSummary(summaryChanged, summaryReread);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setTestResultForPlan(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg,
			TestRunnerState state, String failureMessage, ApplicationUser appUser) {

		// Uses the same lock and argument checks as setStepResult. For test-level runner states it
		// only stores the failure message and moves a NOT_RUN test to PASSED, whatever the runner
		// state. Tests already in another state keep it, and steps and the summary are not
		// touched.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			NullityWrapper prjCheck = new NullityWrapper(prj, "prj");
			NullityWrapper planCheck = new NullityWrapper(plan, "plan");
			NullityWrapper summaryCheck = new NullityWrapper(summary, "summary");
			NullityWrapper argCheck = new NullityWrapper(arg, "arg");
			NullityWrapper appUserCheck = new NullityWrapper(appUser, "appUser");

			String checkNullParameters = checkIfNull(prjCheck, planCheck, summaryCheck, argCheck, appUserCheck);
			if (checkNullParameters != null) {
				throw new java.security.InvalidParameterException(checkNullParameters);
			}

			ResultSummaryStep step = initializeStep(prj, plan, summary, arg);
			ResultSummaryTest test = setResultSummaryTest(prj, plan, summary, arg, step);

			if (null == test)
				return;

			if (EnumConstants.TestRunnerState.checkTestStep(state)) {
				TestState teststate = mapToTestState(test.getState());
				test.setFailureMessage(failureMessage);
				if (teststate.equals(EnumConstants.TestState.NOT_RUN)) {
					test.setState(mapFromState(EnumConstants.TestState.PASSED));
				}
				test.save();
			}
		} finally {
			lock.unlock();
		}
	}

	private void setStateForRemainingTestSteps(Project prj, TestPlan plan, ResultSummaryTest test, long state,
			java.util.Date date, ApplicationUser appUser) {
		// Applies a step state code to every NOT_RUN step of the test and stamps the run date;
		// steps that already finished keep their state. The executor is written only when the code
		// is 2, which is read through the test table where 2 is PASSED, as it is for steps.
		for (ResultSummaryStep step : getSteps(prj, plan, test)) {
			if (mapToStepState(step.getState()) == EnumConstants.StepState.NOT_RUN) {
				step.setRun(date);
				step.setState(state);
				if (appUser != null) {
					if (mapToTestState(state) == EnumConstants.TestState.PASSED)
						step.setExecutedBy(appUser.getKey());
				}
				step.save();
			}
		}
	}

	private void setStateForRemainingTestsAndTestSteps(Project prj, TestPlan plan, ResultSummary summary, long testState,
			long stepState, java.util.Date date, ApplicationUser appUser) {
		// Cascades over the whole summary. NOT_RUN tests get testState and a finish date, and
		// every test, finished ones included, has its NOT_RUN steps set to stepState.
		for (ResultSummaryTest test : getTests(prj, plan, summary)) {
			if (mapToTestState(test.getState()) == EnumConstants.TestState.NOT_RUN) {
				test.setFinished(date);
				test.setState(testState);
				test.save();
			}

			setStateForRemainingTestSteps(prj, plan, test, stepState, date, appUser);
		}
	}

	@Override
	public NextNotRunStepResult getNextNotRunStep(Project prj, TestPlan plan, ResultSummary summary) {
		// Convenience form that returns only the step and its test, without lists or parameters.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			return getNextNotRunStep(prj, plan, summary, EnumConstants.NextTestList.WITHOUT_TEST_LIST,
					EnumConstants.NextStepList.WITHOUT_STEP_LIST,
					EnumConstants.NextStepParameters.WITHOUT_PARAMETERS);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public NextNotRunStepResult getNextNotRunStep(Project prj, TestPlan plan, ResultSummary summary,
			EnumConstants.NextTestList withTestList, EnumConstants.NextStepList withStepList,
			EnumConstants.NextStepParameters withParameters) {
		// Picks the NOT_RUN step with the lowest STEP_POSITION in the summary and pairs it with
		// its test. Null means nothing is left to run, which setStepResult treats as the summary
		// being finished. The optional lists are loaded only when the matching flag asks for them.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			if (prj == null) {
				throw new java.security.InvalidParameterException("prj");
			}

			if (plan == null) {
				throw new java.security.InvalidParameterException("plan");
			}

			if (summary == null) {
				throw new java.security.InvalidParameterException("summary");
			}

			ResultSummaryStep[] steps = _ao.find(ResultSummaryStep.class,
					select(ResultSummaryStep.class)
							.where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND TEST_STATE = ?", prj.getId(),
									plan.getID(), summary.getID(), mapFromState(EnumConstants.StepState.NOT_RUN))
							.order("STEP_POSITION ASC").limit(1));

			if (steps.length == 0) {
				return null;
			}

			steps = sanitize(steps);
			NextNotRunStepResult result = new NextNotRunStepResult();
			result.step = steps[0];
			// The test is looked up by the step's TEST_ID within the same project, plan and
			// summary scope.
			result.test = getTest(prj, plan, summary, result.step.getTest());

			if (withTestList.equals(EnumConstants.NextTestList.WITH_TEST_LIST)) {
				result.testList = getTests(prj, plan, summary);
			}

			if (withStepList.equals(EnumConstants.NextStepList.WITH_STEP_LIST)) {
				result.stepList = getSteps(prj, plan, result.test);
			}

			if (withParameters.equals(EnumConstants.NextStepParameters.WITH_PARAMETERS)) {
				// Parameters are fetched only when the test was found.
				if (result.test != null) {
					result.parameters = getParameters(prj, plan, result.test);
				}
			}

			return result;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public NextNotRunStepResult getNextTest(Project prj, TestPlan plan, ResultSummary summary, ResultSummaryTest test,
			EnumConstants.NextTestList withTestList, EnumConstants.NextStepList withStepList,
			EnumConstants.NextStepParameters withParameters) {
		// Unlike getNextNotRunStep, the returned test and its parameters come from the test passed
		// in. step is the first NOT_RUN step of the whole summary, which need not belong to that
		// test. No limit is set, so every NOT_RUN step of the summary is loaded before the first
		// one is kept.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			if (prj == null) {
				throw new java.security.InvalidParameterException("prj");
			}

			if (plan == null) {
				throw new java.security.InvalidParameterException("plan");
			}

			if (summary == null) {
				throw new java.security.InvalidParameterException("summary");
			}

			ResultSummaryStep[] steps = _ao.find(ResultSummaryStep.class,
					select(ResultSummaryStep.class)
							.where("PROJECT_ID = ? AND PLAN_ID = ? AND ROOT_ID = ? AND TEST_STATE = ?", prj.getId(),
									plan.getID(), summary.getID(), mapFromState(EnumConstants.StepState.NOT_RUN))
							.order("STEP_POSITION ASC"));

			if (steps.length == 0) {
				return null;
			}

			steps = sanitize(steps);
			NextNotRunStepResult result = new NextNotRunStepResult();
			result.step = steps[0];
			result.test = getTest(prj, plan, summary, test.getID());

			if (withTestList.equals(EnumConstants.NextTestList.WITH_TEST_LIST)) {
				result.testList = getTests(prj, plan, summary);
			}

			if (withStepList.equals(EnumConstants.NextStepList.WITH_STEP_LIST)) {
				result.stepList = getSteps(prj, plan, result.test);
			}

			if (withParameters.equals(EnumConstants.NextStepParameters.WITH_PARAMETERS)) {
				result.parameters = getParameters(prj, plan, test);
			}

			return result;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String foldersToString(List<String> folderNames) {
		// Joins names with the newline separator, so ["A", "B"] becomes "A\nB" and an empty list
		// becomes "". The separator is added only once names is non-empty, so leading empty names
		// leave no trace: ["", "B"] gives "B".
		if (folderNames == null) {
			throw new java.security.InvalidParameterException("folderNames");
		}

		String names = "";
		for (String n : folderNames) {
			if (names.length() > 0) {
				names += _folderSep;
			}

			names += n;
		}

		return names;
	}

	@Override
	public void setCreated(Project prj, TestPlan plan, ResultSummary summary) {
		// Finalises a summary made by createSummary. Only a summary still in CREATING moves to
		// NOT_RUN and gets its creation date, so repeated calls, or calls after a run has started,
		// change nothing.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			if (prj == null) {
				throw new java.security.InvalidParameterException("prj");
			}

			if (plan == null) {
				throw new java.security.InvalidParameterException("plan");
			}

			if (summary == null) {
				throw new java.security.InvalidParameterException("summary");
			}

			ResultSummary summaryReread = getSummary(prj, plan, summary.getID());
			if (summaryReread == null) {
				return;
			}

			SummaryState currentState = mapToSummaryState(summaryReread.getState());
			if (currentState != SummaryState.CREATING) {
				return;
			}

			summaryReread.setState(mapFromState(SummaryState.NOT_RUN));
			summaryReread.setCreated(DateHelper.getNow());
			summaryReread.save();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<String> stringToFolders(String folderName) {

		// Inverse of foldersToString, splitting on the newline separator. A null input makes split
		// throw; the exception is swallowed and the method returns null.
		try {
			String[] folderNames = folderName.split(_folderSep);
			return Arrays.asList(folderNames);
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	public String replaceParameters(String text, List<ResultSummaryParameter> parameters) {
		// Replaces every literal occurrence of each parameter's identifier with its value, in list
		// order. Rows without a stored identifier use one built from the key by
		// ParameterIdentifierUtil. Because replacements chain, a value that contains a later
		// parameter's identifier is replaced again, and a null value makes String.replace throw.
		if (text == null) {
			throw new java.security.InvalidParameterException("text");
		}

		if (parameters == null) {
			throw new java.security.InvalidParameterException("parameters");
		}

		for (ResultSummaryParameter parameter : parameters) {
			String identifier = parameter.getIdentifier();
			if (identifier == null) {
				identifier = ParameterIdentifierUtil.create(parameter.getKey());
			}

			text = text.replace(identifier, parameter.getValue());
		}

		return text;
	}

	@Override
	public ResultDataStatisticsItems getPlanStatistics(Project prj, TestPlan plan) {
		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		// Counts live summaries that have left CREATING and NOT_RUN. FAILED, PASSED and RUNNING
		// have their own counters, while SKIPPED summaries count only toward the total. For
		// example, 2 failed, 1 passed and 1 skipped give a total of 4 with 50, 25 and 0 percent
		// for failed, passed and running.
		ResultSummary[] summaries = _ao.find(ResultSummary.class,
				select(ResultSummary.class)
						.where("PROJECT_ID = ? AND PLAN_ID = ? AND TEST_STATE != ? AND TEST_STATE != ? AND (DELETED IS NULL OR DELETED = ?)", prj.getId(),
								plan.getID(), mapFromState(EnumConstants.SummaryState.CREATING),
								mapFromState(EnumConstants.SummaryState.NOT_RUN), false));

		ResultDataStatisticsItems statistics = new ResultDataStatisticsItems();
		statistics.total = summaries.length;
		for (ResultSummary summary : summaries) {
			SummaryState summaryState = mapToSummaryState(summary.getState());
			if (summaryState.equals(EnumConstants.SummaryState.FAILED)) {
				statistics.failed++;
			} else if (summaryState.equals(EnumConstants.SummaryState.PASSED)) {
				statistics.passed++;
			} else if (summaryState.equals(EnumConstants.SummaryState.RUNNING)) {
				statistics.running++;
			}
		}

		determinePercentages(statistics);

		return statistics;
	}

	@Override
	public List<ResultDataStatistics> getLastExecutionStatistics(Project prj, TestPlan plan,
			ResultSummaryFilter filterOptional) {

		if (prj == null) {
			throw new java.security.InvalidParameterException("prj");
		}

		if (plan == null) {
			throw new java.security.InvalidParameterException("plan");
		}

		// Takes at most the 20 newest summaries in FAILED, PASSED or SKIPPED state and reverses
		// them to oldest first. The name filter runs after the limit, so fewer than 20 rows can
		// come back even when more summaries match.
		ResultSummary[] summaries = _ao.find(ResultSummary.class, select(ResultSummary.class)
				.where("PROJECT_ID = ? AND PLAN_ID = ? AND TEST_STATE != ? AND TEST_STATE != ? AND TEST_STATE != ? AND (DELETED IS NULL OR DELETED = ?)",
						prj.getId(), plan.getID(), mapFromState(EnumConstants.SummaryState.CREATING),
						mapFromState(EnumConstants.SummaryState.RUNNING),
						mapFromState(EnumConstants.SummaryState.NOT_RUN), false)
				.order("DCREATED DESC").limit(20));
		ArrayUtils.reverse(summaries);
		List<ResultDataStatistics> statistics = new ArrayList<ResultDataStatistics>();

		for (ResultSummary summary : summaries) {
			ResultDataStatistics resultDataStatistics = new ResultDataStatistics();
			SummaryState summaryState = mapToSummaryState(summary.getState());
			resultDataStatistics.id = summary.getID();
			resultDataStatistics.name = summary.getName();
			resultDataStatistics.assignSummaryState(plan, summaryState);
			resultDataStatistics.finished = summary.getFinished() != null;

			// Unlike filterSummaries, the execution name here must match exactly, ignoring case. A
			// null filter, or one with an empty name, keeps every row.
			if (!filterIsSet(filterOptional) || isEmptyOrNull(filterOptional.getExecutionName())
					|| resultDataStatistics.name.equalsIgnoreCase(filterOptional.getExecutionName())) {
				statistics.add(resultDataStatistics);
			}
		}

		return statistics;
	}

	@Override
	public ResultDataStatistics getSummaryStatistics(Project prj, TestPlan plan, ResultSummary summary) {
		// Builds the counts for one execution by loading its tests and then each test's steps, so
		// one step query runs per test. Test and step totals are counted separately and then
		// turned into percentages.
		NullityWrapper prjCheck = new NullityWrapper(prj, "prj");
		NullityWrapper planCheck = new NullityWrapper(plan, "plan");
		NullityWrapper summaryCheck = new NullityWrapper(summary, "summary");

		String checkNullParameters = checkIfNull(prjCheck, planCheck, summaryCheck);
		if (checkNullParameters != null) {
			throw new java.security.InvalidParameterException(checkNullParameters);
		}

		ResultDataStatistics statistics = new ResultDataStatistics();
		SummaryState summaryState = mapToSummaryState(summary.getState());

		statistics.id = summary.getID();
		statistics.name = summary.getName();
		statistics.assignSummaryState(plan, summaryState);
		statistics.finished = summary.getFinished() != null;
		statistics.tests = new ResultDataStatisticsItems();
		statistics.steps = new ResultDataStatisticsItems();

		List<ResultSummaryTest> tests = getTests(prj, plan, summary);
		statistics.tests.total = tests.size();

		for (ResultSummaryTest test : tests) {
			TestState testState = mapToTestState(test.getState());
			if (testState.equals(EnumConstants.TestState.FAILED)) {
				statistics.tests.failed++;
			} else if (testState.equals(EnumConstants.TestState.PASSED)) {
				statistics.tests.passed++;
			} else if (testState.equals(EnumConstants.TestState.NOT_RUN)) {
				statistics.tests.notrun++;
			} else if (testState.equals(EnumConstants.TestState.SKIPPED)) {
				statistics.tests.skipped++;
			}

			List<ResultSummaryStep> steps = getSteps(prj, plan, test);
			statistics.steps.total += steps.size();
			for (ResultSummaryStep step : steps) {
				StepState stepState = mapToStepState(step.getState());
				if (stepState.equals(EnumConstants.StepState.FAILED)) {
					statistics.steps.failed++;
				} else if (stepState.equals(EnumConstants.StepState.PASSED)) {
					statistics.steps.passed++;
				} else if (stepState.equals(EnumConstants.StepState.NOT_RUN)) {
					statistics.steps.notrun++;
				} else if (stepState.equals(EnumConstants.StepState.SKIPPED)) {
					statistics.steps.skipped++;
				}
			}
		}

		determinePercentages(statistics.tests);
		determinePercentages(statistics.steps);

		return statistics;
	}

	/**
	 * Computes each share of the total to one decimal, then trims any rounding overshoot with
	 * fixPercentages.
	 */
	private void determinePercentages(ResultDataStatisticsItems items) {
		items.failedPercentage = calculatePercentage(items.total, items.failed);
		items.passedPercentage = calculatePercentage(items.total, items.passed);
		items.notrunPercentage = calculatePercentage(items.total, items.notrun);
		items.skippedPercentage = calculatePercentage(items.total, items.skipped);
		items.runningPercentage = calculatePercentage(items.total, items.running);

		fixPercentages(items);
	}

	private double calculatePercentage(int total, int items) {

		// A total of 0 or below, or zero items, gives 0. Negative items throw, so counters must
		// never go below zero.
		if (total <= 0 || items == 0) {
			return 0d;
		} else if (items < 0) {
			throw new java.security.InvalidParameterException("items");
		}

		try {

			// Divides first at scale 10, then multiplies and rounds half-even to one decimal.
			// Total 3 with items 2 gives 33.3333333333 × 2 = 66.6666666666, stored as 66.7; items
			// 1 gives 33.3.
			return new BigDecimal(100).divide(new BigDecimal(total), 10, RoundingMode.HALF_EVEN)
					.multiply(new BigDecimal(items)).setScale(1, RoundingMode.HALF_EVEN).stripTrailingZeros()
					.doubleValue();
		} catch (java.lang.Exception e) {
			// the percentage stays 0 if there was an exception so no need to handle it
		}

		return 0d;
	}

	private void fixPercentages(ResultDataStatisticsItems statistics) {
		// Sums the failed, passed, notrun and running shares; skipped is not part of the sum. If
		// rounding pushed the sum over 100, the excess is taken from the first non-zero share in
		// the order running, notrun, passed, failed. Total 7 with 1 failed, 3 passed and 3 not run
		// gives 14.3 + 42.9 + 42.9 = 100.1, so notrun drops by 0.1 to about 42.8.
		BigDecimal totalPercentage = new BigDecimal(statistics.failedPercentage)
				.add(new BigDecimal(statistics.passedPercentage)).add(new BigDecimal(statistics.notrunPercentage))
				.add(new BigDecimal(statistics.runningPercentage));

		if (totalPercentage.doubleValue() > 100) {
			// new BigDecimal(double) carries the exact binary value of each share, so the excess
			// is rounded back to one decimal before it is subtracted.
			double remainder = totalPercentage.subtract(new BigDecimal(100)).setScale(1, RoundingMode.HALF_EVEN)
					.stripTrailingZeros().doubleValue();

			if (statistics.runningPercentage > 0) {
				statistics.runningPercentage -= remainder;
			} else if (statistics.notrunPercentage > 0) {
				statistics.notrunPercentage -= remainder;
			} else if (statistics.passedPercentage > 0) {
				statistics.passedPercentage -= remainder;
			} else if (statistics.failedPercentage > 0) {
				statistics.failedPercentage -= remainder;
			}
		}
	}

	private List<ResultSummary> filterSummaries(List<ResultSummary> summaries, ResultSummaryFilter filter) {
		loggerHelper.start("filterSummaries");
		loggerHelper.param(summaries, filter);

		// Applies the criteria as AND conditions per summary; each check runs only while the
		// summary is still included. A null or empty input comes back as a new empty list.
		summaries = initializeSummaryIfNull(summaries);

		if (!filterIsSet(filter)) {
			loggerHelper.end("filterSummaries");
			return summaries;
		}

		// Comma-separated filter values are split once, outside the loop, so a state filter "3,4"
		// becomes ["3", "4"].
		List<String> filterStates = Arrays.asList(splitString(filter.getState()));
		List<String> filterComponents = Arrays.asList(splitString(filter.getTestComponents()));
		List<String> filterFixVersions = Arrays.asList(splitString(filter.getTestFixVersions()));

		List<ResultSummary> filteredSummaries = new ArrayList<ResultSummary>();

		for (ResultSummary summary : summaries) {
			boolean include = checkExecutionNameAndInitialize(filter, summary);

			// The assignee must match exactly and case-sensitively, unlike the execution name,
			// which is a case-insensitive substring match.
			if (include && !isEmptyOrNull(filter.getAssignee()))
				include = filter.getAssignee().equals(summary.getAssignee());

			if (include) {
				include = checkFilterStates(filterStates, filter, summary);
			}

			if (include) {
				include = checkTestProject(filter, summary);
			}

			if (include) {
				include = checkSummary(filterComponents, filterFixVersions, filter, summary);
			}

			if (include) {
				include = checkDate(filter, summary);
			}

			if (include) {
				filteredSummaries.add(summary);
			}
		}

		loggerHelper.end("filterSummaries");
		return filteredSummaries;
	}

	@Override
	public boolean filterIsSet(ResultSummaryFilter filter) {
		// A filter counts as set when any text criterion is non-empty or either date bound is
		// present. Whitespace-only text still counts as set.
		if (filter == null) {
			return false;
		}

		if (filter.getExecutionName() != null && !filter.getExecutionName().isEmpty()
				|| filter.getAssignee() != null && !filter.getAssignee().isEmpty()
				|| filter.getState() != null && !filter.getState().isEmpty()
				|| filter.getTestProject() != null && !filter.getTestProject().isEmpty()
				|| filter.getTestComponents() != null && !filter.getTestComponents().isEmpty()
				|| filter.getTestFixVersions() != null && !filter.getTestFixVersions().isEmpty()
				|| filter.getFromDate() != null || filter.getToDate() != null) {
			return true;
		}

		return false;
	}

	@Override
	public int getSummariesCount(Project prj, TestPlan plan) {
		// Same scope and deletion rule as getSummaries(prj, plan), returned as a count.
		return _ao.count(ResultSummary.class,
				select(ResultSummary.class)
						.where(PROJECT_PLAN_DELETED_WHERE_CLAUSE, prj.getId(), plan.getID(), false));
	}

	@Override
	public int getSummariesCount(Project prj, TestPlan plan, Issue issue) {
		// Uses the same join and conditions as the paginated issue query, so its count matches the
		// rows that query pages through.
		Query query = select(ResultSummary.class).alias(ResultSummaryTest.class, "RST")
				.alias(ResultSummary.class, "RS").join(ResultSummaryTest.class, "RST.ROOT_ID = RS.ID");

		if (null != prj && null != plan) {
			query = query.where("RST.PROJECT_ID = ? AND RST.PLAN_ID = ? AND RST.ISSUE_ID = ? AND RS.DELETED = ?", prj.getId(), plan.getID(), issue.getId(), false);

		} else {
			query = query.where("RST.ISSUE_ID = ? AND RS.DELETED = ?", issue.getId(), false);
		}
		return _ao.count(ResultSummary.class, query);
	}

	private String checkIfNull(NullityWrapper... obj) {
		// Returns the name of the first wrapped null, in argument order, or null when every
		// argument is present.
		for (NullityWrapper item : obj) {
			if (item.object == null) {
				return item.name;
			}
		}
		return null;
	}

	private Boolean isEmptyTrimOrNull(String str) {
		// Trimming makes a whitespace-only failure message count as missing.
		return str == null || str.trim().isEmpty();
	}

	private Boolean isEmptyOrNull(String str) {
		return str == null || str.isEmpty();
	}

	private List<ResultSummary> initializeSummaryIfNull(List<ResultSummary> summaries) {
		// A null list, and also an empty one, is replaced by a fresh ArrayList, so callers always
		// get a list they can use.
		if (summaries == null || summaries.isEmpty()) {
			summaries = new ArrayList<ResultSummary>();
		}

		return summaries;
	}

	private boolean checkExecutionNameAndInitialize(ResultSummaryFilter filter, ResultSummary summary) {
		// Case-insensitive substring match on the name, so filter "smoke" matches "Nightly Smoke
		// Run". With no name filter every summary is included.
		if (!isEmptyOrNull(filter.getExecutionName())) {
			return summary.getName().toLowerCase().contains(filter.getExecutionName().toLowerCase());
		}
		return true;
	}

	private boolean checkFilterStates(List<String> filterStates, ResultSummaryFilter filter, ResultSummary summary) {
		// Compares the summary's numeric state, as text, with the filter codes. Filter "3,4" keeps
		// FAILED (3) and PASSED (4) summaries, but "3, 4" would not match 4 because the second
		// item is " 4".
		if (!isEmptyOrNull(filter.getState())) {
			try {
				return (filterStates.contains(String.valueOf(summary.getState())));
			} catch (Exception ex) {
				return false;
			}
		}
		return true;

	}

	private boolean checkTestProject(ResultSummaryFilter filter, ResultSummary summary) {
		// The test project filter is parsed as a long and compared with the stored id. A
		// non-numeric value makes parsing throw and excludes every summary.
		if (!isEmptyOrNull(filter.getTestProject())) {
			try {
				return Long.valueOf(filter.getTestProject()).equals(summary.getTestProjectId());
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}

	private boolean checkSummary(List<String> filterComponents, List<String> filterFixVersions,
			ResultSummaryFilter filter, ResultSummary summary) {
		// Component and fix-version criteria apply only when a test project is also set, and only
		// one of them is checked: when components are present, fix versions are ignored. The
		// summary must contain every filter value, so stored "10,20,30" satisfies filter "10,30".
		// A null stored string throws and excludes the summary.
		if (!isEmptyOrNull(filter.getTestComponents()) && !isEmptyOrNull(filter.getTestProject())) {
			try {
				List<String> summaryComponents = Arrays.asList(summary.getTestComponents().split(","));
				return summaryComponents.containsAll(filterComponents);
			} catch (Exception ex) {
				return false;
			}

		} else if (!isEmptyOrNull(filter.getTestFixVersions()) && !isEmptyOrNull(filter.getTestProject())) {
			try {
				List<String> summaryFixVersions = Arrays.asList(summary.getTestFixVersions().split(","));
				return summaryFixVersions.containsAll(filterFixVersions);
			} catch (Exception ex) {
				return false;
			}
		}
		return true;

	}

	private boolean checkDate(ResultSummaryFilter filter, ResultSummary summary) {
		// Compares against the finish date. The lower bound is exclusive, and the upper bound is
		// moved one day forward, so with a midnight toDate that whole day is included. A summary
		// with no finish date throws on access and is excluded.
		if (filter.getFromDate() != null || filter.getToDate() != null) {
			try {
				if (filter.getFromDate() != null && filter.getToDate() != null) {
					return (summary.getFinished().after(filter.getFromDate())
							&& summary.getFinished().before((DateUtils.addDays(filter.getToDate(), 1))));
				} else if (filter.getFromDate() != null) {
					return (summary.getFinished().after(filter.getFromDate()));
				} else {
					return (summary.getFinished().before((DateUtils.addDays(filter.getToDate(), 1))));
				}
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}

	private class NullityWrapper {
		/**
		 * Pairs an argument with the name reported in the exception, so checkIfNull can scan
		 * several arguments in one call.
		 */
		Object object;
		String name;

		NullityWrapper(Object object, String name) {
			this.object = object;
			this.name = name;
		}
	}

	private ResultSummaryTest setResultSummaryTest(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg,
			ResultSummaryStep step) {
		// An explicit test in arg wins over the step's test. Both are looked up within project,
		// plan and summary, so either can yield null.
		ResultSummaryTest test = null;
		if (arg.getTest() != null) {
			test = getTest(prj, plan, summary, arg.getTest().getID());
		} else if (step != null) {
			test = getTest(prj, plan, summary, step.getTest());
		}
		return test;
	}

	private StepState setStepState(TestRunnerState state, String failureMessage) {
		// Any failing runner state gives FAILED and requires a non-blank message; STEP_PASSED
		// gives PASSED, and every other state falls through to SKIPPED.
		StepState stepstate = EnumConstants.StepState.SKIPPED;

		if (EnumConstants.TestRunnerState.checkFailState(state)) {
			stepstate = EnumConstants.StepState.FAILED;
			if (isEmptyTrimOrNull(failureMessage)) {
				throw new java.security.InvalidParameterException("failureMessage");
			}
		} else if (state == EnumConstants.TestRunnerState.STEP_PASSED) {
			stepstate = EnumConstants.StepState.PASSED;
		}

		return stepstate;
	}

	private void checkInvalidStep(ResultSummaryStep step) {
		// A step can be recorded only once. Any state other than NOT_RUN, including the same
		// outcome again, is rejected.
		StepState currentstate = mapToStepState(step.getState());
		if (currentstate != EnumConstants.StepState.NOT_RUN) {
			throw new java.security.InvalidParameterException("state");
		}
	}

	private boolean saveTestAndUpdateSummary(StepState stepstate, ResultSummary summaryReread, boolean summaryChanged,
			ResultSummaryTest test, ApplicationUser appUser) {
		// The summary change is returned and not saved, so setStepResult can save the summary once
		// at the end.
		if (stepstate == EnumConstants.StepState.FAILED) {
			summaryReread.setState(mapFromState(EnumConstants.SummaryState.FAILED));
			summaryChanged = true;
			test.setState(mapFromState(EnumConstants.TestState.FAILED));
			test.setExecutedBy(appUser.getKey());
			test.save();
		}
		return summaryChanged;
	}

	private void setStateAfterFailStep(TestRunnerState state, Project prj, TestPlan plan, ResultSummary summary,
			ResultSummaryTest test, java.util.Date runDate, ApplicationUser appUser) {
		// Runner states other than the two handled here leave the remaining tests and steps
		// untouched.
		if (state == EnumConstants.TestRunnerState.STEP_FAILED) {
			setStateForRemainingTestsAndTestSteps(prj, plan, summary,
					mapFromState(EnumConstants.TestState.SKIPPED), mapFromState(EnumConstants.StepState.SKIPPED),
					runDate, appUser);
		} else if (state == EnumConstants.TestRunnerState.STEP_FAILED_CONTINUE_TEST) {
			setStateForRemainingTestSteps(prj, plan, test,
					mapFromState(EnumConstants.StepState.SKIPPED), runDate, appUser);
		}

	}

	private void setStateAfterFailTest(TestRunnerState state, Project prj, TestPlan plan, ResultSummary summary,
			ResultSummaryTest test, java.util.Date runDate, ApplicationUser appUser) {
		if (state == EnumConstants.TestRunnerState.TEST_FAILED) {
			setStateForRemainingTestsAndTestSteps(prj, plan, summary,
					mapFromState(EnumConstants.TestState.SKIPPED), mapFromState(EnumConstants.StepState.SKIPPED),
					runDate, appUser);
		} else if (state == EnumConstants.TestRunnerState.TEST_FAILED_CONTINUE) {
			setStateForRemainingTestSteps(prj, plan, test,
					mapFromState(EnumConstants.StepState.SKIPPED), runDate, appUser);
		}
	}

	private TestState setTestState(TestRunnerState state) {
		// TEST_FAILED and TEST_FAILED_CONTINUE give FAILED and TEST_PASSED gives PASSED; every
		// other state, TEST_SKIPPED included, gives SKIPPED.
		TestState teststate = EnumConstants.TestState.SKIPPED;
		if (state == EnumConstants.TestRunnerState.TEST_FAILED
				|| state == EnumConstants.TestRunnerState.TEST_FAILED_CONTINUE) {
			teststate = EnumConstants.TestState.FAILED;
		} else if (state == EnumConstants.TestRunnerState.TEST_PASSED) {
			teststate = EnumConstants.TestState.PASSED;
		}
		return teststate;
	}

	private void checkInvalidTestState(TestState teststateCurrent, TestState teststate, TestRunnerState state,
			String failureMessage) {
		// A NOT_RUN test can take any state. From any other state only the same state passes, so
		// PASSED to FAILED throws "state". The message check runs only when the state check
		// passes.
		if (teststateCurrent != EnumConstants.TestState.NOT_RUN && teststateCurrent != teststate) {
			throw new java.security.InvalidParameterException("state");
		} else if (EnumConstants.TestRunnerState.checkFailState(state) && isEmptyTrimOrNull(failureMessage)) {
			throw new java.security.InvalidParameterException("failureMessage");

		}
	}

	private void updateStateOnPassStep(ResultSummaryStep step, java.util.Date runDate) {
		// Only a step named NO_STEPS is changed, and its previous state is not checked. Regular
		// steps are resolved by setStateForRemainingTestSteps instead.
		if (null != step && step.getName().equals("NO_STEPS")) {
			step.setRun(runDate);
			step.setState(mapFromState(EnumConstants.StepState.PASSED));
			step.save();
		}
	}

	private void updateStateOnSkipStep(ResultSummaryStep step, java.util.Date runDate) {
		// Same NO_STEPS handling, setting the skipped state.
		if (null != step && step.getName().equals("NO_STEPS")) {
			step.setRun(runDate);
			step.setState(mapFromState(EnumConstants.StepState.SKIPPED));
			step.save();
		}
	}

	private void updateStateOnFailStep(ResultSummaryStep step, java.util.Date runDate) {
		// Same NO_STEPS handling, setting the failed state.
		if (null != step && step.getName().equals("NO_STEPS")) {
			step.setRun(runDate);
			step.setState(mapFromState(EnumConstants.StepState.FAILED));
			step.save();
		}
	}

	private boolean checkStepNextIfNull(ResultSummary summaryReread, boolean summaryChanged,
			NextNotRunStepResult stepNext, java.util.Date runDate) {
		// No next step means every step in the summary has run, so the summary's finish date is
		// set to the run date.
		if (stepNext == null) {
			summaryReread.setFinished(runDate);
			summaryChanged = true;
		}
		return summaryChanged;
	}

	private void updateTestStateNext(NextNotRunStepResult stepNext, ResultSummaryTest test, java.util.Date runDate,
			ApplicationUser appUser, boolean allTestPassed) {
		// When stepNext is not null, its test must be present, since its id is compared with this
		// test's.
		if (stepNext == null || stepNext.test.getID() != test.getID()) {
			if ((mapToTestState(test.getState()) == EnumConstants.TestState.NOT_RUN) && allTestPassed) {
				test.setState(mapFromState(EnumConstants.TestState.PASSED));
			}
			test.setFinished(runDate);
			test.setExecutedBy(appUser.getKey());
			test.save();
		}
	}

	private boolean updateSummaryOnStepNext(NextNotRunStepResult stepNext, SummaryState summaryState,
			boolean summaryChanged, ResultSummary summaryReread) {
		// Only a summary that was NOT_RUN or RUNNING before this call, and is not FAILED now, is
		// promoted to PASSED.
		if (stepNext == null && (summaryState == EnumConstants.SummaryState.RUNNING
				|| summaryState == EnumConstants.SummaryState.NOT_RUN)
				&& mapToSummaryState(summaryReread.getState()) != EnumConstants.SummaryState.FAILED) {
			summaryReread.setState(mapFromState(EnumConstants.SummaryState.PASSED));
			summaryChanged = true;
		}

		return summaryChanged;
	}

	private void saveSummary(boolean summaryChanged, ResultSummary summaryReread) {
		// The single save point for the summary row; it is skipped when nothing changed.
		if (summaryChanged) {
			summaryReread.save();
		}
	}

	private ResultSummaryStep initializeStep(Project prj, TestPlan plan, ResultSummary summary, ResultArg arg) {
		ResultSummaryStep step = null;
		// Resolves the step from arg by id within the summary scope; when arg has no step, the
		// result is null.
		if (arg.getStep() != null) {
			step = getStep(prj, plan, summary, arg.getStep().getID());
		}
		return step;
	}

	private String[] splitString(String string) {
		// Null or empty input gives an empty array, so an unset criterion yields an empty list and
		// not a one-element list.
		if (string != null && !string.isEmpty()) {
			return string.split(",");
		}
		return new String[0];
	}

	// map summary state

	private class MapSummaryState {
		/**
		 * Stored code for a summary state; the lookup loops read it directly.
		 */
		public long val;
		public SummaryState state;

		public MapSummaryState(long v, SummaryState s) {
			val = v;
			state = s;
		}
	}

	// map test state

	private class MapTestState {
		/**
		 * Stored code for a test state, from 0 to 3.
		 */
		public long val;
		public TestState state;

		public MapTestState(long v, TestState s) {
			val = v;
			state = s;
		}
	}

	// map step state

	private class MapStepState {
		/**
		 * Stored code for a step state, from 0 to 3, numbered the same as test states.
		 */
		public long val;
		public StepState state;

		public MapStepState(long v, StepState s) {
			val = v;
			state = s;
		}
	}
}
