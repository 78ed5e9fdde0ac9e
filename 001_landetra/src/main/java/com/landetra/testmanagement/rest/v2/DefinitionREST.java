/*
 * Serves REST endpoints for a project's tree of test-definition folders and the issues placed in
 * them. The endpoints read folder structures; create, edit, reorder, move and delete folders; add,
 * reposition and remove issues; and store image attachments on a folder. Each public endpoint
 * checks the request in the same order: it authenticates the caller, checks the DEFINITION role,
 * normalises the project key, resolves the project and checks project permission, then confirms
 * that the target folder exists and has the DEFINITION type. Tree changes are delegated to
 * ProjectTreeService, and results are rendered by ConverterHelper. The value -1 stands for the
 * project root wherever a folder id is expected.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.jirawrapper.rest.api.multipart.FilePartWrapper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.FolderCreateData;
import com.landetra.testmanagement.model.objects.FolderData;
import com.landetra.testmanagement.model.objects.FolderIssueData;
import com.landetra.testmanagement.model.objects.FolderMoveData;
import com.landetra.testmanagement.model.objects.IssueDeleteData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.UrlHelper;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

/**
 * Abstract, so it is used through a subclass. Every field is final and assigned once from injected
 * collaborators, so the instance keeps no per-request state. Each endpoint reads the authenticated
 * user, the project and the tree afresh on every call.
 */
public abstract class DefinitionREST {
    /**
     * Resolves every error-message key used in the ErrorMessage responses. Some keys take
     * arguments, such as a maximum length, a list of characters or a file-size string.
     */
    private final I18nHelper _i18nHelper;
    /**
     * Source of the current user. RestHelper.checkAuthenticatedAccess turns it into the
     * CheckResult whose appUser is passed to every later lookup.
     */
    private final JiraAuthenticationContext _jiraAuthContext;
    private final ConverterHelper _converterHelper;
    /**
     * Looks up issues by their current key in the three issue endpoints. It is not used by the
     * folder endpoints.
     */
    private final IssueManager _issueManager;
    /**
     * Stores the attachment record only after the uploaded bytes have been written to disk.
     */
    private final AttachmentService _attachmentService;
    private final UrlHelper _urlHelper;
    private final PermissionsService _permissionsService;
    private final UserBeanFactory _userBeanFactory;
    private final UserManager _userManager;
    /**
     * Central service for the folder and item tree. It handles every lookup, insert, move, reindex
     * and revert done by this class.
     */
    private final ProjectTreeService _projectTreeService;
    private final PermissionAccessService _permissionAccessService;
    /**
     * Each endpoint brackets its work with start, param and end calls that carry the endpoint's
     * name, so log lines can be paired per request.
     */
    private final LoggerHelper _loggerHelper = new LoggerHelper(DefinitionREST.class);


    /**
     * Injected constructor. It only copies each collaborator into its field; the parameter
     * permissionService fills _permissionsService, and the parameter order does not follow the
     * field order.
     */
    @Inject
    DefinitionREST(I18nHelper i18nHelper,
                          JiraAuthenticationContext jiraAuthContext,
                          PermissionsService permissionService,
                          AttachmentService attachmentService,
                          UserBeanFactory userBeanFactory,
                          UserManager userManager,
                          UrlHelper urlHelper,
                          ProjectTreeService projectTreeService
                          , ConverterHelper converterHelper
                          , PermissionAccessService permissionAccessService
                          , IssueManager issueManager
                          ) {
        _i18nHelper = i18nHelper;
        _jiraAuthContext = jiraAuthContext;
        _permissionsService = permissionService;
        _attachmentService = attachmentService;
        _userBeanFactory = userBeanFactory;
        _userManager = userManager;
        _urlHelper = urlHelper;
        _projectTreeService = projectTreeService;
        _converterHelper = converterHelper;
        _permissionAccessService = permissionAccessService;
        _issueManager = issueManager;
    }


