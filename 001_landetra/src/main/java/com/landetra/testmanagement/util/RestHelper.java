/*
 * Supplies static checks and builders for REST resources. checkAuthenticatedAccess resolves the
 * current Jira user into a CheckResult. The validate methods take that result and return either an
 * error Response or null, so callers continue only on null. Both validate methods first run the
 * shared license-and-user check and then a permission check, while checkProjectPermission maps a
 * missing or inaccessible project to 404 or 403. createUserData builds a user bean with avatar
 * URLs, and doPost sends a trusted-token-authenticated JSON POST to a given URL.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.UserData;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

public class RestHelper {

  /**
   * Carries the current user in both its Jira and directory forms; as an inner class it has to be
   * created through a RestHelper instance.
   */
  public class CheckResult {
    public ApplicationUser appUser = null;
    public User user = null;

    /**
     * True when either user form is missing, which covers anonymous requests and a lookup that
     * threw.
     */
    public boolean isNotOk(){
      return user == null || appUser == null;//gebruiker moet bestaan
    }
  }

  /**
   * Never returns null; an unauthenticated caller gets a result whose isNotOk is true rather than
   * an exception.
   */
  public static CheckResult checkAuthenticatedAccess(JiraAuthenticationContext jiraAuthContext) {
    CheckResult result = new RestHelper().new CheckResult();
    getJiraUser(jiraAuthContext, result);
    return result;
  }

  /**
   * Any exception from the context is swallowed and leaves the fields null, so callers detect the
   * anonymous case through isNotOk; the directory user is read only when the application user
   * exists.
   */
  private static void getJiraUser(JiraAuthenticationContext jiraAuthContext, CheckResult result) {
    try {
      result.appUser = jiraAuthContext.getUser();
      if (result.appUser != null) {
        result.user = result.appUser.getDirectoryUser();
      }
    } catch (Exception e) {
      //not logged in
    }
  }

  /**
   * Returns null on success; otherwise the first failing check decides the response: 403 without a
   * license, 401 without a user, 401 when the user lacks the given role. Error entities here are
   * plain localized text, whereas checkProjectPermission wraps its text in an ErrorMessage.
   */
  public static Response validateJiraConfigWithRole(CheckResult checkUser, I18nHelper _i18nHelper, PermissionsService _permissionsService, RoleEnum.Role role) {
    Response validateResult = validateUserPluginAccess(checkUser, _i18nHelper);
    if (validateResult != null) {
      return validateResult;
    }

    if (!_permissionsService.hasPermission(checkUser.appUser, role)) {
      // you must have the given role
      return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_user")).build();
    }

    return null;
  }

  /**
   * Same contract as validateJiraConfigWithRole, but the last check is the general user permission
   * instead of a specific role.
   */
  public static Response validateJiraConfig(CheckResult checkUser, I18nHelper _i18nHelper, PermissionsService _permissionsService) {
    Response validateResult = validateUserPluginAccess(checkUser, _i18nHelper);
    if (validateResult != null) {
      return validateResult;
    }

    if (!_permissionsService.hasUserPermission(checkUser.appUser)) {
      // you must have user permission
      return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_user")).build();
    }

    return null;
  }

  /**
   * Returns null when access is allowed. A null project gives 404, and a project the access
   * service cannot return for its id gives 403; both carry the same project_invalid text in an
   * ErrorMessage body.
   */
  public static Response checkProjectPermission(CheckResult checkUser, Project prj, PermissionsService permissionsService, PermissionAccessService permissionAccessService, I18nHelper i18nHelper) {
    if (prj == null) {
      return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid"))).build();
    }

    // Verify if the user has project permission
    if (permissionAccessService.getProject(prj.getId()) == null) {
      return Response.status(Response.Status.FORBIDDEN).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid"))).build();
    }

    return null;
  }

  /**
   * The license is checked before the user, so an unlicensed instance answers 403 even to
   * anonymous callers.
   */
  private static Response validateUserPluginAccess(CheckResult checkUser, I18nHelper _i18nHelper) {
    if (!LicenseUtil.checkLicense()) {
      // you must have a t4j license
      return Response.status(Response.Status.FORBIDDEN).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.license")).build();
    }

    if (checkUser.isNotOk()) {
      // you must exist
      return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.user")).build();
    }
    return null;
  }

  /**
   * Returns null for a null user. The self link points to the REST API v2 user resource queried by
   * the URL-encoded username, so names with spaces or special characters still form a valid link.
   */
  public static UserData createUserData(ApplicationUser user, JiraBaseUrls jiraBaseUrls) {
    if(user == null)
      return null;

    UserData data = new UserData();

    data.setSelf(jiraBaseUrls.restApi2BaseUrl() + "user?username=" + JiraUrlCodec.encode(user.getUsername()));
    data.setName(user.getUsername());
    data.setDisplayName(user.getDisplayName());
    data.setEmailAddress(user.getEmailAddress());
    data.setActive(user.isActive());
    data.setAvatarUrls(getAvatarURLs(user));
    data.setKey(user.getKey());

    return data;
  }

  /**
   * Looks up the trusted request factory from OSGi on each call, authenticates the POST as the
   * given user's name toward host, sends requestBody as JSON and returns the response body text;
   * transport failures surface as ResponseException.
   */
  public static String doPost(String url, String host, String requestBody, ApplicationUser applicationUser) throws ResponseException {

    TrustedRequestFactory trustedRequestFactory = ComponentAccessor.getOSGiComponentInstanceOfType(TrustedRequestFactory.class);
    TrustedRequest request = trustedRequestFactory.createTrustedRequest(Request.MethodType.POST,url);
    request.addTrustedTokenAuthentication(host,applicationUser.getName());
    request.setRequestBody(requestBody);
    request.setHeader("Content-Type","application/json");
    return request.execute();
  }

  /**
   * Builds a map with one absolute avatar URL per Avatar.Size, keyed as width x height, so a
   * 48-pixel size gives the key 48x48; sizes above 48 pixels are skipped. The user is passed as
   * both viewer and avatar owner.
   */
  private static Map<String, String> getAvatarURLs(ApplicationUser user) {
    AvatarService avatarService = ComponentAccessor.getAvatarService();
    Map<String, String> avatarUrls = new HashMap<>();
    String key;

    Avatar.Size[] sizes = Avatar.Size.values();
    for (Avatar.Size size : sizes) {
      int px = size.getPixels();
      if (px > 48) {
        continue;
      }
      key = String.format("%dx%d", px, px);// the key is of the width x height
      avatarUrls.put(key, avatarService.getAvatarAbsoluteURL(user, user, size).toString());
    }
    return avatarUrls;
  }
}
