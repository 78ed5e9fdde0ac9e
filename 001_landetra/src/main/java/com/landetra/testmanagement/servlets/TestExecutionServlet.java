/*
 * Serves the test-execution area of a Jira project. A plain GET renders the Velocity page, and GET
 * or POST requests that carry an "op" parameter return JSON data or XML/Excel exports. Every
 * request first runs the authentication check and the license check. A per-operation parser then
 * turns the request into a small holder object, or null if parsing fails, and the matching handler
 * checks that the project is activated and readable before it loads data. Handlers gather plans
 * and "singles" (issues run under the project's dummy test plan) into TestPlanExecutionData
 * records, which the createJsonFor overloads page and serialize, all shaped by the user's saved
 * ResultSummaryFilter.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.Page;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultDataStatisticsItems;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportSingleData;
import com.landetra.testmanagement.model.objects.export.ResultSummaryExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummaryExportSingleData;
import com.landetra.testmanagement.model.objects.export.TestSingleData;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.ResultSummaryFilterService;
import com.landetra.testmanagement.model.service.ResultSummaryReportService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.DateHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ProjectPartsHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class TestExecutionServlet extends HttpServlet {
    private static final long serialVersionUID = 20L;

    /**
     * Size of the result window sent for one plan or issue when a filter is active. With offset 10
     * and 12 matching results, the window covers indexes 10 and 11 only, because the end is
     * clamped to the list size.
     */
    private static final int RESULT_AMOUNT = 5;

    private final UserManager _jiraUserManager;
    private final TemplateRenderer _engine;
    /**
     * SAL's user manager, separate from Jira's UserManager above. Both are handed to
     * ServletHelper.checkAuthenticatedAccess, and only the Jira one is used later, to resolve
     * assignee keys to display names.
     */
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final UserProjectHistoryManager _userHistory;
    private final LoggerHelper _loggerHelper;
    private final PermissionAccessService _permissionAccessService;
    private final TestPlanService _testPlanService;
    private final ResultService _resultService;
    private final ResultSummaryFilterService _resultSummaryFilterService;
    private final ProjectManager _projectManager;
    private final UrlHelper _urlHelper;
    private final I18nHelper _i18nHelper;
    private final ResultOperationService _resultOperationService;
    private final ResultSummaryReportService _resultSummaryReportService;
    private final TestPlanOperationService _testPlanOperationService;
    private final ExportService _exportService;
    private final IssueOperationService _issueOperationService;
    /**
     * Shared by parseDate and formatDate for year-month-day strings. A single servlet instance
     * serves concurrent requests and SimpleDateFormat keeps mutable parse state, so every use of
     * this field is wrapped in a synchronized block on it.
     */
    private final SimpleDateFormat _dateFormat;
    private final ApplicationProperties salApplicationProperties;
    private final ConverterHelper converterHelper;
    /**
     * Source of the per-user, per-project page size read in getPageSize.
     */
    private final TestExecutionCacheService testExecutionCacheService;

    public TestExecutionServlet(
        UserManager jiraUserManager,
        com.atlassian.sal.api.user.UserManager userManager,
        TemplateRenderer engine,
        LoginUriProvider loginUriProvider,
        UserProjectHistoryManager userHistory,
        PermissionAccessService permissionAccess,
        TestPlanService testPlanService,
        ResultService resultService,
        ResultSummaryFilterService resultSummaryFilterService,
        ResultSummaryReportService resultSummaryReportService,
        ProjectManager projectManager,
        UrlHelper urlHelper,
        I18nHelper i18nHelper,
        ResultOperationService resultOperationService,
        TestPlanOperationService testPlanOperationService,
        ExportService exportService,
        IssueOperationService issueOperationService,
        ApplicationProperties salApplicationProperties,
        ConverterHelper converterHelper,
        TestExecutionCacheService testExecutionCacheService) {
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _userHistory = userHistory;
        _permissionAccessService = permissionAccess;
        _testPlanService = testPlanService;
        _resultService = resultService;
        _resultSummaryFilterService = resultSummaryFilterService;
        _projectManager = projectManager;
        _i18nHelper = i18nHelper;
        _urlHelper = urlHelper;
        _resultSummaryReportService = resultSummaryReportService;
        // The logger and the date format are the only collaborators built here. Everything else
        // arrives through constructor injection, so all handlers share the same service instances.
        _loggerHelper = new LoggerHelper(TestExecutionServlet.class);
        _resultOperationService = resultOperationService;
        _testPlanOperationService = testPlanOperationService;
        _exportService = exportService;
        _issueOperationService = issueOperationService;
        this.salApplicationProperties = salApplicationProperties;
        this.converterHelper = converterHelper;
        this.testExecutionCacheService = testExecutionCacheService;

        _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp) throws ServletException, IOException {
        // Order matters here. The authentication result is computed first, but the license check
        // runs before any redirect. If checkLicense returns false, the request ends here and this
        // method writes nothing further.
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        final ServletHelper.CheckResult check =
            ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        if (!LicenseUtil.checkLicense(_engine, resp))
            return;

        // A non-null redirect marks an unauthenticated caller. GET sends the browser to that login
        // URI, while doPost answers not-authorized instead.
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        // Each op picks its own parser. "plans" and "singles" read prj and page, "data" and the
        // exports read prj, and "getExecutions" reads projectId and issueKey. An op value not
        // listed here matches no branch, so this method writes no body for it.
        final String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("plans")) {
                handleGetPlans(check, resp, getOperationGetPagedRequestData(req));
            } else if (op.equals("singles")) {
                handleGetSingles(check, resp, getOperationGetPagedRequestData(req));
            } else if (op.equals("data")) {
                handleGetPlanData(check, resp, getOperationGetRequestData(req));
            } else if (op.equals("exportoverviewxml")) {
                handleExportExecutionPlanOverview(check, resp, EnumConstants.ExportOption.XML, getRequestExportExecutionPlanOverview(req));
            } else if (op.equals("exportoverviewexcel")) {
                handleExportExecutionPlanOverview(check, resp, EnumConstants.ExportOption.EXCEL, getRequestExportExecutionPlanOverview(req));
            } else if (op.equals("exportdetailsxml")) {
                handleExportExecutionPlanDetails(check, resp, EnumConstants.ExportOption.XML, getRequestExportExecutionPlanDetails(req));
            } else if (op.equals("exportdetailsexcel")) {
                handleExportExecutionPlanDetails(check, resp, EnumConstants.ExportOption.EXCEL, getRequestExportExecutionPlanDetails(req));
            } else if (op.equals("exportsinglesxml")) {
                handleExportExecutionSinglesOverview(check, resp, EnumConstants.ExportOption.XML, getRequestExportExecutionSinglesOverview(req));
            } else if (op.equals("exportsinglesexcel")) {
                handleExportExecutionSinglesOverview(check, resp, EnumConstants.ExportOption.EXCEL, getRequestExportExecutionSinglesOverview(req));
            } else if (op.equals("getExecutions")) {
                handleGetExecutions(check, resp, getRequestGetExecutionsData(req));
            }
        } else {
            // Without an op, the request is a page visit, and handleDefaultGet renders HTML or
            // redirects.
            handleDefaultGet(check, req, resp);
        }

        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp) throws ServletException, IOException {
        // POST carries JSON bodies for two operations: loading a further result window ("results")
        // and saving the filter ("saveFilter").
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);

        final ServletHelper.CheckResult check =
            ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        if (!LicenseUtil.checkLicense(_engine, resp))
            return;

        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        // Starts as true and is cleared for a missing or unknown op, so those requests get a 400
        // once the dispatch is done.
        boolean handled = true;
        final String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("results")) {
                handleLoadResults(check, resp, getOperationLoadResultsRequestData(req));
            } else if (op.equals("saveFilter")) {
                handleSaveFilter(check, resp, getOperationSaveFilterRequestData(req));
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled)
            ServletHelper.sendBadRequest(resp);

        _loggerHelper.end("doPost");
    }

    /**
     * Returns one page of test plans as JSON. The guard chain below is shared by the JSON
     * handlers: a null holder (parse failure), an inactive project or missing PLAN_READ each throw
     * BadData. The catch block logs every exception and turns it into a 400, so a failure at any
     * step yields the same bad-request answer.
     */
    private void handleGetPlans(final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestGetDataPaged data) throws IOException {
        _loggerHelper.start("handleGetPlans");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            // May be null when the user has no saved filter. In that case the "filter" key is left
            // out of the response below.
            ResultSummaryFilter summaryFilter = _resultSummaryFilterService.getFilter(check.appUser, prj);
            int pageSize = getPageSize(check, prj);
            // Deleted plans are loaded too. getExecutionData keeps a deleted plan only if it still
            // has matching results.
            final List<TestPlan> plans = _testPlanService.getTestPlansInclDeleted(prj);
            // Statistics and last executions are loaded for each plan so that the list view can
            // show counters and recent runs.
            final List<TestPlanExecutionData> executionData = getExecutionData(prj, plans, summaryFilter, LoadStatistics.YES, LoadLastExecutions.YES, pageSize);
            JSONObject jsonTop = new JSONObject();
            // data.page is 1-based. createJsonFor converts it to a start index of (page - 1) *
            // pageSize.
            jsonTop.put(
                "plans", createJsonFor(check.appUser, check.user, executionData, data.page, pageSize));
            if (summaryFilter != null)
                jsonTop.put("filter", createJsonFor(summaryFilter));

            ServletHelper.writeJsonBody(resp, jsonTop);
        }

        catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }

        finally {
            _loggerHelper.end("handleGetResult");
        }
    }

    /**
     * Same flow as handleGetPlans, but the rows are singles: issues attached to the project's
     * dummy plan. Only issues with at least one summary that passes the filter become rows.
     */
    private void handleGetSingles(final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestGetDataPaged data) throws IOException {
        _loggerHelper.start("handleGetSingles");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            ResultSummaryFilter summaryFilter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            int pageSize = getPageSize(check, prj);
            // The dummy plan is the container that standalone test runs are recorded under. It is
            // passed along so results are looked up against it.
            final TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);
            final List<Issue> issues = _testPlanService.getIssuesforDummyTestPlan(prj, dummyPlan);
            final List<TestPlanExecutionData> executionData = getExecutionData(prj, issues, dummyPlan, summaryFilter);
            JSONObject jsonTop = new JSONObject();
            jsonTop.put("singles", createJsonFor(check.appUser, check.user, executionData, data.page, pageSize));
            if (summaryFilter != null) {
                jsonTop.put("filter", createJsonFor(summaryFilter));
            }

            ServletHelper.writeJsonBody(resp, jsonTop);
        }

        catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }

        finally {
            _loggerHelper.end("handleGetResult");
        }
    }

    /**
     * Initial data load for the page. It returns page 1 of both plans and singles in one response,
     * plus the page size the client should use for later paged requests.
     */
    private void handleGetPlanData(final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestGetData data) throws IOException {
        _loggerHelper.start("handleGetPlanData");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            ResultSummaryFilter summaryFilter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            // Computed once and used for both lists and for "userPageSize", so the client pages
            // with the same size the server used.
            int pageSize = getPageSize(check, prj);
            final List<TestPlan> plans = _testPlanService.getTestPlansInclDeleted(prj);
            final List<TestPlanExecutionData> executionDataPlans = getExecutionData(prj, plans, summaryFilter, LoadStatistics.YES, LoadLastExecutions.YES, pageSize);
            final TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);
            final List<Issue> issues = _testPlanService.getIssuesforDummyTestPlan(prj, dummyPlan);
            final List<TestPlanExecutionData> executionDataSingles = getExecutionData(prj, issues, dummyPlan, summaryFilter);
            JSONObject jsonTop = new JSONObject();
            jsonTop.put(
                "plans", createJsonFor(check.appUser, check.user, executionDataPlans, 1, pageSize));
            jsonTop.put(
                "singles", createJsonFor(check.appUser, check.user, executionDataSingles, 1, pageSize));
            if (summaryFilter != null)
                jsonTop.put(
                    "filter", createJsonFor(summaryFilter));
            jsonTop.put(
                "userPageSize", pageSize);

            ServletHelper.writeJsonBody(resp, jsonTop);
        }

        catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }

        finally {
            _loggerHelper.end("handleGetPlanData");
        }
    }

    /**
     * Loads another window of results for a single plan or a single issue, starting at the
     * client-supplied offset. Statistics and last executions are not reloaded because only the
     * result list changes.
     */
    private void handleLoadResults(final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestLoadResultsData data) throws IOException {
        _loggerHelper.start("handleLoadResults");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            ResultSummaryFilter summaryFilter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            JSONObject jsonTop = new JSONObject();
            int pageSize = getPageSize(check, prj);
            // The isSingles flag comes from whether the body has a "singles" key. In plan mode
            // planId selects the plan; in singles mode the dummy plan and the issue key are used
            // instead.
            if (!data.isSingles) {
                TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
                final TestPlanExecutionData executionData = getExecutionData(prj, plan, summaryFilter, LoadStatistics.NO, LoadLastExecutions.NO, pageSize);
                // Null arrives when the plan is mid-copy or its copy failed, or when
                // shouldSkipExecutionData rejects it.
                if (executionData == null)
                    throw new ServletHelper.BadData();

                // The offset is set after construction because getExecutionData always starts at
                // 0. createJsonFor then slices the results from this offset.
                executionData.offset = data.offset;

                jsonTop.put("plan", createJsonFor(check.appUser, check.user, executionData, pageSize));
            } else {
                final TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);
                // The issue is resolved in the context of the requesting user, and a null result
                // is rejected before any result lookup.
                Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
                if (issue == null)
                    throw new BadData();
                final TestPlanExecutionData executionData = getExecutionData(prj, issue, dummyPlan, summaryFilter);
                if (executionData == null)
                    throw new ServletHelper.BadData();

                executionData.offset = data.offset;
                jsonTop.put("singles", createJsonFor(check.appUser, check.user, executionData, pageSize));
            }


            ServletHelper.writeJsonBody(resp, jsonTop);

        }

        catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }

        finally {
            _loggerHelper.end("handleLoadResults");
        }
    }

    /**
     * Renders the execution page for the project key given in "detail". The page renders only when
     * the project is found and the user has TEST_RUN_READ; otherwise the template stays null and
     * the user is redirected to the execution landing page.
     */
    private void handleDefaultGet(final ServletHelper.CheckResult check,
                                  final HttpServletRequest req,
                                  final HttpServletResponse resp) {
        _loggerHelper.start("handleDefaultGet");
        _loggerHelper.param(check, resp);

        try {
            final HashMap<String, Object> model = new HashMap<String, Object>();

            final String argDetail = req.getParameter("detail");
            String template = null;

            // Without a "detail" parameter, prj is null, and what follows depends on how
            // isProjectActivated handles a null project.
            final Project prj = argDetail != null ? _projectManager.getProjectObjByKey(argDetail) : null;
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (prj != null && _permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
                // Adding the project to the user's recent-project history is a side effect.
                // Failures are printed and swallowed so the page still renders.
                try {
                    _userHistory.addProjectToHistory(check.appUser, prj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String rsrc = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:execution.main.resources");

                // Map of endpoint flags for this user and project, handed to the action-bar part
                // so it can show or hide actions.
                HashMap<String, Boolean> actionBarEndpoints = _permissionAccessService.getActionBarEndpoints(check.appUser, prj);

                // Maps each stored numeric state code to its localized label for the template.
                // Only passed, failed, running and not-run are included.
                HashMap<Long, String> states = new HashMap<>();
                states.put(_resultService.mapFromState(EnumConstants.SummaryState.PASSED), _i18nHelper.getText("com.landetra.testmanagement.execution.state.passed"));
                states.put(_resultService.mapFromState(EnumConstants.SummaryState.FAILED), _i18nHelper.getText("com.landetra.testmanagement.execution.state.failed"));
                states.put(_resultService.mapFromState(EnumConstants.SummaryState.RUNNING), _i18nHelper.getText("com.landetra.testmanagement.execution.state.running"));
                states.put(_resultService.mapFromState(EnumConstants.SummaryState.NOT_RUN), _i18nHelper.getText("com.landetra.testmanagement.execution.state.notrun"));

                model.put("data", prj);
                ResultSummaryFilter summaryFilter = _resultSummaryFilterService.getFilter(check.appUser, prj);
                // Tells the template whether a saved filter exists, so it can show that a filter
                // is applied.
                boolean hasFilter = converterHelper.hasFilter(summaryFilter);
                model.put("hasFilter", hasFilter);
                model.put("exportOptionXML", ResultSummaryReportService.ExportOption.XML.getValue());
                model.put("exportOptionXLS", ResultSummaryReportService.ExportOption.EXCEL.getValue());
                model.put("exportOptionJSON", ResultSummaryReportService.ExportOption.JSON.getValue());
                model.put("rsrc_url", rsrc);
                model.put("jiraVersion", WarningUtil.getJiraVersion());
                model.put("states", states);
                model.put("settingsPart", ProjectPartsHelper.createSettingPart(_engine, prj));
                model.put("actionBarPart", ProjectPartsHelper.createActionBarPart(_engine, prj, rsrc, "execution", actionBarEndpoints));
                // Each "Part" entry is a pre-rendered HTML fragment built by ProjectPartsHelper
                // with the same renderer, project and resource URL, and the main template embeds
                // these fragments.
                model.put("executionDialogPart", ProjectPartsHelper.createExecutionDialogPart(_engine, prj, rsrc, _urlHelper.createExecutionPageUrl(prj)));
                model.put("testRunnerPart", ProjectPartsHelper.createTestRunnerNewPart(_engine, prj, rsrc, "NO_STEPS"));
                model.put("executionStatisticsPart", ProjectPartsHelper.createExecutionStatisticsPart(_engine, prj, "com.landetra.jira.plugins.testmanagement:coverage.addissue.control", rsrc));
                model.put("projectHeaderPart", ProjectPartsHelper.createProjectHeaderPart(_engine, prj, _urlHelper));
                model.put("baseUrl", salApplicationProperties.getBaseUrl());

                template = "templates/execution/executioner.vm";
            }

            // A null template means the permission check failed. The user is redirected rather
            // than answered with an error.
            if (template != null) {
                ServletHelper.addHtmlResponseType(resp);
                _engine.render(template, model, resp.getWriter());
            } else {
                resp.sendRedirect(_urlHelper.createLandingPage(UrlHelper.Endpoint.EXECUTION));
            }
        } catch (final Exception ex) {
            // This covers the BadData thrown for an inactive project, so that case ends in a 400
            // rather than the landing-page redirect.
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleDefaultGet");
        }

        _loggerHelper.end("handleDefaultGet");
    }

    /**
     * Persists the submitted filter, then rebuilds page 1 of plans and singles under the new
     * filter. The client thus receives refreshed lists in the same response as the saved filter.
     */
    private void handleSaveFilter(
        final ServletHelper.CheckResult check,
        final HttpServletResponse resp, RequestSaveFilterData data) throws IOException {
        _loggerHelper.start("handleSaveFilterPlan");
        _loggerHelper.param(check, resp);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            Project testPrj = null;
            // The parser defaults testProject to 0 when the key is absent. Only a positive id is
            // looked up, and an id that resolves to no project is rejected.
            if (data.testProject > 0) {
                testPrj = _projectManager.getProjectObj(data.testProject);
                if (testPrj == null)
                    throw new BadData();
            }

            // The filter returned by the service is used for everything below, so the lists
            // already reflect the values just saved.
            ResultSummaryFilter summaryFilter = _resultSummaryFilterService.saveFilter(
                check.appUser,
                prj,
                data.planName,
                data.issueSummary,
                data.executionName,
                data.assignee,
                data.states,
                testPrj,
                data.testComponents,
                data.testFixVersions,
                data.fromDate,
                data.toDate,
                data.hidePlans,
                data.hideSingles
            );

            int pageSize = getPageSize(check, prj);

            boolean hasFilter = converterHelper.hasFilter(summaryFilter);

            final List<TestPlan> plans = _testPlanService.getTestPlansInclDeleted(prj);
            final List<TestPlanExecutionData> executionDataPlans = getExecutionData(prj, plans, summaryFilter, LoadStatistics.YES, LoadLastExecutions.YES, pageSize);
            final TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);
            final List<Issue> issues = _testPlanService.getIssuesforDummyTestPlan(prj, dummyPlan);
            final List<TestPlanExecutionData> executionDataSingles = getExecutionData(prj, issues, dummyPlan, summaryFilter);
            JSONObject jsonTop = new JSONObject();
            jsonTop.put(
                "plans", createJsonFor(check.appUser, check.user, executionDataPlans, 1, pageSize));
            jsonTop.put(
                "singles", createJsonFor(check.appUser, check.user, executionDataSingles, 1, pageSize));
            // Unlike the read handlers, the filter is always written here, since saveFilter
            // returns the stored filter object.
            jsonTop.put(
                "filter", createJsonFor(summaryFilter));
            jsonTop.put(
                "hasFilter", hasFilter);

            ServletHelper.writeJsonBody(resp, jsonTop);
        }

        catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        }

        finally {
            _loggerHelper.end("handleSaveFilterPlan");
        }
    }

    /**
     * Exports the latest execution of each plan with full report details, as XML or as Excel
     * through XSLT. It requires TEST_RUN_READ rather than the PLAN_READ used by the JSON handlers.
     */
    private void handleExportExecutionPlanDetails(
        final ServletHelper.CheckResult check,
        final HttpServletResponse resp, EnumConstants.ExportOption exportOption, RequestExportTestExecutionData data) throws IOException {
        _loggerHelper.start("handleExportExecutionPlanDetails");
        _loggerHelper.param(check, resp);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
                throw new BadData();
            }

            List<TestPlan> plans = _testPlanService.getTestPlansInclDeleted(prj);
            if (plans == null)
                throw new BadData();

            ResultSummaryFilter filter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            ResultSummariesExportData result = new ResultSummariesExportData();
            result.projectName = prj.getName();
            result.execution = new ArrayList<>();
            for (TestPlan plan : plans) {
                // Plans with no summary that matches the filter are skipped entirely, so they
                // produce no entry in the export.
                List<ResultSummary> resultSummaries = _resultService.getSummaries(prj, plan, filter);
                if (resultSummaries.isEmpty())
                    continue;
                // Only the first summary in the list is reported, and it is taken as the plan's
                // last execution. The full report for it comes from ResultSummaryReportService.
                ResultSummary lastSummary = resultSummaries.get(0);
                ResultDataSummary resultDataSummary = _resultSummaryReportService.createReport(check.appUser, check.user, prj, plan, lastSummary);
                List<ResultDataSummary> resultDataSummaries = new ArrayList<>();
                resultDataSummaries.add(resultDataSummary);
                TestPlanData testPlanData = _testPlanOperationService.getTestPlan(plan, prj, check.appUser);

                ResultSummaryExportData resultSummaryExportData = new ResultSummaryExportData();
                resultSummaryExportData.plan = testPlanData;
                resultSummaryExportData.result = resultDataSummaries;
                result.execution.add(resultSummaryExportData);
            }

            // The export model is turned into a DOM document. The rest of the method only selects
            // how that DOM is serialized to the response.
            Document document = _exportService.createPlanExecutionDetailsXML(result);

            TransformerFactory tf = TransformerFactory.newInstance();
            // Turns on the JAXP secure-processing feature before any transformer is created, which
            // places processing limits on the transformation.
            tf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            DOMSource source = new DOMSource(document);
            Transformer t;
            // For XML, a transformer without a stylesheet is an identity transform, so the DOM is
            // written to the response unchanged.
            if (exportOption.equals(EnumConstants.ExportOption.XML)) {
                t = tf.newTransformer();
                resp.setContentType("text/xml; charset=UTF-8");
                resp.setHeader("Content-Disposition", "attachment;filename=planlastexecutiondetails.xml");
            } else if (exportOption.equals(EnumConstants.ExportOption.EXCEL)) {
                // The stylesheet comes from the classpath. The stream can be closed right after
                // newTransformer because the stylesheet has already been read into the transformer
                // by then.
                try (InputStream input = this.getClass().getResourceAsStream("/xslt/plan-details-export-excel.xsl")) {
                    StreamSource xslStream = new StreamSource(input);
                    t = tf.newTransformer(xslStream);
                }
                resp.setContentType("application/vnd.ms-excel");
                resp.setHeader("Content-Disposition", "attachment;filename=planlastexecutiondetails.xls");
            } else {
                ServletHelper.sendBadRequest(resp);
                return;
            }

            // Content type and download headers are set before the writer is obtained and the body
            // written, as the servlet API requires.
            StreamResult output = new StreamResult(resp.getWriter());
            t.transform(source, output);

        } catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleExportExecutionPlanDetails");
        }
    }

    /**
     * Exports every execution of every plan under the user's filter, as XML or Excel. Unlike the
     * details export, plans with no matching summaries still produce an entry, with an empty
     * result list.
     */
    private void handleExportExecutionPlanOverview(
        final ServletHelper.CheckResult check,
        final HttpServletResponse resp, final EnumConstants.ExportOption exportOption, RequestExportTestExecutionData data) throws IOException {
        _loggerHelper.start("handleExportExecutionPlanOverview");
        _loggerHelper.param(check, resp);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
                throw new BadData();
            }

            List<TestPlan> plans = _testPlanService.getTestPlansInclDeleted(prj);
            if (plans == null)
                throw new BadData();

            ResultSummaryFilter filter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            ResultSummariesExportData result = new ResultSummariesExportData();
            result.projectName = prj.getName();
            result.execution = new ArrayList<>();
            for (TestPlan plan : plans) {
                List<ResultSummary> resultSummaries = _resultService.getSummaries(prj, plan, filter);
                // ResultOperationService turns the raw summaries into export rows. The plan's
                // metadata is then added from TestPlanOperationService.
                List<ResultDataSummary> resultDataSummaries = _resultOperationService.getExecutions(prj, resultSummaries);
                TestPlanData testPlanData = _testPlanOperationService.getTestPlan(plan, prj, check.appUser);

                ResultSummaryExportData resultSummaryExportData = new ResultSummaryExportData();
                resultSummaryExportData.plan = testPlanData;
                resultSummaryExportData.result = resultDataSummaries;
                result.execution.add(resultSummaryExportData);
            }

            org.w3c.dom.Document document = _exportService.createPlanExecutionOverviewXML(result);

            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            DOMSource source = new DOMSource(document);
            Transformer t;
            if (exportOption.equals(EnumConstants.ExportOption.XML)) {
                t = tf.newTransformer();
                resp.setContentType("text/xml; charset=UTF-8");
                resp.setHeader("Content-Disposition", "attachment;filename=planexecutionoverview.xml");
            } else if (exportOption.equals(EnumConstants.ExportOption.EXCEL)) {
                try (InputStream input = this.getClass().getResourceAsStream("/xslt/plan-execution-overview-export-excel.xsl")) {
                    StreamSource xslStream = new StreamSource(input);
                    t = tf.newTransformer(xslStream);
                }
                resp.setContentType("application/vnd.ms-excel");
                resp.setHeader("Content-Disposition", "attachment;filename=planexecutionoverview.xls");
            } else {
                ServletHelper.sendBadRequest(resp);
                return;
            }

            StreamResult output = new StreamResult(resp.getWriter());
            t.transform(source, output);

        } catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleExportExecutionPlanOverview");
        }
    }

    /**
     * Exports every filtered execution of each single issue under the dummy plan. Issues without
     * matching summaries still produce an entry, as in the plan overview export. The Excel variant
     * reuses the plan overview stylesheet.
     */
    private void handleExportExecutionSinglesOverview(
        final ServletHelper.CheckResult check,
        final HttpServletResponse resp, final EnumConstants.ExportOption exportOption, RequestExportTestExecutionData data) throws IOException {
        _loggerHelper.start("handleExportExecutionPlanOverview");
        _loggerHelper.param(check, resp);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
                throw new BadData();
            }

            TestPlan plan = _testPlanService.getDummyTestPlan(prj);
            List<Issue> issues = _testPlanService.getIssuesforDummyTestPlan(prj, plan);
            if (issues == null)
                throw new BadData();

            ResultSummaryFilter filter = _resultSummaryFilterService.getFilter(check.appUser, prj);

            ResultSummariesExportSingleData result = new ResultSummariesExportSingleData();
            result.projectName = prj.getName();
            result.execution = new ArrayList<>();
            for (Issue issue : issues) {
                List<ResultSummary> resultSummaries = _resultService.getSummaries(prj, plan, issue, filter);
                List<ResultDataSummary> resultDataSummaries = _resultOperationService.getExecutions(prj, resultSummaries);
                TestSingleData testSingleData = _testPlanOperationService.getTestSingle(issue);

                ResultSummaryExportSingleData resultSummaryExportSingleData = new ResultSummaryExportSingleData();
                resultSummaryExportSingleData.single = testSingleData;
                resultSummaryExportSingleData.result = resultDataSummaries;
                result.execution.add(resultSummaryExportSingleData);
            }

            org.w3c.dom.Document document = _exportService.createPlanExecutionSinglesXML(result);

            // The JDK's built-in XSLTC transformer factory is named explicitly by class, instead
            // of the secure-processing feature used by the two other exports.
            TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
            // An empty value for ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_STYLESHEET allows no
            // protocols, so external DTDs and stylesheets cannot be fetched during the
            // transformation.
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            DOMSource source = new DOMSource(document);
            Transformer t;
            if (exportOption.equals(EnumConstants.ExportOption.XML)) {
                t = tf.newTransformer();
                resp.setContentType("text/xml; charset=UTF-8");
                resp.setHeader("Content-Disposition", "attachment;filename=planexecutionsingles.xml");
            } else if (exportOption.equals(EnumConstants.ExportOption.EXCEL)) {
                try (InputStream input = this.getClass().getResourceAsStream("/xslt/plan-execution-overview-export-excel.xsl")) {
                    StreamSource xslStream = new StreamSource(input);
                    t = tf.newTransformer(xslStream);
                }
                resp.setContentType("application/vnd.ms-excel");
                resp.setHeader("Content-Disposition", "attachment;filename=planexecutionsingles.xls");
            } else {
                ServletHelper.sendBadRequest(resp);
                return;
            }

            StreamResult output = new StreamResult(resp.getWriter());
            t.transform(source, output);

        } catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleExportExecutionPlanOverview");
        }
    }

    /**
     * Lists every execution that involves one issue, across the dummy plan and real plans. The
     * result is sorted newest first and sent without not-run entries.
     */
    private void handleGetExecutions(final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestGetExecutionsData data) throws IOException {
        _loggerHelper.start("handleGetExecutions");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null)
                throw new BadData();

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                throw new BadData();
            }

            if (!_permissionAccessService.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();

            Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
            if (issue == null)
                throw new BadData();

            JSONObject jsonTop = new JSONObject();

            final TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);
            List<ResultSummary> executions = new ArrayList<>();

            // Summaries come from the issue alone, not from the project, so executions from any
            // plan that includes this issue are returned.
            List<ResultSummary> results = _resultService.getSummaries(issue);
            for (ResultSummary sum : results) {
                // A summary under the dummy plan is a standalone run of this issue and is kept as
                // it is. If the project has no dummy plan, every summary goes to the other branch.
                if (dummyPlan != null && sum.getPlanId() == dummyPlan.getID()) {
                    executions.add(sum);
                } else {
                    // For a plan run, only the issue's own finished test counts. Plan runs where
                    // the issue has no finished test are left out.
                    ResultSummaryTest test = _resultService.getFinishedSummaryTest(issue, sum);
                    if (test != null) {
                        // The summary's state and finished time are overwritten with this issue's
                        // test outcome, so the entry shows the issue's own result rather than the
                        // plan's overall result. A test state other than passed, failed or skipped
                        // keeps the summary's own state, but its finished time is still replaced.
                        EnumConstants.TestState state = _resultService.mapToTestState(test.getState());
                        if (state == EnumConstants.TestState.PASSED)
                            sum.setState(_resultService.mapFromState(EnumConstants.SummaryState.PASSED));
                        else if (state == EnumConstants.TestState.FAILED)
                            sum.setState(_resultService.mapFromState(EnumConstants.SummaryState.FAILED));
                        else if (state == EnumConstants.TestState.SKIPPED)
                            sum.setState(_resultService.mapFromState(EnumConstants.SummaryState.SKIPPED));
                        sum.setFinished(test.getFinished());
                        executions.add(sum);
                    }
                }
            }

            // Sorts by finished time, newest first, with null times last. Finish times t3 > t1
            // plus one null sort as t3, t1, null.
            executions.sort(Comparator.comparing(ResultSummary::getFinished, Comparator.nullsLast(Comparator.reverseOrder())));

            // This three-argument overload skips NOT_RUN summaries and passes no execution data,
            // so these entries carry no canRun, components or fixVersions fields.
            jsonTop.put("executions", createJsonFor(check.appUser, check.user, executions));

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (final Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleGetExecutions");
        }
    }

    /**
     * Holder for the "data" operation; only the project id is needed.
     */
    private class RequestGetData {
        public long projectId;
    }

    /**
     * Holder for the paged list operations. The page value is 1-based, as the pager arithmetic in
     * createJsonFor expects.
     */
    private class RequestGetDataPaged {
        public long projectId;
        public int page;
    }

    /**
     * Integer.parseInt throws when "prj" is missing or not numeric, and the catch returns null.
     * The handler then rejects the null holder, so the request ends in a 400. Ids outside the int
     * range fail here as well, even though the field is a long.
     */
    private RequestGetData getOperationGetRequestData(final HttpServletRequest req) {
        _loggerHelper.start("getOperationGetPlansRequestData");
        _loggerHelper.param(req);
        try {
            RequestGetData result = new RequestGetData();
            result.projectId = Integer.parseInt(req.getParameter("prj"));
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationGetPlansRequestData");
        }
    }

    /**
     * Holder for loading a further result window. planId is used in plan mode and issueKey in
     * singles mode.
     */
    private class RequestLoadResultsData {
        public long projectId;
        public long planId;
        public String issueKey;
        public int offset;
        public boolean isSingles;
    }

    /**
     * Reads the JSON body. Because getLong and getInt throw on absent keys, "prj", "plan" and
     * "offset" are required in both modes.
     */
    private RequestLoadResultsData getOperationLoadResultsRequestData(final HttpServletRequest req) {
        _loggerHelper.start("getOperationLoadResultsRequestData");
        _loggerHelper.param(req);
        try {
            try {
                JSONObject obj = ServletHelper.readJsonBody(req);
                RequestLoadResultsData result = new RequestLoadResultsData();
                result.projectId = obj.getLong("prj");
                result.planId = obj.getLong("plan");
                result.offset = obj.getInt("offset");
                // The presence of "singles" alone selects singles mode, whatever its value is. In
                // that mode "issueKey" becomes required as well.
                result.isSingles = obj.has("singles");
                if (obj.has("singles")) {
                    result.issueKey = obj.getString("issueKey");
                }

                return result;
            } catch (Exception ex) {
                _loggerHelper.error(ex);
                return null;
            }
        } finally {
            _loggerHelper.end("getOperationLoadResultsRequestData");
        }
    }

    /**
     * Same parsing as getOperationGetRequestData, plus a required "page" parameter. Either value
     * being missing or non-numeric yields null.
     */
    private RequestGetDataPaged getOperationGetPagedRequestData(final HttpServletRequest req) {
        _loggerHelper.start("getOperationGetSinglesRequestData");
        _loggerHelper.param(req);
        try {
            RequestGetDataPaged result = new RequestGetDataPaged();
            result.projectId = Integer.parseInt(req.getParameter("prj"));
            result.page = Integer.parseInt(req.getParameter("page"));
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationGetSinglesRequestData");
        }
    }

    /**
     * Holder for every filter field submitted by the client. The lists are never null after
     * parsing, and an empty or unparsable date becomes null.
     */
    private class RequestSaveFilterData {
        public long projectId;
        public String planName;
        public String issueSummary;

        public String executionName;
        public String assignee;
        public List<EnumConstants.SummaryState> states;

        public Long testProject;
        public List<Long> testComponents;
        public List<Long> testFixVersions;

        public Date fromDate;
        public Date toDate;

        public boolean hidePlans;
        public boolean hideSingles;
    }

    /**
     * Strings are trimmed, and the keys read with getString or getBoolean are required, so a
     * missing key returns null and the request ends in a 400. The "states" key is optional, and
     * each numeric code in it is mapped through mapToSummaryState.
     */
    private RequestSaveFilterData getOperationSaveFilterRequestData(final HttpServletRequest req) {
        _loggerHelper.start("getOperationSaveFilterRequestData");
        _loggerHelper.param(req);
        try {
            JSONObject obj = ServletHelper.readJsonBody(req);
            RequestSaveFilterData result = new RequestSaveFilterData();
            result.projectId = obj.getLong("prj");

            result.planName = obj.getString("planName").trim();
            result.issueSummary = obj.getString("issueSummary").trim();

            result.executionName = obj.getString("executionName").trim();
            result.assignee = obj.getString("assignee").trim();
            result.states = new ArrayList<EnumConstants.SummaryState>();
            if (obj.has("states")) {
                JSONArray jsonArray = obj.getJSONArray("states");
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.states.add(_resultService.mapToSummaryState(jsonArray.getLong(i)));
                }
            }

            // optLong returns 0 when the key is missing, which handleSaveFilter treats as "no test
            // project".
            result.testProject = obj.optLong("testProject");
            result.testComponents = new ArrayList<Long>();
            result.testFixVersions = new ArrayList<Long>();
            // Component and version ids are only read when a positive test project is given.
            // Otherwise both lists stay empty, even if the body contains ids.
            if (obj.has("testProject") && result.testProject > 0) {
                if (obj.has("testComponents")) {
                    JSONArray jsonArray = obj.getJSONArray("testComponents");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        result.testComponents.add(jsonArray.getLong(i));
                    }
                }
                if (obj.has("testFixVersions")) {
                    JSONArray jsonArray = obj.getJSONArray("testFixVersions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        result.testFixVersions.add(jsonArray.getLong(i));
                    }
                }
            }

            // The date keys must be present, but an empty or malformed value becomes null through
            // parseDate instead of failing the request.
            result.fromDate = parseDate(obj.getString("fromDate"));
            result.toDate = parseDate(obj.getString("toDate"));

            result.hidePlans = obj.getBoolean("hidePlans");
            result.hideSingles = obj.getBoolean("hideSingles");
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationSaveFilterRequestData");
        }
    }

    /**
     * Holder shared by all three export operations; only the project id is read.
     */
    private class RequestExportTestExecutionData {
        public long projectId;
    }

    /**
     * Long.parseLong on "prj". A missing or malformed value returns null, and the export handler
     * answers 400.
     */
    private RequestExportTestExecutionData getRequestExportExecutionPlanDetails(final HttpServletRequest req) {
        _loggerHelper.start("getRequestExportExecutionPlanDetails");
        _loggerHelper.param(req);
        try {
            RequestExportTestExecutionData result = new RequestExportTestExecutionData();
            result.projectId = Long.parseLong(req.getParameter("prj"));
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getRequestExportExecutionPlanDetails");
        }
    }

    /**
     * Same parsing as the details export, reading only "prj".
     */
    private RequestExportTestExecutionData getRequestExportExecutionPlanOverview(final HttpServletRequest req) {
        _loggerHelper.start("getRequestExportExecutionPlanOverview");
        _loggerHelper.param(req);
        try {
            RequestExportTestExecutionData result = new RequestExportTestExecutionData();
            result.projectId = Long.parseLong(req.getParameter("prj"));
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getOperationGetSinglesRequestData");
        }
    }

    /**
     * Same parsing as the other exports, reading only "prj".
     */
    private RequestExportTestExecutionData getRequestExportExecutionSinglesOverview(final HttpServletRequest req) {
        _loggerHelper.start("getRequestExportExecutionSinglesOverview");
        _loggerHelper.param(req);
        try {
            RequestExportTestExecutionData result = new RequestExportTestExecutionData();
            result.projectId = Long.parseLong(req.getParameter("prj"));
            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getRequestExportExecutionSinglesOverview");
        }
    }

    /**
     * Holder for the getExecutions operation, which identifies the issue by its key.
     */
    private class RequestGetExecutionsData {
        public long projectId;
        public String issueKey;
    }

    /**
     * Unlike the other GET parsers, this one reads "projectId" instead of "prj". The issue key is
     * taken as it stands, possibly null, and is checked only when the handler resolves it.
     */
    private RequestGetExecutionsData getRequestGetExecutionsData(final HttpServletRequest req) {
        _loggerHelper.start("getRequestGetExecutionsData");
        _loggerHelper.param(req);

        try {
            RequestGetExecutionsData result = new RequestGetExecutionsData();
            result.projectId = Integer.parseInt(req.getParameter("projectId"));
            result.issueKey = req.getParameter("issueKey");
            return result;
        } catch (final Exception ex) {
            _loggerHelper.error(ex);
            return null;
        } finally {
            _loggerHelper.end("getRequestGetExecutionsData");
        }
    }

    /**
     * One row in a plans or singles list. A plan row has a null issue, while a single row has the
     * issue set and the dummy plan as plan. offset marks where the result window starts.
     * statistics and lastExecutions stay null unless requested, and null values are left out of
     * the JSON.
     */
    private class TestPlanExecutionData {
        Project prj;
        TestPlan plan;
        Issue issue;
        List<ResultSummary> results;
        int offset;
        ResultDataStatisticsItems statistics;
        List<ResultDataStatistics> lastExecutions;
    }

    /**
     * Named flags for the getExecutionData overloads, used in place of boolean arguments.
     */
    private enum LoadStatistics {
        YES,
        NO
    }

    private enum LoadLastExecutions {
        YES,
        NO
    }

    /**
     * Narrows the plans with filterPlans first, then builds one record per remaining plan. Plans
     * for which the single-plan overload returns null are dropped, so the list may be shorter than
     * the input.
     */
    private List<TestPlanExecutionData> getExecutionData(Project prj, List<TestPlan> plans, ResultSummaryFilter summaryFilter, LoadStatistics loadStatistics, LoadLastExecutions loadLastExecutions, int pageSize) {
        List<TestPlanExecutionData> executionList = new ArrayList<>();
        for (TestPlan plan : _testPlanService.filterPlans(plans, summaryFilter)) {
            TestPlanExecutionData executionData = getExecutionData(prj, plan, summaryFilter, loadStatistics, loadLastExecutions, pageSize);
            if (executionData != null) {
                executionList.add(executionData);
            }
        }
        return executionList;
    }

    /**
     * Narrows the issues with filterSingles, then keeps only issues whose single-issue overload
     * produced a record, which means issues with at least one matching summary.
     */
    private List<TestPlanExecutionData> getExecutionData(Project prj, List<Issue> issues, TestPlan dummyPlan, ResultSummaryFilter summaryFilter) {
        final List<TestPlanExecutionData> executionList = new ArrayList<TestPlanExecutionData>();
        for (Issue issue : _testPlanService.filterSingles(issues, summaryFilter)) {
            TestPlanExecutionData executionData = getExecutionData(prj, issue, dummyPlan, summaryFilter);
            if (executionData != null) {
                executionList.add(executionData);
            }
        }
        return executionList;
    }

    private TestPlanExecutionData getExecutionData(Project prj, TestPlan plan, ResultSummaryFilter summaryFilter, LoadStatistics loadStatistics, LoadLastExecutions loadLastExecutions, int pageSize) {
        TestPlanExecutionData executionData = null;
        // A plan that is being copied, or whose copy failed, yields null and so never appears in
        // lists, result windows or paging.
        if (!plan.getCopying() && !plan.getCopyingFailed()) {
            List<ResultSummary> results = getResultSummaries(prj, plan, summaryFilter, pageSize);
            // Data is loaded before the skip check because the decision depends on whether any
            // results came back.
            if (shouldSkipExecutionData(plan, results, summaryFilter)) {
                return null;
            }
            executionData = new TestPlanExecutionData();
            executionData.prj = prj;
            executionData.plan = plan;
            executionData.results = results;
            executionData.offset = 0;
            if (loadStatistics == LoadStatistics.YES) {
                executionData.statistics = _resultService.getPlanStatistics(prj, plan);
            }
            if (loadLastExecutions == LoadLastExecutions.YES) {
                executionData.lastExecutions = _resultService.getLastExecutionStatistics(prj, plan, summaryFilter);
            }
        }
        return executionData;
    }

    /**
     * With a filter, every matching summary is loaded and createJsonFor later slices windows of
     * RESULT_AMOUNT. Without one, only the first pageSize summaries from index 0 are loaded, and
     * the total is fetched separately by count.
     */
    private List<ResultSummary> getResultSummaries(Project prj, TestPlan plan, ResultSummaryFilter summaryFilter, int pageSize) {
        boolean hasFilter = converterHelper.hasFilter(summaryFilter);
        if (hasFilter) {
            return _resultService.getSummaries(prj, plan, summaryFilter);
        } else {
            return _resultService.getSummariesPaginated(prj, plan, pageSize, 0, false);
        }
    }

    /**
     * A plan is skipped when it is deleted and has no results, or when a filter is set and nothing
     * matches. A live plan with no executions and no filter is still listed. The filter check here
     * uses ResultService.filterIsSet, which is a separate predicate from ConverterHelper.hasFilter
     * used elsewhere.
     */
    private boolean shouldSkipExecutionData(TestPlan plan, List<ResultSummary> results, ResultSummaryFilter summaryFilter) {
        return (plan.getDeleted() && results.isEmpty()) || (_resultService.filterIsSet(summaryFilter) && results.isEmpty());
    }


    /**
     * Loads every summary of the issue under the dummy plan with no paging, and returns null when
     * none match. The list wrapper then drops such issues.
     */
    private TestPlanExecutionData getExecutionData(Project prj, Issue issue, TestPlan dummyPlan, ResultSummaryFilter summaryFilter) {
        TestPlanExecutionData executionData = null;
        final List<ResultSummary> results = _resultService.getSummaries(prj, dummyPlan, issue, summaryFilter);
        if (!results.isEmpty()) {
            executionData = new TestPlanExecutionData();
            executionData.prj = prj;
            executionData.plan = dummyPlan;
            executionData.issue = issue;
            executionData.results = results;
            executionData.offset = 0;
        }

        return executionData;
    }

    /**
     * PagerFilter starts at (page - 1) * pageSize. For page 3 with pageSize 10, the entries at
     * indexes 20 to 29 are serialized. "pages" is the count from generatePages, and "currentPage"
     * echoes the requested page as given.
     */
    private JSONObject createJsonFor(ApplicationUser applicationUser, User user, final List<TestPlanExecutionData> executionList, final Integer page, int pageSize) throws JSONException {
        PagerFilter<TestPlanExecutionData> pager = new PagerFilter((page - 1) * pageSize, pageSize);
        List<Page> pages = pager.generatePages(executionList);
        JSONArray jsonExecutionData = new JSONArray();

        final List<TestPlanExecutionData> currentExecutionList = pager.getCurrentPage(executionList);
        for (TestPlanExecutionData executionData : currentExecutionList) {
            jsonExecutionData.put(createJsonFor(applicationUser, user, executionData, pageSize));
        }

        JSONObject json = new JSONObject();
        json.put("pages", pages.size());
        json.put("currentPage", page);
        json.put("data", jsonExecutionData);
        return json;
    }

    /**
     * Results are sliced in one of two ways. With a filter, the slice is the clamped window
     * [offset, offset + RESULT_AMOUNT), and totalResults is the size of the loaded list. Without
     * one, the slice is [min(offset, pageSize), min(pageSize, size)), and the total comes from a
     * count query. For example, with pageSize 10, offset 0 and 7 loaded results, the slice is 0 to
     * 7.
     */
    private JSONObject createJsonFor(ApplicationUser applicationUser, User user, final TestPlanExecutionData executionData, int pageSize) throws JSONException {
        // Both bounds are clamped to the list size, so an offset past the end gives an empty
        // sublist. With offset 20 and 12 results, the slice is 12 to 12.
        int start = Math.min(executionData.offset, executionData.results.size());
        int end = Math.min(executionData.offset + RESULT_AMOUNT, executionData.results.size());

        // The filter is read again for each record from the service, rather than taken from the
        // caller. The hasFilter decision is therefore made per row.
        ResultSummaryFilter resultSummaryFilter = _resultSummaryFilterService.getFilter(applicationUser, executionData.prj);
        boolean hasFilter = converterHelper.hasFilter(resultSummaryFilter);

        final JSONObject json = new JSONObject();
        // A null issue marks a plan row, and any other value marks a single row. The two branches
        // write different identity fields.
        if (executionData.issue == null) {
            json.put("id", executionData.plan.getID());
            json.put("name", executionData.plan.getName());
            json.put("description", executionData.plan.getDescription());
            json.put("url", _urlHelper.createUrlFor(executionData.prj, executionData.plan));
            json.put("deleted", executionData.plan.getDeleted());
            int totalResults;
            if (hasFilter) {
                json.put("results", createJsonFor(applicationUser, user, executionData.results.subList(start, end), executionData));
                totalResults = executionData.results.size();
            } else {
                totalResults = _resultService.getSummariesCount(executionData.prj, executionData.plan);
                json.put("results", createJsonFor(applicationUser, user, executionData.results.subList(Math.min(executionData.offset, pageSize), Math.min(pageSize, executionData.results.size())), executionData));
            }
            json.put("totalResults", totalResults);


            // Statistics and last executions are present only when the record was built with
            // LoadStatistics.YES or LoadLastExecutions.YES.
            if (executionData.statistics != null)
                json.put("statistics", createJsonFor(executionData.statistics));

            if (executionData.lastExecutions != null)
                json.put("lastExecutions", createJsonForLastExecutions(executionData.lastExecutions));
        } else {
            json.put("planId", executionData.plan.getID());
            json.put("id", executionData.issue.getId());
            json.put("key", executionData.issue.getKey());
            json.put("summary", executionData.issue.getSummary());
            json.put("description", executionData.issue.getDescription());
            json.put("url", _urlHelper.createUrlFor(executionData.issue));
            if (hasFilter) {
                json.put("totalResults", executionData.results.size());
                json.put("results", createJsonFor(applicationUser, user, executionData.results.subList(start, end), executionData));
            } else {
                json.put("totalResults", _resultService.getSummariesCount(executionData.prj, executionData.plan, executionData.issue));
                // For singles, the summaries list was loaded unpaged, so without a filter this
                // slice caps what is sent at the first pageSize entries, while totalResults
                // reports the full count.
                json.put("results", createJsonFor(applicationUser, user, executionData.results.subList(Math.min(executionData.offset, pageSize), Math.min(executionData.results.size(), pageSize)), executionData));
            }
            json.put("allowSkip", executionData.plan.getAllowSkip());
        }

        json.put("allowSkip", executionData.plan.getAllowSkip());

        return json;
    }


    /**
     * Serializes the result summaries of one row. Passing the row's execution data adds canRun,
     * components and fixVersions to each entry.
     */
    private JSONArray createJsonFor(final ApplicationUser applicationUser, final User user, final List<ResultSummary> results, final TestPlanExecutionData executionData) throws JSONException {
        final JSONArray jsonResults = new JSONArray();
        for (final ResultSummary result : results) {
            jsonResults.put(createJsonFor(applicationUser, user, result, executionData));
        }

        return jsonResults;
    }

    /**
     * Used only by getExecutions. NOT_RUN summaries are dropped, and no execution data is passed,
     * so plan-dependent fields are left out.
     */
    private JSONArray createJsonFor(final ApplicationUser applicationUser, final User user, final List<ResultSummary> results) throws JSONException {
        final JSONArray jsonResults = new JSONArray();
        for (final ResultSummary result : results) {
            if (_resultService.mapToSummaryState(result.getState()) == EnumConstants.SummaryState.NOT_RUN)
                continue;
            jsonResults.put(createJsonFor(applicationUser, user, result, null));
        }

        return jsonResults;
    }


    /**
     * Builds the JSON for one result summary. deletedPlan is known only when execution data is
     * given. In that case canRun is true only for a live plan that still has a next not-run step.
     */
    private JSONObject createJsonFor(final ApplicationUser applicationUser, final User user, final ResultSummary result, final TestPlanExecutionData executionData) throws JSONException {
        final JSONObject json = new JSONObject();
        final int resultId = result.getID();

        json.put("id", resultId);
        json.put("planId", result.getPlanId());
        json.put("name", result.getName());
        json.put("description", result.getDescription());

        boolean deletedPlan = false;

        if (executionData != null) {
            deletedPlan = executionData.plan.getDeleted();
            json.put("canRun", !deletedPlan && _resultService.getNextNotRunStep(executionData.prj, executionData.plan, result) != null);
        }

        // The state is written both as a stable key for the client ("passed", "failed" and so on)
        // and as a localized string for display.
        final EnumConstants.SummaryState state = _resultService.mapToSummaryState(result.getState());

        String stateString = "";
        if (state == EnumConstants.SummaryState.PASSED) {
            json.put("state", "passed");
            stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.passed");
        }

        if (state == EnumConstants.SummaryState.SKIPPED) {
            json.put("state", "skipped");
            stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.skipped");
        } else if (state == EnumConstants.SummaryState.FAILED) {
            json.put("state", "failed");
            stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.failed");
        } else if (state == EnumConstants.SummaryState.NOT_RUN) {
            json.put("state", "notrun");
            stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.notrun");

            json.put("isNotRun", true);
        } else if (state == EnumConstants.SummaryState.RUNNING) {
            if (deletedPlan) {
                json.put("state", "aborted");
                stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.aborted");
            } else {
                json.put("state", "running");
                stateString = _i18nHelper.getText("com.landetra.testmanagement.execution.state.running");

                json.put("isNotRun", true);
            }
        }

        json.put("stateString", stateString);
        // The title combines the localized state, a localized id label and the summary id, giving
        // a label of the form "<state> <id label>: #<id>".
        json.put("stateStringTitle", stateString
            + " "
            + _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.id")
            + ": #"
            + resultId);

        // The display date falls back from finished to started to created. When all three are
        // null, the "executed" key is left out.
        Date date = result.getFinished();
        if (date == null)
            date = result.getStarted();
        if (date == null)
            date = result.getCreated();
        if (date != null) {
            json.put("executed", DateHelper.toIsoDateAndTime(date));
        }

        String assigneeName = "";
        String assigneeKey = result.getAssignee();
        String assigneeUrl = "";
        // An assignee key that no user matches leaves both the name and the URL as empty strings,
        // rather than exposing the raw key.
        if (assigneeKey != null) {
            final ApplicationUser assigneeUser = _jiraUserManager.getUserByKey(assigneeKey);
            if (assigneeUser != null) {
                assigneeName = assigneeUser.getDisplayName();
                assigneeUrl = _urlHelper.createUrlFor(assigneeUser);
            }
        }
        json.put("assignee", assigneeName);
        json.put("assigneeUrl", assigneeUrl);

        // The project is taken from the summary itself, not from the row. The definition link is
        // added only when PermissionAccessService resolves that project by key.
        Project prj = _projectManager.getProjectObj(result.getProjectId());

        if (prj != null) {
            if (_permissionAccessService.getProjectByKey(prj.getKey()) != null) {
                json.put("prjUrl", _urlHelper.getPluginServletUrlWithoutSlash() + "/definition?detail=" + prj.getKey());
            }

            json.put("prjName", prj.getName());
            json.put("prjId", result.getProjectId());
        }

        if (executionData != null) {

            // The report supplies the component and version names used in this result. A list that
            // contains "None" is treated as having no values and replaced with an empty list.
            ResultDataSummary results = _resultSummaryReportService.createReport(applicationUser, user, executionData.prj, executionData.plan, result);

            List<String> components = (results.components.contains("None")) ? new ArrayList<>() : results.components;
            List<String> versions = (results.versions.contains("None")) ? new ArrayList<>() : results.versions;
            // Component data is written as the service returns it, while fix versions go through
            // createJsonForVersionData to become id, name and self objects.
            json.put("components", _testPlanOperationService.getComponentVersionData(prj, components, false));
            json.put("fixVersions", createJsonForVersionData(_testPlanOperationService.getFixVersionData(prj, versions, false)));
        }

        return json;
    }

    /**
     * Converts version data into an array of {id, name, self}. An empty input gives an empty
     * array.
     */
    private JSONArray createJsonForVersionData(List<VersionData> versions) {
        JSONArray json = new JSONArray();

        if (!versions.isEmpty()) {
            for (VersionData version : versions) {
                JSONObject jsonVersion = new JSONObject();
                jsonVersion.put("id", version.id);
                jsonVersion.put("name", version.name);
                jsonVersion.put("self", version.self);
                json.put(jsonVersion);
            }
        }

        return json;
    }

    /**
     * Copies the plan statistics counters, each with its percentage, for the five states into a
     * flat JSON object.
     */
    private JSONObject createJsonFor(final ResultDataStatisticsItems statisticsItems) throws JSONException {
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

        json.put("running", statisticsItems.running);
        json.put("runningPercentage", statisticsItems.runningPercentage);

        return json;
    }

    /**
     * Wraps the last-execution statistics with a "total" count, so the client does not need to
     * count the array.
     */
    private JSONObject createJsonForLastExecutions(List<ResultDataStatistics> resultStatistics) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("total", resultStatistics.size());
        JSONArray jsonExecutions = new JSONArray();
        for (ResultDataStatistics statistics : resultStatistics) {
            jsonExecutions.put(createJsonFor(statistics));
        }
        json.put("executions", jsonExecutions);
        return json;
    }

    /**
     * One recent execution, with its per-state counters and finished value copied as they are.
     */
    private JSONObject createJsonFor(final ResultDataStatistics statistics) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", statistics.id);
        json.put("name", statistics.name);
        json.put("failed", statistics.failed);
        json.put("passed", statistics.passed);
        json.put("running", statistics.running);
        json.put("notrun", statistics.notrun);
        json.put("finished", statistics.finished);

        return json;
    }

    /**
     * Serializes the saved filter for the client. Each field becomes {name, value}, and some add a
     * readable valueString. The filter must be non-null: the read handlers check before calling,
     * and handleSaveFilter passes the stored result.
     */
    private JSONObject createJsonFor(ResultSummaryFilter summaryFilter) throws JSONException {
        JSONObject jsonFilter = new JSONObject();

        JSONObject jsonPlanName = new JSONObject();
        jsonPlanName.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.plan_name"));
        jsonPlanName.put("value", summaryFilter.getPlanName());
        jsonFilter.put("planName", jsonPlanName);

        JSONObject jsonIssueSummary = new JSONObject();
        jsonIssueSummary.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.issue_summary"));
        jsonIssueSummary.put("value", summaryFilter.getIssueSummary());
        jsonFilter.put("issueSummary", jsonIssueSummary);

        JSONObject jsonExecutionName = new JSONObject();
        jsonExecutionName.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.execution_name"));
        jsonExecutionName.put("value", summaryFilter.getExecutionName());
        jsonFilter.put("executionName", jsonExecutionName);

        JSONObject jsonAssignee = new JSONObject();
        jsonAssignee.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.assignee"));
        jsonAssignee.put("value", summaryFilter.getAssignee());
        jsonAssignee.put("valueString", getUserString(summaryFilter.getAssignee()));
        jsonFilter.put("assignee", jsonAssignee);

        // States are stored as one comma-separated string of numeric codes. The raw codes go to
        // "value" so the client can restore its selection, and the localized labels go to
        // "valueString".
        String[] statesArray = splitString(summaryFilter.getState());
        JSONObject jsonStates = new JSONObject();
        jsonStates.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.state"));
        jsonStates.put("value", statesArray);
        jsonStates.put("valueString", getStatesString(statesArray));
        jsonFilter.put("states", jsonStates);

        // The test project is stored as a string id. It is resolved once here and reused to label
        // both components and fix versions.
        Project testProject = getProject(summaryFilter.getTestProject());
        JSONObject jsonTestProject = new JSONObject();
        jsonTestProject.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.test_project"));
        jsonTestProject.put("value", summaryFilter.getTestProject());
        jsonTestProject.put("valueString", testProject != null ? testProject.getKey() : "");
        jsonFilter.put("testProject", jsonTestProject);

        String[] componentsArray = splitString(summaryFilter.getTestComponents());
        JSONObject jsonTestComponents = new JSONObject();
        jsonTestComponents.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.components"));
        jsonTestComponents.put("value", componentsArray);
        jsonTestComponents.put("valueString", getComponentsString(testProject, componentsArray));
        jsonFilter.put("testComponents", jsonTestComponents);

        String[] fixVersionsArray = splitString(summaryFilter.getTestFixVersions());
        JSONObject jsonFixVersions = new JSONObject();
        jsonFixVersions.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.fix_versions"));
        jsonFixVersions.put("value", fixVersionsArray);
        jsonFixVersions.put("valueString", getFixVersionsString(testProject, fixVersionsArray));
        jsonFilter.put("testFixVersions", jsonFixVersions);

        JSONObject jsonFromDate = new JSONObject();
        jsonFromDate.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.from_date"));
        jsonFromDate.put("value", formatDate(summaryFilter.getFromDate()));
        jsonFilter.put("fromDate", jsonFromDate);

        JSONObject jsonToDate = new JSONObject();
        jsonToDate.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.to_date"));
        jsonToDate.put("value", formatDate(summaryFilter.getToDate()));
        jsonFilter.put("toDate", jsonToDate);

        JSONObject jsonHidePlans = new JSONObject();
        jsonHidePlans.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.hide_plans"));
        jsonHidePlans.put("value", summaryFilter.getHidePlans());
        // For a set flag the valueString is the localized "yes" text, and for an unset flag it is
        // an empty string.
        jsonHidePlans.put("valueString", summaryFilter.getHidePlans() ? _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.yes") : "");
        jsonFilter.put("hidePlans", jsonHidePlans);

        JSONObject jsonHideSingles = new JSONObject();
        jsonHideSingles.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.hide_singles"));
        jsonHideSingles.put("value", summaryFilter.getHideSingles());
        jsonHideSingles.put("valueString", summaryFilter.getHideSingles() ? _i18nHelper.getText("com.landetra.testmanagement.template.execution.executioner.filter.yes") : "");
        jsonFilter.put("hideSingles", jsonHideSingles);

        return jsonFilter;
    }


    /**
     * Returns null for null, empty or unparsable input, so a cleared date field is saved as no
     * date. SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
     * instead of failing.
     */
    private Date parseDate(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }
        try {
            synchronized (_dateFormat) {
                return this._dateFormat.parse(dateString);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The inverse of parseDate on the same shared format. A null date becomes a JSON null value.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        try {
            synchronized (_dateFormat) {
                return this._dateFormat.format(date);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits stored comma-separated ids without trimming, so "3,5" gives ["3","5"] and "3, 5"
     * gives ["3"," 5"]. Null or empty input gives an empty array, so callers never receive null.
     */
    private String[] splitString(String string) {
        if (string != null && !string.isEmpty()) {
            return string.split(",");
        } else {
            return new String[0];
        }
    }


    /**
     * Returns the display name when the key resolves to a user, the raw key when it does not, and
     * an empty string for no key.
     */
    private String getUserString(String userKey) {
        String assigneeString = "";

        if (userKey != null && !userKey.isEmpty()) {
            assigneeString = userKey;
            ApplicationUser assignee = _jiraUserManager.getUserByKey(userKey);
            if (assignee != null) {
                assigneeString = assignee.getDisplayName();
            }
        }
        return assigneeString;
    }

    /**
     * A null, empty or non-numeric id gives null, because the NumberFormatException from
     * Long.valueOf is swallowed.
     */
    private Project getProject(String projectId) {
        if (projectId == null || projectId.isEmpty()) {
            return null;
        }

        Project result = null;
        try {
            result = _projectManager.getProjectObj(Long.valueOf(projectId));
        } catch (Exception ex) {
            // an unparsable id yields no project
        }

        return result;
    }

    /**
     * Entries that do not parse as numbers are skipped. Only passed, failed, running and not-run
     * produce labels, and any other state adds nothing. The labels are joined with ", ".
     */
    private String getStatesString(String[] stateArray) {
        List<String> stateStrings = new ArrayList<>();
        for (String stateString : stateArray) {
            try {
                EnumConstants.SummaryState state = _resultService.mapToSummaryState(Long.valueOf(stateString));
                if (state == EnumConstants.SummaryState.PASSED) {
                    stateStrings.add(_i18nHelper.getText("com.landetra.testmanagement.execution.state.passed"));
                } else if (state == EnumConstants.SummaryState.FAILED) {
                    stateStrings.add(_i18nHelper.getText("com.landetra.testmanagement.execution.state.failed"));
                } else if (state == EnumConstants.SummaryState.RUNNING) {
                    stateStrings.add(_i18nHelper.getText("com.landetra.testmanagement.execution.state.running"));
                } else if (state == EnumConstants.SummaryState.NOT_RUN) {
                    stateStrings.add(_i18nHelper.getText("com.landetra.testmanagement.execution.state.notrun"));
                }
            } catch (Exception ex) {
                continue;
            }
        }

        return StringUtils.join(stateStrings, ", ");
    }

    /**
     * Component names are matched by comparing each component's id as a string with the stored
     * ids. The result follows the project's component order, not the stored order, and stored ids
     * without a matching component are ignored.
     */
    private String getComponentsString(Project testProject, String[] componentsArray) {
        if (testProject == null) {
            return "";
        }

        List<String> componentsList = Arrays.asList(componentsArray);
        List<String> componentStrings = new ArrayList<>();
        Collection<ProjectComponent> components = testProject.getProjectComponents();
        for (ProjectComponent component : components) {
            if (componentsList.contains(component.getId().toString())) {
                componentStrings.add(component.getName());
            }
        }

        return StringUtils.join(componentStrings, ", ");
    }

    /**
     * Matches versions the same way as components. Versions with a null id are skipped before the
     * comparison so that toString is never called on null.
     */
    private String getFixVersionsString(Project testProject, String[] fixVersionsArray) {
        if (testProject == null) {
            return "";
        }

        List<String> fixVersionsList = Arrays.asList(fixVersionsArray);
        List<String> fixVersionsStrings = new ArrayList<>();
        Collection<Version> fixVersions = testProject.getVersions();
        for (Version fixVersion : fixVersions) {
            if ((null != fixVersion.getId()) && fixVersionsList.contains(fixVersion.getId().toString())) {
                fixVersionsStrings.add(fixVersion.getName());
            }
        }

        return StringUtils.join(fixVersionsStrings, ", ");
    }

    /**
     * Starts from the default constant and replaces it with the cached setting for this user and
     * project. Any exception, such as a missing user in the check result, keeps the default.
     */
    private int getPageSize(ServletHelper.CheckResult check, Project prj) {
        _loggerHelper.start("getPageSize");
        _loggerHelper.param(check, prj);

        int pageSize = Constants.EXECUTION_PAGE_DEFAULT_SIZE;

        try {
            if (prj != null) {
                pageSize = this.testExecutionCacheService.getProjectExecutionSettings(check.appUser.getKey(), prj.getId());
            }
        } catch (Exception ex) {
            _loggerHelper.warn("Fail to get page size, defaulting to: 5");
        }

        _loggerHelper.end("getPageSize");

        return pageSize;
    }

    /**
     * Thrown by the handlers to signal invalid input or denied access. The handlers' catch-all
     * blocks turn it, like the ServletHelper.BadData also thrown above, into a 400 response.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 6L;
    }
}
