package com.landetra.testmanagement.rest.v2;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.FolderCreateData;
import com.landetra.testmanagement.model.objects.FolderData;
import com.landetra.testmanagement.model.objects.FolderIssueData;
import com.landetra.testmanagement.model.objects.FolderPositionData;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.ParameterOverwriteData;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.TypeParam;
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
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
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
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This is the REST class referring to definition test plan endpoints.
 */
public abstract class TestPlanREST {
    /**
     * Created in the constructor rather than injected. Endpoints call start and param with their
     * label on entry, error on caught exceptions, and end when they finish, mostly from a finally
     * block.
     */
    private final LoggerHelper _loggerHelper;
    /**
     * Read through RestHelper.checkAuthenticatedAccess. The resulting CheckResult carries the
     * ApplicationUser that later calls use for project lookup, tree changes and attachment
     * ownership.
     */
    private final JiraAuthenticationContext _jiraAuthContext;
    /**
     * Turns every error key into the text of an ErrorMessage body. Keys that take arguments
     * receive the raw path text, a parsed id, a name or a limit.
     */
    private final I18nHelper _i18nHelper;
    /**
     * Used only where a Jira issue must be found: by key, ignoring case, when adding an issue to a
     * folder, and by numeric id when overwriting parameter values.
     */
    private final IssueManager _issueManager;
    /**
     * Resolves the project from its key for the current user, and is passed into the role and
     * project permission checks of RestHelper.
     */
    private final PermissionsService _permissionsService;
    /**
     * Holds the plan folder tree. Folders carry a type, parent, previous parent, plan id and
     * position; items carry a folder, plan id, position and position time. Nearly every folder and
     * item endpoint goes through it.
     */
    private final ProjectTreeService _projectTreeService;
    /**
     * Stores or clears the value a parameter takes for one tree item inside a plan; it is called
     * only from overwriteTestParameters.
     */
    private final ParameterPlanValueService _parameterPlanValueService;
    /**
     * Lists the parameters defined for an issue and finds one by key; both lookups feed
     * overwriteTestParameters and validateTestParameter.
     */
    private final ParameterService _parameterService;
    /**
     * Loads, creates, modifies, deletes and validates plans. Several of its validate methods
     * return a ready error Response or null, and callers return any non-null value unchanged.
     */
    private final TestPlanService _testPlanService;
    /**
     * Builds the JSON objects returned for folders and tree items. Its boolean flags choose
     * whether issues, test steps, parameters and folder numbering are included.
     */
    private final ConverterHelper _converterHelper;
    /**
     * This field, _userManager and _urlHelper are only handed to AttachmentUtil when a stored
     * upload is mapped to an AttachmentJsonBean.
     */
    private final UserBeanFactory _userBeanFactory;
    private final UserManager _userManager;
    private final UrlHelper _urlHelper;
    /**
     * Records each stored upload against the project key, the raw folder id and the FOLDER
     * attachment type.
     */
    private final AttachmentService _attachmentService;
    /**
     * Used by the one-argument mapTestPlanToTestPlanData to load the plan's configuration when its
     * id is positive.
     */
    private final TestConfigurationService _testConfigurationService;
    /**
     * Its fillChildren collects the folder and issue tree of a plan into flat lists for
     * copyTestPlan.
     */
    private final ProjectTreeOperationService _projectTreeOperationService;
    /**
     * Recreates the collected folders and issues under the new plan in copyTestPlan.
     */
    private final TestPlanCopyOperationService _testPlanCopyOperationService;
    /**
     * Passed to RestHelper.checkProjectPermission together with _permissionsService.
     */
    private final PermissionAccessService _permissionAccessService;

    /**
     * Appended repeatedly by copyTestPlan until TestPlanService reports the name as free. A plan
     * "Smoke" becomes "Smoke (copy)", and if that is taken, "Smoke (copy) (copy)".
     */
    private final String COPY_SUFFIX = " (copy)";

    /**
     * Plugin constructor.
     */
    @Inject
    protected TestPlanREST(AttachmentService attachmentService,
                           JiraAuthenticationContext jiraAuthContext,
                           I18nHelper i18nHelper,
                           IssueManager issueManager,
                           PermissionsService permissionsService,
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
        // The logger category is the literal TestPlanREST.class, so concrete subclasses of this
        // abstract class log under this class name rather than their own.
        this._loggerHelper = new LoggerHelper(TestPlanREST.class);
        this._jiraAuthContext = jiraAuthContext;
        this._i18nHelper = i18nHelper;
        this._issueManager = issueManager;
        this._permissionsService = permissionsService;
        this._projectTreeService = projectTreeService;
        this._parameterPlanValueService = parameterPlanValueService;
        this._parameterService = parameterService;
        this._testPlanService = testPlanService;
        this._converterHelper = converterHelper;
        this._userManager = userManager;
        this._userBeanFactory = userBeanFactory;
        this._urlHelper = urlHelper;
        this._attachmentService = attachmentService;
        this._testConfigurationService = testConfigurationService;
        this._projectTreeOperationService = projectTreeOperationService;
        this._permissionAccessService = permissionAccessService;
        this._testPlanCopyOperationService = testPlanCopyOperationService;
    }

    /**
     * Creates a folder inside a plan. The body names the folder and may name a parent; a missing
     * parent, or a parent id equal to the no-parent id, puts the folder under the plan's root
     * folder. Checks run in this order: plan exists, name has no forbidden character, parent id
     * present, parent exists and is of PLAN type, name not already used by a sibling. The folder
     * is then added, the parent's folders are reindexed, and the stored folder is returned with
     * 201, without issues, steps or parameters.
     */
    @Operation(
            summary = "Adds test plan folder.",
            description = "Adds a folder in a test plan.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "201",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderData.class))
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
    @Path("/{planId}/folders")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTestPlanFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                      @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                      @Parameter(description = "Folder creation details request body.", required = true, schema = @Schema(implementation = FolderCreateData.class))
                                          FolderCreateData folderCreateData) {
        // Logging starts before authentication, so rejected calls are traced as well.
        this._loggerHelper.start("addTestPlanFolder");
        this._loggerHelper.param(projectKey, planId, folderCreateData);

        // The role check takes the CheckResult of the authentication check and returns a ready
        // error response, or null when the caller may go on with PLAN features.
        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        // The key was normalised just above, so " abc " and "ABC" name the same project, and a
        // null key becomes an empty string instead of failing. The project found here goes
        // straight to checkProjectPermission below.
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        // A non-null response from the permission check already holds status and message, so it is
        // returned unchanged.
        if (null != projectPermission) {
            return projectPermission;
        }

        // Long.parseLong rejects "abc", "" and null with NumberFormatException, so each gives 400
        // quoting the raw value. "12" and "-3" parse and are judged later by the lookup.
        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            // The same three-part test is reused by the plan endpoints. A soft-deleted plan, or
            // one with an empty name, is reported exactly like a missing one, with 404 quoting the
            // parsed id.
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // Rejects names holding any of \ / : * ? " < > |, so "Q1/Q2" gives 400 while "Q1-Q2"
            // passes. The pattern is compiled on every call. A null name makes matcher throw
            // NullPointerException, which reaches the generic catch and returns 500.
            final Pattern folderInvalidCharsPattern = Pattern.compile("[\\\\/:*?\"<>|]");

            // Check name for invalid characters
            if (folderInvalidCharsPattern.matcher(folderCreateData.name).find()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_name")))
                        .build();
            }

            // A parent object without an id is refused here, before id.intValue() below could be
            // reached on a null.
            if (null != folderCreateData.parent && null == folderCreateData.parent.id) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_id_required")))
                        .build();
            }

            // Retrieving parent folder
            final ProjectTreeFolder parentFolder;
            // The parent id is compared as an int. When the body has no parent, or its id equals
            // the service's no-parent id, the else branch picks the plan's root folder instead of
            // a stored folder.
            if (null != folderCreateData.parent && folderCreateData.parent.id.intValue() != this._projectTreeService.getNoParentId()) {
                // A non-positive id that is not the no-parent id, or an id the project tree does
                // not know, gives 404.
                if (folderCreateData.parent.id.intValue() <= 0 || null == this._projectTreeService.getFolder(project, folderCreateData.parent.id.intValue())) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_not_found")))
                            .build();
                }

