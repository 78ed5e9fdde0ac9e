/*
 * Exposes a multipart upload endpoint that attaches files to a test step of an execution in a
 * project, as a thin subclass of ExecutionREST. The constructor only forwards its injected
 * services to the superclass, so any state the handler relies on is held there, not here. The one
 * handler turns the framework's FilePart objects into FilePartWrapper objects and passes them,
 * with the path values, to the inherited internalAddAttachmentToTest, whose Response is sent back
 * as is.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.atlassian.scheduler.SchedulerService;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.EmailService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class-level path is the prefix for the handler below, so a request looks like POST
 * /projects/ABC/executions/12/tests/7/attachments, where ABC, 12 and 7 fill projectKey,
 * executionId and id.
 */
@Path("/projects/{projectKey}/executions")
public class ExecutionRESTExtension extends ExecutionREST {

    /**
     * Every dependency arrives by injection and none is kept in a field of this class; this
     * parameter list has to change together with the superclass constructor whenever a service is
     * added or removed there.
     */
    @Inject
    public ExecutionRESTExtension(
        I18nHelper i18nHelper,
        JiraAuthenticationContext jiraAuthContext,
        PermissionsService permissionsService,
        TestPlanService testPlanService,
        ResultOperationService resultOperationService,
        UserManager userManager,
        UserPreferencesManager userPreferencesManager,
        ProjectComponentManager projectComponentManager,
        VersionManager versionManager,
        SchedulerService schedulerService,
        EmailService emailService,
        ProjectTreeService projectTreeService,
        ConverterHelper converterHelper,
        JiraBaseUrls jiraBaseUrls,
        PermissionAccessService permissionAccessService,
        TestPlanOperationService testPlanOperationService,
        AttachmentService attachmentService,
        UserBeanFactory userBeanFactory,
        UrlHelper urlHelper,
        ResultService resultService,
        TestExecutionCacheService testExecutionCacheService) {
        // Arguments are passed positionally in the order shown, which must match the parameter
        // order the superclass constructor declares.
        super(
            i18nHelper,
            jiraAuthContext,
            permissionsService,
            testPlanService,
            resultOperationService,
            userManager,
            userPreferencesManager,
            projectComponentManager,
            versionManager,
            schedulerService,
            emailService,
            projectTreeService,
            converterHelper,
            jiraBaseUrls,
            permissionAccessService,
            testPlanOperationService,
            attachmentService,
            userBeanFactory,
            urlHelper,
            resultService,
            testExecutionCacheService);
    }

    /**
     * The OpenAPI annotations only describe the endpoint for generated API docs; routing, media
     * types and parameter binding come from the JAX-RS annotations on the method.
     */
    @Operation(
        summary = "Upload attachment to test step.",
        description = "Uploads attachment to an executed test step in a project.",
        tags = "executions"
    )
    @ApiResponses({
        // Two success codes are documented, 200 when the request carries no files and 201 when
        // attachments are created; which one is sent is chosen by the inherited method, not in
        // this class.
        @ApiResponse(responseCode = "200", description = "Request has succeeded but no files were attached.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AttachmentJsonBean.class)))),
        @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AttachmentJsonBean.class)))),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "406", description = "Server cannot produce a response matching the list of acceptable values in the request."),
        @ApiResponse(responseCode = "415", description = "Server refuses to accept payload in unsupported format."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."),
    })
    @Path("/{executionId}/tests/{id}/attachments")
    @POST
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response addAttachmentToTest(
        @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
        @Parameter(description = "Test execution id.", required = true) @PathParam("executionId") String executionId,
        @Parameter(description = "Test step id.", required = true) @PathParam("id") String id,
        @Parameter(description = "Files to upload.", required = true) @MultipartFormParam("file") Collection<FilePart> fileParts
    ) {

        // Each FilePart from the form field named file is wrapped one-to-one, in iteration order,
        // into a new list of FilePartWrapper, the type the inherited method accepts; stream() is
        // called directly, so this relies on the framework passing a non-null collection.
        Collection<FilePartWrapper> filePartsWrapped = fileParts.stream().map(FilePartWrapper::new).collect(Collectors.toList());
        // The Response built by the shared upload logic is returned unchanged, so status code and
        // body are decided there.
        return internalAddAttachmentToTest(projectKey, executionId, id, filePartsWrapped);
    }
}
