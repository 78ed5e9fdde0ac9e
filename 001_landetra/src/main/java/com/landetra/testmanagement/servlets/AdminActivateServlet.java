/*
 * Runs an admin page for managing the list of Jira projects held by PermissionAccessService. GET
 * and POST run the same gate in the same order: the authenticated-access check, the license check,
 * a redirect when the check asks for one, and a redirect to the not-authorised page unless the
 * user has global ADMINISTER. After the gate, GET with no op renders the full page, op=projects
 * hands the term/page/key search to a project picker handler, and op=table renders only the
 * selected-projects fragment. POST with op=projects reads a JSON body and adds or removes one
 * project.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;
import com.landetra.testmanagement.pickers.PickerProjectHandlerAdmin;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.T4JProjectNameComparator;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * All fields are final and set once in the constructor; no request data is stored on the instance,
 * and every request passes its values through method arguments.
 */
public class AdminActivateServlet extends HttpServlet {
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
	private final GlobalPermissionManager _globalPermissionManager;
	private final TemplateRenderer _engine;
	private final LoginUriProvider _loginUriProvider;
	private final UrlHelper _urlHelper;
	private final PermissionSettingsService _permissionSettingsService;
	private final PermissionAccessService _permissionAccessService;
	private final ProjectManager _projectManager;
	private final LoggerHelper _loggerHelper;

	public AdminActivateServlet(UserManager jiraUserManager,
			com.atlassian.sal.api.user.UserManager userManager,
			GlobalPermissionManager globalPermissionManager,
			TemplateRenderer engine, LoginUriProvider loginUriProvider,
			UrlHelper urlHelper, PermissionSettingsService permissionSettingsService, 
			PermissionAccessService permissionAccessService, ProjectManager projectManager ) {
		this._jiraUserManager = jiraUserManager;
		this._userManager = userManager;
		this._globalPermissionManager = globalPermissionManager;
		this._engine = engine;
		this._loginUriProvider = loginUriProvider;
		this._urlHelper = urlHelper;
		this._permissionSettingsService = permissionSettingsService;
		this._permissionAccessService = permissionAccessService;
		this._projectManager = projectManager;
		// The logger is built here rather than injected, and its output is tagged with this
		// servlet's class.
		this._loggerHelper = new LoggerHelper(AdminActivateServlet.class);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this._loggerHelper.start("doGet");
		this._loggerHelper.param(req, resp);
		ServletHelper.CheckResult check = ServletHelper
				.checkAuthenticatedAccess(req, this._loginUriProvider,
						this._urlHelper, this._jiraUserManager, this._userManager);

		// The license check runs before the redirect test, so it applies even to users who are not
		// logged in; on a false result the method returns without writing anything more itself.
		if (!LicenseUtil.checkLicense(this._engine, resp))
			return;

		// A non-null redirect from the access check is followed before any permission test, so
		// check.appUser is only used after this point.
		if (null != check.redirect) {
			resp.sendRedirect(check.redirect);
			return;
		}

		// Authenticated users who lack global ADMINISTER are sent to check.notAuth instead of
		// getting an error body.
		if (!this._globalPermissionManager.hasPermission(
				GlobalPermissionKey.ADMINISTER, check.appUser)) {
			resp.sendRedirect(check.notAuth);
			return;
		}

		String op = req.getParameter("op");
		this._loggerHelper.debug("Operation is " + op);
		// term, key and page are read for every GET, but only the projects picker uses them.
		String term = req.getParameter("term");
		String key = req.getParameter("key");
		String page = req.getParameter("page");
		
		if (null != op) {
			switch (op) {
			case "projects":
				// A new picker handler is built for each request and given the same services this
				// servlet holds.
				new PickerProjectHandlerAdmin(this._urlHelper, this._permissionSettingsService, this._permissionAccessService, this._projectManager).handleProjects(check, resp, term, page, key);
				break;
			case "table":
				handleCreateProjectTable(check, resp, req);
				break;
			default:
				ServletHelper.sendBadRequest(resp);
				break;
			}
		} else {
			// With no op the full page is rendered; an unknown op instead gets a bad-request
			// response.
			handleDefaultContent(check, resp);
		}
		this._loggerHelper.end("doGet");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		this._loggerHelper.start("doPost");
		this._loggerHelper.param(req, resp);
		ServletHelper.CheckResult check = ServletHelper
				.checkAuthenticatedAccess(req, this._loginUriProvider,
						this._urlHelper, this._jiraUserManager, this._userManager);

		if (!LicenseUtil.checkLicense(this._engine, resp))
			return;

		if (null != check.redirect) {
			resp.sendRedirect(check.redirect);
			return;
		}

		if (!this._globalPermissionManager.hasPermission(
				GlobalPermissionKey.ADMINISTER, check.appUser)) {
			resp.sendRedirect(check.notAuth);
			return;
		}
		String op = req.getParameter("op");
		this._loggerHelper.debug("Operation is " + op);
		if (null != op) {
			switch (op) {
			case "projects":
				handleProjectSave(check, resp, req);
				break;
			default:
				ServletHelper.sendBadRequest(resp);
				break;
			}
		} else {
			// Unlike GET, a POST with no op has no default action and is rejected.
			ServletHelper.sendBadRequest(resp);
		}
		this._loggerHelper.end("doPost");
	}
	
