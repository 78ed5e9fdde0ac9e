/*
 * Exposes two read-only GET endpoints at the REST root: one reports the installed plugin's version
 * and the other a short license status string. The version call first runs the same RestHelper
 * authentication and configuration checks used by the other endpoints. The license call skips
 * those checks and reads the plugin license through PluginLicenseManager. For a license error, the
 * error's enum name selects a constant of the private LicenseErrorMessage enum. That constant's
 * default text goes to LicenseUtil.replaceVariables together with the plugin license and a Jira
 * license. Every license outcome, errors included, is sent as 200, and only an exception yields
 * 500.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.PluginLicenseInformation;
import com.landetra.testmanagement.model.objects.PluginVersionInformation;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class TestManagementREST {
    private final LoggerHelper _loggerHelper = new LoggerHelper(TestManagementREST.class);
    private final PluginAccessor _pluginAccessor;
    private final JiraAuthenticationContext _jiraAuthContext;
    private final I18nHelper _i18nHelper;
    private final PermissionsService _permissionsService;
    private final PluginLicenseManager _pluginLicenseManager;
    private final JiraLicenseManager _jiraLicenseManager;

    @Inject
    TestManagementREST(PluginAccessor pluginAccessor,
                       JiraAuthenticationContext jiraAuthenticationContext,
                       I18nHelper i18nHelper,
                       PermissionsService permissionsService,
                       PluginLicenseManager pluginLicenseManager,
                       JiraLicenseManager jiraLicenseManager) {
        _pluginAccessor = pluginAccessor;
        _jiraAuthContext = jiraAuthenticationContext;
        _i18nHelper = i18nHelper;
        _permissionsService = permissionsService;
        _pluginLicenseManager = pluginLicenseManager;
        _jiraLicenseManager = jiraLicenseManager;
    }

    //Get the version of the plugin
    @Operation(summary = "Gets plugin version.",
            description = "Gets plugin version information.",
            tags = { "application" })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description ="Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = PluginVersionInformation.class))),
            @ApiResponse(responseCode = "401", description ="Authentication failed."),
            @ApiResponse(responseCode = "500", description ="Server has encountered a situation it doesn't know how to handle.") })
    @GET
    @Path("/version")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getVersion() {
        // There is no try/finally in this method, so end is logged explicitly before each of the
        // two returns; an exception thrown below leaves the method without logging end.
        _loggerHelper.start("getVersion");
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper, _permissionsService);
        if (validationResponse != null) {
            _loggerHelper.end("getVersion");
            return validationResponse;
        }
        // The plugin is looked up by its fixed key, and its version is read from the plugin
        // information on each request.
        Plugin plugin = _pluginAccessor.getPlugin("com.landetra.jira.plugins.testmanagement");
        PluginVersionInformation result = new PluginVersionInformation();
        result.version = plugin.getPluginInformation().getVersion();
        _loggerHelper.end("getVersion");
        return Response.ok(result).build();
    }

    //Get the status of plugin license
    @Operation(summary = "Gets license status.",
            description = "Gets license status of T4J plugin, Possible returns are:\n* e.g. None, Valid, Expired, Invalid, Incompatible",
            tags = { "application" })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description ="Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = PluginLicenseInformation.class))),
            @ApiResponse(responseCode = "401", description ="Authentication failed."),
            @ApiResponse(responseCode = "500", description ="Server has encountered a situation it doesn't know how to handle.") })
    @GET
    @Path("/license")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLicenseStatus() {
        // Unlike getVersion, no authentication or configuration check runs before the license
        // status is reported.
        _loggerHelper.start("getLicenseStatus");
        String defaultMsg = "";
        try {
            // getLicense returns an option; when it is undefined no license is installed, and that
            // is reported as None rather than as an error.
            if (!_pluginLicenseManager.getLicense().isDefined()) {
                return Response.ok(new PluginLicenseInformation("None")).build();
            } else {
                PluginLicense license = _pluginLicenseManager.getLicense().get();
                // A defined license whose error option is undefined is Valid; only the error case
                // goes on to read the Jira licenses.
                if (!license.getError().isDefined()) {
                    return Response.ok(new PluginLicenseInformation("Valid")).build();
                }

                final Iterable<LicenseDetails> jiraLicenses = _jiraLicenseManager.getLicenses();
                LicenseDetails jiraLicense = null;
                // The loop keeps only the last license the iterable yields; if there are none,
                // jiraLicense stays null and is passed on as null.
                for (final LicenseDetails licenseDetail : jiraLicenses) {
                    jiraLicense = licenseDetail;
                }

                // Enum.valueOf needs an exact name match, so an error kind outside the four
                // constants below throws IllegalArgumentException and ends in the 500 branch; for
                // example, EXPIRED maps to the text Expired.
                final LicenseErrorMessage errMsg = LicenseErrorMessage.valueOf(license.getError().get().name());
                // getLicense is called again here and the option itself, not the unwrapped
                // license, is passed to the helper.
                defaultMsg = LicenseUtil.replaceVariables(errMsg.getDefaultErrorMsg(), _pluginLicenseManager.getLicense(), jiraLicense);
                return Response.ok(new PluginLicenseInformation(defaultMsg)).build();
            }
        } catch (Exception e) {
            _loggerHelper.error(e);
            // The exception's message becomes the error body, so a failed valueOf or a failed
            // license lookup reaches the caller as text.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(e.getMessage())).build();
        } finally {
            _loggerHelper.end("getLicenseStatus");
        }
    }

    /**
     * Maps license error names to a message key and a default reply text; each constant name must
     * equal the corresponding error enum name for the valueOf lookup in getLicenseStatus.
     */
    private enum LicenseErrorMessage {
        VERSION_MISMATCH("com.landetra.atlassian.utils.license.error.versionmismatch", "Incompatible"),
        EXPIRED("com.landetra.atlassian.utils.license.error.expired", "Expired"),
        TYPE_MISMATCH("com.landetra.atlassian.utils.license.error.typemismatch", "Invalid"),
        /**
         * Unlike the other constants, this text holds the uppercase tokens PLUGIN_NAME,
         * LIMIT_VALUE and JIRA_LIMIT, and it goes to LicenseUtil.replaceVariables with both
         * licenses.
         */
        USER_MISMATCH("com.landetra.atlassian.utils.license.error.usermismatch", "Invalid license: Your PLUGIN_NAME is only licensed for LIMIT_VALUE users. Your JIRA installation requires a license for JIRA_LIMIT users.");

        private final String errorKey;
        private final String defaultErrorMsg;

        LicenseErrorMessage(String errorKey, String defaultErrorMsg) {
            this.errorKey = errorKey;
            this.defaultErrorMsg = defaultErrorMsg;
        }

        /**
         * Returns the reply text that getLicenseStatus passes through replaceVariables before
         * sending.
         */
        public String getDefaultErrorMsg() {
            return defaultErrorMsg;
        }

        public String getErrorKey() {
            return errorKey;
        }
    }
}
