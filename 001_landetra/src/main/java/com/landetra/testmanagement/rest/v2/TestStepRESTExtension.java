/*
 * Adds a multipart upload endpoint for attaching files to a single test step, on top of the
 * endpoints TestStepREST already serves. The constructor passes its services to the parent
 * unchanged. Each request wraps the uploaded parts and hands them, with the project key and step
 * id, to the inherited internalAddAttachmentToTestStep, which builds the Response.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.ProjectManager;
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
import com.landetra.testmanagement.model.service.TestStepService;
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
import javax.ws.rs.core.Response;

/**
 * The path has no leading slash, and JAX-RS treats it the same as "/projects/{projectKey}/steps".
 * Uploads therefore land at projects/{projectKey}/steps/{id}/attachments.
 */
@Path("projects/{projectKey}/steps")
public class TestStepRESTExtension extends TestStepREST {

    /**
     * Forwards its thirteen injected services to TestStepREST and keeps no fields of its own.
     * Changes to the parent constructor's parameters must be mirrored here.
     */
    @Inject
    public TestStepRESTExtension(
            JiraAuthenticationContext jiraAuthContext, I18nHelper i18nHelper,
            PermissionsService permissionsService, ProjectManager projectManager,
            TestStepService testStepService, IssueManager issueManager,
            ProjectTreeService projectTreeService,
            AttachmentService attachmentService, UserBeanFactory userBeanFactory,
            UserManager userManager, PermissionAccessService permissionAccessService,
            UrlHelper urlHelper, ConverterHelper converterHelper) {
        super(jiraAuthContext, i18nHelper, permissionsService, projectManager,
                testStepService, issueManager, projectTreeService, attachmentService,
                userBeanFactory, userManager, permissionAccessService, urlHelper, converterHelper);
    }

    /**
     * These annotations are documentation only. They declare an array of AttachmentJsonBean for
     * 200 and 201 and list the error codes a client may see, without affecting runtime behaviour.
     */
    @Operation(
            summary = "Uploads attachment to a test step.",
            description = "Uploads attachment to a test step.",
            tags = {"test-steps"}
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Request has succeeded.",
                    content = {
                            @Content(array = @ArraySchema(
                                    schema = @Schema(implementation = AttachmentJsonBean.class)
                            ))
                    }),
            @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.",
                    content = {
                            @Content(array = @ArraySchema(
                                    schema = @Schema(implementation = AttachmentJsonBean.class)
                            ))
                    }),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "406", description = "Server cannot produce a response matching the list of acceptable values in the request."),
            @ApiResponse(responseCode = "415", description = "Server refuses to accept payload in unsupported format.")
    })
    @Path("/{id}/attachments")
    @POST
    @Consumes("multipart/form-data")
    @Produces("application/json")
    public Response addAttachmentToTestStep(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String prjKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Attachment file request.", required = true) @MultipartFormParam("file") Collection<FilePart> fileParts) {

        // Here the single "id" path segment is the test step id, and there is no plan or folder
        // segment. Each part of the multipart field "file" becomes one FilePartWrapper in the same
        // order, so the parent's shared logic works on the wrapper type instead of the platform
        // FilePart. Several files sent in one request stay together in one list.
        Collection<FilePartWrapper> filePartsWrapped = fileParts.stream().map(FilePartWrapper::new).collect(Collectors.toList());

        // The status and body of the Response come entirely from the inherited
        // internalAddAttachmentToTestStep.
        return internalAddAttachmentToTestStep(prjKey, id, filePartsWrapped);
    }
}
