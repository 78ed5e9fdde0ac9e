/*
 * Serves the admin page for editing email templates. A GET without an op renders the Velocity
 * page, op=load returns one template as JSON, and op=loadInfo renders that type's info page as
 * HTML. A POST with op=save or op=reset changes the stored text through EmailTemplateService.
 * Every request first runs the authenticated-access check. Request data is then parsed into a
 * small holder object, and the parser returns null on any parse error. Each handler treats null
 * data or an unknown template type as a 400. The JSON reply carries the type value, the stored
 * text and the default text that is read from a classpath resource for that type.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.EmailTemplate;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;
import com.landetra.testmanagement.model.service.EmailTemplateService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.StringConstants;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminEmailTemplateServlet extends HttpServlet
{
  private static final long serialVersionUID = 8L;

  private final LoggerHelper _loggerHelper;
  /**
   * Renders the admin page with a model map, while _templateRenderer below renders a type's info
   * template without one.
   */
  private final TemplateRenderer _engine;
  private final UserManager _jiraUserManager;
  private final com.atlassian.sal.api.user.UserManager _userManager;
  private final LoginUriProvider _loginUriProvider;
  private final TemplateRenderer _templateRenderer;
  private final EmailTemplateService _emailTemplateService;
  private final UrlHelper _urlHelper;

  // Parameters for servlet
  private static final String TEMPLATE_TYPE = "templateType";

  /**
   * Constructor.
   */
  public AdminEmailTemplateServlet(
    TemplateRenderer engine, UserManager jiraUserManager,
    com.atlassian.sal.api.user.UserManager userManager, LoginUriProvider loginUriProvider,
    TemplateRenderer templateRenderer, UrlHelper urlHelper, EmailTemplateService emailTemplateService)
  {
    _engine = engine;
    _jiraUserManager = jiraUserManager;
    _userManager = userManager;
    _loginUriProvider = loginUriProvider;
    _templateRenderer = templateRenderer;
    _urlHelper = urlHelper;
    _emailTemplateService = emailTemplateService;

    _loggerHelper = new LoggerHelper(AdminEmailTemplateServlet.class);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    _loggerHelper.start("doGet");
    _loggerHelper.param(req, resp);

    CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager,
      _userManager);
    // A GET that fails the check is sent to the redirect URL from the check result, whereas doPost
    // answers the same case with 403.
    if (check.redirect != null)
    {
      resp.sendRedirect(check.redirect);
      return;
    }

    String op = req.getParameter("op");
    if (op != null)
    {
      if (op.equals("load"))
      {
        // The template type comes from the query string. A missing or non-numeric value gives null
        // data, which handleLoad reports as 400.
        handleLoad(check, resp, getRequestDataLoadTemplate(req));
      }
      else if (op.equals("loadInfo"))
      {
        handleLoadInfo(check, resp, getRequestDataLoadTemplate(req));
      }
      else
      {
        sendBadRequest(resp);
      }
    }
    else
    {
      handleDefaultContent(check, resp);
    }

    _loggerHelper.end("doGet");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    _loggerHelper.start("doPost");
    _loggerHelper.param(req, resp);

    CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager,
      _userManager);
    if (check.redirect != null)
    {
      // POST calls return a JSON body, so a failed access check becomes a 403 status instead of a
      // redirect.
      sendNotAuth(resp);
      return;
    }

    String op = req.getParameter("op");
    if (op != null)
    {
      if (op.equals("save"))
      {
        handleSave(check, resp, getRequestDataSaveTemplate(req));
      }
      else if (op.equals("reset"))
      {
        handleReset(check, resp, getRequestDataResetTemplate(req));
      }
      else
      {
        sendBadRequest(resp);
      }
    }
    else
    {
      sendBadRequest(resp);
    }

    _loggerHelper.end("doPost");
  }

  private void handleDefaultContent(CheckResult check, HttpServletResponse resp) throws IOException
  {
    _loggerHelper.start("handleDefaultContent");

    _loggerHelper.param(check, resp);

    HashMap<String, Object> model = new HashMap<String, Object>();

    // Passes the admin email-template web resource URL to the page as rsrc_url, along with every
    // template type from EmailTemplateType.getValueMap().
    String rsrc = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl(
      StringConstants.WEB_RESOURCE_NAME_ADMIN_EMAILTEMPLATE, "");
    model.put("rsrc_url", rsrc);

    model.put("templateTypes", EmailTemplateType.getValueMap());

    ServletHelper.addHtmlResponseType(resp);
    _engine.render("templates/admin/emailtemplate.vm", model, resp.getWriter());

    _loggerHelper.end("handleDefaultContent");
  }

  private void handleLoad(CheckResult check, HttpServletResponse resp, RequestDataLoadTemplate data)
  {
    _loggerHelper.start("handleLoad");
    _loggerHelper.param(check, resp, data);

    try
    {
      // Null data means parsing failed. This BadData, like any other exception below, lands in the
      // catch, which logs it and sets status 400 with setStatus, not sendError.
      if (data == null) throw new BadData();

      EmailTemplateType templateType = EmailTemplateType.fromValue(data.templateType);
      // An integer that matches no template type comes back as null and is rejected the same way
      // as unparseable input.
      if (templateType == null) throw new BadData();

      EmailTemplate template = _emailTemplateService.getTemplate(templateType);

      // If the service returns no template, template.getText() in createJSONFor throws and the
      // reply becomes 400.
      writeJsonBody(resp, createJSONFor(templateType, template));
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    finally
    {
      _loggerHelper.end("handleLoad");
    }
  }

  private void handleLoadInfo(CheckResult check, HttpServletResponse resp, RequestDataLoadTemplate data)
  {
    _loggerHelper.start("handleLoadInfo");
    _loggerHelper.param(check, resp, data);

    try
    {
      if (data == null) throw new BadData();

      EmailTemplateType templateType = EmailTemplateType.fromValue(data.templateType);
      if (templateType == null) throw new BadData();

      ServletHelper.addHtmlResponseType(resp);
      // Writes the type's info template straight to the response, with no model.
      _templateRenderer.render(templateType.getInfoPath(), resp.getWriter());
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    finally
    {
      _loggerHelper.end("handleLoadInfo");
    }
  }

  private void handleSave(CheckResult check, HttpServletResponse resp, RequestDataSaveTemplate data) throws IOException
  {
    _loggerHelper.start("handleSave");
    _loggerHelper.param(check, resp, data);

    try
    {
      if (data == null) throw new BadData();

      EmailTemplateType templateType = EmailTemplateType.fromValue(data.templateType);
      if (templateType == null) throw new BadData();

      // Text equal to the default is stored as empty
      if (data.text == null || data.text.isEmpty() || equalsDefaultText(templateType, data.text))
      {
        data.text = "";
      }

      EmailTemplate template = _emailTemplateService.saveTemplate(templateType, data.text);

      writeJsonBody(resp, createJSONFor(templateType, template));
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      // Save and reset report failures with sendError 400, unlike load, which only sets the
      // status.
      sendBadRequest(resp);
    }
    finally
    {
      _loggerHelper.end("handleSave");
    }
  }

  private void handleReset(CheckResult check, HttpServletResponse resp, RequestDataResetTemplate data)
    throws IOException
  {
    _loggerHelper.start("handleReset");
    _loggerHelper.param(check, resp, data);

    try
    {
      if (data == null) throw new BadData();

      EmailTemplateType templateType = EmailTemplateType.fromValue(data.templateType);
      if (templateType == null) throw new BadData();

      EmailTemplate template = _emailTemplateService.resetTemplate(templateType);

      writeJsonBody(resp, createJSONFor(templateType, template));
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
      sendBadRequest(resp);
    }
    finally
    {
      _loggerHelper.end("handleReset");
    }
  }

  private String getDefaultText(EmailTemplateType templateType)
  {
    // Reads the type's default text as UTF-8 from the classpath. An IOException falls through to
    // the empty string below, and the stream is closed either way.
    InputStream in = getClass().getResourceAsStream(templateType.getDefaultTextPath());
    try
    {
      return IOUtils.toString(in, "UTF-8");
    }
    catch (IOException e)
    {
    }
    finally
    {
      IOUtils.closeQuietly(in);
    }

    return "";
  }

  private boolean equalsDefaultText(EmailTemplateType templateType, String text)
  {
    // Both sides are trimmed and their line endings normalized before comparing. The method also
    // returns true whenever the default text is empty, so handleSave then stores "" for any
    // submitted text.
    final String defaultText = fixLineFeeds(getDefaultText(templateType).trim());

    return defaultText.isEmpty() || defaultText.equals(fixLineFeeds(text.trim()));
  }

  private String fixLineFeeds(String string)
  {
    if (string != null && !string.isEmpty())
    {
      // "\r\n" is Windows line feed
      // "\r" is mac line feed
      final String cr = "\r";
      final String crlf = "\r\n";

      final String nl = "\n";

      // CRLF must be replaced before a lone CR. The other order would turn "\r\n" into "\n\n". For
      // example, "a\r\nb\rc" becomes "a\nb\nc". Null or empty input returns "".
      return string.replaceAll(crlf, nl).replaceAll(cr, nl);
    }

    return "";
  }

  private JSONObject createJSONFor(EmailTemplateType templateType, EmailTemplate template) throws JSONException
  {
    JSONObject json = new JSONObject();

    json.put("type", templateType.getValue());
    json.put("text", template.getText());
    // The default text is re-read from the classpath on every reply, so the page can compare the
    // stored text with the default.
    json.put("defaultText", getDefaultText(templateType));

    return json;
  }

  /**
   * Holders for parsed request fields. Each parser fills one and returns it, or returns null if
   * any field fails.
   */
  private class RequestDataLoadTemplate
  {
    public int templateType;
  }

  private class RequestDataSaveTemplate
  {
    public int templateType;
    public String text;
  }

  private class RequestDataResetTemplate
  {
    public int templateType;
  }

  private RequestDataLoadTemplate getRequestDataLoadTemplate(HttpServletRequest req)
  {
    _loggerHelper.start("getRequestDataLoadTemplate");
    _loggerHelper.param(req);

    try
    {
      RequestDataLoadTemplate result = new RequestDataLoadTemplate();

      // A missing parameter or a non-numeric one makes Integer.valueOf throw. The catch logs it
      // and the method returns null, while finally still logs the end.
      result.templateType = Integer.valueOf(req.getParameter(TEMPLATE_TYPE)).intValue();

      return result;
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
    }
    finally
    {
      _loggerHelper.end("getRequestDataLoadTemplate");
    }

    return null;
  }

  private RequestDataSaveTemplate getRequestDataSaveTemplate(HttpServletRequest req)
  {
    _loggerHelper.start("getRequestDataSaveTemplate");
    _loggerHelper.param(req);

    try
    {
      RequestDataSaveTemplate result = new RequestDataSaveTemplate();

      JSONObject obj = readJsonBody(req);
      // A missing key throws JSONException, so a body without both templateType and text yields
      // null and handleSave answers 400.
      result.templateType = obj.getInt(TEMPLATE_TYPE);
      result.text = obj.getString("text");

      return result;
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
    }
    finally
    {
      _loggerHelper.end("getRequestDataSaveTemplate");
    }

    return null;
  }

  private RequestDataResetTemplate getRequestDataResetTemplate(HttpServletRequest req)
  {
    _loggerHelper.start("getRequestDataResetTemplate");
    _loggerHelper.param(req);

    try
    {
      RequestDataResetTemplate result = new RequestDataResetTemplate();

      JSONObject obj = readJsonBody(req);
      result.templateType = obj.getInt(TEMPLATE_TYPE);

      return result;
    }
    catch (Exception ex)
    {
      _loggerHelper.error(ex);
    }
    finally
    {
      _loggerHelper.end("getRequestDataResetTemplate");
    }

    return null;
  }

  /**
   * Bad data exception.
   */
  private class BadData extends Exception
  {
    private static final long serialVersionUID = 9L;
  }

  private void writeJsonBody(HttpServletResponse resp, Object obj) throws JSONException, IOException, BadData
  {
    // A null object is turned into BadData, which the calling handler converts into a 400 reply.
    if (obj == null) throw new BadData();

    ServletHelper.writeJsonBody(resp, obj);
  }

  private JSONObject readJsonBody(HttpServletRequest req) throws JSONException, IOException
  {
    return ServletHelper.readJsonBody(req);
  }

  private void sendNotAuth(HttpServletResponse resp) throws IOException
  {
    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  private void sendBadRequest(HttpServletResponse resp) throws IOException
  {
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
  }
}
