/*
 * Serves a Jira project's test definition tree and its per-plan trees over HTTP. GET lists folder
 * contents and issue details, loads filters and exports trees; POST creates, edits, moves, adds,
 * links and imports; DELETE removes folders or items. Each verb checks authentication and the
 * license, resolves the tree type and root from the path info, then dispatches on the "op"
 * parameter to a handler fed by a matching request parser. Most handlers load the project, require
 * it to be activated and the user to hold the tree's read or write right, call the tree services
 * and answer with JSON from the createJsonFor helpers, or with a bad request when anything throws.
 * Numbering prefixes, opened-folder state and filtering are computed recursively across those
 * helpers, and the background folder copy shares its progress with the status operation through
 * the HTTP session.
 */
package com.landetra.testmanagement.servlets;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.PermissionProject;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.ProjectTreeAddIssueEnum;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.FolderContents;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ProjectTreeDataParentFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeItemMoveResult;
import com.landetra.testmanagement.model.objects.SearchRequestResult;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.TreeExportData;
import com.landetra.testmanagement.model.objects.export.TreeFolderExport;
import com.landetra.testmanagement.model.objects.export.TreeIssueExport;
import com.landetra.testmanagement.model.objects.export.TreesExportData;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.CopyFolderToTreeOperationService;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.ImportTestService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ProjectTreeService.TYPE;
import com.landetra.testmanagement.model.service.TestPlanFilterService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.pickers.PickerFilterHandler;
import com.landetra.testmanagement.pickers.PickerIssueHandlerAddLink;
import com.landetra.testmanagement.task.CopyFolderToTreeTask;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;

/**
 * Serves the definition and plan trees of a project as JSON. Each handler rejects null data,
 * inactive projects and users without read or write access for the tree type, and logs every
 * failure.
 *
 * Helpers for the project tree servlet: they turn request parameters or JSON bodies into holder
 * objects, filter tree items, and build the JSON the tree reads. Request parsers log any exception
 * and return null instead of throwing.
 */
public class ProjectTreeServlet extends HttpServlet
{
    private static final long serialVersionUID = 3L;
    /**
     * Passed only to LicenseUtil.checkLicense, together with the response, at the start of each
     * HTTP verb.
     */
    private final TemplateRenderer _engine;
    private final UserManager _jiraUserManager;
    /**
     * SAL user manager, used together with the Jira user manager when
     * ServletHelper.checkAuthenticatedAccess resolves the current user or a redirect.
     */
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final ProjectTreeService _projectTreeService;
    /**
     * Created in the constructor for this class rather than injected; every handler brackets its
     * work with start and end calls on it and logs caught exceptions through it.
     */
    private final LoggerHelper loggerHelper;
    private final ProjectManager _projectManager;
    private final ImportTestService _importTestService;
    private final IssueFactory _issueFactory;
    private final IssueManager _issueManager;
    private final UrlHelper _urlHelper;
    private final ProjectSettingsService _projectSettingsService;
    private final FilterHelper _filterHelper;
    private final RendererManager _rendererManager;
    private final ExportService _exportService;
    private final FieldLayoutManager _fieldLayoutManager;
    private final IssueLinkTypeManager _linkTypeManager;
    private final IssueLinkManager _linkManager;
    private final PermissionManager _permissionManager;
    private final FieldManager _fieldManager;
    private final PermissionAccessService _permissionAccess;
    private final TestPlanService _testPlanService;
    private final ProjectTreeFilterService _projectTreeFilterService;
    private final TestStepService _testStepService;
    private final IssueOperationService _issueOperationService;
    private final TestPlanFilterService _testPlanFilterService;
    private final CopyFolderToTreeOperationService _copyFolderToTreeOperationService;
    private final PluginScheduler _scheduler;
    private final WikiRendererHelper _wikiRendererHelper;
    private final AttachmentService _attachmentService;
    /**
     * JSON and parameter names of the tree client. Most handlers and parsers write the same names
     * as inline literals, so a renamed key has to be changed in the literals as well.
     */
    private static final String PROJECT_ID = "prj";
    private static final String PARENT_ID = "parent";
    private static final String PREV_PARENT_ID = "prevParent";
    private static final String INITIAL_ISSUE_KEY = "initialKey";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String HTML_DESCRIPTION = "descriptionHtml";
    private static final String FOLDERS = "folders";
    private static final String TEMP_FOLDER_ID = "tempFolderId";
    private static final String NAME_DISPLAY = "name_display";
    private static final String ISSUES = "issues";
    private static final String ISSUE_KEY = "key";
    private static final String ISSUE_ID = "issueId";
    private static final String ISSUE_URL = "url";
    private static final String ISSUE_SUMMARY = "summary";
    private static final String ISSUE_SUMMARY_URL = "summary_url";
    private static final String ISSUE_DESCRIPTION = "description";
    private static final String ISSUE_DESCRIPTION_HTML = "description_html";
    private static final String ISSUE_ICON_URL = "icon_url";
    private static final String ITEM_ID = "id";
    private static final String FOLDER_ID = "folder";
    private static final String WARNING_LIMIT_REACHED = "limitReached";
    private static final int LIMIT_ADDUNUSEDISSUES = 100;
    /**
     * Public names of the status and priority keys in issue rows; createFolderIssuesJson writes
     * the same names as literals.
     */
    public static final String ISSUE_STATUS = "status";
    public static final String ISSUE_STATUS_ICON_URL = "statusIconUrl";
    public static final String ISSUE_STATUS_HTML = "statusHTML";
    public static final String ISSUE_PRIORITY = "priority";
    public static final String ISSUE_PRIORITY_ICON_URL = "priorityIconUrl";
	/**
	 * Session attribute names for the background folder copy: the input and the progress object.
	 * handleAddIssueWithPosition stores and handleCopyFolderStatus reads them using the same
	 * strings written inline, so both places must keep the same text.
	 */
	private final String SESSION_KEY_COPYFOLDER = "com.landetra.testmanagement.project.projecttreeservlet.copyfolder";
	private final String SESSION_KEY_COPYFOLDER_PROGRESS = "com.landetra.requirements.project.projecttreeservlet.copyfolder.progress";
	/**
	 * MessageFormat fills {0} with the tree project id, so create-issue choices are remembered
	 * separately for each project within one session.
	 */
	private final String SESSION_KEY_ADD_ISSUE_DATA = "com.landetra.testmanagement.definitiontreeservlet.add.issue.data-{0}";
	/**
	 * Keys under which addPermissionValuesToJsonResult reports the user's create, edit and link
	 * rights for the project.
	 */
	private final String PERMISSION_CREATE_ISSUE = "permission_create_issue";
	private final String PERMISSION_EDIT_ISSUE = "permission_edit_issue";
	private final String PERMISSION_LINK = "permission_link";
    /**
     * YES renders the contents of every subfolder regardless of opened state; every call in this
     * class passes NO, and the recursive call passes on what it received.
     */
    private enum EXPAND_ALL {YES, NO}

    /**
     * All fields are final and set here, so handlers share no mutable state between requests
     * except what they keep in the HTTP session.
     */
    public ProjectTreeServlet(TemplateRenderer engine, UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager, LoginUriProvider loginUriProvider,
            ProjectTreeService projectTreeService, ProjectTreeOperationService projectTreeOperationService, ProjectSettingsService projectSettingsService,
            ProjectManager projectManager, ImportTestService importTestService, IssueFactory issueFactory,
            IssueManager issueManager, UrlHelper urlHelper, FilterHelper filterHelper, RendererManager rendererManager,
            ExportService exportService, FieldLayoutManager fieldLayoutManager, IssueLinkTypeManager linkTypeManager,
            IssueLinkManager linkManager, PermissionManager permissionManager, FieldManager fieldManager, PermissionAccessService permissionAccess,
            ProjectTreeFilterService projectTreeFilterService, TestPlanService testPlanService, TestStepService testStepService,
            IssueOperationService issueOperationService, TestPlanFilterService testPlanFilterService,
            CopyFolderToTreeOperationService copyFolderToTreeOperationService, PluginScheduler pluginScheduler,
            WikiRendererHelper wikiRendererHelper, AttachmentService attachmentService) {
        _engine = engine;
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _loginUriProvider = loginUriProvider;
        _projectTreeService = projectTreeService;
        _projectTreeOperationService = projectTreeOperationService;
        _projectSettingsService = projectSettingsService;
        _projectManager = projectManager;
        _importTestService = importTestService;
        _issueFactory = issueFactory;
        _issueManager = issueManager;
        _urlHelper = urlHelper;
        _filterHelper = filterHelper;
        _rendererManager = rendererManager;
        _exportService = exportService;
        _fieldLayoutManager = fieldLayoutManager;
        _linkTypeManager = linkTypeManager;
        _linkManager = linkManager;
        _permissionManager = permissionManager;
        _fieldManager = fieldManager;
        _permissionAccess = permissionAccess;
        _testPlanService = testPlanService;
        _projectTreeFilterService = projectTreeFilterService;
        loggerHelper = new LoggerHelper(ProjectTreeServlet.class);
        _testStepService = testStepService;
        _issueOperationService = issueOperationService;
        _testPlanFilterService = testPlanFilterService;
        _copyFolderToTreeOperationService = copyFolderToTreeOperationService;
        _scheduler = pluginScheduler;
        _wikiRendererHelper = wikiRendererHelper;
        _attachmentService = attachmentService;
    }

