/*
 * Helps plugin servlets authenticate callers and write responses. checkAuthenticatedAccess
 * resolves the remote user by name and, when none is found, prepares a login URL that returns to
 * the current request, so the servlet can either redirect or continue. The other methods set
 * content types, read a JSON request body and emit error statuses, most of them writing the
 * message as the body after setting the status.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServletHelper {

  /**
   * After checkAuthenticatedAccess, redirect is null for a resolved user and the login URL
   * otherwise, and notAuth holds the base URL.
   */
  public class CheckResult {
    public ApplicationUser appUser = null;
    public User user = null;
    public String redirect = "";
    public String notAuth;
  }

  private static final LoggerHelper loggerHelper = new LoggerHelper(ServletHelper.class);

  public static CheckResult checkAuthenticatedAccess(HttpServletRequest req, LoginUriProvider loginUriProvider,
      UrlHelper urlHelper, UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager) {

    CheckResult result = new ServletHelper().new CheckResult();
    getJiraUser(req, jiraUserManager, userManager, result);
    // The redirect depends on the directory user, so an application user without a directory user
    // is still sent to login.
    result.redirect = (result.user == null) ? formLoginUrl(req, loginUriProvider) : null;
    result.notAuth = urlHelper.getBaseUrl();
    return result;
  }

  public static void addHtmlResponseType(HttpServletResponse resp) {
    resp.setContentType("text/html;charset=utf-8");
  }

  public static void addJsonResponseType(HttpServletResponse resp) {
    resp.setContentType("application/json;charset=utf-8");
  }

  /**
   * Rejects null before touching the response, then writes the object's toString output, so that
   * output must already be the JSON text.
   */
  public static void writeJsonBody(HttpServletResponse resp, Object obj) throws IOException {
    if (obj == null) {
      throw new InvalidParameterException("obj");
    }
    addJsonResponseType(resp);
    resp.getWriter().print(obj.toString());
  }

  /**
   * Lines are joined without their line breaks, which JSON tolerates because newlines are only
   * whitespace between tokens; an empty body makes JSONObject throw JSONException.
   */
  public static JSONObject readJsonBody(HttpServletRequest req) throws JSONException, IOException {
    BufferedReader reader = req.getReader();
    StringWriter writer = new StringWriter();
    String line;
    while ((line = reader.readLine()) != null) {
      writer.write(line);
    }
    return new JSONObject(new JSONTokener(writer.toString()));
  }

  public static void sendNotAuth(HttpServletResponse resp) throws IOException {
    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * Unlike the other overloads, this one uses sendError and logs an IOException instead of
   * propagating it.
   */
  public static void sendBadRequest(HttpServletResponse resp) {
    try {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    } catch (IOException e) {
      loggerHelper.error(e.getMessage());
    }
  }

  public static void sendBadRequest(HttpServletResponse resp, String msg) throws IOException {
    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    sendErrorWithMessage(resp, msg);
  }

  /**
   * The body holds the exception, its direct cause if any, and one tab-indented T4J Element line
   * per stack frame under a T4J Error line; deeper causes are not included.
   */
  public static void sendBadRequest(HttpServletResponse resp, Exception ex) throws IOException {
    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

    Throwable cause = ex.getCause();
    StringBuilder sb = new StringBuilder();
    String error;
    if (cause != null) {
      error = ex.toString() + " | " + cause.toString();
    } else {
      error = ex.toString();
    }
    sb.append("T4J Error ").append(error).append("\n");

    for (StackTraceElement element : ex.getStackTrace()) {
      sb.append("\tT4J Element ").append(element.toString()).append("\n");
    }
    sendErrorWithMessage(resp, sb.toString());
  }


  public static void sendNotFound(HttpServletResponse resp, String msg) throws IOException {
    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    sendErrorWithMessage(resp, msg);
  }

  /**
   * Sets a JSON content type but prints the message unchanged, so callers pass the exact text to
   * return; flushBuffer commits the status and headers set beforehand.
   */
  public static void sendErrorWithMessage(HttpServletResponse resp, String message) throws IOException {
    resp.setContentType("application/json");
    resp.getWriter().print(message);
    resp.flushBuffer();
  }

  /**
   * Appends the query string to the request URL so the login page can return to the exact page; a
   * malformed URL falls back to ".".
   */
  private static String formLoginUrl(HttpServletRequest req, LoginUriProvider loginUriProvider) {
    try {
      StringBuffer sbUrl = req.getRequestURL();
      String sQuery = req.getQueryString();
      if (sQuery != null) {
        sbUrl.append('?');
        sbUrl.append(sQuery);
      }

      StringBuffer sbResult = new StringBuffer();
      sbResult.append(loginUriProvider.getLoginUri(new URI(sbUrl.toString())).toString());
      return sbResult.toString();
    } catch (URISyntaxException ex) {
      return ".";
    }
  }

  /**
   * Any exception during the lookup is swallowed and leaves the result fields null.
   */
  private static void getJiraUser(HttpServletRequest req, UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager, CheckResult result) {
    try {
      result.appUser = jiraUserManager.getUserByName(userManager.getRemoteUsername(req));
      if (result.appUser != null) {
        result.user = result.appUser.getDirectoryUser();
      }
    } catch (Exception e) {
      //not logged in
    }
  }

  public static class BadData extends Exception {
    private static final long serialVersionUID = 2840L;
  }

}
