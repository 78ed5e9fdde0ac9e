/*
 * Serves the REST operations on test steps of Jira issues: create, read, update, delete, rank,
 * copy, list, and image uploads to a step. Every operation runs the same chain of gates in the
 * same order: check the current user with RestHelper, check Jira configuration and the PLAN role,
 * resolve the project by key, check project permission, load the step or issue, then require its
 * issue to sit in the project's definition or plan tree via isInTree. TestStepService does storage
 * and reordering, and ConverterHelper turns the stored entities into TestStepData for the response
 * body. A gate that fails returns its error Response at once and ends the request. The projectKey
 * parameter appears in no method path here, so it is bound only when the concrete resource's path
 * declares that template.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.TestStepCreationData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ProjectTreeService.TYPE;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.UrlHelper;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Abstract, with a protected injected constructor, so only concrete subclasses can be built and
 * registered. The fields are final and set once, so an instance keeps no per-request state between
 * calls.
 */
public abstract class TestStepREST {
    
    /**
     * Tracing only; each method brackets its work with start and end for its own name, and these
     * calls never change a response.
     */
    private final LoggerHelper _loggerHelper = new LoggerHelper(TestStepREST.class);
    
    /**
     * Gives the current user, checked at the start of every operation through
     * RestHelper.checkAuthenticatedAccess.
     */
    private final JiraAuthenticationContext _jiraAuthContext;
    private final I18nHelper _i18nHelper;
    /**
     * Used both for the role and configuration gate and for project permission, and by the upload
     * path to resolve the project for the user.
     */
    private final PermissionsService _permissionsService;
    private final ProjectManager _projectManager;
    private final TestStepService _testStepService;
    private final IssueManager _issueManager;
    /**
     * Backs isInTree, which looks up an issue id in the definition tree and the plan tree of a
     * project.
     */
    private final ProjectTreeService _projectTreeService;
    /**
     * Used only by the upload path to record each stored file.
     */
    private final AttachmentService _attachmentService;
    /**
     * Together with the user manager and URL helper, used only to build the AttachmentJsonBean
     * list that the upload returns.
     */
    private final UserBeanFactory _userBeanFactory;
    private final UserManager _userManager;
    private final UrlHelper _urlHelper;
    private final PermissionAccessService _permissionAccessService;
    private final ConverterHelper _converterHelper;

    /**
     * Constructor injection; each argument is kept unchanged in the matching final field.
     */
    @Inject
    protected TestStepREST(JiraAuthenticationContext jiraAuthContext,
            I18nHelper i18nHelper,
            PermissionsService permissionsService,
            ProjectManager projectManager, TestStepService testStepService,
            IssueManager issueManager,
            ProjectTreeService projectTreeService,
            AttachmentService attachmentService,
            UserBeanFactory userBeanFactory,
            UserManager userManager,
            PermissionAccessService permissionAccessService,
            UrlHelper urlHelper, ConverterHelper converterHelper) {
        _jiraAuthContext = jiraAuthContext;
        _i18nHelper = i18nHelper;
        _permissionsService = permissionsService;
        _projectManager = projectManager;
        _testStepService = testStepService;
        _issueManager = issueManager;
        _projectTreeService = projectTreeService;
        _attachmentService = attachmentService;
        _userBeanFactory = userBeanFactory;
        _userManager = userManager;
        _permissionAccessService = permissionAccessService;
        _urlHelper = urlHelper;
        _converterHelper = converterHelper;
    }