                parentFolder = this._projectTreeService.getFolder(project, folderCreateData.parent.id.intValue());
                // The parent must belong to the PLAN tree; a folder of another tree type gives 400
                // quoting the id.
                if (parentFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", folderCreateData.parent.id)))
                            .build();
                }
            } else {
                // Retrieving root folder
                parentFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            }

            // Guards the root lookup of the else branch, which may return null; the other branch
            // has already tested that the folder exists.
            if (null == parentFolder) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_not_found")))
                        .build();
            }

            // Check for duplicate folder name
            final boolean duplicateFolderFlag = this._projectTreeService.checkForDuplicateFolderName(project, parentFolder, folderCreateData.name, ProjectTreeService.TYPE.PLAN);
            // Names are compared among the chosen parent's PLAN folders, and a clash gives 409
            // quoting the requested name.
            if (duplicateFolderFlag) {
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.duplicate_folder_name", folderCreateData.name)))
                        .build();
            }

            // Add folder to project tree
            final TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, parentFolder, testPlan);
            // TypeParam carries the tree type, parent and plan into addFolder. The body's
            // description and position pass through unchanged and may be null.
            final ProjectTreeFolder newFolder = this._projectTreeService.addFolder(project, folderCreateData.name, folderCreateData.description, parentFolder, typeParam, folderCreateData.position);

            // Reindex
            this._projectTreeService.reindexDefinitionFolder(project, parentFolder, ProjectTreeService.TYPE.PLAN);

            // Build response data
            final FolderData folderData = this._converterHelper.convertProjectTreeFolderToJSON(
                    this._projectTreeService.getFolder(project, newFolder.getID()),
                    project,
                    checkUser.appUser,
                    false,
                    false,
                    false,
                    false,
                    ProjectTreeService.TYPE.PLAN);

            // Before this return, the parent's PLAN folders are reindexed and the new folder is
            // re-read by id. The response therefore shows its state after reindexing, not the
            // object addFolder returned. The four false flags leave out issues, test steps,
            // parameters and folder numbering.
            return Response.status(Response.Status.CREATED).entity(folderData).build();
        } catch (InvalidParameterException e) {
            // InvalidParameterException is a RuntimeException, so it has to be caught before the
            // general handler to map to 400 instead of 500.
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            // The finally block runs for every return inside the try, including the 400, 404 and
            // 409 ones.
            this._loggerHelper.end("addTestPlanFolder");
        }
    }

    /**
     * Deletes one folder of a plan by its id. The folder must exist and must not be a plan root,
     * meaning a PLAN folder whose parent id is at or below the no-parent id. It must also be a
     * PLAN folder of this very plan. Success returns 204 with no body.
     */
    @Operation(
            summary = "Removes test plan folder.",
            description = "Removes test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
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
    @Path("/{planId}/folders/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTestPlanFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                         @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                         @Parameter(description = "Folder id.", required = true) @PathParam("id") String id) {
        // The label is kept in a local so that the explicit end calls on the early returns and the
        // one in finally use the same text.
        final String removeTestPlanFolder = "removeTestPlanFolder";
        this._loggerHelper.start(removeTestPlanFolder);
        this._loggerHelper.param(projectKey, planId, id);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            // These returns come before the try block, so end is called by hand here and on the
            // parse failures below.
            this._loggerHelper.end(removeTestPlanFolder);
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(removeTestPlanFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        // Parsed separately from the plan id so that a bad folder id gets its own message. "-1"
        // parses and is then looked up like any other id.
        final long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(removeTestPlanFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_id", id))).build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // Get folder from project tree
            final ProjectTreeFolder folder = this._projectTreeService.getFolder(project, folderId);
            // The folder is fetched by id across the whole project, so the checks below decide
            // whether it belongs to this plan.
            if (null == folder) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist")))
                        .build();
            }

            // The root test comes before the ownership test, so the root of any plan gets the
            // specific root message. Example: a PLAN folder whose parent equals getNoParentId()
            // gives 400 cannot_delete_root_plan_folder.
            if (folder.getType() == ProjectTreeService.TYPE.PLAN.getValue() && folder.getParent() <= this._projectTreeService.getNoParentId()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.cannot_delete_root_plan_folder", id)))
                        .build();
            }

            // A folder of another tree type or of a different plan gives 400 rather than 404,
            // quoting the raw path id.
            if (folder.getType() != ProjectTreeService.TYPE.PLAN.getValue() || folder.getPlanId() != testPlanId) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", id))).build();
            }

            // Delete folder from project tree
            this._projectTreeService.deleteFolder(project, folderId, checkUser.appUser);
            // Reaching here means deleteFolder, called with the current user, returned without
            // throwing; 204 sends no body.
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data"))).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end(removeTestPlanFolder);
        }
    }

    /**
     * Removes a tree item from a plan folder. The path carries the tree item id, not an issue id
     * or key. The body picks the folder, and no folder, or the no-parent id, means the plan root.
     * The item is deleted and the folder's items reindexed only when the item sits in that folder;
     * otherwise nothing changes and 204 is still returned.
     */
    @Operation(
            summary = "Removes issue from test plan folder.",
            description = "Removes issue from test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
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
    @Path("/{planId}/issues/{itemId}/remove/folder")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeIssueFromFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                          @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                          @Parameter(description = "Item id.", required = true) @PathParam("itemId") String itemId,
                                          @Parameter(description = "Folder position details request body.", required = true, schema = @Schema(implementation = FolderPositionData.class))
                                              FolderPositionData folderPositionData) {
        this._loggerHelper.start("removeIssueFromFolder");
        this._loggerHelper.param(projectKey, planId, itemId, folderPositionData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        // The item id is a tree item id; text such as "x7" gives 400 quoting the raw value.
        final long issueItemID;
        try {
            issueItemID = Long.parseLong(itemId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_item_id", itemId))).build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // Get item from project tree
            final ProjectTreeItem item = this._projectTreeService.getItem(project, issueItemID);
            // Lookup by tree item id within the project; an unknown id gives 404 quoting the
            // parsed number.
            if (null == item) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found", issueItemID)))
                        .build();
            }

            // Check if item is in test plan
            if (item.getPlanId() != testPlanId) {
                // An item that exists but belongs to another plan also gives 404, with a message
                // specific to that case.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_removed_in_plan", issueItemID)))
                        .build();
            }

            // Retrieving target folder
            final ProjectTreeFolder targetFolder;
            // A folder object without an id is refused before intValue() is called on it below. A
            // null body is not tested and fails on the field access, ending in the generic 500.
            if (null != folderPositionData.folder && null == folderPositionData.folder.id) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.null_folder_id")))
                        .build();
            }

            // The target is chosen as in addTestPlanFolder: an explicit, stored PLAN folder, or
            // the plan root when the folder is absent or its id is the no-parent value.
            if (null != folderPositionData.folder && folderPositionData.folder.id.intValue() != this._projectTreeService.getNoParentId()) {
                if (folderPositionData.folder.id.intValue() <= 0 || null == this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue())) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder")))
                            .build();
                }

                targetFolder = this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue());
                if (targetFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", folderPositionData.folder.id))).build();
                }
            } else {
                // Retrieving root folder
                targetFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            }

            if (null == targetFolder) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
            }

            // Remove item if it's in the specified folder
            final int targetFolderId = targetFolder.getID();
            // Comparing folder ids means the item is removed only from the folder the caller
            // names. Example: item in folder 12, body names folder 15, nothing is deleted and the
            // call still returns 204.
            if (item.getFolder() == targetFolderId) {
                // Delete item from project tree
                this._projectTreeService.deleteItem(project, item.getID());
                // After the deletion, the remaining items of that folder are reindexed with the
                // current user.
                this._projectTreeService.reindexDefinitionFolderItems(project, targetFolder, ProjectTreeService.TYPE.PLAN, checkUser.appUser);
            }

            // Also returned when the item was in a different folder and nothing was removed.
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data"))).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        } finally {
            this._loggerHelper.end("removeIssueFromFolder");
        }
    }

    /**
     * Returns the whole root folder of a plan as JSON. The query flags choose whether issues, test
     * steps and parameters are embedded and whether folder names get numbering. When the flags are
     * absent, the first three default to true and numbering to false.
     */
    @Operation(
            summary = "Gets test plan folders.",
            description = "Gets test plan folders.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderData.class))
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
    @Path("/{planId}/folders")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlanFolders(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                       @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                       @Parameter(description = "Indicator to include issues in response data.") @DefaultValue("true") @QueryParam("includeIssues")
                                              boolean includeIssues,
                                       @Parameter(description = "Indicator to include test steps in response data.") @DefaultValue("true") @QueryParam("includeTestSteps")
                                              boolean includeTestSteps,
                                       @Parameter(description = "Indicator to include test parameters in response data.") @DefaultValue("true") @QueryParam("includeTestParameters")
                                              boolean includeTestParameters,
                                       @Parameter(description = "Indicator to include numbering in folder names.") @DefaultValue("false") @QueryParam("prefixFolders")
                                               boolean prefixFolders) {
        this._loggerHelper.start("getTestPlanFolders");
        this._loggerHelper.param(projectKey, planId, includeIssues, includeTestSteps, includeTestParameters, prefixFolders);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId)))
                    .build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId)))
                        .build();
            }

            // Get folder for plan
            final ProjectTreeFolder rootFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            // A live plan without a root folder is reported as 500, not as 404 like a missing
            // plan.
            if (null == rootFolder) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.root_folder_not_found")))
                        .build();
            }

            // A root of another tree type gives 400, and the message argument is the root's plan
            // id.
            if (rootFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", rootFolder.getPlanId()))).build();
            }

            // Get folder data
            final FolderData folderData = this._converterHelper.convertProjectTreeFolderToJSON(
                    rootFolder,
                    project,
                    checkUser.appUser,
                    includeIssues,
                    includeTestSteps,
                    includeTestParameters,
                    prefixFolders,
                    ProjectTreeService.TYPE.PLAN);

            // Converted from the root, so nested folders and, according to the flags, their issues
            // come back in one response.
            return Response.ok(folderData).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data"))).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("getTestPlanFolders");
        }
    }

    /**
     * Returns one folder of a plan. A positive id naming a stored PLAN folder returns that folder,
     * and an id equal to the no-parent id returns the plan root. Any other id gives 404. The query
     * flags behave as in getTestPlanFolders.
     */
    @Operation(
            summary = "Gets test plan folder.",
            description = "Gets test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderData.class))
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
    @Path("/{planId}/folders/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlanFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                      @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                      @Parameter(description = "Test plan folder id.", required = true) @PathParam("id") String id,
                                      @Parameter(description = "Indicator to include issues in response data.") @DefaultValue("true") @QueryParam("includeIssues")
                                              boolean includeIssues,
                                      @Parameter(description = "Indicator to include test steps in response data.") @DefaultValue("true") @QueryParam("includeTestSteps")
                                              boolean includeTestSteps,
                                      @Parameter(description = "Indicator to include test parameters in response data.") @DefaultValue("true") @QueryParam("includeTestParameters")
                                              boolean includeTestParameters,
                                      @Parameter(description = "Indicator to include numbering in folder names.") @DefaultValue("false") @QueryParam("prefixFolders")
                                               boolean prefixFolders) {
        this._loggerHelper.start("getTestPlanFolder");
        this._loggerHelper.param(projectKey, planId, id, includeIssues, includeTestSteps, includeTestParameters, prefixFolders);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId)))
                    .build();
        }

        final long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_id", id)))
                    .build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId)))
                        .build();
            }

            // Get folder
            final ProjectTreeFolder folder;
            // A positive, stored id is tried first, and only otherwise is the id compared with the
            // no-parent value. So "7" names a stored folder while the no-parent id names the root.
            // The stored folder is fetched twice, once for the test and once for use.
            if (folderId > 0 && null != this._projectTreeService.getFolder(project, folderId)) {
                // Get from project tree
                folder = this._projectTreeService.getFolder(project, folderId);

                if (folder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", id)))
                            .build();
                }
            } else if (folderId == this._projectTreeService.getNoParentId()) {
                // Retrieving root folder
                folder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            } else {
                // Negative ids, unknown positive ids, and zero when it is not the no-parent value
                // all end here.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
            }

            // Only the root branch can leave this null, and it gets the same message as an unknown
            // id.
            if (null == folder) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist")))
                        .build();
            }

            // Get folder data
            final FolderData folderData = this._converterHelper.convertProjectTreeFolderToJSON(
                    folder,
                    project,
                    checkUser.appUser,
                    includeIssues,
                    includeTestSteps,
                    includeTestParameters,
                    prefixFolders,
                    ProjectTreeService.TYPE.PLAN);

            // Conversion starts at the chosen folder, so only its subtree is returned.
            return Response.ok(folderData).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("getTestPlanFolder");
        }
    }

    /**
     * Renames or re-describes a plan folder and can change its place among its siblings; its
     * parent stays the same. TestPlanService validates the plan and body first. An empty name
     * keeps the old one, and a sibling name clash gives 400. The folder is then edited, the
     * requested position is clamped and applied if it differs, and processFolderMove builds the
     * reply or reverts.
     */
    @Operation(
            summary = "Updates test plan folder.",
            description = "Updates test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderData.class))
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
    @Path("/{planId}/folders/{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestPlanFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                         @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                         @Parameter(description = "Test plan folder id.", required = true) @PathParam("id") String id,
                                         @Parameter(description = "Folder creation details request body.", required = true, schema = @Schema(implementation = FolderCreateData.class))
                                            FolderCreateData folderCreateData) {
        final String updateTestPlanFolder = "updateTestPlanFolder";
        this._loggerHelper.start(updateTestPlanFolder);
        this._loggerHelper.param(projectKey, planId, id, folderCreateData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            this._loggerHelper.end(updateTestPlanFolder);
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            this._loggerHelper.end(updateTestPlanFolder);
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(updateTestPlanFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        final long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(updateTestPlanFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_id", id))).build();
        }

        // Get source folder from project tree
        final ProjectTreeFolder sourceFolder = this._projectTreeService.getFolder(project, folderId);
        // Loaded before the try so its previous parent and position can be captured before any
        // change. An unknown folder id gives 404 here, before the plan itself is looked up.
        if (null == sourceFolder) {
            this._loggerHelper.end(updateTestPlanFolder);
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_source_folder"))).build();
        }

        // getPreviousParent and getPosition are read before editing or moving, and handed to
        // processFolderMove so that a failed response build can restore them.
        final long prevParentBeforeMove = sourceFolder.getPreviousParent();
        final long prevPositionBeforeMove = sourceFolder.getPosition();

        // The service gets the project, plan id, folder, body and folder id, and returns a
        // complete error response, or null when the update may proceed.
        try {
            // Validating test plan and folder
            final Response validateTestPlanAndFolder = this._testPlanService.validateTestPlanAndFolder(project, testPlanId, sourceFolder, folderCreateData, folderId);

            // Return the validation response, either error code or null
            if (null != validateTestPlanAndFolder)
                return validateTestPlanAndFolder;

            // Kept as an int for the edit and move calls, which take the folder's own id rather
            // than the parsed long.
            final int sourceFolderId = sourceFolder.getID();

            // Resolved from the folder's current parent id. It bounds the duplicate check, the
            // sibling count and the reindex below.
            final ProjectTreeFolder parentFolder = this._projectTreeService.getFolder(project, sourceFolder.getParent());

            // Keep the existing name when none is submitted
            if (null == folderCreateData.name || folderCreateData.name.isEmpty()) {
                // Only null or "" keeps the old name; a name made of spaces is passed on as given.
                folderCreateData.name = sourceFolder.getName();
            }

            // Check for duplicate folder name
            final boolean duplicateFolderFlag = this._projectTreeService.checkForDuplicateFolderNameUpdate(project, parentFolder, sourceFolder, folderCreateData.name, ProjectTreeService.TYPE.PLAN);
            // The update variant of the duplicate check is also given the folder being edited. A
            // clash here gives 400, while the same clash on creation gives 409.
            if (duplicateFolderFlag) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.duplicate_folder_name", folderCreateData.name))).build();
            }

            // Update folder details in project tree
            ProjectTreeFolder updatedFolder = this._projectTreeService.editFolder(project, sourceFolderId, folderCreateData.name, folderCreateData.description);

            // editFolder has already saved name and description. The PLAN-type siblings under the
            // same parent now set the upper bound for the position.
            final List<ProjectTreeFolder> childrenFolders = this._projectTreeService.getChildrenFolders(project, parentFolder, ProjectTreeService.TYPE.PLAN);

            // A missing position, or one outside 1 to the sibling count, becomes the sibling
            // count. Example: with 4 siblings, a requested 0, 9 or null gives 4, and a requested 2
            // stays 2.
            if (null == folderCreateData.position || folderCreateData.position < 1 || folderCreateData.position > childrenFolders.size()) {
                folderCreateData.position = (long) childrenFolders.size();
            }

            // The move and reindex run only when the requested position differs from the folder's
            // actual one, so a rename alone leaves sibling order untouched.
            final long folderPosition = this._projectTreeService.getActualFolderPosition(project, updatedFolder);
            if (folderPosition != folderCreateData.position) {
                // Move folder position
                this._projectTreeService.moveFolderPosition(project, updatedFolder.getID(), parentFolder.getID(), folderCreateData.position, ProjectTreeService.TYPE.PLAN);
                // moveFolderPosition was given the unchanged parent id, so the folder only changes
                // its order; the parent's folders are then reindexed.
                this._projectTreeService.reindexDefinitionFolder(project, parentFolder, ProjectTreeService.TYPE.PLAN);

                // Re-read so the response shows the position after the move and reindex.
                updatedFolder = this._projectTreeService.getFolder(project, updatedFolder.getID());
            }

            // processFolderMove returns 200 with the converted folder. If conversion throws, it
            // reverts to the captured parent and position and returns 500.
            return processFolderMove(project, updatedFolder, sourceFolder, prevParentBeforeMove, prevPositionBeforeMove, checkUser.appUser);
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data"))).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end(updateTestPlanFolder);
        }
    }

    /**
     * Moves a plan folder under another folder of the same plan and can set its position there.
     * The source is loaded before the try so its previous parent and position are captured.
     * TestPlanService validates the plan with the source, then the body's position data, then the
     * source with the target; the two folders must share a plan and must differ. A different
     * parent triggers moveFolderByPosition. The position is then settled by the service and, if it
     * differs, applied with a reindex of the target.
     */
    @Operation(
            summary = "Moves folder to another folder.",
            description = "Moves a test plan folder to another test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderData.class))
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
    @Path("/{planId}/folders/{id}/move")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveFolderToFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                       @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                       @Parameter(description = "Test plan folder id.", required = true) @PathParam("id") String id,
                                       @Parameter(description = "Folder position details request body.", required = true, schema = @Schema(implementation = FolderPositionData.class))
                                           FolderPositionData folderPositionData) {
        final String moveFolderToFolder = "moveFolderToFolder";
        this._loggerHelper.start(moveFolderToFolder);
        this._loggerHelper.param(projectKey, planId, id, folderPositionData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            this._loggerHelper.end(moveFolderToFolder);
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            this._loggerHelper.end(moveFolderToFolder);
            return projectPermission;
        }

        // Planid request param
        final long testPlanId;
        // A bad plan id here uses the invalid_plan_id_target message rather than invalid_plan_id.
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(moveFolderToFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id_target", planId))).build();
        }

        final long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            this._loggerHelper.end(moveFolderToFolder);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_id", id))).build();
        }

        // Retrieve folder from project tree
        ProjectTreeFolder sourceFolder = this._projectTreeService.getFolder(project, folderId);
        // The source is looked up before the plan, and an unknown id gives 404
        // invalid_source_folder.
        if (null == sourceFolder) {
            this._loggerHelper.end(moveFolderToFolder);
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_source_folder"))).build();
        }

        // Captured before any change, for the revert in processFolderMove.
        final long prevParentBeforeMove = sourceFolder.getPreviousParent();
        final long prevPositionBeforeMove = sourceFolder.getPosition();

        // The plan may be null here. validateTestPlanAndSourceFolder receives it as it is, with
        // the folder and both ids, and returns the error response or null.
        try {
            // Retrieve test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            // Validating test plan and source folder
            final Response validateTestPlanAndSourceFolder = this._testPlanService.validateTestPlanAndSourceFolder(testPlan, sourceFolder, folderId, testPlanId);

            // Return the validation response, either error code or null
            if (null != validateTestPlanAndSourceFolder) {
                return validateTestPlanAndSourceFolder;
            }

            // The source id as an int, used as identity for the move calls and for the self-move
            // check.
            final int sourceFolderId = sourceFolder.getID();

            // Validating folder position
            final Response validateFolderPosition = this._testPlanService.validateFolderPosition(folderPositionData, project);
            // Return the validation response, either error code or null
            if (null != validateFolderPosition) {
                // validateFolderPosition runs before folderPositionData.folder.id is read below.
                return validateFolderPosition;
            }

            // The target is first looked up as a stored folder by the int value of the body id.
            ProjectTreeFolder targetFolder = this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue());
            // The no-parent id overrides that lookup with the plan's root folder, even if a stored
            // folder carries the same id.
            if (folderPositionData.folder.id.intValue() == this._projectTreeService.getNoParentId()) {
                targetFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            }

            // Validating source and target folder together
            final Response validateTargetFolder = this._testPlanService.validateTargetFolder(project, targetFolder, sourceFolder);
            // Return the validation response, either error code or null
            if (null != validateTargetFolder) {
                // validateTargetFolder sees both folders and returns its own error response or
                // null.
                return validateTargetFolder;
            }

            // Moving a folder into a folder of another plan gives 400 invalid_plan_id_target,
            // without an argument.
            if (sourceFolder.getPlanId() != targetFolder.getPlanId()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id_target"))).build();
            }

            final int targetFolderId = targetFolder.getID();
            // A folder cannot be moved into itself; the code answers that with 500 quoting the
            // folder id.
            if (sourceFolderId == targetFolderId) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.same_source_target_folder", sourceFolderId))).build();
            }

            // A reparent happens only when the target differs from the current parent, so a move
            // that stays under the same parent only reorders.
            if (sourceFolder.getParent() != targetFolderId) {
                this._projectTreeService.moveFolderByPosition(project, sourceFolderId, targetFolderId, ProjectTreeService.TYPE.PLAN);

                // Re-read so that its parent and position reflect the reparent before the position
                // comparison below.
                sourceFolder = this._projectTreeService.getFolder(project, sourceFolderId);
            }

            // Checking and validating folder position
            folderPositionData.position = this._testPlanService.validateAndUpdateFolderPosition(folderPositionData, targetFolder, project);

            // validateAndUpdateFolderPosition has just written its result back into the body, and
            // that value is compared with the folder's actual position in the target.
            final long folderPosition = this._projectTreeService.getActualFolderPosition(project, sourceFolder);
            if (folderPosition != folderPositionData.position) {
                // Applies the position inside the target, then reindexes the target's PLAN
                // folders.
                this._projectTreeService.moveFolderPosition(project, sourceFolderId, targetFolderId, folderPositionData.position, ProjectTreeService.TYPE.PLAN);
                this._projectTreeService.reindexDefinitionFolder(project, targetFolder, ProjectTreeService.TYPE.PLAN);
            }

            // The folder is re-read by the parsed path id for the response. The earlier
            // sourceFolder object is passed only for the revert.
            return processFolderMove(project, this._projectTreeService.getFolder(project, folderId), sourceFolder, prevParentBeforeMove, prevPositionBeforeMove, checkUser.appUser);
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data"))).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        } finally {
            this._loggerHelper.end(moveFolderToFolder);
        }
    }

    /**
     * Adds a Jira issue, named by its key, to a plan folder as a new tree item, optionally at a
     * given position. The issue must exist before the plan is even loaded. The target folder is
     * chosen as in removeIssueFromFolder and the item is added. A result sitting in another folder
     * is reported as the issue already being in the plan. The position is clamped to the folder's
     * item count and applied by setting the item's position time next to the item found at that
     * position, after which the folder is reindexed.
     */
    @Operation(
            summary = "Adds issue to folder.",
            description = "Adds issue to a test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderIssueData.class))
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
    @Path("/{planId}/issues/{issueKey}/add/folder")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addIssueToFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                     @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                     @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
                                     @Parameter(description = "Folder position details request body.", required = true, schema = @Schema(implementation = FolderPositionData.class))
                                         FolderPositionData folderPositionData) {
        this._loggerHelper.start("addIssueToFolder");
        this._loggerHelper.param(projectKey, planId, issueKey, folderPositionData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId)))
                    .build();
        }

        // Retrieving the issue using the issueKey
        if (null == this._issueManager.getIssueByKeyIgnoreCase(issueKey.trim())) {
            // The key is trimmed and matched ignoring case, so " abc-12 " finds ABC-12. The same
            // lookup runs again further down to get the Issue object.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", issueKey)))
                    .build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // Retrieving target folder
            final ProjectTreeFolder targetFolder;
            // A body folder without an id gives 400 before intValue() is reached.
            if (null != folderPositionData.folder && null == folderPositionData.folder.id) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.null_folder_id")))
                        .build();
            }

            // A folder or id that is absent, or equal to the no-parent id, means the root.
            // Otherwise the id must be positive, stored and of PLAN type.
            if (null != folderPositionData.folder && folderPositionData.folder.id.intValue() != this._projectTreeService.getNoParentId()) {
                if (folderPositionData.folder.id.intValue() <= 0 || null == this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue())) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder")))
                            .build();
                }

                targetFolder = this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue());
                if (targetFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", folderPositionData.folder.id)))
                            .build();
                }
            } else {
                // Retrieving root folder
                targetFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            }

            if (null == targetFolder) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
            }

            // Kept for comparison with the folder of the item that addItem returns, and for the
            // count and move calls below.
            final int targetFolderId = targetFolder.getID();

            // Retrieving the issue using the retrieved issueKey
            final Issue issue = this._issueManager.getIssueByKeyIgnoreCase(issueKey.trim());

            // Add item in project tree
            final TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, targetFolder, testPlan);
            // addItem receives the issue's numeric id, the TypeParam and the body's position,
            // which may still be null at this point.
            final ProjectTreeItem item = this._projectTreeService.addItem(project, targetFolder, issue.getId(), typeParam, folderPositionData.position);

            // A null from addItem gives 500 issue_item_not_added.
            if (null == item) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_not_added")))
                        .build();
            }

            // Check based on folder id
            if (item.getFolder() != targetFolderId) {
                // An item that comes back in a folder other than the target is reported as
                // existing_item_in_plan, with the issue key and 500.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.existing_item_in_plan", issueKey)))
                        .build();
            }

            // The previous parent folder and position are kept as Long objects for the revert if
            // the response cannot be built.
            final Long prevParentBeforeMove = item.getPrevParentFolder();
            final Long prevPositionBeforeMove = item.getPosition();

            // Get item count in folder
            final long folderCount = this._projectTreeService.getItemCountInFolder(project, targetFolderId);
            // The position is clamped to the folder's item count, taken after the item was added.
            // Example: with 5 items, a requested 8, 0 or null gives 5, and a requested 2 stays 2.
            if (null == folderPositionData.position || folderPositionData.position < NumberUtils.LONG_ONE || folderPositionData.position > folderCount) {
                // The clamped value is written back into the body object, and getNewPositionTime
                // reads it from there.
                folderPositionData.position = folderCount;
            }

            // The service returns the item it finds for this folder and position. A move is needed
            // only when that is a different item from the new one.
            final ProjectTreeItem toItem = this._projectTreeService.getItemByFolderAndPositionMax(project, targetFolderId, folderPositionData.position);
            if (null != toItem && item.getID() != toItem.getID()) {
                // getNewPositionTime sets a position time just after or just before toItem's, and
                // the folder's items are then reindexed.
                final long newPositionTime = getNewPositionTime(project, targetFolderId, folderPositionData, item, toItem);
                this._projectTreeService.moveItemByPositionAndTime(item, targetFolderId, toItem, newPositionTime);
                // Reindexing runs only after such a move, with the current user.
                this._projectTreeService.reindexDefinitionFolderItems(project, targetFolder, ProjectTreeService.TYPE.PLAN, checkUser.appUser);
            }

            // This inner try covers only building the response. Its catch reverts the item and
            // returns 500 without logging, and does not reach the outer handlers.
            try {
                final FolderIssueData folderIssueData = this._converterHelper.convertTreeItemIssueToJSON(project, this._projectTreeService.getItem(project, item.getID()), checkUser.appUser, true, true, ProjectTreeService.TYPE.PLAN);
                return Response.status(Response.Status.OK).entity(folderIssueData).build();
            } catch (Exception e) {
                // Revert previous parent folder if issue item retrieval fails
                this._projectTreeService.revertToPreviousParent(project, null, item, prevParentBeforeMove, prevPositionBeforeMove);

                // Same 500 text as the generic handler.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                        .build();
            }
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        } finally {
            this._loggerHelper.end("addIssueToFolder");
        }
    }

    /**
     * Moves an existing tree item, by tree item id, to a folder of the same plan and sets its
     * position there. Unlike addIssueToFolder, the body must name a folder, and the no-parent id
     * selects the root. A target with plan id 0 gives 404, and one of another plan gives 400. The
     * item is moved if its folder differs, then positioned as in addIssueToFolder. The previous
     * parent and position are captured first for a revert if the response cannot be built.
     */
    @Operation(
            summary = "Moves issue to test plan folder.",
            description = "Moves issue to test plan folder.",
            tags = { "test-plans", "folders" }
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = FolderIssueData.class))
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
    @Path("/{planId}/issues/{itemId}/move/folder")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveIssueToFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                      @Parameter(description = "Test plan id", required = true) @PathParam("planId") String planId,
                                      @Parameter(description = "Item id", required = true) @PathParam("itemId") String itemId,
                                      @Parameter(description = "Folder position details request body.", required = true, schema = @Schema(implementation = FolderPositionData.class))
                                          FolderPositionData folderPositionData) {
        this._loggerHelper.start("moveIssueToFolder");
        this._loggerHelper.param(projectKey, planId, itemId, folderPositionData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Check project permission
        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        final long issueItemID;
        try {
            issueItemID = Long.parseLong(itemId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_item_id", itemId)))
                    .build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId)))
                        .build();
            }

            // Get item from project tree
            ProjectTreeItem item = this._projectTreeService.getItem(project, issueItemID);
            // Lookup by tree item id within the project.
            if (null == item) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found", issueItemID)))
                        .build();
            }

            // Check if item is in test plan
            if (item.getPlanId() != testPlanId) {
                // An item of another plan gives 404 issue_item_id_not_found_in_plan, a different
                // key from the one removeIssueFromFolder uses for the same case.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found_in_plan", issueItemID)))
                        .build();
            }

            // Captured before any change, here as primitive longs.
            final long prevParentBeforeMove = item.getPrevParentFolder();
            final long prevPositionBeforeMove = item.getPosition();

            final ProjectTreeFolder targetFolder;
            // A missing folder object is an error here, whereas the other item endpoints fall back
            // to the root.
            if (null == folderPositionData.folder) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.no_folder_for_issue")))
                        .build();
            }

            if (null == folderPositionData.folder.id) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.null_folder_id")))
                        .build();
            }
            // For a positive id the folder lookup runs twice. Zero and negative ids only match
            // when they equal the no-parent value.
            if (folderPositionData.folder.id.intValue() > 0 && null != this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue())) {
                targetFolder = this._projectTreeService.getFolder(project, folderPositionData.folder.id.intValue());
                if (targetFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan", folderPositionData.folder.id)))
                            .build();
                }
            } else if (folderPositionData.folder.id.intValue() == this._projectTreeService.getNoParentId()) {
                targetFolder = this._projectTreeService.getRootFolderForTestPlan(project, testPlan);
            } else {
                // Negative ids, unknown positive ids, and zero when it is not the no-parent value
                // end here with 404.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
            }

            // Only the root branch can leave this null.
            if (null == targetFolder) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
            }
            // A folder whose plan id is 0 is reported as not found, quoting its id.
            if (targetFolder.getPlanId() == NumberUtils.LONG_ZERO) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_found", targetFolder.getID()))).build();
            }
            // Moving an item to a folder of another plan is refused.
            if (targetFolder.getPlanId() != testPlanId) {
                // The message quotes the raw plan id from the path.
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id_target", planId))).build();
            }
            final int targetFolderId = targetFolder.getID();

            // Moving item to position
            if (item.getFolder() != targetFolderId) {
                // moveItem runs only when the item is not already in the target, and gets the
                // current user and the PLAN type.
                this._projectTreeService.moveItem(project, item.getID(), targetFolderId, checkUser.appUser, ProjectTreeService.TYPE.PLAN);

                // Reloaded through getItemByAOId so that its folder and position reflect the move
                // before positioning.
                item = this._projectTreeService.getItemByAOId(project, item.getID());
            }

            // Get item count in folder
            final long folderCount = this._projectTreeService.getItemCountInFolder(project, targetFolderId);
            // Same clamp as in addIssueToFolder: null, below 1 or above the folder's item count
            // becomes the count.
            if (null == folderPositionData.position || folderPositionData.position < NumberUtils.LONG_ONE || folderPositionData.position > folderCount) {
                folderPositionData.position = folderCount;
            }

            final ProjectTreeItem toItem = this._projectTreeService.getItemByFolderAndPositionMax(project, targetFolderId, folderPositionData.position);
            // Skipped when the item found at that position is the moved item itself, so asking for
            // its current slot changes nothing.
            if (null != toItem && item.getID() != toItem.getID()) {
                final long newPositionTime = getNewPositionTime(project, targetFolderId, folderPositionData, item, toItem);
                this._projectTreeService.moveItemByPositionAndTime(item, targetFolderId, toItem, newPositionTime);
                this._projectTreeService.reindexDefinitionFolderItems(project, targetFolder, ProjectTreeService.TYPE.PLAN, checkUser.appUser);
            }

            // Same guarded conversion and revert as in addIssueToFolder, using the long values
            // captured before the move.
            try {
                final FolderIssueData folderIssueData = this._converterHelper.convertTreeItemIssueToJSON(
                        project,
                        this._projectTreeService.getItem(project, item.getID()),
                        checkUser.appUser,
                        true,
                        true,
                        ProjectTreeService.TYPE.PLAN);
                return Response.status(Response.Status.OK).entity(folderIssueData).build();
            } catch (Exception e) {
                // Revert previous parent folder if issue item retrieval fails
                this._projectTreeService.revertToPreviousParent(project, null, item, prevParentBeforeMove, prevPositionBeforeMove);

                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                        .build();
            }
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("moveIssueToFolder");
        }
    }

    /**
     * Chooses the position time that places the item next to toItem. Because && binds tighter than
     * ||, the test reads (position > 1 and item's position < position) or position <= 0. When
     * true, the item goes just after toItem (time + 1); otherwise just before (time − 1). Example:
     * item at 2, requested 4, toItem time 1000 gives 1001; item at 5, requested 2 gives 999;
     * requested 1 gives 999 whatever the item's position.
     */
    private long getNewPositionTime(Project project, int targetFolderId, FolderPositionData folderPositionData, ProjectTreeItem item, ProjectTreeItem toItem) {
        final long newPositionTime;
        // Moving down within the folder, or a non-positive position, lands after toItem; moving
        // up, or to position 1, lands before it.
        if (folderPositionData.position > NumberUtils.LONG_ONE && item.getPosition() < folderPositionData.position || folderPositionData.position <= NumberUtils.LONG_ZERO) {
            newPositionTime = toItem.getPositionTime() + NumberUtils.LONG_ONE;
        } else {
            newPositionTime = toItem.getPositionTime() - NumberUtils.LONG_ONE;
        }
        return newPositionTime;
    }

    /**
     * Stores uploaded images as attachments of a plan folder and returns their descriptions.
     * Unlike the annotated endpoints, it parses both ids before authenticating. The folder must be
     * a non-root PLAN folder of the given plan, and a negative id or a folder at position 0 is
     * refused as root. Each part is read fully into memory, checked against the Jira multipart
     * size limit and for an image content type, written to disk under a random name, and recorded
     * by AttachmentService. The first failing part ends the call, and parts handled before it
     * remain stored.
     */
    public Response internalAddAttachmentToTestPlan(String prjKey, String id, String planId, Collection<FilePartWrapper> fileParts) {

        this._loggerHelper.start("addAttachmentToTestPlan");
        this._loggerHelper.param(prjKey, id, planId, fileParts);

        // Validate folder id. Attachments are allowed to non root folders.
        final Long folderId;
        // The raw id text is used later for the storage path and the attachment record, while the
        // parsed value drives the checks and lookups.
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }

        // Get plan for future validation.
        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }


        // This try also wraps the authentication and permission checks, so an exception there is
        // answered by the handlers below.
        try {

            // Validate prerequisites
            final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
            final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
            if (validationResponse != null) {
                return validationResponse;
            }

            // Get and validate project using JIRA project key
            prjKey = StringUtils.defaultString(prjKey).trim().toUpperCase();
            final Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, prjKey);
            // Same project permission check as elsewhere, here inside the try.
            final Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
            if (projectPermission != null) {
                return projectPermission;
            }

            // The plan is loaded through the resolved project, and the usual null, deleted or
            // empty-name test gives 404.
            final TestPlan testPlan = this._testPlanService.getTestPlan(prj, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }


            // A negative folder id is refused as a root folder before any lookup; zero passes on
            // to the lookup.
            if (folderId < NumberUtils.LONG_ZERO) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.test_plan_root_folder_attachment_not_allowed"))).build();
            }

            final ProjectTreeFolder projectTreeFolder = this._projectTreeService.getFolder(prj, folderId);
            // One 404 covers a missing folder, a folder of another tree type and a folder of
            // another plan.
            if (projectTreeFolder == null || projectTreeFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue() || projectTreeFolder.getPlanId() != testPlanId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist")))
                        .build();
            }

            // A folder at position 0 is treated as a plan root and refused with 400.
            if (projectTreeFolder.getPosition() == NumberUtils.LONG_ZERO) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.test_plan_root_folder_attachment_not_allowed"))).build();
            }

            // Collects one description per stored part for the reply.
            final List<AttachmentJsonBean> attachments = new ArrayList<AttachmentJsonBean>();

            // The directory comes from the normalised project key and the raw folder id. mkdirs
            // returns false both when the directory exists and when it could not be made, and
            // either case is only logged at debug level.
            File directory = new File(AttachmentUtil.getFilePath(prjKey, id, AttachmentType.FOLDER));
            if (!directory.mkdirs()) {
                this._loggerHelper.debug("Folder already present.");
            }

            // A null collection fails at this loop and is caught as NullPointerException, giving
            // 400 file.null. An empty one skips the loop and gives 200 with an empty list.
            for (FilePartWrapper filePart : fileParts) {
                // Generate a cryptographically strong universally unique identifier (UUID).
                final String uuidString = UUID.randomUUID().toString();
                // The stored file name is the UUID followed by what getFileExtension returns for
                // the part's name. The client's name is kept only in the attachment record.
                final String filename = uuidString + AttachmentUtil.getFileExtension(filePart.getName());
                // Only a File object so far; nothing is written to disk until the checks below
                // pass.
                File uploadFile = new File(directory, filename);

                // writeFile copies the whole part into memory and closes its stream, and the null
                // argument skips the expected-size comparison.
                ByteArrayOutputStream output = writeFile(filePart.getInputStream(), new ByteArrayOutputStream(), null);

                // Read and parsed on each pass of the loop. A non-numeric property value throws
                // NumberFormatException, which reaches the generic handler and 500.
                final long systemMaxFileSize = Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));

                // Check file size against system maximum file size.
                final String maxFileSizeMb = FileSize.format(systemMaxFileSize);
                // The limit is compared with the bytes actually read, not with a declared size.
                // Example: limit 1000 and a part of 1001 bytes give 406, with the limit formatted
                // by FileSize.
                if (output.size() > systemMaxFileSize) {
                    this._loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with size " + uploadFile.length());
                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.file.size.limit", maxFileSizeMb))).build();
                }

                // Check file type
                if (!filePart.getContentType().contains("image")) {
                    // The type check is a substring test on the content type the client declares,
                    // so "image/png" passes and "application/pdf" gives 406. A null content type
                    // throws and ends in the 400 file.null branch.
                    this._loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with file type " + filePart.getContentType());
                    return Response.status(Response.Status.NOT_ACCEPTABLE).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.folder.invalid_file", maxFileSizeMb))).build();
                }
                // Bytes are written only after both checks pass, so a refused part leaves no file.
                // Try-with-resources closes the stream even if writeTo throws.
                try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                    output.writeTo(fos);

                    fos.flush();
                }

                // The record holds the project key, raw folder id, original name, stored name,
                // byte count and content type, with the current user as owner.
                Attachment attachment = this._attachmentService.add(prjKey, id, AttachmentType.FOLDER, filePart.getName(), filename, output.size(), filePart.getContentType(), checkUser.appUser);

                // AttachmentUtil maps each stored record to Jira's attachment JSON form using the
                // user, user factory, user manager, URL helper and project.
                attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser.appUser, this._userBeanFactory, this._userManager, this._urlHelper, prj));
                // The size logged here is read from the file after the write.
                this._loggerHelper.debug("Uploaded file `" + filename + "` with size " + uploadFile.length() + " exist in `" + uploadFile.getAbsolutePath() + "`.");
            }
            // 201 when at least one file was stored; the 200 branch is reached only when there
            // were no parts.
            if (!attachments.isEmpty()) {
                return Response.status(Response.Status.CREATED).entity(attachments).build();
            } else {
                return Response.status(Response.Status.OK).entity(attachments).build();
            }
        } catch (NullPointerException ex) {
            // Any NullPointerException inside the try, not only a missing file, ends up with this
            // 400.
            this._loggerHelper.debug("Add attachment Error File not provided");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.file.null")))
                    .build();
        } catch (Exception ex) {
            // Unlike the other endpoints, the raw exception message is sent as the body of the
            // 500.
            this._loggerHelper.debug("Add attachment Error" + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage())).build();
        } finally {
            this._loggerHelper.end("addAttachmentToTestPlan");
        }
    }

    /**
     * Copies the whole stream into out, then closes in. With a non-null expectedFileSize, a
     * different byte count raises IOException. Every failure, including that mismatch, is wrapped
     * in a new IOException, so the original is its cause. The input stream is closed on every
     * path.
     */
    private ByteArrayOutputStream writeFile(InputStream in, ByteArrayOutputStream out, Long expectedFileSize) throws IOException {
        try {
            // IOUtils.copy reads until the stream ends, with no size cap of its own; the caller
            // applies its limit afterwards.
            IOUtils.copy(in, out);

            // The only caller in this class passes null, so this comparison does not run on that
            // path.
            if (expectedFileSize != null) {
                Long bytesWrittenToDisk = (long) out.size();
                if (!expectedFileSize.equals(bytesWrittenToDisk)) {
                    throw new IOException(String.format("Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.", bytesWrittenToDisk, expectedFileSize));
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
     * Copies a plan, with its folder and issue tree, into a new plan of the same project. A free
     * name is built by appending " (copy)" until TestPlanService no longer finds it, and is then
     * validated like a new plan. The copy keeps the description and allow-skip flag, gets no
     * configuration, and is created with the copy marker. Its tree is collected from the source
     * root, recursively with issues but without details, and recreated by
     * TestPlanCopyOperationService. Any exception after the role check gives 400.
     */
    @Operation(
            summary = "Copies test plan.",
            description = "Copies test plan.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "201",
                    description = "Request has succeeded and a new resource has been created as a result.",
                    content = @Content(schema = @Schema(implementation = TestPlanData.class))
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
            )
    })
    @Path("/{id}/copy")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyTestPlan(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                 @Parameter(description = "Test plan id.", required = true) @PathParam("id") String id) {
        this._loggerHelper.start("copyTestPlan");
        this._loggerHelper.param(projectKey, id);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (validationResponse != null) {
            return validationResponse;
        }

        // The project lookup and all later work sit inside this try, so any exception, including
        // one from a lookup, is answered with 400.
        try {
            projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
            final Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

            final Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
            if (null != projectPermission) {
                return projectPermission;
            }

            final long testPlanId;
            try {
                testPlanId = Long.parseLong(id);
            } catch (NumberFormatException ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", id))).build();
            }

            final TestPlan testPlan = this._testPlanService.getTestPlan(prj, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // Assign a copy name
            String name = testPlan.getName();
            // A true result from checkName is read as "name taken", so the loop adds the suffix
            // until a free name turns up. The first candidate already carries one suffix.
            boolean nameDistinct = false;
            while (!nameDistinct) {
                name = name + COPY_SUFFIX;
                if (!this._testPlanService.checkName(name, prj))
                    nameDistinct = true;
            }

            // Checking if submitted data is fine
            final Response checkTestPlanInputResponse = checkTestPlanInput(this._testPlanService.checkTestPlanDataForErrorsEnum(prj, null, name, testPlan.getDescription(), null, null));
            // The generated name still goes through the usual checks, so a long source name with
            // suffixes added can fail NAMELENGTH and give 400.
            if (checkTestPlanInputResponse != null)
                return checkTestPlanInputResponse;

            // Create test plan (copy)
            final TestPlan planCopy = this._testPlanService.createTestPlan(prj, name, testPlan.getDescription(), testPlan.getAllowSkip(), null, EnumConstants.COPY.YES);

            // fillChildren fills these lists from the source plan's root folder, and copyPlan then
            // rebuilds them under planCopy with the current user.
            final ArrayList<ProjectTreeDataFolder> folders = new ArrayList<ProjectTreeDataFolder>();
            final ArrayList<ProjectTreeDataIssue> issues = new ArrayList<ProjectTreeDataIssue>();

            // Filling plan's children data
            this._projectTreeOperationService.fillChildren(checkUser.appUser, null, prj, ProjectTreeService.TYPE.PLAN, this._projectTreeService.getRootFolderForTestPlan(prj, testPlan), folders, issues, EnumConstants.ISSUES_FILL.YES, EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);
            // Creating copy plan's children
            this._testPlanCopyOperationService.copyPlan(checkUser.appUser, prj, planCopy, folders, issues);

            // The two-argument mapping is given null for the configuration, so no configuration
            // lookup runs for the reply.
            return Response.status(Response.Status.CREATED).entity(mapTestPlanToTestPlanData(planCopy, null)).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } finally {
            this._loggerHelper.end("copyTestPlan");
        }
    }

    /**
     * Creates a plan from the body's name and description. Both are checked by TestPlanService,
     * and checkTestPlanInput turns a failed check into an error response. The plan is created with
     * allow-skip false and no configuration, and returned with 201. Any exception after the role
     * check, including one from a missing body, gives 400.
     */
    @Operation(
            summary = "Adds test plan to project.",
            description = "Adds test plan to project.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = TestPlanData.class))
            ),
            @ApiResponse(
                    responseCode = "201",
                    description = "Request has succeeded and a new resource has been created as a result.",
                    content = @Content(schema = @Schema(implementation = TestPlanData.class))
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
    @Path("/")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTestPlan(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                @Parameter(description = "Test plan details request body.", required = true, schema = @Schema(implementation = TestPlanData.class))
                                   @RequestParam("testPlanData") TestPlanData testPlanData) {
        this._loggerHelper.start("addTestPlan");
        this._loggerHelper.param(projectKey, testPlanData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (validationResponse != null) {
            return validationResponse;
        }

        try {
            // Get project by key first
            projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
            final Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

            final Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
            if (null != projectPermission) {
                return projectPermission;
            }

            // Checking if submitted data is fine
            final Response checkTestPlanInputResponse = checkTestPlanInput(this._testPlanService.checkTestPlanDataForErrorsEnum(prj, null, testPlanData.name, testPlanData.description, null, null));
            if (checkTestPlanInputResponse != null)
                return checkTestPlanInputResponse;

            // A null description is stored as an empty string.
            final TestPlan plan = this._testPlanService.createTestPlan(prj, testPlanData.name, StringUtils.defaultString(testPlanData.description), false, null);
            // The request object is replaced by a fresh mapping of the stored plan; passing null
            // skips the configuration lookup.
            testPlanData = mapTestPlanToTestPlanData(plan, null);

            return Response.status(Response.Status.CREATED).entity(testPlanData).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } finally {
            this._loggerHelper.end("addTestPlan");
        }
    }

    /**
     * Updates a plan's name and description. A null description keeps the current one, while the
     * name is taken from the body as given. Validation runs with the current plan and a trailing
     * true. modifyPlan then stores the values with allow-skip false and the plan's existing
     * configuration, and the mapped plan is returned with 200.
     */
    @Operation(
            summary = "Updates test plan details.",
            description = "Updates test plan details.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = TestPlanData.class))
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
    @Path("/{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response editTestPlan(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                 @Parameter(description = "Test plan id.", required = true) @PathParam("id") String id,
                                 @Parameter(description = "Test plan details request body.", required = true, schema = @Schema(implementation = TestPlanData.class))
                                    @RequestParam("testPlanData") TestPlanData testPlanData) {
        this._loggerHelper.start("addTestPlan");
        this._loggerHelper.param(projectKey, id, testPlanData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (validationResponse != null) {
            return validationResponse;
        }

        // The id is parsed before the project is resolved here, unlike most endpoints in this
        // class.
        final long testPlanId;
        try {
            testPlanId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", id))).build();
        }

        try {
            // Get project by key first
            projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
            // Resolved inside the try, so an exception from the lookup becomes 400.
            final Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

            final Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
            if (null != projectPermission) {
                return projectPermission;
            }

            // Getting test plan to be updated
            final TestPlan testPlan = this._testPlanService.getTestPlan(prj, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // If submitted description is null, keep the existing one, otherwise update it
            if (null == testPlanData.description)
                testPlanData.description = testPlan.getDescription();

            // Checking if submitted data is fine
            final Response checkTestPlanInputResponse = checkTestPlanInput(this._testPlanService.checkTestPlanDataForErrorsEnum(prj, null, testPlanData.name, testPlanData.description, testPlan, null, true));
            // Unlike addTestPlan, the validation call also receives the current plan and a
            // trailing true.
            if (checkTestPlanInputResponse != null)
                return checkTestPlanInputResponse;

            // The allow-skip argument is false, and the configuration passed is the plan's current
            // one.
            final TestPlan updatedTestPlan = this._testPlanService.modifyPlan(testPlan, testPlanData.name, StringUtils.defaultString(testPlanData.description), false, testPlan.getConfiguration());
            // The one-argument mapping loads the configuration when its id is positive.
            testPlanData = mapTestPlanToTestPlanData(updatedTestPlan);

            return Response.status(Response.Status.OK).entity(testPlanData).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } finally {
            this._loggerHelper.end("addTestPlan");
        }
    }

    // Maps the test plan check result to an error response, or null when there is no error
    Response checkTestPlanInput(final EnumConstants.TESTPLANCHECK checkResult) {
        // NAMEEMPTY, NAMELENGTH and DESCRIPTIONLENGTH give 400, EXISTS gives 409, and CONFIG gives
        // 404. Any other value falls to default and returns null, which callers read as "go on". A
        // null argument makes the switch throw NullPointerException.
        switch (checkResult) {
            case NAMEEMPTY:
                this._loggerHelper.debug("Data error - name-empty");
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_mandatory"))).build();
            case NAMELENGTH:
                this._loggerHelper.debug("Data error - name-too-long");
                // 450 is passed only as the message argument; the length test itself is made by
                // checkTestPlanDataForErrorsEnum.
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_name_length", 450))).build();
            case EXISTS:
                this._loggerHelper.debug("Data error - name-exists");
                // A name clash is the only case here mapped to 409 Conflict.
                return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_name_exists"))).build();
            case DESCRIPTIONLENGTH:
                this._loggerHelper.debug("Data error - description-too-long");
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_description_length"))).build();
            case CONFIG:
                this._loggerHelper.debug("Data error - config-invalid");
                // A configuration problem is reported as 404 rather than 400.
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.configuration_invalid"))).build();
            default:
                return null;
        }
    }

    @Operation(
            summary = "Removes test plan.",
            description = "Removes test plan.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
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
            )
    })
    @Path("/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTestPlan(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                   @Parameter(description = "Test plan id.", required = true) @PathParam("id") String id) {
        // Deletes a plan through TestPlanService and returns 204. Ids of 0 or below are refused
        // with 404 before any lookup, and the plan must exist, not be deleted and have a name.
        // Only the delete call sits inside the try, so only a failure there is mapped to 500.
        this._loggerHelper.start("removeTestPlan");
        this._loggerHelper.param(projectKey, id);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (validationResponse != null) {
            return validationResponse;
        }

        // The project and plan lookups sit outside the try here, so exceptions from them are not
        // mapped by this method's handlers.
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project prj = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", id))).build();
        }

        // Zero and negative ids give 404 without a lookup.
        if (testPlanId <= NumberUtils.LONG_ZERO) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
        }

        // Getting test plan to be removed
        TestPlan testPlan = this._testPlanService.getTestPlan(prj, testPlanId);
        if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
        }

        try {
            this._testPlanService.deleteTestPlan(prj, testPlan);
            // No data is returned in the body
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("removeTestPlan");
        }
    }

    @Operation(
            summary = "Gets test plans.",
            description = "Gets test plans by project key.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = TestPlanData.class)))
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
                    responseCode = "500",
                    description = "Server has encountered a situation it doesn't know how to handle."
            )
    })
    @Path("/")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlans(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey) {
        // Lists the plans that TestPlanService returns for the project as TestPlanData, with 200
        // and an empty array when there are none.
        this._loggerHelper.start("getTestPlans");
        this._loggerHelper.param(projectKey);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        try {
            // Retrieving list of test plans
            final List<TestPlan> testPlanList = this._testPlanService.getTestPlans(project);

            final List<TestPlanData> testPlanDataList = new ArrayList<>();
            for (TestPlan testPlan : testPlanList) {
                // The one-argument mapping may load a configuration for each plan whose
                // configuration id is positive.
                testPlanDataList.add(mapTestPlanToTestPlanData(testPlan));
            }

            return Response.ok(testPlanDataList).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("getTestPlans");
        }
    }

    @Operation(
            summary = "Gets test plan.",
            description = "Gets test plan details by project key and test plan id.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = TestPlanData.class))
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
    @Path("/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlan(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                @Parameter(description = "Test plan id.", required = true) @PathParam("id") String id) {
        // Returns one plan as TestPlanData. Ids of 0 or below give 404 before the lookup, and the
        // usual null, deleted or empty-name test follows.
        this._loggerHelper.start("getTestPlan");
        this._loggerHelper.param(projectKey, id);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        // Get project by key
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", id)))
                    .build();
        }

        if (testPlanId <= NumberUtils.LONG_ZERO) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
        }

        try {
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }
            // The one-argument mapping may look up the plan's configuration.
            return Response.ok(mapTestPlanToTestPlanData(testPlan)).build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("getTestPlan");
        }
    }

    @Operation(
            summary = "Overwrites test parameters.",
            description = "Overwrites test parameters.",
            tags = "test-plans"
    )
    @ApiResponses(value = {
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
    @Path("/{planId}/issues/{itemId}/parameters/overwrite")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response overwriteTestParameters(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                            @Parameter(description = "Test plan id.", required = true) @PathParam("planId") String planId,
                                            @Parameter(description = "Item id.", required = true) @PathParam("itemId") String itemId,
                                            @Parameter(description = "Parameter overwrite details request body.", required = true, schema = @Schema(implementation = ParameterOverwriteData.class))
                                                ParameterOverwriteData parameterOverwriteData) {
        // Sets or clears, for one tree item in a plan, the values of parameters defined on its
        // issue. Every entry in the body is validated first, so a bad entry stops the call before
        // any value is written. Each key is then matched against the issue's parameters. An empty
        // value removes the plan value and any other value saves it, with 204 on success.
        this._loggerHelper.start("overwriteTestParameters");
        this._loggerHelper.param(projectKey, planId, itemId, parameterOverwriteData);

        final RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(this._jiraAuthContext);
        final Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, RoleEnum.Role.PLAN);
        if (null != validationResponse) {
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        final Project project = this._permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        final Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) {
            return projectPermission;
        }

        final long testPlanId;
        try {
            testPlanId = Long.parseLong(planId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_plan_id", planId))).build();
        }

        final long issueItemID;
        try {
            issueItemID = Long.parseLong(itemId);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_item_id", itemId)))
                    .build();
        }

        try {
            // Get test plan
            final TestPlan testPlan = this._testPlanService.getTestPlan(project, testPlanId);
            if (null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found", testPlanId))).build();
            }

            // The tree item id is looked up in the project. An unknown id gives 404, and an item
            // of another plan gives 404 with its own message.
            final ProjectTreeItem item = this._projectTreeService.getItem(project, issueItemID);
            if (null == item) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found", issueItemID)))
                        .build();
            }

            if (item.getPlanId() != testPlanId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found_in_plan", issueItemID)))
                        .build();
            }

            // A missing body or parameter list gives 400. An empty list passes and ends with 204
            // after writing nothing.
            if (null == parameterOverwriteData || null == parameterOverwriteData.parameters) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                        .build();
            }

            // The item's stored item value is used as the issue id; an unknown issue gives 404
            // quoting the tree item id.
            final Issue issue = this._issueManager.getIssueObject(Long.valueOf(item.getItem()));

            if (null == issue) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_item_id_not_found", issueItemID)))
                        .build();
            }

            // Listed from the item's stored value, the same one used as the issue id above.
            final List<com.landetra.testmanagement.model.ao.Parameter> params = this._parameterService.getParameters(item.getItem());
            // An issue with no parameters gives 404 naming its key, even when the body's list is
            // empty.
            if (params.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_no_parameter_set", issue.getKey())))
                        .build();
            }

            // Each entry passes validateTestParameter before any value is written, and the first
            // failure is returned.
            for (ParameterInlineData parameterData : parameterOverwriteData.parameters) {
                final Response errorMessage = validateTestParameter(parameterData, issue);
                if (null != errorMessage) {
                    return errorMessage;
                }
            }

            // Keyed by parameter key. Collectors.toMap throws IllegalStateException when two
            // parameters share a key, which ends in 500.
            final Map<String, com.landetra.testmanagement.model.ao.Parameter> paramMap = params.stream()
                    .collect(Collectors.toMap(com.landetra.testmanagement.model.ao.Parameter::getKey, Function.identity()));

            for (ParameterInlineData parameterData : parameterOverwriteData.parameters) {
                final com.landetra.testmanagement.model.ao.Parameter parameter = paramMap.get(parameterData.key);

                // validateTestParameter already checked each key with getParameterByKey, a
                // separate lookup from this map. A key missing here stops the loop, and entries
                // saved in earlier iterations stay saved.
                if (null == parameter) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.not_exist", parameterData.key)))
                            .build();
                }

                // An empty string passes validation, where only null is refused, so sending "" is
                // how a value is cleared. Example: {"key":"env","value":""} removes the plan value
                // for env.
                if (StringUtils.isEmpty(parameterData.value)) {
                    this._parameterPlanValueService.removeParameterValue(item, parameter);
                } else {
                    this._parameterPlanValueService.saveParameterValue(item, parameter, parameterData.value);
                }
            }

            // Also reached when the body's list is empty.
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end("overwriteTestParameters");
        }
    }

    // Mapping the test plan to test plan data
    TestPlanData mapTestPlanToTestPlanData(TestPlan testPlan) {
        // Configuration ids of 0 or below skip the lookup and pass null to the two-argument
        // mapping.
        final Configuration configuration = (testPlan.getConfiguration() > 0) ? this._testConfigurationService.getConfiguration(testPlan.getConfiguration()) : null;
        return mapTestPlanToTestPlanData(testPlan, configuration);
    }

    // Mapping the test plan to test plan data
    TestPlanData mapTestPlanToTestPlanData(TestPlan testPlan, Configuration configuration) {
        // Only id, name and description are copied into the reply object.
        final TestPlanData testPlanData = new TestPlanData();
        testPlanData.id = testPlan.getID();
        testPlanData.name = testPlan.getName();
        testPlanData.description = testPlan.getDescription();

        return testPlanData;
    }

    /**
     * Checks one entry in a fixed order and returns the first error, or null. The order is: empty
     * key 400, key over 250 characters 400 quoting the length, key unknown for the issue 404, null
     * value 400, value over 255 characters 400. Example: a 251-character key gives 400 with 251,
     * and key "env" with a null value gives 400 naming "value".
     */
    private Response validateTestParameter(final ParameterInlineData parameterData, final Issue issue) {
        Response errorMessage = null;
        if (StringUtils.isEmpty(parameterData.key)) {
            errorMessage = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.missing_rest", "key")))
                    .build();
        } else if (parameterData.key.length() > 250) {
            errorMessage = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.length", parameterData.key.length())))
                    .build();
        } else if (this._parameterService.getParameterByKey(issue, parameterData.key) == null) {
            errorMessage = Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.not_exist", parameterData.key)))
                    .build();
        } else if (parameterData.value == null) {
            // An empty value is allowed here; only null is refused.
            errorMessage = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.missing_rest", "value")))
                    .build();
        } else if (parameterData.value.length() > 255) {
            errorMessage = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.value.length")))
                    .build();
        }

        // Null means the entry may be applied.
        return errorMessage;
    }

    /**
     * Converts the folder with issues, steps and parameters but without numbering, and returns
     * 200. If conversion throws, the folder goes back through revertToPreviousParent with the
     * values captured before the change, the error is logged, and 500 is returned. Called by
     * updateTestPlanFolder and moveFolderToFolder.
     */
    private Response processFolderMove(Project project, ProjectTreeFolder updatedFolder, ProjectTreeFolder sourceFolder, long prevParentBeforeMove, long prevPositionBeforeMove, ApplicationUser appUser) {
        try {
            final FolderData folderData = this._converterHelper.convertProjectTreeFolderToJSON(
                    updatedFolder,
                    project,
                    appUser,
                    true,
                    true,
                    true,
                    false,
                    ProjectTreeService.TYPE.PLAN);
            // 200 here, whereas addTestPlanFolder answers a new folder with 201.
            return Response.status(Response.Status.OK).entity(folderData).build();
        } catch (Exception ex) {
            // Revert previous parent folder if update folder retrieval fails
            this._projectTreeService.revertToPreviousParent(project, sourceFolder, null, prevParentBeforeMove, prevPositionBeforeMove);

            this._loggerHelper.error(ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        }
    }

}
