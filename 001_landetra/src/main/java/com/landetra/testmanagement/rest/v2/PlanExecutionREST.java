/*
 * Implements the REST operations for test plan executions: creating an execution on a plan,
 * listing a plan's executions five at a time, and uploading image attachments to one test inside
 * an execution. Each endpoint follows the same order. It parses the numeric path ids first (400 on
 * failure), then checks authentication and the EXECUTION role, upper-cases the project key and
 * checks project permission, and loads the plan (404 if missing) before doing its own work. The
 * injected services are held in final fields and used by every endpoint; the class keeps no
 * mutable state between requests.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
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
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.ParameterData;
import com.landetra.testmanagement.model.objects.ProjectData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanTestExecutionData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.EmailService;
import com.landetra.testmanagement.model.service.ParameterPlanValueService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.ResultSummaryPreparationService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.task.ExecutionAssignmentNotificationTask;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.UrlHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for the plan execution endpoints; all collaborators arrive through the injected
 * constructor and are only read afterwards, so one instance can serve concurrent requests as far
 * as this class is concerned.
 */
public abstract class PlanExecutionREST {
    /**
     * Built in the constructor rather than injected, and always bound to this class name even when
     * a subclass is the running type.
     */
    private final LoggerHelper _loggerHelper;
    private final I18nHelper _i18nHelper;
    private final JiraAuthenticationContext _jiraAuthContext;
    private final PermissionsService _permissionsService;
    private final TestPlanService _testPlanService;
    private final ResultOperationService _resultOperationService;
    private final UserManager _userManager;
    private final UserPreferencesManager _userPreferencesManager;
    private final ProjectComponentManager _projectComponentManager;
    private final VersionManager _versionManager;

    /**
     * Used only to start the assignment notification job when a created execution has an assignee.
     */
    private final SchedulerService _schedulerService;
    private final EmailService _emailService;
    private final TestPlanOperationService _testPlanOperationService;
    private final ProjectTreeService _projectTreeService;
    private final IssueManager _issueManager;
    private final TestStepService _testStepService;
    private final ConverterHelper _converterHelper;
    private final JiraBaseUrls _jiraBaseUrls;
    private final ResultService _resultService;
    private final UserBeanFactory _userBeanFactory;
    private final AttachmentService _attachmentService;
    private final UrlHelper _urlHelper;
    private final PermissionAccessService _permissionAccessService;
    private final ParameterService _parameterService;
    private final ParameterPlanValueService _parameterPlanValueService;
    private final TestExecutionCacheService testExecutionCacheService;

    /**
     * Stores each injected dependency in its matching field; the logger is the only field created
     * here.
     */
    @Inject
    protected PlanExecutionREST(final I18nHelper i18nHelper,
                                final JiraAuthenticationContext jiraAuthContext,
                                final PermissionsService permissionsService,
                                final TestPlanService testPlanService,
                                final ResultOperationService resultOperationService,
                                final UserManager userManager,
                                final UserPreferencesManager userPreferencesManager,
                                final ProjectComponentManager projectComponentManager,
                                final VersionManager versionManager,
                                final SchedulerService schedulerService,
                                final EmailService emailService,
                                final TestPlanOperationService testPlanOperationService,
                                final ProjectTreeService projectTreeService,
                                final IssueManager issueManager,
                                final TestStepService testStepService,
                                final ConverterHelper converterHelper,
                                final JiraBaseUrls jiraBaseUrls,
                                final ResultService resultService,
                                final UserBeanFactory userBeanFactory,
                                final AttachmentService attachmentService,
                                final PermissionAccessService permissionAccessService,
                                final UrlHelper urlHelper,
                                final ParameterService parameterService,
                                final ParameterPlanValueService parameterPlanValueService,
                                TestExecutionCacheService testExecutionCacheService) {
        _jiraAuthContext = jiraAuthContext;
        _permissionsService = permissionsService;
        _i18nHelper = i18nHelper;
        _testPlanService = testPlanService;
        _resultOperationService = resultOperationService;
        _userManager = userManager;
        _userPreferencesManager = userPreferencesManager;
        _projectComponentManager = projectComponentManager;
        _versionManager = versionManager;
        _schedulerService = schedulerService;
        _emailService = emailService;
        _testPlanOperationService = testPlanOperationService;
        _projectTreeService = projectTreeService;
        _issueManager = issueManager;
        _testStepService = testStepService;
        _converterHelper = converterHelper;
        _jiraBaseUrls = jiraBaseUrls;
        _resultService = resultService;
        _userBeanFactory = userBeanFactory;
        _attachmentService = attachmentService;
        _urlHelper = urlHelper;
        _permissionAccessService = permissionAccessService;
        _parameterService = parameterService;
        _parameterPlanValueService = parameterPlanValueService;
        this.testExecutionCacheService = testExecutionCacheService;
        _loggerHelper = new LoggerHelper(PlanExecutionREST.class);
    }

