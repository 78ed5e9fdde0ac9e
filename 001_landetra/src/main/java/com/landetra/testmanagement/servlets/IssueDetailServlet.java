/*
 * Serves JSON details about one issue for the test-management views. A GET returns either a full
 * issue detail object or, with op=issuetraces, just one page of the issue's traces. Each request
 * is first checked for authentication and license, then parsed into a RequestDataIssueDetail, then
 * checked for project activation and read access before any issue data is loaded. The detail path
 * builds one JSONObject in createDetailJsonFor: sortDisplayItems and sortedListDisplay order the
 * visible fields, and helper builders add traces, epic members, sub-tasks and the parent, sharing
 * the status field and a per-list status map.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceLink;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.FieldValueRetrievalService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.IssueTraceLinkOperationService;
import com.landetra.testmanagement.model.service.IssueTraceService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FieldRetrievalHelper;
import com.landetra.testmanagement.util.JiraAgileHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only injected collaborators and a logger, so all request state lives in locals
 * and in a RequestDataIssueDetail created for each call.
 */
public class IssueDetailServlet extends HttpServlet {
    private static final long serialVersionUID = 4L;

    private final TemplateRenderer _engine;
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final LoggerHelper loggerHelper;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final UrlHelper _urlHelper;
    private final IssueTraceService _issueTraceService;
    private final IssueTraceLinkOperationService _issueTraceLinkOperationService;
    private final RendererManager _rendererManager;
    private final FieldLayoutManager _fieldLayoutManager;
    private final PermissionManager _permissionManager;
    private final FieldManager _fieldManager;
    private final PermissionAccessService _permissionAccess;
    private final ProjectManager _projectManager;
    private final JiraAgileHelper _jiraAgileHelper;
    private final FieldValueRetrievalService _fieldValueRetrievalService;
    private final BlackListFieldService _blackListFieldService;
    private final IssueOperationService _issueOperationService;
    private final WikiRendererHelper _wikiRendererHelper;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    /**
     * Keys of the JSON objects sent to the client; the same constants are reused for the detail,
     * list, parent and trace objects so each object kind uses the same key names.
     */
    private static final String PROJECT = "project";
    private static final String PROJECT_URL = "project_url";
    private static final String ISSUE_KEY = "key";
    private static final String ISSUE_ID = "issueId";
    private static final String ISSUE_URL = "url";
    private static final String ISSUE_COMMENTS_AMOUNT = "commentsAmount";
    private static final String ISSUE_SUMMARY = "summary";
    private static final String ISSUE_SUMMARY_URL = "summary_url";
    private static final String ISSUE_DESCRIPTION = "description";
    private static final String ISSUE_DESCRIPTION_HTML = "description_html";
    private static final String ISSUE_ICON_URL = "icon_url";
    private static final String ISSUE_ISSUE_TYPE = "issueType";
    private static final String ISSUE_STATUS = "status";
    private static final String ISSUE_STATUS_ICON_URL = "statusIconUrl";
    private static final String ISSUE_STATUS_HTML = "statusHTML";
    private static final String ISSUE_PRIORITY = "priority";
    private static final String ISSUE_PRIORITY_ICON_URL = "priorityIconUrl";
    private static final String ISSUE_PATH = "path";
    private static final String ISSUE_FIELDS = "issue_fields";

