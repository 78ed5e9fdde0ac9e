/*
 * Serves the test runner's requests: a GET with op=next returns the next not-run step of a result
 * summary, op=test returns a chosen test (or its neighbour) with its next step, and op=statistics
 * returns counts plus an HTML report. A POST with op=result records a step or test outcome and
 * answers with the following step. Each request is authenticated and license-checked, then parsed
 * into a small private request holder whose parser returns null on any parse error. Every handler
 * resolves the project, the permission, the test plan and a non-deleted summary in that order,
 * throwing BadData at the first miss. Any exception ends in a bad-request response.
 */
package com.landetra.testmanagement.servlets;

import static com.landetra.testmanagement.util.ServletHelper.checkAuthenticatedAccess;
import static com.landetra.testmanagement.util.ServletHelper.readJsonBody;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.NextNotRunStepResult;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultDataStatisticsItems;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.ResultSummaryReportService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.EnumConstants.Direction;
import com.landetra.testmanagement.util.EnumConstants.NextStepList;
import com.landetra.testmanagement.util.EnumConstants.NextTestList;
import com.landetra.testmanagement.util.EnumConstants.StepState;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;
import com.landetra.testmanagement.util.EnumConstants.TestState;
import com.landetra.testmanagement.util.HtmlContent;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold only references set in the constructor. All request data lives in locals and the
 * request holder objects, never in fields.
 */
public class TestRunnerServlet extends HttpServlet {
    private static final long serialVersionUID = 17L;
    /**
     * Jira's user manager. It is used only together with the SAL one below, to resolve the
     * authenticated user in checkAuthenticatedAccess.
     */
    private final UserManager _jiraUserManager;
    /**
     * Used here only for the license check, which is handed the response alongside this renderer.
     */
    private final TemplateRenderer _engine;
    /**
     * SAL user manager, a different type from the Jira one above, hence the fully qualified name.
     */
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    private final LoggerHelper _loggerHelper;
    private final PermissionAccessService _permissionAccess;
    private final ProjectManager _projectManager;
    private final TestPlanService _testPlanService;
    private final ResultService _resultService;
    private final ResultSummaryReportService _resultSummaryReportService;
    private final IssueManager _issueManager;
    private final WikiRendererHelper _wikiRendererHelper;