    /**
     * Validates the plan, assignee, components and versions, creates the execution with no-op
     * progress callbacks, and then rebuilds the request object as the 201 response. The response
     * holds resolved components and versions, the assignee's user data, the plan, and one NOT_RUN
     * entry per test in the plan, including its folder path, parameters and steps. Any validation
     * failure returns early, before anything is created, with 400, 404 or 409.
     */
    @Operation(summary = "Creates test execution on a test plan.", description = "Creates test execution on a test plan in a project.", tags = {"test-plans", "executions"})
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.",
                    content = @Content(
                            schema = @Schema(implementation = TestPlanExecutionData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn\'t know how to handle.")})
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTestExecution(@io.swagger.v3.oas.annotations.Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                     @io.swagger.v3.oas.annotations.Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                     @io.swagger.v3.oas.annotations.Parameter(description = "Test plan execution details.", required = true, schema = @Schema(implementation = TestPlanExecutionData.class)) TestPlanExecutionData testPlanExecutionData) {
        // START
        _loggerHelper.start("addTestExecution");
        // Logs the raw inputs before any parsing, so rejected requests still show what was sent.
        _loggerHelper.param(projectKey, planId, testPlanExecutionData);

        long id;

        // Make sure planId is a number
        try {
            // A non-numeric id such as "abc" returns 400 before any authentication or lookup work
            // is done.
            id = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        // Returns the authentication or configuration error response as-is; a null response means
        // the caller is logged in and holds the EXECUTION role.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }

        // Ensure the project is in UPPERCASE
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        // The lookup is done as the calling user; the code below still allows for a null project
        // after the permission check passes.
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) return projectPermission;

        if (prj != null) {
            // Overwrites any project sent in the body with the one resolved from the path, so the
            // response always reflects the path key.
            testPlanExecutionData.project = new ProjectData(prj.getId().toString(), prj.getName(), prj.getKey());
        }

        // Get the test plan
        TestPlan plan = _testPlanService.getTestPlan(prj, id);
        // Soft-deleted plans are treated the same as missing ones and produce 404.
        if (plan == null || plan.getDeleted()) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", id))).build();
        }

        // Passing true makes a name mandatory for creation; a null result means the name and
        // description passed their length checks.
        Response validateInput = validateExecutionInputData(testPlanExecutionData, true);
        if (validateInput != null) return validateInput;

        //check if user exists in database. <- if user is not provided, then leave out.
        ApplicationUser assignee = null;
        // A key takes precedence over a name; if both are null the execution is created unassigned
        // and no lookup is done. An unknown key or name returns 404 instead of silently dropping
        // the assignee.
        if (testPlanExecutionData.assignee != null) {
            if (testPlanExecutionData.assignee.getKey() != null) {
                assignee = _userManager.getUserByKey(testPlanExecutionData.assignee.getKey());
                if (null == assignee) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                }
            } else if (testPlanExecutionData.assignee.getName() != null) {
                assignee = _userManager.getUserByName(testPlanExecutionData.assignee.getName());
                if (null == assignee) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                }
            }
        }

