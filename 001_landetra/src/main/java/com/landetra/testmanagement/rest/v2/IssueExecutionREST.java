/*
 * Serves two REST endpoints for single executions of one test issue in a project. One is a POST
 * that creates an execution and one is a GET that pages through existing executions. Both handlers
 * first authenticate the caller, require the execution role and project permission, resolve the
 * issue, and require that the issue has an item in the project tree. Creation then checks the
 * input and resolves the assignee, components, fix versions and parameter overrides against an
 * optional target project. It stores the execution under the project's dummy test plan and echoes
 * the request back with the resolved data, a new id, a NOT_RUN status and a snapshot of the test.
 * Reading lists summaries from that same dummy plan five per page and converts each one.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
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
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.ParameterData;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.ProjectData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestIssueExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanTestExecutionData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.service.EmailService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.task.ExecutionAssignmentNotificationTask;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.ServiceConstants;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Combined with the method paths, both endpoints answer at
 * /projects/{projectKey}/issues/{issueKey}/executions and differ only by HTTP verb. Every
 * collaborator is injected through the constructor and held in final fields, so a handler keeps no
 * per-request state in the instance.
 */
@Path("/projects/{projectKey}/issues")
public class IssueExecutionREST {

    /**
     * Built in the constructor rather than injected, and bound to this class so that start, param
     * and end entries name the handlers below.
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
    private final SchedulerService _schedulerService;
    private final EmailService _emailService;
    private final ProjectTreeService _projectTreeService;
    private final IssueManager _issueManager;
    private final TestStepService _testStepService;
    private final ConverterHelper _converterHelper;
    private final JiraBaseUrls _jiraBaseUrls;
    private final IssueOperationService _issueOperationService;
    private final PermissionAccessService _permissionAccessService;
    private final ParameterService _parameterService;
    private final ResultService _resultService;
    private final TestExecutionCacheService testExecutionCacheService;

    /**
     * Stores each injected service unchanged. The only thing built here is the logger helper, so
     * the field set and the parameter list must be kept in step when a dependency is added.
     */
    @Inject
    public IssueExecutionREST(I18nHelper i18nHelper, JiraAuthenticationContext jiraAuthContext,
                              PermissionsService permissionsService, TestPlanService testPlanService,
                              ResultOperationService resultOperationService, UserManager userManager,
                              UserPreferencesManager userPreferencesManager,
                              ProjectComponentManager projectComponentManager, VersionManager versionManager,
                              SchedulerService schedulerService, EmailService emailService,
                              ProjectTreeService projectTreeService, IssueManager issueManager, TestStepService testStepService, ConverterHelper converterHelper, JiraBaseUrls jiraBaseUrls, PermissionAccessService permissionAccessService, IssueOperationService issueOperationService, ParameterService parameterService, ResultService resultService, TestExecutionCacheService testExecutionCacheService) {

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
        _projectTreeService = projectTreeService;
        _issueManager = issueManager;
        _testStepService = testStepService;
        _converterHelper = converterHelper;
        _jiraBaseUrls = jiraBaseUrls;
        _issueOperationService = issueOperationService;
        _permissionAccessService = permissionAccessService;
        _parameterService = parameterService;
        _resultService = resultService;
        this.testExecutionCacheService = testExecutionCacheService;

        _loggerHelper = new LoggerHelper(IssueExecutionREST.class);
    }

