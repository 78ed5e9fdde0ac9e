/*
 * Serves the coverage page for one project, chosen by the "detail" request parameter. A GET checks
 * sign-in and the license, then redirects, answers forbidden or bad request, or builds a model of
 * rendered page parts and renders the coverage template. Collaborators are injected once and kept
 * in final fields, so requests share no mutable servlet state.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.service.PermissionAccessService;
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

public class CoverageServlet extends HttpServlet {
    private static final long serialVersionUID = 7L;
    /**
     * Jira's user manager; it is passed with the SAL user manager below to the authentication
     * check, which receives both.
     */
    private final UserManager _jiraUserManager;
    private final TemplateRenderer _engine;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final UrlHelper _urlHelper;
    private final LoginUriProvider _loginUriProvider;
    private final ProjectManager _projectManager;
    private final PermissionAccessService _permissionAccess;
    private final LoggerHelper _loggerHelper;

    /**
     * Each dependency is stored as given, and the logger is created here rather than injected.
     */
    public CoverageServlet(UserManager jiraUserManager,
                        com.atlassian.sal.api.user.UserManager userManager,
                        com.atlassian.templaterenderer.TemplateRenderer engine,
                        UrlHelper urUrlHelper,
                        LoginUriProvider loginUriProvider,
                        ProjectManager projectManager,
                        PermissionAccessService permissionAccess) {
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _engine = engine;
        _urlHelper = urUrlHelper;
        _loginUriProvider = loginUriProvider;
        _projectManager = projectManager;
        _permissionAccess = permissionAccess;
        _loggerHelper = new LoggerHelper(CoverageServlet.class);
    }

    /**
     * Every path ends in exactly one outcome: a redirect, a rendered page, a 403, or a bad request
     * from the catch block.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        try {
            // The check runs before the license test, but its redirect is applied only after the
            // license passes.
            ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

            // When the license check fails, the method returns without writing anything further
            // here.
            if (!LicenseUtil.checkLicense(_engine, resp)) return;

            // A non-null redirect means the request must go elsewhere, such as to the login page,
            // before any project data is loaded.
            if(check.redirect != null) {
                resp.sendRedirect(check.redirect);
                return;
            }

            HashMap<String, Object> model = new HashMap<>();

            // The parameter carries a project key; when it is absent, the request is sent to the
            // coverage landing page instead.
            String prjKey = req.getParameter("detail");
            if(prjKey != null) {
                // The lookup may return null for an unknown key, and the activation and access
                // checks below receive that value.
                Project prj = _projectManager.getProjectObjByKey(prjKey);

                // BadData is caught by the handler below, so an inactive project gives a bad
                // request rather than a 403.
                if(!WarningUtil.isProjectActivated(_permissionAccess, prj))
                    throw new ServletHelper.BadData();

                // The page is rendered only when the key resolves to a project and the current
                // user holds COVERAGE_READ on it; otherwise the request is answered as forbidden.
                if (prj != null && _permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
                    String rsrc = _urlHelper.getRelativeResourceUrl("com.landetra.jira.plugins.testmanagement:coverage.main.resources");
                    // These per-user endpoint flags drive which actions the action bar offers.
                    HashMap<String, Boolean> actionBarEndpoints = _permissionAccess.getActionBarEndpoints(check.appUser, prj);

                    model.put("data", prj);
                    model.put("rsrc_url", rsrc);
                    model.put("prj_icon_url", _urlHelper.createIconUrlFor(prj));
                    model.put("settingsPart", ProjectPartsHelper.createSettingPart(_engine, prj));
                    // The "coverage" argument names the current page for the shared action bar.
                    model.put("actionBarPart", ProjectPartsHelper.createActionBarPart(_engine, prj, rsrc, "coverage", actionBarEndpoints));
                    model.put("coverageFilterPart", ProjectPartsHelper.createFilterPart(_engine, prj, rsrc));
                    model.put("copyDialogPart", ProjectPartsHelper.createCopyDialogPart(_engine, prj));
                    model.put("coverageAddIssuePart", ProjectPartsHelper.createCoverageAddIssuePart(_engine, prj, "com.landetra.jira.plugins.testmanagement:coverage.addissue.control" , rsrc));
                    model.put("coverageHeaderInfoPart", ProjectPartsHelper.createCoverageHeaderInfoPart(_engine, prj , "com.landetra.jira.plugins.testmanagement:coverage.headerinfo.resources" , rsrc));
                    model.put("addTypePart", ProjectPartsHelper.createAddTypePart(_engine, prj, "com.landetra.jira.plugins.testmanagement:project.addtype.control" , rsrc));
                    model.put("coverageDialogPart", ProjectPartsHelper.createCoverageDialogPart(_engine, prj, "com.landetra.jira.plugins.testmanagement:project.coverage.dialog" , rsrc));
                    model.put("projectHeaderPart", ProjectPartsHelper.createProjectHeaderPart(_engine, prj, _urlHelper));
                    model.put("fieldMultiSelectPart", ProjectPartsHelper.createFieldMultiSelectPart(_engine, prj, "com.landetra.jira.plugins.testmanagement:jquery.jira-field-multiselect.resources"));
                    // The HTML content type is set before the writer is obtained and the template
                    // is rendered into it.
                    ServletHelper.addHtmlResponseType(resp);
                    _engine.render("templates/coverage/coverage.vm", model, resp.getWriter());
                } else {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
            } else {
                // Reached only when "detail" is missing, not when its key is unknown.
                resp.sendRedirect(_urlHelper.createLandingPage(UrlHelper.Endpoint.COVERAGE));
            }
        }
        catch (Exception ex) {
            // Every exception, including BadData and IOException from rendering, is logged and
            // turned into a bad request.
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            // In the finally block, so the end entry is logged on every path, including early
            // returns.
            _loggerHelper.end("doGet");
        }
    }
}