        // Components and versions belong to a project, so they are refused when no project was
        // resolved; because of this check the loops below can dereference prj safely.
        if (prj == null && (testPlanExecutionData.components != null && !testPlanExecutionData.components.isEmpty() || testPlanExecutionData.fixVersions != null && !testPlanExecutionData.fixVersions.isEmpty())) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.empty_project_cannot_have_components_or_versions"))).build();
        }

        List<Long> componentIds = new ArrayList<>();
        if (testPlanExecutionData.components != null) {
            // Each entry is resolved by id first and then by name, and every entry ends up as a
            // component id in componentIds. For example, {"id":"10100"} is looked up directly,
            // while {"name":"UI"} is searched for within this project only.
            for (ComponentJsonBean componentJsonBean : testPlanExecutionData.components) {
                try {
                    if (StringUtils.isNotBlank(componentJsonBean.getId())) {
                        // A non-numeric id such as "x1" makes Long.valueOf throw, which the catch
                        // below turns into 400.
                        final ProjectComponent projectComponent = _projectComponentManager.getProjectComponent(Long.valueOf(componentJsonBean.getId()));
                        if (projectComponent == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        // The component exists but belongs to a different project, which is
                        // reported as a conflict (409) rather than as not found.
                        if (!prj.getId().equals(projectComponent.getProjectId())) {
                            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        componentIds.add(Long.valueOf(componentJsonBean.getId()));
                    } else if (StringUtils.isNotBlank(componentJsonBean.getName())) {
                        final ProjectComponent projectComponent = _projectComponentManager.findByComponentName(prj.getId(), componentJsonBean.getName());
                        if (projectComponent == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        componentIds.add(projectComponent.getId());
                    } else if (StringUtils.isBlank(componentJsonBean.getName()) || StringUtils.isBlank(componentJsonBean.getId())) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                    }
                } catch (NumberFormatException nfe) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                }
            }
        }

        List<Long> versionIds = new ArrayList<>();
        if (testPlanExecutionData.fixVersions != null) {
            // Mirrors the component loop: lookup by id with a project ownership check (409 on
            // mismatch), fallback to lookup by name within the project, and 400 for blank or
            // non-numeric entries.
            for (VersionData versionData : testPlanExecutionData.fixVersions) {
                try {
                    if (StringUtils.isNotBlank(versionData.id)) {
                        final Version version = _versionManager.getVersion(Long.valueOf(versionData.id));
                        if (version == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        if (!prj.getId().equals(version.getProjectId())) {
                            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        versionIds.add(Long.valueOf(versionData.id));
                    } else if (StringUtils.isNotBlank(versionData.name)) {
                        // The name lookup is scoped to this project id, so a version with the same
                        // name in another project is never matched.
                        final Version version = _versionManager.getVersion(prj.getId(), versionData.name);
                        if (version == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        versionIds.add(version.getId());
                    } else if (StringUtils.isBlank(versionData.name) || StringUtils.isBlank(versionData.id)) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                    }
                } catch (NumberFormatException nfe) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                }
            }
        }

        // Create the test execution
        ResultSummary summary =
                _resultOperationService.createExecution(
                        checkUser.appUser,
                        prj,
                        plan,
                        testPlanExecutionData.name,
                        testPlanExecutionData.description,
                        assignee == null ? "" : assignee.getKey(),
                        prj,
                        componentIds,
                        versionIds,
                        new SimpleProgress());

        // The response components are rebuilt from the resolved ids, so a request that gave only
        // names gets back full short beans with ids and links.
        List<ComponentJsonBean> expandComponentJsonBeans = new ArrayList<>();
        for (Long componentId : componentIds) {
            expandComponentJsonBeans.add(ComponentJsonBean.shortBean(_projectComponentManager.getProjectComponent(componentId), _jiraBaseUrls));
        }
        testPlanExecutionData.components = expandComponentJsonBeans;

        // Versions are re-read by id and copied into VersionData field by field; the input list is
        // replaced, not merged.
        testPlanExecutionData.fixVersions = new ArrayList<>();
        for (Long versionId : versionIds) {
            VersionJsonBean versionJsonBean = VersionJsonBean.shortBean(_versionManager.getVersion(versionId), _jiraBaseUrls);
            VersionData versionData = new VersionData();
            versionData.id = String.valueOf(versionId);
            versionData.name = versionJsonBean.getName();
            versionData.description = versionJsonBean.getDescription();
            versionData.self = versionJsonBean.getSelf();
            versionData.released = versionJsonBean.isReleased();
            versionData.archived = versionJsonBean.isArchived();
            if (versionJsonBean.getReleaseDate() != null) {
                // Formats the release date at second precision with an ISO 8601 zone designator
                // such as Z or +02.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
                versionData.releaseDate =fmt.format(versionJsonBean.getReleaseDate());
            } else {
                // An absent release date becomes an empty string rather than null in the response.
                versionData.releaseDate = "";
            }
            testPlanExecutionData.fixVersions.add(versionData);
        }

        // Send email to assignee
        if (assignee != null) {
            // Mail is scheduled for an active assignee when someone else made the assignment, or
            // when their "notify own changes" preference is on. In all other cases the assignment
            // is saved silently.
            boolean sendNotif = !assignee.getKey().equals(checkUser.appUser.getKey())
                    || _userPreferencesManager.getExtendedPreferences(assignee).getBoolean("user.notify.own.changes");
            // Inactive users never get mail. For example, when the caller assigns themselves, mail
            // goes out only if their own-changes preference is true.
            if (assignee.isActive() && sendNotif) {
                // The mail is handed to a scheduled job, so this response does not wait for
                // delivery.
                ExecutionAssignmentNotificationTask.startJob(
                        _schedulerService,
                        _emailService,
                        assignee,
                        summary,
                        testPlanExecutionData.name,
                        false);
            }

            // Replaces the user reference from the request with full user data built from the
            // resolved account.
            testPlanExecutionData.assignee = RestHelper.createUserData(assignee, _jiraBaseUrls);
        } else {
            // Clears whatever partial assignee object the request carried, because no user was
            // resolved.
            testPlanExecutionData.assignee = null;
        }

        // The id comes from the newly created summary; the creation date below is the server's
        // current time, not a value read back from storage.
        testPlanExecutionData.id = summary.getID();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        testPlanExecutionData.createDate = fmt.format(new Date());

        // The plan is converted for the calling user, and every new execution starts in NOT_RUN
        // with its test list filled in below.
        testPlanExecutionData.plan = _testPlanOperationService.getTestPlan(plan, prj, checkUser.appUser);
        testPlanExecutionData.status = EnumConstants.SummaryState.NOT_RUN;
        testPlanExecutionData.tests = new ArrayList<>();

        // Collects every tree item of the plan; each item becomes one test entry in the response.
        TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, plan);
        List<ProjectTreeItem> projectTreeItemList = _projectTreeService.getAllItems(prj, typeParam);
        for (ProjectTreeItem projectTreeItem : projectTreeItemList) {

            TestPlanTestExecutionData testPlanTestExecutionData = new TestPlanTestExecutionData();
            // The entry id is the tree item's own id, not the issue id.
            testPlanTestExecutionData.id = projectTreeItem.getID();

            // The tree item stores the issue id as text, so it is parsed to load the issue that
            // supplies parameters and steps.
            Issue issue = _issueManager.getIssueObject(Long.valueOf(projectTreeItem.getItem()));
            // Only the data part of the converted issue is kept; its key starts the path built
            // below.
            testPlanTestExecutionData.issue = _converterHelper.convertTreeItemIssueToJSON(prj, projectTreeItem, checkUser.appUser, true, false, null).data;
            // The path is built right to left by prefixing parent folder names. For example, issue
            // ABC-7 in folder "Smoke" under the plan root of project ABC becomes
            // "/ABC/Smoke/ABC-7".
            testPlanTestExecutionData.path = "/" + testPlanTestExecutionData.issue.key();
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, projectTreeItem.getFolder());
            while (folder != null) {
                // The plan's root folder is named by this prefix, and the project key is shown in
                // its place in the path.
                if (folder.getName().startsWith("TestPlan root for ")) {
                    testPlanTestExecutionData.path = "/" + prj.getKey() + testPlanTestExecutionData.path;
                } else {
                    testPlanTestExecutionData.path = "/" + folder.getName() + testPlanTestExecutionData.path;
                }
                // Climbing stops when the parent lookup returns null, which ends the path at the
                // top folder.
                folder = _projectTreeService.getFolder(prj, folder.getParent());
            }

            //Parameters
            Map<Long, ParameterPlanValue> planValueMap = _parameterPlanValueService.getParameterValuesAsMap(projectTreeItem);
            // A plan-level value replaces the parameter's default. For example, a default of
            // "chrome" with a plan value of "firefox" gives a value of "firefox", while the
            // original "chrome" is also kept in ParameterData.
            List<com.landetra.testmanagement.model.ao.Parameter> parameters = _parameterService.getParameters(issue.getId().longValue());
            testPlanTestExecutionData.parameters = parameters.stream().map(p -> {
                // The map is keyed by long parameter ids, so the int ID is widened before the
                // lookup; without the cast the lookup would always miss.
                ParameterPlanValue planValue = planValueMap.get((long)p.getID());
                String value = null == planValue ? p.getValue() : planValue.getValue();
                ParameterData parameterData = new ParameterData(p.getID(), p.getKey(), value, p.getValue());
                // The effective value is written back onto the same parameter objects that are
                // passed to step conversion below, so steps are rendered with the plan's values.
                p.setValue(value);
                return parameterData;
            }).collect(Collectors.toList());

            // Test Steps
            List<TestStep> testSteps = _testStepService.getTestSteps(issue);
            // Every step is returned as NOT_RUN with an empty result, because nothing has been
            // executed yet.
            testPlanTestExecutionData.steps = testSteps.stream().map(step -> {
                TestStepData stepData = _converterHelper.convertTestStepAoToJson(prj, step, parameters, checkUser.appUser);
                stepData.status = EnumConstants.StepState.NOT_RUN;
                stepData.testResult = "";
                return stepData;
            }).collect(Collectors.toList());

            // The test entry starts as NOT_RUN with an empty result and no attachments, the same
            // as its steps.
            testPlanTestExecutionData.status = EnumConstants.TestState.NOT_RUN;
            testPlanTestExecutionData.testResult = "";
            testPlanTestExecutionData.attachments = new ArrayList<>();
            testPlanExecutionData.tests.add(testPlanTestExecutionData);
        }

        _loggerHelper.end("addTestExecution");
        // Returns 201 with the enriched request object as the body.
        return Response.status(Response.Status.CREATED).entity(testPlanExecutionData).build();
    }

    /**
     * Returns one page of the plan's executions, five per page, each converted together with its
     * result data. Pages start at 1, and a page past the end yields 200 with an empty list.
     */
    @Operation(summary = "Gets test plan executions.", description = "Gets test plan executions by id in a project.", tags = {"test-plans", "executions"})
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = TestPlanExecutionData.class)))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn\'t know how to handle.")})
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestExecutions(
            @io.swagger.v3.oas.annotations.Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @io.swagger.v3.oas.annotations.Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
            @io.swagger.v3.oas.annotations.Parameter(description = "Pagination offset") @QueryParam("page") @DefaultValue("1") String page) {
        // START
        _loggerHelper.start("getTestExecutions");
        _loggerHelper.param(projectKey, planId);

        long planIdentifier;

        // Make sure planId is a number
        try {
            // A non-numeric plan id returns 400 before authentication, the same as in creation.
            planIdentifier = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }

        // Ensure the project is in UPPERCASE
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) return projectPermission;

        // Get the test plan
        TestPlan plan = _testPlanService.getTestPlan(prj, planIdentifier);
        // Only a missing plan returns 404 here; the plan's deleted flag is not consulted by this
        // method.
        if (plan == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planIdentifier))).build();
        }
        // A fixed page size; clients cannot choose how many executions they get per page.
        int userPageSize = 5;
        int intPage;
        int offset;
        try
        {
            intPage = Integer.parseInt(page);
        }
        catch (NumberFormatException e)
        {
            // A non-numeric page such as "two" returns 400, with the raw text included in the
            // message.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_page", page))).build();
        }
        // Zero and negative pages would give a negative offset, so they are rejected with 400.
        if (intPage < 1) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_page", page))).build();
        }
        // Converts a 1-based page into a row offset. For example, page 3 gives (3 - 1) * 5 = 10,
        // so rows 10 to 14 are fetched.
        offset = (intPage - 1) * userPageSize;

        List<TestPlanExecutionData> testPlanExecutionDataList = new ArrayList<>();
        List<ResultSummary> resultSummaries = _resultService.getSummariesPaginated(prj, plan, userPageSize, offset, false);
        for (ResultSummary resultSummary : resultSummaries) {
            // Each summary is loaded again as result data so the converter can fill in the
            // per-execution details.
            ResultDataSummary resultDataSummary = _resultOperationService.getExecution(prj, resultSummary);
            testPlanExecutionDataList.add(_converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, plan, prj, checkUser.appUser, false));
        }

        _loggerHelper.end("getTestExecutions");
        // Answers 200 even when the page is empty.
        return Response.ok(testPlanExecutionDataList).build();
    }

    /**
     * Stores uploaded images for one test of one execution: checks the ids and permissions, writes
     * each part to disk under a random name, and records it as a TEST_RESULT attachment. Answers
     * 201 with the attachment beans, or 200 with an empty list when no parts were sent. Parts are
     * validated one at a time inside the loop, so parts before a rejected one have already been
     * written and recorded.
     */
    public Response internalAddAttachmentToTest(String projectKey,
                                                String planId,
                                                String executionId,
                                                String id,
                                                Collection<FilePartWrapper> fileParts) {
        // START
        _loggerHelper.start("addAttachmentToTest");
        _loggerHelper.param(projectKey, planId, executionId, id, fileParts);
        // Everything runs inside this try, so a NullPointerException anywhere maps to 400 and any
        // other exception maps to 500; the finally always logs the end, even on early returns.
        try {
            long planIdentifier;
            // Make sure planId is a number
            try {
                planIdentifier = Long.parseLong(planId);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
            }
            // Make sure it is a valid long id
            long aoId;
            try {
                // A non-numeric execution id is reported as a missing result summary with 400.
                aoId = Long.parseLong(executionId);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
            }
            long testId;
            try {
                // The test id uses the same message as the execution id when it is not numeric.
                testId = Long.parseLong(id);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
            }

            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.EXECUTION);
            if (validationResponse != null) {
                return validationResponse;
            }

            // Ensure the project is in UPPERCASE
            projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
            // Get the project
            Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
            Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
            if (projectPermission != null) return projectPermission;

            // Get the test plan
            TestPlan plan = _testPlanService.getTestPlan(prj, planIdentifier);
            if (plan == null || plan.getDeleted()) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planIdentifier))).build();
            }
            // Validate Summary
            ResultSummary resultSummary = _resultService.getSummary(prj, plan, aoId);
            // A soft-deleted execution is treated as not found.
            if (resultSummary == null || resultSummary.getDeleted()) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_summary_cannot_be_found"))).build();
            }
            // Validate Test
            if (_resultService.getTest(prj, plan, resultSummary, testId) == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_execution_cannot_be_found"))).build();
            }

            // Create attachments
            List<AttachmentJsonBean> attachments = new ArrayList<>();
            // Attachments are grouped under the key "executionId.testId", for example "12.34"; the
            // same key is stored with each database record.
            File directory = new File(AttachmentUtil.getFilePath(projectKey, executionId + "." + id, AttachmentType.TEST_RESULT));
            //if the directory does not exist then create it.
            if (!directory.mkdirs()) {
                _loggerHelper.debug("Folder already present.");
            }
            for (FilePartWrapper filePart : fileParts) {
                // Stored names are a random UUID plus the original extension, so two uploads with
                // the same name never overwrite each other; the original name is kept only in the
                // database record.
                String uuidString = UUID.randomUUID().toString();
                String filename = uuidString + AttachmentUtil.getFileExtension(filePart.getName());
                File uploadFile = new File(directory, filename);

                // The whole part is read into memory first, so its size is known before anything
                // is written to disk; a null expected size skips the size check inside writeFile.
                ByteArrayOutputStream output = writeFile(filePart.getInputStream(), new ByteArrayOutputStream(), null);

                // The limit comes from the application's multipart size property and is read again
                // for each part; a non-numeric value throws and becomes a 500.
                long systemMaxFileSize = Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));
                // Turns the byte limit into readable text for the error message.
                String maxFileSizeMb = FileSize.format(systemMaxFileSize);

                //Validate file size
                if (output.size() > systemMaxFileSize) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with size " + output.size());
                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.size.limit", maxFileSizeMb))).build();
                }

                // Validate content type
                if (!filePart.getContentType().contains("image")) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with file type " + filePart.getContentType());
                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder.invalid_file", maxFileSizeMb))).build();
                }

                // write the output stream to file
                try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                    output.writeTo(fos);
                    fos.flush();
                }

                // Now add to database
                Attachment attachment = _attachmentService.add(
                        projectKey,
                        executionId + "." + id,
                        AttachmentType.TEST_RESULT,
                        filePart.getName(),
                        filename,
                        output.size(),
                        filePart.getContentType(),
                        checkUser.appUser);

                // Each stored record is converted into the JSON bean returned to the caller, in
                // upload order.
                attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser.appUser, _userBeanFactory, _userManager, _urlHelper, prj));

                // The logged length is read back from disk after the write, not taken from the
                // buffer.
                _loggerHelper.debug("Uploaded file `" + filename + "` with size " + uploadFile.length() + " exist in `" + uploadFile.getAbsolutePath() + "`.");
            }

            // At least one stored part gives 201; an empty part collection gives 200 with an empty
            // list.
            if (attachments.size() > 0) {
                return Response.status(Response.Status.CREATED).entity(attachments).build();
            } else {
                return Response.status(Response.Status.OK).entity(attachments).build();
            }
        } catch (NullPointerException ex) {
            // A null part collection or a null part field ends up here and is reported as a
            // missing file.
            _loggerHelper.debug("Add attachment Error File not provided");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.null"))).build();
        } catch (Exception ex) {
            // Any other failure returns 500 with the exception message as the error text.
            _loggerHelper.debug("Add attachment Error" + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage())).build();
        } finally {
            // Runs on every exit path, including the early validation returns inside the try.
            _loggerHelper.end("addAttachmentToTest");
        }
    }

    /**
     * Copies the whole input into the given buffer and returns that same buffer. When an expected
     * size is given, a byte count that differs from it raises an IOException. The input stream is
     * closed whether the copy succeeds or fails.
     */
    private ByteArrayOutputStream writeFile(InputStream in, ByteArrayOutputStream out, Long expectedFileSize) throws IOException {
        try {
            // Reads to the end of the stream; a very large part is held entirely in memory.
            IOUtils.copy(in, out);

            // Null skips the check; for example, an expected size of 1024 with 1000 bytes copied
            // throws.
            if (expectedFileSize != null) {
                Long bytesWrittenToDisk = (long) out.size();
                if (!expectedFileSize.equals(bytesWrittenToDisk)) {
                    throw new IOException(String.format("Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.", bytesWrittenToDisk, expectedFileSize));
                }
            }

            // Closing here and again in finally is harmless, because closeQuietly ignores a second
            // close.
            in.close();

            return out;
        } catch (Exception e) {
            // Every failure, including the size mismatch raised just above, is wrapped once more,
            // so callers see an IOException whose cause holds the original error.
            throw new IOException(e);
        } finally {
            // Ensures the input is closed when copy or the size check fails before the close
            // above.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Returns the first rule the data breaks as a 400 response, or null when it passes; callers
     * continue only on null. Names are mandatory only when isCreate is true, while the length
     * limits apply to any non-null name or description.
     */
    private Response validateExecutionInputData(TestPlanExecutionData testPlanExecutionData, boolean isCreate) {
        // Validate data
        if ((isCreate && (testPlanExecutionData.name == null)) || ((testPlanExecutionData.name != null) && (testPlanExecutionData.name.length() > ServiceConstants.NAME_LENGTH_MAX))) {
            // One message covers both a missing name and a name longer than NAME_LENGTH_MAX.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.name_empty_or_exceeds", ServiceConstants.NAME_LENGTH_MAX))).build();
        }
        // A null description is allowed; only its length is limited.
        if ((testPlanExecutionData.description != null) && (testPlanExecutionData.description.length() > ServiceConstants.DESCRIPTION_LENGTH_MAX)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.description_exceeds", ServiceConstants.DESCRIPTION_LENGTH_MAX))).build();
        }
        // Null means valid, which lets callers test the result with a single null check.
        return null;
    }
    /**
     * Chooses a state by precedence: failed wins over notrun, then running, then passed. For
     * example, failed and passed both set gives FAILED, and no flag set gives NOT_RUN.
     */
    private EnumConstants.SummaryState getCorrespondingSummaryStateEnum(ResultDataSummary resultDataSummary) {
        return resultDataSummary.failed ? EnumConstants.SummaryState.FAILED
                : resultDataSummary.notrun ? EnumConstants.SummaryState.NOT_RUN
                : resultDataSummary.running ? EnumConstants.SummaryState.RUNNING
                : resultDataSummary.passed ? EnumConstants.SummaryState.PASSED : EnumConstants.SummaryState.NOT_RUN;
    }

    /**
     * No-op progress callbacks passed to execution creation, so nothing tracks progress for
     * executions created through this endpoint.
     */
    public static class SimpleProgress implements ResultSummaryPreparationService.Progress {
        /**
         * Failure is not recorded here; the outcome is decided by what createExecution returns or
         * throws.
         */
        @Override
        public void setFailed() {
        }

        /**
         * Progress steps are ignored.
         */
        @Override
        public void incrementProgress() {
        }

        /**
         * Completion is ignored.
         */
        @Override
        public void setCompleted() {
        }
    }

}
