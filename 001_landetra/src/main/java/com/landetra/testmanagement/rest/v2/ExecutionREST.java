/*
 * Serves the REST operations on test executions in a Jira project: reading, editing and deleting
 * one execution record, recording a result for the next test or step that has not run, storing
 * image attachments for a test result, computing pass, fail and skip statistics, and listing
 * executions one page at a time. Each endpoint that takes an execution id runs the same checks in
 * the same order: parse the id, check the signed-in user and the EXECUTION role, normalise the
 * project key, check project permission, then load the ResultSummary and its TestPlan and treat
 * deleted ones as absent. Results are read back through ResultOperationService and shaped by
 * ConverterHelper. Every failure is returned as an ErrorMessage with localised text. The fields
 * are set once in the constructor and hold no per-request state.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.VersionJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.SchedulerService;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.ExecuteTestData;
import com.landetra.testmanagement.model.objects.ExecutionResultData;
import com.landetra.testmanagement.model.objects.ExecutionResultSummaryData;
import com.landetra.testmanagement.model.objects.NextNotRunStepResult;
import com.landetra.testmanagement.model.objects.PlanSingleExecutionData;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestIssueExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanTestExecutionData;
import com.landetra.testmanagement.model.objects.TestPlansDTO;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.UserData;
import com.landetra.testmanagement.model.objects.VersionData;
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
import com.landetra.testmanagement.task.ExecutionAssignmentNotificationTask;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract, so requests reach these methods through a concrete subclass; the {projectKey} value
 * that every endpoint reads is not in any method path, so it comes from the path the resource is
 * mounted under. internalAddAttachmentToTest is protected and has no HTTP annotation, so it runs
 * only when a subclass endpoint calls it with the parsed file parts.
 */
public abstract class ExecutionREST {
    /**
     * Created in the constructor rather than injected, and named after ExecutionREST even when a
     * subclass handles the request; start and param open each endpoint, but several endpoints log
     * end only on their success path.
     */
    private final LoggerHelper _loggerHelper;
    /**
     * Turns each error key into the text of the ErrorMessage body; some keys take an argument,
     * such as the plan id or a length limit.
     */
    private final I18nHelper _i18nHelper;
    private final JiraAuthenticationContext _jiraAuthContext;
    /**
     * Resolves projects by key or id for the calling user, and is passed to the role and project
     * permission helpers in RestHelper.
     */
    private final PermissionsService _permissionsService;
    private final TestPlanService _testPlanService;
    /**
     * Turns a stored summary into the result data for each test and step, which the converters and
     * the statistics endpoint read.
     */
    private final ResultOperationService _resultOperationService;
    private final UserManager _userManager;
    private final UserPreferencesManager _userPreferencesManager;
    /**
     * The component and version managers resolve the ids and names sent in update bodies, and read
     * them again to build the response.
     */
    private final ProjectComponentManager _projectComponentManager;
    private final TestPlanOperationService _testPlanOperationService;
    private final VersionManager _versionManager;
    /**
     * Used only to queue the assignment notification job in updateTestExecution, so no mail is
     * sent while the request is being handled.
     */
    private final SchedulerService _schedulerService;
    /**
     * Never called here directly; it is handed to ExecutionAssignmentNotificationTask together
     * with the scheduler.
     */
    private final EmailService _emailService;
    /**
     * Lists the items under a plan; an empty list for a named plan blocks executeTest and
     * executeTestStep with a 400.
     */
    private final ProjectTreeService _projectTreeService;
    /**
     * Builds the plan and issue execution views returned to callers from a summary, its result
     * data and its plan.
     */
    private final ConverterHelper _converterHelper;
    /**
     * Base URLs used when building the short component, version and user beans, so their self
     * links point at this Jira instance.
     */
    private final JiraBaseUrls _jiraBaseUrls;
    /**
     * Checks whether a project is activated for these features and whether a user holds a given
     * access right in it; used through the permission helper and directly by getAllTestExecution.
     */
    private final PermissionAccessService _permissionAccessService;
    /**
     * Loads, edits and deletes result summaries and writes test and step results; every lookup by
     * execution id goes through getSummary(project, id).
     */
    private final ResultService _resultService;
    private final AttachmentService _attachmentService;
    private final UserBeanFactory _userBeanFactory;
    private final UrlHelper _urlHelper;
    /**
     * Supplies the page size for each user and project, which getAllTestExecution uses for both
     * the offset and the page count.
     */
    private final TestExecutionCacheService testExecutionCacheService;

    /**
     * Every collaborator is injected; the assignments below only copy references, so their order
     * has no effect, and the logger is the one field not taken from the injector.
     */
    @Inject
    protected ExecutionREST(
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
        this._jiraAuthContext = jiraAuthContext;
        this._permissionsService = permissionsService;
        this._i18nHelper = i18nHelper;
        this._testPlanService = testPlanService;
        this._resultOperationService = resultOperationService;
        this._userManager = userManager;
        this._userPreferencesManager = userPreferencesManager;
        this._projectComponentManager = projectComponentManager;
        this._versionManager = versionManager;
        this._schedulerService = schedulerService;
        this._emailService = emailService;
        this._projectTreeService = projectTreeService;
        this._converterHelper = converterHelper;
        this._jiraBaseUrls = jiraBaseUrls;
        this._permissionAccessService = permissionAccessService;
        this._testPlanOperationService = testPlanOperationService;
        this._resultService = resultService;
        this._attachmentService = attachmentService;
        this._userBeanFactory = userBeanFactory;
        this._urlHelper = urlHelper;
        this.testExecutionCacheService = testExecutionCacheService;

        this._loggerHelper = new LoggerHelper(ExecutionREST.class);
    }

