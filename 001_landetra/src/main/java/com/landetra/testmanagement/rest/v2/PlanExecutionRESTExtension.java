/*
 * Exposes a multipart upload endpoint that attaches files to a test in an execution that belongs
 * to a test plan, as a thin subclass of PlanExecutionREST. The constructor only forwards its
 * injected services to the superclass, and the single handler wraps each uploaded FilePart in a
 * FilePartWrapper before delegating to the inherited internalAddAttachmentToTest. Compared with
 * the execution-only endpoint, the plan id from the path is passed along as an extra argument, and
 * the superclass receives its own, different set and order of services.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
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
import com.landetra.testmanagement.model.service.ParameterPlanValueService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Requests are addressed under a plan, so an upload looks like POST
 * /projects/ABC/plans/5/executions/12/tests/7/attachments, filling projectKey, planId, executionId
 * and id in that order.
 */
@Path("/projects/{projectKey}/plans/{planId}/executions")
public class PlanExecutionRESTExtension extends PlanExecutionREST {

    /**
     * All services are received by injection and handed straight on; the list includes
     * IssueManager, TestStepService, ParameterService and ParameterPlanValueService, which the
     * execution-only subclass does not take, and has to change together with the superclass
     * constructor.
     */
    @Inject
    public PlanExecutionRESTExtension(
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
        TestPlanOperationService testPlanOperationService,
        ProjectTreeService projectTreeService,
        IssueManager issueManager,
        TestStepService testStepService,
        ConverterHelper converterHelper,
        JiraBaseUrls jiraBaseUrls,
        ResultService resultService,
        UserBeanFactory userBeanFactory,
        AttachmentService attachmentService,
        PermissionAccessService permissionAccessService,
        UrlHelper urlHelper,
        ParameterService parameterService,
        ParameterPlanValueService parameterPlanValueService,
        TestExecutionCacheService testExecutionCacheService) {
        // Arguments are passed positionally in the order PlanExecutionREST declares them, which is
        // not the order used by the execution-only subclass, so an argument list cannot be copied
        // from one constructor to the other.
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
            testPlanOperationService,
            projectTreeService,
            issueManager,
            testStepService,
            converterHelper,
            jiraBaseUrls,
            resultService,
            userBeanFactory,
            attachmentService,
            permissionAccessService,
            urlHelper,
            parameterService,
            parameterPlanValueService,
            testExecutionCacheService);
    }

    /**
     * These OpenAPI annotations only feed the generated API docs; the endpoint is listed under
     * both the test-plans and executions tags, while routing and media types come from the JAX-RS
     * annotations below them.
     */
    @Operation(
        summary = "Uploads attachment to a test step.",
        description = "Uploads attachment to an executed test step in a test plan execution.",
        tags = { "test-plans", "executions" }
    )
    @ApiResponses({
        // Success is documented as 200 when no files were attached and 201 when attachments were
        // created; the choice between them is made by the inherited method.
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
        @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
        @Parameter(description = "Test execution id.", required = true) @PathParam("executionId") String executionId,
        @Parameter(description = "Test id.", required = true) @PathParam("id") String id,
        @Parameter(description = "File(s) to be uploaded.", array = @ArraySchema(schema = @Schema(implementation = FilePart.class))) @MultipartFormParam("file") Collection<FilePart> fileParts
    ) {

        // Each FilePart from the form field named file is wrapped one-to-one, in iteration order,
        // into a new list of FilePartWrapper; stream() is called directly, so the handler relies
        // on the framework passing a non-null collection.
        Collection<FilePartWrapper> filePartsWrapped = fileParts.stream().map(FilePartWrapper::new).collect(Collectors.toList());
        // planId is passed between projectKey and executionId, matching the plan-aware overload of
        // the shared method; its Response, status included, is returned unchanged.
        return internalAddAttachmentToTest(projectKey, planId, executionId, id, filePartsWrapped);
    }
}
