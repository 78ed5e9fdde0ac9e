/*
 * Adds a multipart upload endpoint to the definition-tree REST resource it extends. Each platform
 * FilePart from the form is wrapped into a FilePartWrapper. The inherited
 * internalAddAttachmentToDefinition then receives the project key, the folder id and the wrapped
 * parts, so all further handling lives in the parent class. Every dependency is injected here only
 * to be handed to the parent constructor.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.UrlHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("projects/{projectKey}/definitions")
public class DefinitionRESTExtension extends DefinitionREST {
  @Inject
  public DefinitionRESTExtension(I18nHelper i18nHelper, JiraAuthenticationContext jiraAuthContext,
      PermissionsService permissionService, AttachmentService attachmentService,
      UserBeanFactory userBeanFactory, UserManager userManager, UrlHelper urlHelper,
      ProjectTreeService projectTreeService, ConverterHelper converterHelper,
      PermissionAccessService permissionAccessService, IssueManager issueManager) {
    // The argument order must match the parent constructor exactly; the parent holds all the
    // services, and this class keeps no fields of its own.
    super(i18nHelper, jiraAuthContext, permissionService, attachmentService, userBeanFactory, userManager,
        urlHelper, projectTreeService, converterHelper, permissionAccessService, issueManager);
  }

  /**
   * Requests must be multipart/form-data with the files in the form field named file, and the
   * response body is JSON.
   */
  @Operation(summary = "Uploads attachment to definition folder.", description = "Uploads attachment to definition folder.", tags = {
      "definition-tree" })
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AttachmentJsonBean.class)))),
      @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AttachmentJsonBean.class)))),
      @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
      @ApiResponse(responseCode = "401", description = "Authentication failed."),
      @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
      @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
      @ApiResponse(responseCode = "406", description = "Server cannot produce a response matching the list of acceptable values in the request."),
      @ApiResponse(responseCode = "415", description = "Server refuses to accept payload in unsupported format."),
      @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
  @Path("/folders/{id}/attachments")
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response addAttachmentToDefinition(
      @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String prjKey,
      @Parameter(description = "Definition folder id.", required = true) @PathParam("id") String id,
      @Parameter(description = "File to be uploaded.", required = true) @MultipartFormParam("file") Collection<FilePart> fileParts) {
    // Every part sent under the form field file is wrapped into a FilePartWrapper, keeping the
    // collection's iteration order, so the parent works with the wrapper type rather than the
    // platform FilePart. An empty collection yields an empty list.
    Collection<FilePartWrapper> filePartsWrapped = fileParts.stream().map(part -> new FilePartWrapper(part))
        .collect(Collectors.toList());
    // The project key and folder id are passed on unparsed, as the raw path strings.
    return internalAddAttachmentToDefinition(prjKey, id, filePartsWrapped);
  }

}
