/*
 * Serves a Jira project's test-plan pages and the AJAX calls behind them: rendering the plan list
 * and plan tree pages, and listing, creating, copying, editing, deleting, importing, filtering and
 * exporting plans. doGet and doPost each run a license check and an authentication check, then
 * branch on the "op" parameter to a handler. Each handler receives a small request-data object
 * from a matching parser that returns null when parsing fails. It then resolves the project,
 * requires the project to be activated and the user to hold the needed AccessByPrj right, and
 * calls the plan services. Write handlers reply with the refreshed, filter-applied plan list, and
 * any failure is logged and answered with a bad request.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.model.enums.WithTests;
import com.landetra.testmanagement.model.objects.IssueInPlanTree;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.TestPlansData;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.FeatureService;
import com.landetra.testmanagement.model.service.ImportTestService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService.ActiveFilter;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ProjectTreeService.TYPE;
import com.landetra.testmanagement.model.service.TestConfigurationOperationService;
import com.landetra.testmanagement.model.service.TestConfigurationService;
import com.landetra.testmanagement.model.service.TestPlanCopyOperationService;
import com.landetra.testmanagement.model.service.TestPlanFilterService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.util.EnumConstants.COPY;
import com.landetra.testmanagement.util.EnumConstants.DETAILS;
import com.landetra.testmanagement.util.EnumConstants.ExportOption;
import com.landetra.testmanagement.util.EnumConstants.ISSUES_FILL;
import com.landetra.testmanagement.util.EnumConstants.RECURSE;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.JavaScriptHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ProjectPartsHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.UrlHelper.Endpoint;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Every field is final and set once in the constructor, so request handling shares only the
 * injected services. Per-request values travel in the Request*Data objects and local variables.
 */
public class TestPlanServlet extends HttpServlet {

	/**
	 * Renders the Velocity page templates and the page parts built by ProjectPartsHelper. It is
	 * also passed to LicenseUtil.checkLicense, which writes its own response when the license
	 * check fails.
	 */
	private final TemplateRenderer _engine;

    private final LoginUriProvider _loginUriProvider;
    /**
     * The Jira user manager and the SAL user manager declared next are both passed to
     * ServletHelper.checkAuthenticatedAccess, which builds the CheckResult that every handler
     * reads appUser from.
     */
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final UserProjectHistoryManager _userHistory;
    /**
     * Supplies the plan's root folder ID for the tree page and the folder tree that handleCopyPlan
     * reads.
     */
    private final ProjectTreeService _projectTreeService;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final PermissionAccessService _permissionAccess;
    private final TestPlanService _testPlanService;
    private final TestPlanOperationService _testPlanOperationService;
    /**
     * Holds each user's stored plan filter per project. Every handler that returns the plan list
     * reads it, so the list stays consistent with what the user has saved.
     */
    private final TestPlanFilterService _testPlanFilterService;
    private final ProjectManager _projectManager;
    private final TestConfigurationOperationService _testConfigurationOperationService;
    private final TestConfigurationService _testConfigurationService;
    private final TestPlanCopyOperationService _testPlanCopyOperationService;
    private final TestStepService _testStepService;
    private final ParameterService _parameterService;
    
    private final UrlHelper _urlHelper;
    private final I18nHelper _i18nHelper;
    private final ExportService _exportService;
	private final FeatureService _featureService;
	private final IssueOperationService _issueOperationService;
	private final FilterHelper _filterHelper;
    
    /**
     * Used for more than import. It validates plan names and descriptions through
     * checkDataForErrors, and it turns single plans into JSON through createJsonFor for every
     * handler.
     */
    private final ImportTestService _importTestService;
    /**
     * Built in the constructor for this class rather than injected. Its start and end calls
     * bracket each handler and parser, and error logs every caught exception.
     */
    private final LoggerHelper _loggerHelper;
    private final WikiRendererHelper _wikiRendererHelper;
    
    private static final long serialVersionUID = 1L;
    /**
     * Stores the injected services and builds nothing except the logger. Parameter order differs
     * from field order, so match assignments by name when adding a dependency.
     */
    public TestPlanServlet(
            final UserManager jiraUserManager,
            final com.atlassian.sal.api.user.UserManager userManager,
            final TemplateRenderer engine,
            final LoginUriProvider loginUriProvider,
            final UserProjectHistoryManager userHistory,
            final ProjectTreeService projectTreeService,
            final ProjectTreeOperationService projectTreeOperationService,
            final PermissionAccessService permissionAccess,
            final TestPlanService testPlanService,
            final ProjectManager projectManager,
            final TestConfigurationService testConfigurationService,
            final TestConfigurationOperationService testConfigurationOperationService,
            final UrlHelper urlHelper,
            final TestPlanCopyOperationService testPlanCopyOperationService,
            final TestPlanOperationService testPlanOperationService,
            final TestPlanFilterService testPlanFilterService,
            final I18nHelper i18nHelper,
            final ExportService exportService,
            final FeatureService featureService,
            final IssueOperationService issueOperationService,
            final WikiRendererHelper wikiRendererHelper,
            final TestStepService testStepService,
            final ParameterService parameterService,
            final FilterHelper filterHelper,
            final ImportTestService importTestService ) {
        
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _userHistory = userHistory;
        _projectTreeService = projectTreeService;
        _projectTreeOperationService = projectTreeOperationService;
        _permissionAccess = permissionAccess;
        _testPlanService = testPlanService;
        _projectManager = projectManager;
        _urlHelper = urlHelper;
        _testConfigurationService = testConfigurationService;
        _testConfigurationOperationService = testConfigurationOperationService;
        _testPlanCopyOperationService = testPlanCopyOperationService;
        _testPlanOperationService = testPlanOperationService;
        _testPlanFilterService = testPlanFilterService;
        _i18nHelper = i18nHelper;
        _featureService = featureService;
        _loggerHelper = new LoggerHelper(TestPlanServlet.class);
        _exportService = exportService;
        _issueOperationService = issueOperationService;
        _wikiRendererHelper = wikiRendererHelper;
        _testStepService = testStepService;
        _parameterService = parameterService;
        _filterHelper = filterHelper;
        _importTestService = importTestService;
        
    }
    