    /**
     * Stores each collaborator as given; the logger is the only member created here, bound to this
     * class.
     */
    public IssueDetailServlet(TemplateRenderer engine,
                              UserManager jiraUserManager,
                              com.atlassian.sal.api.user.UserManager userManager,
                              LoginUriProvider loginUriProvider,
                              ProjectManager projectManager,
                              UrlHelper urlHelper,
                              IssueTraceService issueTraceService,
                              IssueTraceLinkOperationService issueTraceLinkOperationService,
                              RendererManager rendererManager,
                              FieldLayoutManager fieldLayoutManager,
                              PermissionManager permissionManager,
                              FieldManager fieldManager,
                              ProjectTreeOperationService projectTreeOperationService,
                              PermissionAccessService permissionAccess,
                              JiraAgileHelper jiraAgileHelper,
                              FieldValueRetrievalService fieldValueRetrievalService,
                              BlackListFieldService blackListFieldService,
                              IssueOperationService issueOperationService,
                              WikiRendererHelper wikiRendererHelper,
                              IssueTypeScreenSchemeManager issueTypeScreenSchemeManager) {
        this._engine = engine;
        this._jiraUserManager = jiraUserManager;
        this._userManager = userManager;
        this._loginUriProvider = loginUriProvider;
        this._projectManager = projectManager;
        this._urlHelper = urlHelper;
        this._issueTraceService = issueTraceService;
        this._issueTraceLinkOperationService = issueTraceLinkOperationService;
        this._rendererManager = rendererManager;
        this._fieldLayoutManager = fieldLayoutManager;
        this._permissionManager = permissionManager;
        this._fieldManager = fieldManager;
        this._projectTreeOperationService = projectTreeOperationService;
        this._permissionAccess = permissionAccess;
        this._blackListFieldService = blackListFieldService;
        this.loggerHelper = new LoggerHelper(IssueDetailServlet.class);
        this._jiraAgileHelper = jiraAgileHelper;
        this._fieldValueRetrievalService = fieldValueRetrievalService;
        this._issueOperationService = issueOperationService;
        this._wikiRendererHelper = wikiRendererHelper;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        this.loggerHelper.start("doGet");
        this.loggerHelper.param(req, resp);

        // The access check is computed before the license check, but its redirect is only acted on
        // once checkLicense returns true; when it returns false the method stops without touching
        // the response further.
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req,
                this._loginUriProvider, this._urlHelper, this._jiraUserManager, this._userManager);
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }
        // Only the op value issuetraces is dispatched, and a request without op gets the full
        // detail; both paths parse the same prj, issueKey and page parameters.
        String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("issuetraces")) {
                this.handleIssueTraces(check, resp,
                        this.getOperationIssueDetailRequestData(req));
            }
        } else {
            this.handleIssueDetail(check, resp,
                    this.getOperationIssueDetailRequestData(req));
        }

        this.loggerHelper.end("doGet");
    }

    /**
     * Guards run in order: parsed data present, project found, project activated, user has issue
     * read access. Any failing guard throws BadData so the catch logs it and sends a bad request,
     * and only after all pass is the detail built.
     */
    private void handleIssueDetail(ServletHelper.CheckResult check,
                                   HttpServletResponse resp,
                                   RequestDataIssueDetail data) throws IOException {
        this.loggerHelper.start("handleIssueDetail");
        this.loggerHelper.param(check, resp, data);

        try {
            if (data == null) {
                throw new BadData();
            }
            Project prj = this._projectManager.getProjectObj(data.projectId);
            if (prj == null) {
                throw new BadData();
            }
            if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)) {
                throw new BadData();
            }
            if (!this._permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.ISSUE_READ)) {
                throw new BadData();
            }
            // Description and traces are both requested; createDetailJsonFor passes page 1 to the
            // trace builder, so the detail view always starts on the first page of traces.
            JSONObject json = this.createDetailJsonFor(check, data.issueKey, true, true);
            ServletHelper.writeJsonBody(resp, json);
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        } finally {
            this.loggerHelper.end("handleIssueDetail");
        }
    }

    /**
     * Builds the full detail object for an issue key. Returns null when the issue cannot be
     * loaded, when the user lacks browse permission on it, or when any step throws, since the
     * catch logs and swallows every exception.
     */
    private JSONObject createDetailJsonFor(ServletHelper.CheckResult checkResult,
                                           String issueKey,
                                           boolean withDescription,
                                           boolean showTraces) throws InterruptedException {
        Thread.sleep(100);

        this.loggerHelper.start("createDetailJsonFor");
        this.loggerHelper.param(checkResult, issueKey, withDescription, showTraces);
        try {
            Issue issue = this._issueOperationService.getIssueObject(issueKey, checkResult.appUser);
            // Browse permission is checked on the issue itself, on top of the project-level read
            // access the caller checked, so the key must resolve to an issue this user may see.
            if (issue == null || !this._permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, checkResult.appUser)) {
                return null;
            }

            Project prj = issue.getProjectObject();
            JSONObject json = new JSONObject();
            json.put(PROJECT, prj.getName());
            json.put(PROJECT_URL, this._urlHelper.createUrlFor(prj));
            // Looked up once and reused by every status HTML rendering in this object, its traces
            // and its issue lists.
            Field statusField = this._fieldManager.getField("status");

            HashMap<String, Object> issueStatusHashMap = new HashMap<String, Object>();
            // The rendered values are keyed by field display name; sortDisplayItems removes
            // entries from this map as it places them.
            Map<String, String> allAvailableFieldsWithValues = FieldRetrievalHelper.getAvailableFieldsWithValuesRendered(
                    this._fieldManager, issue, checkResult.appUser, this._fieldValueRetrievalService, _urlHelper, this._blackListFieldService, this._wikiRendererHelper);

            // Fields are placed in display order and then entries with a null or empty value are
            // dropped, so a fixed field the issue has no value for never reaches the client.
            Map<Map<String, String>, String> sortedList = sortDisplayItems(issue, allAvailableFieldsWithValues);
            removeNullOrEmptyFieldsInSortedListOfDisplayItems(sortedList);

            Priority issuePriority = issue.getPriorityObject();

            int commentsAmount = ComponentAccessor.getCommentManager().getComments(issue).size();

            // issue_fields_keys and issue_fields_values come from the same ordered map, so the
            // value at position n belongs to the name/key map at position n.
            json.put(ISSUE_KEY, issue.getKey())
                    .put(ISSUE_ID, issue.getId())
                    .put(ISSUE_ICON_URL, this._urlHelper.createIconUrlFor(issue))
                    .put(ISSUE_ISSUE_TYPE, issue.getIssueTypeObject().getName())
                    .put(ISSUE_URL, this._urlHelper.createUrlFor(issue))
                    .put(ISSUE_FIELDS + "_keys", sortedList.keySet())
                    .put(ISSUE_FIELDS + "_values", sortedList.values())
                    .put(ISSUE_COMMENTS_AMOUNT, commentsAmount)
                    .put(ISSUE_SUMMARY, issue.getSummary())
                    .put(ISSUE_SUMMARY_URL, createIssueHTMLLink(issue.getKey()))
                    .put(ISSUE_STATUS, issue.getStatusObject().getName())
                    .put(ISSUE_STATUS_ICON_URL, this._urlHelper.createStatusIconUrlFor(issue));
            // Status HTML is added only when the status field is a NavigableField; an empty map is
            // passed as the display parameters.
            if (statusField != null && statusField instanceof NavigableField) {
                json.put(ISSUE_STATUS_HTML, ((NavigableField) statusField)
                        .getColumnViewHtml(null, issueStatusHashMap, issue));
            }
            // Priority can be unset on an issue, so both priority keys are omitted in that case.
            if (issuePriority != null) {
                json.put(ISSUE_PRIORITY, issuePriority.getName())
                        .put(ISSUE_PRIORITY_ICON_URL, this._urlHelper.createPriorityIconUrlFor(issue));
            }

            // The path starts with the project name and appends each folder from getPathByItem in
            // order, e.g. project Demo with folders Specs and Login gives Demo/Specs/Login; an
            // item with no folders yields just the project name.
            StringBuilder pathString = new StringBuilder();
            pathString.append(prj.getName());
            List<ProjectTreeFolder> path = this._projectTreeOperationService.getPathByItem(prj, checkResult.appUser, ProjectTreeService.TYPE.DEFINITION, issue.getKey());
            for (ProjectTreeFolder folder : path) {
                pathString.append('/');
                pathString.append(folder.getName());
            }

            json.put(ISSUE_PATH, pathString.toString());

            // Append description in JSON return
            ProjectTreeDataIssue result =
                    withDescription
                            ? this._projectTreeOperationService.getIssueDetailHtml(checkResult.appUser, issue, EnumConstants.DETAILS.NO)
                            : this._projectTreeOperationService.getIssueDetail(checkResult.appUser, issue, EnumConstants.DETAILS.NO);
            // A null detail result, or withDescription set to false, still writes both description
            // keys as empty strings so the client always finds them.
            if (withDescription && result != null) {
                json.put(ISSUE_DESCRIPTION, result.description)
                        .put(ISSUE_DESCRIPTION_HTML, result.description_html);
            } else {
                json.put(ISSUE_DESCRIPTION, "")
                        .put(ISSUE_DESCRIPTION_HTML, "");
            }
            // With no trace links on the first page, addTracesToJson adds nothing, so the trace
            // keys are absent rather than empty.
            if (showTraces) {
                addTracesToJson(json, checkResult, issue, statusField, 1);
            }
            // Epic members are listed without index numbers, while sub-tasks below are numbered
            // from 1.
            if (this._jiraAgileHelper.isIssueEpic(issue)) {
                json.put("isEpic", true);
                json.put("issuesInEpic", this.getJsonForIssueList(checkResult,
                        this._jiraAgileHelper.getIssuesInEpic(issue), statusField, false));
            }
            if (issue.isSubTask()) {
                json.put("isSubTask", true);
                json.put("subTaskParent", this.getJsonForParent(issue.getParentObject()));
            }
            Collection<Issue> subTasks = issue.getSubTaskObjects();
            // The collection is copied into a list because getJsonForIssueList takes a List.
            if (subTasks != null && subTasks.size() > 0) {
                json.put("subTasks", this.getJsonForIssueList(checkResult,
                        new ArrayList<>(subTasks), statusField, true));
            }
            // This runs after the description keys were set and overwrites description_html with
            // the content rendered for the description layout item whenever the layout has that
            // item.
            FieldLayout fieldLayout = this._fieldLayoutManager.getFieldLayout(issue);
            FieldLayoutItem layoutitem = fieldLayout.getFieldLayoutItem("description");

            if (layoutitem != null) {
                json.put("description_html", _rendererManager.getRenderedContent(layoutitem, issue));
            }

            return json;
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
            return null;
        } finally {
            this.loggerHelper.end("createDetailJsonFor");
        }
    }

    /**
     * Returns field entries in display order: first the seven fixed system fields in the listed
     * order, then the remaining fields in view-screen order. Each key is a small map holding the
     * field's display name and its name key, and the LinkedHashMap keeps insertion order. The
     * passed map is modified: every placed field is removed from it, which keeps a field from
     * appearing twice.
     */
    private Map<Map<String, String>, String> sortDisplayItems(Issue issue, Map<String, String> allAvailableFieldsWithValues) {
        Map<Map<String, String>, String> sortedList = new LinkedHashMap<>();

        String[] fieldNames = {"resolution", "versions", "fixVersions",
                "reporter", "assignee", "created", "updated"};
        for (String fldName : fieldNames) {
            Field fld = this._fieldManager.getField(fldName);
            if (fld != null) {
                String fieldName = fld.getName();
                Map<String, String> fieldNameAndKey = new HashMap<String, String>();
                fieldNameAndKey.put("name", fieldName);
                fieldNameAndKey.put("key", fld.getNameKey());
                // If there is no rendered value for a fixed field, get returns null and the entry
                // is still inserted; for example, with no key for the assignee field's name, that
                // entry is put with null and dropped later by
                // removeNullOrEmptyFieldsInSortedListOfDisplayItems.
                sortedList.put(fieldNameAndKey, allAvailableFieldsWithValues.get(fieldName));
                allAvailableFieldsWithValues.remove(fieldName);
            }
        }

        sortedListDisplay(issue, allAvailableFieldsWithValues, sortedList);

        return sortedList;
    }

    /**
     * Appends the remaining fields in the order of the view-issue screen for this project and
     * issue type. Items from all tabs are gathered tab by tab, then each one whose field still has
     * a rendered value is moved from the rendered map into sortedList. Rendered fields not on the
     * view screen are never added, and nothing is appended when the project has no issue type
     * screen scheme.
     */
    private void sortedListDisplay(Issue issue, Map<String, String> allAvailableFieldsWithValues,
                                   Map<Map<String, String>, String> sortedList) {
        IssueTypeScreenScheme prjScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme( issue.getProjectObject());
        if(prjScreenScheme != null) {
            FieldScreenScheme fieldScreenScheme = prjScreenScheme.getEffectiveFieldScreenScheme( issue.getIssueTypeObject());
            FieldScreen fieldScreen =fieldScreenScheme.getFieldScreen( IssueOperations.VIEW_ISSUE_OPERATION) ;
            List<FieldScreenTab> fieldTabs = fieldScreen.getTabs();
            if(fieldTabs != null && !fieldTabs.isEmpty()) {
                List<FieldScreenLayoutItem> fieldScreenLayoutItems = new ArrayList<FieldScreenLayoutItem>();
                for (FieldScreenTab fieldScreenTab : fieldTabs) {
                    // Null tabs are skipped so the remaining tabs are still collected.
                    if( fieldScreenTab == null) continue;
                    fieldScreenLayoutItems.addAll(fieldScreenTab.getFieldScreenLayoutItems() );
                }
                for ( FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenLayoutItems ){
                    if( fieldScreenLayoutItem != null) {
                        Field field = _fieldManager.getField( fieldScreenLayoutItem.getFieldId() );
                        if ( field!= null && allAvailableFieldsWithValues.containsKey(field.getName()) ) {
                            Map<String, String> fieldNameAndKey = new HashMap<String, String>();
                            fieldNameAndKey.put("name", field.getName());
                            fieldNameAndKey.put("key", field.getNameKey());

                            String val = allAvailableFieldsWithValues.get(field.getName());
                            sortedList.put(fieldNameAndKey, val);
                            // Removing the field here means a field listed twice on the screen is
                            // placed only at its first position.
                            allAvailableFieldsWithValues.remove(field.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops entries whose rendered value is null or empty, editing the map in place; removal goes
     * through the entry iterator because removing from the map directly while iterating would
     * throw ConcurrentModificationException.
     */
    private void removeNullOrEmptyFieldsInSortedListOfDisplayItems( Map<Map<String, String>, String> sortedList) {
        loggerHelper.start("removeNullOrEmptyFieldsInSortedListOfDisplayItems");
        loggerHelper.param( sortedList);

        Iterator<Map.Entry<Map<String, String>, String>> itr = sortedList.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry<Map<String, String>, String> curr = itr.next();
            if( curr.getValue() == null || curr.getValue().isEmpty() )
                itr.remove();
        }

        loggerHelper.end("removeNullOrEmptyFieldsInSortedListOfDisplayItems");
    }

    /**
     * Returns only the trace section for one page. It applies the same project guards as the
     * detail path, then loads the issue and checks browse permission itself, turning a missing or
     * hidden issue into BadData and a bad request. The page comes straight from the request and is
     * null when no page parameter is given.
     */
    private void handleIssueTraces(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataIssueDetail data) throws IOException {
        this.loggerHelper.start("handleIssueTraces");
        this.loggerHelper.param(check, resp, data);

        try {
            if (data == null) {
                throw new BadData();
            }
            Project prj = this._projectManager.getProjectObj(data.projectId);
            if (prj == null) {
                throw new BadData();
            }
            if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)) {
                throw new BadData();
            }
            if (!this._permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.ISSUE_READ)) {
                throw new BadData();
            }
            Issue issue = this._issueOperationService.getIssueObject(data.issueKey, check.appUser);
            if (issue == null || !this._permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, check.appUser)) {
                throw new BadData();
            }
            // The object stays empty when the requested page has no trace links.
            JSONObject json = new JSONObject();
            Field statusField = this._fieldManager.getField("status");
            addTracesToJson(json, check, issue, statusField, data.page);
            ServletHelper.writeJsonBody(resp, json);
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        } finally {
            this.loggerHelper.end("handleIssueTraces");
        }
    }

    /**
     * Adds one page of traces to json. Traces are turned into links, the links are cut to the
     * given page by limitLinks, and the type info is derived from both the full and the limited
     * lists. tracesAmount is the size of the full list, so the client can tell how many links
     * exist beyond the page shown. A null json, check, issue or statusField throws
     * InvalidParameterException, which the callers' catch blocks handle.
     */
    private void addTracesToJson(JSONObject json,
                                 ServletHelper.CheckResult check,
                                 Issue issue,
                                 Field statusField,
                                 Integer page) throws JSONException {
        if (json == null) {
            throw new InvalidParameterException("json");
        }
        if (check == null) {
            throw new InvalidParameterException("check");
        }
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }
        if (statusField == null) {
            throw new InvalidParameterException("statusField");
        }

        IssueTraceRoot traces = this._issueTraceService.getTraces(check.appUser, check.user, issue);
        List<IssueTraceLink> traceLinks = this._issueTraceLinkOperationService.createLinksFromTraces(traces);
        List<IssueTraceLink> limitedTraceLinks = this._issueTraceLinkOperationService.limitLinks(traceLinks, page);
        String traceTypeInfo = this._issueTraceLinkOperationService.createTraceTypeInfo(traceLinks, limitedTraceLinks);

        if (limitedTraceLinks.size() > 0) {
            // One status map is shared by all trace rows of this page.
            HashMap<String, Object> statusHashMap = new HashMap<>();
            // Crawl through and build up the representation of the traces
            JSONArray jsonTraces = new JSONArray();
            for (IssueTraceLink traceLink : limitedTraceLinks) {
                jsonTraces.put(this.getJsonObjectForTrace(statusField, statusHashMap,
                        traceLink.getTrace(), traceLink.getLinkName(), traceLink.getLink(), traceLink.getDirection()));
            }
            json.put("traces", jsonTraces);
            json.put("tracesAmount", traceLinks.size());
            json.put("tracesTypeInfo", traceTypeInfo);
        }
    }

    /**
     * Builds a summary row per issue in list order, used for epic members and sub-tasks. When
     * addIndex is set each row gets a 1-based position, so three sub-tasks get index 1, 2 and 3;
     * otherwise the index stays at 1 and is never written.
     */
    private JSONArray getJsonForIssueList(ServletHelper.CheckResult check, List<Issue> issues,
                                          Field statusField, boolean addIndex) throws JSONException {
        if (check == null) {
            throw new InvalidParameterException("check");
        }
        if (issues == null) {
            throw new InvalidParameterException("issues");
        }
        if (statusField == null) {
            throw new InvalidParameterException("statusField");
        }

        // One status map is shared by all rows of this list, as in addTracesToJson.
        HashMap<String, Object> statusHashMap = new HashMap<>();
        int index = 1;
        JSONArray issuesJson = new JSONArray();
        for (Issue issue : issues) {
            JSONObject issueJson = new JSONObject();
            issueJson.put(ISSUE_KEY, issue.getKey())
                    .put(ISSUE_ID, issue.getId())
                    .put(ISSUE_ICON_URL, this._urlHelper.createIconUrlFor(issue))
                    .put(ISSUE_ISSUE_TYPE, issue.getIssueTypeObject().getName())
                    .put("issueTypeDesc", issue.getIssueTypeObject().getDescription())
                    .put(ISSUE_URL, this._urlHelper.createUrlFor(issue))
                    .put(ISSUE_SUMMARY, issue.getSummary())
                    .put(ISSUE_SUMMARY_URL, createIssueHTMLLink(issue.getKey()))
                    .put(ISSUE_STATUS, issue.getStatusObject().getName())
                    .put(ISSUE_STATUS_ICON_URL, this._urlHelper.createStatusIconUrlFor(issue));
            if (addIndex) {
                issueJson.put("index", index);
                index += 1;
            }
            if (statusField instanceof NavigableField) {
                issueJson.put(ISSUE_STATUS_HTML, ((NavigableField) statusField)
                        .getColumnViewHtml(null, statusHashMap, issue));
            }
            ApplicationUser assignee = null;
            // Should just be able to call getAssignee, but if there is a user that isn't existing anymore
            // as assignee, it throws an exception
            try {
                assignee = issue.getAssignee();
            } catch (Exception ex) {
                this.loggerHelper.error(ex);
            }
            // The assignee keys are omitted both for unassigned issues and when the lookup above
            // threw.
            if (assignee != null) {
                issueJson.put("assignee", assignee.getDisplayName())
                        .put("assigneeUrl", this._urlHelper.createUrlFor(assignee));
            }
            issuesJson.put(issueJson);
        }
        return issuesJson;
    }

    /**
     * Writes only key, url and summary; the caller passes the parent object of a sub-task.
     */
    private JSONObject getJsonForParent(Issue issue) throws JSONException {
        JSONObject issueJson = new JSONObject();
        issueJson.put(ISSUE_KEY, issue.getKey())
                .put(ISSUE_URL, this._urlHelper.createUrlFor(issue))
                .put(ISSUE_SUMMARY, issue.getSummary());
        return issueJson;
    }

    /**
     * Builds one trace row from the linked issue plus link data. inbound and outbound are both
     * derived from direction, so for IN only inbound is true and for OUT only outbound is true,
     * and the direction name is sent as well. Description keys are always empty strings for
     * traces, giving the same keys as the detail object without rendering content.
     */
    private JSONObject getJsonObjectForTrace(Field statusField, HashMap<String, Object> statusHashMap,
                                             IssueTrace trace, String linkName, IssueLink issueLink,
                                             IssueTraceService.ISSUELINK_DIRECTION direction) throws JSONException {
        this.loggerHelper.start("getJsonObjectForTrace");
        this.loggerHelper.param(statusField, statusHashMap, trace, linkName, issueLink, direction);
        JSONObject jsonTrace = new JSONObject();
        Issue issueTrace = trace.getIssue();
        Priority issueTracePriority = issueTrace.getPriorityObject();

        jsonTrace.put(ISSUE_KEY, issueTrace.getKey())
                .put(ISSUE_URL, this._urlHelper.createUrlFor(issueTrace))
                .put(ISSUE_SUMMARY, issueTrace.getSummary())
                .put(ISSUE_SUMMARY_URL, createIssueHTMLLink(issueTrace.getKey()))
                .put(ISSUE_ICON_URL, this._urlHelper.createIconUrlFor(issueTrace))
                .put(ISSUE_ISSUE_TYPE, issueTrace.getIssueTypeObject().getName())
                .put("inbound", direction == IssueTraceService.ISSUELINK_DIRECTION.IN)
                .put("outbound", direction == IssueTraceService.ISSUELINK_DIRECTION.OUT)
                .put("direction", direction.toString())
                .put("linkName", linkName)
                .put("linkOthers", trace.hasOtherLinks())
                .put("linkTypeId", trace.getLinkType().getId())
                .put(ISSUE_STATUS, issueTrace.getStatusObject().getName())
                .put(ISSUE_STATUS_ICON_URL, this._urlHelper.createStatusIconUrlFor(issueTrace))
                .put("linkId", issueLink.getId());
        if (statusField != null && statusField instanceof NavigableField) {
            jsonTrace.put(ISSUE_STATUS_HTML, ((NavigableField) statusField)
                    .getColumnViewHtml(null, statusHashMap, issueTrace));
        }
        if (issueTracePriority != null) {
            jsonTrace.put(ISSUE_PRIORITY, issueTracePriority.getName())
                    .put(ISSUE_PRIORITY_ICON_URL, this._urlHelper.createPriorityIconUrlFor(issueTrace));
        }
        jsonTrace.put(ISSUE_DESCRIPTION, "")
                .put(ISSUE_DESCRIPTION_HTML, "");
        this.loggerHelper.end("getJsonObjectForTrace");
        return jsonTrace;
    }

    // create absolute link to issues
    private String createIssueHTMLLink (String issueKey) {
        // Joins the jira.baseurl application property, the literal /browse/ and the key, e.g. key
        // ABC-12 gives the base url followed by /browse/ABC-12.
        return ComponentAccessor.getApplicationProperties().
                getString("jira.baseurl") + "/browse/" + issueKey;
    }

    /**
     * Parsed request parameters: prj and issueKey are required, while page is optional and null
     * when absent.
     */
    private class RequestDataIssueDetail {
        public long projectId;
        public String issueKey;
        public Integer page;
    }

    /**
     * Returns null when prj or issueKey is missing or when prj or page is not an integer; the
     * parse exception is caught, logged and turned into null, which both handlers reject as
     * BadData. prj is parsed with Integer.parseInt and widened to long, so a project id beyond int
     * range also yields null.
     */
    private RequestDataIssueDetail getOperationIssueDetailRequestData(HttpServletRequest req) {
        this.loggerHelper.start("getOperationIssueDetailRequestData");
        this.loggerHelper.param(req);
        try {
            RequestDataIssueDetail result = new RequestDataIssueDetail();

            String val = req.getParameter("prj");
            if (val == null) {
                return null;
            }
            result.projectId = Integer.parseInt(val);

            val = req.getParameter("issueKey");
            if (val == null) {
                return null;
            }
            result.issueKey = val;

            val = req.getParameter("page");
            if (val == null) {
                result.page = null;
            } else {
                result.page = Integer.parseInt(val);
            }

            return result;
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
            return null;
        } finally {
            this.loggerHelper.end("getOperationIssueDetailRequestData");
        }
    }

    /**
     * Carries no message; it only moves control from a failed guard to the handler's catch, so
     * every rejected request gets the same bad-request response.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 4L;
    }
}