    /*
     * This method handles http GET request to retrieve values
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Authentication is evaluated before the license check but acted on after it, so an
        // unlicensed installation answers through the license path even for anonymous callers, and
        // an anonymous GET is then redirected to the login URI.
        loggerHelper.start("doGet");
        loggerHelper.param(req,resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        if(!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        // Yields DEFINITION or PLAN together with the root id and root folder; null means the path
        // named no known tree or plan.
        TypeParam type = determineTreeType(req);
        if (type == null) {
            // not tree type known
            ServletHelper.sendBadRequest(resp);
            return;
        }

        // Without an op the request is a folder listing; the DEFINITION-only operations below fall
        // through to the final else and become a bad request on a plan tree.
        String op = req.getParameter("op");

        if (op != null) {
            if (op.compareTo("folderinfo") == 0) {
                // get folder
                handleFolderInfo(check, resp, req, type);
            }
            else if (op.compareTo("folderissues") == 0) {
                // get issues and issue data for tree expansion
                handleFolderIssuesDetail(check, resp, type, getOperationFolderIssuesDetailRequestData(req));
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("createissueinit") == 0) {
                handleCreateIssueInit(check, resp, type, getOperationCreateIssueInitRequestData(req));
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("getprjissuetypes") == 0) { //$NON-NLS-1$
                handleCreateIssueIssueTypes(check, resp, type, getOperationCreateIssueIssueTypesRequestData(req));
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("linkissueinit") == 0) { //$NON-NLS-1$
                handleLinkIssueInit(check, resp, type, getOperationLinkIssueInitRequestData(req));
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("linkissues") == 0) { //$NON-NLS-1$
                String term = req.getParameter("term"); //$NON-NLS-1$
                String page = req.getParameter("page"); //$NON-NLS-1$
                String key = req.getParameter("key"); //$NON-NLS-1$
                String excludedKey = req.getParameter("excludedKey"); //$NON-NLS-1$
                // The link picker gets the excluded key through its constructor and the search
                // term, page and key together with the response.
                new PickerIssueHandlerAddLink(_urlHelper, _permissionAccess, _projectManager, excludedKey).handleIssues(check, resp, term, page, key);
            }
            else if (op.equals("filter")) {
                String term = req.getParameter("term");
                String key = req.getParameter("key");
                String page = req.getParameter("page");
                new PickerFilterHandler().handleFields(check, resp, term, page, key);
            }
            else if (op.equals("loadfilter")) {
                handleLoadFilter(type, check, resp, req);
            }
            else if (op.equals("copyfolderstatus")) {
                // Polled while the background copy started by addissuewithpos runs; it reads
                // progress from the session of the same user.
                handleCopyFolderStatus(check, req, resp, type, getCopyFolderRequestData(req));
            }
            else if (op.equals("switchfilter")) {
                handleSwitchFilter(type, check, resp, req);
            }
            else if (op.equals("exportxml")) {
                // All four formats use the same parser and handler; only the transformer,
                // stylesheet and content type differ.
                handleExport(type, check, resp, EnumConstants.ExportOption.XML, getExportRequestData(req));
            }
            else if (op.equals("exportexcel")) {
                handleExport(type, check, resp, EnumConstants.ExportOption.EXCEL, getExportRequestData(req));
            }
            else if (op.equals("exportword")) {
                handleExport(type, check, resp, EnumConstants.ExportOption.WORD, getExportRequestData(req));
            }
            else if (op.equals("exportjson")) {
                handleExport(type, check, resp, EnumConstants.ExportOption.JSON, getExportRequestData(req));
            }
            else {
                // bad operation specified
                ServletHelper.sendBadRequest(resp);
            }
        }
        else {
            // list folders, subfolders and items
            // type = definition/plan/execution
            // tree id = project
            // rootid or folder id to enter
            handleFolderContents(type, check, req, resp, getFolderContentsRequestData(req, type), EXPAND_ALL.NO);
        }

        loggerHelper.end("doGet");
    }

    /*
     * This method is used to make changes (create, edit, move, import)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Unlike doGet, an unauthenticated POST is answered as not authorized instead of being
        // redirected to the login page.
        loggerHelper.start("doPost");
        loggerHelper.param(req,resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        
        if(!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        TypeParam type = determineTreeType(req);
        if (type == null) {
            // not tree type known
            ServletHelper.sendBadRequest(resp);
            return;
        }

        String op = req.getParameter("op");

        if (op != null) {
            if (op.compareTo("newfolder") == 0) {
                handleNewFolder(type, check, resp, getOperationNewFolderRequestData(req, type));
            }
            else if (op.compareTo("moveitem") == 0) {
                // moveitem and addissuewithpos share the move parser, which accepts one move as
                // the body or several under a "data" array.
                handleMoveItem(type, check, resp, getOperationMoveItemRequestData(req));
            }
            else if (op.compareTo("addissue") == 0) {
                // countissues parses the same body as addissue but only counts, changing nothing
                // in the tree.
                handleAddIssue(type, check, resp, getOperationAddIssueRequestData(req, type));
            }
            else if (op.equals("countissues")) {
                handleCountIssues(type, check, resp, getOperationAddIssueRequestData(req, type));
            }
            else if (op.compareTo("addissuewithpos") == 0) {
                handleAddIssueWithPosition(type, check, req, resp, getOperationMoveItemRequestData(req));
            }
            else if (op.compareTo("addunusedissues") == 0) {
                handleAddUnusedIssues(type, check, resp, getOperationAddUnusedIssues(req));
            }
            else if (op.compareTo("editfolder") == 0) {
                handleEditFolder(type, check, resp, getOperationEditFolderRequestData(req));
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("createissue") == 0) {
                handleCreateIssue(type, check, resp, getOperationCreateIssueRequestData(req));
            }
            else if (op.equals("import")) {
                // The import always runs with a definition tree type, whatever the path of the
                // request names.
                handleImportPlan(check, resp, req);
            }
            else if (type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("linkissue") == 0) { //$NON-NLS-1$
                handleLinkIssue(check, resp, type, getOperationLinkIssueRequestData(req));
            }
            else if(type.myType == ProjectTreeService.TYPE.DEFINITION && op.compareTo("deletelink") == 0) { //$NON-NLS-1$
                handleDeleteLink(check, resp, type, getOperationDeleteLinkRequestData(req));
            }
            else if (op.equals("savefilter")) {
                handleSaveFilter(type, check, resp, req);
            }
            else {
                // bad operation specified
                ServletHelper.sendBadRequest(resp);
            }
        }
        else {
            // no operation specified
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doPost");
    }

    /*
     * This method is used to delete items
     * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only deleteitem is supported here; its body may list several items, each deleted in
        // turn.
        loggerHelper.start("doDelete");
        loggerHelper.param(req,resp);


        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);


        if(!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        TypeParam type = determineTreeType(req);
        if (type == null) {
            ServletHelper.sendBadRequest(resp);
            return;
        }

        String op = req.getParameter("op");

        if (op != null) {
            if (op.compareTo("deleteitem") == 0) {
                handleDeleteItem(type, check, resp, getOperationDeleteItemRequestData(req));
            }
            else {
                // bad operation specified
                ServletHelper.sendBadRequest(resp);
            }
        }
        else {
            // no operation specified
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doDelete");
    }

    /**
     * Creates a folder under the given parent and answers with the parent's refreshed folder list
     * plus createdFolder, or with {error} when validation fails. A validation error is a normal
     * JSON answer; missing data, an inactive project, a missing write right or an unknown parent
     * give a bad request.
     */
    private void handleNewFolder(final TypeParam typeParam, final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestDataNewFolder data) throws IOException {
        loggerHelper.start("handleNewFolder");
        loggerHelper.param(check, resp, data);

        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);

            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();	
            }

            if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
                if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) {
                    throw new BadData();
                }
            }
            else if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
                if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE)) {
                    throw new BadData();
                }
            }

            // check if parent exists
            ProjectTreeFolder folderParent;

            // rootId stands for the tree root; for a definition tree rootFolder is null, so the
            // services receive a null parent for top-level folders.
            if (data.parentId == typeParam.rootId)
                folderParent = typeParam.rootFolder;
            else {
                folderParent = _projectTreeService.getFolder(prj, data.parentId);
                if (folderParent == null)
                    throw new BadData();
            }

            JSONObject result = new JSONObject();

            // verify all data in folder
            JSONObject error = checkFolderDataForErrorsJson(data.name, data.description, folderParent, prj, typeParam.myType, null);
            // No existing folder is passed to the validation, unlike handleEditFolder which passes
            // the folder being renamed.
            if (error != null) {
                result.put("error", error);
            }
            else {
                // Settings decide whether numbering prefixes are produced for the refreshed list
                // and for the new folder.
                ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);

                JSONObject jsonTop = new JSONObject();

                // create new folder
                ProjectTreeFolder item = _projectTreeService.addFolder(prj, data.name, data.description, folderParent, typeParam);
                // Attachments uploaded while the folder had only a temporary id are re-pointed to
                // the new id; the directory is renamed only if that succeeds, and the description
                // updated only if the rename succeeds. A failed step skips the later ones without
                // failing the request.
                if (_attachmentService.updateTemporaryAttachments(prj.getKey(), data.tempFolderId, item.getID(), AttachmentType.FOLDER))
                    if (AttachmentUtil.renameTempDirectory(prj.getKey(), data.tempFolderId, item.getID(), AttachmentType.FOLDER))
                        _projectTreeService.updateTempFolderDescription(prj, data.tempFolderId, item.getID());

                // send back folder list
                jsonTop = createJsonForFolderContents(prj, typeParam, check.appUser, _projectTreeService.getChildrenFolders(prj,  folderParent, typeParam.myType), getFilteredItems(check.appUser, data.filterArg, new ArrayList<>()),
                        determineTreeNumberingPrefixFor(settings, prj, folderParent, typeParam));
                // The child count after the insert serves as the new folder's position; e.g. a
                // third folder at the root is numbered "3", a fourth under folder "2" becomes
                // "2.4", and with numbering off the prefix is null.
                String prefix = getTreeNumberPrefixForPosition(settings, prj, folderParent, _projectTreeService.getChildrenFolders(prj,  folderParent, typeParam.myType).size(), typeParam);
                // The list above was built from an empty item list, so its issues array is empty
                // and only folders are refreshed.
                jsonTop.put("createdFolder", createJsonFor(item, prefix));
                result = jsonTop;
            }

            ServletHelper.writeJsonBody(resp, result);
        }
        catch (Exception ex) {
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        }
        finally {
            loggerHelper.end("handleNewFolder");
        }
    }

    /**
     * Checked exception for every rejected input; each handler catches it with all other
     * exceptions and answers with a bad request, so it carries no message.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 4L;
    };

    /**
     * Parsed new-folder body; parentId already holds rootId when the body's parent was null, and
     * tempFolderId names the temporary attachment folder.
     */
    private class RequestDataNewFolder {
        public long projectId;
        public String name;
        public String description;
        public long parentId;
        public FilterArg filterArg;
        public String tempFolderId;
    }

	/**
	 * folderId, issueId and planId stay null when missing from the data parameter; allTrees comes
	 * from withDetails.
	 */
	private class RequestDataExport {
		public long projectId;
		public Long folderId;
		public Long issueId;
		public Long planId;
		public FilterArg filterArg;
		public boolean allTrees;
	}

	/**
	 * One move from a moveitem or addissuewithpos body. itemBeforeId 0 means no neighbour was
	 * given, jsonOpened is an empty array when no treeSetting.opened was sent, and source tells
	 * which tree the dragged item came from.
	 */
	private class RequestDataMoveItem {
		public ProjectTreeService.TYPE source;
		public long projectId;
		public long itemFromId;
		public boolean isFromFolder;
		public long itemToId;
		public boolean isToFolder;
		public boolean byPosition;
		public long itemBeforeId;
		public JSONArray jsonOpened;
		public FilterArg filterArg;
	}

	/**
	 * Applies each listed move in order and answers with an array holding one JSON object per
	 * move. A rejected entry aborts the whole request with a bad request, and moves already
	 * applied for earlier entries stay in place.
	 */
	private void handleMoveItem (TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, List<RequestDataMoveItem> requestDataMoveItemList) throws IOException {

		loggerHelper.start("handleMoveItem");
		loggerHelper.param(check, resp, requestDataMoveItemList);

		try {

			JSONArray jsonArray = new JSONArray();

			for (RequestDataMoveItem data : requestDataMoveItemList) {
				
				if (null == data) throw new BadData();
				
				Project prj = _projectManager.getProjectObj(data.projectId);
	
				if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();
	
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION &&
						!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
				if (typeParam.myType == ProjectTreeService.TYPE.PLAN &&
						!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();

				// Previous parent and position are captured before the move so that a failure
				// while building the response can put the item back where it was.
				long prevParentBeforeMove;
				long prevPositionBeforeMove;
	
				if (data.isFromFolder) {
	
					ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.itemFromId);
					if (null == folder) throw new BadData();
	
					prevParentBeforeMove = folder.getPreviousParent();
					prevPositionBeforeMove = folder.getPosition();
	
				} else {
	
					ProjectTreeItem issue = _projectTreeService.getItem(prj, data.itemFromId);
					if (null == issue) throw new BadData();
	
					prevParentBeforeMove = issue.getPrevParentFolder();
					prevPositionBeforeMove = issue.getPosition();
	
				}

				JSONObject jsonResult = new JSONObject();
	
				// A nonzero before id is the drop point for positional moves; e.g. before 0 and to
				// 42 targets 42, before 17 and to 42 targets 17.
				long toId = (data.itemBeforeId == 0) ? data.itemToId : data.itemBeforeId;
	
				boolean moveFailedDuplicate = false;
				
				// Folder onto folder is moved only when the duplicate check passes and the folder
				// is not dropped onto itself; otherwise nothing moves, moveFailedDuplicate is
				// true, and the response is still rendered.
				if (data.isFromFolder && data.isToFolder) {
	
					if (_projectTreeService.checkForDuplicateFolder(prj, data.itemToId, data.itemFromId, typeParam.myType) && (data.itemFromId != data.itemToId)) {
						if (data.byPosition) {
							_projectTreeService.moveFolderByPosition(prj, data.itemFromId, toId, typeParam.myType);
						} else {
							_projectTreeService.moveFolder(prj, data.itemFromId, toId, typeParam.myType);
						}
					} else {
						moveFailedDuplicate = true;
					}
	
					ProjectTreeFolder folderMoved = _projectTreeService.getFolder(prj, data.itemFromId);
	
					try {
						
						ProjectTreeFolder folderMovedParent = _projectTreeService.getFolder(prj, folderMoved.getParent());

						ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
						
						// With auto numbering the numbers of other folders may shift, so the whole
						// tree is re-rendered from the root with the client's opened state;
						// otherwise only the new parent is rendered, and a positional move sends
						// no opened state, folders only in both cases.
						if (isAutoNumbering(settings)) {

							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, typeParam.rootFolder, data.jsonOpened, determineTreeNumberingPrefixFor(settings, prj, typeParam.rootFolder, typeParam), IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);

						} else if (data.byPosition) {
							
							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderMovedParent, new JSONArray(), null, IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);
							jsonResult.put("moved", true).put("parent", folderMoved.getParent());
							
						} else {
						
							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderMovedParent, data.jsonOpened, null, IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);
							jsonResult.put("moved", true).put("parent", folderMoved.getParent());
							
						}
						
						jsonResult.put("moveFailedDuplicate", moveFailedDuplicate);

						// movedFolder is loaded again after the move, so its parent and position
						// reflect the new place.
						jsonResult.put("movedFolder", createJsonFor(_projectTreeService.getFolder(prj, data.itemFromId), ""));

					} catch (Exception ex) {

						loggerHelper.error(ex);
						// Puts the folder back at its captured parent and position, then ends the
						// whole request with a bad request.
						_projectTreeService.revertToPreviousParent(prj, folderMoved, null, prevParentBeforeMove, prevPositionBeforeMove);
						ServletHelper.sendBadRequest(resp, ex);
						return;
						
					}
	
				} else {
	
					ProjectTreeItem itemFrom = _projectTreeService.getItem(prj, data.itemFromId);
					ProjectTreeFolder folderFrom = _projectTreeService.getFolder(prj, itemFrom.getFolder());
	
					if (null == itemFrom || (null == folderFrom && (itemFrom.getFolder() != -1)) ) throw new BadData();
	
					ProjectTreeItemMoveResult moveResult;
	
					// Any folder involvement or an explicit position makes this a positional move;
					// the target folder is itemToId only when dropping onto a folder, otherwise
					// the invalid folder id is passed and toId alone names the drop point.
					if (data.isFromFolder || data.isToFolder || data.byPosition) {
	
						moveResult = _projectTreeService.moveItemByPosition(prj, data.itemFromId, data.isToFolder ? data.itemToId : _projectTreeService.getInvalidFolderId(), toId, check.appUser, typeParam.myType);

					} else {
						// an item dropped onto another item is not moved; the result is flagged as invalid
						moveResult = new ProjectTreeItemMoveResult();
	
						ProjectTreeItem itemTo = _projectTreeService.getItem(prj, data.itemToId);
						ProjectTreeFolder folderTo = _projectTreeService.getFolder(prj, itemTo.getFolder());
	
						if (null == itemTo || null == folderTo) throw new BadData();
	
						moveResult.movedTo = folderTo;
						moveResult.movedToId = folderTo.getID();
						moveResult.movedFrom = folderFrom;
						moveResult.movedFromId = folderFrom.getID();
						
						jsonResult.put("moveFailedInvalid", true);
	
					}
					
					try {
	
						JSONArray jsonIssuesTo = new JSONArray();
	
						// issuesTo lists the moved item and, when the service repositioned items,
						// the item now at positionTo, so the client can update both positions.
						for (ProjectTreeItem i : _projectTreeService.getItemsInFolder(prj, moveResult.movedTo, typeParam.myType, check.appUser)) {
							if ( ((i.getPosition() == moveResult.positionTo) && moveResult.repositioned) || i.getID() == data.itemFromId ) {
								jsonIssuesTo.put(createJsonForTreeInfo(check.appUser, i));
							}
						}
	
						// issuesFrom is an empty array when the item changed folders and null when
						// it stayed in the same folder.
						JSONArray jsonIssuesFrom = moveResult.movedFromId != moveResult.movedToId ? new JSONArray() : null;
	
						jsonResult.put("moved", true).put("movedIssue", createJsonFor(typeParam, check.appUser, _projectTreeService.getItem(prj, data.itemFromId))).put("parentFrom", moveResult.movedFromId).put("parentTo", moveResult.movedToId).put("issuesTo", jsonIssuesTo).put("issuesFrom", jsonIssuesFrom);
						
	
					} catch (Exception ex) {
	
						loggerHelper.error(ex);
						
						_projectTreeService.revertToPreviousParent(prj, null, itemFrom, prevParentBeforeMove, prevPositionBeforeMove);
						ServletHelper.sendBadRequest(resp, ex);
						return;
	
					}
	
				}
				
				jsonArray.put(jsonResult);
				
			}

			ServletHelper.writeJsonBody(resp, jsonArray);

		} catch (Exception ex) {

			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
			
		} finally {
			loggerHelper.end("handleMoveItem");
		}

	}

	/**
	 * Exports a single issue, a folder subtree, one plan or every plan: collects the data, builds
	 * one XML document and streams it through a transformer chosen by format. The tree's export
	 * right is required; any failure gives a bad request.
	 */
	private void handleExport(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, EnumConstants.ExportOption exportOption, RequestDataExport data) throws IOException {

		loggerHelper.start("handleExport");
		loggerHelper.param(check, resp, data);
		
		try {
			if (data == null) throw new BadData();
			
			Project prj = _projectManager.getProjectObj(data.projectId);

			if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION &&
					!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_EXPORT)) throw new BadData();
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN&&
					!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_EXPORT)) throw new BadData();
			

			TreesExportData treesExportData = new TreesExportData();
			treesExportData.prjKey = prj.getKey();
			treesExportData.tree = new ArrayList<TreeExportData>();

			// withDetails without a plan id exports every plan that passes the user's test plan
			// filter, each as its own tree under the same project key.
			if (data.allTrees && data.planId == null) {
				TestPlanFilter filter = _testPlanFilterService.getFilter(check.appUser, prj);
				List<TestPlan> plans = _testPlanService.getTestPlans(prj, filter);
				for (TestPlan plan: plans) {
					getPlanDetails(prj, plan, check, resp, treesExportData);
				}
			} else if (data.planId != null) {
				_testPlanFilterService.getFilter(check.appUser, prj);
				TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
				getPlanDetails(prj, plan, check, resp, treesExportData);
			} else {
				treesExportData.tree.add(getTreeExportData(typeParam, check, data, prj, resp));
			}
			
			// Only the JSON export runs checkSpecialChar over the collected data before it is
			// turned into XML.
			if (exportOption.equals(EnumConstants.ExportOption.JSON)) {
				_exportService.checkSpecialChar(treesExportData);
			}
			
			Document document = _exportService.createTreesXML(treesExportData);

			// Names the JDK's built-in XSLTC factory instead of letting the platform choose one;
			// an empty string for each access property permits no protocol for external DTDs or
			// stylesheets during the transform.
			TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);

			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

			DOMSource source = new DOMSource(document);

			Transformer t;

			if (exportOption.equals(EnumConstants.ExportOption.XML)) {

				// The identity transformer writes the document unchanged as XML.
				t = tf.newTransformer();

				resp.setContentType("text/xml; charset=UTF-8");
				resp.setHeader("Content-Disposition", "attachment;filename=report.xml");

			} else if (exportOption.equals(EnumConstants.ExportOption.EXCEL)) {

				InputStream input;

				// A single-issue export has its own stylesheet, since its document holds one issue
				// instead of a folder tree; the same split is made for the WORD option below.
				if (data.issueId != null) {
					input = getClass().getResourceAsStream("/xslt/tree-export-excel-issue.xsl");
				} else {
					input = getClass().getResourceAsStream("/xslt/tree-export-excel.xsl");
				}

				StreamSource xslStream = new StreamSource(input);
				try {
					t = tf.newTransformer(xslStream);
				} finally {
					// The stylesheet is compiled by newTransformer, so the stream can be closed
					// right after; the finally closes it even when compilation fails.
					input.close();
				}

				resp.setContentType("application/vnd.ms-excel");
				resp.setHeader("Content-Disposition", "attachment;filename=report.xls");


			} else if (exportOption.equals(EnumConstants.ExportOption.WORD)) {

				InputStream input;

				if (data.issueId != null) {
					input = getClass().getResourceAsStream("/xslt/tree-export-word-issue.xsl");
				} else {
					input = getClass().getResourceAsStream("/xslt/tree-export-word.xsl");
				}

				StreamSource xslStream = new StreamSource(input);
				try {
					t = tf.newTransformer(xslStream);
				} finally {
					input.close();
				}

				resp.setContentType("application/vnd.ms-word");
				resp.setHeader("Content-Disposition", "attachment;filename=report.doc");

			} else if (exportOption.equals(EnumConstants.ExportOption.JSON)) {

				InputStream input = getClass().getResourceAsStream("/xslt/tree-export-json.xsl");

				StreamSource xslStream = new StreamSource(input);
				try {
					t = tf.newTransformer(xslStream);
				} finally {
					input.close();
				}
				
				// The JSON file name joins the plan id and the current day formatted as yyyyMMdd.
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date();
				
				resp.setContentType("application/json");
				resp.setHeader("Content-Disposition", "attachment;filename=plan-" + data.planId + "-" + dateFormat.format(date) + ".json");

			} else {

				ServletHelper.sendBadRequest(resp);
				return;

			}

			// Content type and headers are all set before the writer is taken, as headers set
			// after output has started may not reach the client.
			StreamResult output = new StreamResult(resp.getWriter());
			t.transform(source, output);

		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		} finally  {
			loggerHelper.end("handleExport");
		}
	
	}

	/**
	 * Exports one plan by treating its root folder as the tree root: a plan TypeParam is built
	 * whose rootId equals that folder's id, so getTreeExportData takes its whole-tree path. No
	 * filter is applied to plans exported this way.
	 */
	private void getPlanDetails(Project prj, TestPlan plan, ServletHelper.CheckResult check, HttpServletResponse resp, TreesExportData treesExportData) throws IOException {
		
		RequestDataExport planData =  new RequestDataExport();

		ProjectTreeFolder projectTreeFolder = _projectTreeService.getRootFolderForTestPlan(prj, plan);

		planData.projectId = prj.getId();
		planData.filterArg = null;
		planData.folderId = (long) projectTreeFolder.getID();
		planData.issueId = null;
		
		TypeParam planTypeParam = new TypeParam();

		planTypeParam.myType = ProjectTreeService.TYPE.PLAN;
		planTypeParam.plan = plan;
		planTypeParam.rootFolder = projectTreeFolder;
		planTypeParam.rootId = projectTreeFolder.getID();		
		
		TreeExportData addTreeExportData = getTreeExportData(planTypeParam, check, planData, prj, resp);
		
		treesExportData.tree.add(addTreeExportData);
		
	}

	/**
	 * Source of a folder copy: folder is set when a real folder is copied, parent when the copy
	 * starts at the tree root; the other stays null.
	 */
	private class CopyData {
		public long projectId;
		public ProjectTreeDataIssue issue;
		public ProjectTreeDataParentFolder parent;
		public ProjectTreeDataFolder folder;
		public CopyData() {
			issue = null;
			parent = null;
			folder = null;
		}
	}

	/**
	 * Returns the data for one issue when issueId is set, null when neither issue nor folder was
	 * given, otherwise a list holding either a synthetic root node with every top folder beneath
	 * it or just the requested folder. Any failure is rethrown as IOException.
	 */
	private TreeExportData getTreeExportData(
			TypeParam typeParam, ServletHelper.CheckResult check, RequestDataExport data, Project prj,
			HttpServletResponse resp) throws IOException {
		try {
			if (data.issueId != null) {
				ProjectTreeItem item = _projectTreeService.getItem(prj, data.issueId);
				TreeIssueExport issueDetail = _exportService.getTreeIssue(
						check.appUser, prj, item,
						true);
				return _exportService.createTreeData(null, issueDetail);
			}

			if (data.folderId == null) {
				return null;
			}

			ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
			List<ProjectTreeFolder> folders = new ArrayList<ProjectTreeFolder>();
			// The whole-tree path is taken when folderId equals rootId; for a plan that is the
			// plan's root folder id.
			boolean isByRoot = data.folderId == typeParam.rootId;
			if (isByRoot) {
				folders = _projectTreeService.getChildrenFolders(prj, typeParam.rootFolder, typeParam.myType);
			} else {
				ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.folderId);
				if (folder == null) {
					throw new BadData();
				}
				folders.add(folder);
			}

			// Numbering prefixes are computed for each top folder and passed down, so nested
			// folders become e.g. "2.1" and "2.1.3"; with numbering off every prefix is null.
			boolean autoNumbering = _projectSettingsService.isBooleanTrue(settings.getAutoNumbering(), true);
			ArrayList<TreeFolderExport> destFolders = new ArrayList<TreeFolderExport>();

			TreeFolderExport rootFolder = new TreeFolderExport();
			if (isByRoot) {
				rootFolder.id = typeParam.rootId;

				// The synthetic root carries the project name for the definition tree, and the
				// plan's name and description for a plan tree.
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					rootFolder.parent = _projectTreeService.getInvalidFolderId();
					rootFolder.name = prj.getName();
					rootFolder.nameDisplay = prj.getName();
					rootFolder.description = "";
				} else if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
					rootFolder.parent = typeParam.rootFolder.getParent();
					rootFolder.name = typeParam.plan.getName();
					rootFolder.nameDisplay = typeParam.plan.getName();
					rootFolder.description = typeParam.plan.getDescription();
				}

				rootFolder.folders = destFolders;

				ArrayList<TreeIssueExport> issueExports = new ArrayList<TreeIssueExport>();
				List<ProjectTreeItem> itemsInFolderAllTypes;
				// For a definition tree the root node receives every item returned by getItems,
				// for a plan only the items of the plan's root folder.
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					itemsInFolderAllTypes = _projectTreeService.getItems(
							prj, check.appUser, ProjectTreeService.TYPE.DEFINITION);
				} else {
					itemsInFolderAllTypes = _projectTreeService.getItemsInFolder(
							prj, _projectTreeService.getFolder(prj, data.folderId),
							ProjectTreeService.TYPE.PLAN, check.appUser);
				}

				if (FilterArg.isFilterSet(data.filterArg)) {
					itemsInFolderAllTypes = getFilteredItems(check.appUser, data.filterArg, itemsInFolderAllTypes);
				}

				for (ProjectTreeItem i : itemsInFolderAllTypes) {
					TreeIssueExport issueDetail = _exportService.getTreeIssue(
							check.appUser, prj, i,
							true);
					issueExports.add(issueDetail);
				}

				if(issueExports.size()>0) {
					rootFolder.issues = issueExports;
				}
			}

			for (ProjectTreeFolder folder : folders) {
				String numPrefix;
				if (autoNumbering) {
					numPrefix = determineNumberingPrefixFor(prj, folder,typeParam);
				} else {
					numPrefix = null;
				}
				addInfoForFolder(check.appUser, destFolders, prj, folder,
								 numPrefix, data.filterArg, typeParam);
			}

			ArrayList<TreeFolderExport> treeData;
			if (isByRoot) {
				treeData = new ArrayList<TreeFolderExport>();
				treeData.add(rootFolder);
			} else {
				treeData = destFolders;
			}

			return _exportService.createTreeData(treeData, null);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Appends one export node for the folder, with its items and recursively its subfolders, to
	 * destFolders. A non-null numPrefix becomes the display prefix and the base for the children's
	 * numbers. Any exception is logged and the folder is left out instead of failing the export.
	 */
	private void addInfoForFolder(
			ApplicationUser appUser, ArrayList<TreeFolderExport> destFolders, Project prj,
			ProjectTreeFolder folder, String numPrefix, FilterArg filterArg,
			TypeParam typeParam)
			throws JSONException {
		loggerHelper.start("addInfoForFolder");
		loggerHelper.param(appUser, destFolders, prj, folder, numPrefix);
		try {
			TreeFolderExport treeFolderExport = new TreeFolderExport();
			if (numPrefix != null) {
				// e.g. prefix "2.1" and name Login give the display name "2.1) Login".
				treeFolderExport.nameDisplay = MessageFormat.format("{0}) {1}", numPrefix, folder.getName());
			} else {
				treeFolderExport.nameDisplay = folder.getName();
			}

			treeFolderExport.id = folder.getID();
			treeFolderExport.parent = folder.getParent();
			treeFolderExport.position = folder.getPosition();
			treeFolderExport.name = folder.getName();
			treeFolderExport.description = folder.getDescription();

			ArrayList<TreeIssueExport> treeIssueExports = new ArrayList<TreeIssueExport>();

			List<ProjectTreeItem> itemsInFolderAllTypes =_projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, appUser);
			// With a filter only items whose issues match are kept; retainAll compares the two
			// separately fetched lists through the items' equals.
			if (FilterArg.isFilterSet(filterArg)) {
				List<ProjectTreeItem> filteredItems = getFilteredItems(
						appUser, filterArg, _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, appUser));
				itemsInFolderAllTypes.retainAll(filteredItems);
			}

			for (ProjectTreeItem i : itemsInFolderAllTypes) {
				TreeIssueExport issueDetail = _exportService.getTreeIssue(
						appUser, prj, i,
						true);
				treeIssueExports.add(issueDetail);
			}
			if(treeIssueExports.size()>0) {
				treeFolderExport.issues = treeIssueExports;
			}

			String msgFormat = "{0}.{1}";
			int pos = 0;
			String prefix = null;
			ArrayList<TreeFolderExport> childrenFolders = new ArrayList<TreeFolderExport>();
			for (ProjectTreeFolder f : _projectTreeService.getChildrenFolders(prj, folder, typeParam.myType)) {
				pos++;
				// Children are numbered by their order from getChildrenFolders starting at 1, so
				// the second child of "2" is "2.2"; without a prefix they stay unnumbered.
				if (numPrefix != null){
					prefix = MessageFormat.format(msgFormat, numPrefix, pos);
				}

				addInfoForFolder(appUser, childrenFolders, prj, f, prefix, filterArg, typeParam);
			}
			treeFolderExport.folders = childrenFolders;

			// Without a filter every folder is kept; with one, only folders that still hold
			// subfolders or issues after filtering.
			if ((!FilterArg.isFilterSet(filterArg))
					|| (FilterArg.isFilterSet(filterArg)
					&& (treeFolderExport.folders.size() > 0 || treeFolderExport.issues.size() > 0))) {
				destFolders.add(treeFolderExport);
			}
		} catch (Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("addInfoForFolder");
		}
	}

	/**
	 * Drops definition-tree items or folders into a plan tree: an item is added to the target
	 * folder and optionally placed before a neighbour, a folder is copied by a background job.
	 * Answers with {issues, folders}, one entry per request entry; any rejected entry fails the
	 * whole request.
	 */
	private void handleAddIssueWithPosition(
			TypeParam typeParam,
			ServletHelper.CheckResult check, HttpServletRequest req,
			HttpServletResponse resp, List<RequestDataMoveItem> requestDataMoveItemList)
			throws IOException {
		loggerHelper.start("handleAddIssueWithPosition");
		loggerHelper.param(check, resp, requestDataMoveItemList);
		try {
			JSONArray folders = new JSONArray();
			JSONArray issues = new JSONArray();
			for (RequestDataMoveItem data : requestDataMoveItemList) {
				if (null == data) {
					throw new BadData();
				}

				Project prj = _projectManager.getProjectObj(data.projectId);
				if (null == prj) {
					throw new BadData();
				}

				if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
					throw new BadData();
				}

				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					if (!_permissionAccess.hasAccess(check.appUser, prj,
													 PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) {
						throw new BadData();
					}
				}

				if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
					if (!_permissionAccess.hasAccess(check.appUser, prj,
													 PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE)) {
						throw new BadData();
					}
				}

				// Items can only be added into a plan tree
				if (typeParam.myType != ProjectTreeService.TYPE.PLAN) {
					throw new BadData();
				}
				ProjectTreeService.TYPE typeTo = ProjectTreeService.TYPE.PLAN;

				ProjectTreeItem itemSource = null;
				ProjectTreeFolder folderSource = null;
				if (!data.isFromFolder) {
					itemSource = _projectTreeService.getItem(prj, data.itemFromId);
					if (null == itemSource) {
						throw new BadData();
					}

				} else {
					folderSource = _projectTreeService.getFolder(prj, data.itemFromId);
					if (null == folderSource) {
						throw new BadData();
					}
				}

				// The target folder is the folder dropped on, or the folder that holds the item
				// dropped on.
				ProjectTreeFolder folder;
				if (data.isToFolder) {
					folder = _projectTreeService.getFolder(prj, data.itemToId);
				} else {
					ProjectTreeItem itemDest = _projectTreeService.getItem(prj, data.itemToId);
					if (null == itemDest) {
						throw new BadData();
					}

					folder = _projectTreeService.getFolder(prj, itemDest.getFolder());
				}

				if (null == folder) {
					throw new BadData();
				}
				long folderTo = folder.getID();

				ProjectTreeItem itemAdded;
				ProjectTreeItemMoveResult moveResult = null;
				if (data.isFromFolder) {
					CopyData copyData = new CopyData();
					copyData.projectId = prj.getId();

					ArrayList<ProjectTreeDataFolder> destFolders;
					ArrayList<ProjectTreeDataIssue> destIssues;
					// The no-parent id marks the definition root; the copy then starts from the
					// tree root through a parent holder, and folderSource is cleared so
					// fillChildren walks from the top.
					if(folderSource != null) {
						if(folderSource.getID() != _projectTreeService.getNoParentId()) {
							ProjectTreeDataFolder dataFolder = new ProjectTreeDataFolder();
							dataFolder.name = folderSource.getName();
							dataFolder.id = folderSource.getID();
							destFolders = dataFolder.folders;
							destIssues = dataFolder.issues;
							copyData.folder = dataFolder;
						}
						else{
							ProjectTreeDataParentFolder dataParent = new ProjectTreeDataParentFolder();
							destFolders = dataParent.folders;
							destIssues = dataParent.issues;
							copyData.parent = dataParent;
							folderSource=null;
						}
					}
					else {
						ProjectTreeDataParentFolder dataParent = new ProjectTreeDataParentFolder();
						destFolders = dataParent.folders;
						destIssues = dataParent.issues;
						copyData.parent = dataParent;
					}

					// Collects the source's subfolders and issues recursively into the holder's
					// lists, without issue details.
					_projectTreeOperationService.fillChildren(
							check.appUser, null, prj,
							data.source, folderSource,
							destFolders, destIssues,
							EnumConstants.ISSUES_FILL.YES, EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);

					CopyFolderToTreeData copyOpData = new CopyFolderToTreeData();
					ArrayList<ProjectTreeDataIssue> issuesToCopy = new ArrayList<ProjectTreeDataIssue>();

					issuesToCopy.addAll(copyData.folder.issues);
					copyOpData.issueArrayList.addAll(issuesToCopy);
					copyOpData.parent = copyData.parent;
					copyOpData.folder = copyData.folder;

					// The folder copy runs as a background job; its progress is tracked in the session
					CopyFolderToTreeProgress progress = new CopyFolderToTreeProgress();
					// Both attributes are stored before the job starts, so the first status poll
					// already finds them; a later copy in the same session replaces both.
					req.getSession().setAttribute(
							"com.landetra.requirements.project.projecttreeservlet.copyfolder.progress", progress);
					req.getSession().setAttribute(
							"com.landetra.testmanagement.project.projecttreeservlet.copyfolder", copyOpData);

					// startJob returns the copy style in use, which the client receives as text in
					// copyStyle.
					CopyFolderToTreeTask.CopyStyle copyStyle =
							CopyFolderToTreeTask.startJob(check, _scheduler,
									_copyFolderToTreeOperationService, folder,
									prj, copyOpData, progress, typeParam);

					ProjectTreeFolder pf = _projectTreeService.getFolder(prj, data.itemFromId);

					JSONObject jsonResult =
							new JSONObject()
									.put("moved", true)
									.put("movedFolder", createJsonFor(pf,""))
									.put("itemId", data.itemFromId)
									.put("fromFolder", pf.getParent())
									.put("progressStarted", true)
									.put("copyStyle", copyStyle.toString());
					folders.put(jsonResult);
					// A folder copy adds no issue entry; the loop continues with the next request
					// entry.
					continue;
				} else {
					itemAdded = _projectTreeService
							.addItem(prj, folder, itemSource.getItem(), check.appUser, typeParam);

					// No positional move happens when dropping on the plan root; otherwise the new
					// item is moved before itemBeforeId, or to itemToId when no before id was
					// sent.
					if (data.byPosition && data.itemToId != typeParam.rootId) {
						moveResult = _projectTreeService
								.moveItemByPosition(prj, itemAdded.getID(),
													_projectTreeService.getInvalidFolderId(),
													data.itemBeforeId == 0 ? data.itemToId : data.itemBeforeId,
													check.appUser, typeTo);
					}
				}


				JSONArray jsonIssuesTo = new JSONArray();
				JSONArray jsonIssuesFrom = null;
				if (moveResult != null) {
					for (ProjectTreeItem i : _projectTreeService
							.getItemsInFolder(prj, moveResult.movedTo, typeParam.myType, check.appUser)) {
						if (
								(i.getPosition() == moveResult.positionTo && moveResult.repositioned)
										|| i.getID() == itemAdded.getID()) {
							jsonIssuesTo.put(createJsonForTreeInfo(check.appUser, i));
						}
					}

					if (moveResult.movedFromId == moveResult.movedToId) {
						jsonIssuesFrom = null;
					} else {
						jsonIssuesFrom = new JSONArray();
					}
				}

				// Loaded again so the response shows the position set by the move.
				itemAdded = _projectTreeService.getItem(prj, itemAdded.getID());

				JSONArray jsonIssues = new JSONArray();
				jsonIssues.put(createJsonFor(typeParam, check.appUser, itemAdded));

				JSONObject jsonNewContent = new JSONObject();
				jsonNewContent.put("issues", jsonIssues).put("parent", folderTo);

				// parentFrom and parentTo both name the target folder, as the source item stays
				// where it is; itemId and fromFolder name the source item and its folder.
				JSONObject jsonResult =
						new JSONObject()
								.put("moved", true)
								.put("movedIssue", createJsonFor(typeParam, check.appUser, itemAdded))
								.put("parentTo", folderTo)
								.put("parentFrom", folderTo)
								.put("issuesTo", jsonIssuesTo)
								.put("issuesFrom", jsonIssuesFrom)
								.put("newContent", jsonNewContent)
								.put("itemId", data.itemFromId)
								.put("fromFolder", _projectTreeService.getItem(prj, data.itemFromId).getFolder());

				issues.put(jsonResult);
			}

			JSONObject result = new JSONObject();
			result.put("issues", issues);
			result.put("folders", folders);

			ServletHelper.writeJsonBody(resp, result);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleAddIssueWithPosition");
		}
	}

	/**
	 * mode decides which of issueKey, filterId and jql is filled; filterArg is set only in
	 * STANDARD mode, and folderId already holds rootId when the body's parent was null.
	 */
	private class RequestDataAddIssue
	{
		public ProjectTreeAddIssueEnum.Mode mode;
		
		public long projectId;
		public long folderId;
		
		public String issueKey;			// JSON array of issue keys
		public String filterId;
		public String jql;
		
		public FilterArg filterArg;
		
	}

	private class RequestDataAddUnusedIssues
	{	
		public long projectId;
		public long folderId;
		
		public FilterArg filterArg;
		
	}

	/**
	 * Target folder of a copy whose status is polled; its contents are rendered once the copy has
	 * finished.
	 */
	private class RequestDataCopyFolderStatus
	{	
		public long projectId;
		public long toFolderId;
	}

	/**
	 * Reports the background copy from the session: an empty object when no copy was started in
	 * this session, step and end while it runs, and once finished the refreshed contents of the
	 * target folder with the copied folder's name and any error.
	 */
	private void handleCopyFolderStatus(
		ServletHelper.CheckResult check, HttpServletRequest req, HttpServletResponse resp, TypeParam type, RequestDataCopyFolderStatus data)
		  throws IOException
	{
		loggerHelper.start("handleCopyFolderStatus");
		loggerHelper.param(check, req, resp, data);
		
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			// Reads the progress and input stored by the last copy started in this session.
			CopyFolderToTreeProgress progress =
				(CopyFolderToTreeProgress)(req.getSession().getAttribute("com.landetra.requirements.project.projecttreeservlet.copyfolder.progress"));
			
			CopyFolderToTreeData copyOpData = 
				(CopyFolderToTreeData)(req.getSession().getAttribute("com.landetra.testmanagement.project.projecttreeservlet.copyfolder"));
			
			JSONObject jsonTop  = new JSONObject();
			
			if( null != progress )
			{
				if( progress.finished )
				{
					Project prj = _projectManager.getProjectObj(data.projectId);
					_permissionAccess.getProject(data.projectId);
					if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
					{
						throw new BadData();
					}
					
					ProjectTreeFolder folderTo = null;
					// The finished result requires the plan tree read right; the target folder is
					// looked up only after that check.
					if( _permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ))
					{
						folderTo = _projectTreeService.getFolder(prj, data.toFolderId);
					}
					else
					{
						throw new BadData();
					}
					ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
					
					JSONObject foldersJson =
						createJsonForFolderContentsAndOpenedFolders(
						    type, check.appUser, prj, folderTo, new JSONArray(),
						    (null==settings ? null : determineTreeNumberingPrefixFor(settings, prj, folderTo, type))
						    , IGNORE_ISSUES.NO, EXPAND_ALL.NO, null);
					// When rendering fails the helper returns null, and the status is still sent
					// without folder contents.
					jsonTop = ((null != foldersJson) ? foldersJson : jsonTop);
					
					
					jsonTop.put("finished", true);
					
					jsonTop.put("folder", copyOpData.folder.name);
					if( progress.withError )
					{
						jsonTop.put("withError", true);
					}

					if( progress.errorMessage.length() > 0 )
					{
						jsonTop.put("errorMessage", progress.errorMessage);
					}
				}
				else
				{
				jsonTop.put("step", progress.step)
				    .put("end", progress.end);
				}
			}
		
			ServletHelper.writeJsonBody(resp, jsonTop);		
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleCopyFolderStatus");
		}	
		
	}

	/**
	 * Adds issues chosen by saved filter, JQL, key search or single key to a folder, at most 100
	 * per request. Each issue is sorted into added, already present or no browse permission; added
	 * issues appear in the response only if they match the tree's active filter where one applies.
	 */
	private void handleAddIssue(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddIssue data )
			throws IOException
	{
		loggerHelper.start("handleAddTestDefinition");
		loggerHelper.param(check, resp, data);
		
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE) )
			{
				throw new BadData();
			}
			
			ProjectTreeFolder folder;
			if( data.folderId == typeParam.rootId )
			{
				folder = typeParam.rootFolder;
			}
			else
			{
				folder = _projectTreeService.getFolder(prj,  data.folderId);
				if( null == folder )
				{
					throw new BadData();
				}
			}
			
			JSONObject jsonTop  = new JSONObject();
			
			ArrayList<Issue> issueArrayList = new ArrayList<Issue>();

			boolean resultNeedsToBeFiltered = false;
			
			// An absent or literal "null" filter id adds nothing; in FILTER and SEARCH modes the
			// added issues are checked against the tree filter before being listed.
			if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER) )
			{
				if( null != data.filterId && ! data.filterId.isEmpty() && ! data.filterId.equals("null") )
				{
					SearchRequestResult issuesForFilter = _filterHelper.getIssuesForFilter(check.appUser, Long.valueOf(data.filterId));
					issueArrayList.addAll(issuesForFilter.issueList);
				}
				resultNeedsToBeFiltered = true;
			}
			else if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL) )
			{
				if( null != data.jql && ! data.jql.isEmpty() && ! data.jql.equals("null") )
				{
					SearchRequestResult issuesForFilter = _filterHelper.getIssuesForFilter(check.appUser, new FilterArg(data.jql));
					issueArrayList.addAll(issuesForFilter.issueList);
				}
			}
			else if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH) )
			{
				// issueKey holds a JSON array of keys; unknown keys give null issues, which the
				// loop below skips.
				JSONArray issueArr = new JSONArray(data.issueKey);
				for( int i=0; i < issueArr.length(); i++ )
				{
					issueArrayList.add( _issueManager.getIssueObject( issueArr.getString(i) ) );
				}
				resultNeedsToBeFiltered = true;
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.STANDARD) )
			{
				JSONArray issueArr = new JSONArray(data.issueKey);
				for( int i=0; i < issueArr.length(); i++ )
				{
					issueArrayList.add( _issueManager.getIssueObject( issueArr.getString(i) ) );
				}
				
				// STANDARD mode reports as issueInFilter whether the first listed issue matches
				// the active tree filter.
				Issue issue = issueArrayList.get(0);
				boolean issueInFilter = _filterHelper.isIssueInFilter(check.appUser, data.filterArg, issue);
				
				jsonTop.put("issueInFilter", issueInFilter);
			}
			
			JSONArray jsonIssues = new JSONArray();
			JSONObject jsonErrors = new JSONObject();
			JSONArray jsonErrorsExists = new JSONArray();
			JSONArray jsonErrorsInvalid = new JSONArray();
			JSONArray jsonErrorsNoPermission = new JSONArray();

			// Existing issues are refused only in definition trees; in a plan tree the same issue
			// can be added again unless addIssue returns null, which is also reported as already
			// present.
			List<Issue> issuesInTree = _projectTreeService.getAllIssuesForTree(prj, check.appUser, typeParam.myType);
			
			int itemCounter = 0;
			for( Issue issue : issueArrayList )
			{
				if( null == issue )
				{
					continue;
				}
				
				// The check runs before each issue, so at most 100 are added; only added issues
				// count, and with exactly 100 added limitReached is set even when no issue was
				// left.
				if( itemCounter == 100 )
				{
					
					break;
				}
				
				ProjectTreeItem item = null;
				boolean hasNoPermission = !_permissionManager.hasPermission
							(ProjectPermissions.BROWSE_PROJECTS, issue, check.appUser);
				
				boolean exists = false;
				boolean contains = typeParam.myType.equals(ProjectTreeService.TYPE.DEFINITION) && issuesInTree.contains(issue);
				
				if( !hasNoPermission )
				{
					if( contains )
					{
						exists = true;
					}
					else
					{
						item = _projectTreeOperationService.addIssue(prj, typeParam, folder, issue.getKey(), check.appUser);
						if (null == item)
						{
							exists = true;
						}
					}
				}
				
				if (!exists && !hasNoPermission)
				{
					if (resultNeedsToBeFiltered)
					{
						if (_filterHelper.isIssueInFilter(check.appUser, data.filterArg, issue))
						{
							jsonIssues.put(createJsonFor(typeParam, check.appUser, item));
						}
					}
					else
					{
						jsonIssues.put(createJsonFor(typeParam, check.appUser, item));
					}
					// The counter includes added issues hidden by the filter, so issuesAddedCount
					// can exceed the length of issues.
					itemCounter++;
				}	
				else
				{
					// Already present and unpermitted issues are reported by key; the invalid
					// array is always sent empty.
					if( exists )
					{
						jsonErrorsExists.put(issue.getKey());
					}
					else
					{
						jsonErrorsNoPermission.put(issue.getKey());
					}
				}
			}
		
			jsonTop.put("issues", jsonIssues);
			jsonTop.put("issuesAddedCount", itemCounter);
			
			if( jsonErrorsExists.length() > 0 || jsonErrorsInvalid.length() > 0 || jsonErrorsNoPermission.length() > 0 || itemCounter == 100)
			{
				jsonErrors.put("exists", jsonErrorsExists);
				jsonErrors.put("invalid", jsonErrorsInvalid);
				jsonErrors.put("noPermission", jsonErrorsNoPermission);
				if( itemCounter == 100 )
				{
					jsonErrors.put("limitReached", true);
				}
				jsonTop.put("errors", jsonErrors);
			}
		
			ServletHelper.writeJsonBody(resp, jsonTop);		
			
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleAddTestDefinition");
		}
	}

	/**
	 * Adds every project issue that is not yet an item of the definition tree into the given
	 * folder, then answers with that folder's items after filtering. Plan trees are refused.
	 * Example: project issues 10, 11 and 12 with 11 already in the tree adds 10 and 12.
	 */
	private void handleAddUnusedIssues(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddUnusedIssues data )
			throws IOException
	{
		loggerHelper.start("handleAddUnusedIssues");
		loggerHelper.param(check, resp, data);
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE) )
			{
				throw new BadData();
			}
			
			if(typeParam.myType == ProjectTreeService.TYPE.PLAN){
				throw new BadData();
			}
			
			ProjectTreeFolder folder;
			if( data.folderId == typeParam.rootId )
			{
				folder = typeParam.rootFolder;
			}
			else
			{
				folder = _projectTreeService.getFolder(prj,  data.folderId);
				if( null == folder )
				{
					throw new BadData();
				}
			}
			
			// The used list holds issue ids, which contains compares with each project issue's id.
			List<Long> usedItems = _projectTreeService.getItemsFlat(prj, typeParam.myType);
			List<Issue> issues = _filterHelper.getAllIssuesForProject(prj, check.appUser);
			
			for( Issue i : issues ){
				Long idIssue = i.getId();
				
				if( ! usedItems.contains(idIssue) ){					
					_projectTreeService.addItem(prj, folder, idIssue, check.appUser, typeParam);
				}
			}
			
			// No folders are listed and the prefix is empty, so only the folder's filtered items
			// are returned.
			JSONObject result = 
					createJsonForFolderContents(prj, typeParam, check.appUser, new ArrayList<ProjectTreeFolder>(), 
							getFilteredItems(check.appUser, data.filterArg, _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType,check.appUser)), "");
			
			ServletHelper.writeJsonBody(resp, result);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleAddUnusedIssues");
		}
	}

	/**
	 * Counts a prospective selection without changing the tree. Example: tree ids 10 and 11,
	 * selection 10, 12 and 13 give selected 3, present 1, and distinct 2 for a definition tree but
	 * 3 for a plan tree, where every selected issue counts.
	 */
	private void handleCountIssues(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddIssue data )
			throws IOException
	{
		loggerHelper.start("handleCountIssues");
		loggerHelper.param(check, resp, data);
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ) )
			{
				throw new BadData();
			}
			
			ArrayList<String> treeIssues = _projectTreeService.getAllIssueIdsForTree(prj, typeParam);
			List<String> newIssues = null;
			
			FilterArg filterArg = null;
			if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER) )
			{
				filterArg = new FilterArg(Integer.parseInt(data.filterId));
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL) )
			{
				filterArg = new FilterArg(data.jql);
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH) )
			{
				newIssues = new ArrayList<String>();
				JSONArray issueKeysJson = new JSONArray(data.issueKey);
				for (int i=0; i < issueKeysJson.length(); i++)
				{
					Issue issue = _issueManager.getIssueObject(issueKeysJson.getString(i));
					if (issue != null)
					{
						newIssues.add(issue.getId().toString());
					}
				}
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.ALL) )
			{
				// ALL mode selects every issue of the project through a JQL clause on the project
				// id.
				filterArg = new FilterArg("PROJECT = " + Long.toString(prj.getId()));
			}
				
			// SEARCH mode has already built its id list; the other modes resolve their filter
			// argument to ids here.
			if ( newIssues == null )
			{
				newIssues = _filterHelper.getIssueIdsForFilter(check.appUser, filterArg);
			}
			
			ArrayList<String> distinctIssues = getDistinctIssueIds(treeIssues,newIssues);
			
			int distinctIssuesSize;

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
			{
				distinctIssuesSize = distinctIssues.size();
			}
			else	// definitions in plan
			{
				// every selected issue counts for a plan
				distinctIssuesSize = newIssues.size();
			}
			
			JSONObject json = new JSONObject();
			
			json.put("mode", data.mode.getValue());
			json.put("selected", newIssues.size());
			json.put("distinct", distinctIssuesSize);
			json.put("present", newIssues.size() - distinctIssues.size());
			
			ServletHelper.writeJsonBody(resp, json);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleCountIssues");
		}
	}

	/**
	 * Returns only a folder's name and description; folderId and prjId come straight from the
	 * query, and a missing or non-numeric value ends in a bad request.
	 */
	private void handleFolderInfo(
			ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req, TypeParam typeParam) throws IOException
	{
		loggerHelper.start("handleFolderInfo");
		loggerHelper.param(check, req, resp);
		
		try
		{

			Long folderId = Long.valueOf(req.getParameter("folderId"));
			Long prjId = Long.valueOf(req.getParameter("prjId"));
			Project prj = _projectManager.getProjectObj(prjId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ) )
			{
				throw new BadData();
			}
			
			ProjectTreeFolder folder = _projectTreeService.getFolder(prj, folderId);
			
			JSONObject jsonTop = new JSONObject();
			jsonTop.put("name", folder.getName());
			jsonTop.put("description", folder.getDescription());
			
			ServletHelper.writeJsonBody(resp, jsonTop);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleFolderInfo");
		}
	}

    /**
     * YES renders folders only, leaving every issues array empty; moves and deletes use it when
     * only the folder structure changes.
     */
    private enum IGNORE_ISSUES {
        YES,
        NO
    }

    // ------------------------------------------------------------------
    // handle folder issue details
    private class RequestDataFolderIssuesDetail {
        public long projectId;
        public long folderId;
        public FilterArg filterArg;
    }

    /**
     * Answers with detail rows for the issues in one folder, the folder's description as text and
     * as rendered HTML, whether it has subfolders, and the user's create, edit and link rights.
     * Issues the user may not browse are left out.
     */
    private void handleFolderIssuesDetail(ServletHelper.CheckResult check, final HttpServletResponse resp, TypeParam typeParam, RequestDataFolderIssuesDetail data) throws IOException {
        loggerHelper.start("handleFolderIssuesDetail");
        loggerHelper.param(check, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_READ)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_READ)) throw new BadData();
            }

            //render folder description
            String folderDescription = "";
            final ProjectTreeFolder folder;
            // The root has no description of its own, so an empty one is rendered.
            if(data.folderId == typeParam.rootId) {
                folder = typeParam.rootFolder;
                folderDescription = "";
            } else {
                folder = _projectTreeService.getFolder(prj, data.folderId);
                if(null == folder) throw new BadData();
                folderDescription = folder.getDescription();
            }

            JSONObject jsonTop = new JSONObject();
            JSONArray jsonIssues = new JSONArray();
            
            List<ProjectTreeFolder> folderList = 
        		_projectTreeService.getChildrenFolders(prj, folder, typeParam.myType);
            List<ProjectTreeItem> folderItems = _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, check.appUser);

            List<ProjectTreeItem> items;
            if(FilterArg.isFilterSet(data.filterArg)) {
                items = getFilteredItems(check.appUser, data.filterArg, folderItems);
            } else {
                items = folderItems;
            }
            
            // Rendered status HTML is shared by the rows of this request, so each distinct status
            // is rendered once.
            HashMap<String,String> statusRendered = new HashMap<String, String>();
            for(ProjectTreeItem i: items) {
            	if(_permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, _issueOperationService.getIssueObject(Long.valueOf(i.getItem()), check.appUser), check.appUser)) {
                    jsonIssues.put(createFolderIssuesJson(typeParam, check, i, true, statusRendered));
            	}
            }
            
            if(0 < jsonIssues.length()) {
                jsonTop.put("issues", jsonIssues);
            }
            
            if(folderList.size()>0) {
                // folder is 1 when the folder has subfolders and 0 otherwise, not a count.
                jsonTop.put("folder", 1);
            } else {
                jsonTop.put("folder", 0);
            }
            jsonTop.put("description", folderDescription);
            jsonTop.put("descriptionHtml", _wikiRendererHelper.getHtmlForText(folderDescription));
            
            addPermissionValuesToJsonResult(prj, check.appUser, jsonTop);

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleFolderIssuesDetail");
        }
    }

    /**
     * Parsed edit body; the new name and description replace the old ones.
     */
    private class RequestDataRenameFolder {
        public long projectId;
        public long folderId;
        public String name;
        public String description;
        public FilterArg filterArg;
    }

    // ------------------------------------------------------------------
    // method editFolder
    private void handleEditFolder(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletResponse resp, RequestDataRenameFolder data) throws IOException {
        // Renames and re-describes a folder after validation against its siblings with the folder
        // itself passed as the existing one. Answers with the parent's refreshed folder list and
        // editedFolder numbered by its own position, or with {error}.
        loggerHelper.start("handleEditFolder");
        loggerHelper.param(check, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();
            } 

            // check that folder exists within the correct prj
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.folderId);
            if(null == folder) throw new BadData();
            final ProjectTreeFolder folderParent;
            // The parent is resolved from the stored folder, not from the request.
            if(folder.getParent() == typeParam.rootId) {
                folderParent = typeParam.rootFolder;
            } else {
                folderParent = _projectTreeService.getFolder(prj, folder.getParent());
                if(null == folderParent) throw new BadData();
            }            

            JSONObject error = checkFolderDataForErrorsJson(data.name, data.description, folderParent, prj, typeParam.myType, folder);
            JSONObject result = new JSONObject();
            if(null != error) {
                result.put("error", error);
            } else {
                final ProjectTreeFolder item = _projectTreeService.editFolder(prj, data.folderId, data.name, data.description);

                // render result of filtering combined with current tree
                ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
                result = createJsonForFolderContents(
                    prj,
                    typeParam,
                    check.appUser,
                    _projectTreeService.getChildrenFolders(prj, folderParent, typeParam.myType),
                    getFilteredItems(check.appUser, data.filterArg, new ArrayList<ProjectTreeItem>()),
                    determineTreeNumberingPrefixFor(settings, prj, folderParent, typeParam));

                // e.g. position 2 under the root gives "2", under folder "3" it gives "3.2".
                String prefix = getTreeNumberPrefixForPosition(settings, prj,folderParent, item.getPosition(),typeParam);
                result.put("editedFolder", createJsonFor(item, prefix));
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleEditFolder");
        }
    }

    // ------------------------------------------------------------------
    // method deleteItem
    private class RequestDataDeleteItem {
        public long projectId;
        public long itemId;
        public boolean isFolder;
        public JSONArray jsonOpened;
        public FilterArg filterArg;
        
    }

    /**
     * Deletes each listed folder or item and answers with one JSON object per entry. A missing
     * entry fails the request as not found when it is the only one; in a batch it is reported as
     * notFoundFolder or notFoundIssue and the others go on.
     */
    private void handleDeleteItem(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletResponse resp, List<RequestDataDeleteItem> requestDataDeleteItemList) throws IOException {
        loggerHelper.start("handleDeleteItem");
        loggerHelper.param(check, resp, requestDataDeleteItemList);
        try {
            JSONArray result = new JSONArray();
            boolean onlyOne = (1 == requestDataDeleteItemList.size());
            for(RequestDataDeleteItem data: requestDataDeleteItemList) {
                if(null == data) throw new BadData();
                Project prj = _projectManager.getProjectObj(data.projectId);
                
                if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

                // SELECT ACCORDING TO TYPE
                if(typeParam.myType == TYPE.DEFINITION) {
                    if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
                } else if (typeParam.myType == TYPE.PLAN) {
                    if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();
                } 

                JSONObject jsonResult = new JSONObject();
                if(data.isFolder) {
                    ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.itemId);
                    if(null == folder) { 
                        if(onlyOne) throw new NotFoundException("Folder does not exist.");
                        jsonResult.put("notFoundFolder", data.itemId);
                        result.put(jsonResult);
                        continue;
                    }
                    ProjectTreeFolder folderRoot = typeParam.rootFolder; 
                    // The parent is read before the delete so its remaining children can be
                    // reindexed afterwards.
                    ProjectTreeFolder parent = _projectTreeService.getFolder(prj, folder.getParent());

                    _projectTreeService.deleteFolder(prj, data.itemId, check.appUser);
                    _projectTreeService.reindexDefinitionFolder(prj, parent, typeParam.myType);
                    
                    ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
                    // With auto numbering the numbers of later folders change, so the whole tree
                    // is re-rendered from the root, folders only; without it only deletedFolder is
                    // sent.
                    if(isAutoNumbering(settings) ) {
                        jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderRoot, data.jsonOpened, determineTreeNumberingPrefixFor(settings, prj, typeParam.rootFolder, typeParam), IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg); 
                    }
                    jsonResult.put("deletedFolder", createJsonFor(folder, null));
                } else {                 
                    ProjectTreeItem item = _projectTreeService.getItem(prj, data.itemId);
                    if(null == item) { 
                        if(onlyOne) throw new NotFoundException("Issue does not exist.");
                        jsonResult.put("notFoundIssue", data.itemId);
                        result.put(jsonResult);
                        continue;
                    }
                    _projectTreeService.deleteItem(prj, data.itemId);
                    ProjectTreeFolder parentFolder = _projectTreeService.getFolder(prj, item.getFolder());
                    // Items left in the former folder are reindexed after the delete.
                    _projectTreeService.reindexDefinitionFolderItems(prj, parentFolder, typeParam.myType, check.appUser);
                    
                    jsonResult.put("deletedIssue", createJsonFor(typeParam, check.appUser, item));
                }
                result.put(jsonResult);
            }
            
            ServletHelper.writeJsonBody(resp, result);
        } catch (NotFoundException ex) {
           loggerHelper.error(ex);
            ServletHelper.sendNotFound(resp, ex.getMessage());
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp, ex);
        } finally {
            loggerHelper.end("handleDeleteItem");
        }
    }

    // ------------------------------------------------------------------
    // method folderContents
    private class RequestDataFolderContents {
        public long projectId;
        public long parentId;
        /**
         * Issue key from initialKey whose folder path is opened and selected; parentId is rootId
         * when no parent was sent.
         */
        public String issueKey;
        public FilterArg filterArg;
    }

    /**
     * Lists a folder's subfolders and issues, recursing into opened folders, and tells the client
     * which folder or item to select and which rights the user has.
     */
    private void handleFolderContents(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletRequest req, final HttpServletResponse resp, RequestDataFolderContents data, EXPAND_ALL expandAll) throws IOException {
        loggerHelper.start("handleFolderContents");
        loggerHelper.param(check, req, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_READ)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_READ)) throw new BadData();
            } 
            
            FolderContents folderContents = createFolderContents(prj, check.appUser, data, typeParam);

            JSONObject jsonResult = createJsonForFolderContentsAndOpenedFolders(
                typeParam, check.appUser, prj, folderContents.getFolder(), folderContents.getJsonOpened(),
                determineTreeNumberingPrefixFor(folderContents.getSettings(), prj, folderContents.getFolder(), typeParam), IGNORE_ISSUES.NO, expandAll, data.filterArg);

            // flag an item that is not in the tree and tell the client
            // which folder or issue to select
            if(!folderContents.isItemIsInRootFolder() && null == folderContents.getFolder() && folderContents.getProjectTreeFolderList() != null && 0 == folderContents.getProjectTreeFolderList().size()) {
                jsonResult.put("itemNotInTree", true);
            }
            // lastId stays -1 when neither stored state nor an initial issue named a node.
            if(folderContents.isLastIdIsFolder()) {
                jsonResult.put("selectFolder", folderContents.getLastId());
            } else {
                jsonResult.put("selectItem", folderContents.getLastId());
            }

            addPermissionValuesToJsonResult(prj, check.appUser, jsonResult);

            ServletHelper.writeJsonBody(resp, jsonResult);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleFolderContents");
        }       
    }

    /**
     * Gathers the folder to list, the project settings and the folder path to an initial issue;
     * the opened-folder state and last selected node are filled in by createOpenedJsonArray.
     */
    private FolderContents createFolderContents(Project prj, ApplicationUser appUser, RequestDataFolderContents data, TypeParam typeParam) throws BadData, JSONException {
        FolderContents folderContents = new FolderContents();
        folderContents.setLastId(-1l);
        folderContents.setLastIdIsFolder(false);
        folderContents.setItemIsInRootFolder(false);

        folderContents.setSettings(_projectSettingsService.getProjectSettings(appUser, prj));
        
        // The path is fetched only for a non-blank initial key, and addFolderPathToOpened later
        // walks it from its first folder inward.
        if(data.issueKey!= null && data.issueKey.trim().length() > 0){
            folderContents.setProjectTreeFolderList(_projectTreeOperationService.getPathByItem(prj, appUser, typeParam.myType, data.issueKey));
            folderContents.setIssue(_issueManager.getIssueByCurrentKey(data.issueKey));
        }

        // get folder that contains all children contents
        if(data.parentId == typeParam.rootId) {
            folderContents.setFolder(typeParam.rootFolder);
        } else {
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.parentId);
            if(null == folder) {
                throw new BadData();
            }
            folderContents.setFolder(folder);
        }

        createOpenedJsonArray(folderContents, prj, appUser, data, typeParam);

        return folderContents;
    }

    /**
     * Fills the opened-folder array and last selected node. At the root they come from the stored
     * state of the definition tree or of the plan; an initial issue overrides the last node and
     * adds its folder path to the opened array.
     */
    private void createOpenedJsonArray(FolderContents folderContents, Project prj, ApplicationUser appUser, RequestDataFolderContents data, TypeParam typeParam) throws BadData, JSONException {
        // create empty data structure for opened folders
        JSONArray opened = new JSONArray();
        folderContents.setJsonOpened(opened);

        ProjectSettingsPerPlan settingsPlan = getProjectSettingsPerPlan(prj, appUser, typeParam);

        // take opened folders from the database if in root folder
        if(data.parentId == typeParam.rootId) {
        	// determine path to last node and opened folders
            final String openedVal = getNode(folderContents, typeParam, settingsPlan, NodeOption.OPENED);
            // Stored opened state replaces the empty array only when present and non-empty.
            if((null != openedVal) && (!openedVal.isEmpty())) {
            	opened = new JSONArray(new JSONTokener(openedVal));
                folderContents.setJsonOpened(opened);
            }
            
            final String lastNode = getNode(folderContents, typeParam, settingsPlan, NodeOption.LAST);
            	// The stored last node is used only when no initial issue was resolved; the
            	// settings service extracts its kind and id.
            	if((null == folderContents.getIssue()) && (null != lastNode) && (!lastNode.isEmpty())) {
                folderContents.setLastIdIsFolder(_projectSettingsService.isLastNodeFolder(lastNode));
                folderContents.setLastId(_projectSettingsService.getLastNodeId(lastNode));
            }
        }

        // if issue is stored in a folder then determine last selected item accordingly
        if(folderContents.getProjectTreeFolderList().size() > 0) {
            // opened is the array held by folderContents, so adding the path here changes what is
            // rendered.
            addFolderPathToOpened(folderContents.getProjectTreeFolderList(), opened);
            final Issue issue = _issueOperationService.getIssueObject(data.issueKey, appUser);
            if(null == issue) throw new BadData();
            folderContents.setIssue(issue);

            // lastId becomes the tree item's id, not the issue id.
            folderContents.setLastId((long) _projectTreeService.getItemByItemId(prj, issue.getId(), typeParam.myType).getID());
            folderContents.setLastIdIsFolder(false);
        } else if (data.parentId == typeParam.rootId) {
            //Maybe the item is not in a folder
            Issue item = _issueOperationService.getIssueObject(data.issueKey, appUser);
            // At the root the initial issue may sit directly in the root folder; if it is an item
            // of this tree, its item id is selected.
            if(null != item){
                Long itemId = item.getId();
                ProjectTreeItem treeItem = _projectTreeService.getItemByItemId(prj, itemId, typeParam.myType);

                if(treeItem != null) {
                    folderContents.setLastId((long) _projectTreeService.getItemByItemId(prj, itemId, typeParam.myType).getID());
                }
            }
            folderContents.setFolderId(false);
            folderContents.setItemIsInRootFolder(true);
        }
    }

    /**
     * Plan trees keep per-plan settings; definition trees get null and use the project settings.
     */
    private ProjectSettingsPerPlan getProjectSettingsPerPlan(Project prj, ApplicationUser appUser, TypeParam typeParam) {
        return (typeParam.myType == TYPE.PLAN) ? 
        		_projectSettingsService.getProjectSettings(appUser, prj, typeParam.plan) : null;
    }

    /**
     * OPENED selects the stored opened-folder structure, LAST the stored last selected node.
     */
    enum NodeOption {
        OPENED ,LAST
    }

    /**
     * Returns the definition tree's value from project settings or a plan's value from its
     * per-plan settings; null when a plan has no settings.
     */
    private String getNode(FolderContents folderContents, TypeParam typeParam, ProjectSettingsPerPlan settingsPlan, NodeOption nodeOption) {
        switch (nodeOption) {
            case OPENED:
                if(typeParam.myType == TYPE.DEFINITION) {
                    return folderContents.getSettings().getNodeStructureForDef();
                } else if (settingsPlan != null){
                    return settingsPlan.getNodeStructure();
                }
                break;
            case LAST:
                if(typeParam.myType == TYPE.DEFINITION) {
                    return folderContents.getSettings().getLastNodeForDef();
                } else if (settingsPlan != null){
                    return settingsPlan.getLastNode();
                }
        }
        return null;
    }

	/**
	 * projectId is the tree's project, issueProjectId the project the new issue is created in; a
	 * null sourceIssueKey or a linkTypeId of -1 means no link is created.
	 */
	private class RequestDataCreateIssue {
		public long projectId;
		public long issueProjectId;
		public String issueType;
		public String summary;
		public String description;
		public long folderId;      
		public String sourceIssueKey = null;
		public long linkTypeId = -1;
		public FilterArg filterArg;

		public RequestDataCreateIssue() {}
	}

	private class RequestDataCreateIssueIssueTypes {
		public long projectId;
	}

	/**
	 * linkTypeDirection is in, inout or out as offered by createJsonForTraceTypes and decides
	 * which side of each link the listed issues take.
	 */
	private class RequestDataLinkIssue {
		public long projectId;
		public String issueKeyToLinkTo;
		public long linkTypeId;
		public String linkTypeDirection;
		public ArrayList<String> issueKeys;
	}

	/**
	 * The link is found by linkId, and the handler checks the keys against its source and
	 * destination.
	 */
	private class RequestDataDeleteLink {
		public long projectId;
		public String sourceKey;
		public String destinationKey;
		public long linkTypeId;
		public long linkId;
	}

	/**
	 * Prepares the create-issue dialog: the projects where the user may create issues, the
	 * non-subtask issue types of the tree's project and the choices remembered in the session.
	 */
	private void handleCreateIssueInit(ServletHelper.CheckResult check, HttpServletResponse resp, 
			TypeParam typeParam, RequestDataCreateIssueInit data) throws IOException {
		loggerHelper.start("handleCreateIssueInit");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			ArrayList<Project> projects = new ArrayList<Project>();
			Iterator<Project> it = _projectManager.getProjectObjects().iterator();
			while (it.hasNext()) {
				Project p = it.next();
				// Every project is scanned, so the list can include projects other than the tree's
				// own.
				if (_permissionAccess.hasAccess(check.appUser, p, PermissionAccessService.AccessByPrj.CREATE_ISSUE))
					projects.add(p);
			}

			Collection<IssueType> issueTypes = prj.getIssueTypes();

			JSONObject json = createCreateIssueInitJsonFor(projects, issueTypes);

			// The parser supplies a default when nothing is stored, so sessionData is sent
			// whenever parsing succeeded.
			if (data.sessionData != null)
				json.put("sessionData", createJSONForSessionData(data.sessionData));

			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssueInit");
		}
	}

	/**
	 * Creates an issue as the current user in the chosen project, adds it to the folder and, given
	 * a source issue and link type, links the source to it. Without a link the answer carries the
	 * folder's refreshed contents; with one it carries only the new issue.
	 */
	private void handleCreateIssue(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataCreateIssue data) throws IOException {
		loggerHelper.start("handleCreateIssue");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			Project prjNewIssue = _projectManager.getProjectObj(data.issueProjectId);
			if (prjNewIssue == null)
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prjNewIssue, PermissionAccessService.AccessByPrj.CREATE_ISSUE))
				throw new BadData();

			ProjectTreeFolder folder;
			if (data.folderId == typeParam.rootId)
				folder = typeParam.rootFolder;
			else {
				folder = _projectTreeService.getFolder(prj, data.folderId);
				if (folder == null)
					throw new BadData();
			}

			// The type is matched by id among the types of the new issue's project, so a type that
			// project lacks is rejected.
			IssueType issueType = null;
			Iterator<IssueType> it =prjNewIssue.getIssueTypes().iterator();
			while (it.hasNext()) {
				IssueType cmp = it.next();

				if ((cmp.getId().compareTo(data.issueType)) == 0) {
					issueType = cmp;
				}
			}
			if (issueType == null)
				throw new BadData();

			IssueLinkType linkType = null;
			// Only a positive link type id is looked up, and it must exist.
			if (data.linkTypeId > 0) {
				Iterator<IssueLinkType> itLink = _linkTypeManager.getIssueLinkTypes().iterator();
				while (itLink.hasNext()) {
					IssueLinkType l = itLink.next();
					if (l.getId().longValue() == data.linkTypeId)
						linkType = l;
				}
				if (linkType == null)
					throw new BadData();
			}

			Issue issueSource = null;
			if (data.sourceIssueKey != null)
				issueSource = _issueOperationService.getIssueObject(data.sourceIssueKey, check.appUser);

			MutableIssue issueBuilder = _issueFactory.getIssue();
			issueBuilder.setProjectObject(prjNewIssue);
			issueBuilder.setIssueTypeObject(issueType);
			issueBuilder.setSummary(data.summary);
			issueBuilder.setReporter(check.appUser);
			// Carriage returns are removed so line breaks are stored as plain newlines.
			if (data.description != null && data.description.length() > 0)
				issueBuilder.setDescription(data.description.replaceAll("\r", ""));

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("issue", issueBuilder);
			Issue issueNew = _issueManager.createIssueObject(check.appUser, values);

			ProjectTreeItem item = _projectTreeService.addItem(prj, folder, issueNew.getId().longValue(), check.appUser, typeParam);

			// A missing key, an unresolvable source issue or no link type means no link is made.
			if (data.sourceIssueKey == null || issueSource == null || linkType == null) {
				List<ProjectTreeFolder> folders = _projectTreeService.getChildrenFolders(prj, folder, typeParam.myType);
				List<ProjectTreeItem> items = _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, check.appUser);
				ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);

				JSONObject jsonTop = createJsonForFolderContents(prj, typeParam, check.appUser, folders, getFilteredItems(check.appUser, data.filterArg, items),
						determineTreeNumberingPrefixFor(settings, prj, folder, typeParam));
				jsonTop.put("createdIssue", createJsonFor(typeParam, check.appUser, item));
				ServletHelper.writeJsonBody(resp, jsonTop);
			} else {
				// The source issue is the link's source and the new issue its destination, with
				// sequence 1.
				_linkManager.createIssueLink(issueSource.getId(), issueNew.getId(), linkType.getId(), 1L, check.appUser);

				JSONArray jsonIssues = new JSONArray();
				jsonIssues.put(createJsonFor(typeParam, check.appUser, item));

				JSONObject jsonTop = new JSONObject();
				jsonTop.put("issues", jsonIssues);
				jsonTop.put("createdIssue", createJsonFor(typeParam, check.appUser, item));
				ServletHelper.writeJsonBody(resp, jsonTop);
			}

		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssue");
		}
	}

	/**
	 * Lists the non-subtask issue types of the project named by prj.
	 */
	private void handleCreateIssueIssueTypes(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataCreateIssueIssueTypes data) throws IOException {
		loggerHelper.start("handleCreateIssueIssueTypes");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			JSONObject jsonTop = new JSONObject();
			jsonTop.put("issueTypes", createJsonFor(prj.getIssueTypes()));

			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssueIssueTypes");
		}
	}

	/**
	 * Delegates the import with a definition tree type and a result object whose totals start at
	 * 0. If the service stored an error in that object before throwing, the object is sent as the
	 * body instead of a bad request.
	 */
	private void handleImportPlan(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleImportPlan");
		loggerHelper.param(check, resp, req);
		
		JSONObject jsonTop = new JSONObject();
		try {
			jsonTop.put("TotalIssuesAdded", 0);
			jsonTop.put("TotalNewIssues", 0);
			jsonTop.put("TotalIssuesAlreadyInTree", 0);

			_importTestService.handleImportPlan(check, resp, req, _importTestService.getOperationImportRequestData(req, getServletContext()),
					jsonTop, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
		} catch (Exception ex) {
			loggerHelper.error(ex);
			if (jsonTop.has("error"))
				ServletHelper.writeJsonBody(resp, jsonTop);
			else
				ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleImportPlan");
		}
	}

	/**
	 * Links each listed issue with the target issue: in and inout make the listed issue the
	 * source, out makes the target the source, and the user needs the link right on whichever
	 * issue is the source. The target is skipped if listed; the answer names the target and joins
	 * all keys.
	 */
	private void handleLinkIssue(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataLinkIssue data) throws IOException {
		loggerHelper.start("handleLinkIssue");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				throw new BadData();

			JSONObject json = new JSONObject();

			Issue issueToLinkTo = _issueOperationService.getIssueObject(data.issueKeyToLinkTo, check.appUser);
			if (issueToLinkTo == null)
				throw new BadData();

			for (String issueKey: data.issueKeys) {
				Issue issue = _issueOperationService.getIssueObject(issueKey, check.appUser);			
				if (issue == null)
					throw new BadData();

				if (issue.getId().equals(issueToLinkTo.getId()))
					continue;

				// Any other direction value creates no link for that issue but the request still
				// succeeds.
				if (data.linkTypeDirection.equals("in") || data.linkTypeDirection.equals("inout")) {
					if (!_permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, check.appUser))
						throw new BadData();
					_linkManager.createIssueLink(issue.getId(), issueToLinkTo.getId(), data.linkTypeId, 1L, check.appUser);
				}
				else if (data.linkTypeDirection.equals("out")) {
					if (!_permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issueToLinkTo, check.appUser))
						throw new BadData();
					_linkManager.createIssueLink(issueToLinkTo.getId(), issue.getId(), data.linkTypeId, 1L, check.appUser);
				}
			}

			json.put("issueKey", issueToLinkTo.getKey());
			json.put("issueSummary", issueToLinkTo.getSummary());
			json.put("issueURL", _urlHelper.createUrlFor(issueToLinkTo));
			// Keys are joined with a comma and a space, e.g. PRJ-1 and PRJ-2 give "PRJ-1, PRJ-2".
			StringBuilder issueKeys = new StringBuilder();
			for (int i=0; i<data.issueKeys.size(); ++i) {
				issueKeys.append(data.issueKeys.get(i));
				if (i < data.issueKeys.size()-1)
					issueKeys.append(", ");
			}
			json.put("issueKeys", issueKeys);
			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleLinkIssue");
		}
	}

	/**
	 * Removes a link only after checking that it exists, that the sent source and destination keys
	 * are its actual ends, and that the user may link the source issue.
	 */
	private void handleDeleteLink(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataDeleteLink data) throws IOException {
		loggerHelper.start("handleDeleteLink");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				throw new BadData();

			IssueLink issueLink = _linkManager.getIssueLink(data.linkId);			
			if (issueLink == null)
				throw new BadData();

			if (data.sourceKey == null || data.destinationKey == null)
				throw new BadData();

			Issue issueSource = _issueOperationService.getIssueObject(data.sourceKey, check.appUser);
			Issue issueDestination = _issueOperationService.getIssueObject(data.destinationKey, check.appUser);
			if (issueSource == null || issueDestination == null)
				throw new BadData();

			if (!issueSource.getId().equals(issueLink.getSourceId()) || !issueDestination.getId().equals(issueLink.getDestinationId()))
				throw new BadData();

			if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.LINK_ISSUES, issueSource, check.appUser))
				throw new BadData();

			_linkManager.removeIssueLink(issueLink, check.appUser);			

			JSONObject json = new JSONObject();
			json.put("success", true);

			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleDeleteLink");
		}
	}

	/**
	 * Saves either a saved Jira filter by id or a JQL string as the tree's filter for this user
	 * and project; a body with neither key is a bad request.
	 */
	private void handleSaveFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleSaveFilter");
		loggerHelper.param(check, resp, req);

		try {
			JSONObject obj = ServletHelper.readJsonBody(req);
            long projectId = obj.getLong("prj");
            
            Project prj = _projectManager.getProjectObj(projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			
			JSONObject json = new JSONObject();
			
			if (obj.has("filterId")) {
				long jiraFilterId = obj.getLong("filterId");
				String jiraFilterName = "";
				// A filter id of 0 or less is saved with an empty name and no lookup.
				if (jiraFilterId > 0) {
					SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
					SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, jiraFilterId);
					jiraFilterName = searchRequest.getName();
				}
				_projectTreeFilterService.saveFilterId(check.appUser, prj, typeParam.myType, jiraFilterId, jiraFilterName);
				
				json.put("success", true);
				json.put("filterName", jiraFilterName);
				
			} else if (obj.has("filterJQL")) {
				_projectTreeFilterService.saveFilterJQL(check.appUser, prj, typeParam.myType, obj.getString("filterJQL"));
				
				json.put("success", true);
			} else {
				throw new BadData();
			}
            ServletHelper.writeJsonBody(resp, json);
			
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleSaveFilter");
		}
	}

	/**
	 * Returns the stored filter state for this user, project and tree type as plain JSON fields.
	 */
	private void handleLoadFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleLoadFilter");
		loggerHelper.param(check, resp, req);

		try {
			long projectId = Long.valueOf(req.getParameter("prj"));
			Project prj = _projectManager.getProjectObj(projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			
			ProjectTreeFilter filter = _projectTreeFilterService.getFilter(check.appUser, prj, typeParam.myType);
			
			JSONObject json = new JSONObject();
			json.put("user", filter.getUser());
			json.put("projectId", filter.getProject());
			json.put("activeFilter", filter.getActiveFilter());
			json.put("submittedFilter", filter.getSubmittedFilter());
			json.put("filterId", filter.getFilterId());
			json.put("filterName", filter.getFilterName());
			json.put("filterJQL", filter.getFilterJQL());
            ServletHelper.writeJsonBody(resp, json);
			
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleLoadFilter");
		}
	}

  /**
   * Create-issue choices remembered in the session per tree project: the project and issue type
   * last used.
   */
  private class AddIssueSessionData
  {
    public long projectId;
    public String issueType;
  }

  /**
   * Toggles the active filter kind and returns the new state.
   */
  private void handleSwitchFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
    loggerHelper.start("handleSwitchFilter");
    loggerHelper.param(check, resp, req);
    try {
      long projectId = Long.valueOf(req.getParameter("prj"));
      Project prj = _projectManager.getProjectObj(projectId);
      if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
        throw new BadData();
      }
      ProjectTreeFilter filter = _projectTreeFilterService.switchActiveFilter(check.appUser, prj, typeParam.myType);
      JSONObject json = new JSONObject();
      json.put("user", filter.getUser());
      json.put("projectId", filter.getProject());
      json.put("activeFilter", filter.getActiveFilter());
      // For the advanced kind with a saved filter, the filter's JQL is sent along.
      if (filter.getActiveFilter().equals(ProjectTreeFilterService.ActiveFilter.ADVANCED.toString()) && filter.getFilterId() > 0) {
        SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
        SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, filter.getFilterId());
        json.put("jql", searchRequest.getQuery().getQueryString());
      }
      ServletHelper.writeJsonBody(resp, json);
    } catch (Exception ex) {
      loggerHelper.error(ex);
      ServletHelper.sendBadRequest(resp);
    } finally {
      loggerHelper.end("handleSwitchFilter");
    }
  }

  /**
   * Merges a folder path into the nested opened structure, where each node is {i: folder id, c:
   * child array}, reusing existing nodes and creating missing ones. Example: path 5 then 9 into []
   * gives [{i:5,c:[{i:9,c:[]}]}]; a later path 5 then 12 adds {i:12,c:[]} beside 9.
   */
  private void addFolderPathToOpened(List<ProjectTreeFolder> projectTreeFolderList,
    JSONArray opened) throws JSONException
  {
    loggerHelper.start("addFolderPathToOpened");
    loggerHelper.param(projectTreeFolderList, opened);
    try
    {
      JSONArray level = opened;
      for (ProjectTreeFolder f : projectTreeFolderList)
      {
        JSONObject found = null;
        for (int i = 0; i < level.length(); ++i)
        {
          JSONObject o = level.getJSONObject(i);
          if (o.has("i") && o.getInt("i") == f.getID())
          {
            found = o;
            break;
          }
        }
        // A new node always gets a child array, so the next folder of the path is added beneath
        // it.
        if (found == null)
        {
          JSONArray children = new JSONArray();
          found = new JSONObject();
          found.put("i", f.getID())
            .put("c", children);
          level.put(found);
          level = children;
        }
        else
        {
          // An existing node without c gets one so the walk can go deeper.
          JSONArray children = found.optJSONArray("c");
          if (children == null)
          {
            children = new JSONArray();
            found.put("c", children);
          }
          level = children;
        }
      }
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
    }
    finally
    {
      loggerHelper.end("addFolderPathToOpened");
    }

  }

  /**
   * Renders a folder's children and, for each child that is open, expanded or under a filter, its
   * own contents under "contents" by recursion, numbering each level from the parent prefix. With
   * a filter, child folders whose rendered contents are empty are dropped. Returns null if
   * rendering fails.
   */
  private JSONObject createJsonForFolderContentsAndOpenedFolders(
    TypeParam typeParam,
    ApplicationUser appUser,
    Project prj,
    ProjectTreeFolder folderParent,
    JSONArray jsonOpened,
    String numTreePrefix,
    IGNORE_ISSUES ignoreIssues,
    EXPAND_ALL expand,
    FilterArg filterArg
  )
    throws JSONException
  {
    loggerHelper.start("createJsonForFolderContentsAndOpenedFolders");
    loggerHelper.param(appUser, prj, folderParent, jsonOpened, numTreePrefix, ignoreIssues);
    try
    {
      List<ProjectTreeFolder> folders = _projectTreeService.getChildrenFolders(prj, folderParent, typeParam.myType);
      boolean filtered = FilterArg.isFilterSet(filterArg);
      boolean expandAll = (expand == EXPAND_ALL.YES);
      // IGNORE_ISSUES.YES skips loading items, so getFilteredItems returns an empty list.
      List<ProjectTreeItem> items = (ignoreIssues == IGNORE_ISSUES.YES) ? new ArrayList<>() :
          _projectTreeService.getItemsInFolder(prj, folderParent, typeParam.myType, appUser);
      List<ProjectTreeItem> filteredItems = getFilteredItems(appUser, filterArg, items);
      JSONObject jsonResult = createJsonForFolderContents(
        prj, typeParam, appUser, folders, filteredItems, numTreePrefix);
      String msgFormat;
      // At the root a child's number is its index alone, below it the index follows this folder's
      // prefix; e.g. the second child is "2" at the root and "3.2" under folder "3".
      if (folderParent == typeParam.rootFolder)
      {
        msgFormat = "{1}";
      }
      else
      {
        msgFormat = "{0}.{1}";
      }
      // Recursion happens only when there are folders and at least one is opened, everything is
      // expanded or a filter is set.
      if (jsonResult.has("folders") && jsonResult.getJSONArray("folders").length() > 0
        && (jsonOpened.length() > 0 || expandAll || filtered))
      {
        HashMap<JSONObject, Boolean> toRemove = new HashMap<JSONObject, Boolean>();
        JSONArray jsonFolders = jsonResult.getJSONArray("folders");
        JSONArray jsonEmptyOpened = new JSONArray();
        String prefix = null;
        for (int iFolder = 0; iFolder < jsonFolders.length(); ++iFolder)
        {
          // prefix is the child's own number and becomes the prefix of the recursive call; with
          // numbering off null is passed down.
          if (numTreePrefix != null)
          {
            prefix = MessageFormat.format(msgFormat,
              numTreePrefix,
              iFolder + 1);
          }
          try
          {
            JSONObject jsonFolder = jsonFolders.getJSONObject(iFolder);
            ProjectTreeFolder folder = null;
            long idFolder = jsonFolder.getLong("id");
            for (ProjectTreeFolder f : folders)
            {
              if (f.getID() == idFolder)
              {
                folder = f;
              }
            }
            if (folder != null)
            {
              // With expand-all or a filter, opened state is ignored: the loop runs once with
              // iOpen 0 and treats the folder as open with an empty sub-state. Otherwise each
              // opened entry is scanned for this folder's id, and only an entry with a c array
              // opens it.
              boolean ignoreOpened = (expandAll || filtered);
              for (int iOpen = 0;
                ignoreOpened && iOpen == 0 || !ignoreOpened && iOpen < jsonOpened.length();
                ++iOpen)
              {
                JSONObject jsonOpen = ignoreOpened ? null : jsonOpened.getJSONObject(iOpen);
                if ( ignoreOpened || jsonOpen.has("i"))
                {
                  long idOpen = ignoreOpened ? idFolder : jsonOpen.getLong("i");
                  if ( idOpen == idFolder && (ignoreOpened || jsonOpen.has("c")))
                  {
                    JSONArray jsonSubOpened;
                    if (jsonOpen != null && jsonOpen.has("c"))
                    {
                      jsonSubOpened = jsonOpen.getJSONArray("c");
                    }
                    else
                    {
                      jsonSubOpened = jsonEmptyOpened;
                    }
                    JSONObject jsonContents = createJsonForFolderContentsAndOpenedFolders(typeParam, appUser,
                      prj, folder, jsonSubOpened, prefix, ignoreIssues, expand, filterArg);
                    // A folder whose recursive result has neither folders nor issues is marked; it
                    // is removed only when filtering.
                    if ((!jsonContents.has("folders")
                      || jsonContents.getJSONArray("folders").length() == 0)
                      && (!jsonContents.has("issues")
                        || jsonContents.getJSONArray("issues").length() == 0
                    ))
                    {
                      toRemove.put(jsonFolder, true);
                    }
                    // Without a filter the contents are always attached; with one they are
                    // attached only when the opened entry at iOpen, which is the first one, names
                    // this folder.
                    boolean byOpened = !FilterArg.isFilterSet(filterArg);
                    if (!byOpened && iOpen < jsonOpened.length())
                    {
                      JSONObject json = jsonOpened.getJSONObject(iOpen);
                      if (json.has("i"))
                      {
                        byOpened = json.getLong("i") == idFolder;
                      }
                    }
                    if (byOpened)
                    {
                      jsonFolder.put("contents", jsonContents);
                    }
                  }
                }
              }
            }
          }
          catch (Exception ex)
          {
            // A failure on one folder is logged and that folder is left without contents.
            loggerHelper.error(ex);
          }
        }
        // Rebuilds the array without the marked folders; the lookup uses the same JSONObject
        // instances that were marked.
        if (filtered && toRemove.size() != 0)
        {
          JSONArray jsonNewFolders = new JSONArray();
          long folderListLength = jsonFolders.length();
          for (int iFolder = 0; iFolder < folderListLength; ++iFolder)
          {
            if (!toRemove.containsKey(jsonFolders.get(iFolder)))
            {
              jsonNewFolders.put(jsonFolders.get(iFolder));
            }
          }
          jsonResult.put("folders", jsonNewFolders);
        }
      }
      return jsonResult;
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createJsonForFolderContentsAndOpenedFolders");
    }
  }

  /**
   * Builds {folders, issues}, numbering folders from numFolderTreePrefix: null leaves them
   * unnumbered, an empty prefix numbers them 1, 2 and so on, and prefix "3" gives "3.1", "3.2".
   * Returns null on failure.
   */
  private JSONObject createJsonForFolderContents(Project prj, TypeParam typeParam, ApplicationUser appUser, List<ProjectTreeFolder> folders, List<ProjectTreeItem> items, String numFolderTreePrefix)
    throws JSONException
  {
    loggerHelper.start("createJsonForFolderContents");
    loggerHelper.param(appUser, folders, items, numFolderTreePrefix);
    try
    {
      JSONObject jsonTop = new JSONObject();
      JSONArray jsonFolders = new JSONArray();
      long num = 0;
      String prefix = null;
      String msgFormat;
      if (numFolderTreePrefix != null && numFolderTreePrefix.length() == 0)
      {
        msgFormat = "{1}";
      }
      else
      {
        msgFormat = "{0}.{1}";
      }
      for (ProjectTreeFolder f : folders)
      {
        ++num;
        if (numFolderTreePrefix != null)
        {
          prefix = MessageFormat.format(msgFormat,
            numFolderTreePrefix,
            num);
        }
        // Passing project and type adds hasChild to each folder.
        jsonFolders.put(createJsonFor(f, prefix, prj, typeParam));
      }
      jsonTop.put("folders", jsonFolders);
      JSONArray jsonIssues = new JSONArray();
      for (ProjectTreeItem i : items)
      {
        jsonIssues.put(createJsonFor(typeParam, appUser, i));
      }
      jsonTop.put("issues", jsonIssues);
      return jsonTop;
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createJsonForFolderContents");
    }
  }

  /**
   * Builds a detail row for one tree item with key, links, type, summary, status with icon and
   * rendered HTML, priority and description. Returns null when the issue is missing, the user may
   * not browse it, or anything fails.
   */
  private JSONObject createFolderIssuesJson(TypeParam typeParam, ServletHelper.CheckResult checkResult, ProjectTreeItem item, boolean withDescription, HashMap<String, String> statusRendered)
    throws JSONException
  {
    loggerHelper.start("createFolderIssuesJson");
    loggerHelper.param(checkResult, item, withDescription);
    try
    {
      if (item == null)
      {
        throw new BadData();
      }
      Issue issue = _issueOperationService.getIssueObject(
        Long.valueOf(item.getItem()), checkResult.appUser);
      if (issue != null && _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, checkResult.appUser))
      {
        JSONObject json = new JSONObject();
        Field statusField = _fieldManager.getField("status");
        HashMap<String, Object> issueStatusHashMap = new HashMap<String, Object>();
        Priority issuePriority = issue.getPriorityObject();
        json.put("key", issue.getKey())
          .put("issueId", issue.getId())
          .put("icon_url", getIconUrlWithTestSteps(typeParam, issue.getId()))
          .put("issueType", issue.getIssueTypeObject().getName())
          .put("url", _urlHelper.createUrlFor(issue))
          .put("summary", issue.getSummary())
          .put("summary_url", ComponentAccessor.getApplicationProperties().getString(  "jira.baseurl") + "/browse/" + issue.getKey())
          .put("status", issue.getStatusObject().getName())
          .put("statusIconUrl", _urlHelper.createStatusIconUrlFor(issue));
        json.put("id", item.getID());
        // Status HTML needs a navigable status field; otherwise statusHTML is left out.
        if (statusField != null && (statusField instanceof NavigableField))
        {
          // rendered status HTML is cached per status id
          String statusId = issue.getStatusObject().getId();
          // Looked up by status id in the per-request cache; a miss renders the column view once
          // and stores it.
          String statusHTML = statusRendered.get(issue.getStatusObject().getId());
          if ( statusHTML != null )
          {
            json.put("statusHTML", statusHTML);
          }
          else
          {
            String columnViewHtml = ((NavigableField) statusField).getColumnViewHtml(null, issueStatusHashMap, issue);
            statusRendered.put(statusId, columnViewHtml);
            json.put("statusHTML", columnViewHtml);
          }
        }
        if (issuePriority != null)
        {
          json.put("priority", issuePriority.getName())
            .put("priorityIconUrl", _urlHelper.createPriorityIconUrlFor(issue));
        }
        ProjectTreeDataIssue result = null;
        result = (withDescription) ?
          _projectTreeOperationService.getIssueDetailHtml(checkResult.appUser, item, EnumConstants.DETAILS.NO) :
          _projectTreeOperationService.getIssueDetail(checkResult.appUser, item, EnumConstants.DETAILS.NO);
        if (withDescription && result != null)
        {
          json.put("description", result.description)
            .put("description_html", result.description_html);
        }
        else
        {
          json.put("description", "")
            .put("description_html", "");
        }
        // When the field layout has a description item, description_html is replaced by the
        // description rendered with that field's renderer, even when withDescription is false.
        FieldLayoutItem layoutitem=_fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("description");

        if (layoutitem != null) {
          json.put("description_html", _rendererManager.getRenderedContent(layoutitem, issue));
        }
        return json;
      }
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createFolderIssuesJson");
    }
    return null;
  }

  /**
   * Projects as {id, name} pairs plus the issue types for the dialog.
   */
  private JSONObject createCreateIssueInitJsonFor(List<Project> projects, Collection<IssueType> issueTypes)
    throws JSONException
  {
    JSONObject jsonTop = new JSONObject();
    JSONArray jsonProjects = new JSONArray();
    for (Project p : projects)
    {
      JSONObject jsonPrj = new JSONObject();
      jsonPrj.put("id", p.getId())
        .put("name", p.getName());
      jsonProjects.put(jsonPrj);
    }
    jsonTop.put("projects", jsonProjects);
    jsonTop.put("issueTypes", createJsonFor(issueTypes));
    return jsonTop;
  }

  private JSONArray createJsonFor(Collection<IssueType> issueTypes)
    throws JSONException
  {
    JSONArray jsonTop = new JSONArray();
    for (IssueType t : issueTypes)
    {
      // Sub-task types are left out of the list.
      if (!t.isSubTask())
      {
        JSONObject jsonType = new JSONObject();
        jsonType.put("id", t.getId())
          .put("name", t.getName());
        jsonTop.put(jsonType);
      }
    }
    return jsonTop;
  }

  private JSONObject createJSONForSessionData(AddIssueSessionData sessionData)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("projectId", sessionData.projectId);
    json.put("issueType", sessionData.issueType);
    return json;
  }

  /**
   * Whether folders get numbering prefixes; determineTreeNumberingPrefixFor and the move and
   * delete handlers decide through it.
   */
  private boolean isAutoNumbering(ProjectSettings settings)
  {
    return _projectSettingsService.isBooleanTrue(settings.getAutoNumbering(), true);
  }

  /**
   * Number of a child at position under folder: null with numbering off, the position alone under
   * the root, otherwise folder prefix and position, e.g. "2" and 4 give "2.4".
   */
  private String getTreeNumberPrefixForPosition(ProjectSettings settings, Project prj, ProjectTreeFolder folder, long position, TypeParam typeParam)
  {
    String prefix = determineTreeNumberingPrefixFor(settings, prj, folder, typeParam);
    if (prefix == null)
    {
      return null;
    }
    if (folder == typeParam.rootFolder)
    {
      return Long.toString(position);
    }
    return MessageFormat.format("{0}.{1}", prefix, position);
  }

  /**
   * Null settings count as numbering off.
   */
  private String determineTreeNumberingPrefixFor(ProjectSettings settings, Project prj, ProjectTreeFolder folder, TypeParam typeParam)
  {
    if (settings != null && isAutoNumbering(settings))
    {
      return determineNumberingPrefixFor(prj, folder, typeParam);
    }
    return null;
  }

  /**
   * Computes a folder's number from its 1-based position among its parent's children, prefixed by
   * the parent's number through recursion; the root and a null folder yield an empty prefix.
   * Example: the third child of the second top folder gets "2" for its parent and "2.3" for
   * itself.
   */
  private String determineNumberingPrefixFor(Project prj, ProjectTreeFolder folderToPrefix, TypeParam typeParam)
  {
    loggerHelper.start("determineNumberingPrefixFor");
    loggerHelper.param(prj, folderToPrefix, typeParam);
    try
    {
      List<ProjectTreeFolder> folders;
      // A null folder counts as the root, which also covers the definition tree, whose root folder
      // is null.
      boolean useRootId = (folderToPrefix == null || folderToPrefix.equals(typeParam.rootFolder));
      long parentId = (useRootId) ? typeParam.rootId : folderToPrefix.getParent();
      long folderToPrefixId = (useRootId) ? typeParam.rootId : folderToPrefix.getID();
      ProjectTreeFolder parent = typeParam.rootFolder;
      if (parentId == typeParam.rootId)
      {
        folders = _projectTreeService.getChildrenFolders(prj, typeParam.rootFolder, typeParam.myType);
      }
      else
      {
        // get parent folder (for recursive calls)
        parent = _projectTreeService.getFolder(prj, parentId);
        // Reaching the root through a parent lookup ends the recursion with an empty prefix.
        if (parent == typeParam.rootFolder)
        {
          return "";
        }
        folders = _projectTreeService.getChildrenFolders(prj, parent, typeParam.myType);
      }
      // If the id is not found, pos ends at the sibling count; this happens for the root itself,
      // whose result is discarded below.
      long pos = 0;
      for (ProjectTreeFolder f : folders)
      {
        ++pos;
        if (f.getID() == folderToPrefixId)
        {
          break;
        }
      }
      if (folderToPrefix == typeParam.rootFolder)
      {
        return "";
      }
      String prefix = determineNumberingPrefixFor(prj, parent, typeParam);
      // The dot is inserted only below the first level, so a top folder reads "2", not ".2".
      String point = (!prefix.isEmpty()) ? "." : "";
      return MessageFormat.format("{0}{1}{2}", prefix, point, pos);
    }
    finally
    {
      loggerHelper.end("determineNumberingPrefixFor");
    }
  }

	//endregion

	//=========================================================================
	//region common methods
	private interface FilterItemsGeneric {
		/**
		 * Strategy for taking all items or only those whose issue id is a key of the possible map.
		 */
		void useAll();
		void useByPossible(HashMap<String, Boolean> possible);
	};

	/**
	 * Copies matching items into the caller's result list; getFilteredItems hands that list in and
	 * returns it.
	 */
	private class FilterOnTreeItem implements FilterItemsGeneric {
		//region members
		private List<ProjectTreeItem> _result;
		private List<ProjectTreeItem> _items;
		//endregion

		public FilterOnTreeItem(List<ProjectTreeItem> result, List<ProjectTreeItem> items) {
			_result = result;
			_items = items;
		}

		@Override
		public void useAll() {
			_result.addAll(_items);
		}

		@Override
		public void useByPossible(HashMap<String, Boolean> possible) {
			for(ProjectTreeItem item : _items) {
				// Keys of possible are issue ids as strings, so the item's issue id is converted
				// before lookup.
				String itemId = String.valueOf(item.getItem());
				if (possible.containsKey(itemId)) {
					_result.add(item);
				}
			}
		}
	};

	/**
	 * Returns a new list; with no filter set, or when the helper yields no possible map, it holds
	 * all items in their original order.
	 */
	private List<ProjectTreeItem> getFilteredItems(ApplicationUser appUser, FilterArg filterArg, List<ProjectTreeItem> items) throws Exception {
		List<ProjectTreeItem> result = new ArrayList<>();
		filterIssueItemsGeneric(appUser, filterArg, new FilterOnTreeItem(result, items));
		return result;
	}

	private void filterIssueItemsGeneric(ApplicationUser appUser, FilterArg filterArg, FilterItemsGeneric generic) throws Exception {
		HashMap<String, Boolean> issuesPossible = null;
		if (FilterArg.isFilterSet(filterArg)) {
			issuesPossible = _filterHelper.getIssuesPossible(appUser, filterArg);
		}

		// -> we are filtering
		if (FilterArg.isFilterSet(filterArg) && issuesPossible != null) {
			generic.useByPossible(issuesPossible);
		}
		// -> we are not filtering: we take all items
		else {
			generic.useAll();
		}
	}

	//endregion

	//region common conversion methods
	private JSONObject createJsonFor(ProjectTreeFolder f, String prefix) throws JSONException {
		return createJsonFor(f, prefix, null, null);
	}

	/**
	 * Serializes a folder; a non-null prefix becomes part of name_display, e.g. "1.2) Setup",
	 * while name keeps the plain name. hasChild is added only when project and type are given, as
	 * it needs a service lookup.
	 */
	private JSONObject createJsonFor(ProjectTreeFolder f, String prefix, Project prj, TypeParam typeParam) throws JSONException {
		String name = f.getName();
		String nameDisplay;
		if (prefix == null) {
			nameDisplay = name;
		}
		else {
			nameDisplay = MessageFormat.format("{0}) {1}", prefix, name);
		}
		JSONObject jsonFolder = new JSONObject()
				.put("id", f.getID())
				.put("name", name)
				.put("name_display", nameDisplay)
				.put("parent", f.getParent())
				.put("prevParent", f.getPreviousParent())
				.put("description", f.getDescription())
				.put("position", f.getPosition())
				;
		if (prj != null && typeParam != null) {
			jsonFolder.put("hasChild", _projectTreeService.hasChildren(prj, f, typeParam.myType));
		}
		return jsonFolder;
	}

	private JSONObject createJsonFor(TypeParam typeParam, ApplicationUser appUser, ProjectTreeItem item) throws JSONException {
		return createJsonFor(typeParam, appUser, item, false);
	}

	/**
	 * Serializes a tree item from the issue detail service, with description fields only when
	 * asked; returns null when the detail lookup or serialization fails.
	 */
	private JSONObject createJsonFor(TypeParam typeParam, final ApplicationUser appUser, final ProjectTreeItem item, boolean withDescription) throws JSONException {
		loggerHelper.start("createJsonFor");
		loggerHelper.param(appUser, item, withDescription);
		try {
			final ProjectTreeDataIssue result = withDescription 
				? _projectTreeOperationService.getIssueDetailHtml(appUser, item, EnumConstants.DETAILS.NO)
				: _projectTreeOperationService.getIssueDetail(appUser, item, EnumConstants.DETAILS.NO);
			//region only exists if info could be retrieved
			JSONObject json = new JSONObject();
			json.put("key", result.key)
					.put("url", result.url)
					.put("issueId", result.issueId)
					.put("summary", result.summary)
					.put("icon_url", getIconUrlWithTestSteps(typeParam, Long.valueOf(result.issueId)))
					.put("issueType", result.issueType)
					.put("id", result.id)
					.put("position", item.getPosition())
					.put("positionTime", item.getPositionTime())
			;
			if (withDescription) {
				json.put("description", result.description).put("description_html", result.description_html);
			}
			return json;
			//endregion
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("createJsonFor");
		}
		return null;
	}

	/**
	 * Issues with test steps get a dedicated icon from the tree's web resource, chosen by tree
	 * type; others use their issue type icon.
	 */
	private String getIconUrlWithTestSteps(TypeParam typeParam, Long issueId) {
		Issue issue = _issueManager.getIssueObject(issueId);

		String iconUrl;
		List<TestStep> testStep = _testStepService.getTestSteps(issue);

		if (testStep != null && testStep.size() > 0) {
			String planTreeUrl = typeParam.myType == ProjectTreeService.TYPE.DEFINITION ? "com.landetra.jira.plugins.testmanagement:definition.tree.resources" : "com.landetra.jira.plugins.testmanagement:plan.tree.resources";
			String rsrc = _urlHelper.getRelativeResourceUrl(planTreeUrl);
			iconUrl = rsrc + "images/icons/issuetypes/IssueWithTeststeps.png";
		}
		else {
			iconUrl = _urlHelper.createIconUrlFor(issue);
		}

		return iconUrl;
	}

	//region tree info conversion

	private JSONObject createJsonForTreeInfo(ApplicationUser appUser, ProjectTreeItem item) throws JSONException {
		// Compact row with ids and position only, used to report position changes after moves.
		final ProjectTreeDataIssue result = _projectTreeOperationService.getIssueDetail(appUser, item, EnumConstants.DETAILS.NO);
		JSONObject json = new JSONObject();
		//region only exists if info could be retrieved
		json.put("key", result.key)
				.put("issueId", result.issueId)
				.put("id", result.id)
				.put("position", item.getPosition())
				.put("positionTime", item.getPositionTime())
		;
		//endregion
		return json;
	}

	//endregion

	//region trace types

	/*
		lists the available trace types, each with its inward direction first
	 */

	private JSONArray createJsonForTraceTypes() throws JSONException {
		JSONArray jsonTop = new JSONArray();
		for( IssueLinkType t : _linkTypeManager.getIssueLinkTypes(true)) {
			String inName = t.getInward();
			String outName = t.getOutward();
			JSONObject jsonOut = null;
			JSONObject jsonIn = new JSONObject();
			jsonIn.put("id", t.getId()).put("name", inName);
			// A link type with equal inward and outward names is offered once as inout; others
			// give an in entry followed by an out entry.
			if (inName.compareTo(outName) == 0) {
				jsonIn.put("direction", "inout");
			}
			else {
				jsonIn.put("direction", "in");
				jsonOut = new JSONObject();
				jsonOut.put("id", t.getId()).put("name", t.getOutward()).put("direction", "out");
			}
			// -> always use inward first
			jsonTop.put(jsonIn);
			if (jsonOut != null) {
				jsonTop.put(jsonOut);
			}
		}
		return jsonTop;
	}

	//endregion

	//region get folder content operation

	private RequestDataFolderContents getFolderContentsRequestData(HttpServletRequest req, TypeParam typeParam) {
		// prj is required, parent defaults to the root when empty and initialKey is optional; a
		// missing prj or a non-numeric value yields null.
		loggerHelper.start("getFolderContentsRequestData");
		loggerHelper.param(req);
		try {
			RequestDataFolderContents result = new RequestDataFolderContents();
			String val = req.getParameter("prj");
			if (val == null) return null;
			result.projectId = Integer.parseInt(val);
			String valKey = req.getParameter("initialKey");
			if (valKey != null) {
				result.issueKey = valKey;
			}
			val = req.getParameter("parent");
			if (StringUtils.isEmpty(val)) {
				result.parentId = typeParam.rootId;
			}
			else {
				result.parentId = Integer.parseInt(val);
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			return result;
		}
		catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		}
		finally {
			loggerHelper.end("getFolderContentsRequestData");
		}
	}

	//endregion

	//region operation move item operation

	private List<RequestDataMoveItem> getOperationMoveItemRequestData(HttpServletRequest req) {
		// Accepts one move as the body itself or several under a non-empty data array; a parse
		// failure returns null, which makes the handler's loop throw and answer with a bad
		// request.
		loggerHelper.end("getOperationMoveItemRequestData");
		loggerHelper.param(req);
		try {
			List<RequestDataMoveItem> result = new ArrayList<>();
			JSONObject obj = ServletHelper.readJsonBody(req);
			if (!obj.has("data") || obj.getJSONArray("data").length() <= 0) {
				result.add(parseOperationMoveItemRequestData(req, obj));
			}
			else {
				JSONArray arr = obj.getJSONArray("data");
				for(int i=0; i<arr.length(); i++) {
					JSONObject arrObj = arr.getJSONObject(i);
					result.add(parseOperationMoveItemRequestData(req, arrObj));
				}
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("getOperationMoveItemRequestData");
		}
		return null;
	}

	private RequestDataMoveItem parseOperationMoveItemRequestData(HttpServletRequest req, JSONObject obj) {
		loggerHelper.end("parseOperationMoveItemRequestData");
		loggerHelper.param(req);
		try {
			RequestDataMoveItem result = new RequestDataMoveItem();
			JSONArray jsonOpened = new JSONArray();
			// Ids are read with getInt, so values must fit an int.
			result.projectId = obj.getInt("prj");
			String ITEM_FROM_ID = "from";
			result.itemFromId = obj.getInt(ITEM_FROM_ID);
			result.isFromFolder = obj.getBoolean("isFromFolder");
			String ITEM_TO_ID = "to";
			result.itemToId = obj.getInt(ITEM_TO_ID);
			result.isToFolder = obj.getBoolean("isToFolder");
			// optInt gives 0 when before is missing, which means no neighbour.
			result.itemBeforeId = obj.optInt("before");
			if (obj.has("treeSetting")) {
				JSONObject objTree = obj.getJSONObject("treeSetting");
				if (objTree.has("opened")) {
					jsonOpened = objTree.getJSONArray("opened");
				}
			}
			result.jsonOpened = jsonOpened;
			if (obj.has("byPosition")) {
				result.byPosition = obj.getBoolean("byPosition");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			// Anything other than plan counts as the definition tree.
			result.source = obj.optString("source", "definition").equals("plan") ? ProjectTreeService.TYPE.PLAN : ProjectTreeService.TYPE.DEFINITION;
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("parseOperationMoveItemRequestData");
		}
	}

	//endregion

	//region new folder operation

	private RequestDataNewFolder getOperationNewFolderRequestData(HttpServletRequest req, TypeParam typeParam) {
		// prj, name, description and tempFolderId are required; a null parent selects the root.
		loggerHelper.start("getOperationNewFolderRequestData");
		loggerHelper.param(req);
		try {
			RequestDataNewFolder result = new RequestDataNewFolder();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			if (obj.isNull("parent")) {
				result.parentId = typeParam.rootId;
			}
			else {
				result.parentId = obj.getInt("parent");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			result.tempFolderId = obj.getString("tempFolderId");
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationNewFolderRequestData");
		}
	}

	//endregion

	//region add issue operation

	private RequestDataAddIssue getOperationAddIssueRequestData(HttpServletRequest req, TypeParam typeParam) {
		// FILTER reads filter.id, JQL reads jql, SEARCH and STANDARD read issue, and only STANDARD
		// also reads the tree filter; a null parent selects the root.
		loggerHelper.end("getOperationAddIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataAddIssue result = new RequestDataAddIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.mode = ProjectTreeAddIssueEnum.Mode.fromValue(obj.getString("mode"));
			if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER)) {
				result.filterId = Integer.toString(obj.getJSONObject("filter").getInt("id"));
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL)) {
				result.jql = obj.getString("jql");
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH)) {
				result.issueKey = getIssueKeyFromJSONObject(obj);
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.STANDARD)) {
				result.issueKey = getIssueKeyFromJSONObject(obj);
				result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			}
			if (obj.isNull("parent")) {
				result.folderId = typeParam.rootId;
			}
			else {
				result.folderId = obj.getInt("parent");
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationAddIssueRequestData");
		}
	}

	/**
	 * Returns an issue array as its JSON text and a string unchanged, e.g. ["PRJ-1","PRJ-2"] stays
	 * that text for the handlers to parse again; null when issue is missing.
	 */
	private String getIssueKeyFromJSONObject(JSONObject jsonObject) {
		loggerHelper.start("getIssueKeyFromJSONObject");
		loggerHelper.param(jsonObject);
		String issueKey = null;
		try {
			if (jsonObject.get("issue") instanceof JSONArray) {
				JSONArray issueKeyArray = jsonObject.getJSONArray("issue");
				issueKey = issueKeyArray.toString();
			} else {
				issueKey = jsonObject.getString("issue");
			}
		} catch (Exception e) {
			loggerHelper.error(e);
		} finally {
			loggerHelper.end("getIssueKeyFromJSONObject");
		}

		return issueKey;
	}

	//endregion

	//region add unused issues operation

	private RequestDataAddUnusedIssues getOperationAddUnusedIssues(HttpServletRequest req) {
		// prj and folder are both required; the folder is not defaulted to the root here.
		loggerHelper.end("getOperationAddUnusedIssues");
		loggerHelper.param(req);
		try {
			JSONObject obj = ServletHelper.readJsonBody(req);
			RequestDataAddUnusedIssues result = new RequestDataAddUnusedIssues();
			result.projectId = obj.getInt("prj");
			result.folderId = obj.getInt("folder");
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationAddUnusedIssues");
		}
	}

	//endregion

	//region edit folder operation

	private RequestDataRenameFolder getOperationEditFolderRequestData(HttpServletRequest req) {
		// prj, folder, name and description are all required.
		loggerHelper.end("getOperationEditFolderRequestData");
		loggerHelper.param(req);
		try {
			RequestDataRenameFolder result = new RequestDataRenameFolder();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.folderId = obj.getInt("folder");
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			if (result.name == null) {
				return null;
			}
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationEditFolderRequestData");
		}
	}

	//endregion

	//region export operation

	private RequestDataExport getExportRequestData(HttpServletRequest req) {
		// The export arguments arrive as JSON in the data query parameter, not in the body;
		// missing folder, issue or planId stay null.
		loggerHelper.start("getExportRequestData");
		loggerHelper.param(req);
		try {
			RequestDataExport result = new RequestDataExport();
			JSONObject obj = new JSONObject(req.getParameter("data"));
			if (obj.has("folder")) {
				result.folderId = obj.getLong("folder");
			}
			else {
				result.folderId = null;
			}
			if (obj.has("issue")) {
				result.issueId = obj.getLong("issue");
			}
			else {
				result.issueId = null;
			}
			if (obj.has("planId")) {
				result.planId = obj.getLong("planId");
			}
			else {
				result.planId = null;
			}
			// withDetails asks for every plan when no planId is given.
			result.allTrees = obj.has("withDetails") && obj.getBoolean("withDetails");
			result.projectId = obj.getLong("prj");
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getExportRequestData");
		}
	}

	//endregion

	//region delete operation

	private List<RequestDataDeleteItem> getOperationDeleteItemRequestData(HttpServletRequest req) {
		// Same single-or-batch shape as moves; a parse failure yields an empty list, so the
		// handler writes an empty array.
		loggerHelper.end("getOperationDeleteItemRequestData");
		loggerHelper.param(req);
		try {
			List<RequestDataDeleteItem> result = new ArrayList<>();
			JSONObject obj = ServletHelper.readJsonBody(req);
			if (!obj.has("data") || obj.getJSONArray("data").length() <= 0) {
				result.add(parseOperationDeleteItemRequestData(req, obj));
			}
			else {
				JSONArray arr = obj.getJSONArray("data");
				for(int i=0; i<arr.length(); i++) {
					JSONObject arrObj = arr.getJSONObject(i);
					result.add(parseOperationDeleteItemRequestData(req, arrObj));
				}
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("getOperationDeleteItemRequestData");
		}
		return Collections.emptyList();
	}

	/**
	 * prj, id and isFolder are required; the opened state is optional.
	 */
	private RequestDataDeleteItem parseOperationDeleteItemRequestData(HttpServletRequest req, JSONObject obj) {
		loggerHelper.start("parseOperationDeleteItemRequestData");
		loggerHelper.param(req);
		try {
			JSONArray jsonOpened = new JSONArray();
			RequestDataDeleteItem result = new RequestDataDeleteItem();
			result.projectId = obj.getInt("prj");
			result.itemId = obj.getInt("id");
			String IS_FOLDER = "isFolder";
			result.isFolder = obj.getBoolean(IS_FOLDER);
			if (obj.has("treeSetting")) {
				JSONObject objTree = obj.getJSONObject("treeSetting");
				if (objTree.has("opened")) {
					jsonOpened = objTree.getJSONArray("opened");
				}
			}
			result.jsonOpened = jsonOpened;
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("parseOperationDeleteItemRequestData");
		}
	}

	/**
	 * Returns the link types for the link dialog; the project and its permission record must
	 * exist, the definition write right is required, and plan trees are refused.
	 */
	private void handleLinkIssueInit(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataLinkIssueInit data) throws IOException {
		loggerHelper.start("handleTraceTypes");
		loggerHelper.param(check, resp, data);
		try {
			if (data == null) {
				throw new BadData();
			}
			Project prj = _projectManager.getProjectObj(data.projectId);
			PermissionProject permissionProject = _permissionAccess.getProject(data.projectId);
			if (prj == null || permissionProject == null) {
				throw new BadData();
			}

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) {
					throw new BadData();
				}
			}
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
				throw new BadData();
			}

			JSONObject json = new JSONObject();
			json.put("linktypes", createJsonForTraceTypes());
			
			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleTraceTypes");
		}
	}

	/**
	 * Logic of this method:
	 * - find the REAL issue keys that are not in the tree currently, so we want to add them
	 * - those are the IDs to be added
	 */
	private ArrayList<String> getDistinctIssueIds(List<String> treeIssues, List<String> newIssues) {
		// Copies newIssues and removes every id present in the tree, keeping the order and
		// duplicates of the rest; e.g. new [10, 12, 12] against tree [10] gives [12, 12].
		ArrayList<String> distinctNewIssues = new ArrayList<String>(newIssues);
		distinctNewIssues.removeAll(treeIssues);
		return distinctNewIssues;
	}

	/**
	 * Maps /def to the definition tree with the no-parent id as root and no root folder, and
	 * /plan/{key}/{id} to that plan with its root folder. Example: /plan/ABC/12 splits into "",
	 * plan, ABC and 12. Other paths, an unknown project or plan, a non-numeric id or a plan
	 * without root folder give null.
	 */
	private TypeParam determineTreeType(HttpServletRequest req) {
		TypeParam result = new TypeParam();
		String pathInfo = req.getPathInfo();
		if (pathInfo.equals("/def")) {
			result.myType = ProjectTreeService.TYPE.DEFINITION;
			result.rootId = _projectTreeService.getNoParentId();
			result.rootFolder = null;
			return result;
		} else {
			if (pathInfo.startsWith("/plan")) {
				result.myType = ProjectTreeService.TYPE.PLAN;
				try {
					String[] parts = pathInfo.split("\\/");
					// expected: /plan/{projectKey}/{planId}
					if (parts.length < 4) {
						// no plan data given
						return null;
					}

					Project prj = _projectManager.getProjectByCurrentKey(parts[2]);
					if (prj == null) {
						return null;
					}
					int planId = Integer.parseInt(parts[3]);
					result.plan = _testPlanService.getTestPlan(prj, planId);
					if (result.plan == null) {
						return null;
					}

					ProjectTreeFolder folder = _projectTreeService.getRootFolderForTestPlan(prj, result.plan);
					if (folder != null) {
						result.rootId = folder.getID();
						result.rootFolder = folder;
						return result;
					}
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}

	private RequestDataCreateIssueInit getOperationCreateIssueInitRequestData(HttpServletRequest req) {
		// prj is required; the session data stored by the last create for this project is
		// returned, or a default with project 0 and an empty type when none is stored.
		loggerHelper.start("getOperationCreateIssueInitRequestData");
		loggerHelper.param(req);
		try {
			AddIssueSessionData sessionData;
			RequestDataCreateIssueInit result = new RequestDataCreateIssueInit();
			result.projectId = getRequiredNumberValue(req, "prj");
			try {
				// The key is formatted with MessageFormat just as in
				// getOperationCreateIssueRequestData, so both produce the same text for the same
				// id.
				sessionData = (AddIssueSessionData) req.getSession().getAttribute(MessageFormat.format(SESSION_KEY_ADD_ISSUE_DATA, result.projectId));
				if (sessionData == null) {
					throw new Exception();
				}
			} catch (Exception ex) {
				sessionData = new AddIssueSessionData();
				sessionData.projectId = 0;
				sessionData.issueType = "";
			}
			result.sessionData = sessionData;
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationCreateIssueInitRequestData");
		}
	}

	private RequestDataFolderIssuesDetail getOperationFolderIssuesDetailRequestData(HttpServletRequest req) {
		// prj and folder are both required query parameters; a missing one yields null.
		loggerHelper.start("getOperationFolderIssuesDetailRequestData");
		loggerHelper.param(req);
		try {
			RequestDataFolderIssuesDetail result = new RequestDataFolderIssuesDetail();
			String val = req.getParameter("prj");
			if (val == null) {
				return null;
			}
			result.projectId = Integer.parseInt(val);
			val = req.getParameter("folder");
			if (val == null) {
				return null;
			}
			result.folderId = Integer.parseInt(val);
			result.filterArg = _filterHelper.getFilterArgBy(req);
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationFolderIssuesDetailRequestData");
		}
	}

	/**
	 * Reuses the create-init parser only for its project id.
	 */
	private RequestDataCreateIssueIssueTypes getOperationCreateIssueIssueTypesRequestData(HttpServletRequest req) throws IOException {
		RequestDataCreateIssueInit init = this.getOperationCreateIssueInitRequestData(req);
		if (init != null) {
			RequestDataCreateIssueIssueTypes result = new RequestDataCreateIssueIssueTypes();
			result.projectId = init.projectId;
			return result;
		}
		return null;

	}

	private RequestDataCreateIssue getOperationCreateIssueRequestData(HttpServletRequest req) {
		// Reads the create-issue body with issue and linktype optional, and remembers the chosen
		// project and type in the session under the tree project's key; a session failure is
		// logged without failing the parse.
		loggerHelper.start("getOperationCreateIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataCreateIssue result = new RequestDataCreateIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.issueProjectId = obj.getInt("issuePrj");
			result.issueType = obj.getString("issueType");
			result.summary = obj.getString("summary");
			result.description = obj.getString("description");
			result.folderId = obj.getInt("folder");
			if (obj.has("issue")) {
				result.sourceIssueKey = obj.getString("issue");
			}
			if (obj.has("linktype")) {
				result.linkTypeId = obj.getLong("linktype");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);

			// save specified data in the session so the user is able to re-use it
			AddIssueSessionData sessionData = new AddIssueSessionData();
			sessionData.projectId = result.issueProjectId;
			sessionData.issueType = result.issueType;
			try {
				req.getSession().setAttribute(MessageFormat.format(SESSION_KEY_ADD_ISSUE_DATA, result.projectId), sessionData);
			} catch (Exception ex) {
				loggerHelper.start("Reuse get data error details");
				loggerHelper.error(ex);
				loggerHelper.end("Reuse get data error details");
			}

			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationCreateIssueRequestData");
		}
	}

	private RequestDataLinkIssueInit getOperationLinkIssueInitRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationLinkIssueInitRequestData");
		loggerHelper.param(req);
		try {
			RequestDataLinkIssueInit result = new RequestDataLinkIssueInit();
			result.projectId = getRequiredNumberValue(req, "prj");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationLinkIssueInitRequestData");
		}
	}

	/**
	 * All fields are required; issueKeys may be an empty array.
	 */
	private RequestDataLinkIssue getOperationLinkIssueRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationLinkIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataLinkIssue result = new RequestDataLinkIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("prj");
			result.issueKeyToLinkTo = obj.getString("issueKeyToLinkTo");
			result.linkTypeId = obj.getLong("linkTypeId");
			result.linkTypeDirection = obj.getString("linkTypeDirection");
			result.issueKeys = new ArrayList<>();
			JSONArray issueKeys = obj.getJSONArray("issueKeys");
			for (int i = 0; i < issueKeys.length(); i++) {
				result.issueKeys.add(issueKeys.getString(i));
			}
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationLinkIssueRequestData");
		}
	}

	/**
	 * linkId selects the link; the handler checks the keys against it.
	 */
	private RequestDataDeleteLink getOperationDeleteLinkRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationDeleteLinkRequestData");
		loggerHelper.param(req);
		try {
			RequestDataDeleteLink result = new RequestDataDeleteLink();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("prj");
			result.sourceKey = obj.getString("sourceKey");
			result.destinationKey = obj.getString("destinationKey");
			result.linkTypeId = obj.getLong("linkTypeId");
			result.linkId = obj.getLong("linkId");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationDeleteLinkRequestData");
		}
	}

	/**
	 * prj and folder are required query values; folder is the copy's target.
	 */
	private RequestDataCopyFolderStatus getCopyFolderRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationReuseCopyStatusRequestData");
		loggerHelper.param(req);
		try {
			RequestDataCopyFolderStatus result = new RequestDataCopyFolderStatus();
			result.projectId = getRequiredNumberValue(req, "prj");
			result.toFolderId = getRequiredNumberValue(req, "folder");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationReuseCopyStatusRequestData");
		}
	}

	private class RequestDataLinkIssueInit {
		public long projectId;
	}

	private class RequestDataCreateIssueInit {
		public long projectId;
		public AddIssueSessionData sessionData;
	}

	/**
	 * Any missing or non-numeric value becomes BadData, which the calling parsers turn into null.
	 */
	private long getRequiredNumberValue(HttpServletRequest req, String name) throws BadData {
		try {
			String val = req.getParameter(name);
			if (val == null) {
				throw new BadData();
			} else {
				return Long.parseLong(val);
			}
		} catch (Exception ex) {
			throw new BadData();
		}
	}

	/**
	 * Turns the service's validation result into a single-key error object, e.g. a too long name
	 * gives {nameLength: max}; success gives null, and a result not listed here gives an empty
	 * object that callers still treat as an error.
	 */
	private JSONObject checkFolderDataForErrorsJson(String name, String description, ProjectTreeFolder folderParent, Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder existingFolder) throws JSONException {
		ProjectTreeService.FolderValidationResult checkResult = _projectTreeService.checkFolderDataForErrorsEnum(name, description, folderParent, existingFolder, prj, type);
		JSONObject error = new JSONObject();
		if (checkResult.equals(ProjectTreeService.FolderValidationResult.SUCCESS)) {
			return null;
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMEEMPTY)) {
			error.put("nameEmpty", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMELENGTH)) {
			error.put("nameLength", ServiceConstants.NAME_LENGTH_MAX);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.INVALIDPARENT)) {
			error.put("invalidParentFolder", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.TYPEMISMATCH)) {
			error.put("folderTypeMismatch", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.DESCRIPTIONLENGTH)) {
			error.put("descriptionLength", 450);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMEINVALIDCHARS)) {
			error.put("nameInvalidChars", _projectTreeService.getInvalidFolderChars());
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.EXISTS)) {
			error.put("exists", true);
		}
		return error;
	}

	/**
	 * Adds the user's project-wide create, edit and link rights as booleans to the result.
	 */
	private void addPermissionValuesToJsonResult(Project project, ApplicationUser applicationUser, JSONObject resultJson) throws JSONException {
		resultJson.put(PERMISSION_CREATE_ISSUE, _permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, applicationUser));

		resultJson.put(PERMISSION_EDIT_ISSUE, _permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, project, applicationUser));

		resultJson.put(PERMISSION_LINK, _permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, project, applicationUser));
	}
}