    /**
     * Filled by getOperationGetPlansRequestData from the "prj" query parameter.
     */
    private class RequestGetPlansData {
        public long projectId;
    }
    
    /**
     * Filled from the JSON body fields prj, name (trimmed), desc, configId and allowSkip.
     * configurationId is 0 when configId is absent, which the handler treats as no configuration.
     */
    private class RequestCreatePlanData {
        public long projectId;
        public String name;
        public String description;
        public long configurationId;
    	public boolean allowSkip;
    }
    
    /**
     * Filled from the JSON body fields prj and plan.
     */
    private class RequestDeletePlanData {
        public long projectId;
        public long planId;
    }
    
    /**
     * Filled from the "prj" and "plan" query parameters.
     */
    private class RequestPlanDetailData {
        public long projectId;
        public long planId;
    }
    
    /**
     * Filled from the JSON body fields prj and plan. The copy's name is derived on the server from
     * the source plan.
     */
    private class RequestCopyPlanData {
        public long projectId;
        public long planId;
    }
    
    /**
     * Has the same fields as the create data plus planId, and is read from the same JSON keys plus
     * "plan".
     */
    private class RequestEditPlanData {
        public long projectId;
        public long planId;
        public String name;
        public String description;
        public long configurationId;
    	public boolean allowSkip;
    }
    
    /**
     * page stays null when the request has no "page" parameter. In that case limitPlans receives
     * null instead of a page number.
     */
    private class RequestPlanOverviewData {
        public long projectId;
        public String issueKey;
        public Integer page;
    }

    /**
     * name is the filter text entered by the user, trimmed by the parser before it is saved.
     */
    private class RequestSaveFilterData {
        public long projectId;
        public String name;
    }
    
    /**
     * Only the project is needed, because the export always covers every plan of the project.
     */
    private class RequestExportTestPlanOverview {
        public long projectId;
    }

    
    /**
     * Appended repeatedly by handleCopyPlan until the candidate name is no longer reported by
     * checkName.
     */
    private final String COPY_SUFFIX = " (copy)";
    