    /**
     * Create: after the gates, checks that the issue belongs to the named project, that the name
     * is non-blank, unused within the issue and not too long, and only then stores the step.
     */
    @Operation(summary = "Creates test step of an issue.", description = "Creates test step of a specific issue.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "201", content = @Content(schema = @Schema(implementation = TestStepData.class)), description = "Request has succeeded."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "405", description = "Request method is known by the server but is not supported by the target resource."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @POST
    @Path("/issues/{issueKey}")
    @Produces({
        MediaType.APPLICATION_JSON
    })
    @Consumes({
        MediaType.APPLICATION_JSON
    })
    public Response addTestStepToIssue(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
            @Parameter(description = "Test step request body.", required = true, schema = @Schema(implementation = TestStepCreationData.class)) TestStepCreationData testStepCreationData) {

        _loggerHelper.start("addTestStepToIssue");
        _loggerHelper.param(projectKey, issueKey, testStepCreationData);

        // The result carries appUser, which later gates and the converter use;
        // validateJiraConfigWithRole reads it straight away.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        // A non-null result means a check failed and is already the HTTP error to return as it is;
        // null means go on.
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("addTestStepToIssue");
            return validationResponse;
        }

        // A blank or whitespace-only key is answered with 404, not 400, before any lookup.
        if (StringUtils.isBlank(issueKey)) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        // Resolves the issue by its current key only; a miss gives 404 with the key in the
        // message.
        MutableIssue mutableIssue = _issueManager.getIssueByCurrentKey(issueKey);

        if (mutableIssue == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_issue_found", issueKey))).build();
        }

        // The key is passed as received, with no trimming or upper-casing, unlike the upload path.
        Project prj = _projectManager.getProjectObjByKey(projectKey);

        // Runs after the issue lookup, so an unknown issue gives 404 before project permission is
        // checked.
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("addTestStepToIssue");
            return projectPermission;
        }

        // An issue from another project is a 409 conflict; the check is skipped when the issue
        // carries no project id.
        if (mutableIssue.getProjectId() != null && !mutableIssue.getProjectId().equals(prj.getId())) {
            _loggerHelper.end("addTestStepToIssue");
            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_project_mismatch"))).build();
        }

        // Name is required on create; null, empty or spaces-only all give 400.
        if (StringUtils.isBlank(testStepCreationData.name)) {
            _loggerHelper.end("addTestStepToIssue");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_name_empty"))).build();
        }

        // The issue has to be placed in the definition tree or the plan tree of this project
        // before it can hold steps.
        if (!isInTree(prj, checkUser.appUser, mutableIssue)) {
            _loggerHelper.end("addTestStepToIssue");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree"))).build();
        }

        // checkName returning true means the name is already used by a step of this issue. It runs
        // before the length check, so a name that is both taken and too long gets 409 rather than
        // 400.
        if (_testStepService.checkName(testStepCreationData.name, mutableIssue.getId())) {

            _loggerHelper.end("addTestStepToIssue");
            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.js.definitionteststeps.error.name.exists"))).build();
        }

        // Length is String.length, counting UTF-16 units, against
        // ServiceConstants.NAME_LENGTH_MAX.
        if (testStepCreationData.name.length() > ServiceConstants.NAME_LENGTH_MAX) {
            _loggerHelper.end("addTestStepToIssue");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.js.definitionteststeps.error.name.length", ServiceConstants.NAME_LENGTH_MAX))).build();
        }

        // Missing description and expected result are stored as empty strings, so the service
        // never receives null for them.
        if (testStepCreationData.description == null) {
            testStepCreationData.description = "";
        }

        if (testStepCreationData.expectedResult == null) {
            testStepCreationData.expectedResult = "";
        }

