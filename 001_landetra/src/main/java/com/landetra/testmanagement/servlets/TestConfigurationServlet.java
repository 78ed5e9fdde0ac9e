/*
 * Serves the per-project test-configuration editor: a GET with no op renders the editor page, GET
 * ops return configurations, attributes and values as JSON, and POST ops create, edit or delete
 * configurations and attributes or add and remove values. doGet and doPost both gate the request
 * in the same order (authentication check, license check, configuration feature switch) before
 * dispatching on the "op" parameter. Each op pairs a parser with a handler. The parser turns query
 * parameters or a JSON body into a small holder and returns null on any failure. The handler
 * resolves the project, checks activation, ownership and access, calls TestConfigurationService
 * and writes JSON.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ConfigurationAttribute;
import com.landetra.testmanagement.model.service.FeatureService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.TestConfigurationService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set once in the constructor, so the servlet keeps no per-request state;
 * everything a request needs lives in the holder objects its parser creates.
 */
public class TestConfigurationServlet extends HttpServlet {
	private static final long serialVersionUID = 9L;
	
	private final TemplateRenderer _engine;
	/**
	 * Both user managers, Jira's own and SAL's, are passed to
	 * ServletHelper.checkAuthenticatedAccess together with the login URI provider and the URL
	 * helper.
	 */
	private final UserManager _jiraUserManager;
	private final com.atlassian.sal.api.user.UserManager _userManager;
	private final LoginUriProvider _loginUriProvider;
	private final UrlHelper _urlHelper;
	private final PermissionAccessService _permissionAccess;
	private final ProjectManager _projectManager;
	private final TestConfigurationService _testConfigurationService;
	private final FeatureService _featureService;
	/**
	 * Built here rather than injected; every method brackets its work with start and end calls on
	 * it, and handlers report caught exceptions through its error method.
	 */
	private final LoggerHelper _loggerHelper;
	