    /**
     * Handles the read-only operations (plans, detail, planOverview, both exports) and, when no op
     * is given, renders an HTML page.
     */
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);
        
        // The authentication result is computed first, but the license check decides first. On a
        // license failure LicenseUtil has already written the response, so nothing else runs, not
        // even the redirect.
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        if(!LicenseUtil.checkLicense(_engine, resp))
        {
            return;
        }
        // An unauthenticated GET is sent to check.redirect, unlike POST, which replies with a
        // not-authorised status.
        if(check.redirect != null)
        {
            resp.sendRedirect(check.redirect);
            return;
        }
        
        // Starts true so the known ops and the page render skip the bad-request reply. Only an
        // unknown op clears it.
        boolean handled = true;
        
        final String op = req.getParameter("op");
        if(op != null)
        {
            if(op.equals("plans"))
            {
                handleGetPlans(check, resp, getOperationGetPlansRequestData(req));
            }
            else if(op.equals("detail"))
            {
                handlePlanDetail(check, resp, getOperationPlanDetailRequestData(req));
            }
            else if(op.equals("planOverview"))
            {
                handlePlanOverview(check, resp, getOperationPlanOverviewRequestData(req));
            }
            else if (op.equals("exportoverviewxml")) {
    			// Both export ops share one handler and differ only in the ExportOption passed in.
    			// The handler branches on that option to choose the transformer and the content
    			// type.
    			handleExportTestPlanOverview(check, resp, ExportOption.XML, getRequestExportTestPlanOverview(req));
    		} else if (op.equals("exportoverviewexcel")) {
    			handleExportTestPlanOverview(check, resp, ExportOption.EXCEL, getRequestExportTestPlanOverview(req));
    		} else {
                handled = false;
            }
        }
        else
        {
            // A GET with no op renders either the plan list page or a plan tree page, depending on
            // the "detail" and "plan" parameters.
            handleDefaultGet(check, req, resp);
        }
                
        if(!handled)
        {
            ServletHelper.sendBadRequest(resp);
        }
        
        _loggerHelper.end("doGet");
    }
    
    /**
     * Handles the state-changing operations. Each of them, except import, takes a JSON request
     * body parsed by its getOperation*RequestData method.
     */
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);
        
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        if(!LicenseUtil.checkLicense(_engine, resp))
        {
            return;
        }
        if(check.redirect != null)
        {
            // For POST an unauthenticated caller gets ServletHelper.sendNotAuth instead of the
            // redirect used by doGet.
            ServletHelper.sendNotAuth(resp);
            return;
        }
        
        boolean handled = true;
        
        final String op = req.getParameter("op");
        if(op != null)
        {
            if(op.equals("createplan"))
            {
                handleCreatePlan(check, resp, getOperationCreatePlanRequestData(req));
            }
            else if(op.equals("copyplan"))
            {
                handleCopyPlan(check, resp, getOperationCopyPlanRequestData(req));
            }
            else if(op.equals("deleteplan"))
            {
                handleDeletePlan(check, resp, getOperationDeletePlanRequestData(req));
            }
            else if(op.equals("editplan"))
            {
                handleEditPlan(check, resp, getOperationEditPlanRequestData(req));
            }
            else if(op.equals("saveFilter"))
            {
                handleSaveFilter(check, resp, getOperationSaveFilterRequestData(req));
            }
            else if(op.equals("import"))
            {
            	// Import receives the raw request because ImportTestService parses the body
            	// itself, using the servlet context.
            	handleImportPlan(check, resp, req);
            }
            else
            {
                handled = false;
            }
        }
        else
        {
            // Unlike GET, a POST without op has no default action and is answered with a bad
            // request.
            handled = false;
        }
        
        if(!handled)
        {
            ServletHelper.sendBadRequest(resp);
        }
        
        _loggerHelper.end("doPost");
    }
    
    /* IMPORT TEST PLAN */
    private void handleImportPlan(final CheckResult check, final HttpServletResponse resp, final HttpServletRequest req) throws IOException {

    	// Created outside the try so that the catch block can still see any "error" entries the
    	// import service wrote before it threw.
    	final JSONObject jsonTop = new JSONObject();
    	
		try
		{
			_importTestService.handleImportPlan(check, resp, req, _importTestService.getOperationImportRequestData(req, this.getServletContext()), jsonTop, new TypeParam(TYPE.PLAN));
		}
		catch(Exception ex)
		{
			_loggerHelper.error(ex);
			// If the service recorded an error, the client gets that JSON in place of a bare bad
			// request, so it can show the reason.
			if (jsonTop.has("error")) {
				ServletHelper.writeJsonBody(resp, jsonTop);
			} else {
				ServletHelper.sendBadRequest(resp);
			}
			return;
		}
		finally
		{
			_loggerHelper.end("handleImportPlan");
		}
	}
    

    /* GET PLANS */
    private void handleGetPlans(final CheckResult check, final HttpServletResponse resp, final RequestGetPlansData data) throws IOException {
        // Returns the project's plans as narrowed by the user's saved filter, each with its tests,
        // together with the filter value itself.
        try
        {
            // A null here means the parser failed on a missing or non-numeric "prj". Throwing
            // BadData routes the request to the common catch below.
            if(data == null) {
                throw new BadData();
            }
            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
                throw new BadData();
            }
           
            // The filter is stored per user and project, so two users of the same project can see
            // different plan lists.
            TestPlanFilter planFilter = _testPlanFilterService.getFilter(check.appUser, prj);
            
            final JSONObject jsonTop = new JSONObject();
            final List<TestPlan> plans;
            
            plans = _testPlanService.getTestPlans(prj, planFilter);
            
            // WithTests.YES makes ImportTestService include the plan's tests in each entry. The
            // single-plan entries returned after create, edit and delete use NO.
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            jsonTop.put("filter", createJsonFor(planFilter));
            
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
         _loggerHelper.error(ex);
         ServletHelper.sendBadRequest(resp);
         return;
        }
        finally
        {
            _loggerHelper.end("handleGetResult");
        }
    }
   
    /**
     * Chooses the template from the parameters. With no "plan" it renders templates/plan/main.vm.
     * With a numeric "plan" naming an existing plan it renders templates/plan/tree.vm. In every
     * other case, including a missing "detail" or a lack of PLAN_READ, template stays null and the
     * user is redirected to the plan landing page.
     */
    private void handleDefaultGet(final CheckResult check, final HttpServletRequest req, final HttpServletResponse resp) throws IOException
    {
        _loggerHelper.start("handleDefaultGet");
        
        final HashMap<String, Object> model = new HashMap<String, Object>();
        
        final String argDetail = req.getParameter("detail");
        
        String template = null;
        try
        {
            // "detail" carries a project key, not an ID. Without it prj is null and the activation
            // check decides what happens next.
            final Project prj = argDetail != null ? _projectManager.getProjectObjByKey(argDetail) : null;
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            
            if(prj != null && _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
                // add project to user history
                try {
                    // Recording the visit is best effort: a failure only prints the stack trace
                    // and the page still renders.
                    _userHistory.addProjectToHistory(check.appUser, prj);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                
                final String plan = req.getParameter("plan");
                if(plan != null)
                {
                    TestPlan testPlan = null;
                    int planId = 0;
                    try {
                        // A non-numeric "plan" or an ID with no plan in this project is only
                        // logged. testPlan stays null, so the request ends in the landing-page
                        // redirect and not in a bad request.
                        planId = Integer.parseInt(plan);
                        testPlan = _testPlanService.getTestPlan(prj, planId);
                    } catch (Exception ex) {
                        _loggerHelper.error(ex);
                    }
                                        
                    if(testPlan != null)
                    {
                        // The tree page loads the plan tree resource bundle, while the list page
                        // further down loads the plan main bundle.
                        final String rsrc = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:plan.tree.resources");
                        final HashMap<String, Boolean> actionBarEndpoints = _permissionAccess.getActionBarEndpoints(check.appUser, prj);
                        final String dhtmlxResourceUrl = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:dhtmlx.resources");
                        model.put("data", prj);
                        // The plan name is escaped so the template can embed it inside a
                        // JavaScript string literal.
                        model.put("rootName", JavaScriptHelper.escapeForJavaScriptString(testPlan.getName()));
                        // The tree page needs two roots: this plan's own folder root and the
                        // shared ID that stands for having no parent.
                        model.put("planRootTreeId", _projectTreeService.getRootFolderForTestPlan(prj, testPlan).getID());
                        model.put("defRootTreeId", _projectTreeService.getNoParentId());
                        model.put("rsrc_url", rsrc);
                        model.put("dhtmlxResourceUrl", dhtmlxResourceUrl);
                        model.put("plan", planId);
                        model.put("settingsPart", ProjectPartsHelper.createSettingPart(_engine, prj));
                        model.put("addTypePart", ProjectPartsHelper.createAddTypePart(_engine, prj, "com.landetra.jira.plugins.testmanagement:project.addtype.control", rsrc));
                        model.put("actionBarPart", ProjectPartsHelper.createActionBarPart(_engine, prj, rsrc, "plan", actionBarEndpoints));
                        model.put("treeBasePart", ProjectPartsHelper.createTreeBasePart(_engine, prj, rsrc));
                        model.put("treeFilterPart", ProjectPartsHelper.createTreeFilterPart(_engine, prj));
                        model.put("projectHeaderPart", ProjectPartsHelper.createProjectHeaderPart(_engine, prj, _urlHelper));
                        model.put("executionDialogPart", ProjectPartsHelper.createExecutionDialogPart(_engine, prj, rsrc, _urlHelper.createExecutionPageUrl(prj)));
                        model.put("testRunnerPart", ProjectPartsHelper.createTestRunnerNewPart(_engine, prj, rsrc, "NO_STEPS"));
                        model.put("executionStatisticsPart", ProjectPartsHelper.createExecutionStatisticsPart(_engine, prj, "com.landetra.jira.plugins.testmanagement:coverage.addissue.control", rsrc));
                                                
                        // Each right is checked separately and passed as a JavaScript literal. The
                        // page can then enable or hide the definition and plan tree actions
                        // without another request.
                        model.put("definitionAllowedRead", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_READ)));
                        model.put("definitionAllowedWrite", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_WRITE)));
                        model.put("definitionAllowedFolderModify", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY)));
                        model.put("definitionAllowedFolderDelete", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_FOLDER_DELETE)));
                        model.put("planAllowedRead", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_READ)));
                        model.put("planAllowedWrite", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_WRITE)));
                        model.put("planAllowedFolderModify", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_FOLDER_MODIFY)));
                        model.put("planAllowedFolderDelete", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_FOLDER_DELETE)));
                        model.put("navigatorUrl",  _urlHelper.getIssueNavigatorUrl());
                        model.put("enumActiveFilterBasic",  ActiveFilter.BASIC.toString());
                        model.put("enumActiveFilterAdvanced",  ActiveFilter.ADVANCED.toString());
                        model.put("jiraVersion", WarningUtil.getJiraVersion());
                        model.put("readingViewPart", ProjectPartsHelper.createReadingViewPart(_engine, prj, rsrc));
                        model.put("issueDetailPart", ProjectPartsHelper.createIssueDetailPart(_engine, prj, rsrc));
                        model.put("attachmentsPart", ProjectPartsHelper.createDefinitionAttachmentsPart(_engine, prj, rsrc));
                        model.put("testStepsPart", ProjectPartsHelper.createDefinitionTestStepsPart(_engine, prj, rsrc));
                        model.put("parametersPart", ProjectPartsHelper.createDefinitionParametersPart(_engine, prj, rsrc));
                        model.put("executionsPart", ProjectPartsHelper.createDefinitionExecutionsPart(_engine, prj, rsrc));
                        // The plan overview part is told whether the configuration feature is
                        // enabled, so the overview can show or omit configuration details.
                        model.put("planOverviewPart", ProjectPartsHelper.createDefinitionPlanOverviewPart(_engine, prj, rsrc, _featureService.enableConfiguration()));
                        model.put("issuelinkPart", ProjectPartsHelper.createIssueLinkPart(_engine, prj));
                        template = "templates/plan/tree.vm";
                    }
                }
                else
                {
                    // No "plan" parameter means the plan list page, which needs far fewer parts
                    // than the tree page.
                    final String rsrc = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:plan.main.resources");
                    final HashMap<String, Boolean> actionBarEndpoints = _permissionAccess.getActionBarEndpoints(check.appUser, prj);
                    model.put("data", prj);
                    model.put("rsrc_url", rsrc);
                    model.put("jiraVersion", WarningUtil.getJiraVersion());
                    model.put("settingsPart", ProjectPartsHelper.createSettingPart(_engine, prj));
                    model.put("actionBarPart", ProjectPartsHelper.createActionBarPart(_engine, prj, rsrc, "plan", actionBarEndpoints));
                    model.put("projectHeaderPart", ProjectPartsHelper.createProjectHeaderPart(_engine, prj, _urlHelper));
                    // The list page uses this flag to decide whether configuration choices appear
                    // in its plan dialogs.
                    model.put("enableConfiguration", _featureService.enableConfiguration());
                    template = "templates/plan/main.vm";
                }
            }
            if(template != null)
            {
                // The HTML response type is set before getWriter is called, so the writer is
                // created for HTML output.
                ServletHelper.addHtmlResponseType(resp);
                _engine.render(template, model, resp.getWriter());
            }
            else
            {
                // Reached for a missing project, a missing right, or an unknown or unreadable
                // plan. All of these send the user to the plan landing page.
                resp.sendRedirect(_urlHelper.createLandingPage(Endpoint.PLAN));
            }
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleDefaultGet");
        }
    }
    
    /* COPY PLAN */
    private void handleCopyPlan(final CheckResult check, final HttpServletResponse resp, final RequestCopyPlanData data) throws IOException {
        _loggerHelper.start("handleCopyPlan");
        _loggerHelper.param(check, resp);
        
        try
        {
            if(data == null) {
                throw new BadData();
            }           
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_WRITE)) {
                throw new BadData();
            }
            final TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if(plan == null) {
                throw new BadData();
            }
            // check name
            String name = plan.getName();
            // The suffix is added at least once and again for every clash. For a plan "Smoke"
            // whose copy "Smoke (copy)" already exists, the loop checks "Smoke (copy)", finds it
            // taken, and settles on "Smoke (copy) (copy)".
            boolean nameDistinct = false;
            while(!nameDistinct) {
                name = name + this.COPY_SUFFIX;
                if(!_testPlanService.checkName(name, prj)) {
                    nameDistinct = true;
                }
            }
            final String description = plan.getDescription();
            // A configuration ID of 0 or below means the source plan has none, so configuration
            // stays null.
            final long configId = plan.getConfiguration();
            Configuration configuration = null;
            if (configId > 0) {
                configuration = _testConfigurationService.getConfiguration(configId);
            }
            final JSONObject jsonTop = new JSONObject();
            // Uses the same validation as create: null stands in the plan position because this is
            // a new plan, whereas handleEditPlan passes the plan being edited. On failure the
            // error details are already in jsonTop.
            final boolean success = _importTestService.checkDataForErrors(jsonTop, prj, configuration, name, description, null, configId);
            if(!success) {
                // The rejected copy name goes back with the errors so the client can show which
                // generated name failed validation.
                jsonTop.put("copy", new JSONObject().put("name", name));
                ServletHelper.writeJsonBody(resp, jsonTop);
                return;
            }
            // create copy of plan
            final TestPlan planCopy = _testPlanService.createTestPlan(prj, name, description, plan.getAllowSkip(), configuration, COPY.YES);
            final ArrayList<ProjectTreeDataFolder> folders = new ArrayList<ProjectTreeDataFolder>();
            final ArrayList<ProjectTreeDataIssue> issues = new ArrayList<ProjectTreeDataIssue>();
            // Collects the source plan's whole tree into the two lists: recursively, including
            // issues, without details, starting at the plan's root folder.
            _projectTreeOperationService.fillChildren(check.appUser, null, prj, TYPE.PLAN, _projectTreeService.getRootFolderForTestPlan(prj, plan), folders, issues, ISSUES_FILL.YES, RECURSE.YES, DETAILS.NO);
            // The lists are read only after fillChildren has filled them, so that call must stay
            // before this one.
            _testPlanCopyOperationService.copyPlan(check.appUser, prj, planCopy, folders, issues);
            // The user is passed here, while create, edit and delete pass null for their
            // single-plan JSON.
            jsonTop.put("copy", _importTestService.createJsonFor(planCopy, prj, WithTests.NO, check.appUser));
            TestPlanFilter planFilter = _testPlanFilterService.getFilter(check.appUser, prj);
            final List<TestPlan> plans;
            plans = _testPlanService.getTestPlans(prj, planFilter);
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleCopyPlan");
        }
    }
      
    /* CREATE PLAN */  
    private void handleCreatePlan(final CheckResult check, final HttpServletResponse resp, final RequestCreatePlanData data) throws IOException {
        _loggerHelper.start("handleCreatePlan");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }            
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_WRITE)) {
                throw new BadData();
            }
            Configuration configuration = null;
            // configId is 0 when absent from the body, so no configuration is looked up and null
            // is passed on.
            if (data.configurationId > 0) {
                configuration = _testConfigurationService.getConfiguration(data.configurationId);
            }
            final JSONObject jsonTop = new JSONObject();
            // On failure checkDataForErrors has written its messages into jsonTop. The response
            // then carries those messages and nothing is created.
            final boolean success = _importTestService.checkDataForErrors(jsonTop, prj, configuration, data.name, data.description, null, data.configurationId);            
            if(!success) {
                ServletHelper.writeJsonBody(resp, jsonTop);
                return;
            }
            final TestPlan plan = _testPlanService.createTestPlan(prj, data.name, data.description, data.allowSkip, configuration);            
            TestPlanFilter planFilter = _testPlanFilterService.getFilter(check.appUser, prj);            
            final List<TestPlan> plans;            
            plans = _testPlanService.getTestPlans(prj, planFilter);
            
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            jsonTop.put("created", _importTestService.createJsonFor(plan, prj, WithTests.NO, null));
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleCreatePlan");
        }
    }
    
    /**
     * Updates name, description, allowSkip and configuration of an existing plan. It needs
     * PLAN_WRITE and replies with the refreshed list and the edited plan under "edited".
     */
    private void handleEditPlan(final CheckResult check, final HttpServletResponse resp, final RequestEditPlanData data) throws IOException {
        _loggerHelper.start("handleEditPlan");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }            
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_WRITE)) {
                throw new BadData();
            }
            final TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if(plan == null) {
                throw new BadData();
            }
            Configuration configuration = null;
            if (data.configurationId > 0) {
                configuration = _testConfigurationService.getConfiguration(data.configurationId);
            }
            final JSONObject jsonTop = new JSONObject();
            // The existing plan is passed in the plan position, while create and copy pass null
            // there. This lets checkDataForErrors see which plan is being edited.
            final boolean success = _importTestService.checkDataForErrors(jsonTop, prj, configuration, data.name, data.description, plan, data.configurationId);            
            if(!success) {
                ServletHelper.writeJsonBody(resp, jsonTop);
                return;
            }
            
            // The stored configuration ID is 0 when none was given or the given ID resolved to no
            // configuration: -1 tells modifyPlan to clear it.
            _testPlanService.modifyPlan(plan, data.name, data.description, data.allowSkip, configuration != null ? configuration.getID() : -1);
            
            TestPlanFilter planFilter = _testPlanFilterService.getFilter(check.appUser, prj);            
            final List<TestPlan> plans;            
            plans = _testPlanService.getTestPlans(prj, planFilter);
            
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            // The plan object was modified in place by modifyPlan, so its JSON shows the new
            // values.
            jsonTop.put("edited", _importTestService.createJsonFor(plan, prj, WithTests.NO, null));
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleEditPlan");
        }
    }
   
    /**
     * Deleting needs PLAN_DELETE, a stricter right than the PLAN_WRITE used by create, copy and
     * edit. The plan is looked up first so that an unknown ID becomes a bad request.
     */
    private void handleDeletePlan(final CheckResult check, final HttpServletResponse resp, final RequestDeletePlanData data) throws IOException {
        _loggerHelper.start("handleDeletePlan");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }            
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_DELETE)) {
                throw new BadData();
            }
            final TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if(plan == null) {
                throw new BadData();
            }
            final JSONObject jsonTop = new JSONObject();
            // The plan object is still held after deletion and is used below for the "deleted"
            // entry, so the client can tell which plan was removed.
            _testPlanService.deleteTestPlan(prj, plan);
            TestPlanFilter planFilter = _testPlanFilterService.getFilter(check.appUser, prj);
            final List<TestPlan> plans;
            plans = _testPlanService.getTestPlans(prj, planFilter);
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            jsonTop.put("deleted", _importTestService.createJsonFor(plan, prj, WithTests.NO, null));
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleDeletePlan");
        }
    }
    
    /* PLAN DETAIL */
    private void handlePlanDetail(final CheckResult check, final HttpServletResponse resp, final RequestPlanDetailData data) {
        _loggerHelper.start("handlePlanDetail");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }
            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
                throw new BadData();
            }
           
            final TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
            if(plan == null) {
                throw new BadData();
            }
            final JSONObject jsonTop = _importTestService.createJsonFor(plan, prj, WithTests.YES, check.appUser);
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            // A failure here is logged and answered with a bad request.
            // handlePlanOverview behaves the same way.
            _loggerHelper.error(ex);           
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handlePlanDetail");
        }
    }
    /* PLAN OVERVIEW */
    private void handlePlanOverview(final CheckResult check, final HttpServletResponse resp, final RequestPlanOverviewData data) {
        
        _loggerHelper.start("handlePlanOverview");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }
            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
                throw new BadData();
            }
            // The issue is looked up on behalf of the current user, and a null result is treated
            // like bad input.
            final Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
            if(issue == null) {
                throw new BadData();
            }
           
            final List<TestPlan> plans = _testPlanOperationService.getTestPlansForIssue(prj, issue);
         
            // The count is taken before paging, so "testPlanAmount" is the total across all pages
            // and the client can compute how many pages exist.
            final int planAmount = plans.size();
            // Only the plans kept by limitPlans for this page have their paths computed, which
            // keeps the path work bounded by the page size.
            final List<TestPlan> limitedPlans = _testPlanService.limitPlans(plans, data.page);
            final Map<Long, IssueInPlanTree> issueInPlanTrees = _testPlanOperationService.getPlanPaths(prj, limitedPlans, issue);
            final JSONObject jsonTop = new JSONObject();
            
            // appUser is null here and WithTests.NO, so the entries carry plan data and paths but
            // no tests.
            jsonTop.put("testPlans", createJsonFor(limitedPlans, prj, WithTests.NO, null, issueInPlanTrees));
            jsonTop.put("testPlanAmount", planAmount);
            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
            // Logged and answered with a bad request.
            _loggerHelper.error(ex);           
            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handlePlanOverview");
        }       
    }

	/**
	 * Builds a DOM of every plan in the project with the export service, then writes it either
	 * unchanged as XML or through a bundled XSL stylesheet as a spreadsheet file. Both are sent as
	 * downloads.
	 */
	private void handleExportTestPlanOverview(CheckResult check, HttpServletResponse resp, ExportOption exportOption,
			RequestExportTestPlanOverview data) throws IOException {
		_loggerHelper.start("handleExportTestPlanOverview");
		_loggerHelper.param(check, resp);
		try {
			if (data == null) {
				throw new BadData();
			}

			final Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
				throw new BadData();
			}
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
				throw new BadData();
			}

			// Uses the overload without a filter, so the export ignores the user's saved plan
			// filter.
			final List<TestPlan> plans = _testPlanService.getTestPlans(prj);
			if (plans == null) {
				throw new BadData();
			}

			final TestPlansData result = new TestPlansData();

			// collect the export data of all plans in the project
			final List<TestPlanData> testplans = _testPlanOperationService.getTestPlans(plans, prj, check.appUser);
			result.testplan = testplans;
			result.projectName = prj.getName();

			Document document = _exportService.createPlanOverviewXML(result);

			// Names a specific TransformerFactory implementation class instead of relying on the
			// default lookup, so both export formats use that one engine.
			TransformerFactory tf = TransformerFactory.newInstance(
					"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
	        // These are standard JAXP properties. An empty value allows no protocol for fetching
	        // external DTDs or external stylesheets during transformation.
	        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
	        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
	        
			DOMSource source = new DOMSource(document);

			Transformer t;
			
			// export the result according to the selected export format
			if (exportOption.equals(ExportOption.XML)) {
				// A transformer without a stylesheet copies the DOM to the output unchanged.
				t = tf.newTransformer();
				// The content type with its charset is set before getWriter is called below, so
				// the writer encodes the XML as UTF-8.
				resp.setContentType("text/xml; charset=UTF-8");
				resp.setHeader("Content-Disposition", "attachment;filename=planoverview.xml");
			} else if (exportOption.equals(ExportOption.EXCEL)) {
				// The stylesheet is read while newTransformer compiles it, so the stream can be
				// closed when the try block ends, before the transformation runs.
				try (InputStream input = getClass().getResourceAsStream("/xslt/plan-overview-export-excel.xsl")) {
					StreamSource xslStream = new StreamSource(input);
					t = tf.newTransformer(xslStream);
				}
				resp.setContentType("application/vnd.ms-excel");
				resp.setHeader("Content-Disposition", "attachment;filename=planoverview.xls");
			} else {
				// doGet only passes XML or EXCEL, so this branch answers any other option with a
				// bad request before anything is written.
				ServletHelper.sendBadRequest(resp);
				return;
			}
			// The transformer writes directly into the response writer, so a failure partway
			// through can leave a partly written download before the catch runs.
			StreamResult output = new StreamResult(resp.getWriter());
			t.transform(source, output);

		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		} finally {
			_loggerHelper.end("handleExportTestPlanOverview");
		}
	}
	
    /* SAVE FILTER */
    private void handleSaveFilter(final CheckResult check, final HttpServletResponse resp, final RequestSaveFilterData data) throws IOException {
        _loggerHelper.start("handleSaveFilterPlan");
        _loggerHelper.param(check, resp);
        try
        {
            if(data == null) {
                throw new BadData();
            }
            
            final Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            if(! _permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_READ)) {
                throw new BadData();
            }       
            final JSONObject jsonTop = new JSONObject();
            final List<TestPlan> plans;
            // saveFilter returns the stored filter, which is used at once to reload the plans.
            // This avoids a separate getFilter call.
            TestPlanFilter planFilter = _testPlanFilterService.saveFilter(check.appUser, prj, data.name);
            plans = _testPlanService.getTestPlans(prj, planFilter);
            jsonTop.put("plans", createJsonFor(plans, prj, WithTests.YES, check.appUser));
            jsonTop.put("filter", createJsonFor(planFilter));

            ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch(Exception ex)
        {
         _loggerHelper.error(ex);
         ServletHelper.sendBadRequest(resp);
         return;
        }
        finally
        {
            _loggerHelper.end("handleSaveFilterPlan");
        }
    }
    
    
    /* JSON HANDLING */

    private JSONArray createJsonFor(final List<TestPlan> plans, final Project prj, final WithTests withTests, ApplicationUser appUser) throws JSONException {
        final JSONArray jsonPlans = new JSONArray();
        for(final TestPlan plan : plans) {
            jsonPlans.put(_importTestService.createJsonFor(plan, prj, withTests, appUser));
        }
        return jsonPlans;
    }
    
    /**
     * Same as the overload above, but each entry also gets a "paths" array for the plan, looked up
     * in issueInPlanTrees by plan ID.
     */
    private JSONArray createJsonFor(final List<TestPlan> plans, final Project prj, final WithTests withTests, ApplicationUser appUser, final Map<Long, IssueInPlanTree> issueInPlanTrees) throws JSONException {
        final JSONArray jsonPlans = new JSONArray();
        for(final TestPlan plan : plans) {
            JSONObject jsonPlan = _importTestService.createJsonFor(plan, prj, withTests, appUser);
            // The map is keyed by Long, so the plan ID is boxed for the lookup. A plan with no
            // entry in the map gives null, and createJsonForPaths then throws, which the caller's
            // catch turns into a bad request.
            jsonPlan.put("paths", createJsonForPaths(issueInPlanTrees.get(Long.valueOf(plan.getID()))));
            jsonPlans.put(jsonPlan);
        }
        return jsonPlans;
    }

    /**
     * Builds {"name": {"name": <localised label>, "value": <stored filter text>}} so the client
     * can show the label next to the current filter.
     */
    private JSONObject createJsonFor(TestPlanFilter planFilter) throws JSONException {
        final JSONObject jsonFilter = new JSONObject();
        final JSONObject jsonFilterName = new JSONObject();
        jsonFilterName.put("name", _i18nHelper.getText("com.landetra.testmanagement.template.plan.main.filter.name"));
        jsonFilterName.put("value", planFilter.getFilter());
        jsonFilter.put("name", jsonFilterName);
        return jsonFilter;
    }

    /**
     * Turns each folder chain into a backslash-separated path and returns each distinct path once
     * with the number of times it occurs.
     */
    private JSONArray createJsonForPaths(final IssueInPlanTree issueInPlanTree) throws JSONException {
        final JSONArray jsonPaths = new JSONArray();
        final ArrayList<String> pathStrings = new ArrayList<String>();
        for (final List<String> folders : issueInPlanTree.folders) {
            // A leading backslash is added to every path. For folders [["A","B"],["A","B"],["C"]]
            // the strings are "\A\B", "\A\B" and "\C", which produce {path "\A\B", count 2} and
            // {path "\C", count 1}.
            pathStrings.add("\\" + StringUtils.join(folders, "\\"));
        }        
        // The duplicates are removed through a HashSet, so the order of the output paths is not
        // defined.
        final Set<String> distinctPathStrings = new HashSet<String>(pathStrings);
        for (final String distinctPath : distinctPathStrings) {
            JSONObject jsonPath = new JSONObject();
            jsonPath.put("path", distinctPath);
            // The predicate matches strings equal to the current distinct path. The full list,
            // duplicates included, is then counted against it.
            Predicate predicate = new Predicate() {
                public boolean evaluate(Object o) {
                    return o.equals(distinctPath);
                }
            };
            jsonPath.put("count", CollectionUtils.countMatches(pathStrings, predicate));
            jsonPaths.put(jsonPath);
        }
        return jsonPaths;
    }
    
    
    /* FORM HANDLING */

    private RequestGetPlansData getOperationGetPlansRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationGetPlansRequestData");
        _loggerHelper.param(req);
        try
        {
            final RequestGetPlansData result = new RequestGetPlansData();
            
            result.projectId = Integer.parseInt(req.getParameter("prj"));
            
            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationGetPlansRequestData");
        }
    }
    
    private RequestPlanDetailData getOperationPlanDetailRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationPlanDetailRequestData");
        _loggerHelper.param(req);
        try
        {
            final RequestPlanDetailData result = new RequestPlanDetailData();
            
            // Both values are parsed as int and widened into the long fields. If either one fails
            // to parse, the whole result is null.
            result.projectId = Integer.parseInt(req.getParameter("prj"));
            result.planId = Integer.parseInt(req.getParameter("plan"));
            
            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationPlanDetailRequestData");
        }
    }
   
    private RequestCopyPlanData getOperationCopyPlanRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationCopyPlanRequestData");
        _loggerHelper.param(req);
        try
        {
            // The ID fields come from the JSON body, and getLong throws when a key is missing or
            // not numeric. Any such failure yields null.
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestCopyPlanData result = new RequestCopyPlanData();
   
            result.projectId = obj.getLong("prj");
            result.planId = obj.getLong("plan");
            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationCopyPlanRequestData");
        }
    }
    
    private RequestCreatePlanData getOperationCreatePlanRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationCreatePlanRequestData");
        _loggerHelper.param(req);
        try
        {
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestCreatePlanData result = new RequestCreatePlanData();
            
            result.projectId = obj.getLong("prj");
            // getString throws on a missing name, while surrounding whitespace is removed. The
            // untrimmed description is required to be present.
            result.name = obj.getString("name").trim();
            result.description = obj.getString("desc");
            // optLong returns 0 when configId is missing or not numeric, and the handlers read 0
            // as no configuration.
            result.configurationId = obj.optLong("configId");
            // allowSkip is required: a body without it makes the parser return null.
            result.allowSkip = obj.getBoolean("allowSkip");
            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationCreatePlanRequestData");
        }
    }
    
    private RequestDeletePlanData getOperationDeletePlanRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationDeletePlanRequestData");
        _loggerHelper.param(req);
        try
        {
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestDeletePlanData result = new RequestDeletePlanData();
            
            result.projectId = obj.getLong("prj");
            result.planId = obj.getLong("plan");

            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationDeletePlanRequestData");
        }
    }
    
    private RequestEditPlanData getOperationEditPlanRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationEditPlanRequestData");
        _loggerHelper.param(req);
        try
        {
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestEditPlanData result = new RequestEditPlanData();
            
            result.projectId = obj.getLong("prj");
            result.planId = obj.getLong("plan");
            // Parsed the same way as in the create parser, so create and edit accept the same body
            // apart from the extra "plan" key.
            result.name = obj.getString("name").trim();
            result.description = obj.getString("desc");
            result.configurationId = obj.optLong("configId");
            result.allowSkip = obj.getBoolean("allowSkip");
            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationEditPlanRequestData");
        }
    }
    
	/**
	 * Reads the query parameters projectId, issueKey and page. A missing issueKey is accepted here
	 * and left as null for the issue lookup in the handler.
	 */
	private RequestPlanOverviewData getOperationPlanOverviewRequestData(final HttpServletRequest req) {
		_loggerHelper.start("getOperationPlanOverviewRequestData");
		_loggerHelper.param(req);
		try {
			try {
				final RequestPlanOverviewData result = new RequestPlanOverviewData();
				result.projectId = Integer.parseInt(req.getParameter("projectId"));
				result.issueKey = req.getParameter("issueKey");
				String page = req.getParameter("page");
				// A missing page leaves page null, while a non-numeric page makes the whole result
				// null.
				if (page == null) {
					result.page = null;
				} else {
					result.page = Integer.parseInt(page);
				}
				return result;
			} catch (Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationPlanOverviewRequestData");
		}
	}
    
    private RequestSaveFilterData getOperationSaveFilterRequestData(final HttpServletRequest req)
    {
        _loggerHelper.start("getOperationSaveFilterRequestData");
        _loggerHelper.param(req);
        try
        {
            // Only prj and name are read. A missing name makes the result null, so an empty filter
            // has to be sent as an empty string.
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestSaveFilterData result = new RequestSaveFilterData();
            
            result.projectId = obj.getLong("prj");
            result.name = obj.getString("name").trim();

            return result;
        }
        catch(Exception ex)
        {
            _loggerHelper.error(ex);
            return null;
        }
        finally
        {
            _loggerHelper.end("getOperationSaveFilterRequestData");
        }
    }
    
	private RequestExportTestPlanOverview getRequestExportTestPlanOverview(final HttpServletRequest req) {
		_loggerHelper.start("getRequestExportTestPlanOverview");
		_loggerHelper.param(req);
		try {
			final RequestExportTestPlanOverview result = new RequestExportTestPlanOverview();
			// Read from the query string as an int. A missing or bad value makes the export
			// handler reply with a bad request.
			result.projectId = Integer.parseInt(req.getParameter("prj"));

			return result;
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestExportTestPlanOverview");
		}
	}
    
    
    /* HELPER CLASS DEFINITIONS */
    
    private class BadData extends Exception {
        /**
         * BadData carries no message or state. Handlers throw it only to jump to their common
         * catch, which logs it and answers with a bad request.
         */
        private static final long serialVersionUID = 6L;
    }
    

   
}
