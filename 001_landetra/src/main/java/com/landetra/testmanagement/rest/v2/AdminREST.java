/*
 * Exposes a POST endpoint under admin that repairs stored data on request. The caller first passes
 * authentication and Jira-configuration checks through RestHelper. The flags in the posted
 * IntegrityCheckData then decide which IntegrityCheckService repairs run, each acting as the
 * authenticated user. Any exception from a repair becomes a 500 response carrying the exception
 * message; otherwise a fixed success message is returned.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.IntegrityCheckData;
import com.landetra.testmanagement.model.service.IntegrityCheckService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.RestHelper.CheckResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.web.bind.annotation.RequestParam;

@Path("admin")
public class AdminREST {
  private final LoggerHelper loggerHelper;
  private final I18nHelper i18nHelper;
  private final PermissionsService permissionsService;
  private final JiraAuthenticationContext jiraAuthContext;
  private final IntegrityCheckService integrityCheckService;

  @Inject
  AdminREST(
      I18nHelper i18nHelper, PermissionsService permissionsService, JiraAuthenticationContext jiraAuthenticationContext, IntegrityCheckService integrityCheckService) {
    this.i18nHelper = i18nHelper;
    this.permissionsService = permissionsService;
    this.jiraAuthContext = jiraAuthenticationContext;
    this.integrityCheckService = integrityCheckService;
    // The logger is built here rather than injected, so it is always tagged with this class.
    loggerHelper = new LoggerHelper(AdminREST.class);
  }

  @Operation(summary = "Performed scope integrity check", description = "Perform integrity check based on request data", tags = {
      "integrity check"})
  @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = Response.class))),
      @ApiResponse(responseCode = "401", description = "Authentication failed."),
      @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
  @POST
  @Path("/integritycheck")
  @Produces(MediaType.APPLICATION_JSON)
  public Response integrityCheck(
      @Parameter(description = "Integrity check details request body.", required = true, schema = @Schema(implementation = IntegrityCheckData.class)) @RequestParam(value = "integritycheck") IntegrityCheckData integrityCheckData) {
    loggerHelper.start("integrityCheck");
    // The check result carries the current user (appUser) that both repairs below act as.
    // Validation must run first so that a failing check returns its own response before any data
    // is touched.
    CheckResult checkUser = RestHelper.checkAuthenticatedAccess(jiraAuthContext);
    Response validationResponse = RestHelper.validateJiraConfig(checkUser, i18nHelper, permissionsService);
    // A non-null response means a check failed, and it is returned as is; null means continue.
    if(null != validationResponse) {
      loggerHelper.end("integrityCheck");
      return validationResponse;

    }

    try {
      // The flags are independent: with both false nothing is repaired and the success message is
      // still returned. Issue references are fixed before folder parent references, and an
      // exception in the first skips the second.
      if(integrityCheckData.isCheckIssueReferences()) {
        integrityCheckService.fixIssueReferences(checkUser.appUser);
      }
      if(integrityCheckData.isCheckFolderParentReferences()) {
        integrityCheckService.fixFolderParentReferences(checkUser.appUser);
      }
    } catch (Exception e) {
      loggerHelper.error(e);
      // The error entity wraps only the exception message; the exception itself goes to the log.
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(e.getMessage())).build();
    }

    return Response.ok(Constants.INTEGRITY_CHECK_SUCCESS_MESSAGE).build();
  }
}
