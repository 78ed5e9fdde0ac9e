/*
 * Serves a coverage table of linked Jira issues, as JSON for the page and as XML or .xls
 * downloads. The GET and POST entry points check login and license, turn request data into column
 * descriptors and dispatch on the "op" parameter. The table is built one column at a time. The
 * first column takes its issues from project issue types, a saved Jira filter or JQL. Each later
 * column takes the issues linked to the previous column's issues, narrowed by link type, direction
 * and issue type, or by its own filter. The list that internalHandleAddType returns for one column
 * is the input of the next, so columns must be computed in order, and every issue carries the key
 * paths from the first column that reached it.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.model.objects.SearchRequestResult;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueField;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueFields;
import com.landetra.testmanagement.model.objects.export.CoverageExecutionData;
import com.landetra.testmanagement.model.objects.export.CoverageExportData;
import com.landetra.testmanagement.model.objects.export.ExecutionHeaderInfo;
import com.landetra.testmanagement.model.objects.export.HeaderInfo;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.CoverageFilterService;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.FieldValueRetrievalService;
import com.landetra.testmanagement.model.service.IssueTraceService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.pickers.PickerFilterCoverageHandler;
import com.landetra.testmanagement.util.CompatibilityAdapterImpl;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FieldRetrievalHelper;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class CoverageDataServlet extends HttpServlet {
    private static final long serialVersionUID = 8L;

    /**
     * Carries no data. Handlers throw it only to jump into their catch block, which logs it and
     * answers with a bad request.
     */
    private class BadData extends Exception {

        private static final long serialVersionUID = 9L;
    }

    /**
     * Parsed form of an addtype or export request. prjId and fromColumn come from the "prj" and
     * "fromColumn" keys. filterId and isPublic are filled only by the addtype parser. fields stays
     * null when the request lists no extra fields. isLegacy is true when no column carried a
     * showExecutions key.
     */
    private class RequestDataAddType {
        ArrayList<RequestDataAddTypeColumn> columnTypes;
        long prjId;
        long fromColumn;
        long filterId;
        ArrayList<String> fields;
        boolean isPublic;
        boolean isLegacy;
    }

    /**
     * One requested column. linkTypes and directions both come from comma lists, and
     * internalHandleAddType reads directions by position in its own matched link-type list. A
     * currentIssueTypes list starting with "0" means every issue type. A currentProjects list of
     * just -1 means executions from any project. executionCount is clamped to 1..5 when parsed.
     */
    private class RequestDataAddTypeColumn {
        String label;
        List<String> currentIssueTypes;
        ArrayList<Long> linkTypes;
        ArrayList<Long> currentProjects;
        ArrayList<String> directions;
        String jiraFilterId;
        String jiraJql;
        boolean showExecutions;
        int executionCount;
    }

    private class RequestDataFilterAddFields {
        int filterId;
        boolean isPublic;
    }

    /**
     * An issue grouped under one parent path, together with the link names that join it to that
     * parent, as shown in the column.
     */
    private class IssueExtended {
        final Issue issue;
        final ArrayList<String> linkTypeNames;

        /**
         * Copies the names into a fresh JSON array in their stored order. The list may be empty
         * for first-column issues, which have no parent.
         */
        JSONArray getLinkTypeNamesJSON() {
            JSONArray jsonArray = new JSONArray();
            for (String linkTypeName : linkTypeNames) {
                jsonArray.put(linkTypeName);
            }
            return jsonArray;
        }

        IssueExtended(Issue issue, ArrayList<String> linkTypeNames) {
            this.issue = issue;
            this.linkTypeNames = linkTypeNames;
        }
    }

    /**
     * One issue placed in a column. It carries its trace root, the paths that reached it, and the
     * execution settings of the column that created it.
     */
    public class IssueForColumn {
        public IssueTraceRoot traceRoot;
        /**
         * Each entry is the chain of issue keys from a first-column issue down to this issue's
         * parent. First-column issues hold one empty array. An issue reached from several parents
         * holds one path per parent path.
         */
        public final ArrayList<String[]> paths;

        public boolean appendExecutions;
        public int executionCount;

        public IssueForColumn(IssueTraceRoot root) {
            traceRoot = root;
            paths = new ArrayList<>();
        }

        public void setTraceRoot(IssueTraceRoot traces) {
            traceRoot = traces;
        }
    }

    private final TemplateRenderer _engine;
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final IssueTraceService _issueTraceService;
    private final CoverageFilterService _coverageFilterService;
    private final FilterHelper _filterHelper;

    private final ProjectManager _projectManager;
    private final UrlHelper _urlHelper;
    private final IssueTypeManager _issueTypeManager;
    private final IssueLinkTypeManager _linkTypeManager;
    private final PermissionAccessService _permissionAccess;
    private final LoggerHelper loggerHelper;
    private final ResultService _resultService;
    private final FieldManager _fieldManager;
    private final ExportService _exportService;
    private final SearchService _searchService;
    private final FieldValueRetrievalService _fieldValueRetrievalService;
    private final BlackListFieldService _blackListFieldService;
    private final I18nHelper _i18nHelper;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final ProjectTreeService _projectTreeService;
    private final JqlQueryParser _jqlParser;

    /**
     * Keeps the injected Jira and plugin services. Every request shares this instance, so the
     * servlet keeps no per-request state in fields.
     */
    public CoverageDataServlet(
            TemplateRenderer engine, UserManager jiraUserManager,
            com.atlassian.sal.api.user.UserManager userManager, LoginUriProvider loginUriProvider,
            IssueTraceService issueTraceService, CoverageFilterService coverageFilterService,
            FilterHelper filterHelper, ProjectManager projectManager, UrlHelper urlHelper, IssueTypeManager issueTypeManager,
             IssueLinkTypeManager linkTypeManager, PermissionAccessService permissionAccess,
             ResultService resultService,
             FieldManager fieldManager,
             ExportService exportService,
             SearchService searchService,
             FieldValueRetrievalService fieldValueRetrievalService,
             BlackListFieldService blackListFieldService,
             I18nHelper i18nHelper,
             ProjectTreeOperationService projectTreeOperationService,
             ProjectTreeService projectTreeService,
             JqlQueryParser jqlParser
    )
    {
        this._engine = engine;
        this._jiraUserManager = jiraUserManager;
        this._userManager = userManager;
        this._loginUriProvider = loginUriProvider;
        this._issueTraceService = issueTraceService;
        this._coverageFilterService = coverageFilterService;
        this._filterHelper = filterHelper;

        this._projectManager = projectManager;
        this._urlHelper = urlHelper;
        this._issueTypeManager = issueTypeManager;
        this._linkTypeManager = linkTypeManager;
        this._permissionAccess = permissionAccess;
        this._fieldValueRetrievalService = fieldValueRetrievalService;
        this._blackListFieldService = blackListFieldService;
        this._i18nHelper = i18nHelper;
        // Created here rather than injected, so every log call from this servlet is tagged with
        // this class.
        this.loggerHelper = new LoggerHelper(CoverageDataServlet.class);
        this._resultService = resultService;
        this._fieldManager = fieldManager;
        this._exportService = exportService;
        this._searchService = searchService;
        this._projectTreeOperationService = projectTreeOperationService;
        this._projectTreeService = projectTreeService;
        this._jqlParser = jqlParser;
    }

    /**
     * Handles only op=addtype. The JSON body is parsed first, and any parse failure yields null,
     * which handleAddTraceType turns into a bad request.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        loggerHelper.start("doPost");

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(
                req,
                _loginUriProvider,
                _urlHelper,
                _jiraUserManager,
                _userManager);

        // The license check runs before the login result is acted on. A failed license check ends
        // the request before any not-authorised answer is sent.
        if (!isRespValid(req, resp)) {
            return;
        }

        // POST callers receive a not-authorised status instead of the redirect that doGet sends,
        // since the caller is a script, not a browser page.
        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        String op = req.getParameter("op");


        if (op != null) {
            if (op.equals("addtype")) {
                handleAddTraceType(check, resp, getAddTraceTypeRequestData(req));
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doPost");
    }

    /**
     * Dispatches the read-only operations: the field picker, trace-type lists, XML and .xls
     * export, and the extra-field lists with or without a saved filter's selection. A missing or
     * unknown op yields a bad request.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        loggerHelper.start("doGet");
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(
                req,
                _loginUriProvider,
                _urlHelper,
                _jiraUserManager,
                _userManager);

        if (!isRespValid(req, resp)) {
            return;
        }

        // Unauthenticated GETs are sent to the login location worked out by ServletHelper.
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        String op = req.getParameter("op");


        if (op != null) {
            if (op.equals("filter")) {
                String term = req.getParameter("term");
                String key = req.getParameter("key");
                String page = req.getParameter("page");

                // The picker gets the raw term, page and key parameters unchecked, and writes its
                // own response.
                PickerFilterCoverageHandler handler = new PickerFilterCoverageHandler();
                handler.handleFields(check, resp, term, page, key);
            }  else if (op.compareTo("tracetypes") == 0) {
                handleTraceTypes(check, resp, req.getParameter("prj"));
            }  else if (op.equals("exportxml")) {
                // Both export forms read the same "data" parameter. They differ only in the
                // transformer that handleExport builds.
                handleExport(check, resp, EnumConstants.ExportOption.XML, getExportRequestData(req));
            }  else if (op.equals("exportexcel")) {
                handleExport(check, resp, EnumConstants.ExportOption.EXCEL, getExportRequestData(req));
            } else if (op.equals("coveragefields")) {
                handleCoverageFields(check, resp, getFilterAddFieldsRequestData(req));
            } else if (op.equals("coveragefieldsdef")) {
                handleCoverageFields(check, resp);
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doGet");
    }

    /**
     * Returns the choices for a column editor: every issue type and every link direction, each
     * list led by an "<any>" entry. A missing or non-numeric prj, an unknown or inactive project,
     * or no coverage read access ends in a bad request, because Long.parseLong failures are caught
     * too.
     */
    private void handleTraceTypes(ServletHelper.CheckResult check, HttpServletResponse resp, String prjParameter) throws IOException {
        loggerHelper.start("handleTraceTypes");
        loggerHelper.param(check, resp, prjParameter);
        try {
            if (prjParameter == null) {
                throw new BadData();
            }

            long prjId = Long.parseLong(prjParameter);
            Project prj = this._projectManager.getProjectObj(prjId);

            if (prj == null) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
                throw new BadData();
            }

            JSONObject jsonTop = new JSONObject();

            JSONArray jsonTypes = new JSONArray();

            JSONArray jsonTraces = new JSONArray();

            // The id 0 marks "all issue types". buildResult keeps it as the string "0", and
            // internalHandleAddType checks for that value in the first position.
            JSONObject json = new JSONObject();
            json.put("id", 0).put("name", "<any>");

            jsonTypes.put(json);

            for (IssueType t : this._issueTypeManager.getIssueTypes()) {
                jsonTypes.put(createJsonFor(t));
            }

            JSONObject jsonAllTraceTypes = new JSONObject();

            // The id -1 marks "all link types". internalHandleAddType sets useAll when the
            // column's linkTypes contain it.
            jsonAllTraceTypes.put("id", NumberUtils.LONG_MINUS_ONE).put("name", "<any>").put("direction", "in-out");

            jsonTraces.put(jsonAllTraceTypes);

            setIssueLinkTypeTraces(jsonTraces);

            jsonTop.put("types", jsonTypes).put("traces", jsonTraces);

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex) {
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleTraceTypes");
        }
    }

    /**
     * Computes every column in order, because each column needs the previous column's issues, but
     * only answers with columns whose index is at least fromColumn. For example, with three
     * columns and fromColumn 1, column 0 is still computed but only columns 1 and 2 are sent.
     */
    private void handleAddTraceType(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddType data) throws IOException {
        loggerHelper.start("handleAddTraceType");
        loggerHelper.param(check, resp, data);
        try {
            // Null means the body could not be parsed, whether the JSON was malformed or a
            // required key was missing.
            if (data == null) {
                throw new BadData();
            }

            Project prj = this._projectManager.getProjectObj(data.prjId);

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
                throw new BadData();
            }
            JSONObject jsonTop = new JSONObject();

            JSONArray jsonColumns = new JSONArray();


            ArrayList<IssueForColumn> issuesForColumn = null;

            long col = 0;
            JSONArray executions = null;

            // issuesForColumn starts as null, so the first pass is treated as the first column.
            // After that it holds the previous column's filtered issues.
            for (RequestDataAddTypeColumn colAdd : data.columnTypes) {
                JSONObject jsonCol = new JSONObject();

                HeaderInfo headerInfo = new HeaderInfo();
                HashMap<String, String> statusRendered = new HashMap<>();
                // Legacy requests gather executions only for the last column, into a shared array
                // sent as "executions" at the top level. Otherwise that key stays null and
                // executions go inside each column.
                if (data.isLegacy && col == data.columnTypes.size() - 1) {
                    executions = new JSONArray();
                }

                // Each column gets its own copy of the requested fields. An empty list still
                // switches on the additionalFields output, unlike the null passed by export.
                ArrayList<String> fields = data.fields != null ? new ArrayList<>(data.fields) : new ArrayList<>();
                issuesForColumn = this.internalHandleAddType(check, colAdd, data.prjId, fields, issuesForColumn, jsonCol, headerInfo, statusRendered, executions,null,null);

                if (col >= data.fromColumn) {
                    jsonColumns.put(jsonCol);
                }
                col += 1;
            }

            // fromColumn is echoed back so the client knows where to splice the returned columns.
            jsonTop.put("columns", jsonColumns).put("fromColumn",data.fromColumn).put("executions",executions);
            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex) {
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleAddTraceType");
        }
    }

    /**
     * Lists every field that can be added to coverage, marking those stored in the chosen public
     * or personal filter. Personal filters are looked up by the current user's key, so another
     * user's filter id does not resolve. A lookup failure goes to the catch block and yields a bad
     * request.
     */
    private void handleCoverageFields(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataFilterAddFields data) throws IOException {
        loggerHelper.start("handleCoverageFields");
        loggerHelper.param(check, resp, data);

        try {
            if (data == null) {
                throw new BadData();
            }

            List<Field> textFields = FieldRetrievalHelper.getCoverageFilterFields(_fieldManager);

            String fields = null;

            if (data.isPublic) {
                CoveragePublicFilter filter = this._coverageFilterService.getPublicFilter(data.filterId);
                fields = filter.getAddedFields();
            } else {
                CoveragePersonalFilter filter = this._coverageFilterService.getPersonalFilter(data.filterId, check.appUser.getKey());
                fields = filter.getAddedFields();
            }

            List<String> selectedFields = new ArrayList<>();
            // The stored value is a JSON array of field names. A null or empty value leaves no
            // field selected.
            if (fields != null && !fields.isEmpty()) {
                selectedFields = jsonFieldsToList(new JSONArray(fields));
            }

            JSONObject jsonTop = new JSONObject();
            jsonTop.put("results", createJsonForFields(textFields, selectedFields));

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception e) {
            loggerHelper.error(e);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleCoverageFields");
        }
    }

    /**
     * Same list as the filter-based overload, with nothing selected. It serves new filters.
     */
    private void handleCoverageFields(ServletHelper.CheckResult check, HttpServletResponse resp) throws IOException {
        loggerHelper.start("handleCoverageFields");
        loggerHelper.param(check, resp);

        try {

            List<Field> textFields = FieldRetrievalHelper.getCoverageFilterFields(_fieldManager);

            JSONObject jsonTop = new JSONObject();
            jsonTop.put("results", createJsonForFields(textFields, new ArrayList<>()));

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception e) {
            loggerHelper.error(e);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleCoverageFields");
        }
    }

    /**
     * Wraps each root in an IssueForColumn with one empty path, making it the start of every later
     * path. It returns null when an exception occurs.
     */
    private ArrayList<IssueForColumn> createIssueForColumnsFrom(List<IssueTraceRoot> traces) {
        loggerHelper.start("createIssueForColumnsFrom");
        loggerHelper.param(traces);
        try {
            ArrayList<IssueForColumn> result = new ArrayList<>();
            for (IssueTraceRoot t : traces) {
                IssueForColumn col = new IssueForColumn(t);
                result.add(col);
                col.paths.add(new String[]{});
            }

            return result;
        } catch (Exception ex) {
            loggerHelper.error(ex);
            return null;
        } finally {
            loggerHelper.end("createIssueForColumnsFrom");
        }
    }

    /**
     * Builds one column. It writes the column's JSON into jsonTop, fills headerInfo, and returns
     * the issues kept for this column, in first-reached order, for use as the next call's
     * issuesForColumn. statusRendered caches status HTML for one column. executionsJson,
     * executionDatas and additionalFieldsByIssueKey are optional collectors, and null skips each
     * one. Any failure, BadData included, is rethrown as IllegalStateException, so the caller's
     * catch turns it into a bad request.
     */
    private ArrayList<IssueForColumn> internalHandleAddType(ServletHelper.CheckResult check, RequestDataAddTypeColumn data, long prjId, ArrayList<String> fields, ArrayList<IssueForColumn> issuesForColumn, JSONObject jsonTop, HeaderInfo headerInfo, HashMap<String,String> statusRendered, JSONArray executionsJson, ArrayList<CoverageExecutionData> executionDatas, Map<String, CoverageAdditionalIssueFields> additionalFieldsByIssueKey) {
        loggerHelper.start("internalHandleAddType");
        loggerHelper.param(check, data, prjId, issuesForColumn, jsonTop);
        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = this._projectManager.getProjectObj(prjId);

            if (prj == null) {
                throw new BadData();
            }


            ArrayList<IssueType> issueTypes = new ArrayList<>();
            boolean filterUsed = false;
            String jiraFilterId = data.jiraFilterId;
            String jiraJql = data.jiraJql;
            SearchRequestResult searchRequestResult = null;
            SearchService.ParseResult parseResult = null;
            ArrayList<Issue> issueList = new ArrayList<>();
            // A saved filter id wins over JQL when both are set. The text "null" is treated as
            // absent, since clients may send it in place of a real null.
            if (jiraFilterId != null && !jiraFilterId.isEmpty() && !jiraFilterId.equals("null")) {
                filterUsed = true;
                searchRequestResult = _filterHelper.getIssuesAndTypesForFilters(check.appUser, jiraFilterId);
                issueList = searchRequestResult.issueList;
                issueTypes = searchRequestResult.issueTypes;
                jsonTop.put("jiraFilter", createJsonForJiraFilter(searchRequestResult.searchRequest.getId(), searchRequestResult.searchRequest.getName()));
            } else if (jiraJql != null && !jiraJql.isEmpty() && !jiraJql.equals("null")) {
                // An invalid or failing JQL still marks filterUsed. The error is only logged, so
                // the column then keeps no issues, because later checks need membership in the
                // empty issueList.
                jsonTop.put("jiraJql", jiraJql);
                filterUsed = true;
                try {
                    parseResult = this._searchService.parseQuery(check.appUser, jiraJql);
                    if (parseResult.isValid()) {
                        SearchResults results = this._searchService.search(check.appUser, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                        issueList = new ArrayList<>(CompatibilityAdapterImpl.getInstance().getResults(results));

                        // Collects each distinct issue type of the search results, so the column
                        // header can list them.
                        for (Issue issue : issueList) {
                            if (!issueTypes.contains(issue.getIssueTypeObject())) {
                                issueTypes.add(issue.getIssueTypeObject());
                            }
                        }
                    }
                } catch (Exception ex) {
                    loggerHelper.error(ex);
                }
            }

            // A first entry of "0" adds every issue type. Otherwise each configured type whose id
            // equals one of the requested ids is added. With a filter these are added on top of
            // the filter's own types, so a type can appear twice.
            if (data.currentIssueTypes.get(0).equals("0")) {
                issueTypes.addAll(this._issueTypeManager.getIssueTypes());
                jsonTop.put("allIssueTypes", true);
            } else {
                jsonTop.put("allIssueTypes", false);
                for (IssueType t : this._issueTypeManager.getIssueTypes()) {
                    String id = t.getId();

                    for (String typeId : data.currentIssueTypes) {
                        if (id.compareTo(typeId) == 0) {
                            issueTypes.add(t);
                        }
                    }
                }
            }

            ArrayList<IssueLinkType> linkTypes = new ArrayList<>();

            // useAll is set when -1 appears anywhere in the list, not only first.
            boolean useAll = data.linkTypes.contains(NumberUtils.LONG_MINUS_ONE);
            boolean hasEpicLinkType = false;

            jsonTop.put("allLinkTypes", useAll);

            // addLinkTypes adds a type once for each time its id occurs in the request. A type
            // asked for twice, for example once "in" and once "out", appears twice in linkTypes.
            // The direction lookup below relies on that.
            for (IssueLinkType issueLinkType : _linkTypeManager.getIssueLinkTypes()) {
                if ("Epic-Story Link".equals(issueLinkType.getName())) {
                    hasEpicLinkType = true;
                }
                addLinkTypes(useAll, linkTypes, issueLinkType, data.linkTypes);
            }

            // If no type named "Epic-Story Link" came back from the listing, it is looked up by
            // name. That way it can still be selected, and the epic clauses are added to
            // linked-issue JQL.
            if (!hasEpicLinkType) {
                IssueLinkType epicIssueLinkType = getEpicIssueLinkType();
                if (null != epicIssueLinkType) {
                    addLinkTypes(useAll, linkTypes, epicIssueLinkType, data.linkTypes);
                    hasEpicLinkType = true;
                }
            }

            //Retrieve all linked issues for this issue
            LinkedHashMap<Long, IssueForColumn> mapIssues = new LinkedHashMap<>();
            // Later columns: for every issue kept in the previous column, gather its linked issues
            // and decide which ones belong here.
            if (issuesForColumn != null) {
                for (IssueForColumn issueCol : issuesForColumn) {
                    // Check if Jira filter or JQL filter is set
                    if (filterUsed) {
                            // Retrieve JQL query for the filter or JQL
                            loggerHelper.debug("Source: Filter / JQL");
                            // The linked-issue query is built on the column's own filter or JQL,
                            // so only linked issues that also match that query are found. When the
                            // filter branch ran, its saved query is used, even if JQL was also
                            // given.
                            String query = "";
                            if (null != searchRequestResult) {
                                query = searchRequestResult.searchRequest.getQuery().getQueryString();
                            } else if (null != parseResult) {
                                query = parseResult.getQuery().getQueryString();
                            }
                            loggerHelper.debug("JQL Source: " + query);
                            // processQueryForLinkedIssues returns an empty string when the source
                            // query cannot be parsed.
                            query = processQueryForLinkedIssues(query, issueCol.traceRoot.getIssue().getKey(), hasEpicLinkType);
                            loggerHelper.debug("JQL after processing for linked issues: " + query);

                        // The result is not checked for validity before the search runs, so a
                        // failing parse or search ends the whole column through the outer catch.
                        SearchService.ParseResult columnQuery = this._searchService.parseQuery(check.appUser, query);

                        SearchResults linkedIssueResults = _searchService.search(check.appUser, columnQuery.getQuery(), PagerFilter.getUnlimitedFilter());
                        List<Issue> linkIssueList = new ArrayList<>(CompatibilityAdapterImpl.getInstance().getResults(linkedIssueResults));
                        // Pre-seeding the map with search hits in result order makes the traces
                        // follow the filter's ordering. Only hits that are also among the issue's
                        // own traces get a trace object.
                        LinkedHashMap<Long, IssueTrace> arrangedLinks = new LinkedHashMap<>();
                        for (Issue issue : linkIssueList) {
                            arrangedLinks.put(issue.getId(), null);
                        }

                        IssueTraceRoot issueTraceRoots = _issueTraceService.getTraces(check.appUser, check.appUser.getDirectoryUser(), issueCol.traceRoot.getIssue());
                        for (IssueTrace issueTrace : issueTraceRoots.getTraces()) {
                            if (arrangedLinks.containsKey(issueTrace.getIssue().getId())) {
                                arrangedLinks.put(issueTrace.getIssue().getId(), issueTrace);
                            }
                        }
                        // Replaces the parent's traces with the filter-ordered subset. The loop
                        // below then walks only those.
                        issueCol.traceRoot.set_traces(new ArrayList<>(arrangedLinks.values()));
                    } else {
                        loggerHelper.debug("Source: Issue Types");
                        // With no filter, all of the parent's traces are fetched and checked
                        // against issue type and link settings.
                        issueCol.setTraceRoot(_issueTraceService.getTraces(check.appUser, check.appUser.getDirectoryUser(), issueCol.traceRoot.getIssue()));
                    }
                    for (IssueTrace t : issueCol.traceRoot.getTraces()) {
                        Issue issueInspect = t.getIssue();
                        boolean useForColumn = false;
                        boolean issueTypeMatch = false;
                        String idMatch = issueInspect.getIssueTypeObject().getId();
                        // Issue-type matching applies only without a filter. With a filter,
                        // membership in the filter's issueList is the only test.
                        if (!filterUsed) {
                            for (IssueType tt : issueTypes) {
                                //Check for the issue type only when a filter has not been used to fetch the elements.
                                if (idMatch.equals(tt.getId())) {
                                    issueTypeMatch = true;
                                }
                            }
                        }

                        if (issueTypeMatch || issueList.contains(issueInspect)) {
                            ArrayList<String> direction = new ArrayList<>();
                            // The same link type can sit at two positions, so firstIdx and lastIdx
                            // pick up to two directions from data.directions at those positions.
                            // If the type is absent, both are -1.
                            int firstIdx = linkTypes.indexOf(t.getLinkType());
                            int lastIdx = linkTypes.lastIndexOf(t.getLinkType());

                            boolean linkTypeMatch = firstIdx >= 0;
                            // With "all link types" every link counts in both directions.
                            // Otherwise a trace qualifies only if its link type was selected and
                            // its own inbound or outbound flag matches a chosen direction. For
                            // example, a type chosen only as "in" rejects a trace that is outbound
                            // only.
                            if (useAll) {
                                direction.add("in-out");
                            } else {
                                if (linkTypeMatch) {
                                    direction.add(data.directions.get(firstIdx));
                                }
                                if (firstIdx != lastIdx) {
                                    direction.add(data.directions.get(lastIdx));
                                }
                            }

                            if (linkTypeMatch && ((direction.contains("in") && t.getInbound()) || (direction.contains("out") && t.getOutbound()) || direction.contains("in-out")
                            )) {
                                useForColumn = true;
                            }
                        }


                        if (useForColumn) {
                            long id = issueInspect.getId();
                            IssueForColumn columnForInspect;
                            // Keying on issue id merges an issue reached from several parents into
                            // one entry that collects all their paths.
                            if (mapIssues.containsKey(id)) {
                                columnForInspect = mapIssues.get(id);
                            } else {
                                // This call passes check.user where the filter branch above passes
                                // check.appUser.getDirectoryUser(). Both come from the same check
                                // result.
                                IssueTraceRoot root = _issueTraceService.getTraces(check.appUser, check.user, issueInspect);

                                columnForInspect = new IssueForColumn(root);
                                columnForInspect.appendExecutions = data.showExecutions;
                                columnForInspect.executionCount = data.executionCount;
                                mapIssues.put(id, columnForInspect);
                            }

                            // Each parent path is extended by the parent's key. For example, if
                            // parent A-1 holds the empty path, its child gets ["A-1"]. A
                            // grandchild reached through B-2 then gets ["A-1","B-2"].
                            for (String[] rootPath : issueCol.paths) {

                                int lenRoot = rootPath.length;

                                String[] columnPath = Arrays.copyOf(rootPath, lenRoot + 1);
                                columnPath[lenRoot] = issueCol.traceRoot.getIssue().getKey();

                                columnForInspect.paths.add(columnPath);
                            }
                        }
                    }
                }
            } else {
                // First column: without a filter the roots come from a project JQL built from the
                // chosen issue types. With a filter the roots are the filter's issues, and no
                // traces are fetched for them.
                List<IssueTraceRoot> traces = new ArrayList<>();
                if (!filterUsed) {
                    traces = _issueTraceService.getTraces(check.appUser, check.user, _issueTraceService.getJqlForTrace(prj, issueTypes));
                } else {
                    for (Issue issue : issueList) {
                        traces.add(new IssueTraceRoot(issue));
                    }
                }
                // Each root is given the column's execution settings and keyed by id in first-seen
                // order.
                ArrayList<IssueForColumn> baseIssuesForColumn = createIssueForColumnsFrom(traces);
                for (IssueForColumn columnIssue : baseIssuesForColumn) {
                    columnIssue.appendExecutions = data.showExecutions;
                    columnIssue.executionCount = data.executionCount;
                    mapIssues.put(columnIssue.traceRoot.getIssue().getId(), columnIssue);
                }
            }


            JSONArray jsonIssues = new JSONArray();

            JSONArray jsonExecutions = new JSONArray();

            JSONArray jsonIssueTypes = new JSONArray();

            //Mapping of full hierarchy, to issues
            ArrayList<IssueForColumn> values = new ArrayList<>(mapIssues.values());
            // filteredValues keeps each surviving issue once, in map order, and becomes the next
            // column's input.
            ArrayList<IssueForColumn> filteredValues = new ArrayList<>();
            // Groups issues by parent path so the client can place them beside the right parent
            // row. The key is the path's keys joined with no separator, so ["A-1","B-2"] becomes
            // "A-1B-2" and a first-column issue becomes "".
            HashMap<String, ArrayList<IssueExtended>> issuesForColumnNew = new HashMap<>();

            for (IssueForColumn issueCol : values) {
                JSONArray jsonPaths = new JSONArray();

                for (String[] path : issueCol.paths) {
                    JSONArray json = new JSONArray();

                    String pathString = "";

                    for (String p : path) {
                        json.put(p);
                        pathString += p;
                    }

                    jsonPaths.put(json);

                    ArrayList<IssueExtended> issuesExtendedToAppend;
                    // The list is fetched or created per path. The same issue is never added twice
                    // under one path.
                    if (!issuesForColumnNew.containsKey(pathString)) {
                        issuesExtendedToAppend = new ArrayList<>();
                    } else {
                        issuesExtendedToAppend = issuesForColumnNew.get(pathString);
                    }
                    IssueExtended issueExtendedExisting = null;
                    boolean filterOut = true;
                    for (IssueExtended issueExtended : issuesExtendedToAppend) {
                        if (issueExtended.issue.equals(issueCol.traceRoot.getIssue())) {
                            issueExtendedExisting = issueExtended;
                        }
                    }
                    // With a filter, issues that the filter did not return are dropped from this
                    // path and from the next column. Their path key may still be stored with an
                    // empty list.
                    if (issueList.contains(issueCol.traceRoot.getIssue())) {
                        filterOut = false;
                    }
                    if (!filterUsed || (filterUsed && !filterOut)) {

                        if (!filteredValues.contains(issueCol)) {
                            filteredValues.add(issueCol);
                        }
                        if (issueExtendedExisting == null) {
                            ArrayList<String> linkTypeNames = new ArrayList<>();

                            // For a path ending in a parent key, the issue's own traces are
                            // searched for that parent. If that trace is inbound, the parent's
                            // outward name is recorded. If it is outbound, the inward name is
                            // recorded, giving the wording from the parent towards this issue.
                            int pathLength = path.length;
                            if (pathLength > 0) {
                                for (IssueTrace issueTrace : issueCol.traceRoot.getTraces()) {
                                    if (issueTrace.getIssue().getKey().equals(path[pathLength - 1])) {
                                        if (issueTrace.getInbound()) {
                                            linkTypeNames.add(issueTrace.getLinkType().getOutward());
                                        }
                                        if (issueTrace.getOutbound()) {
                                            linkTypeNames.add(issueTrace.getLinkType().getInward());
                                        }

                                    }
                                }
                            }

                            issuesExtendedToAppend.add(new IssueExtended(issueCol.traceRoot.getIssue(), linkTypeNames));
                        }
                    }

                    // Keeps out an empty first-column bucket. Any non-empty path key is stored
                    // even when no issue survived.
                    if (!(pathString.isEmpty() && issuesExtendedToAppend.isEmpty())) {
                        issuesForColumnNew.put(pathString, issuesExtendedToAppend);
                    }
                }

            }

            // Execution totals are only counted for columns that show executions. Otherwise the
            // header gets null.
            ExecutionHeaderInfo executionHeaderInfo = data.showExecutions ? new ExecutionHeaderInfo() : null;

            // Iterates a HashMap, so the order of the path groups in "issues" is unspecified.
            for (Map.Entry<String, ArrayList<IssueExtended>> entry : issuesForColumnNew.entrySet()) {
                JSONObject json = new JSONObject();
                JSONObject jsonExecution = new JSONObject();

                JSONArray issuesToAppend = new JSONArray();

                ArrayList<IssueExtended> issueArrayList = entry.getValue();

                for (IssueExtended i : issueArrayList) {

                    JSONObject jsonIssue = new JSONObject();
                    Issue issue = i.issue;

                    // Looked up once per issue. If it is missing or not navigable, no statushtml
                    // is sent.
                    Field statusField = this._fieldManager.getField("status");
                    HashMap<String, Object> issueStatusHashMap = new HashMap<>();

                    String priorityTitle = "";
                    Priority priority = issue.getPriorityObject();
                    if (priority != null) {
                        priorityTitle =  priority.getName();
                    }

                    jsonIssue
                            .put("key", issue.getKey())
                            .put("url", this._urlHelper.createUrlFor(issue))
                            .put("summary", issue.getSummary())
                            .put("priorityicontitle", priorityTitle)
                            .put("iconurl", this._urlHelper.createIconUrlFor(issue))
                            .put("icontitle", issue.getIssueTypeObject().getName())
                            .put("linktypenames", i.getLinkTypeNamesJSON());

                    // Field values are rendered per issue for the extra columns. The export map
                    // gets the rendered values only the first time a key is seen, even if the
                    // issue appears in several columns.
                    if (fields != null) {
                        Map<String, String> allAvailableFieldsWithValues = getAllAvailableFieldsWithValuesForIssue(issue, check.appUser);
                        jsonIssue.put("additionalFields", createJsonFor(fields, allAvailableFieldsWithValues));
                        if(additionalFieldsByIssueKey != null && !additionalFieldsByIssueKey.containsKey(issue.getKey())) {
                            additionalFieldsByIssueKey.put(issue.getKey(), createAdditionalFieldsObjectFor(prj, issue, fields, allAvailableFieldsWithValues));
                        }
                    }

                    if (priority != null) {
                        jsonIssue.put("priorityiconurl", this._urlHelper.createPriorityIconUrlFor(issue));
                    } else {
                        jsonIssue.put("priorityiconurl", "");
                    }
                    // The legacy top-level array and the per-column array are filled the same way,
                    // each with its own call, so legacy last columns compute execution JSON twice.
                    if (executionsJson != null) {
                        JSONObject executionStatus = createJsonForExecution(issue, entry.getKey(), data.executionCount, data.currentProjects);
                        executionsJson.put(executionStatus);
                    }
                    if (data.showExecutions) {
                        jsonExecution = createJsonForExecution(issue, entry.getKey(), data.executionCount, data.currentProjects);
                        jsonExecutions.put(jsonExecution);
                    }
                    // Export only. executionDatas is shared by all columns, so each issue key is
                    // fetched from the result service once. Repeat appearances just add to this
                    // column's header totals, using the first stored record for that key.
                    if(null != executionDatas && data.showExecutions) {
                        boolean executionAlreadyAdded = false;
                        for(CoverageExecutionData executionData : executionDatas) {
                            if(executionData.key.equals(issue.getKey())) {
                                executionAlreadyAdded = true;
                                updateExecutionHeaderInfo(executionHeaderInfo, executionData);
                                break;
                            }
                        }
                        if(!executionAlreadyAdded) {
                            List<CoverageExecutionData> tempData = new ArrayList<>();
                            List<ResultSummaryTest> results = _resultService.getExecutions(prj, issue);
                            if(results != null && !results.isEmpty()) {
                                for(ResultSummaryTest testResult : results) {
                                    CoverageExecutionData executionData = new CoverageExecutionData();
                                    executionData.key = issue.getKey();
                                    EnumConstants.TestState testState = this._resultService.mapToTestState(testResult.getState());
                                    // A record gets a passed date or a failed date from its finish
                                    // time. A failed run without a finish time falls back to its
                                    // summary's start time. Other states leave both dates null,
                                    // which counts as not executed.
                                    if(EnumConstants.TestState.PASSED.equals(testState)) {
                                        executionData.passed = testResult.getFinished();
                                    } else if(EnumConstants.TestState.FAILED.equals(testState)) {
                                        if (testResult.getFinished() == null) {
                                            ResultSummary resultSummary = this._resultService.getSummary(prj, testResult.getSummary());
                                            executionData.failed = resultSummary.getStarted();
                                        } else {
                                            executionData.failed = testResult.getFinished();
                                        }
                                    }
                                    tempData.add(executionData);
                                }
                            }
                            else {
                                CoverageExecutionData executionData = new CoverageExecutionData();
                                executionData.key = issue.getKey();
                                tempData.add(executionData);
                            }
                            // Only the first record of the issue updates the header. Several runs
                            // of one test therefore count once, by the state of that first record.
                            updateExecutionHeaderInfo(executionHeaderInfo, tempData.get(0));
                            executionDatas.addAll(tempData);
                        }
                    }

                    if (statusField != null && statusField instanceof NavigableField) {
                        String statusId = issue.getStatusObject().getId();
                        // Status HTML is rendered once per status id per column and reused from
                        // statusRendered for later issues with the same status.
                        String statusHTML = statusRendered.get(issue.getStatusObject().getId());
                        if (statusHTML != null) {
                            jsonIssue.put("statushtml", statusHTML);
                        } else {
                            String columnViewHtml = ((NavigableField) statusField).getColumnViewHtml(null, issueStatusHashMap, issue);

                            statusRendered.put(statusId, columnViewHtml);

                            jsonIssue.put("statushtml", columnViewHtml);
                        }
                    }

                    issuesToAppend.put(jsonIssue);
                }

                json
                        .put("pathid", entry.getKey())
                        .put("issuesToAppend", issuesToAppend);

                jsonIssues.put(json);
            }

            headerInfo.label = data.label;

            JSONArray jsonTraceMeta = new JSONArray();

            // One header name per selected link type. "in" and "in-out" use the inward wording,
            // and anything else uses the outward wording. With useAll every type is shown as
            // "in-out", so every name is inward.
            for (int i = 0; i < linkTypes.size(); i++) {
                IssueLinkType lt = linkTypes.get(i);
                String direction = useAll ? "in-out" : data.directions.get(i);
                String traceName;

                if (direction.compareTo("in") == 0 || direction.compareTo("in-out") == 0) {
                    traceName = lt.getInward();
                } else {
                    traceName = lt.getOutward();
                }

                headerInfo.linkTypes.add(traceName);

                JSONObject jsonTrace = new JSONObject();
                jsonTrace.put("name", traceName);
                jsonTraceMeta.put(jsonTrace);
            }

            // Issue types selected for the column. This list may include filter types and
            // duplicates, as noted above.
            for (IssueType t : issueTypes) {
                jsonIssueTypes.put(createJsonFor(t));
                headerInfo.issueTypes.add(t.getName());
            }


            jsonTop
                    .put("issues", jsonIssues)
                    .put("types", jsonIssueTypes);

            if(data.showExecutions) {
                jsonTop.put("executions", jsonExecutions);
            }

            headerInfo.executionHeaderFollowing = data.showExecutions;
            headerInfo.executionHeaderInfo = executionHeaderInfo;
            if (jsonTraceMeta.length() > 0) {
                jsonTop.put("traceMeta", jsonTraceMeta);
            }

            // Every link direction without the "<any>" entry, so the client can label links in
            // this column.
            jsonTop.put("issueLinks", createJsonForTraceTypes(false));

            // Only issues that passed the filter, or every issue when there is no filter, continue
            // to the next column.
            return filteredValues;

        } catch (Exception ex) {
            loggerHelper.error(ex);
            throw new IllegalStateException(ex);
        } finally {
            loggerHelper.end("internalHandleAddType");
        }
    }

    /**
     * Builds JQL for issues linked to issueKey that also match the source query. For example,
     * source "project = X" and key A-1, without epic links, give roughly issue IN
     * linkedIssues("A-1")  AND ( project = X ). A source ORDER BY is moved to the end so the
     * combined query stays valid. It returns "" when the source JQL cannot be parsed.
     */
    private String processQueryForLinkedIssues(String jql, String issueKey, boolean hasEpicLinkType) {
        loggerHelper.start("processQueryForLinkedIssues");
        loggerHelper.param(jql, issueKey);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("issue IN linkedIssues(\"").append(issueKey).append("\") ");
        try {
            // When an epic link type exists, issueFunction clauses are ORed in for the "has Epic"
            // and "is Epic of" links of the issue.
            if (hasEpicLinkType) {
                stringBuilder
                        .append("OR (issueFunction IN linkedIssuesOf(\"key = ").append(issueKey).append("\", \"has Epic\") ")
                        .append("OR issueFunction IN linkedIssuesOf(\"key = ").append(issueKey).append("\", \"is Epic of\")) ");
            }
        } catch (Exception e) {
            loggerHelper.error(e);
        }
        try {
            Query query = this._jqlParser.parseQuery(jql);
            Clause clause = query.getWhereClause();
            // A source query with no WHERE clause adds no AND. Its ORDER BY, or its whole text, is
            // appended directly.
            if (null != clause) {
                stringBuilder.append(" AND ");
            }
            if (null != query.getOrderByClause() && !query.getOrderByClause().getSearchSorts().isEmpty()) {
                if (null != clause) {
                    // The text before the last "order by", matched without regard to case, is
                    // wrapped in parentheses. The parsed ORDER BY clause is then written after it.
                    stringBuilder.append("( ").append(jql, 0, jql.toLowerCase().lastIndexOf("order by")).append(") ");
                }
                stringBuilder.append(query.getOrderByClause().toString());
            } else {
                stringBuilder.append("( ").append(jql).append(") ");
            }
        } catch (Exception ex) {
            loggerHelper.error(ex);
            return "";
        } finally {
            loggerHelper.end("processQueryForLinkedIssues");
        }
        return stringBuilder.toString();
    }

    /**
     * A failed date outranks a passed date. A record with neither counts as not executed.
     */
    private void updateExecutionHeaderInfo(ExecutionHeaderInfo executionHeaderInfo, CoverageExecutionData executionData) {
        if(executionData.failed != null) {
            executionHeaderInfo.incrementFailedTests();
        } else if(executionData.passed != null) {
            executionHeaderInfo.incrementPassedTests();
        } else {
            executionHeaderInfo.incrementNotExecutedTests();
        }
    }


    /**
     * Runs the same column chain as the JSON view, with shared collectors for executions and extra
     * fields, then builds a DOM through ExportService. The XML download is that DOM as is. The
     * .xls download is that DOM run through a classpath stylesheet. Any failure yields a bad
     * request, unless the body has already begun streaming.
     */
    private void handleExport(ServletHelper.CheckResult check, HttpServletResponse resp,EnumConstants.ExportOption exportOption, RequestDataAddType data) throws IOException {
        loggerHelper.start("handleExport");
        loggerHelper.param(check, resp, data);
        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = this._projectManager.getProjectObj(data.prjId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
                throw new BadData();
            }

            JSONArray jsonColumns = new JSONArray();
            // Every column's kept issues and header are collected for the export, whatever
            // fromColumn says.
            ArrayList<IssueForColumn> issuesForColumn = null;

            long col = 0;

            ArrayList<HeaderInfo> headerInfos = new ArrayList<>();
            ArrayList<CoverageExecutionData> executions = new ArrayList<>();

            Map<String, CoverageAdditionalIssueFields> additionalFieldsByIssueKey = new HashMap<>();

            ArrayList<ArrayList<IssueForColumn>> issueForColumnsList = new ArrayList<>();
            for (RequestDataAddTypeColumn colAdd : data.columnTypes) {
                HeaderInfo headerInfo = new HeaderInfo();
                JSONObject jsonCol = new JSONObject();
                HashMap<String, String> statusRendered =  new HashMap<>();
                // data.fields is passed as it is, so it is null when no fields were requested,
                // which skips the extra-field output. The same list is shared by every column.
                issuesForColumn = this.internalHandleAddType(check, colAdd, data.prjId, data.fields, issuesForColumn, jsonCol,headerInfo,statusRendered,null, executions, additionalFieldsByIssueKey);
                headerInfos.add(headerInfo);
                issueForColumnsList.add(issuesForColumn);

                if (col >= data.fromColumn) {
                    jsonColumns.put(jsonCol);
                }

                col += 1;
            }

            CoverageExportData result = _exportService.createCoverageData(issueForColumnsList, headerInfos, executions, additionalFieldsByIssueKey);
            Document document =  this._exportService.createCoverageXML(result);
            // The JDK's built-in XSLTC factory is asked for by class name, so the stylesheet
            // behaves the same whatever other transformer sits on the classpath.
            TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);

            // Empty strings allow no protocol for external DTDs or stylesheets during
            // transformation.
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            DOMSource source = new DOMSource(document);
            Transformer t;
            if(exportOption.equals(EnumConstants.ExportOption.XML)){
                t = tf.newTransformer();
                resp.setContentType("text/xml; charset=UTF-8");
                resp.setHeader("Content-Disposition", "attachment;filename=" + "coverage.xml");
            } else if(exportOption.equals(EnumConstants.ExportOption.EXCEL)){
                // The stylesheet is compiled inside the try block, so the resource stream can
                // close right after.
                try (InputStream input = this.getClass().getResourceAsStream("/xslt/coverage-export.xsl")) {
                    StreamSource xslStream = new StreamSource(input);
                    t = tf.newTransformer(xslStream);
                }
                resp.setContentType("application/vnd.ms-excel");
                resp.setHeader("Content-Disposition", "attachment;filename=" + "coverage.xls");
            } else {
                ServletHelper.sendBadRequest(resp);
                return;
            }
            // Headers must be set before the writer streams. The transform then writes straight
            // into the response.
            StreamResult output = new StreamResult(resp.getWriter());
            t.transform(source, output);
        } catch (Exception ex) {
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleExport");
        }
    }

    /**
     * Rendered values of every available field of the issue for this user, keyed by field name. It
     * goes through the shared field helper with the blacklist service.
     */
    private Map<String, String> getAllAvailableFieldsWithValuesForIssue(Issue issue, ApplicationUser appUser) {
        return FieldRetrievalHelper.getAvailableFieldsWithValuesRendered(this._fieldManager, issue, appUser, this._fieldValueRetrievalService, this._urlHelper, this._blackListFieldService, null);
    }

    /**
     * Builds one issue's execution cell. executionCount 1 asks the result service for the last
     * passed test. Higher counts take all executions, limited to the chosen projects unless the
     * list starts with -1. Up to executionCount runs are listed. The scan goes on past that limit
     * to find a passed run for lastPassed.
     */
    private JSONObject createJsonForExecution(Issue issue, String pathId, int executionCount, ArrayList<Long> currentProjects) throws JSONException {
        JSONObject result = new JSONObject();
        // -1 as the first entry is the default that setCurrentProjects stores when no projects
        // were sent.
        boolean noFilter = !currentProjects.isEmpty() && currentProjects.get(0) == -1;
        result.put("path", pathId);
        result.put("key", issue.getKey());
        result.put("executionCount", executionCount);
        result.put("singleExecution", executionCount == 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<ResultSummaryTest> testResults = new ArrayList<>();
        if(executionCount > 1 ) {
            List<ResultSummaryTest> executions =  this._resultService.getExecutions(issue);
            if(null != executions) {
                for(ResultSummaryTest resultSummaryTest : executions) {
                    ResultSummary resultSummary =  this._resultService.getResultSummaryByRootId(resultSummaryTest.getSummary());
                    if(null != resultSummary && noFilter) {
                        testResults.add(resultSummaryTest);
                    } else {
                        // Runs whose result summary cannot be found are skipped, even with no
                        // project filter.
                        if(null != resultSummary && currentProjects.contains(resultSummary.getProjectId()) ) {
                            testResults.add(resultSummaryTest);
                        }
                    }
                }
            }
        } else {
            if(noFilter) {
                testResults = _resultService.getLastPassedTest(issue, false);
            } else {
                testResults = _resultService.getLastPassedTest(issue, false, currentProjects);
            }
        }

        // A null from the result service is treated as no executions, giving an empty list and a
        // null lastPassed.
        if(testResults == null) {
            testResults = new ArrayList<>();
        }

        String lastPassed = null;
        JSONArray executionDatas = new JSONArray();
        // Stops at the end of the list, or once lastPassed is known and executionCount entries
        // have been seen. For example, with count 2 and results failed, failed, passed, two
        // entries are listed and the loop reaches the third only to set lastPassed.
        for(int i=0;i<testResults.size() && (lastPassed == null || i<executionCount);i++) {
            ResultSummaryTest testResult = testResults.get(i);
            Project project = this._projectManager.getProjectObj(testResult.getProjectId());
            EnumConstants.TestState testState = this._resultService.mapToTestState(testResult.getState());
            Date finishedDate = testResult.getFinished();
            // Without a finish time on the test, the summary's finish time is used, and failing
            // that its start time.
            if(finishedDate == null) {
                ResultSummary resultSummary = this._resultService.getSummary(project, testResult.getSummary());
                if(null != resultSummary.getFinished()) { finishedDate = resultSummary.getFinished();} else { finishedDate =  resultSummary.getStarted(); }

            }
            String finishedDateText = format.format(finishedDate);
            if(lastPassed == null &&  EnumConstants.TestState.PASSED.equals(testState)) {
                lastPassed = finishedDateText;
            }

            String projectName = "";
            if(null != project) {
                projectName = project.getName();
            }
            // Only the first executionCount runs appear. A state other than passed or failed gets
            // no "passed" key.
            if(i<executionCount) {
                JSONObject testResultJson = new JSONObject();
                testResultJson.put("id", testResult.getID());
                testResultJson.put("projectName", projectName);
                testResultJson.put("date", finishedDateText);
                if(EnumConstants.TestState.PASSED.equals(testState)) {
                    testResultJson.put("passed", true);
                } else if(EnumConstants.TestState.FAILED.equals(testState)) {
                    testResultJson.put("passed", false);
                }
                executionDatas.put(testResultJson);
            }
        }

        result.put("executionDatas", executionDatas);
        result.put("lastPassed", lastPassed);

        return result;
    }

    private JSONObject createJsonFor(IssueType type) throws JSONException {
        JSONObject json = new JSONObject();

        json
                .put("id", type.getId())
                .put("name", type.getName());

        return json;
    }

    private JSONObject createJsonForJiraFilter(Long jiraFilterId, String jiraFilterName) throws JSONException {
        JSONObject json = new JSONObject();

        json
                .put("id", jiraFilterId)
                .put("name", jiraFilterName);

        return json;
    }

    private JSONArray createJsonForFields(List<Field> fields, List<String> profileSelectedFields) throws JSONException {
        JSONArray json = new JSONArray();

        for (Field field : fields) {
            json.put(createJsonFor(field, profileSelectedFields));
        }

        return json;
    }

    /**
     * The field name serves as both id and label, so stored filter selections are compared by
     * name.
     */
    private JSONObject createJsonFor(Field field, List<String> profileSelectedFields) throws JSONException {
        JSONObject json = new JSONObject();

        json
                .put("id", field.getName())
                .put("name", field.getName());

        if (profileSelectedFields != null) {
            json.put("selected", profileSelectedFields.contains(field.getName()));
        } else {
            json.put("selected", false);
        }

        return json;
    }

    /**
     * Export row for one issue. It starts with a "Path" entry from the project tree and then holds
     * one entry per requested field, in request order. Fields with no rendered value show the
     * localised "none" text.
     */
    private CoverageAdditionalIssueFields createAdditionalFieldsObjectFor(Project prj, Issue issue, List<String> fields, Map<String, String> allAvailableFieldsWithValues) {
        CoverageAdditionalIssueFields result = new CoverageAdditionalIssueFields();
        List<CoverageAdditionalIssueField> additionalFields = new ArrayList<>();
        CoverageAdditionalIssueField additionalField = new CoverageAdditionalIssueField();
        additionalField.name = "Path";
        additionalField.value = getPath(prj, issue);
        additionalFields.add(additionalField);
        for (String fieldName : fields) {
            additionalField = new CoverageAdditionalIssueField();
            additionalField.name = fieldName;
            additionalField.value =  allAvailableFieldsWithValues.get(fieldName);
            if(additionalField.value == null) {
                additionalField.value =  _i18nHelper.getText("com.landetra.testmanagement.js.coverage.none");
            }
            additionalFields.add(additionalField);
        }
        result.additionalFields = additionalFields;
        return result;
    }

    /**
     * Builds "ProjectName/Folder/Subfolder" from the tree item that defines the issue. It returns
     * an empty string when the issue is not in the tree.
     */
    private String getPath(Project prj, Issue issue) {
        StringBuilder pathString = new StringBuilder();
        ProjectTreeItem projectTreeItem = this._projectTreeService.getItemByItemId(prj, issue.getId(), ProjectTreeService.TYPE.DEFINITION);
        if (null != projectTreeItem) {
            pathString.append(prj.getName());
            List<ProjectTreeFolder> path = this._projectTreeOperationService.getPathByItem(prj, projectTreeItem);
            for (ProjectTreeFolder folder : path) {
                pathString.append('/');
                pathString.append(folder.getName());
            }
        }
        return pathString.toString();
    }

    /**
     * Labels are the field names with the first letter capitalised, while values are looked up by
     * the raw name. A missing value puts null, which org.json treats as removing the "value" key.
     */
    private JSONArray createJsonFor(List<String> fields, Map<String, String> allAvailableFieldsWithValues) throws JSONException {
        JSONArray json = new JSONArray();

        for (String fieldName : fields) {
            json.put(createJsonFor(StringUtils.capitalize(fieldName), allAvailableFieldsWithValues.get(fieldName)));
        }

        return json;
    }

    private JSONObject createJsonFor(String fieldName, String value) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("fieldName", fieldName);
        json.put("value", value);

        return json;
    }

    /**
     * Reads a flat array of quoted strings by text. It drops the outer brackets, splits on commas
     * and strips one character from each end, so ["a","b"] gives a and b.
     */
    private ArrayList<String> getSelectedList(String json) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        String temp =  json.substring(1,json.length()-1);
        String[] tempArr =  temp.split(",");
        for (int x = 0; x < tempArr.length; x++) {
            String value = tempArr[x];
            list.add(value.substring(1,value.length()-1));
        }
        return list;
    }

    /**
     * Parses the POST body: columns, fromColumn and prj, an optional non-empty fields array,
     * filterId and isPublic. Any missing key or bad value is logged and yields null.
     */
    private RequestDataAddType getAddTraceTypeRequestData(HttpServletRequest req) {
        loggerHelper.start("getAddTraceTypeRequestData");
        loggerHelper.param(req);
        try {
            RequestDataAddType result = new RequestDataAddType();
            result.columnTypes = new ArrayList<>();

            JSONObject obj =  ServletHelper.readJsonBody(req);

            getResultFromColPrjIdFromColumns(result, obj);

            JSONArray fields = obj.has("fields") ? obj.getJSONArray("fields") : null;
            if (fields != null && fields.length() > 0) {
                result.fields = jsonFieldsToList(fields);
            }

            // filterId and isPublic are required here, though only the parsed result carries them
            // and no handler in this servlet reads them.
            result.filterId = obj.getInt("filterId");
            result.isPublic = obj.getBoolean("isPublic");

            return result;

        } catch (Exception ex) {
            loggerHelper.error(ex);
            return null;
        } finally {
            loggerHelper.end("getAddTraceTypeRequestData");
        }
    }

    /**
     * Export requests carry the same JSON in the "data" query parameter, without filterId or
     * isPublic. A missing parameter or bad JSON yields null.
     */
    private RequestDataAddType getExportRequestData(HttpServletRequest req) {
        loggerHelper.start("getExportRequestData");
        loggerHelper.param(req);
        try {
            RequestDataAddType result = new RequestDataAddType();
            result.columnTypes = new ArrayList<>();

            JSONObject obj = new JSONObject(req.getParameter("data"));

            getResultFromColPrjIdFromColumns(result, obj);

            JSONArray fields = obj.has("fields") ? obj.getJSONArray("fields") : null;
            if (fields != null && fields.length() > 0) {
                result.fields = jsonFieldsToList(fields);
            }

            return result;

        } catch (Exception ex) {
            loggerHelper.error(ex);
            return null;
        } finally {
            loggerHelper.end("getExportRequestData");
        }
    }

    /**
     * A non-numeric or missing filterId yields null. Boolean.valueOf gives false for anything
     * other than "true" in any case, including a missing value.
     */
    private RequestDataFilterAddFields getFilterAddFieldsRequestData(HttpServletRequest req) {
        loggerHelper.start("getFilterAddFieldsRequestData");
        loggerHelper.param(req);
        try {

            RequestDataFilterAddFields result = new RequestDataFilterAddFields();
            result.filterId = Integer.valueOf(req.getParameter("filterId"));
            result.isPublic = Boolean.valueOf(req.getParameter("isPublic"));

            return result;
        } catch (Exception e) {
            loggerHelper.error(e);
            return null;
        } finally {
            loggerHelper.end("getFilterAddFieldsRequestData");
        }
    }

    /**
     * Turns each JSON column into a RequestDataAddTypeColumn. Missing directions, linkTypes or
     * currentIssueTypes throw a JSONException, which is logged and rethrown, so the whole request
     * parses to null.
     */
    private void buildResult(RequestDataAddType result, JSONArray array) throws JSONException {
        String methodName = "buildResult";
        loggerHelper.start("buildResult");
        loggerHelper.param(result, array);
        try {
            // isLegacyFilter is true if every JSON object in the for loop does not have a showExecutions attribute
            boolean isLegacyFilter = true;
            for (int i = 0; i < array.length(); i++) {
                JSONObject column = array.getJSONObject(i);
                RequestDataAddTypeColumn requestDataAddTypeColumn = new RequestDataAddTypeColumn();
                requestDataAddTypeColumn.label = column.optString("label");
                requestDataAddTypeColumn.directions = new ArrayList<>(Arrays.asList(column.getString("directions").split("\\,")));
                requestDataAddTypeColumn.linkTypes = new ArrayList<>();
                requestDataAddTypeColumn.currentProjects = new ArrayList<>();
                setLinkTypes(column, requestDataAddTypeColumn);
                requestDataAddTypeColumn.currentIssueTypes = Arrays.asList(column.getString("currentIssueTypes").split("\\,"));
                setJiraFilterIdOrJql(column, requestDataAddTypeColumn);

                // Once any column has the key, the flag stays false for every later column.
                isLegacyFilter = isLegacyFilter && !column.has("showExecutions");
                setShowExecutions(isLegacyFilter, column, requestDataAddTypeColumn, i, array);

                // The count defaults to 1 and is clamped to 1..5. For example, 9 becomes 5, and 0
                // or a negative number becomes 1.
                int executionCount = column.optInt("executionCount", 1);
                executionCount = Math.min(executionCount, 5);
                executionCount = Math.max(executionCount, 1);
                requestDataAddTypeColumn.executionCount = executionCount;
                setCurrentProjects(column, requestDataAddTypeColumn);
                result.columnTypes.add(requestDataAddTypeColumn);
            }
            result.isLegacy = isLegacyFilter;
        } catch (Exception ex) {
            loggerHelper.error(ex);
            throw ex;
        } finally {
            loggerHelper.end("buildResult");
        }
    }

    /**
     * Reads the project ids used to filter executions. Without the key, the single value -1 stands
     * for every project, which createJsonForExecution checks as the first entry.
     */
    private void setCurrentProjects(JSONObject column, RequestDataAddTypeColumn requestDataAddTypeColumn) throws JSONException {
        String methodName = "setCurrentProjects";
        loggerHelper.start(methodName);
        loggerHelper.param(column, requestDataAddTypeColumn);
        if (column.has("currentProjects")) {
            JSONArray projects = column.getJSONArray("currentProjects");
            for (int index = 0; index < projects.length(); index++) {
                long number = projects.getLong(index);
                requestDataAddTypeColumn.currentProjects.add(number);
            }
        } else {
            requestDataAddTypeColumn.currentProjects.add(NumberUtils.LONG_MINUS_ONE);
        }
        loggerHelper.end(methodName);
    }

    /**
     * Only the last column of a request with no showExecutions keys shows executions. Otherwise
     * the column's own flag is used, and it is false when absent.
     */
    private void setShowExecutions(boolean isLegacyFilter, JSONObject column,
                                   RequestDataAddTypeColumn requestDataAddTypeColumn, int index, JSONArray array) {
        String methodName = "setShowExecutions";
        loggerHelper.start(methodName);
        loggerHelper.param(isLegacyFilter, column, requestDataAddTypeColumn, index, array);
        if (isLegacyFilter && index == array.length() - 1) {
            //backward compatibility
            requestDataAddTypeColumn.showExecutions = true;
        } else {
            requestDataAddTypeColumn.showExecutions = column.optBoolean("showExecutions");
        }
        loggerHelper.end(methodName);
    }

    /**
     * A filter id of 0 or an empty value means no filter. A non-numeric value throws and fails the
     * whole request. Both a filter id and JQL may be stored, and internalHandleAddType then uses
     * the filter.
     */
    private void setJiraFilterIdOrJql(JSONObject column, RequestDataAddTypeColumn requestDataAddTypeColumn) throws JSONException {
        String methodName = "setJiraFilterIdOrJql";
        loggerHelper.start(methodName);
        loggerHelper.param(column, requestDataAddTypeColumn);
        if (column.has("jiraFilterId")) {
            String stringFilterId = column.get("jiraFilterId").toString();
            if (StringUtils.isNotEmpty(stringFilterId)) {
                int filterId = Integer.parseInt(column.get("jiraFilterId").toString());
                if (filterId != 0) {
                    requestDataAddTypeColumn.jiraFilterId = Integer.toString(filterId);
                }
            }
        }

        if (column.has("jiraJql")) {
            String jiraJql = column.getString("jiraJql");
            if (StringUtils.isNotEmpty(jiraJql)) {
                requestDataAddTypeColumn.jiraJql = jiraJql;
            }
        }
        loggerHelper.end(methodName);
    }

    /**
     * Parses comma-separated link type ids. An empty string leaves the list empty, so the column
     * matches no links. A non-numeric id fails the whole request.
     */
    private void setLinkTypes(JSONObject column, RequestDataAddTypeColumn requestDataAddTypeColumn) throws JSONException {
        String methodName = "setLinkTypes";
        loggerHelper.start(methodName);
        loggerHelper.param(column, requestDataAddTypeColumn);
        if (StringUtils.isNotEmpty(column.getString("linkTypes"))) {
            for (String linkTypes : column.getString("linkTypes").split("\\,")) {
                requestDataAddTypeColumn.linkTypes.add(Long.parseLong(linkTypes));
            }
        }
        loggerHelper.end(methodName);
    }

    /**
     * Returns false when the license check fails. The caller then returns without writing anything
     * further.
     */
    private boolean isRespValid( HttpServletRequest req, HttpServletResponse resp) throws IOException {
        loggerHelper.param(req,resp);
        boolean valid = true;
        if(!LicenseUtil.checkLicense(this._engine, resp)){
            valid = false;
        }
        return valid;
    }


    /**
     * prj is read as an int and widened into the long project id.
     */
    private void getResultFromColPrjIdFromColumns(RequestDataAddType result, JSONObject obj) throws JSONException {
        JSONArray array = obj.getJSONArray("columns");
        buildResult(result, array);
        result.fromColumn = obj.getInt("fromColumn");
        result.prjId = obj.getInt("prj");
    }

    private ArrayList<String> jsonFieldsToList(JSONArray jsonFields) throws JSONException {
        ArrayList<String> fields = new ArrayList<>();

        for (int i = 0; i < jsonFields.length(); i++) {
            fields.add(jsonFields.getString(i));
        }

        return fields;
    }

    /**
     * Every link direction from setIssueLinkTypeTraces. includeAll adds the leading "<any>" entry
     * with id -1.
     */
    private JSONArray createJsonForTraceTypes(boolean includeAll) throws JSONException {
        JSONArray jsonTop = new JSONArray();

        if (includeAll) {
            JSONObject jsonAll = new JSONObject();
            jsonAll.put("id", NumberUtils.LONG_MINUS_ONE).put("name", "<any>").put("direction", "in-out");
            jsonTop.put(jsonAll);
        }

        setIssueLinkTypeTraces(jsonTop);

        return jsonTop;
    }

    /**
     * Adds one entry for a link type whose inward and outward names are equal, marked "in-out".
     * Otherwise it adds two entries with the same id, for example "is tested by" as "in" and
     * "tests" as "out".
     */
    private void setTraces(IssueLinkType issueLinkType, JSONArray jsonTraces) throws JSONException {
        String inName = issueLinkType.getInward();
        String outName = issueLinkType.getOutward();

        JSONObject jsonIn = new JSONObject();
        JSONObject jsonOut = null;

        jsonIn.put("id", issueLinkType.getId()).put("name", inName);

        if (inName.compareTo(outName) == NumberUtils.INTEGER_ZERO) {
            jsonIn.put("direction", "in-out");
        } else {
            jsonIn.put("direction", "in");
            jsonOut = new JSONObject();
            jsonOut.put("id", issueLinkType.getId()).put("name", issueLinkType.getOutward()).put("direction", "out");
        }

        jsonTraces.put(jsonIn);

        if (null != jsonOut) {
            jsonTraces.put(jsonOut);
        }
    }

    /**
     * Lists the link types from the manager call with argument true. If none is named "Epic-Story
     * Link", that type is looked up by name and appended, if found.
     */
    private void setIssueLinkTypeTraces(JSONArray jsonTraces) throws JSONException {
        boolean hasEpicLinkType = false;
        for (IssueLinkType issueLinkType : _linkTypeManager.getIssueLinkTypes(true)) {
            if ("Epic-Story Link".equals(issueLinkType.getName())) {
                hasEpicLinkType = true;
            }
            setTraces(issueLinkType, jsonTraces);
        }
        if (!hasEpicLinkType) {
            IssueLinkType epicIssueLinkType = getEpicIssueLinkType();
            if (null != epicIssueLinkType) {
                setTraces(epicIssueLinkType, jsonTraces);
            }
        }
    }

    /**
     * With useAll, every type is added once. Otherwise the type is added once per matching id in
     * the request, which keeps its positions in step with how often it was requested.
     */
    private void addLinkTypes(boolean useAll, List<IssueLinkType> linkTypes, IssueLinkType issueLinkType, List<Long> dataLinkTypes) {
        if (useAll) {
            linkTypes.add(issueLinkType);
        } else {
            long id = issueLinkType.getId();
            for (Long lCmp : dataLinkTypes) {
                if (id == lCmp) {
                    linkTypes.add(issueLinkType);
                }
            }
        }
    }

    /**
     * Returns the first link type named "Epic-Story Link", or null if none exists.
     */
    private IssueLinkType getEpicIssueLinkType() {
        IssueLinkType epicIssueLinkType = null;
        Optional<IssueLinkType> issueLinkType = _linkTypeManager.getIssueLinkTypesByName("Epic-Story Link").stream().findFirst();
        if (issueLinkType.isPresent()) {
            epicIssueLinkType = issueLinkType.get();
        }
        return epicIssueLinkType;
    }
}