    /**
     * Creates one execution. The checks run in a fixed order, and the first failure wins:
     * authentication and role, project permission on the path project, then permission on the
     * optional target project, then issue lookup (404), then the tree item (400), then name and
     * description, assignee, components, versions and parameters. Nothing is stored until every
     * check has passed, so a rejected request leaves no partial execution behind.
     */
    @Operation(summary = "Creates single test execution.",
            description = "Creates a single test execution for an issue.",
            tags = {"issues", "executions"})
    @ApiResponses(value = {@ApiResponse(responseCode = "201",
            description = "Request has succeeded and resource has been updated as a result.",
            content = @Content(schema = @Schema(implementation = TestIssueExecutionData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")})
    @POST
    @Path("/{issueKey}/executions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addIssueTestExecution(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
            @Parameter(description = "Test execution details.", required = true,
                    schema = @Schema(implementation = TestIssueExecutionData.class)) TestIssueExecutionData testIssueExecutionData) {
        this._loggerHelper.start("addIssueTestExecution");
        this._loggerHelper.param(projectKey, issueKey, testIssueExecutionData);
        // The check result carries the calling user as appUser, and every later lookup uses it. A
        // non-null response from the role validation is already a complete error reply, so the
        // handler returns it unchanged.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        // A null key becomes an empty string, and the key is then trimmed and upper-cased, so "
        // abc " is looked up as "ABC".
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        // Holds the optional target project that owns the components and versions. It stays null
        // when the request has no project, or when neither the id nor the key lookup finds one.
        Project testPrj = null;
        if (testIssueExecutionData.project != null) {
            // The id lookup runs first, and the key is tried only when the id finds nothing. If
            // both are sent and the id resolves, the key is ignored even when it names another
            // project.
            testPrj = this._permissionsService.getProjectByID(checkUser.appUser, testIssueExecutionData.project.getId());
            if (testPrj == null) {
                testPrj = this._permissionsService.getProjectByKey(checkUser.appUser, testIssueExecutionData.project.getKey());
            }
            if (testPrj != null) {
                projectPermission = RestHelper.checkProjectPermission(checkUser, testPrj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
                if (projectPermission != null) {
                    return projectPermission;
                }
                // The request's project is replaced with the resolved id, name and key. The
                // response therefore shows the canonical project whichever identifier the caller
                // used.
                testIssueExecutionData.project = new ProjectData(testPrj.getId().toString(), testPrj.getName(), testPrj.getKey());
            }
        }
        // The issue is resolved as the calling user. An unknown key gives 404, and the message
        // includes the key as sent.
        Issue issue = this._issueOperationService.getIssueObject(issueKey, checkUser.appUser);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", issueKey))).build();
        }

        // Single executions need the issue to sit in this project's tree. A missing item gives 400
        // here, while the GET handler answers the same case with 404.
        ProjectTreeItem projectTreeItem = this._projectTreeService.getItemByIssueId(prj, issue.getId());
        if (projectTreeItem == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree"))).build();
        }

        // Runs in create mode, so a missing name is rejected as well as one that is too long.
        Response validateInput = validateExecutionInputData(testIssueExecutionData, true);
        if (validateInput != null) {
            return validateInput;
        }
        // A key takes precedence over a name. If the key is set, the name is never consulted.
        // Either lookup that finds no user gives 404. An assignee object with neither field set
        // gets an empty key, and the local assignee stays null, so the execution is created
        // unassigned.
        ApplicationUser assignee = null;
        if (testIssueExecutionData.assignee != null) {
            if (testIssueExecutionData.assignee.getKey() != null) {
                assignee = this._userManager.getUserByKey(testIssueExecutionData.assignee.getKey());
                if (null == assignee) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                }
            } else if (testIssueExecutionData.assignee.getName() != null) {
                assignee = this._userManager.getUserByName(testIssueExecutionData.assignee.getName());
                if (null == assignee) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid"))).build();
                }
            } else {
                testIssueExecutionData.assignee.setKey("");
            }
        }
        // Components and versions are only accepted when a target project was resolved. This guard
        // also ensures testPrj is non-null inside both loops below, which call testPrj.getId()
        // directly.
        if (testPrj == null && ((testIssueExecutionData.components != null && !testIssueExecutionData.components.isEmpty()) || (testIssueExecutionData.fixVersions != null && !testIssueExecutionData.fixVersions.isEmpty()))) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.empty_project_cannot_have_components_or_versions"))).build();
        }
        List<Long> componentIds = new ArrayList();
        if (testIssueExecutionData.components != null) {

            // For each component, a non-blank id wins: it must parse as a long (otherwise 400),
            // must exist (otherwise 404) and must belong to the target project (otherwise 409).
            // Without an id, a non-blank name is looked up inside the target project, so project
            // ownership is implied, and an unknown name gives 404. An entry with neither gives
            // 400. For example, id "abc" gives 400, and the id of a component in another project
            // gives 409. A component listed twice is added twice.
            for (ComponentJsonBean componentJsonBean : testIssueExecutionData.components) {
                try {
                    if (StringUtils.isNotBlank(componentJsonBean.getId())) {
                        ProjectComponent projectComponent = this._projectComponentManager.getProjectComponent(Long.valueOf(componentJsonBean.getId()));
                        if (projectComponent == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        if (!(testPrj.getId().equals(projectComponent.getProjectId()))) {
                            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        componentIds.add(Long.valueOf(componentJsonBean.getId()));
                        continue;
                    }
                    if (StringUtils.isNotBlank(componentJsonBean.getName())) {
                        ProjectComponent projectComponent = this._projectComponentManager.findByComponentName(testPrj.getId(), componentJsonBean.getName());
                        if (projectComponent == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                        }
                        componentIds.add(projectComponent.getId());
                        continue;
                    }
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                } catch (NumberFormatException nfe) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.component_invalid"))).build();
                }
            }
        }
        // Versions follow the same rules as components. An id is parsed and checked for existence
        // (404) and ownership (409). A name is resolved within the target project. A blank entry
        // or a non-numeric id gives 400.
        List<Long> versionIds = new ArrayList();
        if (testIssueExecutionData.fixVersions != null) {

            for (VersionData versionData : testIssueExecutionData.fixVersions) {
                try {
                    if (StringUtils.isNotBlank(versionData.id)) {
                        Version version = this._versionManager.getVersion(Long.valueOf(versionData.id));
                        if (version == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        if (!(testPrj.getId().equals(version.getProjectId()))) {
                            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        versionIds.add(Long.valueOf(versionData.id));
                        continue;
                    }
                    if (StringUtils.isNotBlank(versionData.name)) {
                        Version version = this._versionManager.getVersion(testPrj.getId(), versionData.name);
                        if (version == null) {
                            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                        }
                        versionIds.add(version.getId());
                        continue;
                    }
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                } catch (NumberFormatException nfe) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.version_invalid"))).build();
                }
            }
        }

        // Maps a parameter's stored ID to the value the caller sent. Only non-empty values are
        // recorded. The map is read later, when the response's parameter list is built.
        Map<Integer, String> overwrittenParametersMap = new HashMap<>();
        // Every inline parameter needs a non-blank key and a non-null value (400 otherwise), and
        // the key must exist on the issue (404 otherwise). An empty value means "keep the stored
        // one": it is filled in from the stored parameter and is not treated as an override. For
        // example, if "env" is stored as "qa", sending "" leaves "qa" with no map entry, while
        // sending "prod" records the parameter's ID mapped to "prod".
        if (null != testIssueExecutionData.parameters && !testIssueExecutionData.parameters.isEmpty()) {
            for (ParameterInlineData parameter : testIssueExecutionData.parameters) {
                if (StringUtils.isBlank(parameter.key)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_invalid"))).build();
                }
                if (null == parameter.value) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_value_invalid"))).build();
                }
                com.landetra.testmanagement.model.ao.Parameter param = this._parameterService.getParameterByKey(issue, parameter.key);
                if (null == param) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found_in_issue", parameter.key, issue.getKey()))).build();
                }
                if (parameter.value.isEmpty()) {
                    parameter.value = param.getValue();
                } else {
                    overwrittenParametersMap.put(param.getID(), parameter.value);
                }
            }
        } else {
            // An absent or empty list is normalised to null before it is handed to the execution
            // service.
            testIssueExecutionData.parameters = null;
        }

        // Single executions are stored under the project's dummy test plan, and the GET handler
        // reads them back from the same plan, so both handlers must keep using it.
        TestPlan plan = this._testPlanService.getDummyTestPlan(prj);
        // The assignee is passed as a key, with an empty string for no assignee. A fresh progress
        // object goes with each call. The returned summary supplies the new id and is handed to
        // the notification job.
        ResultSummary summary = this._resultOperationService.createExecutionSingle(checkUser.appUser, prj, issue, plan, testIssueExecutionData.name, testIssueExecutionData.description, assignee == null ? "" : assignee.getKey(), testPrj, componentIds, versionIds, testIssueExecutionData.parameters, new PlanExecutionREST.SimpleProgress());
        // The response components are rebuilt from the resolved ids. A caller that sent only names
        // therefore gets back full short beans with ids.
        List<ComponentJsonBean> expandComponentJsonBeans = new ArrayList();
        for (Long componentId : componentIds) {
            expandComponentJsonBeans.add(ComponentJsonBean.shortBean(_projectComponentManager.getProjectComponent(componentId), _jiraBaseUrls));
        }
        testIssueExecutionData.components = expandComponentJsonBeans;

        // The fix versions are replaced with entries built from each version's short bean. The
        // release date is formatted as date, time and zone offset, or set to an empty string when
        // the version has no release date.
        testIssueExecutionData.fixVersions = new ArrayList<VersionData>();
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
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
                versionData.releaseDate = fmt.format(versionJsonBean.getReleaseDate());
            } else {
                versionData.releaseDate = "";
            }
            testIssueExecutionData.fixVersions.add(versionData);
        }
        if (assignee != null) {
            // Mail is scheduled for an active assignee when someone else made the assignment, or
            // when their "user.notify.own.changes" preference is true. The execution is created
            // either way.
            boolean sendNotif = !assignee.getKey().equals(checkUser.appUser.getKey())
                    || this._userPreferencesManager.getExtendedPreferences(assignee).getBoolean("user.notify.own.changes");
            if (assignee.isActive() && sendNotif) {
                ExecutionAssignmentNotificationTask.startJob(this._schedulerService, this._emailService, assignee, summary, testIssueExecutionData.name, false);
            }
            // The echoed assignee is rebuilt from the resolved user. When there is none, it is set
            // to null, which also drops an empty object whose key was blanked earlier.
            testIssueExecutionData.assignee = RestHelper.createUserData(assignee, this._jiraBaseUrls);
        } else {
            testIssueExecutionData.assignee = null;
        }
        // The id comes from the stored summary. The creation date is the server's current time
        // when the response is built, and the status is always NOT_RUN for a new execution.
        testIssueExecutionData.id = summary.getID();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        testIssueExecutionData.createDate = fmt.format(new Date());
        testIssueExecutionData.status = EnumConstants.SummaryState.NOT_RUN;

        // The issue is reloaded from the tree item's stored item value, converted with
        // Long.valueOf. Its test steps are read from this object below.
        Issue issueItem = this._issueManager.getIssueObject(Long.valueOf(projectTreeItem.getItem()));

        // Builds the test snapshot returned inside the execution. Its id is the tree item's ID,
        // not the issue id.
        TestPlanTestExecutionData testPlanTestExecutionData = new TestPlanTestExecutionData();
        testPlanTestExecutionData.id = projectTreeItem.getID();
        testPlanTestExecutionData.issue = this._converterHelper.convertTreeItemIssueToJSON(prj, projectTreeItem, checkUser.appUser, true, false, null).data;
        // The path is built from the bottom up. It starts as "/ISSUEKEY", and each enclosing
        // folder is prepended while the walk follows getParent until getFolder returns null. A
        // folder whose name starts with "TestPlan root for " is shown as the project key. For
        // example, an item in folder "Login" under the root of project ABC yields
        // "/ABC/Login/ABC-12".
        testPlanTestExecutionData.path = "/" + testPlanTestExecutionData.issue.key();
        for (ProjectTreeFolder folder = this._projectTreeService.getFolder(prj, projectTreeItem.getFolder()); folder != null; folder = this._projectTreeService.getFolder(prj, folder.getParent())) {
            if (folder.getName().startsWith("TestPlan root for ")) {
                testPlanTestExecutionData.path = "/" + prj.getKey() + testPlanTestExecutionData.path;
            } else {
                testPlanTestExecutionData.path = "/" + folder.getName() + testPlanTestExecutionData.path;
            }
        }
        // Each stored parameter gets its effective value, the override if one was sent and
        // otherwise the stored value. ParameterData carries both the effective and the stored
        // value. setValue writes the effective value into the same list objects, and because
        // collect runs the stream eagerly, this is finished before the steps below are converted
        // with that list.
        List<com.landetra.testmanagement.model.ao.Parameter> parameters = this._parameterService.getParameters(issue.getId().longValue());
        testPlanTestExecutionData.parameters =
                parameters.stream().map(p -> {
                    String value = overwrittenParametersMap.getOrDefault(p.getID(), p.getValue());
                    ParameterData parameterData = new ParameterData(p.getID(), p.getKey(), value, p.getValue());
                    p.setValue(value);
                    return parameterData;
                }).collect(Collectors.toList());
        // Steps are converted with the parameter list updated just above, so any override is
        // reflected in the step text. Each step is then reset to NOT_RUN with an empty result,
        // since nothing has run yet.
        testPlanTestExecutionData.steps = this._testStepService.getTestSteps(issueItem).stream().map(t -> {
            TestStepData testStepData = this._converterHelper.convertTestStepAoToJson(prj, t, parameters, checkUser.appUser);
            testStepData.status = EnumConstants.StepState.NOT_RUN;
            testStepData.testResult = "";
            return testStepData;
        }).collect(Collectors.toList());
        // Test-level result fields start empty: no result text, NOT_RUN status and an empty
        // attachment list.
        testPlanTestExecutionData.testResult = "";
        testPlanTestExecutionData.status = EnumConstants.TestState.NOT_RUN;
        testPlanTestExecutionData.attachments = new ArrayList<>();

        testIssueExecutionData.test = testPlanTestExecutionData;

        this._loggerHelper.end("addIssueTestExecution");
        // Replies 201 with the request object itself, now holding the resolved project, assignee,
        // components, versions, id, dates, status and test snapshot.
        return Response.status(Response.Status.CREATED).entity(testIssueExecutionData).build();

    }