	public TestConfigurationServlet(
				TemplateRenderer engine,
				UserManager jiraUserManager,
				com.atlassian.sal.api.user.UserManager userManager,
				LoginUriProvider loginUriProvider,
				UrlHelper urlHelper,
				PermissionAccessService permissionAccess,
				ProjectManager projectManager,
				TestConfigurationService testConfigurationService,
				FeatureService featureService
	) {
		_engine = engine;
		_jiraUserManager = jiraUserManager;
		_userManager = userManager;
		_loginUriProvider = loginUriProvider;
		_urlHelper = urlHelper;
		_permissionAccess = permissionAccess;
		_projectManager = projectManager;
		_testConfigurationService = testConfigurationService;
		_featureService = featureService;
		_loggerHelper = new LoggerHelper(TestConfigurationServlet.class);
	}
	
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		_loggerHelper.start("doGet"); _loggerHelper.param(req,resp);
		// The authentication result is computed first but only acted on after the license check,
		// so the license check runs whether or not the user is signed in.
		ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
		if (!LicenseUtil.checkLicense(_engine, resp)) return;
		// A GET from a user who fails the check is sent to the redirect URI the check produced;
		// doPost answers the same case with sendNotAuth instead.
		if (check.redirect != null) {
			resp.sendRedirect(check.redirect);
			return;
		}
		// With the feature switched off the method returns without writing anything itself, and
		// like the earlier returns it skips the closing log call.
		if (!_featureService.enableConfiguration()) return;
		// No op renders the editor page, a known op goes to its parser and handler, and any other
		// op value gets a bad-request response.
		String op = req.getParameter("op");
		if (op != null) {
			if (op.equals("getConfigs")) {
				// The parser runs before the handler and may return null; each handler treats null
				// data as bad input.
				handleGetConfigs(check, resp, getRequestGetConfigsData(req));
			} else if (op.equals("getConfig")) {
				handleGetConfig(check, resp, getRequestGetConfigData(req));
			} else if (op.equals("getAttributes")) {
				handleGetAttrs(check, resp, getRequestGetAttrsData(req));
			} else if (op.equals("getAttribute")) {
				handleGetAttr(check, resp, getRequestGetAttrData(req));
			} else if (op.equals("getValues")) {
				handleGetValues(check, resp, getRequestGetValuesData(req));
			} else ServletHelper.sendBadRequest(resp);
		} else handleDefaultContent(check, resp);
		_loggerHelper.end("doGet");
    }
	
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		_loggerHelper.start("doPost"); _loggerHelper.param(req,resp);
		ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
		
		if (!LicenseUtil.checkLicense(_engine, resp)) return;
		
		// Unlike doGet, an unauthenticated POST is never redirected; it gets the not-authorized
		// response from ServletHelper.
		if (check.redirect != null) {
			ServletHelper.sendNotAuth(resp);
			return;
		}
		
		if (!_featureService.enableConfiguration()) return;
		
		// Every POST must name an op; a missing op is a bad request here, whereas doGet renders
		// the page.
		String op = req.getParameter("op");
		if (op != null) {
			if (op.equals("createConfig")) {
				handleCreateConfig(check, resp, getRequestCreateConfigData(req));
			} else if (op.equals("editConfig")) {
				handleEditConfig(check, resp, getRequestEditConfigData(req));
			} else if (op.equals("deleteConfig")) {
				handleDeleteConfig(check, resp, getRequestDeleteConfigData(req));
			} else if (op.equals("createAttribute")) {
				handleCreateAttr(check, resp, getRequestCreateAttrData(req));
			} else if (op.equals("editAttribute")) {
				handleEditAttr(check, resp, getRequestEditAttrData(req));
			} else if (op.equals("deleteAttribute")) {
				handleDeleteAttr(check, resp, getRequestDeleteAttrData(req));
			} else if (op.equals("saveValues")) {
				handleSaveValues(check, resp, getRequestSaveValuesData(req));
			} else ServletHelper.sendBadRequest(resp);
		} else ServletHelper.sendBadRequest(resp);
		_loggerHelper.end("doPost");
    }
	
	/**
	 * Renders the Velocity template with two model entries: "rsrc_url", the URL of the plugin's
	 * configuration.main.resources web resource, and "prjs", every project the ProjectManager
	 * returns, with no filtering in this method.
	 */
	private void handleDefaultContent(ServletHelper.CheckResult check, HttpServletResponse resp) throws IOException {
		_loggerHelper.start("handleDefaultContent"); _loggerHelper.param(check,resp);
		HashMap<String,Object> model = new HashMap<String,Object>();
		
		String template = "templates/configuration/main.vm";
		
		String rsrc = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl("com.landetra.jira.plugins.testmanagement:configuration.main.resources", "");
		model.put("rsrc_url", rsrc);
		model.put("prjs", _projectManager.getProjectObjects());
		
		ServletHelper.addHtmlResponseType(resp);
		_engine.render(template, model, resp.getWriter());
		
		_loggerHelper.end("handleDefaultContent");
	}
	
	/**
	 * Every handler below shares this shape: a failed check throws BadData, and the catch turns
	 * BadData or any other exception into a logged error plus sendBadRequest. As a result a
	 * missing project, a foreign id and refused access all look the same to the client. The
	 * finally block logs the end even when the try returns early.
	 */
	private void handleGetConfigs(ServletHelper.CheckResult check, HttpServletResponse resp, RequestGetConfigsData data) throws IOException {
		_loggerHelper.start("handleGetConfigs"); _loggerHelper.param(check,resp);
		try {
			// Null data means the parser could not read the request, for example a missing or
			// non-numeric projectId.
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			// Activation is checked before access, and either failure ends in the same bad-request
			// response.
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_READ))
				throw new BadData();
			// collect data for response
			List<Configuration> configurations = _testConfigurationService.getConfigurations(prj);
			// The reply is an array of configurations, each carrying its attributes and their
			// values nested inside.
			JSONArray jsonTop = createJsonForConfig(configurations);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetConfigs");
		}
	}
	
	private void handleGetConfig(ServletHelper.CheckResult check, HttpServletResponse resp, RequestGetConfigData data) throws IOException {
		_loggerHelper.start("handleGetConfig"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_READ))
				throw new BadData();
			// collect data for response
			Configuration configuration = _testConfigurationService.getConfiguration(data.configurationId);
			// Rejects a configuration id that exists but belongs to another project, so read
			// access to the given project cannot be used to read other projects' configurations.
			if (configuration == null || !isConfigurationOfProject(prj, configuration)) throw new BadData();
			JSONObject jsonTop = createJsonForConfig(configuration);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetConfig");
		}
	}
	
	/**
	 * Creating needs WRITE access; validation problems come back as JSON with an "error" code,
	 * while structural problems such as a bad project end in a bad request.
	 */
	private void handleCreateConfig(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentConfigData data) throws IOException {
		_loggerHelper.start("handleCreateConfig"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			// A null configuration selects the duplicate-name check for a new name; the method
			// fills jsonTop with at most one error code.
			jsonTop = checkDataForErrors(data, prj, null, jsonTop);
			if (jsonTop.has("error")) {
				// send error as response
				ServletHelper.writeJsonBody(resp, jsonTop);
				// Returning inside the try still runs the finally block, so the end of the call is
				// logged.
				return;
			}
			Configuration configuration = _testConfigurationService.addConfiguration(prj, data.name, data.description);
			// collect data for response
			jsonTop = createJsonForConfig(configuration);
			jsonTop.put("configs", createJsonForConfig(_testConfigurationService.getConfigurations(prj)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleCreateConfig");
		}
	}
	
	/**
	 * Order of checks: project activation, configuration existence, configuration belongs to
	 * project, then WRITE access; only after all pass is the submitted content validated.
	 */
	private void handleEditConfig(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentConfigData data) throws IOException {
		_loggerHelper.start("handleEditConfig"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			// Passing the existing configuration selects the duplicate-name overload that also
			// receives that configuration, so an edit can be checked against the other names of
			// the project.
			jsonTop = checkDataForErrors(data, prj, config, jsonTop);
			if (jsonTop.has("error")) {
				// send error as response
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;
			}
			// The reply pairs the edited configuration with the refreshed list, mirroring the
			// create handler.
			Configuration configuration = _testConfigurationService.editConfiguration(config, data.name, data.description);
			// collect data for response
			jsonTop = createJsonForConfig(configuration);
			jsonTop.put("configs", createJsonForConfig(_testConfigurationService.getConfigurations(prj)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleEditConfig");
		}
	}
	
	/**
	 * Deletes one configuration after the same ownership and WRITE-access checks as editing.
	 */
	private void handleDeleteConfig(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDeleteConfigData data) throws IOException {
		_loggerHelper.start("handleDeleteConfig"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			Configuration configuration = _testConfigurationService.deleteConfiguration(config);
			JSONObject jsonTop = createJsonForConfig(configuration);
			jsonTop.put("configs", createJsonForConfig(_testConfigurationService.getConfigurations(prj)));
			jsonTop.put("deleted", configuration != null);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleDeleteConfig");
		}
	}
	
	/**
	 * Lists one configuration's attributes; the configuration must exist and belong to the
	 * project, and READ access is enough.
	 */
	private void handleGetAttrs(ServletHelper.CheckResult check, HttpServletResponse resp, RequestGetAttrsData data) throws IOException {
		_loggerHelper.start("handleGetAttrs"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_READ))
				throw new BadData();
			// collect data for response
			List<ConfigurationAttribute> attributes = _testConfigurationService.getAttributes(config);
			// Each attribute in the array carries its own values, built by the single-attribute
			// serializer.
			JSONArray jsonTop = createJsonForAttr(attributes);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetAttrs");
		}
	}
	
	/**
	 * The request names no configuration, so ownership is checked against the whole project
	 * instead.
	 */
	private void handleGetAttr(ServletHelper.CheckResult check, HttpServletResponse resp, RequestGetAttrData data) throws IOException {
		_loggerHelper.start("handleGetAttr"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_READ))
				throw new BadData();
			// collect data for response
			ConfigurationAttribute attribute = _testConfigurationService.getAttribute(data.attributeId);
			// isAttributeOfProject scans every configuration of the project, so an attribute id
			// from another project is rejected even when it exists.
			if (attribute == null || !isAttributeOfProject(prj, attribute)) throw new BadData();
			JSONObject jsonTop = createJsonForAttr(attribute);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetAttr");
		}
	}
	
	/**
	 * Adds an attribute to a configuration after the project, configuration and WRITE-access
	 * checks; attribute names are validated within the configuration, not the project.
	 */
	private void handleCreateAttr(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentAttrData data) throws IOException {
		_loggerHelper.start("handleCreateAttr"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			// A null attribute selects the duplicate-name check used for new attributes.
			jsonTop = checkDataForErrors(data, config, null, jsonTop);
			if (jsonTop.has("error")) {
				// send error as response
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;
			}
			ConfigurationAttribute attribute = _testConfigurationService.addAttribute(config, data.name);
			// collect data for response
			jsonTop = createJsonForAttr(attribute);
			// The reply is the new attribute plus "attributes" with the configuration's full
			// attribute list after the insert.
			jsonTop.put("attributes", createJsonForAttr(_testConfigurationService.getAttributes(config)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleCreateAttr");
		}
	}
	
	/**
	 * Renames an attribute; the chain project to configuration to attribute is verified link by
	 * link before WRITE access is checked.
	 */
	private void handleEditAttr(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentAttrData data) throws IOException {
		_loggerHelper.start("handleEditAttr"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			// check attr id
			ConfigurationAttribute attr = _testConfigurationService.getAttribute(data.attributeId);
			if (attr == null) throw new BadData();
			// The attribute must belong to the configuration named in the request, not merely to
			// some configuration of the project.
			if (!isAttributeOfConfiguration(config, attr)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			// Passing the existing attribute selects the overload that receives it, so the
			// duplicate-name check can take the attribute being renamed into account.
			jsonTop = checkDataForErrors(data, config, attr, jsonTop);
			if (jsonTop.has("error")) {
				// send error as response
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;
			}
			ConfigurationAttribute attribute = _testConfigurationService.editAttribute(attr, data.name);
			// collect data for response
			jsonTop = createJsonForAttr(attribute);
			jsonTop.put("attributes", createJsonForAttr(_testConfigurationService.getAttributes(config)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleEditAttr");
		}
	}
	
	/**
	 * Deletes an attribute after the same chain of ownership checks as editing.
	 */
	private void handleDeleteAttr(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDeleteAttrData data) throws IOException {
		_loggerHelper.start("handleDeleteAttr"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check config id
			Configuration config = _testConfigurationService.getConfiguration(data.configurationId);
			if (config == null) throw new BadData();
			if (!isConfigurationOfProject(prj, config)) throw new BadData();
			// check attr id
			ConfigurationAttribute attr = _testConfigurationService.getAttribute(data.attributeId);
			if (attr == null) throw new BadData();
			if (!isAttributeOfConfiguration(config, attr)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			ConfigurationAttribute attribute = _testConfigurationService.deleteAttribute(attr);
			JSONObject jsonTop = createJsonForAttr(attribute);
			jsonTop.put("attributes", createJsonForAttr(_testConfigurationService.getAttributes(config)));
			jsonTop.put("deleted", attribute != null);
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleDeleteAttr");
		}
	}
	
	/**
	 * Returns the project-wide value list; unlike the other read ops, it demands
	 * CONFIGURATION_EDITOR_WRITE access rather than READ.
	 */
	private void handleGetValues(ServletHelper.CheckResult check, HttpServletResponse resp, RequestGetValuesData data) throws IOException {
		_loggerHelper.start("handleGetValues"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			// Whatever getValues returns for the project is wrapped in a JSONArray under the key
			// "values".
			jsonTop.put("values", new JSONArray(_testConfigurationService.getValues(prj)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetValues");
		}
	}
	
	/**
	 * Applies one value change to an attribute; the attribute only has to belong to some
	 * configuration of the project, since the request carries no configuration id.
	 */
	private void handleSaveValues(ServletHelper.CheckResult check, HttpServletResponse resp, RequestSaveValuesData data) throws IOException {
		_loggerHelper.start("handleSaveValues"); _loggerHelper.param(check,resp);
		try {
			if (data == null) throw new BadData();
			// check project
			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			// check attr id
			ConfigurationAttribute attr = _testConfigurationService.getAttribute(data.attributeId);
			if (attr == null) throw new BadData();
			if (!isAttributeOfProject(prj, attr)) throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.CONFIGURATION_EDITOR_WRITE))
				throw new BadData();
			// perform operations
			Boolean success = false;
			String value = "";
			// At most one change is applied per request: "added" wins over "removed", so a body
			// with both only adds. With neither, no service call is made and the reply holds
			// success false and value "". For example {"added":"Chrome"} calls addValue with
			// "Chrome" and echoes "Chrome" back as "value".
			if (data.added != null) {
				success = _testConfigurationService.addValue(attr, data.added);
				value = data.added;
			} else if (data.removed != null) {
				success = _testConfigurationService.deleteValue(attr, data.removed);
				value = data.removed;
			}
			// collect data for response
			JSONObject jsonTop = new JSONObject();
			jsonTop.put("success", success);
			jsonTop.put("value", value);
			// The reply always includes the project's value list read after the change, whether or
			// not the change succeeded.
			jsonTop.put("values", new JSONArray(_testConfigurationService.getValues(prj)));
			// send response
			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleSaveValues");
		}
	}
	
	/**
	 * The holder classes are plain field bags filled by their parser and read once by their
	 * handler; as non-static inner classes they can only be created from inside this servlet.
	 */
	private class RequestGetConfigsData {
		public long projectId;
	}
	
	/**
	 * Long.parseLong throws for a missing (null) or non-numeric parameter; the catch logs it and
	 * returns null, which the handler turns into a bad request. For example projectId=abc yields
	 * null here.
	 */
	private RequestGetConfigsData getRequestGetConfigsData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetConfigsData"); _loggerHelper.param(req);
		try {
			RequestGetConfigsData result = new RequestGetConfigsData();
			result.projectId = Long.parseLong(req.getParameter("projectId"));
			return result;
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetConfigsData");
		}
	}
	
	private class RequestGetConfigData {
		public long projectId;
		public long configurationId;
	}
	
	private RequestGetConfigData getRequestGetConfigData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetConfigData"); _loggerHelper.param(req);
		try {
			RequestGetConfigData result = new RequestGetConfigData();
			result.projectId = Long.parseLong(req.getParameter("projectId"));
			// The query parameter is named "configId" while the holder field is configurationId.
			result.configurationId = Long.parseLong(req.getParameter("configId"));
			return result;
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetConfigData");
		}
	}
	
	/**
	 * Shared by create and edit; on create configurationId stays 0 and the handler never reads it.
	 */
	private class RequestContentConfigData {
		public long projectId;
		public long configurationId;
		public String name;
		public String description;
	}
	
	private RequestContentConfigData getRequestCreateConfigData(HttpServletRequest req) {
		_loggerHelper.start("getRequestCreateConfigData"); _loggerHelper.param(req);
		try {
			RequestContentConfigData result = new RequestContentConfigData();
			// org.json's getLong and getString throw JSONException for a missing key, so
			// projectId, name and description are all required; an empty description is accepted
			// here and only its length is checked later.
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			// A new configuration has no id yet, so the field is set to 0 explicitly.
			result.configurationId = 0;
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestCreateConfigData");
		}
	}
	
	private RequestContentConfigData getRequestEditConfigData(HttpServletRequest req) {
		_loggerHelper.start("getRequestEditConfigData"); _loggerHelper.param(req);
		try {
			RequestContentConfigData result = new RequestContentConfigData();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			// Editing additionally requires "configId" in the body; the rest matches the create
			// parser.
			result.configurationId = obj.getLong("configId");
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestEditConfigData");
		}
	}
	
	private class RequestDeleteConfigData {
		public long projectId;
		public long configurationId;
	}
	
	/**
	 * Reads only the two ids; delete requests carry no content to validate.
	 */
	private RequestDeleteConfigData getRequestDeleteConfigData(HttpServletRequest req) {
		_loggerHelper.start("getRequestDeleteConfigData"); _loggerHelper.param(req);
		try {
			RequestDeleteConfigData result = new RequestDeleteConfigData();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			result.configurationId = obj.getLong("configId");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestDeleteConfigData");
		}
	}
	
	private class RequestGetAttrsData {
		public long projectId;
		public long configurationId;
	}
	
	/**
	 * Same parameters as the single-configuration GET parser, but filled into the holder used by
	 * the attribute-list handler.
	 */
	private RequestGetAttrsData getRequestGetAttrsData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetAttrsData"); _loggerHelper.param(req);
		try {
			RequestGetAttrsData result = new RequestGetAttrsData();
			result.projectId = Long.parseLong(req.getParameter("projectId"));
			result.configurationId = Long.parseLong(req.getParameter("configId"));
			return result;
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetAttrsData");
		}
	}
	
	private class RequestGetAttrData {
		public long projectId;
		public long attributeId;
	}
	
	/**
	 * Reads "attributeId" from the query; no configuration id is taken, so the handler checks
	 * ownership project-wide.
	 */
	private RequestGetAttrData getRequestGetAttrData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetAttrData"); _loggerHelper.param(req);
		try {
			RequestGetAttrData result = new RequestGetAttrData();
			result.projectId = Long.parseLong(req.getParameter("projectId"));
			result.attributeId = Long.parseLong(req.getParameter("attributeId"));
			return result;
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetAttrData");
		}
	}
	
	/**
	 * Shared by create and edit of attributes; on create attributeId stays 0 and the handler never
	 * reads it.
	 */
	private class RequestContentAttrData {
		public long projectId;
		public long configurationId;
		public long attributeId;
		public String name;
	}
	
	/**
	 * The configuration id is required even on create, because the attribute is attached to that
	 * configuration.
	 */
	private RequestContentAttrData getRequestCreateAttrData(HttpServletRequest req) {
		_loggerHelper.start("getRequestCreateAttrData"); _loggerHelper.param(req);
		try {
			RequestContentAttrData result = new RequestContentAttrData();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			result.configurationId = obj.getLong("configId");
			result.attributeId = 0;
			result.name = obj.getString("name");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestCreateAttrData");
		}
	}
	
	/**
	 * All four keys are required; a missing attributeId makes the whole parse fail and return
	 * null.
	 */
	private RequestContentAttrData getRequestEditAttrData(HttpServletRequest req) {
		_loggerHelper.start("getRequestEditAttrData"); _loggerHelper.param(req);
		try {
			RequestContentAttrData result = new RequestContentAttrData();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			result.configurationId = obj.getLong("configId");
			result.attributeId = obj.getLong("attributeId");
			result.name = obj.getString("name");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestEditAttrData");
		}
	}
	
	private class RequestDeleteAttrData {
		public long projectId;
		public long configurationId;
		public long attributeId;
	}
	
	/**
	 * The configuration id is required so the handler can verify that the attribute belongs to it
	 * before deleting.
	 */
	private RequestDeleteAttrData getRequestDeleteAttrData(HttpServletRequest req) {
		_loggerHelper.start("getRequestDeleteAttrData"); _loggerHelper.param(req);
		try {
			RequestDeleteAttrData result = new RequestDeleteAttrData();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("projectId");
			result.configurationId = obj.getLong("configId");
			result.attributeId = obj.getLong("attributeId");
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestDeleteAttrData");
		}
	}
	
	private class RequestGetValuesData {
		public long projectId;
	}
	
	/**
	 * Reads only projectId from the query, mirroring the configuration-list parser.
	 */
	private RequestGetValuesData getRequestGetValuesData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetValuesData"); _loggerHelper.param(req);
		try {
			RequestGetValuesData result = new RequestGetValuesData();
			result.projectId = Long.parseLong(req.getParameter("projectId"));
			return result;
		} catch (Exception e) {
			_loggerHelper.error(e);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetValuesData");
		}
	}
	
	/**
	 * added and removed stay null when the body lacks those keys, and the handler tests them for
	 * null to pick the operation.
	 */
	private class RequestSaveValuesData {
		public long projectId;
		public long attributeId;
		public String added;
		public String removed;
	}
	
	
	/**
	 * The inner try handles parse failures by returning null, and the outer finally logs the end
	 * on both paths.
	 */
	private RequestSaveValuesData getRequestSaveValuesData(HttpServletRequest req) {
		_loggerHelper.start("getRequestSaveValuesData"); _loggerHelper.param(req);
		try {
			try {
				RequestSaveValuesData result = new RequestSaveValuesData();
				JSONObject obj = ServletHelper.readJsonBody(req);
				result.projectId = obj.getLong("projectId");
				result.attributeId = obj.getLong("attributeId");
				// Both change keys are optional and checked with has, so a body without either
				// still parses and leads to a no-op reply.
				if (obj.has("added"))
					result.added = obj.getString("added");
				if (obj.has("removed"))
					result.removed = obj.getString("removed");
				return result;
			} catch (Exception e) {
				_loggerHelper.error(e);
				return null;
			}
		} finally {
			_loggerHelper.end("getRequestSaveValuesData");
		}
	}
	
	/**
	 * Carries no message or data; it only moves control from a failed check to the handler's
	 * catch, which catches Exception and never inspects the type.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 6L;
	}

	/**
	 * Loads all configurations of the project and returns true on the first whose ID equals the
	 * given one; each call costs one service call plus a linear scan.
	 */
	private boolean isConfigurationOfProject(Project prj, Configuration config) throws Exception {
		for (Configuration c : _testConfigurationService.getConfigurations(prj)) {
			if (c.getID() == config.getID()) return true;
		}
		return false;
	}

	/**
	 * Same ID-matching scan as the project check, over the attributes of one configuration.
	 */
	private boolean isAttributeOfConfiguration(Configuration config, ConfigurationAttribute attr) throws Exception {
		for (ConfigurationAttribute a : _testConfigurationService.getAttributes(config)) {
			if (a.getID() == attr.getID()) return true;
		}
		return false;
	}

	/**
	 * Calls isAttributeOfConfiguration for each configuration until one matches, so in the worst
	 * case it fetches the attribute list of every configuration in the project.
	 */
	private boolean isAttributeOfProject(Project prj, ConfigurationAttribute attr) throws Exception {
		for (Configuration c : _testConfigurationService.getConfigurations(prj)) {
			if (isAttributeOfConfiguration(c, attr)) return true;
		}
		return false;
	}





	/**
	 * Applies the rules in order and stops at the first failure, so the JSON gets at most one
	 * "error": empty name, name too long, name already taken, then description too long. For
	 * example an empty name with an over-long description reports only "name-empty". Length errors
	 * also carry "errorLength", the limit that was exceeded. The same object passed in is
	 * returned.
	 */
	private JSONObject checkDataForErrors(RequestContentConfigData data, Project prj, Configuration configuration, JSONObject json) throws JSONException {
		if (data.name.isEmpty()) {
			json.put("error", "name-empty");
		} else if (data.name.length() > ServiceConstants.NAME_LENGTH_MAX) {
			json.put("error", "name-length");
			json.put("errorLength", ServiceConstants.NAME_LENGTH_MAX);
		} else if (configuration == null && _testConfigurationService.checkConfigurationName(prj, data.name)) {
			json.put("error", "name-exists");
		} else if (configuration != null && _testConfigurationService.checkConfigurationName(prj, data.name, configuration)) {
			json.put("error", "name-exists");
		} else if (data.description.length() > ServiceConstants.DESCRIPTION_LENGTH_MAX) {
			json.put("error", "description-length");
			json.put("errorLength", ServiceConstants.DESCRIPTION_LENGTH_MAX);
		}
		return json;
	}

	/**
	 * Attribute counterpart with no description rule; a null configuration is reported as
	 * "config-id" before any name check runs.
	 */
	private JSONObject checkDataForErrors(RequestContentAttrData data, Configuration configuration, ConfigurationAttribute attribute, JSONObject json) throws JSONException {
		if (configuration == null) {
			json.put("error", "config-id");
		} else if (data.name.isEmpty()) {
			json.put("error", "name-empty");
		} else if (data.name.length() > ServiceConstants.NAME_LENGTH_MAX) {
			json.put("error", "name-length");
			json.put("errorLength", ServiceConstants.NAME_LENGTH_MAX);
		} else if (attribute == null && _testConfigurationService.checkAttributeName(configuration, data.name)) {
			json.put("error", "name-exists");
		} else if (attribute != null && _testConfigurationService.checkAttributeName(configuration, data.name, attribute)) {
			json.put("error", "name-exists");
		}
		return json;
	}

	/**
	 * Keeps the order of the given list; each element is serialized with its nested attributes.
	 */
	private JSONArray createJsonForConfig(List<Configuration> configurations) throws JSONException {
		JSONArray json = new JSONArray();
		for (Configuration configuration : configurations) {
			json.put(createJsonForConfig(configuration));
		}
		return json;
	}

	/**
	 * Each configuration triggers one getAttributes call, and each of its attributes one
	 * getAttributeValues call, so serializing a list of n configurations makes n attribute fetches
	 * plus one value fetch per attribute.
	 */
	private JSONObject createJsonForConfig(Configuration configuration) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", configuration.getID());
		json.put("name", configuration.getName());
		json.put("description", configuration.getDescription());
		json.put("attributes", createJsonForAttr(_testConfigurationService.getAttributes(configuration)));
		return json;
	}

	/**
	 * Keeps the order of the given list and delegates each element to the single-attribute
	 * serializer below.
	 */
	private JSONArray createJsonForAttr(List<ConfigurationAttribute> attributes) throws JSONException {
		JSONArray json = new JSONArray();
		for (ConfigurationAttribute attribute : attributes) {
			json.put(createJsonForAttr(attribute));
		}
		return json;
	}

	/**
	 * "configId" holds whatever attribute.getConfiguration returns, and "values" holds the result
	 * of getAttributeValues for this attribute.
	 */
	private JSONObject createJsonForAttr(ConfigurationAttribute attribute) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("configId", attribute.getConfiguration());
		json.put("id", attribute.getID());
		json.put("name", attribute.getName());
		json.put("values", _testConfigurationService.getAttributeValues(attribute));
		return json;
	}
	
}
