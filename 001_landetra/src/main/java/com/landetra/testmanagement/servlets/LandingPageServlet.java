/*
 * Serves the project landing page: a GET renders the full page with the caller's first page of
 * projects, and a POST with a JSON body holding page and query renders only the project-list
 * fragment for that page and search. Both verbs run ServletHelper.checkAuthenticatedAccess, stop
 * if LicenseUtil.checkLicense fails, then handle an unauthenticated caller and reject any op
 * parameter. Both render paths share getProjectInfo, which turns the ProjectResult into plain maps
 * and paging data for the Velocity templates.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.objects.ProjectResult;
import com.landetra.testmanagement.util.EndpointHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ProjectFilterHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Landing servlet
 */
public class LandingPageServlet extends HttpServlet
{
    private static final long serialVersionUID = 7L;

    /**
     * Both user managers are handed together to checkAuthenticatedAccess, whose CheckResult
     * supplies appUser and redirect to every handler below.
     */
    private final UserManager               _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager    _userManager;
    private final TemplateRenderer          _engine;
    private final LoginUriProvider          _loginUriProvider;
    private final UrlHelper                 _urlHelper;
    private final EndpointHelper            _endpointHelper;
    private final ProjectFilterHelper       _projectFilterHelper;

    private final LoggerHelper              _loggerHelper;

    public LandingPageServlet(final UserManager jiraUserManager,
                              final com.atlassian.sal.api.user.UserManager userManager,
                              final TemplateRenderer engine,
                              final LoginUriProvider loginUriProvider,
                              final UrlHelper urlHelper,
                              final EndpointHelper endpointHelper,
                              final ProjectFilterHelper projectFilterHelper)
    {
        _jiraUserManager        = jiraUserManager;
        _userManager            = userManager;
        _engine                 = engine;
        _loginUriProvider       = loginUriProvider;
        _urlHelper              = urlHelper;
        _endpointHelper         = endpointHelper;
        _projectFilterHelper    = projectFilterHelper;

        _loggerHelper           = new LoggerHelper(LandingPageServlet.class);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
                         throws ServletException, IOException
    {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        // The access check runs first, but its redirect is acted on only after the license check.
        // checkLicense is given the renderer and response, and on false this method returns
        // without writing anything further.
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp))
        {
            return;
        }

        // A non-null redirect means the caller is not authenticated, so a GET sends the browser to
        // the URL the check built.
        if (check.redirect != null)
        {
            resp.sendRedirect(check.redirect);
            return;
        }