	private void handleDefaultContent(ServletHelper.CheckResult check,
			HttpServletResponse resp) throws IOException {
		this._loggerHelper.start("handleDefaultContent");
		this._loggerHelper.param(check, resp);
		HashMap<String, Object> model = new HashMap<String, Object>();
		String template = "templates/admin/activate.vm";

		String rsrc = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl(
				"com.landetra.jira.plugins.testmanagement:admin.activate.resources",
				"");
		model.put("rsrc_url", rsrc);
		
		PermissionSettings permissionSettings = this._permissionSettingsService.getPermissionSettings();
		model.put("settings", permissionSettings);
		
		// The projects are copied into a new list before sorting, so the list returned by the
		// project manager is never reordered in place.
		List<Project> projects = this._projectManager.getProjectObjects();
		ArrayList<Project> sortedProjects = new ArrayList<Project>();
		sortedProjects.addAll(projects);
		Collections.sort(sortedProjects, new T4JProjectNameComparator());
		model.put("projects", sortedProjects);
		
		// The selected projects are looked up for the current admin user and sorted by the same
		// name comparator as the full list.
		List<Project> selectedProjects = this._permissionAccessService.getAllProjects(check.appUser);
		ArrayList<Project> sortedSelectedProjects = new ArrayList<Project>();
		sortedSelectedProjects.addAll(selectedProjects);
		Collections.sort(sortedSelectedProjects, new T4JProjectNameComparator());
		model.put("selectedProjects", sortedSelectedProjects);
		
		// The full page gets the servlet URL without a trailing slash, while the table fragment
		// gets getPluginServletUrl().
		model.put("pluginBaseUrl", _urlHelper
				.getPluginServletUrlWithoutSlash());
		ServletHelper.addHtmlResponseType(resp);
		this._engine.render(template, model, resp.getWriter());
		this._loggerHelper.end("handleDefaultContent");

	}
	private void handleProjectSave(ServletHelper.CheckResult check, HttpServletResponse resp,
			HttpServletRequest req) throws IOException {
		this._loggerHelper.start("handleProjectSave");
		this._loggerHelper.param(check, resp, req);
		try {
			// The body must be JSON with string keys "action" and "prjKey", for example
			// {"action":"add","prjKey":"ABC"}; if either key is missing getString throws, and the
			// catch below answers with a bad request.
			JSONObject obj = ServletHelper.readJsonBody(req);

			String action = obj.getString("action");
			String projectKey = obj.getString("prjKey");

			JSONObject json = new JSONObject();
			// For an unknown key projectObj is null, so the getId() call below throws and the
			// request ends as a bad request.
			Project projectObj = this._projectManager.getProjectObjByKey(projectKey);
			// For "add", success is set only if the project can be read back by key afterwards;
			// otherwise, and for any action other than "add" or "remove", an empty JSON object is
			// written.
			if (action.equals("add")) { 
				this._permissionAccessService.addProject(projectObj.getId());
				Project addedProject = this._permissionAccessService.getProjectByKey(projectKey);
				 if (null != addedProject) {
					 json.put("success", true);
				 }
			}
			else if (action.equals("remove")) { 
				this._permissionAccessService.removeProject(projectObj.getId());
				json.put("success", true);
				this._loggerHelper.debug("Successfully removed project " + projectObj.getName());
			}

			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) { 
			this._loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp, ex);
		} finally {
			this._loggerHelper.end("handleProjectSave");
		}
	}

	/**
	 * Renders only the sorted selected-projects fragment; an exception here is logged but no error
	 * response is written.
	 */
	private void handleCreateProjectTable(ServletHelper.CheckResult check,
			HttpServletResponse resp, HttpServletRequest req) {
		this._loggerHelper.start("handleCreateProjectTable");
		this._loggerHelper.param(check, resp, req);
		try { 
			HashMap<String, Object> model = new HashMap<String, Object>();
			String template = "templates/admin/projects-part.vm";
			
			Collection<Project> selectedProjects = this._permissionAccessService.getAllProjects(check.appUser);
			ArrayList<Project> sortedProjects = new ArrayList<Project>();
			sortedProjects.addAll(selectedProjects);
			Collections.sort(sortedProjects, new T4JProjectNameComparator());
			
			model.put("selectedProjects", sortedProjects);
			model.put("pluginBaseUrl", _urlHelper
					.getPluginServletUrl());
			ServletHelper.addHtmlResponseType(resp);
			this._engine.render(template, model, resp.getWriter());
		} catch (Exception ex) { 
			this._loggerHelper.error(ex);
		} finally {
			this._loggerHelper.end("handleCreateProjectTable");
		}
	}
}
