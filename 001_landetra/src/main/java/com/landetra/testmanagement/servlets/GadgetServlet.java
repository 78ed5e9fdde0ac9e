/*
 * Serves the JSON data behind dashboard gadgets that report test results, either from the tests
 * matched by a saved filter or from test plans in a project. doGet authenticates the caller and
 * checks the license, then reads the "op" parameter and sends the request to one of four handlers.
 * Each handler receives a small holder object that a matching parser fills from the request
 * parameters. Handlers look up projects, plans and filter results through the injected services,
 * count outcomes and write a JSON body. Bad input gets either a JSON error naming a gadget field
 * and a message key, or a bare 400; any exception a handler throws also becomes a bare 400.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultDataStatisticsItems;
import com.landetra.testmanagement.model.objects.SearchRequestResult;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GadgetServlet extends HttpServlet
{
    private final UserManager _jiraUserManager;
    private final TemplateRenderer _engine;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    private final LoggerHelper _loggerHelper;
    private final FilterHelper _filterHelper;
    private final ResultService _resultService;
    private final TimeZoneService _timeZoneService;
    private final ProjectManager _projectManager;
    private final TestPlanService _testPlanService;
    private final PermissionAccessService _permissionAcc;

    public GadgetServlet(UserManager jiraUserManager, TemplateRenderer engine, com.atlassian.sal.api.user.UserManager userManager,
                         LoginUriProvider loginUriProvider, UrlHelper urlHelper, FilterHelper filterHelper, ResultService resultService,
                         TimeZoneService timeZoneService, ProjectManager projectManager, TestPlanService testPlanService,
                         PermissionAccessService permissionAccessService)
    {
        _jiraUserManager = jiraUserManager;
        _engine = engine;
        _userManager = userManager;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urlHelper;
        // The logger is created here for this class rather than injected, so start/endWithTime
        // calls in the handlers are attributed to GadgetServlet.
        _loggerHelper = new LoggerHelper(GadgetServlet.class);
        _filterHelper = filterHelper;
        _resultService = resultService;
        _timeZoneService = timeZoneService;
        _projectManager = projectManager;
        _testPlanService = testPlanService;
        _permissionAcc = permissionAccessService;
    }

    /**
     * Reporting granularity for the history gadget; value is the short code the client sends in
     * the "period" parameter and is matched in getHistoryForFilterData.
     */
    enum PERIOD
    {
        DAILY("d"),
        WEEKLY("w"),
        MONTHLY("m");

        String value;

        PERIOD(String value)
        {
            this.value = value;
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        // The check result carries both the optional login redirect and the resolved appUser that
        // every handler later uses for filter searches and permission checks.
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req,
                _loginUriProvider,
                _urlHelper,
                _jiraUserManager,
                _userManager);

        // The license is tested before the redirect, so an unlicensed instance answers through
        // LicenseUtil even for callers who are not logged in; on false nothing more is written
        // here.
        if (!LicenseUtil.checkLicense(_engine, resp))
        {
            return;
        }

        if (check.redirect != null)
        {
            resp.sendRedirect(check.redirect);
            return;
        }

        // A missing or unrecognised op falls through to a bare 400.
        String op = req.getParameter("op");

        if ("statsForFilter".equals(op))
        {
            handleGetStatsForFilter(check, resp, getStatsForFilterData(req));
        }
        else if ("historyForFilter".equals(op))
        {
            handleGetHistoryForFilter(check, resp, getHistoryForFilterData(req));
        }
        else if ("statsForPlan".equals(op))
        {
            handleGetStatsForPlan(check, resp, getStatsForPlanData(req));
        }
        else if ("statsForMultiplePlans".equals(op))
        {
            handleGetStatsForMultiplePlans(check, resp, getStatsForMultiplePlansData(req));
        }
        else
        {
            sendBadRequest(resp);
        }
    }

    /**
     * Looks up the project, rejects inactive projects, then loads the plan. It reports
     * pass/fail/skip counts from the plan's last finished run, plus the plan name and project key.
     */
    private void handleGetStatsForPlan(ServletHelper.CheckResult check, HttpServletResponse resp, StatsForPlanData data) throws IOException
    {
        try
        {
            Project prj = _projectManager.getProjectObjByKey(data.projectKey);
            if (prj == null)
            {
                sendGadgetInputError(resp, "testplan", "planstatistics-gadget.error.projectId");
                return;
            }

            if (!WarningUtil.isProjectActivated(_permissionAcc, prj))
            {
                // BadData is caught by the catch block below and turned into a bare 400, unlike
                // the field errors above that return JSON.
                throw new ServletHelper.BadData();
            }

            if (data.planId == null)
            {
                sendGadgetInputError(resp, "testplan", "planstatistics-gadget.error.planId");
                return;
            }

            TestPlan testPlan = _testPlanService.getTestPlan(prj, data.planId);

            // An unknown plan and a caller lacking plan or result read access get the same field
            // error, so the response does not reveal which case applied.
            if (testPlan == null
                    || !_permissionAcc.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ)
                    || !_permissionAcc.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.RESULT_READ))
            {
                sendGadgetInputError(resp, "testplan", "planstatistics-gadget.error.planId");
                return;
            }

            // With no finished run the JSON holds only planName and projectKey, with no count
            // fields at all.
            ResultSummary summary = _resultService.getLastFinishedSummary(prj, testPlan);
            ResultDataStatistics statistics = null;

            JSONObject result;
            if (summary != null)
            {
                statistics = _resultService.getSummaryStatistics(prj, testPlan, summary);
                result = createJsonFor(statistics.tests);
            }
            else
            {
                result = new JSONObject();
            }

            result.put("planName", testPlan.getName());
            result.put("projectKey", prj.getKey());

            ServletHelper.writeJsonBody(resp, result);
        }
        catch (Exception e)
        {
            sendBadRequest(resp);
        }
    }

    /**
     * Builds one entry per requested plan id, in request order. Each entry classifies every run of
     * that plan through the two-argument createJsonFor; all entries go under "planStatistics" next
     * to the project key.
     */
    private void handleGetStatsForMultiplePlans(ServletHelper.CheckResult check, HttpServletResponse resp, StatsForMultiplePlansData data)
            throws IOException
    {
        try
        {
            Project prj = _projectManager.getProjectObjByKey(data.projectKey);
            if (prj == null)
            {
                sendGadgetInputError(resp, "testplans", "detailedplanstatistics-gadget.error.projectId");
                return;
            }

            if (!WarningUtil.isProjectActivated(_permissionAcc, prj))
            {
                throw new ServletHelper.BadData();
            }

            // planIds is empty when the parameter held no numeric id after the project key, which
            // is reported with the same field error as missing permissions.
            if (data.planIds.isEmpty() ||
                    !_permissionAcc.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ)
                    || !_permissionAcc.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.RESULT_READ))
            {
                sendGadgetInputError(resp, "testplans", "detailedplanstatistics-gadget.error.planIds");
                return;
            }

            JSONArray planStatisticsArray = new JSONArray();
            for (Long planId : data.planIds)
            {
                TestPlan testPlan = _testPlanService.getTestPlan(prj, planId);

                // One unknown id aborts the whole response with a field error; entries already
                // built for earlier ids are discarded.
                if (testPlan == null)
                {
                    sendGadgetInputError(resp, "testplans", "detailedplanstatistics-gadget.error.planIds");
                    return;
                }

                List<ResultSummary> summaries = _resultService.getSummaries(prj, testPlan);
                List<ResultDataStatistics> statistics = new ArrayList<>();
                for (ResultSummary summary : summaries)
                {
                    statistics.add(_resultService.getSummaryStatistics(prj, testPlan, summary));
                }

                planStatisticsArray.put(createJsonFor(testPlan, statistics));
            }

            JSONObject result = new JSONObject();
            result.put("projectKey", prj.getKey());
            result.put("planStatistics", planStatisticsArray);

            ServletHelper.writeJsonBody(resp, result);
        }
        catch (Exception e)
        {
            sendBadRequest(resp);
        }
    }

    /**
     * Copies the per-test counts of a single run into a JSON object with passed, failed and
     * skipped.
     */
    private JSONObject createJsonFor(ResultDataStatisticsItems statistics) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("passed", statistics.passed);
        result.put("failed", statistics.failed);
        result.put("skipped", statistics.skipped);

        return result;
    }

    /**
     * Counts runs, not tests: each run lands in at most one bucket, tested in the order failed,
     * passed, running, notrun. A run flagged both failed and running counts only as failed, and a
     * run with none of the four flags is not counted anywhere.
     */
    private JSONObject createJsonFor(TestPlan testPlan, List<ResultDataStatistics> statistics) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("planName", testPlan.getName());

        int notrun = 0;
        int running = 0;
        int passed = 0;
        int failed = 0;

        for (ResultDataStatistics resultDataStatistic : statistics)
        {
            if (resultDataStatistic.failed)
            {
                failed++;
            }
            else if (resultDataStatistic.passed)
            {
                passed++;
            }
            else if (resultDataStatistic.running)
            {
                running++;
            }
            else if (resultDataStatistic.notrun)
            {
                notrun++;
            }
        }

        result.put("failed", failed);
        result.put("passed", passed);
        result.put("running", running);
        result.put("notrun", notrun);

        return result;
    }

    /**
     * Returns current counts for the issues a filter matches. A missing or unparsable filter id
     * gives a JSON field error when the client asked for validation, otherwise a bare 400.
     */
    private void handleGetStatsForFilter(ServletHelper.CheckResult check, HttpServletResponse resp, StatsForFilterData data) throws IOException
    {
        try
        {
            if (data.filterId == null)
            {
                if (data.validate)
                {
                    sendGadgetInputError(resp, "filter", "statistics-gadget.errors.filter");
                    return;
                }
                else
                {
                    sendBadRequest(resp);
                    return;
                }
            }

            SearchRequestResult searchResult = _filterHelper.getIssuesForFilter(check.appUser, data.filterId);
            JSONObject result = getStatisticsJson(searchResult, null);

            ServletHelper.writeJsonBody(resp, result);
        }
        catch (Exception e)
        {
            sendBadRequest(resp);
        }
    }

    /**
     * With a null date each issue's latest result is used; otherwise the latest result as of that
     * moment. Issues without a result count as notExecuted, and only PASSED and FAILED states are
     * counted by state. Example: 10 issues with 3 lacking results, 4 passed, 2 failed and 1 in
     * another state give passed 4, failed 2, notExecuted 3, total 10; the leftover 1 appears only
     * in total.
     */
    private JSONObject getStatisticsJson(SearchRequestResult searchResult, DateTime date)
    {
        _loggerHelper.start("getStatisticsJson");
        _loggerHelper.param(searchResult, date);

        long startDate = System.currentTimeMillis();

        long failed = 0;
        long notExecuted = 0;
        long passed = 0;

        for (Issue issue : searchResult.issueList)
        {
            ResultSummaryTest testResult;
            if (date != null)
            {
                testResult = _resultService.getLastResult(issue, date.toDate());
            }
            else
            {
                testResult = _resultService.getLastResult(issue);
            }

            if (testResult == null)
            {
                notExecuted++;

                continue;
            }

            EnumConstants.TestState testState = _resultService.mapToTestState(testResult.getState());

            if (EnumConstants.TestState.PASSED.equals(testState))
            {
                passed++;

                continue;
            }

            if (EnumConstants.TestState.FAILED.equals(testState))
            {
                failed++;
            }
        }

        JSONObject result = new JSONObject();
        result.put("passed", passed);
        result.put("failed", failed);
        result.put("notExecuted", notExecuted);
        // total is the size of the issue list, so it also includes issues whose state is neither
        // passed nor failed.
        result.put("total", searchResult.issueList.size());

        _loggerHelper.endWithTime("getStatisticsJson", startDate);

        return result;
    }

    /**
     * Number of points in the history chart, counting the current moment as the first.
     */
    final static int MAX_HISTORY_DATASETS = 12;

    /**
     * Builds a chronological series of MAX_HISTORY_DATASETS count snapshots for a filter, each
     * captioned for the chosen period. The filter is searched once and the same issue list is
     * evaluated at every chart date, so result lookups run once per issue per date.
     */
    private void handleGetHistoryForFilter(ServletHelper.CheckResult check, HttpServletResponse resp, HistoryForFilterData data) throws IOException
    {
        _loggerHelper.start("handleGetHistoryForFilter");
        Long startTime = System.currentTimeMillis();

        try
        {
            if (data.filterId == null)
            {
                if (data.validate)
                {
                    sendGadgetInputError(resp, "filter", "history-gadget.errors.filter");
                    return;
                }
                else
                {
                    sendBadRequest(resp);
                    return;
                }
            }

            // An unknown or absent period is always a bare 400, even when validation was
            // requested.
            if (data.period == null)
            {
                sendBadRequest(resp);
                return;
            }

            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(check.appUser);
            TimeZone userTimeZone = _timeZoneService.getUserTimeZoneInfo(jiraServiceContext).toTimeZone();
            // The current moment in the user's own time zone, so day, week and month boundaries
            // below match what the user sees.
            DateTime startDate = new DateTime(DateTimeZone.forTimeZone(userTimeZone));

            JSONArray result = new JSONArray();

            List<ChartDate> chartDates = getChartDates(startDate, data.period);

            SearchRequestResult searchResult = _filterHelper.getIssuesForFilter(check.appUser, data.filterId);
            _loggerHelper.debug("searchResult: " + searchResult.totalResults);
            _loggerHelper.debug("chartDates size: " + chartDates.size());

            for (ChartDate chartDate : chartDates)
            {
                JSONObject json = getStatisticsJson(searchResult, chartDate.date);
                json.put("caption", chartDate.title);
                result.put(json);
            }

            ServletHelper.writeJsonBody(resp, result);
        }
        catch (Exception e)
        {
            sendBadRequest(resp);
        }
        finally
        {
            // Runs in finally so the timing is logged on the error paths and early returns too.
            _loggerHelper.endWithTime("handleGetHistoryForFilter", startTime);
        }
    }

    /**
     * Returns the last millisecond of the day before input, in input's zone; an input at 10:00 on
     * some day gives 23:59:59.999 of the previous day.
     */
    private DateTime getPreviousDay(DateTime input)
    {
        DateTime result = new DateTime(input);
        return result.minusDays(1).millisOfDay().withMaximumValue();
    }

    /**
     * Goes back one week, then moves to the last day of that ISO week (Sunday) and to its last
     * millisecond, so repeated calls walk from one week end to the previous week end.
     */
    private DateTime getPreviousWeek(DateTime input)
    {
        DateTime result = new DateTime(input);
        return result.minusWeeks(1).dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue();
    }

    /**
     * Goes back one month, then to the last day of that month and its last millisecond; the day
     * clamping minusMonths may do is irrelevant because the day is then set to the month's last.
     */
    private DateTime getPreviousMonth(DateTime input)
    {
        DateTime result = new DateTime(input);
        return result.minusMonths(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue();
    }

    /**
     * Caption for daily points, month and day as two digits with a slash.
     */
    private String formatDay(DateTime input)
    {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd");
        return dtf.print(input);
    }

    /**
     * Caption for weekly points is the ISO week number alone, with no year, so captions repeat
     * across years.
     */
    private String formatWeek(DateTime input)
    {
        return String.valueOf(input.getWeekOfWeekyear());
    }

    /**
     * Caption for monthly points is the short month name in the JVM default locale, printed from
     * input's own zone.
     */
    private String formatMonth(DateTime input)
    {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM");
        return dtf.print(input);
    }

    /**
     * Each PERIOD constant has a branch, so a non-null period always yields a ChartDate with its
     * caption.
     */
    private ChartDate getChartDate(DateTime input, PERIOD period)
    {
        ChartDate result = null;

        if (period.equals(PERIOD.DAILY))
        {
            result = new ChartDate(input, formatDay(input));
        }
        else if (period.equals(PERIOD.WEEKLY))
        {
            result = new ChartDate(input, formatWeek(input));
        }
        else if (period.equals(PERIOD.MONTHLY))
        {
            result = new ChartDate(input, formatMonth(input));
        }

        return result;
    }

    /**
     * Dispatches to the step that moves input to the end of the preceding day, week or month.
     */
    private DateTime getPreviousPeriod(DateTime input, PERIOD period)
    {
        DateTime result = null;

        if (period.equals(PERIOD.DAILY))
        {
            result = getPreviousDay(input);
        }
        else if (period.equals(PERIOD.WEEKLY))
        {
            result = getPreviousWeek(input);
        }
        else if (period.equals(PERIOD.MONTHLY))
        {
            result = getPreviousMonth(input);
        }

        return result;
    }

    /**
     * The first point is the start moment itself, not a period end, followed by
     * MAX_HISTORY_DATASETS minus one earlier period ends. For DAILY that is now, end of yesterday,
     * and so on back to the end of eleven days ago; reversing puts the oldest first and now last.
     */
    private List<ChartDate> getChartDates(DateTime startDate, PERIOD period)
    {
        List<ChartDate> result = new ArrayList<ChartDate>();
        result.add(getChartDate(startDate, period));

        DateTime previousDate = new DateTime(startDate);
        for (int i = 1; i < MAX_HISTORY_DATASETS; i++)
        {
            previousDate = getPreviousPeriod(previousDate, period);
            result.add(getChartDate(previousDate, period));
        }

        Collections.reverse(result);

        return result;
    }

    /**
     * Pairs the cutoff moment passed to getStatisticsJson with the caption written into that
     * point's JSON.
     */
    class ChartDate
    {
        DateTime date;
        String title;

        ChartDate(DateTime date, String title)
        {
            this.date = date;
            this.title = title;
        }
    }

    /**
     * Sends a 400 through the container's error handling, without a JSON body from this class.
     */
    private void sendBadRequest(HttpServletResponse resp) throws IOException
    {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Writes {"errors":{"field":...,"error":...}} with status 400; field names the gadget input at
     * fault and error is a message key, not display text.
     */
    private void sendGadgetInputError(HttpServletResponse resp, String errorField, String errorKey) throws JSONException, IOException
    {
        JSONObject error = new JSONObject();
        error.put("field", errorField);
        error.put("error", errorKey);

        JSONObject result = new JSONObject();

        result.put("errors", error);
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        ServletHelper.writeJsonBody(resp, result);
    }

    /**
     * Parsed "op=statsForFilter" input; filterId stays null when the parameter is missing or
     * malformed.
     */
    class StatsForFilterData
    {
        Long filterId;
        boolean validate;
    }

    /**
     * Parsed history input; period stays null unless the parameter matches one of the PERIOD
     * codes.
     */
    class HistoryForFilterData
    {
        Long filterId;
        PERIOD period;
        boolean validate;
    }

    /**
     * Parsed single-plan input taken from one "testplan" parameter holding project key and plan
     * id.
     */
    class StatsForPlanData
    {
        Long planId;
        String projectKey;
        boolean validate;
    }

    /**
     * Parsed multi-plan input; planIds is never null after parsing but may be empty.
     */
    class StatsForMultiplePlansData
    {
        ArrayList<Long> planIds;
        String projectKey;
        boolean validate;
    }

    private StatsForFilterData getStatsForFilterData(HttpServletRequest request)
    {
        StatsForFilterData result = new StatsForFilterData();

        String filterString = request.getParameter("filter");
        if (filterString != null)
        {
            try
            {
                // Expects a prefix, a dash and the numeric id: "filter-10010" gives 10010 and
                // "a-5-6" gives 5. "10010" alone raises IndexOutOfBounds and "filter-x" raises
                // NumberFormatException; both leave filterId null.
                String filterId = filterString.split("-")[1];
                result.filterId = Long.parseLong(filterId);
            }
            catch (NumberFormatException | IndexOutOfBoundsException e)
            {
                //ignored
            }
        }

        // validate becomes true whenever the parameter is present, whatever its value, including
        // an empty string.
        String validate = request.getParameter("validate");
        if (validate != null)
        {
            result.validate = true;
        }

        return result;
    }

    private HistoryForFilterData getHistoryForFilterData(HttpServletRequest request)
    {
        HistoryForFilterData result = new HistoryForFilterData();

        String filterString = request.getParameter("filter");
        _loggerHelper.start("getHistoryForFilterData");
        long startTime = System.currentTimeMillis();

        if (filterString != null)
        {
            try
            {
                // Same "prefix-id" parsing as for the stats gadget; a malformed value leaves
                // filterId null, which the handler turns into an error.
                String filterId = filterString.split("-")[1];
                result.filterId = Long.parseLong(filterId);
            }
            catch (NumberFormatException | IndexOutOfBoundsException e)
            {
                //ignored
            }
        }

        String validate = request.getParameter("validate");
        if (validate != null)
        {
            result.validate = true;
        }

        String periodString = request.getParameter("period");
        if (periodString != null)
        {
            for (PERIOD p : PERIOD.values())
            {
                // Matching is exact and case-sensitive, so "D" or "daily" leaves period null.
                if (p.value.equals(periodString))
                {
                    result.period = p;
                }
            }
        }

        _loggerHelper.endWithTime("getHistoryForFilterData", startTime);
        return result;
    }

    private StatsForPlanData getStatsForPlanData(HttpServletRequest request)
    {
        StatsForPlanData result = new StatsForPlanData();

        // Expected as "KEY-id", so "ABC-42" gives projectKey "ABC" and planId 42.
        String projectIdAndPlanId = request.getParameter("testplan");
        if (projectIdAndPlanId == null)
        {
            projectIdAndPlanId = "";
        }
        // A missing parameter becomes "", which splits to one empty element, so projectKey is ""
        // rather than null and the project lookup fails; only an input like "-" splits to an empty
        // array.
        String[] values = projectIdAndPlanId.split("-");

        try
        {
            result.projectKey = values[0];
        }
        catch (IndexOutOfBoundsException e)
        {
            result.projectKey = null;
        }

        String planIdString = null;
        try
        {
            // Any elements after the second are ignored, so "ABC-42-7" still reads plan 42.
            planIdString = values[1];
        }
        catch (IndexOutOfBoundsException e)
        {
            /*ignore*/
        }

        if (planIdString != null)
        {
            try
            {
                // A non-numeric id leaves planId null, which the handler reports as a planId field
                // error.
                result.planId = Long.parseLong(planIdString);
            }
            catch (NumberFormatException e)
            {
                /*ignore*/
            }
        }

        String validate = request.getParameter("validate");
        if (validate != null)
        {
            result.validate = true;
        }

        return result;
    }

    private StatsForMultiplePlansData getStatsForMultiplePlansData(HttpServletRequest request)
    {
        StatsForMultiplePlansData result = new StatsForMultiplePlansData();

        // Expected as "KEY-id-id-…"; "ABC-1-2-x-3" gives projectKey "ABC" and planIds [1, 2, 3],
        // with non-numeric parts skipped.
        String projectKeyAndPlanId = request.getParameter("testplans");
        if (projectKeyAndPlanId == null)
        {
            projectKeyAndPlanId = "";
        }

        String[] values = projectKeyAndPlanId.split("-");

        // The length check covers inputs like "-" whose split yields no elements, leaving
        // projectKey null.
        result.projectKey = values.length > 0 ? values[0] : null;

        result.planIds = new ArrayList<>();
        for (int i = 1; i < values.length; i++)
        {
            try
            {
                result.planIds.add(Long.parseLong(values[i]));
            }
            catch (NumberFormatException e)
            {
                /*ignore*/
            }
        }

        // validate is parsed here but the multi-plan handler never reads it; it always answers
        // field errors as JSON.
        String validate = request.getParameter("validate");
        if (validate != null)
        {
            result.validate = true;
        }

        return result;
    }
}