        // This servlet has no sub-operations, so any op value, even an empty one, is answered with
        // a bad request; only a request without op renders the page.
        final String op = req.getParameter("op");
        if (op != null)
        {
            ServletHelper.sendBadRequest(resp);
        }
        else
        {
            this.handleDefaultContent(check, resp);
        }

        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
                          throws ServletException, IOException
    {
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);

        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp))
        {
            return;
        }

        // Unlike doGet, an unauthenticated POST is not redirected but answered through
        // sendNotAuth.
        if (check.redirect != null)
        {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        final String op = req.getParameter("op");
        if (op != null)
        {
            ServletHelper.sendBadRequest(resp);
        }
        else
        {
            // getRequestProjectData returns null for an unreadable body, and handleProjects turns
            // that null into a 400 status.
            this.handleProjects(check, resp, this.getRequestProjectData(req));
        }

        _loggerHelper.end("doPost");
    }

    /**
     * Thrown only inside handleProjects, so that a null request body lands in the same catch block
     * as lookup and render errors.
     */
    private class BadData extends Exception
    {
        private static final long serialVersionUID = 9L;
    }

    private void handleDefaultContent(final CheckResult check, final HttpServletResponse resp)
        throws IOException
    {
        _loggerHelper.start("handleDefaultContent");
        _loggerHelper.param(check, resp);

        try
        {
            final HashMap<String,Object> model  = new HashMap<String,Object>();
            // Full page template; the POST path uses main-project-part.vm, whose model gets no
            // rsrc_url, pluginBaseUrl or totalResults.
            String  template                    = "templates/project/main.vm";

            // Resolves the URL of the landing-page web resource module for the template's resource
            // links.
            final String rsrc   = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl("com.landetra.jira.plugins.testmanagement:project.landingpage.resources", "");
            model.put("rsrc_url",           rsrc);

            model.put("urlHelper",          _urlHelper);
            model.put("endpointHelper",     _endpointHelper);
            model.put("pluginBaseUrl",      _urlHelper.getPluginServletUrlWithoutSlash());
            model.put("user",               check.appUser);

            final ProjectResult result = _projectFilterHelper.getProjects(check.appUser);
            model.put("data",               result);
            // getProjectInfo adds the projects and pages entries to this same model, so it must
            // run before render.
            this.getProjectInfo(model, result);


            model.put("totalResults", result.getTotalResults());

            ServletHelper.addHtmlResponseType(resp);
            _engine.render(template, model, resp.getWriter());

        }
        catch (Exception ex)
        {
            // Any failure, from the project lookup through rendering, is logged and answered with
            // sendBadRequest, whereas handleProjects only sets the status.
            _loggerHelper.error(ex);

            ServletHelper.sendBadRequest(resp);
            return;
        }
        finally
        {
            _loggerHelper.end("handleDefaultContent");
        }
    }

    /**
     * Converts each Project in the result into a map of plain values stored under projects, and
     * stores the rendered paging data under pages. For example, a project with key TST and no lead
     * yields projectUrl, name, key and leadUserName entries but no projectLead or projectLeadUrl.
     */
    private void getProjectInfo(final HashMap<String,Object> model, final ProjectResult result)
    {
        _loggerHelper.start("getProjectInfo");
        _loggerHelper.param(model, result);

        final List<Map<String,Object>> projects = new ArrayList<Map<String,Object>>();

        for (final Project project : result.getProjects())
        {

            final Map<String,Object> projectInfo = new HashMap<String, Object>();
            projectInfo.put("projectUrl", _urlHelper.createUrlFor(project));
            projectInfo.put("name", project.getName());
            projectInfo.put("key", project.getKey());

            // The lead can be null, so projectLead and projectLeadUrl are added only when one
            // exists, and templates must allow for their absence.
            if (project.getProjectLead() != null)
            {
                final ApplicationUser projectLead = project.getProjectLead();

                projectInfo.put("projectLead", projectLead.getDisplayName());
                projectInfo.put("projectLeadUrl", _urlHelper.createUrlFor(projectLead));
            }

            // leadUserName is stored for every project, whether or not a lead object was found.
            projectInfo.put("leadUserName", project.getLeadUserName());

            projects.add(projectInfo);

        }

        model.put("projects", projects);
        final Map<String,Object> pages = result.getPages().render();
        model.put("pages", pages);


        _loggerHelper.end("getProjectInfo");
    }

    /**
     * Renders only the project-list part for one page and query. Errors are logged and answered
     * with a bad-request status.
     */
    private void handleProjects(final CheckResult check, final HttpServletResponse resp,
                                final RequestProjectData data)
    {
        _loggerHelper.start("handleProjects");
        _loggerHelper.param(check, resp, data);

        try
        {
            // A null here means the JSON body could not be read or lacked an integer page;
            // throwing BadData sends it to the catch below.
            if (data == null)
            {
                throw new BadData();
            }

            final HashMap<String,Object> model  = new HashMap<String,Object>();
            String  template                    = "templates/project/main-project-part.vm";

            model.put("urlHelper",      _urlHelper);
            model.put("endpointHelper", _endpointHelper);
            model.put("user",           check.appUser);

            // Integer.valueOf boxes the parsed page, so a body of {"page":2,"query":"abc"} asks
            // for page 2 filtered by abc.
            final ProjectResult result = _projectFilterHelper.getProjects(check.appUser, Integer.valueOf(data.page), data.query);
            model.put("data",           result);
            this.getProjectInfo(model, result);

            ServletHelper.addHtmlResponseType(resp);
            _engine.render(template, model, resp.getWriter());

        }
        catch (Exception ex)
        {
            _loggerHelper.error(ex);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        finally
        {
            _loggerHelper.end("handleProjects");
        }
    }

    private class RequestProjectData
    {
        public int      page;
        public String   query;
    }

    /**
     * Reads page and query from the JSON request body, and returns null instead of throwing when
     * anything fails.
     */
    private RequestProjectData getRequestProjectData(final HttpServletRequest req)
    {
        _loggerHelper.start("getRequestProjectData");
        _loggerHelper.param(req);

        try
        {
            final RequestProjectData result = new RequestProjectData();

            final JSONObject obj = ServletHelper.readJsonBody(req);

            // getInt throws when page is missing or not numeric, which sends control to the catch
            // and yields null, so a body of {"query":"x"} is rejected.
            result.page = obj.getInt("page");
            // optString does not throw on a missing key, so query is optional while page is
            // required.
            result.query = obj.optString("query");

            return result;
        }
        catch (Exception e)
        {
            _loggerHelper.error(e);
            return null;
        }
        finally
        {
            _loggerHelper.end("getRequestProjectData");
        }
    }
}