        try {
            // The service chooses where the new step goes; a move runs only when the client gave a
            // position and it differs from the assigned one. The Long is compared as a long but
            // passed on with intValue.
            TestStep testStep = _testStepService.createTestStep(mutableIssue, testStepCreationData.name, testStepCreationData.description, testStepCreationData.expectedResult);
            if (testStepCreationData.position != null && testStep.getStepPosition() != testStepCreationData.position.longValue()) {
                _testStepService.moveTestStep(mutableIssue, testStep.getID(), testStepCreationData.position.intValue());
            }

            // Reloads the step by id after any move, so the returned position is the one after
            // reordering.
            TestStepData testStepData = _converterHelper.convertTestStepAoToJson(prj, _testStepService.getTestStep(testStep.getID()), checkUser.appUser);

            return Response.status(Response.Status.CREATED).entity(testStepData).build();
        } catch (Exception ex) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        } finally {
            _loggerHelper.end("addTestStepToIssue");
        }
    }

    /**
     * Read: returns one step once it passes the gates; PLAN is required here just as for writes.
     */
    @Operation(summary = "Gets test step.", description = "Gets test step by project key and test step id.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = TestStepData.class)), description = "Request has succeeded."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "405", description = "Request method is known by the server but is not supported by the target resource.")
    })
    @GET
    @Path("/{id}")
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response getTestStepDetails(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id) {

        _loggerHelper.start("getTestStepDetails");
        _loggerHelper.param(projectKey, id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("getTestStepDetails");
            return validationResponse;
        }

        long testStepId;

        try {
            // The id must parse as a long; for example "abc" or "12x" yields 404 with the step id
            // message, not 400.
            testStepId = Long.parseLong(id);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("getTestStepDetails");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("getTestStepDetails");
            return projectPermission;
        }

        // Null when no step has this id, answered with the same 404 message as a bad id.
        TestStep testStep = _testStepService.getTestStep(testStepId);
        if (testStep == null) {
            _loggerHelper.end("getTestStepDetails");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        // The tree test uses the step's own issue id, so a step whose issue is not in this
        // project's trees gives 400 even if the id exists.
        if (!isInTree(prj, checkUser.appUser, testStep)) {
            _loggerHelper.end("getTestStepDetails");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
        }

        // Conversion is done with the project and user of this request.
        TestStepData testStepData = _converterHelper.convertTestStepAoToJson(prj, testStep, checkUser.appUser);

        _loggerHelper.end("getTestStepDetails");

        return Response.ok(testStepData).build();
    }
    
    /**
     * Partial update: any of name, description and expected result left null keeps its stored
     * value, and position is changed only when given.
     */
    @Operation(summary = "Updates test step.", description = "Updates test step by project key and test step id.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = TestStepData.class)), description = "Request has succeeded."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "405", description = "Request method is known by the server but is not supported by the target resource."),
        @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @PUT
    @Path("/{id}")
    @Consumes({
        MediaType.APPLICATION_JSON
    })
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response updateTestStep(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Test step details request body.", required = true, schema = @Schema(implementation = TestStepData.class)) TestStepData testStepData) {

        _loggerHelper.start("updateTestStep");
        _loggerHelper.param(projectKey, id, testStepData);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("updateTestStep");
            return validationResponse;
        }

        long testStepId;

        try {
            testStepId = Long.parseLong(id);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);

        if (projectPermission != null) {
            _loggerHelper.end("updateTestStep");
            return projectPermission;
        }

        TestStep testStep = _testStepService.getTestStep(testStepId);
        if (testStep == null) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        // A given position must be at least one, so 0 or -2 gives 400; this runs before the tree
        // check.
        if (testStepData.position != null && testStepData.position < NumberUtils.LONG_ONE) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_position"))).build();
        }

        if (!isInTree(prj, checkUser.appUser, testStep)) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
        }

        // Null name means keep the old one, but a name sent as blank is refused with 400.
        if (null != testStepData.name && StringUtils.isBlank(testStepData.name)) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_name_empty"))).build();
        }

        // put old values if new ones are not provided
        if (null == testStepData.name) {
            // Filled from the stored step so the duplicate and length checks below always have a
            // name.
            testStepData.name = testStep.getName();
        }

        // Looks up a step with this name in the same issue. The conflict fires only when it is
        // another step, so sending step 5's own current name finds step 5 and passes.
        TestStep existingTestStep = _testStepService.checkTestStepName(testStepData.name, testStep.getIssueId());

        if (null != existingTestStep && existingTestStep.getID() != testStepId) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.js.definitionteststeps.error.name.exists"))).build();
        }

        // Also applies to a name taken from storage, so a stored name over the limit blocks the
        // update too.
        if (testStepData.name.length() > ServiceConstants.NAME_LENGTH_MAX) {
            _loggerHelper.end("updateTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.js.definitionteststeps.error.name.length", ServiceConstants.NAME_LENGTH_MAX))).build();
        }

        if (null == testStepData.description) {
            testStepData.description = testStep.getDescription();
        }

        if (null == testStepData.expectedResult) {
            testStepData.expectedResult = testStep.getExpectedResult();
        }

        // The text fields are saved before the position is handled, so a 400 from the position
        // overflow below still leaves the text changes stored.
        _testStepService.modifyTestStep(testStepId, testStepData.name, testStepData.description, testStepData.expectedResult);

        try {
            // Moves only when the position differs; the issue is loaded from the step's issue id,
            // not from the request.
            if (testStepData.position != null && testStepData.position.longValue() != testStep.getStepPosition()) {
                MutableIssue stepIssue = _issueManager.getIssueObject(testStep.getIssueId());
                // Math.toIntExact throws ArithmeticException above Integer.MAX_VALUE; for example
                // 3000000000 gives 400 with the integer-limit message.
                _testStepService.moveTestStep(stepIssue, testStepId, Math.toIntExact(testStepData.position));
            }
        } catch (ArithmeticException ae) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.position_exceeds_integer_max_value"))).build();
        }

        // Reads the step again so the reply shows both the saved text and the new position.
        TestStepData updatedTestStepData = _converterHelper.convertTestStepAoToJson(prj, _testStepService.getTestStep(testStepId), checkUser.appUser);

        _loggerHelper.end("updateTestStep");

        return Response.status(Response.Status.OK).entity(updatedTestStepData).build();
    }

    /**
     * Delete: the step is removed through the service with its project and issue, answering 204
     * with no body.
     */
    @Operation(summary = "Removes test step.", description = "Removes test step by project key and test step id.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist.")
    })
    @DELETE
    @Path("/{id}")
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response removeTestStep(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id) {

        _loggerHelper.start("removeTestStep");
        _loggerHelper.param(projectKey, id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("removeTestStep");
            return validationResponse;
        }

        long testStepId;

        try {
            testStepId = Long.parseLong(id);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("removeTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);

        if (projectPermission != null) {
            _loggerHelper.end("removeTestStep");
            return projectPermission;
        }

        // A missing step is reported as already deleted with 404, so repeating a DELETE for the
        // same id gets 404.
        TestStep testStep = _testStepService.getTestStep(testStepId);

        if (testStep == null) {
            _loggerHelper.end("removeTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_already_deleted"))).build();
        }

        if (!isInTree(prj, checkUser.appUser, testStep)) {
            _loggerHelper.end("removeTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
        }

        // The issue is loaded from the step's stored issue id and passed to the service together
        // with the project.
        MutableIssue issue = _issueManager.getIssueObject(testStep.getIssueId());

        _testStepService.deleteTestStep(prj, issue, testStepId);

        _loggerHelper.end("removeTestStep");

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Rank: moves one step to the position given in the path and returns the step as stored
     * afterwards.
     */
    @Operation(summary = "Ranks test step.", description = "Ranks test step to position indicated.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = TestStepData.class)), description = "Request has succeeded."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist.")
    })
    @PUT
    @Path("/{id}/rank/{position}")
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response rankTestStep(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Test step position.", required = true) @PathParam("position") String position) {

        _loggerHelper.start("rankTestStep");
        _loggerHelper.param(projectKey, id, position);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("rankTestStep");
            return validationResponse;
        }

        long testStepId;

        try {
            testStepId = Long.parseLong(id);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("rankTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        long positionValue;
        try {
            // A non-numeric position also gives 404, and it reuses the step id message.
            positionValue = Long.parseLong(position);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("rankTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);

        if (projectPermission != null) {
            _loggerHelper.end("rankTestStep");
            return projectPermission;
        }

        TestStep testStep = _testStepService.getTestStep(testStepId);

        if (testStep == null) {
            _loggerHelper.end("rankTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        if (!isInTree(prj, checkUser.appUser, testStep)) {
            _loggerHelper.end("rankTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
        }

        // The issue is needed both to count its steps and to let the service reorder them.
        MutableIssue stepIssue = _issueManager.getIssueObject(testStep.getIssueId());

        // a position below one moves the step to the end
        if (positionValue < NumberUtils.LONG_ONE) {
            List<TestStep> testSteps = _testStepService.getTestSteps(stepIssue);
            // The step count plus one puts the step last; with 4 steps, a position of 0 or -3
            // becomes 5.
            positionValue = testSteps.size() + NumberUtils.LONG_ONE;
        }

        try {
            // No move when the step is already at that position; a value that does not fit in an
            // int is turned into 400 by toIntExact.
            if (positionValue != testStep.getStepPosition()) {
                _testStepService.moveTestStep(stepIssue, testStepId, Math.toIntExact(positionValue));
            }
        } catch (ArithmeticException ae) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.position_exceeds_integer_max_value"))).build();
        }

        // Reloaded so the response holds the position set by the move.
        TestStep updatedTestStep = _testStepService.getTestStep(testStepId);

        TestStepData testStepData = _converterHelper.convertTestStepAoToJson(prj, updatedTestStep, checkUser.appUser);

        _loggerHelper.end("rankTestStep");

        return Response.ok(testStepData).build();
    }

    /**
     * Copy: creates a new step in the same issue with the source's description and expected result
     * and a name made unique by suffixes.
     */
    @Operation(summary = "Clones test step.", description = "Clones the test step by test step id.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "201", content = @Content(schema = @Schema(implementation = TestStepData.class)), description = "Request has succeeded and a new resource has been created as a result."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @POST
    @Path("/{id}/copy")
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response copyTestStep(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Test step id.", required = true) @PathParam("id") String id) {

        _loggerHelper.start("copyTestStep");
        _loggerHelper.param(projectKey, id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("copyTestStep");
            return validationResponse;
        }

        long testStepId;

        try {
            testStepId = Long.parseLong(id);
        } catch (NumberFormatException nfe) {
            _loggerHelper.end("copyTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);

        if (projectPermission != null) {
            _loggerHelper.end("copyTestStep");
            return projectPermission;
        }

        TestStep testStep = _testStepService.getTestStep(testStepId);

        if (testStep == null) {
            _loggerHelper.end("copyTestStep");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        if (!isInTree(prj, checkUser.appUser, testStep)) {
            _loggerHelper.end("copyTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
        }

        // The copy goes into the source step's issue; a null result gives 404 with the issue id in
        // the message.
        MutableIssue mutableIssue = _issueManager.getIssueObject(testStep.getIssueId());

        if (mutableIssue == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_issue_found_id", testStep.getIssueId()))).build();
        }

        // generate new name
        while (testStep.getName().length() <= ServiceConstants.NAME_LENGTH_MAX && _testStepService.checkName(testStep.getName(), mutableIssue.getId())) {
            // Appends " (copy)" until the name is unused in the issue or grows past the limit; if
            // "Login" and "Login (copy)" are both taken, the result is "Login (copy) (copy)". The
            // name is set on the loaded source entity object.
            testStep.setName(testStep.getName() + " (copy)");
        }

        // Reached when the loop stopped on length, or when the source name was already too long
        // and the loop never ran; both give 400.
        if (testStep.getName().length() > ServiceConstants.NAME_LENGTH_MAX) {
            _loggerHelper.end("copyTestStep");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.js.definitionteststeps.error.name.length", ServiceConstants.NAME_LENGTH_MAX))).build();
        }

        try {

            // Only name, description and expected result are passed, so the copy's position is
            // chosen by the service.
            TestStep createdTestStep = _testStepService.createTestStep(mutableIssue, testStep.getName(), testStep.getDescription(), testStep.getExpectedResult());

            TestStepData testStepData = _converterHelper.convertTestStepAoToJson(prj, createdTestStep, checkUser.appUser);

            return Response.status(Response.Status.CREATED).entity(testStepData).build();
        } catch (Exception ex) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        } finally {
            _loggerHelper.end("copyTestStep");
        }

    }

    /**
     * List: returns every step of an issue after the same key, issue, permission and tree gates as
     * create.
     */
    @Operation(summary = "Gets issue test steps.", description = "Gets all test steps of an issue by issue key.", tags = {
        "test-steps"
    })
    @ApiResponses({
        @ApiResponse(responseCode = "200", content = @Content(array = @ArraySchema(schema = @Schema(implementation = TestStepData.class))), description = "Request has succeeded."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist.")
    })
    @Path("/issues/{issueKey}")
    @GET
    @Produces({
        MediaType.APPLICATION_JSON
    })
    public Response getIssueTestSteps(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey) {

        _loggerHelper.start("getIssueTestSteps");
        _loggerHelper.param(projectKey, issueKey);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);

        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

        if (validationResponse != null) {
            _loggerHelper.end("getIssueTestSteps");
            return validationResponse;
        }

        // Blank key gives 404 before the issue lookup, as in create.
        if (StringUtils.isBlank(issueKey)) {
            _loggerHelper.end("getIssueTestSteps");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        MutableIssue mutableIssue = _issueManager.getIssueByCurrentKey(issueKey);

        if (mutableIssue == null) {
            _loggerHelper.end("getIssueTestSteps");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_issue_found", issueKey))).build();
        }

        Project prj = _projectManager.getProjectObjByKey(projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);

        if (projectPermission != null) {
            _loggerHelper.end("getIssueTestSteps");
            return projectPermission;
        }

        if (!isInTree(prj, checkUser.appUser, mutableIssue)) {
            _loggerHelper.end("getIssueTestSteps");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree"))).build();
        }

        // Each step is converted in the order getTestSteps returns it; an issue with no steps
        // gives 200 with an empty array.
        List<TestStepData> testSteps = _testStepService.getTestSteps(mutableIssue).stream().map(testStep -> _converterHelper.convertTestStepAoToJson(prj, testStep, checkUser.appUser)).collect(Collectors.toList());

        _loggerHelper.end("getIssueTestSteps");

        return Response.ok(testSteps).build();
    }

    /**
     * Not an HTTP resource method itself, since it has no HTTP annotations; it takes the
     * already-split multipart parts, stores each image under a generated name and records it as a
     * test step attachment.
     */
    public Response internalAddAttachmentToTestStep(String prjKey, String id, Collection<FilePartWrapper> fileParts) {
        _loggerHelper.start("addAttachmentToTestStep");
        _loggerHelper.param(prjKey, id, fileParts);

        Long stepId;

        try {
            // The id is parsed before any authentication check. A bad id gives 400 here, not the
            // 404 the other operations use, and this return happens outside the try below, so its
            // finally does not run.
            stepId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_id"))).build();
        }

        try {
            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, Role.PLAN);

            if (validationResponse != null) {
                return validationResponse;
            }

            // Normalises the key: null becomes empty, then it is trimmed and upper-cased, so " abc
            // " becomes "ABC". The normalised key is also used for the storage path and the
            // attachment record.
            prjKey = StringUtils.defaultString(prjKey).trim().toUpperCase();
            // Here the project is resolved through the permissions service with the user, not
            // through the project manager.
            Project prj = _permissionsService.getProjectByKey(checkUser.appUser, prjKey);

            Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
            if (projectPermission != null) {
                return projectPermission;
            }

            TestStep testStep = _testStepService.getTestStep(stepId);
            if (null == testStep) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_already_deleted"))).build();
            }

            // Same tree rule as the other step operations, using the step's issue id.
            if (!isInTree(prj, checkUser.appUser, testStep)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_tree"))).build();
            }

            List<AttachmentJsonBean> attachments = new ArrayList<>();

            // One directory per project key, step id and TEST_STEP type, built from the raw id
            // string.
            File directory = new File(AttachmentUtil.getFilePath(prjKey, id, AttachmentType.TEST_STEP));

            // mkdirs returns false when the directory already exists, and that case is only
            // logged; writing then goes on into it.
            if (!directory.mkdirs()) {
                _loggerHelper.debug("Folder already present.");
            }
            for (FilePartWrapper filePart : fileParts) {
                // The stored name is a random UUID plus the original extension, so two uploads of
                // "shot.png" never clash on disk; the original name is kept in the attachment
                // record.
                String uuidString = UUID.randomUUID().toString();
                String filename = uuidString + AttachmentUtil.getFileExtension(filePart.getName());
                File uploadFile = new File(directory, filename);

                // The whole part is read into memory before any check; passing null as expected
                // size turns off writeFile's byte-count comparison.
                ByteArrayOutputStream output = writeFile(filePart.getInputStream(), new ByteArrayOutputStream(), null);
                // The limit comes from the Jira property webwork.multipart.maxSize, read again for
                // each part. A non-numeric value throws NumberFormatException, which lands in the
                // generic 500 handler.
                long systemMaxFileSize = Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));
                String maxFileSizeMb = FileSize.format(systemMaxFileSize);

                // A part over the limit stops the request with 406. Parts handled earlier in the
                // same request stay written and recorded.
                if (output.size() > systemMaxFileSize) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with size " + output.size());

                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.size.limit", maxFileSizeMb))).build();
                }

                // The content type has to contain the substring "image", matched case-sensitively,
                // so "image/png" passes and "application/pdf" gives 406. A null content type
                // raises NullPointerException, handled below as 400.
                if (!filePart.getContentType().contains("image")) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with file type " + filePart.getContentType());

                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_step_invalid_file", maxFileSizeMb))).build();
                }

                // try-with-resources closes the file stream even when the write fails.
                try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                    output.writeTo(fos);
                    fos.flush();
                }

                // Records the original name, the UUID file name, the buffered byte count and the
                // content type, attributed to the current user.
                Attachment attachment = _attachmentService.add(prjKey, id, AttachmentType.TEST_STEP, filePart.getName(), filename, output.size(), filePart.getContentType(), checkUser.appUser);

                // Each stored file is mapped to a JSON bean immediately, so the reply lists the
                // parts in upload order.
                attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser.appUser, _userBeanFactory, _userManager, _urlHelper, prj));

                _loggerHelper.debug("Uploaded file `" + filename + "` with size " + uploadFile.length() + " exist in `" + uploadFile.getAbsolutePath() + "`.");
            }

            // 201 when at least one file was stored; an empty collection of parts gives 200 with
            // an empty list.
            if (!attachments.isEmpty()) {
                return Response.status(Response.Status.CREATED).entity(attachments).build();
            }

            return Response.status(Response.Status.OK).entity(attachments).build();

        } catch (NullPointerException ex) {
            _loggerHelper.debug("Add attachment Error File not provided");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.null"))).build();
        } catch (Exception ex) {
            _loggerHelper.debug("Add attachment Error" + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage())).build();

        } finally {
            _loggerHelper.end("addAttachmentToTestStep");
        }
    }

    /**
     * Reads the whole stream into out. When an expected size is given, a different byte count
     * raises IOException. Every failure, including that mismatch, is rethrown wrapped in a new
     * IOException. The input is closed on every path.
     */
    private ByteArrayOutputStream writeFile(InputStream in, ByteArrayOutputStream out, Long expectedFileSize) throws IOException {
        try {
            IOUtils.copy(in, out);

            if (expectedFileSize != null) {
                Long bytesWrittenToDisk = (long) out.size();
                if (!expectedFileSize.equals(bytesWrittenToDisk)) {
                    throw new IOException(String.format("Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.",
                            bytesWrittenToDisk, expectedFileSize));
                }
            }
            // Closes the stream on success; the finally block closes it again, and closeQuietly
            // swallows any IOException from that second close.
            in.close();
            return out;
        } catch (Exception e) {
            // Wraps every exception here as the cause of a new IOException, including the
            // size-mismatch IOException thrown just above.
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * True when the step's issue id is an item of the project's definition tree or, failing that,
     * its plan tree; the plan tree is queried only when the definition lookup returns null. The
     * logging calls all run before the lookup and do not affect the result.
     */
    private boolean isInTree(Project prj, ApplicationUser applicationUser, TestStep testStep) {
        _loggerHelper.start("isInTree");
        _loggerHelper.param(prj, applicationUser, testStep);
        _loggerHelper.end("isInTree");

        return _projectTreeService.getItemByItemId(prj, testStep.getIssueId(), TYPE.DEFINITION) != null || _projectTreeService.getItemByItemId(prj, testStep.getIssueId(), TYPE.PLAN) != null;
    }

    /**
     * Same test as the step overload, keyed by the issue's own id; create and list use it before
     * any step exists for the issue.
     */
    private boolean isInTree(Project prj, ApplicationUser applicationUser, MutableIssue mutableIssue) {
        _loggerHelper.start("isInTree");
        _loggerHelper.param(prj, applicationUser, mutableIssue);
        _loggerHelper.end("isInTree");

        return _projectTreeService.getItemByItemId(prj, mutableIssue.getId(), TYPE.DEFINITION) != null || _projectTreeService.getItemByItemId(prj, mutableIssue.getId(), TYPE.PLAN) != null;
    }
}