    /**
     * Lists single executions for one issue. It runs the same authentication, role, project, issue
     * and tree-item checks as creation, except that a missing tree item gives 404. The page is
     * 1-based, and a non-numeric page gives 400.
     */
    @Operation(summary = "Gets single test executions.",
            description = "Gets all single test execution in an issue by project.",
            tags = {"issues", "executions"})
    @ApiResponses(value = {@ApiResponse(responseCode = "200",
            description = "Request has succeeded.",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = TestPlanExecutionData.class)))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")})
    @GET
    @Path("/{issueKey}/executions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueTestExecution(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
            @Parameter(description = "Pagination offset") @QueryParam("page") @DefaultValue("1") String page) throws IOException, ClassNotFoundException {
        this._loggerHelper.start("getIssueTestExecutions");
        this._loggerHelper.param(projectKey, issueKey);
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.EXECUTION);
        if (validationResponse != null) {
            return validationResponse;
        }
        // Normalised the same way as in creation, so the key is trimmed and upper-cased before
        // lookup.
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (projectPermission != null) {
            return projectPermission;
        }
        Issue issue = this._issueOperationService.getIssueObject(issueKey, checkUser.appUser);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", issueKey))).build();
        }

        ProjectTreeItem projectTreeItem = this._projectTreeService.getItemByIssueId(prj, issue.getId());
        if (projectTreeItem == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree"))).build();
        }

        // The page size is fixed at five. The offset is (page - 1) * 5, so page 1 starts at 0 and
        // page 3 starts at 10, covering the eleventh to fifteenth executions.
        int userPageSize = 5;
        int intPage;
        try {
            intPage = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_page", page))).build();
        }
        int offset = (intPage - 1) * userPageSize;

        // Reads from the same dummy plan that creation writes to, filtered to this issue, so only
        // single executions of the issue are returned.
        TestPlan singlePlan = this._testPlanService.getDummyTestPlan(prj);
        List<ResultSummary> paginatedResultSummary = this._resultService.getSummariesPaginated(prj, singlePlan, issue, userPageSize, offset, false);

        List<TestPlanExecutionData> testPlanExecutionDataList = new ArrayList<>();
        // Each summary on the page is expanded into its full execution and then converted, which
        // means at most five execution loads per request. The list keeps the order returned by the
        // paginated query.
        for (ResultSummary resultSummary : paginatedResultSummary) {
            ResultDataSummary resultDataSummary = this._resultOperationService.getExecution(prj, resultSummary);
            testPlanExecutionDataList.add(this._converterHelper.getPlanExecutionData(resultSummary, resultDataSummary, singlePlan, prj, checkUser.appUser, true));
        }
        this._loggerHelper.end("getIssueTestExecutions");
        return Response.ok(testPlanExecutionDataList).build();
    }

    /**
     * Returns null when the input is acceptable, and otherwise a ready 400 response. In create
     * mode a null name is rejected. In any mode a name longer than NAME_LENGTH_MAX is rejected,
     * and both cases use the same message key. Only null is tested for, so an empty name passes.
     * The description is optional but bounded by DESCRIPTION_LENGTH_MAX.
     */
    private Response validateExecutionInputData(TestIssueExecutionData testIssueExecutionData, boolean isCreate) {
        if ((isCreate && testIssueExecutionData.name == null) || (testIssueExecutionData.name != null && testIssueExecutionData.name.length() > ServiceConstants.NAME_LENGTH_MAX)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.name_empty_or_exceeds", Integer.valueOf(ServiceConstants.NAME_LENGTH_MAX)))).build();
        }
        if (testIssueExecutionData.description != null && testIssueExecutionData.description.length() > ServiceConstants.DESCRIPTION_LENGTH_MAX) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.description_exceeds", Integer.valueOf(ServiceConstants.DESCRIPTION_LENGTH_MAX)))).build();
        }
        return null;
    }
}