    /**
     * Removes one execution from a project. Unlike the other endpoints that take an id, it does
     * not load the test plan, so an execution whose plan was deleted can still be removed. An
     * execution already flagged as deleted counts as missing, so repeating the call on the same id
     * returns 404 instead of 204.
     */
    @Operation(
            summary = "Deletes test execution.",
            description = "Deletes an existing test execution in a project by id.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "204",
                    description = "Request has succeeded and resource has been updated as a result."
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Server could not understand the request due to invalid syntax."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @DELETE
    @Path("/{executionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTestExecution(@Parameter(description = "Project Key.", required = true) @PathParam("projectKey")
                                                String projectKey,
                                        @Parameter(description = "Test execution id.", required = true) @PathParam("executionId")
                                                String executionId) {

        _loggerHelper.start("deleteTestExecution");
        _loggerHelper.param(projectKey, executionId);
        long aoId;
        try {
            // Parsing happens before any authentication check, so a non-numeric id such as "abc"
            // gets 400 whoever calls; the message reused is the one for a summary that cannot be
            // found.
            aoId = Long.parseLong(executionId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        // validateJiraConfigWithRole receives the authentication outcome and returns null only
        // when the user may act with the EXECUTION role; any other value is already a complete
        // error response and is returned unchanged.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        // A null key becomes an empty string before trimming, and upper-casing lets a path segment
        // like " prj " match the key "PRJ".
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // The permission helper is the only check on prj before it is used; a non-null result ends
        // the request.
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        // The lookup is scoped to prj, so an id that belongs to another project's execution is not
        // found here and gets 404.
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            // Only reached for a live summary; success returns 204 with no body.
            _resultService.deleteSummary(resultSummary);
            _loggerHelper.end("deleteTestExecution");
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Applies a partial update to one execution: a field left null in the body keeps its stored
     * value, and a field that is present replaces it. Assignee, test project, components and fix
     * versions are resolved against Jira and rejected with 400, 404 or 409 when they cannot be
     * found or belong to another project. After editSummary stores everything, the same body
     * object is filled with expanded values and returned, and the assignee may be sent a
     * notification through a scheduled job.
     */
    @Operation(
            summary = "Updates test execution.",
            description = "Updates an existing test execution in a project.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = {
                            @Content(schema = @Schema(implementation = TestIssueExecutionData.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Server could not understand the request due to invalid syntax."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "Conflict with the processed resource."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @PUT
    @Path("/{executionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestExecution(@Parameter(description = "Project key.", required = true) @PathParam("projectKey")
                                                String projectKey,
                                        @Parameter(description = "Execution id.", required = true) @PathParam("executionId")
                                                String executionId,
                                        @Parameter(
                                                description = "Test execution details.",
                                                required = true,
                                                schema = @Schema(implementation = TestIssueExecutionData.class)
                                        ) TestIssueExecutionData testIssueExecutionData) {

        _loggerHelper.start("updateTestExecution");
        _loggerHelper.param(projectKey, executionId, testIssueExecutionData);
        long aoId;
        try {
            aoId = Long.parseLong(executionId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        // Edits need the same EXECUTION role as reads; getAllTestExecution is the one endpoint
        // here that checks PLAN_READ instead.
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }

        // Runs with isCreate false, so a missing name passes here and only a name or description
        // over its length limit is rejected.
        Response validateInput = validateExecutionInputData(testIssueExecutionData, false);
        if (validateInput != null) {
            return validateInput;
        }

        // The body is validated before this load, so an over-long name gets 400 even for an id
        // that does not exist.
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            // The plan is found by the id stored on the summary, within the same project; a
            // missing or deleted plan ends in the 404 at the bottom, whose message carries that
            // plan id.
            TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
            if (plan != null && !plan.getDeleted()) {
                // A null name keeps the stored one, but a name sent as an empty string is an
                // explicit blank and is refused with 400.
                if (testIssueExecutionData.name == null) {
                    testIssueExecutionData.name = resultSummary.getName();
                } else {
                    if (StringUtils.isEmpty(testIssueExecutionData.name)) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.updated_name_empty"))).build();
                    }
                }
                // Only null keeps the stored description; an empty string is accepted and replaces
                // it.
                if (testIssueExecutionData.description == null) {
                    testIssueExecutionData.description = resultSummary.getDescription();
                }
                // Resolution order: a key in the body wins, then a user name. A body assignee with
                // neither stores an empty key and leaves assignee null, so no notification goes
                // out and the response has no assignee. When the body has no assignee at all, the
                // stored key is kept and looked up only to build the response and decide on
                // notification.
                ApplicationUser assignee = null;
                if (testIssueExecutionData.assignee != null) {
                    if (testIssueExecutionData.assignee.getKey() != null) {
                        assignee = _userManager.getUserByKey(testIssueExecutionData.assignee.getKey());
                        if (null == assignee) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                        }
                        // Writing back the resolved key makes the stored value the user's key even
                        // when the caller named the user by user name.
                        testIssueExecutionData.assignee.setKey(assignee.getKey());
                    } else if (testIssueExecutionData.assignee.getName() != null) {
                        assignee = _userManager.getUserByName(testIssueExecutionData.assignee.getName());
                        if (null == assignee) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                        }
                        testIssueExecutionData.assignee.setKey(assignee.getKey());
                    } else {
                        testIssueExecutionData.assignee.setKey("");
                    }
                } else {
                    testIssueExecutionData.assignee = new UserData();
                    testIssueExecutionData.assignee.setKey(resultSummary.getAssignee());
                    assignee = _userManager.getUserByKey(resultSummary.getAssignee());
                }
                // Stored ids are loaded only when the body omits the list; they are kept as a
                // comma-separated string, so "10001,10002" becomes [10001, 10002]. A list present
                // in the body, even an empty one, starts from an empty list and so replaces the
                // stored ids.
                List<Long> components = new ArrayList<>();
                if (testIssueExecutionData.components == null && StringUtils.isNotBlank(resultSummary.getTestComponents()))
                    components = Arrays.stream((resultSummary.getTestComponents()).split(",")).map(Long::parseLong).collect(Collectors.toList());
                List<Long> fixVersions = new ArrayList<>();
                // Same rule as for components: the stored comma-separated version ids are reused
                // only when the body has no fixVersions list.
                if (testIssueExecutionData.fixVersions == null && StringUtils.isNotBlank(resultSummary.getTestFixVersions())) {
                    fixVersions = Arrays.stream((resultSummary.getTestFixVersions()).split(",")).map(Long::parseLong).collect(Collectors.toList());
                }
                // The project the tests belong to can differ from the path project; it is taken
                // from the body by id first, then by key, each with its own permission check. A
                // project object with neither id nor key means no project, which is allowed only
                // when the body carries no components or versions.
                Project testPrj;
                if (testIssueExecutionData.project != null) {
                    if (StringUtils.isNotBlank(testIssueExecutionData.project.getId())) {
                        testPrj = _permissionsService.getProjectByID(checkUser.appUser, testIssueExecutionData.project.getId());
                        projectPermission = RestHelper.checkProjectPermission(checkUser, testPrj, _permissionsService, _permissionAccessService, _i18nHelper);
                        if (projectPermission != null) {
                            return projectPermission;
                        }
                    } else if (StringUtils.isNotBlank(testIssueExecutionData.project.getKey())) {
                        testPrj = _permissionsService.getProjectByKey(checkUser.appUser, testIssueExecutionData.project.getKey());
                        projectPermission = RestHelper.checkProjectPermission(checkUser, testPrj, _permissionsService, _permissionAccessService, _i18nHelper);
                        if (projectPermission != null) {
                            return projectPermission;
                        }
                    } else {
                        testPrj = null;
                        if ((testIssueExecutionData.components != null && !testIssueExecutionData.components.isEmpty()) || (testIssueExecutionData.fixVersions != null && !testIssueExecutionData.fixVersions.isEmpty())) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.empty_project_cannot_have_components_or_versions"))).build();
                        }
                    }
                } else {
                    // With no project in the body, the stored project id is reused, converted to a
                    // string for getProjectByID, and the caller must still pass the permission
                    // check for it.
                    testPrj = _permissionsService.getProjectByID(checkUser.appUser, String.valueOf(resultSummary.getProjectId()));
                    projectPermission = RestHelper.checkProjectPermission(checkUser, testPrj, _permissionsService, _permissionAccessService, _i18nHelper);
                    if (projectPermission != null) {
                        return projectPermission;
                    }
                }
                // Covers any path that ends without a project; only the lists sent in the body are
                // examined, since components and versions need a project to be checked against.
                if (testPrj == null) {
                    if ((testIssueExecutionData.components != null && !testIssueExecutionData.components.isEmpty()) || (testIssueExecutionData.fixVersions != null && !testIssueExecutionData.fixVersions.isEmpty())) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.empty_project_cannot_have_components_or_versions"))).build();
                    }
                }
                // A component with an id must exist (404) and belong to the test project (409).
                // Without an id it is looked up by name inside the test project (404 when absent),
                // and with neither field it gets 400; a non-numeric id such as "x12" also gets 400
                // through the NumberFormatException. A component listed twice is added twice.
                // Example: id "10200" that exists in another project returns 409.
                if (testIssueExecutionData.components != null) {
                    for (ComponentJsonBean componentJsonBean : testIssueExecutionData.components) {
                        try {
                            if (StringUtils.isNotBlank(componentJsonBean.getId())) {
                                ProjectComponent projectComponent = _projectComponentManager.getProjectComponent(Long.valueOf(componentJsonBean.getId()));
                                if (projectComponent == null) {
                                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                                }
                                if (!testPrj.getId().equals(projectComponent.getProjectId())) {
                                    return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                                }
                                components.add(Long.valueOf(componentJsonBean.getId()));
                            } else if (StringUtils.isNotBlank(componentJsonBean.getName())) {
                                ProjectComponent projectComponent = _projectComponentManager.findByComponentName(testPrj.getId(), componentJsonBean.getName());
                                if (projectComponent == null) {
                                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                                }
                                components.add(projectComponent.getId());
                            } else {
                                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                            }
                        } catch (NumberFormatException nfe) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                    }
                }
                // Fix versions follow the same rules as components, and a version given by name is
                // looked up inside the test project through getVersion(projectId, name).
                if (testIssueExecutionData.fixVersions != null) {
                    for (VersionData versionData : testIssueExecutionData.fixVersions) {
                        try {
                            if (StringUtils.isNotBlank(versionData.id)) {
                                Version version = _versionManager.getVersion(Long.valueOf(versionData.id));
                                if (version == null) {
                                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                                }
                                if (!testPrj.getId().equals(version.getProjectId())) {
                                    return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                                }
                                fixVersions.add(Long.valueOf(versionData.id));
                            } else if (StringUtils.isNotBlank(versionData.name)) {
                                Version version = _versionManager.getVersion(testPrj.getId(), versionData.name);
                                if (version == null) {
                                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                                }
                                fixVersions.add(version.getId());
                            } else {
                                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                            }
                        } catch (NumberFormatException nfe) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                    }
                }
                // Everything is stored in one call after all lookups have passed, so an invalid
                // component or version leaves the execution unchanged. The assignee key here is
                // the resolved key, an empty string or the stored key, and testPrj may be null.
                _resultService.editSummary(resultSummary, testIssueExecutionData.name, testIssueExecutionData.description, testIssueExecutionData.assignee.getKey(), testPrj, components, fixVersions);
                // Only a named plan gets its plan view attached; for an unnamed plan the plan
                // field keeps whatever the body carried.
                if (!StringUtils.isEmpty(plan.getName()))
                    testIssueExecutionData.plan = _testPlanOperationService.getTestPlan(plan, prj, checkUser.appUser);
                // The response lists are rebuilt from the final id lists, reading each component
                // and version again from Jira, so the caller sees names and links as stored rather
                // than as sent.
                List<ComponentJsonBean> expandComponentJsonBeans = new ArrayList<>();
                for (Long componentId : components) {
                    expandComponentJsonBeans.add(ComponentJsonBean
                            .shortBean(_projectComponentManager.getProjectComponent(componentId), _jiraBaseUrls));
                }
                // The id is copied from the stored summary rather than taken from the body.
                testIssueExecutionData.id = resultSummary.getID();
                testIssueExecutionData.components = expandComponentJsonBeans;
                testIssueExecutionData.fixVersions = new ArrayList<>();
                for (Long versionId : fixVersions) {
                    VersionJsonBean versionJsonBean = VersionJsonBean.shortBean(_versionManager.getVersion(versionId), _jiraBaseUrls);
                    VersionData versionData = new VersionData();
                    versionData.id = String.valueOf(versionId);
                    versionData.name = versionJsonBean.getName();
                    versionData.description = versionJsonBean.getDescription();
                    versionData.self = versionJsonBean.getSelf();
                    versionData.released = versionJsonBean.isReleased();
                    versionData.archived = versionJsonBean.isArchived();
                    if (versionJsonBean.getReleaseDate() != null) {
                        // A new SimpleDateFormat is made for each version; it writes date, 'T',
                        // time and a zone offset such as "Z" or "+02", and a version with no
                        // release date gets an empty string instead of null.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
                        versionData.releaseDate = fmt.format(versionJsonBean.getReleaseDate());
                    } else {
                        versionData.releaseDate = "";
                    }
                    testIssueExecutionData.fixVersions.add(versionData);
                }
                if (assignee != null) {
                    // The notification is sent to an active assignee when someone else made the
                    // change, or when their "notify own changes" preference is on. It is queued
                    // as a scheduled job rather than mailed in this request.
                    boolean sendNotif = !assignee.getKey().equals(checkUser.appUser.getKey())
                            || _userPreferencesManager.getExtendedPreferences(assignee).getBoolean("user.notify.own.changes");
                    // An inactive assignee gets no notification but is still returned as the
                    // assignee.
                    if (assignee.isActive() && sendNotif) {
                        ExecutionAssignmentNotificationTask.startJob(_schedulerService, _emailService, assignee, resultSummary, testIssueExecutionData.name, false);
                    }
                    // The response assignee becomes full user data built from the resolved user,
                    // whatever the caller sent.
                    testIssueExecutionData.assignee = RestHelper.createUserData(assignee, _jiraBaseUrls);
                } else {
                    // When no user resolved, including a stored key that no longer maps to a user,
                    // the response carries no assignee.
                    testIssueExecutionData.assignee = null;
                }
                // The status comes from the stored numeric state, not from the body; a state
                // outside 0 to 4 leaves whatever status the body held.
                setExecutionState(testIssueExecutionData, resultSummary.getState());
                _loggerHelper.end("updateTestExecution");
                return Response.ok(testIssueExecutionData).build();
            } else {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.invalid_plan_id"
                                                , resultSummary.getPlanId()))).build();
            }
        } else {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText(
                                            "com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Returns one execution in one of two shapes: a plan execution view when its plan has a name,
     * or an issue execution view when the plan name is empty. A deleted or missing plan gives 400
     * here, where the other endpoints answer that case with 404.
     */
    @Operation(
            summary = "Gets test execution details.",
            description = "Gets test execution details by id in project.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = {
                            @Content(schema = @Schema(implementation = TestIssueExecutionData.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @GET
    @Path("/{executionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestExecution(@Parameter(description = "Project key.", required = true) @PathParam("projectKey")
                                             String projectKey,
                                     @Parameter(description = "Test execution id.", required = true) @PathParam("executionId")
                                             String executionId) {

        _loggerHelper.start("getTestExecution");
        _loggerHelper.param(projectKey, executionId);
        long aoId;
        try {
            aoId = Long.parseLong(executionId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        // Deleted summaries and summaries in other projects both produce 404; a live summary whose
        // plan is gone produces the 400 below.
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
            Response response = null;
            if (plan != null && !plan.getDeleted()) {
                // The results for each test and step are loaded once and fed to whichever
                // converter is chosen.
                ResultDataSummary resultDataSummary = _resultOperationService.getExecution(prj, resultSummary);
                if (!StringUtils.isEmpty(plan.getName())) {
                    response = Response.ok(_converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, plan, prj, checkUser.appUser, false)).build();
                } else {
                    response = Response.ok(_converterHelper.getIssueExecutionData(resultSummary, resultDataSummary, prj, checkUser.appUser, plan)).build();
                }
                _loggerHelper.end("getTestExecution");
                return response;
            } else {
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                        .build();
            }
        } else {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText(
                                            "com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Records a test-level result on the execution's next position that has not run, then returns
     * that test as it looks after the write. The status must be TEST_FAILED, TEST_FAILED_CONTINUE
     * or TEST_PASSED, and both failure statuses need a non-blank testResult. When nothing is left
     * to run, the call returns 400 with the already-executed message.
     */
    @Operation(
            summary = "Executes a test by test id.",
            description = "Executes a test execution by id in a project.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = {
                            @Content(schema = @Schema(implementation = TestPlanTestExecutionData.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Server could not understand the request due to invalid syntax."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "Conflict with the processed resource."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @POST
    @Path("/{executionId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTest(@Parameter(description = "Project key.", required = true) @PathParam("projectKey")
                                        String projectKey,
                                @Parameter(description = "Test execution id.", required = true) @PathParam("executionId")
                                        String id,
                                @Parameter(
                                        description = "Execution test details.",
                                        required = true,
                                        schema = @Schema(implementation = ExecuteTestData.class)
                                ) ExecuteTestData executeTestData) {

        _loggerHelper.start("executeTest");
        _loggerHelper.param(projectKey, id, executeTestData);
        long aoId;
        try {
            aoId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        // The summary identifies the run; the plan behind it decides which tests and steps exist
        // and which one runs next.
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
            boolean isDummyPlan = false;
            if (plan != null && !plan.getDeleted()) {
                // A plan whose name and lower-case name are both empty is treated as the
                // placeholder plan behind single-issue executions, and it skips the tree check
                // below.
                if (StringUtils.isEmpty(plan.getName()) && StringUtils.isEmpty(plan.getNameLC())
                ) {
                    isDummyPlan = true;
                }
                // A named plan must have at least one item under it in the project tree; otherwise
                // the 400 message names the project key.
                if (!isDummyPlan && _projectTreeService.getAllItems(prj, new TypeParam(ProjectTreeService.TYPE.PLAN, plan)).isEmpty()) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_tree_does_not_have_test_cases", prj.getKey()))).build();
                }
                // Checked first so that the equals calls below never run on a null status.
                if (executeTestData.status == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.status_not_null"))).build();
                }
                // Example: STEP_PASSED sent to this test endpoint fails this check and returns
                // 400.
                if (!(executeTestData.status.equals(EnumConstants.TestRunnerState.TEST_FAILED) || executeTestData.status.equals(EnumConstants.TestRunnerState.TEST_FAILED_CONTINUE) || executeTestData.status.equals(EnumConstants.TestRunnerState.TEST_PASSED))) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_execution_invalid_statuses"))).build();
                }
                // A passed test needs no result text, but a failed one such as TEST_FAILED with
                // testResult "  " is refused, because blank text counts as missing.
                if ((executeTestData.status.equals(EnumConstants.TestRunnerState.TEST_FAILED) || executeTestData.status.equals(EnumConstants.TestRunnerState.TEST_FAILED_CONTINUE)) && (StringUtils.isBlank(executeTestData.testResult))) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_result_not_null"))).build();
                }
                // Goes on only when there is a next not-run position that has a step; the position
                // is then fetched again, and that object drives both the write and the search in
                // the refreshed view.
                if (!(_resultService.getNextNotRunStep(prj, plan, resultSummary) == null || _resultService.getNextNotRunStep(prj, plan, resultSummary).step == null)) {
                    NextNotRunStepResult nextNotRunStepResult = _resultService.getNextNotRunStep(prj, plan, resultSummary);
                    // ResultArg is built from the test, not the step, which makes this a
                    // test-level result.
                    _resultService.setStepResult(prj, plan, resultSummary, new ResultArg(nextNotRunStepResult.test), executeTestData.status, executeTestData.testResult, checkUser.appUser);
                    // The execution is read back after the write so the returned data shows the
                    // new status.
                    ResultDataSummary resultDataSummary = _resultOperationService.getExecution(prj, resultSummary);
                    TestPlanExecutionData testPlanExecutionData = _converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, plan, prj, checkUser.appUser, false);
                    // If the written test is not among the tests of the refreshed plan view, the
                    // request ends with 400 rather than an empty 200.
                    TestPlanTestExecutionData testPlanTestExecutionData = testPlanExecutionData.tests.stream().filter(t -> t.id == nextNotRunStepResult.test.getID()).findFirst().orElse(null);
                    if (null == testPlanTestExecutionData) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.tests_already_executed"))).build();
                    }
                    _loggerHelper.end("executeTest");
                    return Response.ok(testPlanTestExecutionData).build();
                } else {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.tests_already_executed"))).build();
                }
            } else {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.invalid_plan_id"
                                                , resultSummary.getPlanId()))).build();
            }
        } else {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Records a step-level result on the next step that has not run, and returns that step as
     * stored afterwards. Accepted statuses are STEP_FAILED, STEP_FAILED_CONTINUE_STEP,
     * STEP_FAILED_CONTINUE_TEST and STEP_PASSED, and the three failure statuses need a non-blank
     * testResult. The checks before the write match those of executeTest except for how the
     * placeholder plan is recognised.
     */
    @Operation(
            summary = "Execute test steps.",
            description = "Executes a test step in a test execution.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded and a new resource has been created as a result.",
                    content = {
                            @Content(schema = @Schema(implementation = TestStepData.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Server could not understand the request due to invalid syntax."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "Conflict with the processed resource."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @POST
    @Path("/{executionId}/tests/steps")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTestStep(@Parameter(description = "Project key.", required = true) @PathParam("projectKey")
                                            String projectKey,
                                    @Parameter(description = "Test execution id.", required = true) @PathParam("executionId")
                                            String executionId,
                                    @Parameter(
                                            description = "Test step execution details.",
                                            required = true,
                                            schema = @Schema(implementation = ExecuteTestData.class)
                                    ) ExecuteTestData executeTestData) {

        _loggerHelper.start("executeTestStep");
        _loggerHelper.param(projectKey, executionId, executeTestData);
        long aoId;
        try {
            aoId = Long.parseLong(executionId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
            if (plan != null && !plan.getDeleted()) {
                // Here the placeholder plan is recognised only by a blank name, so only a plan
                // whose name is not blank must have tree items; a name of only spaces counts as
                // blank.
                if (!(StringUtils.isBlank(plan.getName())) && _projectTreeService.getAllItems(prj, new TypeParam(ProjectTreeService.TYPE.PLAN, plan)).isEmpty()) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_tree_does_not_have_test_cases", prj.getKey()))).build();
                }
                // Status is checked before the blank-result rule so that a missing status gets its
                // own message.
                if (executeTestData.status == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.status_not_null"))).build();
                }
                if (!(executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED) ||
                        executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED_CONTINUE_STEP) ||
                        executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED_CONTINUE_TEST) ||
                        executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_PASSED))) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_step_execution_invalid_statuses"))).build();
                }
                if ((executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED) ||
                        executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED_CONTINUE_STEP) ||
                        executeTestData.status.equals(EnumConstants.TestRunnerState.STEP_FAILED_CONTINUE_TEST)) && (StringUtils.isBlank(executeTestData.testResult))) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_result_not_null"))).build();
                }
                // As in executeTest, a missing next position, or one without a step, is answered
                // with the already-executed message.
                if (!(_resultService.getNextNotRunStep(prj, plan, resultSummary) == null || _resultService.getNextNotRunStep(prj, plan, resultSummary).step == null)) {
                    NextNotRunStepResult nextNotRunStepResult = _resultService.getNextNotRunStep(prj, plan, resultSummary);
                    // Unlike executeTest, ResultArg wraps the step, so the status is recorded
                    // against that single step.
                    _resultService.setStepResult(prj, plan, resultSummary, new ResultArg(nextNotRunStepResult.step), executeTestData.status, executeTestData.testResult, checkUser.appUser);
                    ResultDataSummary resultDataSummary = _resultOperationService.getExecution(prj, resultSummary);
                    TestPlanExecutionData testPlanExecutionData = _converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, plan, prj, checkUser.appUser, false);
                    TestStepData testStepData = null;
                    // break leaves only the inner loop, so the scan goes on through later tests,
                    // and a later step with the same id would replace the earlier match.
                    for (TestPlanTestExecutionData test : testPlanExecutionData.tests) {
                        for (TestStepData step : test.steps) {
                            // The step id is compared as an int with the stored step id.
                            if (step.id.intValue() == nextNotRunStepResult.step.getID()) {
                                testStepData = step;
                                break;
                            }
                        }
                    }
                    if (null == testStepData) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.tests_already_executed"))).build();
                    }
                    _loggerHelper.end("executeTestStep");
                    return Response.ok(testStepData).build();
                } else {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.tests_already_executed"))).build();
                }
            } else {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.invalid_plan_id"
                                                , resultSummary.getPlanId()))).build();
            }
        } else {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Stores image files uploaded for one test in one execution and returns them as Jira
     * attachment beans. After the usual checks it confirms that the test id belongs to the
     * execution, then handles each file in turn: read it into memory, check its size and content
     * type, write it to disk under a random name, and record an Attachment row. Because files are
     * handled one by one, when a later file is too large or not an image, the files before it are
     * already written and recorded although the response is an error. The end of the call is
     * logged in the finally block on every path.
     */
    protected Response internalAddAttachmentToTest(String projectKey, String executionId, String id, final Collection<FilePartWrapper> fileParts) {
        _loggerHelper.start("addAttachmentToTest");
        _loggerHelper.param(projectKey, executionId, id, fileParts);
        try {
            long aoId;
            try {
                // Both ids are parsed before authentication, and a bad execution id and a bad test
                // id get different messages.
                aoId = Long.parseLong(executionId);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
            }
            long testId;
            try {
                testId = Long.parseLong(id);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_step_cannot_be_found"))).build();
            }
            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
            if (validationResponse != null) {
                return validationResponse;
            }
            projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
            Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
            Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
            if (projectPermission != null) {
                return projectPermission;
            }
            ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
            if (resultSummary != null && !resultSummary.getDeleted()) {
                TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
                if (plan != null && !plan.getDeleted()) {
                    // The test must exist within this execution and plan; a test id from another
                    // execution gets 404.
                    if (_resultService.getTest(prj, plan, resultSummary, testId) == null) {
                        return Response.status(Response.Status.NOT_FOUND)
                                .entity(
                                        new ErrorMessage(
                                                _i18nHelper.getText(
                                                        "com.landetra.testmanagement.rest.error.test_execution_cannot_be_found")
                                        )
                                ).build();
                    }
                    List<AttachmentJsonBean> attachments = new ArrayList<>();
                    // The directory comes from the project key, the key "executionId.testId" and
                    // the TEST_RESULT type; the same key is later stored on the Attachment row.
                    File directory = new File(AttachmentUtil.getFilePath(projectKey, executionId + "." + id, AttachmentType.TEST_RESULT));
                    // mkdirs also returns false when the folder already exists, which is the
                    // normal case after the first upload, so it is only logged.
                    if (!directory.mkdirs()) {
                        _loggerHelper.debug("Folder already present.");
                    }
                    for (FilePartWrapper filePart : fileParts) {
                        // The stored file name is a random UUID plus the extension of the uploaded
                        // name, so two uploads named "shot.png" land in separate files; the
                        // original name is kept only in the attachment record.
                        String uuidString = UUID.randomUUID().toString();
                        String filename = uuidString + AttachmentUtil.getFileExtension(filePart.getName());
                        File uploadFile = new File(directory, filename);
                        // Passing null as the expected size skips the length check in writeFile,
                        // so the whole part is read into memory before any limit is applied.
                        ByteArrayOutputStream output = writeFile(filePart.getInputStream(), new ByteArrayOutputStream(), null);
                        // The limit is Jira's multipart size property, read again for each file; a
                        // value that is not a number throws NumberFormatException, which ends in
                        // the generic 500 handler below.
                        long systemMaxFileSize = Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));
                        String maxFileSizeMb = FileSize.format(systemMaxFileSize);
                        // The check uses the buffered byte count, and a file over the limit gets
                        // 406 with the limit written in readable units by FileSize.format.
                        if (output.size() > systemMaxFileSize) {
                            _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with size " + uploadFile.length());
                            return Response.status(Response.Status.NOT_ACCEPTABLE)
                                    .entity(
                                            new ErrorMessage(
                                                    _i18nHelper.getText(
                                                            "com.landetra.testmanagement.rest.error.file.size.limit", maxFileSizeMb)))
                                    .build();
                        }
                        // The content type only has to contain "image", so "image/png" passes and
                        // "application/pdf" gets 406; a part with no content type throws
                        // NullPointerException and gets the file-not-provided 400.
                        if (!filePart.getContentType().contains("image")) {
                            _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with file type " + filePart.getContentType());
                            return Response.status(Response.Status.NOT_ACCEPTABLE)
                                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder.invalid_file", maxFileSizeMb)))
                                    .build();
                        }
                        // The buffered bytes are written only after both checks pass, and
                        // try-with-resources closes the stream even when the write throws.
                        try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                            output.writeTo(fos);
                            fos.flush();
                        }
                        // The record keeps the original name, the generated file name, the byte
                        // count, the content type and the uploading user, under the same
                        // "executionId.testId" key as the directory.
                        Attachment attachment = _attachmentService.add(projectKey, executionId + "." + id, AttachmentType.TEST_RESULT, filePart.getName(), filename, output.size(), filePart.getContentType(), checkUser.appUser);
                        attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser.appUser, _userBeanFactory, _userManager, _urlHelper, prj));
                        _loggerHelper.debug("Uploaded file `" + filename + "` with size " + uploadFile.length() + " exist in `" + uploadFile.getAbsolutePath() + "`.");
                    }
                    // 201 when at least one file was stored; an empty collection of parts yields
                    // 200 with an empty list.
                    if (attachments.size() > 0) {
                        return Response.status(Response.Status.CREATED).entity(attachments).build();
                    }
                    return Response.status(Response.Status.OK).entity(attachments).build();
                }
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.invalid_plan_id"
                                                , resultSummary.getPlanId()))).build();
            } else {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                        .build();
            }
        } catch (NullPointerException ex) {
            // Any NullPointerException in the block, such as a null fileParts collection reaching
            // the loop, is reported as a missing file with 400.
            _loggerHelper.debug("Add attachment Error File not provided");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.null"))).build();
        } catch (Exception ex) {
            // Other failures, including the IOException from writeFile, return 500 with the
            // exception message as the error text.
            _loggerHelper.debug("Add attachment Error" + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage())).build();
        } finally {
            _loggerHelper.end("addAttachmentToTest");
        }
    }

    /**
     * Returns the plan execution view together with counts and percentages of failed, passed and
     * skipped tests and steps, and only for an execution that has finished. An execution that is
     * still running, or has not run, is refused with 400.
     */
    @Operation(
            summary = "Gets test execution statistics.",
            description = "Gets test execution statistics in a project.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = {
                            @Content(schema = @Schema(implementation = ExecutionResultData.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Server could not understand the request due to invalid syntax."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "License is invalid or expired; or Jira version is incompatible."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Requested resource does not exist."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @GET
    @Path("/{executionId}/result")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestExecutionResult(@Parameter(description = "Project key.", required = true) @PathParam("projectKey")
                                                   String projectKey,
                                           @Parameter(description = "Test execution id.", required = true) @PathParam("executionId")
                                                   String executionId
    ) {

        _loggerHelper.start("getTestExecutionResult");
        _loggerHelper.param(projectKey, executionId);

        long aoId;
        try {
            aoId = Long.parseLong(executionId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
        }
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        ResultSummary resultSummary = _resultService.getSummary(prj, aoId);
        if (resultSummary != null && !resultSummary.getDeleted()) {
            TestPlan plan = _testPlanService.getTestPlan(prj, resultSummary.getPlanId());
            if (plan != null && !plan.getDeleted()) {
                ResultDataSummary resultDataSummary = _resultOperationService.getExecution(prj, resultSummary);
                // The state comes from the flags of the loaded results, not from the stored state
                // number; getCorrespondingSummaryStateEnum sets which flag wins when several are
                // set.
                EnumConstants.SummaryState summaryState = getCorrespondingSummaryStateEnum(resultDataSummary);
                if (summaryState.equals(EnumConstants.SummaryState.RUNNING)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.execution_is_still_running"))).build();
                }
                // An execution that has not run has nothing to summarise, so it is refused with a
                // message different from the running case.
                if (summaryState.equals(EnumConstants.SummaryState.NOT_RUN) || summaryState.equals(EnumConstants.SummaryState.CREATING)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.execution_is_not_passed_or_failed"))).build();
                }
                // The plan view is used whether or not the plan has a name, whereas
                // getTestExecution switches to the issue view for unnamed plans.
                ExecutionResultData executionResultData = new ExecutionResultData();
                executionResultData.execution = _converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, plan, prj, checkUser.appUser, false);
                executionResultData.summary = ExecutionResultSummaryData.createSummaryData();
                // Each test adds to one test bucket and each of its steps to one step bucket;
                // statuses other than FAILED, PASSED and SKIPPED match no case and are counted
                // nowhere.
                for (TestPlanTestExecutionData test : executionResultData.execution.tests) {
                    switch (test.status) {
                        case FAILED:
                            executionResultData.summary.tests.failed.total = executionResultData.summary.tests.failed.total + 1;
                            break;
                        case PASSED:
                            executionResultData.summary.tests.passed.total = executionResultData.summary.tests.passed.total + 1;
                            break;
                        case SKIPPED:
                            executionResultData.summary.tests.skipped.total = executionResultData.summary.tests.skipped.total + 1;
                            break;
                    }
                    for (TestStepData testStepData : test.steps) {
                        switch (testStepData.status) {
                            case FAILED:
                                executionResultData.summary.steps.failed.total = executionResultData.summary.steps.failed.total + 1;
                                break;
                            case PASSED:
                                executionResultData.summary.steps.passed.total = executionResultData.summary.steps.passed.total + 1;
                                break;
                            case SKIPPED:
                                executionResultData.summary.steps.skipped.total = executionResultData.summary.steps.skipped.total + 1;
                                break;
                        }
                    }
                }
                // Totals are the sums of the three buckets, not the list sizes, so uncounted
                // statuses do not lower the percentages.
                executionResultData.summary.tests.total = executionResultData.summary.tests.failed.total + executionResultData.summary.tests.passed.total + executionResultData.summary.tests.skipped.total;
                executionResultData.summary.steps.total = executionResultData.summary.steps.failed.total + executionResultData.summary.steps.passed.total + executionResultData.summary.steps.skipped.total;
                // Percentages use float division times 100: with 2 passed tests and 1 failed,
                // passed is about 66.67 and failed about 33.33. When a total is 0, 0f / 0f gives
                // NaN for each of its three percentages.
                executionResultData.summary.steps.failed.percentage = ((float) executionResultData.summary.steps.failed.total / (float) executionResultData.summary.steps.total) * 100;
                executionResultData.summary.steps.passed.percentage = ((float) executionResultData.summary.steps.passed.total / (float) executionResultData.summary.steps.total) * 100;
                executionResultData.summary.steps.skipped.percentage = ((float) executionResultData.summary.steps.skipped.total / (float) executionResultData.summary.steps.total) * 100;
                executionResultData.summary.tests.failed.percentage = ((float) executionResultData.summary.tests.failed.total / (float) executionResultData.summary.tests.total) * 100;
                executionResultData.summary.tests.passed.percentage = ((float) executionResultData.summary.tests.passed.total / (float) executionResultData.summary.tests.total) * 100;
                executionResultData.summary.tests.skipped.percentage = ((float) executionResultData.summary.tests.skipped.total / (float) executionResultData.summary.tests.total) * 100;
                _loggerHelper.end("getTestExecutionResult");
                return Response.ok(executionResultData).build();
            } else {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.invalid_plan_id"
                                                , resultSummary.getPlanId()))).build();
            }
        } else {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found")))
                    .build();
        }
    }

    /**
     * Lists executions one page at a time, either of test plans (deleted ones included) or of
     * single issues run under the project's placeholder plan, as chosen by isPlan. It runs its own
     * checks: the project must be activated for these features (400) and the user needs PLAN_READ
     * access (401). The EXECUTION role check used by the other endpoints is not made, and the
     * project key goes to the lookup as given, without trimming or upper-casing. Any exception
     * becomes a logged 500 with a generic message, and the end of the call is always logged.
     */
    @Operation(
            summary = "Retrieve Test Plan Executions",
            description = "Fetches execution data for all test plans and related issues within a given project. Supports pagination.",
            tags = {"executions"}
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Successfully retrieved test plan executions.",
                    content = {
                            @Content(array = @ArraySchema(schema = @Schema(implementation = PlanSingleExecutionData.class)))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid project or request parameters."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Authentication failed."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Insufficient permissions or license issues."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Project not found."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server error."
            )
    })
    @GET
    @Path("/projects/executions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTestExecution(@Parameter(description = "Project key", required = true) @PathParam("projectKey") String projectKey,
                                        @Parameter(description = "Pagination offset") @QueryParam("page") @DefaultValue("1") String page,
                                        @Parameter(description = "Execution type") @QueryParam("isPlan") @DefaultValue("true") boolean isPlan) {

        String methodName = "getAllTestExecution";
        _loggerHelper.start(methodName);
        _loggerHelper.param(projectKey, page);

        try {
            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
            if (!WarningUtil.isProjectActivated(_permissionAccessService, prj)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.rest.error.project_invalid")))
                        .build();
            }
            if (!_permissionAccessService.hasAccess(checkUser.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_READ)) {
                return Response
                        .status(Response.Status.UNAUTHORIZED)
                        .entity(
                                new ErrorMessage(
                                        _i18nHelper.getText(
                                                "com.landetra.testmanagement.jql.invalid.acccesspermission")))
                        .build();
            }

            // The page size is a stored setting for each user and project, so two users can see
            // different page boundaries for the same page number.
            int userPageSize = testExecutionCacheService.getProjectExecutionSettings(checkUser.appUser.getKey(), prj.getId());

            int testPage;
            try {
                testPage = Integer.parseInt(page);
            } catch (NumberFormatException exception) {
                // A non-numeric page such as "two" returns 400 with the raw value in the message.
                return handleBadRequest(page);
            }

            // Pages are numbered from 1: page 3 with a page size of 20 skips 40 entries.
            int offset = (testPage - 1) * userPageSize;

            // Handle plans
            if (isPlan) {
                List<TestPlan> plans = _testPlanService.getPaginatedTestPlansInclDeleted(prj, offset, userPageSize);
                int totalResults = _testPlanService.getPaginatedTestPlansCount(prj.getId());
                // The plan list is also given the page size; the DTO gets the page number and the
                // computed page count.
                TestPlansDTO testPlansDTO = createTestPlansDTO(totalResults, userPageSize, testPage, _testPlanOperationService.getExecutionDataForPlan(prj, plans, userPageSize));
                return Response.status(Response.Status.OK).entity(testPlansDTO).build();
            }

            // Handle issues
            TestPlan dummyPlan = _testPlanService.getDummyTestPlan(prj);

            // Issues are paged through the project's placeholder plan, and their total is counted
            // against the same plan id.
            List<Issue> issues = _testPlanService.getPaginatedIssuesForDummyTestPlan(prj, dummyPlan, offset, userPageSize);
            int totalResults = _testPlanService.getPaginatedSinglesCount(prj.getId(), dummyPlan.getID());
            TestPlansDTO testPlansDTO = createTestPlansDTO(totalResults, userPageSize, testPage, _testPlanOperationService.getExecutionDataForSingle(prj, issues, dummyPlan, userPageSize));
            return Response.status(Response.Status.OK).entity(testPlansDTO).build();
        } catch (Exception exception) {
            _loggerHelper.error(exception);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.execution_data"))).build();
        } finally {
            _loggerHelper.end(methodName);
        }
    }

    /**
     * Wraps one page of execution data with the requested page number and the number of pages; the
     * data list is stored as given.
     */
    private TestPlansDTO createTestPlansDTO(int totalResults, int userPageSize, int testPage, List<PlanSingleExecutionData> planSingleExecutionDataList) {
        _loggerHelper.start("getTestPlansDTO");
        _loggerHelper.param(totalResults, userPageSize, testPage, planSingleExecutionDataList);
        // Double division keeps the remainder before rounding up: 45 results at 20 per page give 3
        // pages, where int division would give 2, and 0 results give 0 pages. With a page size of
        // 0, 45 / 0.0 is Infinity, which casts to Integer.MAX_VALUE.
        int pages = (int) Math.ceil((double) totalResults / userPageSize);

        TestPlansDTO testPlansDTO = new TestPlansDTO();
        testPlansDTO.setCurrentPage(testPage);
        testPlansDTO.setPages(pages);
        testPlansDTO.setData(planSingleExecutionDataList);
        _loggerHelper.end("getTestPlansDTO");
        return testPlansDTO;
    }

    /**
     * Builds the 400 for a page value that is not an integer, putting the value into the message
     * as it was sent.
     */
    private Response handleBadRequest(String page) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_page", page)))
                .build();
    }

    /**
     * Maps the result flags to one state with a fixed priority: failed, then not run, then
     * running, then passed; with no flag set the result is NOT_RUN. Example: a run with one failed
     * test while others are still running reports FAILED, so getTestExecutionResult returns
     * statistics for it instead of the still-running error. This method never returns CREATING.
     */
    private EnumConstants.SummaryState getCorrespondingSummaryStateEnum(ResultDataSummary resultDataSummary) {
        if (resultDataSummary.failed) {
            return EnumConstants.SummaryState.FAILED;
        } else if (resultDataSummary.notrun) {
            return EnumConstants.SummaryState.NOT_RUN;
        } else if (resultDataSummary.running) {
            return EnumConstants.SummaryState.RUNNING;
        } else if (resultDataSummary.passed) {
            return EnumConstants.SummaryState.PASSED;
        } else {
            return EnumConstants.SummaryState.NOT_RUN;
        }

    }

    /**
     * Copies the whole stream into the given buffer and returns it; when expectedFileSize is not
     * null, the byte count must equal it. Every exception, the size mismatch included, is rethrown
     * wrapped in a new IOException. The input stream is closed on every path: explicitly on
     * success, and quietly in finally when copying fails.
     */
    private ByteArrayOutputStream writeFile(InputStream in, ByteArrayOutputStream out, Long expectedFileSize)
            throws IOException {
        try {
            IOUtils.copy(in, out);
            if (expectedFileSize != null) {
                Long bytesWrittenToDisk = Long.valueOf(out.size());
                if (!(expectedFileSize.equals(bytesWrittenToDisk))) {
                    throw new IOException(String.format(
                            "Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.", bytesWrittenToDisk,
                            expectedFileSize));
                }
            }
            in.close();
            return out;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Returns null when the data is acceptable, otherwise a 400. A name is required only when
     * isCreate is true; in every case a name longer than NAME_LENGTH_MAX or a description longer
     * than DESCRIPTION_LENGTH_MAX is rejected, and null fields otherwise pass. Within this class
     * it is called only with isCreate false.
     */
    private Response validateExecutionInputData(TestIssueExecutionData testIssueExecutionData, boolean isCreate) {
        if ((isCreate && testIssueExecutionData.name == null) || (testIssueExecutionData.name != null && testIssueExecutionData.name.length() > ServiceConstants.NAME_LENGTH_MAX)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(
                            new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.name_empty_or_exceeds", ServiceConstants.NAME_LENGTH_MAX)))
                    .build();
        }
        if (testIssueExecutionData.description != null && testIssueExecutionData.description.length() > ServiceConstants.DESCRIPTION_LENGTH_MAX) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.description_exceeds", ServiceConstants.DESCRIPTION_LENGTH_MAX))).build();
        }
        return null;
    }

    /**
     * Maps the stored state number to the response status: 0 CREATING, 1 NOT_RUN, 2 RUNNING, 3
     * FAILED, 4 PASSED. Any other value leaves the current status untouched. It is public, though
     * the only caller here is updateTestExecution.
     */
    public void setExecutionState(TestIssueExecutionData testIssueExecutionData, long state) {
        if (state == 0) {
            testIssueExecutionData.status = EnumConstants.SummaryState.CREATING;
        } else if (state == 1) {
            testIssueExecutionData.status = EnumConstants.SummaryState.NOT_RUN;
        } else if (state == 2) {
            testIssueExecutionData.status = EnumConstants.SummaryState.RUNNING;
        } else if (state == 3) {
            testIssueExecutionData.status = EnumConstants.SummaryState.FAILED;
        } else if (state == 4) {
            testIssueExecutionData.status = EnumConstants.SummaryState.PASSED;
        }
    }
}