    public TestRunnerServlet(UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager,
            TemplateRenderer engine, LoginUriProvider loginUriProvider, UrlHelper urUrlHelper,
            IssueManager issueManager, PermissionAccessService permissionAccess, ProjectManager projectManager,
            TestPlanService testPlanService, ResultService resultService,
            ResultSummaryReportService resultReportService, WikiRendererHelper wikiRendererHelper) {
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urUrlHelper;
        _permissionAccess = permissionAccess;
        _projectManager = projectManager;
        _testPlanService = testPlanService;
        _resultService = resultService;
        _issueManager = issueManager;
        _resultSummaryReportService = resultReportService;
        _wikiRendererHelper = wikiRendererHelper;
        // The logger is built per servlet instance and brackets each method with start and end
        // calls, including in finally blocks.
        _loggerHelper = new LoggerHelper(TestRunnerServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        _loggerHelper.start("doGet");
        _loggerHelper.param(request, response);
        // Authentication is resolved before the license check, but its redirect is acted on only
        // after the license passes. An unlicensed request therefore never reaches the login
        // redirect.
        CheckResult check = checkAuthenticatedAccess(request, _loginUriProvider, _urlHelper, _jiraUserManager,
                _userManager);
        if (!LicenseUtil.checkLicense(_engine, response))
            return;
        // A GET from an unauthenticated user is redirected to login, whereas doPost answers the
        // same case with a not-authorised status.
        if (check.redirect != null) {
            response.sendRedirect(check.redirect);
            return;
        }

        String op = request.getParameter("op");
        // handled starts true, so a GET without op falls through with no error and an empty
        // response. Only an unknown op value is rejected.
        boolean handled = true;

        if (op != null) {
            if (op.equals("next")) {
                // Each parser returns null on malformed parameters, and the handler turns that
                // null into a bad request.
                handleGetNextStep(check, response, getOperationGetNextStepData(request));
            } else if (op.equals("test")) {
                handleGetTest(check, response, getOperationGetTestData(request));
            } else if (op.equals("statistics")) {
                handleGetStatistics(check, response, getOperationGetStatisticsData(request));
            } else {
                handled = false;
            }
        }

        if (!handled)
            ServletHelper.sendBadRequest(response);

        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        _loggerHelper.start("doPost");
        _loggerHelper.param(request, response);

        CheckResult check = checkAuthenticatedAccess(request, _loginUriProvider, _urlHelper, _jiraUserManager,
                _userManager);
        if (!LicenseUtil.checkLicense(_engine, response))
            return;
        if (check.redirect != null) {
            ServletHelper.sendNotAuth(response);
            return;
        }

        String op = request.getParameter("op");
        boolean handled = true;

        // Only op=result is accepted. Unlike doGet, a missing op is also rejected here.
        if (op != null) {
            if (op.equals("result")) {
                handleStepResult(check, response, getOperationStepResultRequestData(request));
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled)
            ServletHelper.sendBadRequest(response);

        _loggerHelper.end("doPost");
    }

    /**
     * Finds the first step of the summary that has not run yet and writes it as step JSON.
     * createStepJson turns a null result from the service into a finished flag.
     */
    private void handleGetNextStep(CheckResult check, HttpServletResponse resp, RequestGetNextStepData data)
            throws IOException {
        _loggerHelper.start("handleGetNextStep");
        _loggerHelper.param(check, resp);
        try {
            if (data == null) {
                throw new BadData();
            }

            // The order of checks matters: the plan is fetched within the project and the summary
            // within the plan, so each lookup relies on the previous one having succeeded.
            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData(String.format("Project \"%d\" not found.", data.projectId));
            }
            // Running tests needs TEST_RUN access, whereas the statistics handler asks only for
            // TEST_RUN_READ.
            if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_RUN)) {
                throw new BadData("Permission denied.");
            }

            TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if (plan == null) {
                throw new BadData(String.format("Requested TestPlan \"%d\" not found.", data.planId));
            }

            ResultSummary summary = _resultService.getSummary(prj, plan, data.resultId);
            if (summary == null) {
                throw new BadData(String.format("Requested Summary \"%d\" not found.", data.resultId));
            }
            // A summary that still exists but is flagged deleted is refused the same way as a
            // missing one.
            if (summary.getDeleted()) {
                throw new BadData(String.format("Requested Summary \"%d\" has been deleted.", data.resultId));
            }

            // The list flags come straight from the request and decide whether testList and
            // stepList appear in the JSON.
            NextNotRunStepResult nextStep = _resultService.getNextNotRunStep(prj, plan, summary,
                    data.withTestList, data.withStepList, EnumConstants.NextStepParameters.WITH_PARAMETERS);
            // allowSkip comes from the plan and is written only when a next step exists.
            ServletHelper.writeJsonBody(resp, createStepJson(nextStep, plan.getAllowSkip()));
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        } finally {
            _loggerHelper.end("handleGetNextStep");
        }
    }

    /**
     * Returns a specific test, or the test next to it when a direction is given, positioned at
     * that test's next step.
     */
    private void handleGetTest(CheckResult check, HttpServletResponse resp, RequestGetTestData data)
            throws IOException {
        _loggerHelper.start("handleGetTest");
        _loggerHelper.param(check, resp);
        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData(String.format("Project \"%d\" not found.", data.projectId));
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_RUN)) {
                throw new BadData("Permission denied.");
            }

            TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if (plan == null) {
                throw new BadData(String.format("Requested TestPlan \"%d\" not found.", data.planId));
            }

            ResultSummary summary = _resultService.getSummary(prj, plan, data.resultId);
            if (summary == null) {
                throw new BadData(String.format("Requested Summary \"%d\" not found.", data.resultId));
            }
            if (summary.getDeleted()) {
                throw new BadData(String.format("Requested Summary \"%d\" has been deleted.", data.resultId));
            }

            ResultSummaryTest test = _resultService.getTest(prj, plan, summary, data.testId);
            if (test == null) {
                throw new BadData(String.format("Requested Test \"%d\" not found.", data.testId));
            }
            // If getTestBeside returns null, the requested test is kept instead of failing the
            // request.
            if (data.direction != null) {
                ResultSummaryTest testBeside = _resultService.getTestBeside(prj, plan, summary, test,
                        data.direction);
                if (testBeside != null)
                    test = testBeside;
            }

            // getNextTest builds the result around the chosen test rather than around the first
            // not-run step of the whole summary.
            NextNotRunStepResult nextStep = _resultService.getNextTest(prj, plan, summary, test,
                    data.withTestList, data.withStepList, EnumConstants.NextStepParameters.WITH_PARAMETERS);
            ServletHelper.writeJsonBody(resp, createStepJson(nextStep, plan.getAllowSkip()));
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        } finally {
            _loggerHelper.end("handleGetTest");
        }
    }

    /**
     * Answers with an object holding statistics and report, built from the summary's counts and
     * the rendered report HTML.
     */
    private void handleGetStatistics(CheckResult check, HttpServletResponse resp, RequestGetStatistics data)
            throws IOException {
        _loggerHelper.start("handleGetStatistics");
        _loggerHelper.param(check, resp, data);
        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData(String.format("Project \"%d\" not found.", data.projectId));
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_RUN_READ)) {
                throw new BadData("Permission denied.");
            }

            TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if (plan == null) {
                throw new BadData(String.format("Requested TestPlan \"%d\" not found.", data.planId));
            }

            ResultSummary summary = _resultService.getSummary(prj, plan, data.resultId);
            if (summary == null) {
                throw new BadData(String.format("Requested Summary \"%d\" not found.", data.resultId));
            }
            if (summary.getDeleted()) {
                throw new BadData(String.format("Requested Summary \"%d\" has been deleted.", data.resultId));
            }

            ResultDataStatistics statistics = _resultService.getSummaryStatistics(prj, plan, summary);
            // The report is rendered for the current user, passing both the app user and the user
            // from the check result.
            HtmlContent report = _resultSummaryReportService.getReportHtml(check.appUser, check.user, prj, plan,
                    summary);

            JSONObject jsonTop = new JSONObject();
            jsonTop.put("statistics", createJsonFor(statistics));
            jsonTop.put("report", report.getContent());

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        } finally {
            _loggerHelper.end("handleGetStatistics");
        }
    }

    /**
     * Records one outcome posted by the runner, also stores a test result when the test has no
     * not-run steps left, and answers with the next not-run step.
     */
    private void handleStepResult(CheckResult check, HttpServletResponse response, RequestStepResultData data)
            throws IOException {
        _loggerHelper.start("handleStepResult");
        try {
            if (null == data) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData(String.format("Project \"%d\" not found.", data.projectId));
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_RUN)) {
                throw new BadData("Permission denied.");
            }

            TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if (null == plan) {
                throw new BadData(String.format("Requested TestPlan \"%d\" not found.", data.planId));
            }

            ResultSummary summary = _resultService.getSummary(prj, plan, data.resultId);
            if (null == summary) {
                throw new BadData(String.format("Requested Summary \"%d\" not found.", data.resultId));
            }
            if (summary.getDeleted()) {
                throw new BadData(String.format("Requested Summary \"%d\" has been deleted.", data.resultId));
            }

            ResultSummaryStep step = _resultService.getStep(prj, plan, summary, data.stepId);
            if (null == step) {
                throw new BadData();
            }

            ResultSummaryTest test = _resultService.getTest(prj, plan, summary, data.testId);
            if (null == test) {
                throw new BadData();
            }

            // The flags are checked in a fixed priority, so if several are true the first one
            // wins. With none set the state stays STEP_FAILED; for example, all flags false
            // records a step failure, or triggers the message check below.
            TestRunnerState state = TestRunnerState.STEP_FAILED;
            if (data.passed)
                state = TestRunnerState.STEP_PASSED;
            else if (data.failed)
                state = TestRunnerState.STEP_FAILED;
            else if (data.skipped)
                state = TestRunnerState.STEP_SKIPPED;
            else if (data.failedContinueTest)
                state = TestRunnerState.STEP_FAILED_CONTINUE_TEST;
            else if (data.failedContinueStep)
                state = TestRunnerState.STEP_FAILED_CONTINUE_STEP;
            else if (data.testPassed)
                state = TestRunnerState.TEST_PASSED;
            else if (data.testSkipped)
                state = TestRunnerState.TEST_SKIPPED;
            else if (data.testFailed)
                state = TestRunnerState.TEST_FAILED;
            else if (data.testFailedContinue)
                state = TestRunnerState.TEST_FAILED_CONTINUE;

            // Failure states need a non-empty resultMessage, and whitespace alone counts as empty.
            // In that case nothing is recorded and the reply is an error of step for step-level
            // failures or test for test-level failures. resultMessage cannot be null here, because
            // the parser requires the key.
            if ((state == TestRunnerState.STEP_FAILED || state == TestRunnerState.STEP_FAILED_CONTINUE_TEST
                    || state == TestRunnerState.STEP_FAILED_CONTINUE_STEP || state == TestRunnerState.TEST_FAILED
                    || state == TestRunnerState.TEST_FAILED_CONTINUE) && data.resultMessage.trim().isEmpty()) {
                String error = "test";
                if (state == TestRunnerState.STEP_FAILED || state == TestRunnerState.STEP_FAILED_CONTINUE_TEST
                        || state == TestRunnerState.STEP_FAILED_CONTINUE_STEP)
                    error = "step";
                JSONObject json = new JSONObject();
                json.put("error", error);
                ServletHelper.writeJsonBody(response, json);
                return;
            }

            // The outcome is stored first so that the next-step lookup that follows already sees
            // this step as run.
            _resultService.setStepResult(prj, plan, summary, new ResultArg(step), state, data.resultMessage,
                    check.appUser);
            NextNotRunStepResult nextStep = _resultService.getNextNotRunStep(prj, plan, summary,
                    data.withTestList, data.withStepList, EnumConstants.NextStepParameters.WITH_PARAMETERS);
            // True when the next not-run step belongs to a different test than the one just
            // answered. The code treats this as the current test having no not-run steps left.
            boolean checkNextStepIsNextTest = nextStep != null && nextStep.test != null
                    && nextStep.test.getID() != data.testId;
            // A step-level state, as judged by TestRunnerState.checkStateStep, also stores a
            // test-level result once the test or the whole run is done. Flags map in the order
            // passed, failed, failedContinueTest, skipped; failedContinueStep has no mapping and
            // keeps its step state. Example: passed on the last step of test 5, with the next step
            // in test 6, stores TEST_PASSED through setTestResultForPlan.
            if ((null == nextStep || checkNextStepIsNextTest) && TestRunnerState.checkStateStep(state)) {
                if (data.passed)
                    state = TestRunnerState.TEST_PASSED;
                else if (data.failed)
                    state = TestRunnerState.TEST_FAILED;
                else if (data.failedContinueTest)
                    state = TestRunnerState.TEST_FAILED_CONTINUE;
                else if (data.skipped)
                    state = TestRunnerState.TEST_SKIPPED;
                // Moving on to another test stores the result through setTestResultForPlan. When
                // no step is left anywhere, it goes through setStepResult again with the
                // test-level state. Both calls use executionResultMessage rather than
                // resultMessage.
                if (checkNextStepIsNextTest)
                    _resultService.setTestResultForPlan(prj, plan, summary, new ResultArg(step), state,
                            data.executionResultMessage, check.appUser);
                else
                    _resultService.setStepResult(prj, plan, summary, new ResultArg(step), state,
                            data.executionResultMessage, check.appUser);
            }
            // The reply uses the nextStep fetched before the test-level result was stored, so a
            // null value here tells the client the run is finished.
            ServletHelper.writeJsonBody(response, createStepJson(nextStep, plan.getAllowSkip()));
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(response);
            return;
        } finally {
            _loggerHelper.end("handleStepResult");
        }
    }

    /**
     * Builds the runner payload. With no next step it holds only finished set to true. Otherwise
     * it holds the current test, the next step, the optional lists and the plan's allowSkip flag.
     */
    private JSONObject createStepJson(NextNotRunStepResult next, boolean allowSkip) throws JSONException {
        JSONObject json = new JSONObject();
        if (next == null) {
            json.put("finished", true);
        } else {
            // The test list is passed along so that the current test also gets its isFirst and
            // isLast flags.
            json.put("test", createJsonFor(next.test, next, next.testList));
            json.put("step", createJsonFor(next.step, next));
            if (next.testList != null)
                json.put("testList", createJsonForTests(next.testList, next));
            if (next.stepList != null)
                json.put("stepList", createJsonForSteps(next.stepList, next));
            json.put("allowSkip", allowSkip);
        }
        return json;
    }

    /**
     * Each entry is compared with this same list and with next.test to set isFirst, isLast and
     * isCurrent.
     */
    private JSONArray createJsonForTests(List<ResultSummaryTest> testList, NextNotRunStepResult next)
            throws JSONException {
        JSONArray json = new JSONArray();
        for (ResultSummaryTest test : testList)
            json.put(createJsonFor(test, next, testList));
        return json;
    }

    /**
     * The state is sent as four booleans. One of them is true when mapToTestState returns NOT_RUN,
     * SKIPPED, FAILED or PASSED; for any other state all four are false.
     */
    private JSONObject createJsonFor(ResultSummaryTest test, NextNotRunStepResult next,
            List<ResultSummaryTest> testList) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", test.getID());
        json.put("name", test.getName());
        json.put("issueId", test.getIssueId());
        json.put("position", test.getPosition());
        TestState state = _resultService.mapToTestState(test.getState());
        json.put("notrun", state == TestState.NOT_RUN);
        json.put("skipped", state == TestState.SKIPPED);
        json.put("failed", state == TestState.FAILED);
        json.put("passed", state == TestState.PASSED);

        // Defaults kept when the issue lookup fails or finds nothing: an empty issue key and the
        // test's raw description text.
        String issueKey = "";
        String description = test.getDescription();
        // Any error in resolving or rendering the issue is logged and swallowed, so one
        // unresolvable issue id does not fail the whole response.
        try {
            Issue issue = _issueManager.getIssueObject(Long.valueOf(test.getIssueId()));
            if (issue != null) {
                issueKey = issue.getKey();
                // With an issue at hand, the description is wiki-rendered in that issue's context
                // under the field name description.
                description = _wikiRendererHelper.renderWiki(issue, "description", test.getDescription());
            }
        } catch (Exception ex) {
            _loggerHelper.error(ex);
        }
        json.put("issueKey", issueKey);
        json.put("description", description);
        // isCurrent is written only when next has a test; otherwise the key is absent rather than
        // false.
        if (next.test != null) {
            json.put("isCurrent", next.test.getID() == test.getID());
        }
        // isFirst and isLast compare IDs with the ends of the list. With a one-test list both are
        // true; with a null or empty list neither key is written.
        if (testList != null && !testList.isEmpty()) {
            json.put("isFirst", testList.get(0).getID() == test.getID());
            json.put("isLast", testList.get(testList.size() - 1).getID() == test.getID());
        }
        return json;
    }

    /**
     * The run's parameters are substituted into the name, description and expected result before
     * output. Description and expected result are each sent both as text and as HTML.
     */
    private JSONObject createJsonFor(ResultSummaryStep step, NextNotRunStepResult next) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", step.getID());
        json.put("testId", step.getTest());
        json.put("name", _resultService.replaceParameters(step.getName(), next.parameters));
        String description = _resultService.replaceParameters(step.getDescription(), next.parameters);
        json.put("description", description);
        json.put("descriptionHtml", _wikiRendererHelper.getHtmlForText(description));
        String expected = _resultService.replaceParameters(step.getExpectedResult(), next.parameters);
        json.put("expected", expected);
        json.put("expectedHtml", _wikiRendererHelper.getHtmlForText(expected));
        // truncatable is true when either substituted text is longer than 40 characters. For
        // example, a 41-character description with a 10-character expected result gives true,
        // while 40 and 40 gives false.
        json.put("truncatable",
                json.get("description").toString().length() > 40 || json.get("expected").toString().length() > 40);
        // isNext is written only when next has a step, mirroring isCurrent for tests.
        if (next.step != null) {
            json.put("isNext", next.step.getID() == step.getID());
        }
        // As for tests, the step state is sent as four booleans derived from mapToStepState.
        StepState state = _resultService.mapToStepState(step.getState());
        json.put("notrun", state == StepState.NOT_RUN);
        json.put("failed", state == StepState.FAILED);
        json.put("passed", state == StepState.PASSED);
        json.put("skipped", state == StepState.SKIPPED);
        return json;
    }

    /**
     * A list whose first entry is named NO_STEPS is sent as an empty array, whatever entries
     * follow. Otherwise every step is serialized with the same next for its isNext flag.
     */
    private JSONArray createJsonForSteps(List<ResultSummaryStep> stepList, NextNotRunStepResult next)
            throws JSONException {
        JSONArray json = new JSONArray();
        if (stepList.isEmpty() == false)
            if (stepList.get(0).getName().equals("NO_STEPS"))
                return json;
        for (ResultSummaryStep step : stepList)
            json.put(createJsonFor(step, next));
        return json;
    }

    /**
     * Copies the summary-level counters and nests the per-test and per-step breakdowns through the
     * items overload.
     */
    private JSONObject createJsonFor(ResultDataStatistics statistics) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", statistics.id);
        json.put("name", statistics.name);
        json.put("failed", statistics.failed);
        json.put("passed", statistics.passed);
        json.put("running", statistics.running);
        json.put("notrun", statistics.notrun);
        json.put("aborted", statistics.aborted);
        json.put("finished", statistics.finished);
        json.put("tests", createJsonFor(statistics.tests));
        json.put("steps", createJsonFor(statistics.steps));
        return json;
    }

    /**
     * Counts and percentages are copied exactly as the service computed them; no arithmetic is
     * done here.
     */
    private JSONObject createJsonFor(ResultDataStatisticsItems statisticsItems) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("total", statisticsItems.total);
        json.put("failed", statisticsItems.failed);
        json.put("failedPercentage", statisticsItems.failedPercentage);
        json.put("passed", statisticsItems.passed);
        json.put("passedPercentage", statisticsItems.passedPercentage);
        json.put("notrun", statisticsItems.notrun);
        json.put("notrunPercentage", statisticsItems.notrunPercentage);
        json.put("skipped", statisticsItems.skipped);
        json.put("skippedPercentage", statisticsItems.skippedPercentage);
        return json;
    }

    /**
     * Parsed GET parameters for op=next, built only by getOperationGetNextStepData.
     */
    private class RequestGetNextStepData {
        public long projectId;
        public long planId;
        public long resultId;
        public NextTestList withTestList;
        public NextStepList withStepList;
    }

    /**
     * Parsed GET parameters for op=test. direction stays null unless the request names a known
     * direction.
     */
    private class RequestGetTestData {
        public long projectId;
        public long planId;
        public long resultId;
        public long testId;
        public EnumConstants.Direction direction;
        public NextTestList withTestList;
        public NextStepList withStepList;
    }

    /**
     * Parsed POST body for op=result. The boolean flags are read independently, and
     * handleStepResult decides which one wins by checking them in a fixed order.
     */
    private class RequestStepResultData {
        public long projectId;
        public long planId;
        public long resultId;
        public long stepId;
        public long testId;
        public boolean passed;
        public boolean failed;
        public boolean skipped;
        public boolean failedContinueTest;
        public boolean failedContinueStep;
        public boolean testPassed;
        public boolean testFailed;
        public boolean testSkipped;
        public boolean testFailedContinue;
        /**
         * resultMessage belongs to the step result and is required for failure states.
         * executionResultMessage is used only when a test-level result is stored.
         */
        public String resultMessage;
        public String executionResultMessage;
        public NextTestList withTestList;
        public NextStepList withStepList;
    }

    /**
     * Parsed GET parameters for op=statistics.
     */
    private class RequestGetStatistics {
        public long projectId;
        public long planId;
        public long resultId;
    }

    /**
     * Signals a rejected request inside the handlers. It never leaves them, since each handler's
     * catch turns it into a bad request.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 6L;

        public BadData() {
            super();
        }

        public BadData(String message) {
            super(message);
        }
    }

    /**
     * Reads prj, plan and result as decimal ints. A missing or non-numeric parameter, or one
     * beyond int range such as 3000000000, throws, and the method then returns null.
     */
    private RequestGetNextStepData getOperationGetNextStepData(HttpServletRequest request) {
        _loggerHelper.start("getOperationGetNextStepData");
        _loggerHelper.param(request);
        try {
            RequestGetNextStepData result = new RequestGetNextStepData();

            result.projectId = Integer.parseInt(request.getParameter("prj"));
            result.planId = Integer.parseInt(request.getParameter("plan"));
            result.resultId = Integer.parseInt(request.getParameter("result"));
            // The list flags depend only on presence: testList with any value, even an empty one,
            // turns the list on.
            result.withTestList = (request.getParameter("testList") != null)
                    ? NextTestList.WITH_TEST_LIST
                    : NextTestList.WITHOUT_TEST_LIST;
            result.withStepList = (request.getParameter("stepList") != null)
                    ? NextStepList.WITH_STEP_LIST
                    : NextStepList.WITHOUT_STEP_LIST;

            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationGetNextStepData");
        }
    }

    /**
     * Unlike the other GET parsers, IDs here are parsed as long, so values beyond int range are
     * accepted.
     */
    private RequestGetTestData getOperationGetTestData(HttpServletRequest request) {
        _loggerHelper.start("getOperationGetTestData");
        _loggerHelper.param(request);
        try {
            try {
                RequestGetTestData result = new RequestGetTestData();

                result.projectId = Long.parseLong(request.getParameter("prj"));
                result.planId = Long.parseLong(request.getParameter("plan"));
                result.resultId = Long.parseLong(request.getParameter("result"));
                result.testId = Long.parseLong(request.getParameter("test"));
                result.direction = null;
                result.withTestList = (request.getParameter("testList") != null)
                        ? NextTestList.WITH_TEST_LIST
                        : NextTestList.WITHOUT_TEST_LIST;
                result.withStepList = (request.getParameter("stepList") != null)
                        ? NextStepList.WITH_STEP_LIST
                        : NextStepList.WITHOUT_STEP_LIST;
                // direction must match the enum's string value exactly. Any other value, including
                // one differing only in case, leaves direction null, and the requested test is
                // then used as is.
                String direction = request.getParameter("direction");
                if (direction != null && direction.equals(Direction.NEXT.getValue()))
                    result.direction = Direction.NEXT;
                else if (direction != null && direction.equals(Direction.PREV.getValue()))
                    result.direction = Direction.PREV;

                return result;
            } catch (Exception ex) {
                _loggerHelper.error(ex);
                return null;
            }
        } finally {
            _loggerHelper.end("getOperationGetTestData");
        }
    }

    /**
     * Reads the JSON body. Every listed key is mandatory, because getInt, getBoolean and getString
     * throw when a key is missing, and any such failure makes the method return null. IDs go
     * through getInt, so they must fit in an int.
     */
    private RequestStepResultData getOperationStepResultRequestData(HttpServletRequest req) {
        _loggerHelper.start("getOperationStepResultRequestData");
        _loggerHelper.param(req);
        try {
            RequestStepResultData result = new RequestStepResultData();

            JSONObject requestData = readJsonBody(req);
            result.projectId = requestData.getInt("prj");
            result.planId = requestData.getInt("plan");
            result.resultId = requestData.getInt("result");
            result.stepId = requestData.getInt("step");
            result.testId = requestData.getInt("testId");
            result.passed = requestData.getBoolean("passed");
            result.failed = requestData.getBoolean("failed");
            result.skipped = requestData.getBoolean("skipped");
            result.failedContinueTest = requestData.getBoolean("failedContinueTest");
            result.failedContinueStep = requestData.getBoolean("failedContinueStep");
            result.testPassed = requestData.getBoolean("testPassed");
            result.testFailed = requestData.getBoolean("testFailed");
            result.testSkipped = requestData.getBoolean("testSkipped");
            result.testFailedContinue = requestData.getBoolean("testFailedContinue");
            result.resultMessage = requestData.getString("resultMessage");
            result.executionResultMessage = requestData.getString("executionResultMessage");
            // testList and stepList are switched on when the key is present, whatever its value,
            // so a testList of false still requests the list.
            result.withTestList = requestData.has("testList") ? NextTestList.WITH_TEST_LIST
                    : NextTestList.WITHOUT_TEST_LIST;
            result.withStepList = requestData.has("stepList") ? NextStepList.WITH_STEP_LIST
                    : NextStepList.WITHOUT_STEP_LIST;
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationStepResultRequestData");
        }
    }

    /**
     * Follows the same int parsing and null-on-error rule as getOperationGetNextStepData, without
     * the list flags.
     */
    private RequestGetStatistics getOperationGetStatisticsData(HttpServletRequest request) {
        _loggerHelper.start("getOperationGetStatisticsData");
        _loggerHelper.param(request);
        try {
            RequestGetStatistics result = new RequestGetStatistics();

            result.projectId = Integer.parseInt(request.getParameter("prj"));
            result.planId = Integer.parseInt(request.getParameter("plan"));
            result.resultId = Integer.parseInt(request.getParameter("result"));

            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationGetStatisticsData");
        }
    }
}
