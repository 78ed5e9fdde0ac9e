/*
 * Adds a multipart upload endpoint for attaching files to a folder inside a test plan, on top of
 * the endpoints TestPlanREST already serves. The constructor passes every injected service to the
 * parent, so any shared state lives in TestPlanREST. Each request turns the uploaded platform
 * FileParts into FilePartWrappers and hands them, with the project key, folder id and plan id, to
 * the inherited internalAddAttachmentToTestPlan, which builds the Response.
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
import com.landetra.testmanagement.model.service.ParameterPlanValueService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestConfigurationService;
import com.landetra.testmanagement.model.service.TestPlanCopyOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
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
 * Together with the method path, uploads are served at
 * /projects/{projectKey}/plans/{planId}/folders/{id}/attachments under the same root the parent
 * class uses.
 */
@Path("/projects/{projectKey}/plans")
public class TestPlanRESTExtension extends TestPlanREST {

    /**
     * Forwards its seventeen injected services to TestPlanREST and keeps no fields of its own, so
     * a change to the parent constructor's parameters has to be made here as well.
     */
    @Inject
    public TestPlanRESTExtension(AttachmentService attachmentService,
                                 JiraAuthenticationContext jiraAuthContext, I18nHelper i18nHelper,
                                 IssueManager issueManager, PermissionsService permissionsService,
                                 ProjectTreeService projectTreeService,
                                 ParameterPlanValueService parameterPlanValueService,
                                 ParameterService parameterService,
                                 TestPlanService testPlanService,
                                 ConverterHelper converterHelper,
                                 UserBeanFactory userBeanFactory,
                                 UserManager userManager,
                                 UrlHelper urlHelper,
                                 TestConfigurationService testConfigurationService,
                                 ProjectTreeOperationService projectTreeOperationService,
                                 PermissionAccessService permissionAccessService,
                                 TestPlanCopyOperationService testPlanCopyOperationService) {
        super(attachmentService, jiraAuthContext, i18nHelper, issueManager, permissionsService,
                projectTreeService, parameterPlanValueService, parameterService, testPlanService,
                converterHelper, userBeanFactory, userManager, urlHelper,
                testConfigurationService, projectTreeOperationService, permissionAccessService,
                testPlanCopyOperationService);
    }

    /**
     * The Swagger annotations feed only the generated API description: they declare an array of
     * AttachmentJsonBean for both 200 and 201 and list the error codes, and they do not change
     * what the method returns.
     */
    @Operation(
            summary = "Uploads attachment to test plan folder.",
            description = "Uploads attachment to test plan folder.",
            tags = {"test-plans"}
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
            @ApiResponse(responseCode = "415", description = "Server refuses to accept payload in unsupported format."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @Path("/{planId}/folders/{id}/attachments")
    @POST
    @Consumes("multipart/form-data")
    @Produces("application/json")
    public Response addAttachmentToTestPlan(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String prjKey,
            @Parameter(description = "Folder id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
            @Parameter(description = "Attachment details request body.", required = true) @MultipartFormParam("file") Collection<FilePart> fileParts) {
        // The "id" path segment is the folder id and "planId" is the plan, and both are passed on
        // in the order (prjKey, id, planId). Every part sent under the multipart field "file"
        // becomes one FilePartWrapper, in the same order, so one request can carry several files.
        // An empty collection gives an empty list, which is still passed on.
        Collection<FilePartWrapper> filePartsWrapped = fileParts.stream().map(FilePartWrapper::new).collect(Collectors.toList());

        // The Response and its status code come entirely from the inherited
        // internalAddAttachmentToTestPlan, and this method adds no checks or error handling of its
        // own.
        return internalAddAttachmentToTestPlan(prjKey, id, planId, filePartsWrapped);
    }
}
