/*
 * Checks the plugin license and reports failures. checkLicense asks the OSGi LicenseValidator
 * whether the license is valid. Its servlet form also logs the error and renders the license error
 * template into the response through handleLicenseError. replaceVariables fills placeholder names
 * in a license error message with values from the plugin license and the Jira license.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.landetra.testmanagement.model.service.LicenseValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LicenseUtil {

  /**
   * Placeholder names that replaceVariables matches as regular expressions; they contain only
   * letters and underscores, so each one matches its own text literally.
   */
  public static final String PLUGIN_NAME_VAR  = "PLUGIN_NAME";
  public static final String LICENSE_VERSION_VAR  = "LICENSE_VERSION";
  public static final String LICENSE_TYPE_VAR  = "LICENSE_TYPE";
  public static final String LIMIT_VALUE_VAR  = "LIMIT_VALUE";
  public static final String JIRA_LIMIT_VAR  = "JIRA_LIMIT";

  private static Logger _logger = Logger.getLogger(LicenseUtil.class);

  public static void handleLicenseError(final LicenseValidator licenseValidator,
                                        TemplateRenderer engine,
                                        HttpServletResponse resp) throws IOException {
    final LicenseError licenseErr = licenseValidator.getLicenseError();
    final String licenseErrorMsg = licenseValidator.getLicenseErrMsg();

    Map<String, Object> model = new HashMap<>();
    model.put("license_error", licenseErr);
    model.put("license_error_msg", licenseErrorMsg);
    // Called before getWriter, so whatever it sets on the response is in place before the template
    // writes the body.
    ServletHelper.addHtmlResponseType(resp) ;
    // The template receives the validator's error and message under the keys license_error and
    // license_error_msg.
    engine.render("templates/license/licenseerror.vm", model, resp.getWriter());
  }

  public static boolean checkLicense(TemplateRenderer engine, HttpServletResponse resp) throws IOException {
     final LicenseValidator licenseValidator = ComponentAccessor.getOSGiComponentInstanceOfType(LicenseValidator.class);
     if (!licenseValidator.isLicenseValid()) {
       final LicenseError  licenseErr = licenseValidator.getLicenseError();
       final String licenseErrorMsg = licenseValidator.getLicenseErrMsg();
       _logger.error("License error: " + licenseErr + " : " + licenseErrorMsg);
       LicenseUtil.handleLicenseError(licenseValidator, engine, resp);
       // A false result means the error page has already been written to the response, so the
       // caller must not write its own output.
       return false;
     }
     return true;
  }

    /**
     * The same validity check without logging or rendering, for callers that have no response to
     * write to.
     */
    public static boolean checkLicense() {
        final LicenseValidator licenseValidator = ComponentAccessor.getOSGiComponentInstanceOfType(LicenseValidator.class);
        return licenseValidator.isLicenseValid();
    }

  public static String replaceVariables(final String errMsg, final Option<PluginLicense> pluginLicense, final LicenseDetails jiraLicense)
  {
    // Any null argument yields null rather than a message.
    if (errMsg == null || pluginLicense == null || jiraLicense == null) {
      return null;
    }
    final Integer maxUsers = jiraLicense.getJiraLicense().getMaximumNumberOfUsers();

    String transformedErrMsg = errMsg;
    // A blank message, or a plugin license that is not defined, comes back unchanged.
    if (!transformedErrMsg.trim().isEmpty())
    {
      if (pluginLicense.isDefined()) {
        PluginLicense license = pluginLicense.get();
        // For example, "PLUGIN_NAME allows LIMIT_VALUE users" with an unlimited license becomes
        // "<plugin name> allows unlimited users". JIRA_LIMIT becomes "n/a" when Jira reports no
        // user maximum.
        final String[][] replacements = new String[][]{
                {PLUGIN_NAME_VAR, license.getPluginName()},
                {LICENSE_VERSION_VAR, license.getLicenseVersion().get().toString()},
                {LICENSE_TYPE_VAR, license.getLicenseType().toString()},
                {LIMIT_VALUE_VAR, !license.isUnlimitedNumberOfUsers() ? license.getMaximumNumberOfUsers().get().toString() : "unlimited"},
                {JIRA_LIMIT_VAR, maxUsers != null ? Integer.toString(maxUsers) : "n/a"}
        };

        for (final String[] replacement : replacements)
        {
          // Replacements run in array order over the whole message, and each one replaces every
          // occurrence of its placeholder.
          transformedErrMsg = transformedErrMsg.replaceAll(replacement[0], replacement[1]);
        }
      }
    }
    return transformedErrMsg;
  }
}