    /**
     * Returns one definition folder, or the whole root when the id is -1. The id is parsed before
     * authentication, so a malformed id yields 400 even for a caller who would fail the later
     * checks. Ids of 1 and above load a stored folder; -1 builds the root; 0 and any other
     * negative value fall through to a final 400. For example, "abc" fails parsing and "0" matches
     * neither branch, and both end with folder_id_invalid.
     */
    @Operation(summary = "Gets definition folder structure.", description = "Gets definition folder structure by folder id.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist.") })
    @Path("/folders/{id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                        @Parameter(description = "Definition folder id.", required = true) @PathParam("id") String id,
                                        @Parameter(description = "Indicator to include issues in response data.") @DefaultValue("true") @QueryParam("includeIssues") boolean includeIssues,
                                        @Parameter(description = "Indicator to include test steps in response data.") @DefaultValue("true") @QueryParam("includeTestSteps") boolean includeTestSteps,
                                        @Parameter(description = "Indicator to include test parameters in response data.") @DefaultValue("true") @QueryParam("includeTestParameters") boolean includeTestParameters,
                                        @Parameter(description = "Indicator to include numbering in folder names.") @DefaultValue("false") @QueryParam("prefixFolders") boolean prefixFolders) {
        _loggerHelper.start("getDefinitionFolder");
        _loggerHelper.param(projectKey,id,includeIssues,includeTestSteps,includeTestParameters,prefixFolders);

        long folderId;
        try
        {
            // Long.parseLong rejects empty strings, spaces and values outside the long range, so
            // each of these ends in the 400 below.
            folderId = Long.parseLong(id);
        }
        catch (NumberFormatException ex)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid"))).build();
        }

        // validateJiraConfigWithRole returns a ready error Response when the user, configuration
        // or DEFINITION role check fails, and null when the request may go on.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            return validationResponse;
        }

        // A missing key becomes "" through defaultString, and " abc " becomes "ABC". Lookups are
        // therefore case- and padding-insensitive for callers.
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        // prj is not null-checked here. It goes straight into checkProjectPermission, and any
        // non-null Response from that call ends the request.
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        // Only after this check passes are folders loaded, so tree data is never read for a
        // project the caller was refused.
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            return projectPermission;
        }

        // NumberUtils.LONG_ONE is 1L, so this branch covers every id from 1 upward.
        if (folderId >= NumberUtils.LONG_ONE)
        {
            ProjectTreeFolder projectTreeFolder = _projectTreeService.getFolder(prj, folderId);

            // A well-formed id with no stored folder gives 404, unlike a malformed id, which gives
            // 400.
            if (projectTreeFolder == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid"))).build();
            }

            // A folder that exists but belongs to another tree type is refused with 400 rather
            // than 404, so the caller can tell a wrong tree from a missing folder.
            if (projectTreeFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
            }

            // The four query flags pass straight to the converter. By default issues, steps and
            // parameters are included and folder-name numbering is off.
            FolderData folderData = _converterHelper.convertProjectTreeFolderToJSON(projectTreeFolder, prj, checkUser.appUser, includeIssues, includeTestSteps, includeTestParameters, prefixFolders, ProjectTreeService.TYPE.DEFINITION);
            _loggerHelper.end("getDefinitionFolder");
            return Response.ok(folderData).build();

        } else if (folderId == NumberUtils.LONG_MINUS_ONE.longValue()) {
            FolderData rootFolderData = _converterHelper.convertRootFolderToJSON(prj, checkUser.appUser, includeIssues, includeTestSteps, includeTestParameters, prefixFolders,
                    ProjectTreeService.TYPE.DEFINITION);
            _loggerHelper.end("getDefinitionFolder");
            return Response.ok(rootFolderData).build();
        }

        // Reached only for 0 and for negative ids other than -1.
        _loggerHelper.end("getDefinitionFolder");
        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid"))).build();
    }


    /**
     * Always returns the project root, with the same include flags and checks as requesting folder
     * id -1 from the single-folder endpoint, minus the id parsing.
     */
    @Operation(summary = "Gets project's definition folder structure.", description = "Gets project's definition folder structure.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderData.class))), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist.") })
    @Path("/folders")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefinitionFolders(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                @Parameter(description = "Indicator to include issues in response data.") @DefaultValue("true") @QueryParam("includeIssues") boolean includeIssues,
                                @Parameter(description = "Indicator to include test steps in response data.") @DefaultValue("true") @QueryParam("includeTestSteps") boolean includeTestSteps,
                                @Parameter(description = "Indicator to include test parameters in response data.") @DefaultValue("true") @QueryParam("includeTestParameters") boolean includeTestParameters,
                                @Parameter(description = "Indicator to include numbering in folder names.") @DefaultValue("false") @QueryParam("prefixFolders") boolean prefixFolders) {

        _loggerHelper.start("getDefinitionFolders");
        _loggerHelper.param(projectKey,includeIssues,includeTestSteps,includeTestParameters,prefixFolders);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            return validationResponse;
        }

        // Same normalisation as the other endpoints: null becomes "", then the key is trimmed and
        // upper-cased.
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            return projectPermission;
        }

        // Builds the complete tree from the root. How deep the result goes depends on the flags
        // passed here.
        FolderData rootFolderData = _converterHelper.convertRootFolderToJSON(prj, checkUser.appUser, includeIssues, includeTestSteps, includeTestParameters, prefixFolders,
                    ProjectTreeService.TYPE.DEFINITION);

        _loggerHelper.end("getDefinitionFolders");
        return Response.ok(rootFolderData).build();
    }


    /**
     * Creates a definition folder under a given parent, or under the root when no parent is sent.
     * The parent is resolved and type-checked, and then name, description and parent are validated
     * as a whole. Each validation outcome maps to a status: EXISTS gives 409 and the other listed
     * failures give 400. The optional position is clamped before the insert, and the parent's
     * folders are reindexed afterwards. A success returns 201 with the new folder rendered with
     * issues, steps and parameters and without prefixes.
     */
    @Operation(summary = "Creates definition folder.", description = "Creates definition folder in project.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(schema = @Schema(implementation = FolderData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/folders")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                               @Parameter(description = "Definition folder request body.", required = true, schema = @Schema(implementation = FolderCreateData.class)) FolderCreateData folderCreateData) {

        _loggerHelper.start("addDefinitionFolder");
        _loggerHelper.param(projectKey,folderCreateData);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            // Each early return here logs the end of the request first, so start and end lines
            // stay paired in the log.
            _loggerHelper.end("addDefinitionFolder");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("addDefinitionFolder");
            return projectPermission;
        }

        Long parentId;
        // Omitting the parent object places the folder at the root. Sending a parent with no id is
        // treated as a client error instead of falling back to the root.
        if (folderCreateData.parent == null)
        {
            parentId = NumberUtils.LONG_MINUS_ONE;
        }
        else
        {
            if (folderCreateData.parent.id == null)
            {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_id_missing"))).build();
            }

            // The parent id is taken as given. Whether it names a real folder is left to the
            // lookup and validation that follow.
            parentId = (long)folderCreateData.parent.id;
        }

        // parentFolder may be null, for the root sentinel and for an id that matches no folder.
        // Only the type check below runs on a non-null result; after that, the null or loaded
        // folder goes on as the parent to validation, positioning and addFolder.
        ProjectTreeFolder parentFolder = _projectTreeService.getFolder(prj, parentId);
        if (null != parentFolder && parentFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue())
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
        }

        // Passing null as the current folder marks this as a creation. The enum result is then
        // turned into an HTTP response by the switch below.
        ProjectTreeService.FolderValidationResult validationResult = _projectTreeService.checkFolderDataForErrorsEnum(folderCreateData.name, folderCreateData.description, parentFolder, null, prj,
                ProjectTreeService.TYPE.DEFINITION);

        // Each listed failure logs the end and returns its own message. Any value not listed
        // reaches default and falls through to creation.
        switch (validationResult)
        {
            // ServiceConstants.NAME_LENGTH_MAX is passed as the message argument, so the error
            // text shows the limit the caller exceeded.
            case NAMELENGTH:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_length", ServiceConstants.NAME_LENGTH_MAX)))
                        .build();

            case NAMEEMPTY:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_empty")))
                        .build();
            // The forbidden characters from getInvalidFolderChars are joined with single spaces
            // and inserted into the message, so the caller sees exactly which characters to
            // remove.
            case NAMEINVALIDCHARS:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_invalid",
                                StringUtils.join(_projectTreeService.getInvalidFolderChars(), " "))))
                        .build();
            // Covers a parent that validation judges unsuitable. It is reported with the
            // parent_folder_invalid key, not as a missing folder.
            case INVALIDPARENT:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_invalid")))
                        .build();

            // A type mismatch found by validation is reported with the generic folder_id_invalid
            // text rather than the definition-specific key used for the parent check above.
            case TYPEMISMATCH:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                        .build();

            case DESCRIPTIONLENGTH:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_description_length", 450)))
                        .build();

            // The only validation outcome that returns 409 Conflict; every other rejected outcome
            // here returns 400.
            case EXISTS:
                _loggerHelper.end("addDefinitionFolder");
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_exists")))
                        .build();

            default:
                break;
        }

        // TypeParam wraps the DEFINITION tree type; its myType field is what the reindex call
        // below receives.
        TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.DEFINITION);

        // A null position is passed on unchanged to addFolder. A position below 1 becomes the next
        // free position, and any value is then capped at it. If getNextFolderPosition returns 4, a
        // request of 0 or 10 becomes 4 and a request of 2 stays 2.
        if (folderCreateData.position != null) {
            if (folderCreateData.position < NumberUtils.LONG_ONE) {
                folderCreateData.position = _projectTreeService.getNextFolderPosition(prj, parentFolder, ProjectTreeService.TYPE.DEFINITION);
            }
            folderCreateData.position = Math.min(folderCreateData.position, _projectTreeService.getNextFolderPosition(prj, parentFolder, ProjectTreeService.TYPE.DEFINITION));
        }

        // The folder is stored first. reindexDefinitionFolder then runs on the parent with the new
        // folder already among its children.
        ProjectTreeFolder newFolder = _projectTreeService.addFolder(prj, folderCreateData.name, folderCreateData.description, parentFolder, typeParam, folderCreateData.position);
        _projectTreeService.reindexDefinitionFolder(prj, parentFolder, typeParam.myType);

        // Rendered with issues, steps and parameters included and prefixes off, whatever query
        // flags the read endpoints would accept.
        FolderData folderData = _converterHelper.convertProjectTreeFolderToJSON(newFolder, prj, checkUser.appUser, true, true, true, false, ProjectTreeService.TYPE.DEFINITION);
        _loggerHelper.end("addDefinitionFolder");
        return Response.status(Response.Status.CREATED).entity(folderData).build();
    }


    /**
     * Changes a definition folder's name, description and optionally its position among its
     * current siblings; the parent never changes here. Fields left null in the body keep their
     * stored values, so a body with only a position reorders without renaming. Unlike the read
     * endpoint, the id is parsed after the permission checks. If rendering the result throws, the
     * folder is reverted using the parent and position captured after the edit, and 500 is
     * returned.
     */
    @Operation(summary = "Updates definition folder.", description = "Updates definition folder by folder id.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/folders/{id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                    @Parameter(description = "Definition folder id.", required = true) @PathParam("id") String id,
                                    @Parameter(description = "Definition folder request body.", required = true, schema = @Schema(implementation = FolderCreateData.class)) FolderCreateData folderCreateData) {

        // Shared name for every start and end log call in this method, so all exit paths log the
        // same label.
        final String UPDATE_DEFINITION_FOLDER = "updateDefinitionFolder";

        _loggerHelper.start(UPDATE_DEFINITION_FOLDER);
        _loggerHelper.param(projectKey, id, folderCreateData);

        RestHelper.CheckResult checkUser = (RestHelper.checkAuthenticatedAccess(_jiraAuthContext));
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (null != validationResponse) {
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (null != projectPermission)
        {
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return projectPermission;
        }

        // Parsed only after authentication and project permission pass, so an unauthenticated
        // request with a bad id gets the authentication error, not 400.
        long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {

            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }

        ProjectTreeFolder currentFolder = _projectTreeService.getFolder(prj, folderId);
        // A well-formed id with no stored folder gives 404 with folder_not_exist.
        if (null == currentFolder) {
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist")))
                    .build();
        }

        if (ProjectTreeService.TYPE.DEFINITION.getValue() != currentFolder.getType()) {
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition")))
                    .build();
        }

        // The parent comes from the folder's own stored parent id, because this endpoint validates
        // and positions the folder only within the parent it already has.
        ProjectTreeFolder parentFolder = _projectTreeService.getFolder(prj, currentFolder.getParent());
        // Unlike creation, the folder being edited is passed as the current folder, so validation
        // knows which folder the name and description belong to.
        ProjectTreeService.FolderValidationResult validationResult = _projectTreeService.checkFolderDataForErrorsEnum(folderCreateData.name, folderCreateData.description, parentFolder, currentFolder, prj, ProjectTreeService.TYPE.DEFINITION);

        // There is no default branch. Any result not listed, including NAMEEMPTY with a null name,
        // leaves the switch and goes on to the update.
        switch (validationResult) {
            case NAMELENGTH:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_length", ServiceConstants.NAME_LENGTH_MAX)))
                        .build();

            // Only a name that is present but empty is refused; a null name passes through and is
            // replaced by the stored name further down.
            case NAMEEMPTY:
                if (folderCreateData.name == null)
                {
                    // Name not given => use old name.
                    break;
                }

                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_empty")))
                        .build();

            case NAMEINVALIDCHARS:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_invalid",
                                StringUtils.join(_projectTreeService.getInvalidFolderChars(), " "))))
                        .build();

            case INVALIDPARENT:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_invalid")))
                        .build();

            case TYPEMISMATCH:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                        .build();

            case DESCRIPTIONLENGTH:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_description_length", 450)))
                        .build();

            case EXISTS:
                _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_exists")))
                        .build();
        }

        // Built here because both the sibling lookup and the reindex below need the DEFINITION
        // type as myType.
        TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.DEFINITION);

        // Null means "keep the current value" for both fields, so editFolder always receives a
        // complete name and description.
        if (null == folderCreateData.name) {
            folderCreateData.name = currentFolder.getName();
        }

        if (null == folderCreateData.description) {
            folderCreateData.description = currentFolder.getDescription();
        }

        // editFolder returns the stored folder. Its previous parent and position are read next for
        // the revert in the catch block.
        ProjectTreeFolder editedFolder = _projectTreeService.editFolder(prj, folderId, folderCreateData.name, folderCreateData.description);

        // Captured after the name edit but before any repositioning. The catch block passes them
        // to revertToPreviousParent if rendering fails.
        long prevParentBeforeMove = editedFolder.getPreviousParent();
        long prevPositionBeforeMove = editedFolder.getPosition();

        // Reordering runs only when a position is sent and differs from the stored one. Sending
        // the current position, or none, skips straight to the reindex.
        if (null != folderCreateData.position && !folderCreateData.position.equals(editedFolder.getPosition()))
        {
            if (folderCreateData.position < NumberUtils.LONG_ONE)
            {
                // A position below 1 means "move to the end" and becomes the next free position
                // under the same parent.
                folderCreateData.position = _projectTreeService.getNextFolderPosition(prj, parentFolder, ProjectTreeService.TYPE.DEFINITION);
            }

            // Every sibling at or after the target position is moved one place later and saved at
            // once, opening a gap at the target. Example: for a target of 2 with siblings at 1, 2
            // and 3, the folders at 2 and 3 become 3 and 4.
            List<ProjectTreeFolder> siblings = _projectTreeService.getChildrenFolders(prj, parentFolder, typeParam.myType);

            siblings.stream()
                    .filter(folder -> folder.getPosition() >= folderCreateData.position)
                    .forEach(folder -> {
                        folder.setPosition(folder.getPosition() + NumberUtils.LONG_ONE);
                        folder.save();
                    });

            // The next position is computed after the shift, so the cap allows the slot the shift
            // just opened. The edited folder is then saved at the target, or at the end if the
            // target lay past it.
            editedFolder.setPosition(Math.min(folderCreateData.position, _projectTreeService.getNextFolderPosition(prj, parentFolder, typeParam.myType)));
            editedFolder.save();
        }

        // Runs even when no position was sent, so the parent's folders are reindexed after every
        // update.
        _projectTreeService.reindexDefinitionFolder(prj, parentFolder, typeParam.myType);

        try
        {
            // The folder is fetched again by id so the response shows the stored state after the
            // edit, shift and reindex rather than the in-memory object.
            FolderData folderData = _converterHelper.convertProjectTreeFolderToJSON(_projectTreeService.getFolder(prj, editedFolder.getID()), prj, checkUser.appUser, true, true, true, false, ProjectTreeService.TYPE.DEFINITION);
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return Response
                    .ok()
                    .entity(folderData)
                    .build();
        }
        catch (Exception e)
        {
            // Only the folder is passed (the item argument is null), together with the parent and
            // position captured before repositioning; the caller then gets 500 with
            // internal_error.
            _projectTreeService.revertToPreviousParent(prj, editedFolder, null, prevParentBeforeMove, prevPositionBeforeMove);
            _loggerHelper.end(UPDATE_DEFINITION_FOLDER);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        }
    }


    /**
     * Moves a definition folder under another definition folder, or to the root with target id -1,
     * at an optional position. Checks run in this order: id format, body completeness, source
     * existence and type, target existence unless it is the root, target type, ancestry and
     * self-move. The parent change and the position change are separate service calls, and each is
     * made only when it alters something. If rendering the result throws, the folder is reverted
     * to the parent and position captured before the move.
     */
    @Operation(summary = "Moves definition folder to another folder.", description = "Moves definition folder to another folder.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/folders/{id}/move")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response moveDefinitionFolderToDefinitionFolder(
                                                 @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                                 @Parameter(description = "Definition folder id.", required = true) @PathParam("id") String id,
                                                 @Parameter(description = "Definition folder move request body.", required = true, schema = @Schema(implementation = FolderMoveData.class)) FolderMoveData folderMoveData) {

        final String MOVE_FOLDER_DEFINITION_FOLDER = "moveDefinitionFolderToDefinitionFolder";
        _loggerHelper.start(MOVE_FOLDER_DEFINITION_FOLDER);
        _loggerHelper.param(projectKey,id,folderMoveData);

        RestHelper.CheckResult checkUser = (RestHelper.checkAuthenticatedAccess(_jiraAuthContext));
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (null != validationResponse) {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (null != projectPermission)
        {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return projectPermission;
        }

        long folderId;
        try {
            folderId = Long.parseLong(id);
        } catch (NumberFormatException ex) {

            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }

        // The body, its folder object and that folder's id must all be present; any of them
        // missing gives 400 folder_id_invalid.
        if (null == folderMoveData
                || null == folderMoveData.folder
                || null == folderMoveData.folder.id) {

            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }

        ProjectTreeFolder fromFolder = _projectTreeService.getFolder(prj, folderId);
        // Loaded before any check so that the branches below can tell "root requested" (-1 with no
        // folder) from "unknown folder".
        ProjectTreeFolder toFolder = _projectTreeService.getFolder(prj, folderMoveData.folder.id);

        if (null == fromFolder)
        {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }

        if (ProjectTreeService.TYPE.DEFINITION.getValue() != fromFolder.getType()) {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition")))
                    .build();
        }
        else if (null == toFolder && -1 != folderMoveData.folder.id)
        {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")))
                    .build();
        }
        else if (null != toFolder && ProjectTreeService.TYPE.DEFINITION.getValue() != toFolder.getType())
        {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition")))
                    .build();
        }

        // From here on the target is an int id: the loaded folder's id, or -1 for the root.
        int toFolderId = toFolder == null ? -1 : toFolder.getID();

        // A null position, one below 1 or one past the end becomes the next free position in the
        // target, which means append. If that value is 5, then 0 and 9 both become 5, while 3
        // stays 3.
        if (folderMoveData.position == null || folderMoveData.position < NumberUtils.LONG_ONE ||
                folderMoveData.position > _projectTreeService.getNextFolderPosition(prj, toFolder, ProjectTreeService.TYPE.DEFINITION)) {
            folderMoveData.position = _projectTreeService.getNextFolderPosition(prj, toFolder, ProjectTreeService.TYPE.DEFINITION);
        }

        // A true result from folderAncestryValidation is treated as an invalid destination and
        // returned as 400 parent_folder_invalid.
        if (_projectTreeService.folderAncestryValidation(prj, fromFolder, toFolderId, ProjectTreeService.TYPE.DEFINITION)) {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_invalid")))
                    .build();
        }

        TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.DEFINITION);

        // Moving a folder into itself is refused with its own message key, separate from the
        // ancestry check above.
        if (toFolderId == fromFolder.getID()) {
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.move_definition_folder_to_self")))
                    .build();
        }

        // Read before any change and used only by the catch block to undo the move.
        long prevParentBeforeMove = fromFolder.getPreviousParent();
        long prevPositionBeforeMove = fromFolder.getPosition();

        // The parent changes only when the target differs from the current parent. The folder is
        // then reloaded, because the move changed its stored parent and position.
        if (fromFolder.getParent() != toFolderId) {
            _projectTreeService.moveFolderByPosition(prj, fromFolder.getID(), toFolderId, typeParam.myType);
            fromFolder = _projectTreeService.getFolder(prj, fromFolder.getID());
        }

        // The position the folder now holds in its parent, compared with the requested one. Moving
        // to the same parent and the same slot makes no service call at all.
        long folderPosition = _projectTreeService.getActualFolderPosition(prj, fromFolder);

        if (folderPosition != folderMoveData.position) {
            // Places the folder at the requested slot under the target and then reindexes the
            // target's folders. The reindex receives the loaded target folder, which is null for
            // the root.
            _projectTreeService.moveFolderPosition(prj, fromFolder.getID(), toFolderId, folderMoveData.position, ProjectTreeService.TYPE.DEFINITION);
            _projectTreeService.reindexDefinitionFolder(prj, toFolder, typeParam.myType);
        }

        // Reloaded by the path id so the response reflects every change made above.
        fromFolder = _projectTreeService.getFolder(prj, folderId);

        try
        {
            FolderData folderData = _converterHelper.convertProjectTreeFolderToJSON(fromFolder, prj, checkUser.appUser, true, true, true, false, ProjectTreeService.TYPE.DEFINITION);
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response
                    .ok()
                    .entity(folderData)
                    .build();
        }
        catch (Exception e)
        {
            // Passes the folder, with a null item, and the values captured before the move; the
            // caller then gets 500 internal_error.
            _projectTreeService.revertToPreviousParent(prj, fromFolder, null, prevParentBeforeMove, prevPositionBeforeMove);
            _loggerHelper.end(MOVE_FOLDER_DEFINITION_FOLDER);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        }
    }


    /**
     * Deletes a definition folder by id and returns 204 with no body. After the usual checks it
     * needs a well-formed id (400 if not), a stored folder (404 if none) and the DEFINITION type
     * (400 otherwise). The deletion, including whatever happens to contents, is left to
     * ProjectTreeService.deleteFolder, which also receives the acting user.
     */
    @Operation(summary = "Deletes definition folder.", description = "Deletes definition folder by folder id.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist.") })
    @Path("/folders/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                  @Parameter(description = "Definition folder id.", required = true) @PathParam("id") String id) {

        _loggerHelper.start("deleteDefinitionFolder");
        _loggerHelper.param(projectKey,id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse =  RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            _loggerHelper.end("deleteDefinitionFolder");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("deleteDefinitionFolder");
            return projectPermission;
        }

        long folderId;
        try
        {
            // Parsed after the permission checks, like the update and move endpoints.
            folderId = Long.parseLong(id);
        }
        catch (NumberFormatException ex)
        {
            _loggerHelper.end("deleteDefinitionFolder");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid"))).build();
        }

        ProjectTreeFolder currentFolder = _projectTreeService.getFolder(prj, folderId);
        if (currentFolder == null) {
            _loggerHelper.end("deleteDefinitionFolder");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
        }

        if (currentFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
        }

        // Called with the loaded folder's id rather than the parsed value, although the two are
        // equal here.
        _projectTreeService.deleteFolder(prj, currentFolder.getID(), checkUser.appUser);
        _loggerHelper.end("deleteDefinitionFolder");
        return Response.noContent().build();
    }


    /**
     * Method for internal usage only, Adds attachment to definition not swagger documentation.
     */
    protected Response internalAddAttachmentToDefinition(String prjKey, String id, Collection<FilePartWrapper> fileParts) {
        // The log label here is addAttachmentToFolder. The finally block at the end of the try
        // logs the end for every return inside that try.
        _loggerHelper.start("addAttachmentToFolder");
        _loggerHelper.param(prjKey,id,fileParts);

        Long folderId;
        try
        {
            // The parsed number is used only for the folder lookup. The raw id string goes into
            // the storage path and the attachment record.
            folderId = Long.parseLong(id);
        }
        catch (NumberFormatException ex)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid"))).build();
        }

        try
        {
            // Authentication and project checks run inside the try, so an unexpected exception
            // from them is also turned into a 500 by the generic catch below.
            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

            if (validationResponse != null) {
                return validationResponse;
            }

            prjKey = StringUtils.defaultString(prjKey).trim().toUpperCase();

            Project prj = _permissionsService.getProjectByKey(checkUser.appUser, prjKey);

            Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                    _permissionAccessService, _i18nHelper);
            if (projectPermission != null)
            {
                return projectPermission;
            }

            ProjectTreeFolder projectTreeFolder = _projectTreeService.getFolder(prj, folderId);

            if (projectTreeFolder == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
            }

            if (projectTreeFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
            }

            List<AttachmentJsonBean> attachments = new ArrayList<>();

            // One directory per project key, folder id and FOLDER type. mkdirs returns false both
            // when the directory already exists and when creation fails; in either case only a
            // debug line is logged and the upload loop goes on.
            File directory = new File(AttachmentUtil.getFilePath(prjKey, id, AttachmentType.FOLDER));
            if (!directory.mkdirs()) {
                _loggerHelper.debug("Folder already present.");
            }

            // Parts are handled one at a time. A rejected part returns at once, and parts handled
            // before it have already been written to disk and recorded.
            for (FilePartWrapper filePart : fileParts)
            {
                // The stored name is a random UUID plus the original extension, so two uploads
                // with the same file name never overwrite each other. The original name is kept
                // only in the attachment record.
                String uuidString = UUID.randomUUID().toString();
                String filename = uuidString + AttachmentUtil.getFileExtension(filePart.getName());

                File uploadFile = new File(directory, filename);

                // The whole part is read into memory with no expected size (null), so the size
                // limit below is checked only after the full upload has been buffered.
                ByteArrayOutputStream output = writeFile(filePart.getInputStream(), new ByteArrayOutputStream(), null);

                // The limit is read from Jira's webwork.multipart.maxSize property on every
                // iteration. A value that Long.parseLong cannot read throws, and the generic catch
                // turns that into a 500.
                long systemMaxFileSize = Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));

                // FileSize.format turns the byte limit into a readable size string, which is
                // inserted into the error messages below.
                String maxFileSizeMb = FileSize.format(systemMaxFileSize);
                // Checked against the buffered byte count, before anything is written to disk, so
                // an oversized part never reaches the directory.
                if (output.size() > systemMaxFileSize) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with size " + output.size());
                    return Response.status(Response.Status.NOT_ACCEPTABLE)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.size.limit", maxFileSizeMb))).build();
                }

                // Only parts whose declared content type contains "image" are kept. "image/png"
                // passes and "application/pdf" gets 406. A part with a null content type throws
                // here, which the NullPointerException catch reports as 400.
                if (!filePart.getContentType().contains("image")) {
                    _loggerHelper.debug("Failed to upload file `" + filePart.getName() + "` with file type " + filePart.getContentType());
                    return Response.status(Response.Status.NOT_ACCEPTABLE)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder.invalid_file", maxFileSizeMb))).build();
                }

                // The buffer is written to disk only after both checks pass. try-with-resources
                // closes the file stream even if the write fails.
                try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                    output.writeTo(fos);
                    fos.flush();
                }

                // Records the original name, the stored UUID name, the byte count, the content
                // type and the uploader. The record is then mapped to the JSON bean returned to
                // the client.
                Attachment attachment = _attachmentService.add(prjKey, id, AttachmentType.FOLDER, filePart.getName(), filename, output.size(), filePart.getContentType(), checkUser.appUser);
                attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser.appUser, _userBeanFactory, _userManager, _urlHelper, prj));

                _loggerHelper.debug("Uploaded file `" + filename + "` with size " + uploadFile.length() + " exist in `" + uploadFile.getAbsolutePath() + "`.");
            }

            // 201 when at least one file was stored; an empty part collection skips the loop and
            // returns 200 with an empty list.
            if (attachments.size() > 0) {
                return Response
                        .status(Response.Status.CREATED)
                        .entity(attachments)
                        .build();
            }

            return Response
                    .status(Response.Status.OK)
                    .entity(attachments)
                    .build();
        }
        catch (NullPointerException ex)
        {
            // Reached, for example, when fileParts is null and the loop throws on it; the caller
            // gets 400 with the file.null message.
            _loggerHelper.debug("Add attachment Error File not provided");
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.file.null"))).build();
        }
        catch (Exception ex)
        {
            // Any other failure, such as a disk write error or an unreadable size property, is
            // logged at debug level and returned as 500.
            _loggerHelper.debug("Add attachment Error" + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
        }
        finally {
            _loggerHelper.end("addAttachmentToFolder");
        }
    }

    /**
     * Copies the whole stream into out. When expectedFileSize is given, a different byte count
     * fails the call. The input is closed on every path, and every failure, including the
     * mismatch, is rethrown wrapped in an IOException.
     */
    private ByteArrayOutputStream writeFile(final InputStream in, ByteArrayOutputStream out, Long expectedFileSize) throws IOException
    {
        try
        {
            // IOUtils.copy reads the stream to its end into the in-memory buffer, so the buffer's
            // size equals the number of bytes received.
            IOUtils.copy(in, out);
            if (expectedFileSize != null)
            {
                // The check runs only when a size was supplied. Its single caller in this private
                // method's class passes null, so there it never runs.
                Long bytesWrittenToDisk = (long) out.size();
                if (!expectedFileSize.equals(bytesWrittenToDisk))
                {
                    throw new IOException(String.format("Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.", bytesWrittenToDisk, expectedFileSize));
                }
            }

            // Closed explicitly on success; the finally block closes it again quietly, which also
            // covers the failure paths.
            in.close();
            return out;
        }
        catch (Exception e)
        {
            // Every exception, including the size mismatch and IOExceptions from the copy, is
            // wrapped in a new IOException with the original as its cause.
            throw new IOException(e);
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
    }


    /**
     * Places an issue in the definition tree, or repositions it if it already sits in the
     * requested folder. An issue already in a different folder, or in any folder when the root is
     * requested, gets 409. A missing folder object means "keep the current folder" for an existing
     * item and "the root" for a new one. Positions are clamped to the folder's next free item
     * position. The order among items is then set by giving the moved item a positionTime just
     * before or after the item found at the target position, followed by a reindex.
     */
    @Operation(summary = "Adds issue to definition folder.", description = "Adds issue to definition folder.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderIssueData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/issues/{issueKey}/add/folder")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addIssueToDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                                 @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
                                                 @Parameter(description = "Definition folder move request body.", required = true, schema = @Schema(implementation = FolderMoveData.class)) FolderMoveData folderMoveData
    ) {
        _loggerHelper.start("addIssueToDefinitionFolder");
        _loggerHelper.param(projectKey,issueKey,folderMoveData);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            _loggerHelper.end("addIssueToDefinitionFolder");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("addIssueToDefinitionFolder");
            return projectPermission;
        }

        // The issue is found by its current key alone; a key with no issue gives 404
        // issue_key_invalid.
        Issue issueToBeAdded = _issueManager.getIssueByCurrentKey(issueKey);

        if (issueToBeAdded == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        // The body is required, but its folder object is optional; only a folder object without an
        // id is refused.
        if (null == folderMoveData || (null != folderMoveData.folder && null == folderMoveData.folder.id))
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_missing"))).build();
        }

        // The issue's existing item in the DEFINITION tree, or null if it has not been placed yet.
        // This decides between the reposition branch and the create branch below.
        ProjectTreeItem currentItem = _projectTreeService.getItemByItemId(prj, issueToBeAdded.getId(), ProjectTreeService.TYPE.DEFINITION);

        if (folderMoveData.folder != null)
        {
            if (folderMoveData.folder.id != -1)
            {
                ProjectTreeFolder targetFolder = _projectTreeService.getFolder(prj, folderMoveData.folder.id);

                if (targetFolder == null)
                {
                    _loggerHelper.end("addIssueToDefinitionFolder");
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
                }

                if (targetFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue())
                {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
                }

                // An existing item in the same folder falls through to repositioning; one in
                // another folder gives 409 rather than being moved, because moving is left to the
                // move endpoint.
                if (currentItem != null && currentItem.getFolder() != targetFolder.getID()) {
                    return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.issuekey_exist_other_folder", issueKey))).build();
                }
            }
            else if (currentItem != null && currentItem.getFolder() != NumberUtils.LONG_MINUS_ONE.longValue())
            {
                return Response.status(Response.Status.CONFLICT).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.issuekey_exist_other_folder", issueKey))).build();
            }
        }

        // The issue is already in the tree, so it is only reordered within the folder it already
        // has.
        if (currentItem != null)
        {
            // A missing position is set to -1 so the clamp below turns it into "append at the
            // end".
            if (folderMoveData.position == null)
            {
                folderMoveData.position = -1L;
            }

            ProjectTreeFolder folderParent = null;
            // Folder ids above zero are real folders; for a root item folderParent stays null, and
            // the position and reindex calls receive null.
            if (currentItem.getFolder() > NumberUtils.LONG_ZERO)
            {
                folderParent = _projectTreeService.getFolder(prj, currentItem.getFolder());
            }

            // With a next item position of 6, the values -1, 0 and 9 all become 6, while 3 stays
            // 3.
            if (folderMoveData.position < NumberUtils.LONG_ONE || folderMoveData.position > _projectTreeService.getNextItemPosition(prj, folderParent))
            {
                folderMoveData.position = _projectTreeService.getNextItemPosition(prj, folderParent);
            }

            // toItem is the item the service returns for the target position in the same folder.
            // When it is a different issue, the current item is moved relative to it.
            ProjectTreeItem toItem = _projectTreeService.getItemByFolderAndPositionMax(prj, currentItem.getFolder(), folderMoveData.position);

            if (null != toItem && currentItem.getItem() != toItem.getItem())
            {
                // Computes a positionTime one above or one below toItem's; see getNewPositionTime
                // for which side is chosen.
                long newPositionTime = getNewPositionTime(prj, currentItem.getFolder(), folderMoveData.position, currentItem, toItem);
                _projectTreeService.moveItemByPositionAndTime(currentItem, currentItem.getFolder(), toItem, newPositionTime);

                // Reindexing runs only when an item was actually moved. Requesting the slot the
                // item already holds returns it unchanged.
                _projectTreeService.reindexDefinitionFolderItems(prj, folderParent, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);
            }

            // Read again by entity id so the response shows the stored position after the move and
            // reindex.
            FolderIssueData folderIssue = _converterHelper.convertTreeItemIssueToJSON(prj, _projectTreeService.getItem(prj, currentItem.getID()), checkUser.appUser, true, true, ProjectTreeService.TYPE.DEFINITION);

            _loggerHelper.end("addIssueToDefinitionFolder");
            return Response.ok().entity(folderIssue).build();
        } else {
            TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.DEFINITION);
            ProjectTreeItem createdItem;
            // folder.id is already known to be non-null whenever folder is present, so this
            // condition selects a real folder versus the root.
            if (folderMoveData.folder != null && folderMoveData.folder.id != null && folderMoveData.folder.id != -1) {
                // Cannot be null here: a missing non-root target folder already returned 404
                // above.
                ProjectTreeFolder destinationFolder = _projectTreeService.getFolder(prj, folderMoveData.folder.id);

                if (folderMoveData.position == null || folderMoveData.position < NumberUtils.LONG_ONE ||
                        folderMoveData.position > _projectTreeService.getNextItemPosition(prj, destinationFolder)) {
                    folderMoveData.position = _projectTreeService.getNextItemPosition(prj, destinationFolder);
                }

                // The item is inserted at the clamped position. The anchor step below then sets
                // its order relative to the item found at that position.
                createdItem = _projectTreeService.addItem(prj, destinationFolder, issueToBeAdded.getId(), typeParam, folderMoveData.position);

                ProjectTreeItem toItem = _projectTreeService.getItemByFolderAndPositionMax(prj, destinationFolder.getID(), folderMoveData.position);

                if (null != toItem && createdItem.getItem() != toItem.getItem())
                {
                    long newPositionTime = getNewPositionTime(prj, destinationFolder.getID(), folderMoveData.position, createdItem, toItem);
                    _projectTreeService.moveItemByPositionAndTime(createdItem, destinationFolder.getID(), toItem, newPositionTime);

                    _projectTreeService.reindexDefinitionFolderItems(prj, destinationFolder, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);
                }
            } else {
                // The root branch covers both a missing folder object and the -1 sentinel. The
                // parent passed is null and the folder id used is -1.
                if (folderMoveData.position == null || folderMoveData.position < NumberUtils.LONG_ONE ||
                        folderMoveData.position > _projectTreeService.getNextItemPosition(prj, null)) {
                    folderMoveData.position = _projectTreeService.getNextItemPosition(prj, null);
                }

                createdItem = _projectTreeService.addItem(prj, null, issueToBeAdded.getId(), typeParam, folderMoveData.position);

                ProjectTreeItem toItem = _projectTreeService.getItemByFolderAndPositionMax(prj, -1, folderMoveData.position);

                if (null != toItem && createdItem.getItem() != toItem.getItem())
                {
                    long newPositionTime = getNewPositionTime(prj, -1, folderMoveData.position, createdItem, toItem);
                    _projectTreeService.moveItemByPositionAndTime(createdItem, -1, toItem, newPositionTime);

                    _projectTreeService.reindexDefinitionFolderItems(prj, null, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);
                }
            }

            // The new item is fetched again by id so the response carries its stored folder and
            // position.
            FolderIssueData folderIssue = _converterHelper.convertTreeItemIssueToJSON(prj, _projectTreeService.getItem(prj, createdItem.getID()), checkUser.appUser, true, true, ProjectTreeService.TYPE.DEFINITION);

            _loggerHelper.end("addIssueToDefinitionFolder");
            return Response.ok().entity(folderIssue).build();
        }
    }


    /**
     * Moves an issue that is already in the definition tree to another definition folder, or to
     * the root with -1, at an optional position. Unlike the add endpoint, the folder object and
     * its id are both required, and an issue not yet in the tree gives 404
     * step_not_yet_in_def_tree. The folder change comes first; positioning and rendering run
     * inside a try whose failure reverts the item to the parent and position captured before the
     * move and returns 500.
     */
    @Operation(summary = "Moves issue to definition folder.", description = "Moves issue to definition folder.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = FolderIssueData.class))), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/issues/{issueKey}/move/folder")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response moveIssueToDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                          @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
                                          @Parameter(description = "Definition folder move request body.", required = true, schema = @Schema(implementation = FolderMoveData.class)) FolderMoveData folderMoveData) {
        _loggerHelper.start("moveIssueToDefinitionFolder");
        _loggerHelper.param(projectKey,issueKey,folderMoveData);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            _loggerHelper.end("moveIssueToDefinitionFolder");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("moveIssueToDefinitionFolder");
            return projectPermission;
        }

        final Issue issue = _issueManager.getIssueByCurrentKey(issueKey);

        if (issue == null) {
           return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage
                   (_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        // A missing folder object and a missing folder id are reported with different message
        // keys, parent_folder_id_missing and folder_id_missing.
        if (null == folderMoveData.folder) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage
                    (_i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_id_missing"))).build();
        }

        if (null == folderMoveData.folder.id)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage
                    (_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_missing"))).build();
        }

        ProjectTreeItem currentItem = _projectTreeService.getItemByItemId(prj, issue.getId(), ProjectTreeService.TYPE.DEFINITION);

        // Only a non-root target is loaded and checked. -1 goes straight to the move as the root.
        if (folderMoveData.folder.id != -1) {
            ProjectTreeFolder targetFolder = _projectTreeService.getFolder(prj, folderMoveData.folder.id);

            if (targetFolder == null)
            {
                _loggerHelper.end("moveIssueToDefinitionFolder");
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
            }

            if (targetFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue())
            {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
            }
        }

        if (null != currentItem)
        {

            // Read before moveItem so the catch block can restore the item's earlier parent and
            // position.
            long prevParentBeforeMove = currentItem.getPrevParentFolder();
            long prevPositionBeforeMove = currentItem.getPosition();

            if (null != folderMoveData.folder && null != folderMoveData.folder.id) {
                // Changes the item's folder to the requested one, with -1 meaning the root. The
                // acting user is passed along to the service.
                _projectTreeService.moveItem(prj, currentItem.getID(), folderMoveData.folder.id, checkUser.appUser, ProjectTreeService.TYPE.DEFINITION);
            } else {
                _projectTreeService.moveItem(prj, currentItem.getID(), -1, checkUser.appUser, ProjectTreeService.TYPE.DEFINITION);
            }

            try
            {
                // A missing position becomes -1, which the clamp below turns into the end of the
                // new folder.
                if (null == folderMoveData.position)
                {
                    folderMoveData.position = -1L;
                }

                // Reloaded by entity id because moveItem changed the stored folder. All later
                // steps use the new folder.
                ProjectTreeItem moveItem = _projectTreeService.getItemByEntityId(currentItem.getID());
                ProjectTreeFolder folderParent = null;
                if (NumberUtils.LONG_ZERO < moveItem.getFolder())
                {
                    folderParent = _projectTreeService.getFolder(prj, moveItem.getFolder());
                }

                // Clamped against the destination folder. If its next item position is 4, the
                // values -1 and 8 both become 4.
                if (NumberUtils.LONG_ONE > folderMoveData.position || folderMoveData.position > _projectTreeService.getNextItemPosition(prj, folderParent))
                {
                    folderMoveData.position = _projectTreeService.getNextItemPosition(prj, folderParent);
                }

                ProjectTreeItem toItem = _projectTreeService.getItemByFolderAndPositionMax(prj, moveItem.getFolder(), folderMoveData.position);

                if (null != toItem && moveItem.getItem() != toItem.getItem())
                {
                    // The item is placed just before or after toItem by positionTime. Nothing is
                    // done when the target slot is the item itself.
                    long newPositionTime = getNewPositionTime(prj, moveItem.getFolder(), folderMoveData.position, moveItem, toItem);
                    _projectTreeService.moveItemByPositionAndTime(moveItem, moveItem.getFolder(), toItem, newPositionTime);
                }

                // Unlike the add endpoint, the destination folder is reindexed after every move,
                // whether or not an anchor move happened.
                _projectTreeService.reindexDefinitionFolderItems(prj, folderParent, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);

                FolderIssueData folderIssue = _converterHelper.convertTreeItemIssueToJSON(prj, _projectTreeService.getItem(prj, currentItem.getID()),
                        checkUser.appUser, true, true, ProjectTreeService.TYPE.DEFINITION);

                _loggerHelper.end("moveIssueToDefinitionFolder");
                return Response
                        .ok()
                        .entity(folderIssue)
                        .build();
            }
            catch (Exception e)
            {
                // Passes the item, with a null folder, and the values captured before moveItem;
                // the caller gets 500 internal_error.
                _projectTreeService.revertToPreviousParent(prj, null, currentItem, prevParentBeforeMove, prevPositionBeforeMove);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error"))).build();
            }
        } else {
            // Moving an issue that was never placed in the definition tree is refused; the add
            // endpoint has to be used first.
            _loggerHelper.end("moveIssueToDefinitionFolder");
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_def_tree"))).build();
        }
    }

    /**
     * Removes an issue's item from the definition tree, but only if the item sits in the folder
     * named by the body. A missing folder object stands for the root. The body is checked before
     * the project lookup, and a folder object without an id gives 400. A match deletes the item,
     * reindexes the folder it left and returns 204.
     */
    @Operation(summary = "Removes issue from definition folder.", description = "Removes issue from definition folder.", tags = "definition-tree")
    @ApiResponses({ @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."), @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."), @ApiResponse(responseCode = "401", description = "Authentication failed."), @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."), @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
    @Path("/issues/{issueKey}/remove/folder")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeIssueFromDefinitionFolder(@Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
                                          @Parameter(description = "Issue key.", required = true) @PathParam("issueKey") String issueKey,
                                          @Parameter(description = "Definition folder remove request body.", required = true, schema = @Schema(implementation = FolderMoveData.class)) FolderMoveData folderRemoveData) {
        _loggerHelper.start("removeIssueFromDefinitionFolder");
        _loggerHelper.param(projectKey,issueKey,folderRemoveData);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return validationResponse;
        }

        // Checked before the project is resolved, so a malformed body is refused without any
        // project or issue lookup.
        if (folderRemoveData == null || (folderRemoveData.folder != null && folderRemoveData.folder.id == null)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(
                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return projectPermission;
        }

        final Issue issue = _issueManager.getIssueByCurrentKey(issueKey);
        if (issue == null) {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage
                    (_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        ProjectTreeItem currentItem = _projectTreeService.getItemByItemId(prj, issue.getId(), ProjectTreeService.TYPE.DEFINITION);

        // A non-root folder in the body must exist and be a definition folder; -1 skips this check
        // and stands for the root.
        if (folderRemoveData.folder != null && folderRemoveData.folder.id != -1) {
            ProjectTreeFolder targetFolder = _projectTreeService.getFolder(prj, folderRemoveData.folder.id);

            if (targetFolder == null)
            {
                _loggerHelper.end("removeIssueFromDefinitionFolder");
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
            }

            if (targetFolder.getType() != ProjectTreeService.TYPE.DEFINITION.getValue())
            {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_definition"))).build();
            }
        }

        if (currentItem != null)
        {
            ProjectTreeItem removeItem = _projectTreeService.getItemByEntityId(currentItem.getID());

            // 404 when the body names no folder but the item is not at the root, or names a folder
            // that is not the item's. Example: body folder 5 with the item in folder 7 gives 404.
            if (folderRemoveData.folder == null && removeItem.getFolder() != NumberUtils.LONG_MINUS_ONE.longValue() ||
                    folderRemoveData.folder != null && folderRemoveData.folder.id != removeItem.getFolder()) {
                _loggerHelper.end("removeIssueFromDefinitionFolder");
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_not_found_in_definition_folder"))).build();
            }

            ProjectTreeFolder folderParent = null;
            // For a root item folderParent stays null, so the reindex below works on the root's
            // items.
            if (removeItem.getFolder() != NumberUtils.LONG_MINUS_ONE.longValue())
            {
                folderParent = _projectTreeService.getFolder(prj, removeItem.getFolder());
            }

            // Deleted first, so the reindex renumbers the remaining items of the folder the issue
            // left.
            _projectTreeService.deleteItem(removeItem.getID());
            _projectTreeService.reindexDefinitionFolderItems(prj, folderParent, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);

            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return Response
                    .noContent()
                    .build();
        } else {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_def_tree"))).build();
        }
    }

    /**
     * Kept out of the generated API documentation. It removes the issue's definition item from
     * whatever folder holds it, with no folder argument. It returns 200 with an IssueDeleteData
     * naming the folder the item left and that folder's parent, so a client can refresh that part
     * of the tree.
     */
    @Hidden
    @Path("/issues/{issueKey}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeIssue(@PathParam("projectKey") String projectKey,
                                                   @PathParam("issueKey") String issueKey) {
        _loggerHelper.start("removeIssue");
        _loggerHelper.param(projectKey,issueKey);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService, RoleEnum.Role.DEFINITION);

        if (validationResponse != null) {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();

        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);

        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
                _permissionAccessService, _i18nHelper);
        if (projectPermission != null)
        {
            _loggerHelper.end("removeIssue");
            return projectPermission;
        }

        final Issue issue = _issueManager.getIssueByCurrentKey(issueKey);
        if (issue == null) {
            _loggerHelper.end("removeIssueFromDefinitionFolder");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage
                    (_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_key_invalid"))).build();
        }

        // Found by issue id in the DEFINITION tree. Unlike the folder-checked remove endpoint, the
        // item's folder is not compared with anything.
        ProjectTreeItem currentItem = _projectTreeService.getItemByItemId(prj, issue.getId(), ProjectTreeService.TYPE.DEFINITION);

        if (currentItem != null) {
            ProjectTreeItem removeItem = _projectTreeService.getItemByEntityId(currentItem.getID());

            // The item is read a second time by its entity id; a null result at this point is also
            // reported as not yet in the tree.
            if (removeItem == null) {
                _loggerHelper.end("removeIssueFromDefinitionFolder");
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                        _i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_def_tree"))).build();
            }

            ProjectTreeFolder folderParent = null;
            if (removeItem.getFolder() != NumberUtils.LONG_MINUS_ONE.longValue())
            {
                folderParent = _projectTreeService.getFolder(prj, removeItem.getFolder());
            }

            // Same delete-then-reindex order as the folder-checked remove, so the left folder's
            // items are renumbered without the deleted one.
            _projectTreeService.deleteItem(removeItem.getID());
            _projectTreeService.reindexDefinitionFolderItems(prj, folderParent, ProjectTreeService.TYPE.DEFINITION, checkUser.appUser);

            // Example: an item in folder 12 whose parent is 3 gives (12, 3); an item at the root
            // gives (-1, 0).
            IssueDeleteData issueDeleteData = new IssueDeleteData(folderParent != null ? folderParent.getID() : NumberUtils.LONG_MINUS_ONE.longValue(),
                    folderParent != null ? folderParent.getParent() : NumberUtils.LONG_ZERO.longValue());

            _loggerHelper.end("removeIssue");
            return Response
                    .status(Response.Status.OK)
                    .entity(issueDeleteData)
                    .build();
        } else {
            _loggerHelper.end("removeIssue");
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_def_tree"))).build();
        }
    }

    /**
     * Returns the positionTime for an item moved next to toItem: one above toItem's value to land
     * after it, or one below to land before it. The item's current position in the target folder
     * decides which. Callers pass it to moveItemByPositionAndTime, so the order among items
     * follows positionTime and the later reindex turns it into positions.
     */
    private long getNewPositionTime(Project project, int targetFolderId, long position, ProjectTreeItem item, ProjectTreeItem toItem) {
        // The item's current position in the folder, looked up by its issue id; it is compared
        // with the requested position below.
        long fromIssueItemPosition = _projectTreeService.getActualItemPosition(project, targetFolderId, item.getItem());

        long newPositionTime;
        // After toItem when moving to a later slot past 1, or when the position is 0 or below;
        // otherwise before it. With toItem's positionTime at 1000: from 2 to 5 gives 1001, from 5
        // to 2 gives 999, and a target of 1 always gives 999.
        if (((position > NumberUtils.LONG_ONE) && (fromIssueItemPosition < position)) || (position <= 0L)) {
            newPositionTime = (toItem.getPositionTime() + NumberUtils.LONG_ONE);
        } else {
            newPositionTime = (toItem.getPositionTime() - NumberUtils.LONG_ONE);
        }

        return newPositionTime;
    }
}
