/*
 * Answers picker lookups over GET. After authentication, the license check and a PICKERS_READ
 * permission check, the op parameter selects one of seven branches, and each branch builds a fresh
 * handler from the services it needs and lets that handler write the response. Six branches pass
 * the term, page and key parameters through unchanged; users also needs a numeric prj, testPlans
 * adds a projectKey, and allProjects takes none of them. A missing or unknown op is a bad request.
 * The constructor only stores injected services, and handlers are created per request, so no
 * handler is reused between requests.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.Access;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.pickers.PickerFieldHandler;
import com.landetra.testmanagement.pickers.PickerFilterHandler;
import com.landetra.testmanagement.pickers.PickerIssueHandler;
import com.landetra.testmanagement.pickers.PickerProjectHandler;
import com.landetra.testmanagement.pickers.PickerTestPlanHandler;
import com.landetra.testmanagement.pickers.PickerUserHandler;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PickerServlet  extends HttpServlet
{
    private static final long serialVersionUID          = 7L;

    private final TemplateRenderer                      _engine;
    private final UserManager                           _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final UserSearchService                     _userSearchService;
    private final LoginUriProvider                      _loginUriProvider;
    private final UrlHelper                             _urlHelper;
    /**
     * Gates the whole servlet through PICKERS_READ and is also passed to the project, issue and
     * test-plan handlers.
     */
    private final PermissionAccessService               _permissionAccess;
    private final ProjectManager                        _projectManager;
    private final LoggerHelper                          loggerHelper;
    private final TestPlanService                       _testPlanService;
    /**
     * _fieldManager and _blackListFieldService are used only to build PickerFieldHandler for the
     * fields op.
     */
    private final FieldManager                          _fieldManager;
    private final BlackListFieldService                 _blackListFieldService;
    /**
     * Used only by PickerUserHandler.
     */
    private final ProjectRoleManager                    projectRoleManager;

    public PickerServlet(final TemplateRenderer engine, final UserManager jiraUserManager, final com.atlassian.sal.api.user.UserManager userManager,
                         final UserSearchService userSearchService, final LoginUriProvider loginUriProvider,
                         final UrlHelper urlHelper, final PermissionAccessService permissionAccess, final ProjectManager projectManager,
                         final TestPlanService testPlanService, final FieldManager fieldManager,
                         final BlackListFieldService blackListFieldService, final ProjectRoleManager projectRoleManager)
    {
        this._engine                    = engine;
        this._jiraUserManager           = jiraUserManager;
        this._userManager               = userManager;
        this._userSearchService         = userSearchService;
        this._loginUriProvider          = loginUriProvider;
        this._urlHelper                 = urlHelper;
        this._permissionAccess          = permissionAccess;
        this._projectManager            = projectManager;
        this._testPlanService           = testPlanService;
        this._fieldManager              = fieldManager;
        this._blackListFieldService     = blackListFieldService;
        this.projectRoleManager         = projectRoleManager;
        this.loggerHelper               = new LoggerHelper(PickerServlet.class);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        this.loggerHelper.start("doGet");
        this.loggerHelper.param(req, resp);

        // The license result is checked before the authentication result is used; on failure the
        // method returns without writing anything further.
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, this._loginUriProvider, this._urlHelper, this._jiraUserManager, this._userManager);
        if (!LicenseUtil.checkLicense(this._engine, resp))
        {
            return;
        }

        if (check.redirect != null)
        {
            resp.sendRedirect(check.redirect);
            return;
        }

        // A logged-in user without PICKERS_READ is sent to check.notAuth, while an unauthenticated
        // caller gets check.redirect above.
        if (!this._permissionAccess.hasAccess(check.appUser, Access.PICKERS_READ))
        {
            // Still authenticated.
            resp.sendRedirect(check.notAuth);
            return;
        }

        final String op = req.getParameter("op");
        // op values are compared case-sensitively with equals, so op=Projects falls through to the
        // bad-request branch.
        if (op != null)
        {
            if (op.equals("projects"))
            {
                final String term = req.getParameter("term");
                final String key = req.getParameter("key");
                final String page = req.getParameter("page");

                // Parameters reach the handlers as raw strings that may be null; parsing page and
                // dealing with absent values is left to each handler.
                new PickerProjectHandler(this._urlHelper, this._permissionAccess, this._projectManager).handleProjects(check, resp, term, page, key);
            }
            else if (op.equals("issues"))
            {
                final String term = req.getParameter("term");
                final String page = req.getParameter("page");
                final String key = req.getParameter("key");
                new PickerIssueHandler(this._urlHelper, this._permissionAccess, this._projectManager).handleIssues(check, resp, term, page, key);
            }
            else if (op.equals("filter"))
            {
                final String term = req.getParameter("term");
                final String key = req.getParameter("key");
                final String page = req.getParameter("page");
                // The filter handler is built with no services and no constructor arguments.
                new PickerFilterHandler().handleFields(check, resp, term, page, key);
            }
            else if (op.equals("users"))
            {
                final String term = req.getParameter("term");
                final String key = req.getParameter("key");
                final String page = req.getParameter("page");
                final String project = req.getParameter("prj");
                // prj must be a numeric project id. When it is missing or not a number,
                // a bad request is sent and the handler does not run.
                Long projectId = null;
                // Long.valueOf(null) also throws NumberFormatException, so this one catch covers
                // both absent and malformed values: prj=10000 yields 10000L, while prj=abc yields
                // null and a bad request.
                try
                {
                    projectId = Long.valueOf(project);
                }
                catch (final NumberFormatException e)
                {
                    projectId = null;
                }
                if (projectId == null)
                {
                    ServletHelper.sendBadRequest(resp);
                }
                else
                {
                    // The parsed project id is passed after key, together with the role manager
                    // given to the handler's constructor.
                    new PickerUserHandler(this._userSearchService, this._jiraUserManager, this.projectRoleManager).handleUser(check, resp, term, page, key, projectId);
                }
            }
            else if (op.equals("testPlans"))
            {
                final String term = req.getParameter("term");
                final String key = req.getParameter("key");
                final String page = req.getParameter("page");
                // testPlans names its project by key string rather than numeric id, and no parsing
                // or check of it happens here.
                final String projectKey = req.getParameter("projectKey");

                new PickerTestPlanHandler(this._permissionAccess,this._projectManager, this._testPlanService).handleTestPlans(check, resp, term, page, key, projectKey);
            }
            else if (op.equals("fields"))
            {
                final String term = req.getParameter("term");
                final String key = req.getParameter("key");
                final String page = req.getParameter("page");
                
                // Unlike the other term-based branches, the fields handler is not given check,
                // only the response and the three strings.
                new PickerFieldHandler(this._fieldManager,this._blackListFieldService)
                .handleFields(resp, term, page, key);
            }
            else if (op.equals("allProjects"))
            {
                // allProjects ignores term, page and key and calls handleAllProjects on a new
                // PickerProjectHandler.
                new PickerProjectHandler(this._urlHelper, this._permissionAccess, this._projectManager)
                .handleAllProjects(check, resp);
            }
            else
            {
                ServletHelper.sendBadRequest(resp);
            }
        }
        else
        {
            // A GET without op has no default view and is rejected.
            ServletHelper.sendBadRequest(resp);
        }

        // The early returns above skip this call; every path that gets past the access checks
        // reaches it, including bad requests.
        this.loggerHelper.end("doGet");
    }
}
