/*
 * Serves the admin integrity-check page and its JSON calls. GET and POST both run the
 * authenticated-access check and then the license check, and return early when the license check
 * fails. They next redirect users who are not logged in or who lack the global ADMINISTER
 * permission. A GET without an op renders the Velocity page with the permission settings and the
 * plugin base URL, and op=checkStatus returns the scheduler's job result status. A POST with
 * op=check parses the requested checks from a JSON body and hands them to
 * IntegrityCheckSchedulerManager as a job. Other ops, and a POST without an op, get 400.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.objects.RequestDataIntegrityCheck;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;
import com.landetra.testmanagement.scheduler.IntegrityCheckSchedulerManager;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminIntegrityCheckServlet extends HttpServlet
{
  private final UserManager _jiraUserManager;
  private final com.atlassian.sal.api.user.UserManager _userManager;
  private final GlobalPermissionManager _globalPermissionManager;
  private final TemplateRenderer _engine;
  private final LoginUriProvider _loginUriProvider;
  private final UrlHelper _urlHelper;
  private final PermissionSettingsService _permissionSettingsService;
  private final PermissionAccessService _permissionAccessService;
  private final ProjectManager _projectManager;
  /**
   * Holds the state shared by scheduling in doPost and status reads in doGet, so a started check
   * can be followed through later requests.
   */
  private final IntegrityCheckSchedulerManager integrityCheckSchedulerManager;
  private final LoggerHelper _loggerHelper;

  public AdminIntegrityCheckServlet(UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager,
                                    GlobalPermissionManager globalPermissionManager, TemplateRenderer engine,
                                    LoginUriProvider loginUriProvider, UrlHelper urlHelper,
                                    PermissionSettingsService permissionSettingsService, PermissionAccessService permissionAccessService,
                                    ProjectManager projectManager, IntegrityCheckSchedulerManager integrityCheckSchedulerManager)
  {
    _jiraUserManager = jiraUserManager;
    _userManager = userManager;
    _globalPermissionManager = globalPermissionManager;
    _engine = engine;
    _loginUriProvider = loginUriProvider;
    _urlHelper = urlHelper;
    _permissionSettingsService = permissionSettingsService;
    _permissionAccessService = permissionAccessService;
    _projectManager = projectManager;
    this.integrityCheckSchedulerManager = integrityCheckSchedulerManager;
    _loggerHelper = new LoggerHelper(AdminIntegrityCheckServlet.class);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    _loggerHelper.start("doGet");
    _loggerHelper.param(req, resp);

    CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager,
      _userManager);

    // The license check runs before the login redirect. When it returns false, this servlet writes
    // nothing more and leaves the response to LicenseUtil.
    if (!LicenseUtil.checkLicense(_engine, resp))
    {
      return;
    }

    if (null != check.redirect)
    {
      resp.sendRedirect(check.redirect);
      return;
    }

    // Logged-in users without global ADMINISTER permission are redirected to the not-authorized
    // URL from the check result.
    if (!(_globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, check.appUser)))
    {
      resp.sendRedirect(check.notAuth);
      return;
    }

    String op = req.getParameter("op");
    _loggerHelper.debug("Operation is " + op);
    String term = req.getParameter("term");
    String key = req.getParameter("key");
    String page = req.getParameter("page");

    if (null != op)
    {
      switch (op)
      {
      case "checkStatus":
        handleIntegrityCheckStatus(resp);
        break;
      default:
        // Any GET op other than checkStatus is rejected with 400.
        ServletHelper.sendBadRequest(resp);
        break;
      }
    }
    else
    {
      handleDefaultContent(check, resp);
    }
    _loggerHelper.end("doGet");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    _loggerHelper.start("doPost");
    _loggerHelper.param(req, resp);

    CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager,
      _userManager);

    if (!LicenseUtil.checkLicense(_engine, resp))
    {
      return;
    }

    if (null != check.redirect)
    {
      resp.sendRedirect(check.redirect);
      return;
    }

    if (!(_globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, check.appUser)))
    {
      resp.sendRedirect(check.notAuth);
      return;
    }

    String op = req.getParameter("op");
    _loggerHelper.debug("Operation is " + op);

    if (null != op)
    {
      switch (op)
      {
      case "check":
        // The parser returns null on any malformed body, and handleIntegrityCheck turns that into
        // BadData and a 400 reply.
        handleIntegrityCheck(check, resp, getOperationIntegrityCheckRequestData(req));
        break;
      default:
        ServletHelper.sendBadRequest(resp);
        break;
      }
    }
    else
    {
      ServletHelper.sendBadRequest(resp);
    }

    _loggerHelper.end("doPost");
  }

  private void handleIntegrityCheck(CheckResult check, HttpServletResponse resp, RequestDataIntegrityCheck data)
    throws IOException
  {
    _loggerHelper.start("handleIntegrityCheck");
    _loggerHelper.param(check, resp, data);

    try
    {
      if (null == data)
      {
        throw new BadData();
      }

      JSONObject result = new JSONObject();

      // The job is scheduled for the acting user with the parsed options. The success reply only
      // means scheduling did not throw; the outcome is read later through GET op=checkStatus.
      integrityCheckSchedulerManager.scheduleJob(check.appUser, data);

      result.put("success", true);

      ServletHelper.writeJsonBody(resp, result);
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      // Uses the overload that takes the exception for the 400 reply.
      ServletHelper.sendBadRequest(resp, ex);
    }
    finally
    {
      _loggerHelper.end("handleIntegrityCheck");
    }
  }

  private void handleDefaultContent(CheckResult check, HttpServletResponse resp) throws IOException
  {
    _loggerHelper.start("handleDefaultContent");
    _loggerHelper.param(check, resp);

    HashMap<String, Object> model = new HashMap<String, Object>();
    String template = "templates/admin/integrity.vm";

    String rsrc = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl(
      "com.landetra.jira.plugins.testmanagement:admin.integrity.resources", "");
    model.put("rsrc_url", rsrc);

    PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();
    model.put("settings", permissionSettings);

    model.put("pluginBaseUrl", _urlHelper.getPluginServletUrlWithoutSlash());

    ServletHelper.addHtmlResponseType(resp);
    _engine.render(template, model, resp.getWriter());

    _loggerHelper.end("handleDefaultContent");
  }

  private void handleIntegrityCheckStatus(HttpServletResponse resp) throws IOException
  {
    _loggerHelper.start("handleIntegrityCheckStatus");
    _loggerHelper.param(resp);

    try
    {
      // Serializes the scheduler's current job result status directly as the JSON reply. Any
      // failure becomes a 400.
      ServletHelper.writeJsonBody(resp, integrityCheckSchedulerManager.getJobResultStatus());
    }
    catch (Exception ex)
    {
      _loggerHelper.end("handleIntegrityCheckStatus");
      ServletHelper.sendBadRequest(resp, ex);
    }
  }

  private RequestDataIntegrityCheck getOperationIntegrityCheckRequestData(HttpServletRequest req)
  {
    _loggerHelper.start("getOperationIntegrityCheckRequestData");
    _loggerHelper.param(req);

    try
    {
      RequestDataIntegrityCheck result = new RequestDataIntegrityCheck();

      JSONObject obj = readJsonBody(req);

      // allChecks, fixErrors and checkCount are required, and a missing one throws JSONException,
      // so the method returns null.
      result.allChecks = obj.getBoolean("allChecks");
      result.fixErrors = obj.getBoolean("fixErrors");
      result.checkCount = obj.getInt("checkCount");

      // checkReferences is optional. When it is present, both of its flags are required; when it
      // is absent, the values set by RequestDataIntegrityCheck stay as they are.
      if (obj.has("checkReferences"))
      {
        JSONObject jsonObject = obj.getJSONObject("checkReferences");
        result.checkReferences.checkIssueReferences = jsonObject.getBoolean("checkIssueReferences");
        result.checkReferences.checkFolderParentReferences = jsonObject.getBoolean("checkFolderParentReferences");
      }

      return result;
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      _loggerHelper.end("getOperationIntegrityCheckRequestData");
    }

    return null;
  }

  private JSONObject readJsonBody(HttpServletRequest req) throws JSONException, IOException
  {
    return ServletHelper.readJsonBody(req);
  }

  /**
   * Bad data exception.
   */
  private class BadData extends Exception
  {
    private static final long serialVersionUID = 4L;
  }
}
