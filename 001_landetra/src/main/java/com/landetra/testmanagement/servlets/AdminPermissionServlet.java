/*
 * Serves the administrator page for test-management permissions. GET renders a Velocity template
 * with the stored permission settings, all groups and the groups held by each role. POST takes a
 * JSON body and, by its "op" parameter, either adds or removes a group from a role or saves the
 * limit-user-access setting, answering with {"success": true}. Both verbs run the same gate first
 * (authentication lookup, license check, then the global ADMINISTER permission) and any "op" value
 * that is not handled gives a bad request.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.service.PermissionRoleService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminPermissionServlet extends HttpServlet
{
    private static final long serialVersionUID = 7L;

    /**
     * Both user managers are handed together to ServletHelper.checkAuthenticatedAccess, the only
     * place either one is used.
     */
    private final UserManager _jiraUserManager;

    private final com.atlassian.sal.api.user.UserManager _userManager;

    private final GlobalPermissionManager _globalPermissionManager;

    private final GroupManager _groupManager;

    private final TemplateRenderer _engine;

    private final LoginUriProvider _loginUriProvider;

    private final UrlHelper _urlHelper;

    private final PermissionRoleService _permissionRoleService;

    private final PermissionSettingsService _permissionSettingsService;

    private final LoggerHelper _loggerHelper;

    public AdminPermissionServlet(final UserManager jiraUserManager, final com.atlassian.sal.api.user.UserManager userManager,
                                  final GlobalPermissionManager globalPermissionManager, final GroupManager groupManager,
                                  final TemplateRenderer engine, final LoginUriProvider loginUriProvider, final UrlHelper urlHelper, final PermissionRoleService permissionRoleService,
                                  final PermissionSettingsService permissionSettingsService)
    {
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _globalPermissionManager = globalPermissionManager;
        _groupManager = groupManager;
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urlHelper;
        _permissionRoleService = permissionRoleService;
        _permissionSettingsService = permissionSettingsService;
        // The logger is built here rather than injected, so every log line is tagged with this
        // servlet class.
        _loggerHelper = new LoggerHelper(AdminPermissionServlet.class);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        // The access check runs before the license check, but its result is only acted on once the
        // license check has passed.
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        // When the license check fails, the method returns at once and writes nothing more to the
        // response.
        if (!LicenseUtil.checkLicense(_engine, resp))
            return;

        // A non-null redirect means the caller is not signed in, so the browser is sent to the URL
        // the helper computed.
        if (check.redirect != null)
        {
            resp.sendRedirect(check.redirect);
            return;
        }

        if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, check.appUser))
        {
            // A signed-in user without ADMINISTER is redirected to the helper's not-authorised URL
            // instead of seeing the page.
            resp.sendRedirect(check.notAuth);
            return;
        }

        final String op = req.getParameter("op");
        // The page has no GET operations, so any "op" at all, even an empty one, is rejected.
        if (op != null)
            ServletHelper.sendBadRequest(resp);
        else
            handleDefaultContent(check, resp);

        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);

        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

        if (!LicenseUtil.checkLicense(_engine, resp))
            return;

        // POST requests answer a failed login or permission check with a not-authorised status
        // instead of a redirect, so the caller receives a status code rather than a page.
        if (check.redirect != null)
        {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, check.appUser))
        {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        final String op = req.getParameter("op");
        if (op != null)
        {

            if (op.equals("roles"))
            {
                // The body is parsed before the handler runs; a null result from parsing is
                // rejected inside the handler as bad data.
                handleRolesSave(check, resp, getRequestRolesSaveData(req));
            }
            else if (op.equals("settings"))
            {
                handleSettingsSave(check, resp, getRequestSettingsSaveData(req));
            }
            else
                ServletHelper.sendBadRequest(resp);
        }
        else
            ServletHelper.sendBadRequest(resp);

        _loggerHelper.end("doPost");
    }

    /**
     * Renders the admin permissions page. Failures are logged and, while the response is not yet
     * committed, answered with an internal server error status.
     */
    private void handleDefaultContent(final CheckResult check, final HttpServletResponse resp)
    {
        _loggerHelper.start("handleDefaultContent");
        _loggerHelper.param(check, resp);

        try
        {
            final Map<String, Object> model = new HashMap<String, Object>();
            final String template = "templates/admin/permissions.vm";

            PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();
            model.put("settings", createJsonForPermissionSettings(permissionSettings));

            final Collection<Group> groups = _groupManager.getAllGroups();
            model.put("groups", groups);

            // Keyed by each role's integer value rather than by the enum, so the template can look
            // up groups with the numbers it receives in "roles".
            final HashMap<Integer, Collection<Group>> roleGroups = new HashMap<Integer, Collection<Group>>();
            for (final Role role : Role.values())
                roleGroups.put(role.getValue(), _permissionRoleService.getGroupsForRole(role));

            model.put("roleGroups", roleGroups);

            final Role[] roles = Role.values();
            model.put("roles", roles);

            ServletHelper.addHtmlResponseType(resp);
            _engine.render(template, model, resp.getWriter());
        }
        catch (final Exception e)
        {
            _loggerHelper.error(e);
            // Once output has been committed, neither headers nor status can change, so the error
            // is only logged.
            if (!resp.isCommitted())
            {
                resp.reset();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally
        {
            _loggerHelper.end("handleDefaultContent");
        }
    }

    private void handleRolesSave(final CheckResult check, final HttpServletResponse resp, final RequestRolesSaveData data) throws IOException
    {
        _loggerHelper.start("handleRolesSave");
        _loggerHelper.param(check, resp, data);

        try
        {
            // Null here means getRequestRolesSaveData failed to read the body or the "role"
            // number.
            if (data == null)
                throw new BadData();
            if (data.addedGroup == null && data.removedGroup == null)
                throw new BadData();

            // An empty name skips that side. A group that does not exist is skipped silently, and
            // the reply still reports success. For example, {"role":1,"added":"devs"} adds "devs"
            // to the role with value 1 if that group exists, and the empty "removed" does nothing.
            if (data.addedGroup != null && data.addedGroup.length() > 0)
                if (_groupManager.groupExists(data.addedGroup))
                    _permissionRoleService.addPermissionRole(data.role, data.addedGroup);

            // The removal runs after the addition, so a request naming the same group in both runs
            // both calls, with the remove last.
            if (data.removedGroup != null && data.removedGroup.length() > 0)
                if (_groupManager.groupExists(data.removedGroup))
                    _permissionRoleService.removePermissionRole(data.role, data.removedGroup);

            final JSONObject json = new JSONObject();
            json.put("success", true);
            ServletHelper.writeJsonBody(resp, json);
        }
        catch (final Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        }
        finally
        {
            _loggerHelper.end("handleRolesSave");
        }
    }

    private void handleSettingsSave(final CheckResult check, final HttpServletResponse resp, final RequestSettingsSaveData data) throws IOException
    {
        _loggerHelper.start("handleSettingsSave");
        _loggerHelper.param(check, resp, data);

        try
        {
            if (data == null)
                throw new BadData();

            // Because access is filled from optBoolean, it is never null after a successful parse,
            // so a body without "access" saves false.
            if (data.access != null)
                _permissionSettingsService.saveLimitUserAccess(data.access);

            final JSONObject json = new JSONObject();
            json.put("success", true);
            ServletHelper.writeJsonBody(resp, json);
        }
        catch (final Exception ex)
        {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        }
        finally
        {
            _loggerHelper.end("handleSettingsSave");
        }
    }

    private RequestRolesSaveData getRequestRolesSaveData(final HttpServletRequest req)
    {
        _loggerHelper.start("getRequestRolesSaveData");
        _loggerHelper.param(req);

        try
        {
            final RequestRolesSaveData result = new RequestRolesSaveData();
            final JSONObject obj = ServletHelper.readJsonBody(req);
            // getInt throws when "role" is missing or not a number; the catch below then returns
            // null instead of a partial object.
            result.role = Role.fromValue(obj.getInt("role"));
            // optString gives an empty string for a missing key, which handleRolesSave treats as
            // nothing to do for that side.
            result.addedGroup = obj.optString("added");
            result.removedGroup = obj.optString("removed");

            return result;
        }
        catch (final Exception e)
        {
            _loggerHelper.error(e);
            return null;
        }
        finally
        {
            _loggerHelper.end("getRequestRolesSaveData");
        }
    }

    private RequestSettingsSaveData getRequestSettingsSaveData(final HttpServletRequest req)
    {
        _loggerHelper.start("getRequestSettingsSaveData");
        _loggerHelper.param(req);

        try
        {
            final RequestSettingsSaveData result = new RequestSettingsSaveData();
            final JSONObject obj = ServletHelper.readJsonBody(req);
            // optBoolean returns false for a missing or non-boolean value, which is then boxed
            // into the Boolean field.
            result.access = obj.optBoolean("access");

            return result;
        }
        catch (final Exception e)
        {
            _loggerHelper.error(e);
            return null;
        }
        finally
        {
            _loggerHelper.end("getRequestSettingsSaveData");
        }
    }

    /**
     * A plain holder that carries parsed request values from the body reader to handleRolesSave.
     */
    private class RequestRolesSaveData
    {
        public Role role;

        public String addedGroup;

        public String removedGroup;
    }

    private class RequestSettingsSaveData
    {
        /**
         * Boxed so that null can stand for no setting given; handleSettingsSave skips the save
         * when it is null.
         */
        public Boolean access;
    }

    /**
     * Thrown only to route validation failures to the handler's shared catch, which answers bad
     * request.
     */
    private class BadData extends Exception
    {
        private static final long serialVersionUID = 9L;
    }

    /**
     * permissionSettings must not be null; otherwise the NullPointerException reaches
     * handleDefaultContent's catch and becomes a server error. Unset values become false, so the
     * template always receives two boolean fields.
     */
    private JSONObject createJsonForPermissionSettings(PermissionSettings permissionSettings) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("hasLimitUserAccess", (null != permissionSettings.getLimitUserAccess()) ? permissionSettings.getLimitUserAccess() : false);
        jsonObject.put("hasProjectVisibility", (null != permissionSettings.getProjectVisibility()) ? permissionSettings.getProjectVisibility() : false);
        return jsonObject;
    }
}
