package com.landetra.testmanagement.servlets;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.CopyFolderToTreeOperationService;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.ImportTestService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestPlanFilterService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.pickers.PickerFilterHandler;
import com.landetra.testmanagement.pickers.PickerIssueHandlerAddLink;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet
{
    private static final long serialVersionUID = 3L;
    private final TemplateRenderer _engine;
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final ProjectTreeService _projectTreeService;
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
    private final TestPlanFilterService _testPlanFilterservice;
    private final CopyFolderToTreeOperationService _copyFolderToTreeOperationService;
    private final PluginScheduler _scheduler;
    private final WikiRendererHelper _wikiRendererHelper;
    private final AttachmentService _attachmentService;
    /**
     * These strings are request parameter names and JSON keys shared with the client. Renaming one
     * changes the wire format.
     */
    private static final String PROJECT_ID = "prj";
    private static final String PARENT_ID = "parent";
    private static final String PREV_PARENT_ID = "prevParent";
    private static final String INITIAL_ISSUE_KEY = "initialKey";
    private static final String NAME = "name";
    /**
     * DESCRIPTION and ISSUE_DESCRIPTION share the key "description", so a folder and an issue
     * object use the same JSON field name for it.
     */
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
    public static final String ISSUE_STATUS = "status";
    public static final String ISSUE_STATUS_ICON_URL = "statusIconUrl";
    public static final String ISSUE_STATUS_HTML = "statusHTML";
    public static final String ISSUE_PRIORITY = "priority";
    public static final String ISSUE_PRIORITY_ICON_URL = "priorityIconUrl";
    /**
     * Controls whether the folder listing expands all levels or only the requested one.
     */
    private enum EXPAND_ALL {YES, NO}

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
        // The logger is created here, bound to this class, rather than passed in like the other
        // collaborators.
        loggerHelper = new LoggerHelper(ProjectTreeServlet.class);
        _testStepService = testStepService;
        _issueOperationService = issueOperationService;
        _testPlanFilterservice = testPlanFilterService;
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
        loggerHelper.start("doGet");
        loggerHelper.param(req,resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        // The license check comes before the login redirect, so a failed license check ends the
        // request even for anonymous callers. When it returns false, nothing more is written here
        // and LicenseUtil is left to produce the response.
        if(!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        // GET answers an unauthenticated caller with a redirect to the login page. POST and DELETE
        // answer the same case with a not-authorized response instead, because a redirect would
        // drop the request body.
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        TypeParam type = determineTreeType(req);
        if (type == null) {
            // not tree type known
            ServletHelper.sendBadRequest(resp);
            return;
        }

        String op = req.getParameter("op");

        // Operation names are matched exactly and case-sensitively; compareTo(...) == 0 and equals
        // behave the same for these checks.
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
                // A new picker handler is built for each request, with the excluded key taken from
                // the request.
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
                handleCopyFolderStatus(check, req, resp, type, getCopyFolderRequestData(req));
            }
            else if (op.equals("switchfilter")) {
                handleSwitchFilter(type, check, resp, req);
            }
            else if (op.equals("exportxml")) {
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
        loggerHelper.start("doPost");
        loggerHelper.param(req,resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        
        if(!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }

        // Unlike doGet, a failed authentication check is not redirected here; the caller gets a
        // not-authorized response.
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
                handleMoveItem(type, check, resp, getOperationMoveItemRequestData(req));
            }
            else if (op.compareTo("addissue") == 0) {
                handleAddIssue(type, check, resp, getOperationAddIssueRequestData(req, type));
            }
            else if (op.equals("countissues")) {
                // Counting reuses the add-issue request data, so it reads the same parameters as
                // addissue.
                handleCountIssues(type, check, resp, getOperationAddIssueRequestData(req, type));
            }
            else if (op.compareTo("addissuewithpos") == 0) {
                // Adding with a position reuses the move-item request data rather than the
                // add-issue data.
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

    private void handleNewFolder(final TypeParam typeParam, final ServletHelper.CheckResult check, final HttpServletResponse resp, final RequestDataNewFolder data) throws IOException {
        loggerHelper.start("handleNewFolder");
        loggerHelper.param(check, resp, data);

        try {
            // A null request-data object is answered with a bad request through the catch below.
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);

            // Folders can only be created in a project that WarningUtil reports as activated.
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();	
            }

            // Only DEFINITION and PLAN trees require a write permission here. Any other tree type
            // skips this check.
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

            // The root id needs no lookup, because the root folder is taken from the tree type.
            // Any other parent id must resolve to a folder of this project, or the request fails.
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
            // A validation failure is not an HTTP error. The response is a normal JSON body whose
            // only key is "error", and no folder is created.
            if (error != null) {
                result.put("error", error);
            }
            else {
                ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);

                JSONObject jsonTop = new JSONObject();

                // create new folder
                ProjectTreeFolder item = _projectTreeService.addFolder(prj, data.name, data.description, folderParent, typeParam);
                // These three steps are chained: the temporary directory is renamed only if the
                // temporary attachments were rebound to the new folder id, and the description is
                // rewritten only if the rename succeeded. A failure at any step leaves the folder
                // created and still returns success.
                if (_attachmentService.updateTemporaryAttachments(prj.getKey(), data.tempFolderId, item.getID(), AttachmentType.FOLDER))
                    if (AttachmentUtil.renameTempDirectory(prj.getKey(), data.tempFolderId, item.getID(), AttachmentType.FOLDER))
                        _projectTreeService.updateTempFolderDescription(prj, data.tempFolderId, item.getID());

                // send back folder list
                jsonTop = createJsonForFolderContents(prj, typeParam, check.appUser, _projectTreeService.getChildrenFolders(prj,  folderParent, typeParam.myType), getFilteredItems(check.appUser, data.filterArg, new ArrayList<>()),
                        determineTreeNumberingPrefixFor(settings, prj, folderParent, typeParam));
                // The child list is read again after addFolder. If the new folder is listed under
                // its parent, the count includes it: a parent with 2 existing subfolders gives
                // position 3, and the prefix is computed for that slot.
                String prefix = getTreeNumberPrefixForPosition(settings, prj, folderParent, _projectTreeService.getChildrenFolders(prj,  folderParent, typeParam.myType).size(), typeParam);
                // The created folder is returned alongside the refreshed listing, so the client
                // can select it without another request.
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
     * BadData carries no message; it only routes the early exits above into the shared catch
     * block.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 4L;
    };

    /**
     * A holder for parsed new-folder parameters. parentId is compared to the tree's root id by
     * value, so both must use the same id space.
     */
    private class RequestDataNewFolder {
        public long projectId;
        public String name;
        public String description;
        public long parentId;
        public FilterArg filterArg;
        public String tempFolderId;
    }


}
