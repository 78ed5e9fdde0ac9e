/*
 * Renders the test definition tree page for the project whose key is given in the detail
 * parameter. After the authentication and license checks, it checks that the project is activated
 * and that the caller may read the definition tree. It then fills a template model with the
 * project, resource URLs, permission flags for the page script and many HTML fragments built by
 * ProjectPartsHelper, and renders templates/definition/tree.vm. If the project passes the
 * activation check but is null or unreadable, the caller is redirected to the definition landing
 * page. A failed activation check or any exception gives a logged bad request.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.service.FeatureService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.JavaScriptHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ProjectPartsHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class TestDefinitionServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Jira's and SAL's user managers are used only as arguments to the authentication check.
     */
    private final UserManager _jiraUserManager;
    private final TemplateRenderer _engine;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    /**
     * Records the shown project in the user's recent-project history.
     */
    private final UserProjectHistoryManager _userHistory;
    private final LoggerHelper loggerHelper;
    /**
     * Supplies the root id passed to the page as rootTreeId.
     */
    private final ProjectTreeService _projectTreeService;
    private final PermissionAccessService _permissionAccess;
    private final ProjectManager _projectManager;
    /**
     * Its enableConfiguration flag is handed to the plan overview fragment.
     */
    private final FeatureService _featureService;

    public TestDefinitionServlet(UserManager jiraUserManager,
            com.atlassian.sal.api.user.UserManager userManager,
            TemplateRenderer engine,
            LoginUriProvider loginUriProvider,
            UrlHelper urUrlHelper,
            UserProjectHistoryManager userHistory,
            ProjectTreeService projectTreeService,
            PermissionAccessService permissionAccess,
            ProjectManager projectManager,
            FeatureService featureService) {
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urUrlHelper;
        _userHistory = userHistory;
        _projectTreeService = projectTreeService;
        _permissionAccess = permissionAccess;
        _projectManager = projectManager;
        _featureService = featureService;
        
        loggerHelper = new LoggerHelper(TestDefinitionServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        loggerHelper.start("doGet");
        loggerHelper.param(req, resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper,
                _jiraUserManager, _userManager);
        // As in the other servlets, the license outcome is acted on before the authentication
        // redirect.
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }
        
        HashMap<String, Object> model = new HashMap<>();
        
        try {
            // Stays null unless the read-access branch runs; null selects the redirect below.
            String template = null;

            String argDetail = req.getParameter("detail");
            // Without a detail parameter no lookup is made and prj stays null.
            Project prj = argDetail != null ? _permissionAccess.getProjectByKey(argDetail) : null;
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new ServletHelper.BadData();
            }
            
            // Read access to the definition tree decides between rendering the page and
            // redirecting.
            if (prj != null && _permissionAccess.hasAccess(check.appUser, prj, 
                    PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)) {
                try {
                    // A history failure is only printed, so the page still renders.
                    _userHistory.addProjectToHistory(check.appUser, prj);
                } catch (Exception e) { e.printStackTrace(); }

                // A missing issueKey becomes an empty string, and surrounding spaces are removed,
                // so " ABC-1 " becomes "ABC-1".
                String issueKey = StringUtils.defaultString(req.getParameter("issueKey")).trim();

                // Relative URLs of the plugin's resource modules, shared by several fragment
                // builders below.
                String rsrc = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:definition.tree.resources");
                String dhtmlxResourceUrl = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:dhtmlx.resources");
                HashMap<String, Boolean> actionBarEndpoints = _permissionAccess.getActionBarEndpoints(check.appUser, prj);
                
                model.put("data", prj);
                model.put("issueKey", issueKey);
                // The project name is escaped with JavaScriptHelper for use inside a JavaScript
                // string.
                model.put("rootName", JavaScriptHelper.escapeForJavaScriptString(prj.getName()));
                model.put("rootTreeId", _projectTreeService.getNoParentId());
                model.put("rsrc_url", rsrc);
                model.put("dhtmlxResourceUrl", dhtmlxResourceUrl);
                model.put("settingsPart", ProjectPartsHelper.createSettingPart(_engine, prj));
                model.put("actionBarPart", ProjectPartsHelper.createActionBarPart(_engine, prj, rsrc, "definition", actionBarEndpoints));
                model.put("treeBasePart", ProjectPartsHelper.createTreeBasePart(_engine, prj, rsrc));
                model.put("treeFilterPart", ProjectPartsHelper.createTreeFilterPart(_engine, prj));
                model.put("issueDetailPart", ProjectPartsHelper.createIssueDetailPart(_engine, prj, rsrc));
                model.put("readingViewPart", ProjectPartsHelper.createReadingViewPart(_engine, prj, rsrc));
                model.put("testStepsPart", ProjectPartsHelper.createDefinitionTestStepsPart(_engine, prj, rsrc));
                model.put("projectHeaderPart", ProjectPartsHelper.createProjectHeaderPart(_engine, prj, _urlHelper));
                model.put("parametersPart", ProjectPartsHelper.createDefinitionParametersPart(_engine, prj, rsrc));
                model.put("executionsPart", ProjectPartsHelper.createDefinitionExecutionsPart(_engine, prj, rsrc));
                model.put("planOverviewPart", ProjectPartsHelper.createDefinitionPlanOverviewPart(_engine, prj, rsrc,
                        _featureService.enableConfiguration()));
                model.put("attachmentsPart", ProjectPartsHelper.createDefinitionAttachmentsPart(_engine, prj, rsrc));
                model.put("executionDialogPart", ProjectPartsHelper.createExecutionDialogPart(_engine, prj, rsrc,
                        _urlHelper.createExecutionPageUrl(prj)));
                model.put("testRunnerPart", ProjectPartsHelper.createTestRunnerNewPart(_engine, prj, rsrc, "NO_STEPS"));
                model.put("executionStatisticsPart", ProjectPartsHelper.createExecutionStatisticsPart(_engine, prj, 
                        "com.landetra.jira.plugins.testmanagement:coverage.addissue.control", rsrc));
                model.put("issuelinkPart", ProjectPartsHelper.createIssueLinkPart(_engine, prj));
                model.put("addTypePart", ProjectPartsHelper.createAddTypePart(_engine, prj,
                        "com.landetra.jira.plugins.testmanagement:project.addtype.control", rsrc));
                // Each access kind is checked separately and turned into a JavaScript literal, so
                // the page script gets read, write, folder-modify and folder-delete flags
                // independently.
                model.put("allowedRead", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj,
                        PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)));
                model.put("allowedWrite", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj,
                        PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)));
                model.put("allowedFolderModify", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj,
                        PermissionAccessService.AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY)));
                model.put("allowedFolderDelete", JavaScriptHelper.toJavascript(_permissionAccess.hasAccess(check.appUser, prj,
                        PermissionAccessService.AccessByPrj.DEFINITION_TREE_FOLDER_DELETE)));
                model.put("navigatorUrl", _urlHelper.getIssueNavigatorUrl());
                // The enum names are passed as strings so the page can use the same filter
                // identifiers as ProjectTreeFilterService.
                model.put("enumActiveFilterBasic", ProjectTreeFilterService.ActiveFilter.BASIC.toString());
                model.put("enumActiveFilterAdvanced", ProjectTreeFilterService.ActiveFilter.ADVANCED.toString());
                model.put("jiraVersion", WarningUtil.getJiraVersion());

                template = "templates/definition/tree.vm";
            }

            if (template != null) {
                // The HTML content type is set before the writer is fetched and the template is
                // rendered into it.
                ServletHelper.addHtmlResponseType(resp);
                _engine.render(template, model, resp.getWriter());
            } else {
                // Reached when no template was chosen: no project, or no read access.
                resp.sendRedirect(_urlHelper.createLandingPage(UrlHelper.Endpoint.DEFINITION));
            }
        } catch (Exception ex) {
            // Any failure, including BadData from the activation check and rendering errors, is
            // logged and answered with a bad request.
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("doGet");
        }
    }

}
