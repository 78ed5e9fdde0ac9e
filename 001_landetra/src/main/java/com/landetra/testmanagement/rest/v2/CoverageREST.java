/*
 * Serves the REST routes for coverage views of one Jira project and the columns inside them,
 * storing each view either as a project-wide public filter or as a personal filter keyed by the
 * caller's user key through CoverageFilterService. Every endpoint begins the same way: it checks
 * the authenticated user and the coverage role, normalises the project key, checks project
 * permission, and then parses the view id and looks the view up before changing anything. A view's
 * columns are kept as one JSON array string and its added fields as a bracketed list of quoted
 * field names. The column endpoints therefore parse that stored array, edit it and write the whole
 * string back. validateColumnRequests and its two helpers reject bad column sources and also
 * rewrite link-type and issue-type entries in place, so the JSON built afterwards holds the
 * resolved values.
 */
package com.landetra.testmanagement.rest.v2;

import static com.landetra.testmanagement.util.RestHelper.checkAuthenticatedAccess;
import static com.landetra.testmanagement.util.RestHelper.checkProjectPermission;
import static com.landetra.testmanagement.util.RestHelper.validateJiraConfigWithRole;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.rest.api.field.FieldBean;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.objects.CoverageViewColumnData;
import com.landetra.testmanagement.model.objects.CoverageViewData;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.LinkTypeDirectionData;
import com.landetra.testmanagement.model.service.CoverageFilterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper.CheckResult;
import com.landetra.testmanagement.util.ServletHelper.BadData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes nest under a project key. On most routes the id segment is the numeric id of a stored
 * view, and the isPublic query flag, which defaults to true when absent, chooses between the
 * project-wide store and the caller's personal store.
 */
@Path("projects/{projectKey}/coverage/views")
public class CoverageREST {
    /**
     * Turns message keys into localized text for every ErrorMessage body returned below, and is
     * also handed to the RestHelper checks so they can build their own error responses.
     */
    private final I18nHelper _i18nHelper;
    /**
     * Resolves a project key for the calling user and takes part in the role and
     * project-permission checks that open every endpoint.
     */
    private final PermissionsService _permissionsService;
    /**
     * Source of the calling user; checkAuthenticatedAccess reads it at the start of each request.
     */
    private final JiraAuthenticationContext _jiraAuthContext;
    /**
     * Answers whether the caller holds CREATE_SHARED_OBJECTS. Creating a public view, deleting or
     * updating one, and moving a view in either direction all require it.
     */
    private final GlobalPermissionManager _globalPermissionManager;
    /**
     * Owns persistence of public and personal filters, name-uniqueness checks, column-to-JSON
     * conversion and the building of CoverageViewData responses; this resource holds no state of
     * its own.
     */
    private final CoverageFilterService _coverageFilterService;
    /**
     * Brackets each endpoint with start, param and end calls under the method's name, so an entry
     * can be matched to the handler that wrote it.
     */
    private final LoggerHelper _loggerHelper;
    /**
     * Maps the field ids sent in a request to Jira fields; only their display names reach storage.
     */
    private final FieldManager _fieldManager;
    /**
     * Used by checkLinkTypes to resolve a requested link type by numeric id or by name.
     */
    private final IssueLinkTypeManager _issueLinkTypeManager;
    /**
     * Supplies the configured issue types that checkIssueType compares requested types against.
     */
    private final IssueTypeManager _issueTypeManager;
    /**
     * Needed only to build the short issue-type beans that checkIssueType puts in place of
     * name-only entries.
     */
    private final JiraBaseUrls _jiraBaseUrls;
    /**
     * Passed through to checkProjectPermission together with the permissions service.
     */
    private final PermissionAccessService _permissionAccessService;

    /**
     * All collaborators come from injection; JiraBaseUrls is marked as a component imported from
     * the host application, while the logger helper is built here rather than injected.
     */
    @Inject
    public CoverageREST(I18nHelper i18nHelper, PermissionsService permissionsService,
            JiraAuthenticationContext jiraAuthContext, GlobalPermissionManager globalPermissionManager,
            CoverageFilterService coverageFilterService, FieldManager fieldManager,
            IssueLinkTypeManager issueLinkTypeManager, IssueTypeManager issueTypeManager,
            PermissionAccessService permissionAccessService,
            @ComponentImport JiraBaseUrls jiraBaseUrls) {
        _i18nHelper = i18nHelper;
        _permissionsService = permissionsService;
        _jiraAuthContext = jiraAuthContext;
        _globalPermissionManager = globalPermissionManager;
        _coverageFilterService = coverageFilterService;
        _fieldManager = fieldManager;
        _issueLinkTypeManager = issueLinkTypeManager;
        _issueTypeManager = issueTypeManager;
        _jiraBaseUrls = jiraBaseUrls;
        _permissionAccessService = permissionAccessService;
        
        // Built with this class so the log output of every endpoint carries the resource's own
        // name.
        _loggerHelper = new LoggerHelper(CoverageREST.class);
    }

    /**
     * Creates a view. The checks run in a fixed order: role, project, shared-object permission for
     * public views, then name, column, field and uniqueness checks. Storage happens only after all
     * of them pass, so a rejected request writes nothing. The order also decides which error a
     * caller sees first: a user without CREATE_SHARED_OBJECTS gets 401 for a public view even when
     * the body is also malformed.
     */
    @Operation(summary = "Creates coverage view.", description = "Creates coverage view in project.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(schema = @Schema(implementation = CoverageViewData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."), })
    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCoverageView(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view request body.", required = true, schema = @Schema(implementation = CoverageViewData.class)) CoverageViewData coverageViewData) {
        // Logs the project key and the whole request body before any check, so rejected requests
        // are traced as well.
        _loggerHelper.start("addCoverageView");
        _loggerHelper.param(projectKey, coverageViewData);

        // The CheckResult carries appUser. Every later permission, ownership and conversion call
        // in this method uses that same user.
        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        // Returns null when the configuration and the coverage role are acceptable; otherwise it
        // returns a finished Response that is passed back unchanged.
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null)
            return validationResponse;

        // Makes the key case- and space-insensitive, and a null key becomes an empty string
        // instead of failing. Example: " abc " becomes "ABC" before lookup.
        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        // prj is passed unchecked to checkProjectPermission, and prj.getId() is used only after
        // that check returns null.
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("addCoverageView");
            return projectPermission;
        }

        // Only public views need the shared-objects permission; personal views skip this check
        // entirely.
        if (coverageViewData.isPublic
                && !_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission"))).build();
        }

        // isBlank covers null, empty and whitespace-only names, so a name of "   " is rejected
        // here.
        if (StringUtils.isBlank(coverageViewData.name)) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_empty")))
                    .build();
        }

        // The limit counts Java chars: a 50-character name is accepted and a 51-character one gets
        // 400.
        if (coverageViewData.name.length() > 50) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_exceeds_max_length")))
                    .build();
        }

        // A view must start with at least one column; a null list and an empty list are both
        // rejected.
        if (coverageViewData.columns == null || coverageViewData.columns.isEmpty()) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_columns_empty")))
                    .build();
        }

        // Columns are checked in request order, and the first failing column's response is
        // returned. The checks can also replace link-type and issue-type entries inside the column
        // objects, so the conversion below sees the resolved values.
        for (CoverageViewColumnData columns : coverageViewData.columns) {
            Response validateColumnRequest = validateColumnRequests(columns);
            if (validateColumnRequest != null)
                return validateColumnRequest;
        }

        // Converting to JSON has two distinct failure modes: a null result is treated as a server
        // fault (500), while BadData is treated as a client fault (400).
        JSONArray columnData = null;
        try {
            columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewData.columns, checkUser.appUser);
            if (columnData == null) {
                _loggerHelper.end("addCoverageView");
                return Response.status(Status.INTERNAL_SERVER_ERROR)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                        .build();
            }
        }
        catch (BadData badData) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                    .build();
        }

        // Fields are validated before the stream below looks each one up by id through
        // FieldManager.
        if (!_coverageFilterService.validateFields(coverageViewData.fields)) {
            _loggerHelper.end("addCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_fields_invalid")))
                    .build();
        }
        // Stores display names, not ids. Example: two fields whose names are Summary and Priority
        // become "Summary","Priority", and the brackets added at the write turn that into
        // ["Summary","Priority"].
        String fieldNames = coverageViewData.fields.stream()
                .map(FieldBean::getId)
                .map(_fieldManager::getField)
                .map(field -> "\"" + field.getName() + "\"")
                .collect(Collectors.joining(","));

        // Name uniqueness has two scopes: public names are unique per project, while personal
        // names are unique per user key within the project.
        if (coverageViewData.isPublic) {
            if (_coverageFilterService.checkForPublicFilterName(coverageViewData.name, prj.getId())) {
                _loggerHelper.end("addCoverageView");
                return Response.status(Status.CONFLICT)
                        .entity(new ErrorMessage(
                                _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_public")))
                        .build();
            }
            // The stored entity's id is copied into the request object, which is then returned as
            // the response body.
            coverageViewData.id = _coverageFilterService
                    .addPublicFilter(coverageViewData.name, prj.getId(), columnData.toString(), "[" + fieldNames + "]").getID();
        }
        else {
            if (_coverageFilterService.checkForPersonalFilterName(checkUser.appUser.getKey(), coverageViewData.name, prj.getId())) {
                _loggerHelper.end("addCoverageView");
                return Response.status(Status.CONFLICT)
                        .entity(new ErrorMessage(
                                _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_private")))
                        .build();
            }
            // A personal view is stored under the caller's user key, which later lookups, renames
            // and deletions of this view also require.
            coverageViewData.id = _coverageFilterService
                    .addPersonalFilter(coverageViewData.name, prj.getId(), checkUser.appUser.getKey(), columnData.toString(), "[" + fieldNames + "]")
                    .getID();
        }

        // columnData was already turned into a string and stored above, so anything this call
        // changes in the column objects shows only in the returned body.
        _coverageFilterService.generatePositions(coverageViewData.columns);

        _loggerHelper.end("addCoverageView");
        // Answers 201 with the request object itself, now carrying the new id, rather than with a
        // view re-read from storage.
        return Response.status(Status.CREATED).entity(coverageViewData).build();
    }

    /**
     * Deletes a whole view. The isPublic flag picks the store, and a view stored in the other
     * store answers 404 instead of being deleted.
     */
    @Operation(summary = "Deletes coverage view.", description = "Deletes coverage view by view id.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), })
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeCoverageView(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic) {
        _loggerHelper.start("removeCoverageView");
        _loggerHelper.param(projectKey, id, isPublic);

        // Authentication and the coverage role are checked before the id is parsed, so an invalid
        // id from an unauthorized caller still gets the role error.
        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("removeCoverageView");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("removeCoverageView");
            return projectPermission;
        }

        // Long.parseLong rejects non-numeric ids and values outside the long range with
        // NumberFormatException, which becomes 400; for example "12a" fails here.
        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        // For public views, existence and project membership are checked first (404) and the
        // shared-objects permission second (401), so a view from another project cannot be told
        // apart from one that does not exist.
        if (isPublic) {
            CoveragePublicFilter coveragePublicFilter = findProjectPublicFilter(filterId, prj);
            if (coveragePublicFilter == null) {
                return Response.status(Status.NOT_FOUND)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                        .build();
            }
            if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
                _loggerHelper.end("removeCoverageView");
                return Response.status(Status.UNAUTHORIZED)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission")))
                        .build();
            }
            // Deletion is by id alone; project membership was already established by
            // findProjectPublicFilter above.
            _coverageFilterService.deletePublicFilter(filterId);
        }
        else {
            // The personal lookup is keyed by both id and the caller's user key, so another user's
            // personal view answers 404 here.
            CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                    .getPersonalFilter(filterId, checkUser.appUser.getKey());
            if (coveragePersonalFilter == null) {
                _loggerHelper.end("removeCoverageView");
                return Response.status(Status.NOT_FOUND)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                        .build();
            }
            // The user key is passed again so the deletion is scoped to the same owner the lookup
            // used.
            _coverageFilterService.deletePersonalFilter(filterId, checkUser.appUser.getKey());
        }

        _loggerHelper.end("removeCoverageView");
        // 204 carries no body, so the deleted view is not echoed back.
        return Response.status(Status.NO_CONTENT).build();
    }

    /**
     * Partial update: a blank name, missing or empty columns, and missing fields each keep the
     * stored value, and only supplied parts are replaced. The response is re-read from storage
     * after the writes, not built from the request.
     */
    @Operation(summary = "Updates coverage view.", description = "Updates coverage view in project.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = CoverageViewData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."), })
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCoverageView(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic,
            @Parameter(description = "Coverage view request body.", required = true, schema = @Schema(implementation = CoverageViewData.class)) CoverageViewData coverageViewData) {
        _loggerHelper.start("updateCoverageView");
        // Only the body is logged here; the path parameters are not.
        _loggerHelper.param(coverageViewData);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null)
            return validationResponse;

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("updateCoverageView");
            return projectPermission;
        }

        // Columns are validated only when present, because a null list means keeping the stored
        // columns rather than rejecting the request.
        if (coverageViewData.columns != null) {
            for (CoverageViewColumnData columns : coverageViewData.columns) {
                Response validateColumnRequest = validateColumnRequests(columns);
                if (validateColumnRequest != null)
                    return validateColumnRequest;
            }
        }

        // The id is parsed only after the column checks, so a bad body is reported before a bad
        // id.
        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        // The same 404-then-401 order as in deletion applies: membership in this project is
        // checked before the shared-objects permission.
        if (isPublic) {
            CoveragePublicFilter coveragePublicFilter = findProjectPublicFilter(filterId, prj);
            if (coveragePublicFilter == null) {
                return Response.status(Status.NOT_FOUND)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                        .build();
            }
            if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
                _loggerHelper.end("updateCoverageView");
                return Response.status(Status.UNAUTHORIZED)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission")))
                        .build();
            }

            // A blank name falls back to the stored name, so the rename call below writes the
            // unchanged name back.
            if (StringUtils.isBlank(coverageViewData.name)) {
                coverageViewData.name = coveragePublicFilter.getName();
            }
            else {
                // Same 50-character limit as on creation, applied only to a name that is actually
                // being supplied.
                if (coverageViewData.name.length() > 50) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_exceeds_max_length")))
                            .build();
                }
                // This overload also takes the view's own id, unlike the creation-time check,
                // which takes only the name and project.
                if (_coverageFilterService.checkForPublicFilterName(filterId, coverageViewData.name,
                        prj.getId())) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.CONFLICT)
                            .entity(new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_public")))
                            .build();
                }
            }

            // Null or empty columns keep the stored JSON string exactly as it is; otherwise the
            // new columns fully replace it.
            String columns;
            if (coverageViewData.columns == null || coverageViewData.columns.isEmpty()) {
                columns = coveragePublicFilter.getFilterJsonObject();
            }
            else {
                JSONArray columnData = null;
                try {
                    columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewData.columns,
                            checkUser.appUser);
                    // A null conversion result is reported as 500, matching the creation path.
                    if (columnData == null) {
                        _loggerHelper.end("updateCoverageView");
                        return Response.status(Status.INTERNAL_SERVER_ERROR)
                                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                                .build();
                    }
                }
                catch (BadData badData) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                            .build();
                }

                columns = columnData.toString();
            }

            // Fields follow a three-way rule: null keeps the stored list, a non-null list must
            // pass validateFields, and a valid list is rebuilt as quoted names in brackets. An
            // empty list would produce "[]", which clears the added fields.
            String fields;
            if (coverageViewData.fields != null && !_coverageFilterService.validateFields(coverageViewData.fields)) {
                _loggerHelper.end("updateCoverageView");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_fields_invalid")))
                        .build();
            }
            if (coverageViewData.fields == null) {
                fields = coveragePublicFilter.getAddedFields();
            }
            else {
                fields = coverageViewData.fields.stream()
                        .map(FieldBean::getId)
                        .map(_fieldManager::getField)
                        .map(field -> "\"" + field.getName() + "\"")
                        .collect(Collectors.joining(","));

                fields = "[" + fields + "]";
            }

            // Rename and content update are two separate service calls: the rename is keyed by the
            // path id and the update by the stored entity's id.
            _coverageFilterService.renamePublicFilter(filterId, coverageViewData.name);
            _coverageFilterService.updatePublicFilter(coveragePublicFilter.getID(), columns, fields);
        }
        else {
            // Personal views are looked up by id and the caller's user key, so only the owner can
            // update them.
            CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                    .getPersonalFilter(filterId, checkUser.appUser.getKey());
            if (coveragePersonalFilter == null) {
                return Response.status(Status.NOT_FOUND)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                        .build();
            }
            // This check reads isPublic from the request body, not the query flag that chose this
            // branch, so it applies only when the body also marks the view public.
            if (coverageViewData.isPublic
                    && !_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
                _loggerHelper.end("updateCoverageView");
                return Response.status(Status.UNAUTHORIZED)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission")))
                        .build();
            }

            if (StringUtils.isBlank(coverageViewData.name)) {
                coverageViewData.name = coveragePersonalFilter.getName();
            }
            else {
                if (coverageViewData.name.length() > 50) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_exceeds_max_length")))
                            .build();
                }
                // This name check is scoped to the caller's key and project, and it also takes the
                // view's own id.
                if (_coverageFilterService.checkForPersonalFilterName(filterId, checkUser.appUser.getKey(),
                        coverageViewData.name, prj.getId())) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.CONFLICT)
                            .entity(new ErrorMessage(
                                    _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_private")))
                            .build();
                }
            }

            // Same rule as the public branch: a missing or empty list keeps the stored column
            // JSON.
            String columns;
            if (coverageViewData.columns == null || coverageViewData.columns.isEmpty()) {
                columns = coveragePersonalFilter.getFilterJsonObject();
            }
            else {
                JSONArray columnData = null;
                try {
                    columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewData.columns,
                            checkUser.appUser);
                    if (columnData == null) {
                        _loggerHelper.end("updateCoverageView");
                        return Response.status(Status.INTERNAL_SERVER_ERROR)
                                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                                .build();
                    }
                }
                catch (BadData badData) {
                    _loggerHelper.end("updateCoverageView");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                            .build();
                }

                columns = columnData.toString();
            }
            // Runs after the column JSON string was built, so it can change only the in-memory
            // column objects, not the columns string written below.
            _coverageFilterService.generatePositions(coverageViewData.columns);

            String fields;
            if (coverageViewData.fields != null && !_coverageFilterService.validateFields(coverageViewData.fields)) {
                _loggerHelper.end("updateCoverageView");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_fields_invalid")))
                        .build();
            }
            if (coverageViewData.fields == null) {
                fields = coveragePersonalFilter.getAddedFields();
            }
            else {
                fields = coverageViewData.fields.stream()
                        .map(FieldBean::getId)
                        .map(_fieldManager::getField)
                        .map(field -> "\"" + field.getName() + "\"")
                        .collect(Collectors.joining(","));

                fields = "[" + fields + "]";
            }

            // The rename and the content update are both scoped to the caller's user key.
            _coverageFilterService.renamePersonalFilter(filterId, coverageViewData.name, checkUser.appUser.getKey());
            _coverageFilterService.updatePersonalFilter(coveragePersonalFilter.getID(), checkUser.appUser.getKey(), columns, fields);
        }

        // Rebuilds the response from storage using the query flag, so the returned view reflects
        // both writes above rather than the request body.
        coverageViewData = _coverageFilterService.getCoverageViewData(filterId, isPublic, checkUser.appUser);

        _loggerHelper.end("updateCoverageView");
        return Response.ok(coverageViewData).build();
    }

    /**
     * Reads one view. The isPublic flag must match the store the view lives in, or the request
     * answers 404.
     */
    @Operation(summary = "Gets coverage view.", description = "Gets coverage view by view id.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = CoverageViewData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), })
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCoverageView(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic) {
        _loggerHelper.start("getCoverageView");
        _loggerHelper.param(projectKey, id);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("getCoverageView");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("getCoverageView");
            return projectPermission;
        }

        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            _loggerHelper.end("getCoverageView");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        // A public view must exist and belong to this project; one from another project answers
        // 404.
        if (isPublic && findProjectPublicFilter(filterId, prj) == null) {
            _loggerHelper.end("getCoverageView");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        // A personal view is visible only to its owner, because the lookup includes the caller's
        // key.
        if (!isPublic
                && _coverageFilterService.getPersonalFilter(filterId, checkUser.appUser.getKey()) == null) {
            _loggerHelper.end("getCoverageView");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }

        // A third null check covers the case where the service cannot build the response data even
        // though the filter itself was found.
        CoverageViewData coverageViewData = _coverageFilterService
                .getCoverageViewData(filterId, isPublic, checkUser.appUser);
        if (coverageViewData == null) {
            _loggerHelper.end("getCoverageView");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }

        _loggerHelper.end("getCoverageView");
        // 200 with the data assembled by the service, not a raw filter entity.
        return Response.ok(coverageViewData).build();
    }

    /**
     * Lists every view the caller can see in the project, the caller's personal views followed by
     * all public views. There is no paging, so the result grows with the number of stored filters.
     */
    @Operation(summary = "Gets coverage views of project.", description = "Gets coverage views of project.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = CoverageViewData.class)))),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), })
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCoverageViews(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey) {
        _loggerHelper.start("getCoverageViews");
        _loggerHelper.param(projectKey);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("getCoverageViews");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("getCoverageViews");
            return projectPermission;
        }

        // Only the caller's own personal views are fetched, while public views are fetched for
        // everyone in the project.
        List<CoveragePersonalFilter> coveragePersonalFilters = _coverageFilterService
                .getAllPersonalFilters(checkUser.appUser.getKey(), prj.getId());
        List<CoveragePublicFilter> coveragePublicFilters = _coverageFilterService
                .getAllPublicFilters(prj.getId());

        List<CoverageViewData> coverageViewData = new ArrayList<CoverageViewData>();
        // Each filter is rebuilt through getCoverageViewData by id, one call per view. The order
        // of the list is personal views first, then public ones.
        coverageViewData.addAll(coveragePersonalFilters.stream().map(
                filter -> _coverageFilterService.getCoverageViewData(filter.getID(), false, checkUser.appUser))
                .collect(Collectors.toList()));
        coverageViewData.addAll(coveragePublicFilters.stream().map(
                filter -> _coverageFilterService.getCoverageViewData(filter.getID(), true, checkUser.appUser))
                .collect(Collectors.toList()));

        // An empty list is a normal 200 result, not a 404.
        _loggerHelper.end("getCoverageViews");
        return Response.ok(coverageViewData).build();
    }

    /**
     * Appends one column to the end of an existing view and answers 201 with the column, its
     * position set to the new last slot. Unlike the view-level update, this path does not check
     * the shared-objects permission.
     */
    @Operation(summary = "Adds coverage view column.", description = "Adds coverage view column.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(schema = @Schema(implementation = CoverageViewColumnData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."), })
    @POST
    @Path("/{id}/columns")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addCoverageViewColumn(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic,
            @Parameter(description = "Coverage view column request body.", required = true, schema = @Schema(implementation = CoverageViewColumnData.class)) CoverageViewColumnData coverageViewColumnData) {
        _loggerHelper.start("addCoverageViewColumn");
        _loggerHelper.param(projectKey, id, isPublic, coverageViewColumnData);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("addCoverageViewColumn");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("addCoverageViewColumn");
            return projectPermission;
        }

        // The column is validated before the id is parsed and before the view is looked up, so a
        // malformed column answers 400 even for an unknown view.
        Response validateColumnRequest = validateColumnRequests(coverageViewColumnData);
        if (validateColumnRequest != null)
            return validateColumnRequest;

        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            _loggerHelper.end("addCoverageViewColumn");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        // The existence checks mirror getCoverageView: a public view must belong to this project,
        // and a personal view must belong to the caller.
        if (isPublic && findProjectPublicFilter(filterId, prj) == null) {
            _loggerHelper.end("addCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        if (!isPublic
                && _coverageFilterService.getPersonalFilter(filterId, checkUser.appUser.getKey()) == null) {
            _loggerHelper.end("addCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }

        // The converter works on lists, so the single column is wrapped in a one-element list.
        List<CoverageViewColumnData> coverageViewColumnDataList = new ArrayList<CoverageViewColumnData>();
        coverageViewColumnDataList.add(coverageViewColumnData);

        JSONArray columnData = null;
        if (isPublic) {
            // Re-fetched by id; the findProjectPublicFilter check above already proved that it
            // exists and belongs to this project.
            CoveragePublicFilter coveragePublicFilter = _coverageFilterService.getPublicFilter(filterId);

            try {
                columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewColumnDataList,
                        checkUser.appUser);
                if (columnData == null) {
                    _loggerHelper.end("addCoverageViewColumn");
                    return Response.status(Status.INTERNAL_SERVER_ERROR)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                            .build();
                }
            }
            catch (BadData badData) {
                _loggerHelper.end("addCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
            try {
                // The converted list held exactly one column, so index 0 is that column's JSON
                // object.
                JSONObject addColumn = columnData.getJSONObject(NumberUtils.INTEGER_ZERO);
                // The stored string is parsed fresh; if it is not a valid JSON array,
                // JSONException is raised and answered as 400 below.
                JSONArray existingColumns = new JSONArray(coveragePublicFilter.getFilterJsonObject());
                // put without an index appends, so existing columns keep their order and the new
                // one goes last.
                existingColumns.put(addColumn);
                _coverageFilterService.updatePublicFilter(filterId, existingColumns.toString(),
                        coveragePublicFilter.getAddedFields());

                // The count after appending is the new column's 1-based position: a view with 3
                // columns reaches length 4, so the response reports position 4.
                coverageViewColumnData.position = existingColumns.length();
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("addCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }
        else {
            // Looked up again with the caller's key; the ownership check above ensures this
            // returns the same owned filter.
            CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                    .getPersonalFilter(filterId, checkUser.appUser.getKey());

            try {
                columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewColumnDataList,
                        checkUser.appUser);
                if (columnData == null) {
                    _loggerHelper.end("addCoverageViewColumn");
                    return Response.status(Status.INTERNAL_SERVER_ERROR)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                            .build();
                }
            }
            catch (BadData badData) {
                _loggerHelper.end("addCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
            try {
                JSONObject addColumn = columnData.getJSONObject(NumberUtils.INTEGER_ZERO);
                JSONArray existingColumns = new JSONArray(coveragePersonalFilter.getFilterJsonObject());
                existingColumns.put(addColumn);
                // The stored added fields are written back unchanged, because only the column
                // array changes here.
                _coverageFilterService.updatePersonalFilter(filterId, checkUser.appUser.getKey(),
                        existingColumns.toString(), coveragePersonalFilter.getAddedFields());

                coverageViewColumnData.position = existingColumns.length();
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("addCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }

        _loggerHelper.end("addCoverageViewColumn");
        return Response.status(Status.CREATED).entity(coverageViewColumnData).build();
    }

    /**
     * Removes a column from a view. No position is taken: the last stored column is always the one
     * dropped. A view must keep at least one column.
     */
    @Operation(summary = "Removes coverage view column.", description = "Removes coverage view column.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."), })
    @DELETE
    @Path("/{id}/columns")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeCoverageViewColumn(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic) {
        _loggerHelper.start("removeCoverageViewColumn");
        _loggerHelper.param(projectKey, id, isPublic);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("removeCoverageViewColumn");
            return validationResponse;
        }

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("removeCoverageViewColumn");
            return projectPermission;
        }

        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            _loggerHelper.end("removeCoverageViewColumn");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        // The same ownership and project-membership rules as the other column endpoints apply
        // before anything is read.
        if (isPublic && findProjectPublicFilter(filterId, prj) == null) {
            _loggerHelper.end("removeCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        if (!isPublic
                && _coverageFilterService.getPersonalFilter(filterId, checkUser.appUser.getKey()) == null) {
            _loggerHelper.end("removeCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }

        if (isPublic) {
            // Fetched by id after the membership check above proved that the view is in this
            // project.
            CoveragePublicFilter coveragePublicFilter = _coverageFilterService.getPublicFilter(filterId);

            try {
                // A stored string that is not a valid JSON array ends in the JSONException handler
                // with 400.
                JSONArray existingColumns = new JSONArray(coveragePublicFilter.getFilterJsonObject());
                // A view with exactly one column cannot lose it, so a column-less view cannot be
                // produced this way.
                if (existingColumns.length() == 1) {
                    _loggerHelper.end("removeCoverageViewColumn");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_delete_cannot_be_empty")))
                            .build();
                }

                // keep every column except the last one
                JSONArray newColumns = new JSONArray();
                // Copies indexes 0 to length-2. Example: with columns A, B, C, the loop copies A
                // and B and drops C.
                for (int idx = 0; idx < existingColumns.length() - 1; idx++) {
                    newColumns.put(existingColumns.get(idx));
                }
                // The new array replaces the stored one, and the added fields are written back
                // unchanged.
                _coverageFilterService.updatePublicFilter(filterId, newColumns.toString(),
                        coveragePublicFilter.getAddedFields());
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("removeCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }
        else {
            CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                    .getPersonalFilter(filterId, checkUser.appUser.getKey());

            try {
                // Same parsing and one-column guard as the public branch, applied to the caller's
                // own filter.
                JSONArray existingColumns = new JSONArray(coveragePersonalFilter.getFilterJsonObject());
                if (existingColumns.length() == 1) {
                    _loggerHelper.end("removeCoverageViewColumn");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_delete_cannot_be_empty")))
                            .build();
                }

                JSONArray newColumns = new JSONArray();
                // Same trailing-column drop as the public branch: for 2 columns, only index 0 is
                // kept.
                for (int idx = 0; idx < existingColumns.length() - 1; idx++) {
                    newColumns.put(existingColumns.get(idx));
                }
                _coverageFilterService.updatePersonalFilter(filterId, checkUser.appUser.getKey(),
                        newColumns.toString(), coveragePersonalFilter.getAddedFields());
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("removeCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }

        _loggerHelper.end("removeCoverageViewColumn");
        // 204 with no body; the removed column is not returned.
        return Response.noContent().build();
    }

    /**
     * Replaces the column at a 1-based position with the column in the body and answers 200 with
     * that column. Its position is set from the path, not from the body.
     */
    @Operation(summary = "Updates coverage view column.", description = "Updates coverage view column.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = CoverageViewColumnData.class))),
            @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."), })
    @PUT
    @Path("/{id}/columns/{position}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateCoverageViewColumn(
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey,
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") String id,
            @Parameter(description = "Position of coverage view column. Starts at 1.", required = true) @PathParam("position") long position,
            @Parameter(description = "Indicator if coverage view is personal or public.") @DefaultValue("true") @QueryParam("isPublic") boolean isPublic,
            @Parameter(description = "Coverage view column request body.", required = true, schema = @Schema(implementation = CoverageViewColumnData.class)) CoverageViewColumnData coverageViewColumnData) {
        _loggerHelper.start("updateCoverageViewColumn");
        _loggerHelper.param(projectKey, id, position, isPublic, coverageViewColumnData);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null) {
            _loggerHelper.end("updateCoverageViewColumn");
            return validationResponse;
        }

        // Validation runs before the project lookup here, so a malformed column answers 400 even
        // when the project check would fail.
        Response validateColumnRequest = validateColumnRequests(coverageViewColumnData);
        if (validateColumnRequest != null)
            return validateColumnRequest;

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("updateCoverageViewColumn");
            return projectPermission;
        }

        long filterId;
        try {
            filterId = Long.parseLong(id);
        }
        catch (NumberFormatException numberFormatException) {
            _loggerHelper.end("updateCoverageViewColumn");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_coverage_id")))
                    .build();
        }

        if (isPublic && findProjectPublicFilter(filterId, prj) == null) {
            _loggerHelper.end("updateCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        if (!isPublic
                && _coverageFilterService.getPersonalFilter(filterId, checkUser.appUser.getKey()) == null) {
            _loggerHelper.end("updateCoverageViewColumn");
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }

        List<CoverageViewColumnData> coverageViewColumnDataList = new ArrayList<CoverageViewColumnData>();
        coverageViewColumnDataList.add(coverageViewColumnData);
        JSONArray columnData = null;

        // Positions are 1-based, so 0 and negative values are rejected before any stored data is
        // read.
        if (position <= NumberUtils.LONG_ZERO) {
            _loggerHelper.end("updateCoverageViewColumn");
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(
                            _i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_position_lesser")))
                    .build();
        }

        // Converts to a 0-based array index: position 1 becomes index 0.
        position--;

        if (isPublic) {
            CoveragePublicFilter coveragePublicFilter = _coverageFilterService.getPublicFilter(filterId);

            try {
                // The body column is converted on its own; only the resulting object is merged
                // into the stored array.
                columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewColumnDataList,
                        checkUser.appUser);
                if (columnData == null) {
                    _loggerHelper.end("updateCoverageViewColumn");
                    return Response.status(Status.INTERNAL_SERVER_ERROR)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                            .build();
                }
            }
            catch (BadData badData) {
                _loggerHelper.end("updateCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
            try {
                JSONObject updateColumn = columnData.getJSONObject(NumberUtils.INTEGER_ZERO);
                JSONArray existingColumns = new JSONArray(coveragePublicFilter.getFilterJsonObject());

                // Upper bound check on the 0-based index. Example: with 3 stored columns, path
                // position 3 becomes index 2 and passes, while position 4 becomes index 3 and is
                // rejected. The public branch answers 404 here.
                if (position >= existingColumns.length()) {
                    _loggerHelper.end("updateCoverageViewColumn");
                    return Response.status(Status.NOT_FOUND)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_position_greater")))
                            .build();
                }

                // org.json's put with an index replaces the element at that index and pads with
                // nulls past the end; the bound check above keeps the index inside the array, so
                // this is a pure replacement. The cast to int happens only after the index is
                // known to be below the array length.
                existingColumns.put((int) position, updateColumn);
                _coverageFilterService.updatePublicFilter(filterId, existingColumns.toString(),
                        coveragePublicFilter.getAddedFields());

                // Reported back in 1-based form, so the response position matches the path value.
                coverageViewColumnData.position = (int) position + 1;
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("updateCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }
        else {
            CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                    .getPersonalFilter(filterId, checkUser.appUser.getKey());

            try {
                columnData = _coverageFilterService.convertColumnsToJSONArray(coverageViewColumnDataList,
                        checkUser.appUser);
                if (columnData == null) {
                    _loggerHelper.end("updateCoverageViewColumn");
                    return Response.status(Status.INTERNAL_SERVER_ERROR)
                            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                            .build();
                }
            }
            catch (BadData badData) {
                _loggerHelper.end("updateCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
            try {
                JSONObject updateColumn = columnData.getJSONObject(NumberUtils.INTEGER_ZERO);
                // Parsed from the caller's own filter, which the ownership check above already
                // confirmed exists.
                JSONArray existingColumns = new JSONArray(coveragePersonalFilter.getFilterJsonObject());

                // Same bound as the public branch, but this branch answers 400 instead of 404.
                if (position >= existingColumns.length()) {
                    _loggerHelper.end("updateCoverageViewColumn");
                    return Response.status(Status.BAD_REQUEST)
                            .entity(new ErrorMessage(_i18nHelper
                                    .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_position_greater")))
                            .build();
                }
                existingColumns.put((int) position, updateColumn);
                _coverageFilterService.updatePersonalFilter(filterId, checkUser.appUser.getKey(),
                        existingColumns.toString(), coveragePersonalFilter.getAddedFields());

                // Back to 1-based, as in the public branch.
                coverageViewColumnData.position = (int) position + 1;
            }
            catch (JSONException jsonException) {
                _loggerHelper.end("updateCoverageViewColumn");
                return Response.status(Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper
                                .getText("com.landetra.testmanagement.rest.error.coverage_view_columns_data_invalid")))
                        .build();
            }
        }

        _loggerHelper.end("updateCoverageViewColumn");
        return Response.ok(coverageViewColumnData).build();
    }

    /**
     * Turns a personal view into a public one. It copies the name, column JSON and added fields
     * into a new public filter and then deletes the personal filter, so the view gets a new id,
     * which the response carries.
     */
    @Operation(summary = "Moves coverage view from personal to public.", description = "Moves coverage view from personal to public.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = CoverageViewData.class))),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."), })
    @PUT
    @Path("/{id}/move/public")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveCoverageViewPrivateToPublic(
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") long filterId,
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey) {
        _loggerHelper.start("moveCoverageViewPrivateToPublic");
        _loggerHelper.param(filterId, projectKey);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null)
            return validationResponse;

        CoverageViewData coverageViewData = null;

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("moveCoverageViewPrivateToPublic");
            return projectPermission;
        }

        // Only the caller's own personal view can be moved, because the lookup is keyed by the
        // caller's user key.
        CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService.getPersonalFilter(filterId, checkUser.appUser.getKey());
        if (coveragePersonalFilter == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        // Publishing needs the shared-objects permission, checked after existence so an unknown id
        // answers 404 first.
        if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
            _loggerHelper.end("moveCoverageViewPrivateToPublic");
            return Response.status(Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission")))
                    .build();
        }

        // The name must be free among this project's public views, because the copy keeps its name
        // unchanged.
        if (_coverageFilterService.checkForPublicFilterName(coveragePersonalFilter.getName(), prj.getId())) {
            _loggerHelper.end("moveCoverageViewPrivateToPublic");
            return Response.status(Status.CONFLICT)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_public")))
                    .build();
        }
        // The public copy is created before the personal filter is deleted, so the data is in the
        // new store before the source is removed.
        CoveragePublicFilter coveragePublicFilter = _coverageFilterService
                .addPublicFilter(coveragePersonalFilter.getName(), prj.getId(), coveragePersonalFilter.getFilterJsonObject(), coveragePersonalFilter.getAddedFields());
        _coverageFilterService.deletePersonalFilter(filterId, checkUser.appUser.getKey());
        // Built from the new public id with the public flag, since the old personal id no longer
        // exists.
        coverageViewData = _coverageFilterService.getCoverageViewData(coveragePublicFilter.getID(), true, checkUser.appUser);

        _loggerHelper.end("moveCoverageViewPrivateToPublic");
        return Response.ok(coverageViewData).build();
    }

    /**
     * Turns a public view into the caller's personal view by copying it into a new personal filter
     * and then deleting the public filter, so the view leaves every other user's list and gets a
     * new id.
     */
    @Operation(summary = "Moves coverage view from public to personal.", description = "Moves coverage view from public to personal.", tags = "coverage")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = CoverageViewData.class))),
            @ApiResponse(responseCode = "401", description = "Authentication failed."),
            @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
            @ApiResponse(responseCode = "409", description = "Conflict with the processed resource."), })
    @PUT
    @Path("/{id}/move/private")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveCoverageViewPublicToPrivate(
            @Parameter(description = "Coverage view id.", required = true) @PathParam("id") long filterId,
            @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey) {
        _loggerHelper.start("moveCoverageViewPublicToPrivate");
        _loggerHelper.param(filterId, projectKey);

        CheckResult checkUser = checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = validateJiraConfigWithRole(
                checkUser, _i18nHelper, _permissionsService, Role.COVERAGE);
        if (validationResponse != null)
            return validationResponse;

        CoverageViewData coverageViewData = null;

        projectKey = StringUtils.defaultString(projectKey).trim()
                .toUpperCase();
        Project prj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
        Response projectPermission = checkProjectPermission(
                checkUser, prj, _permissionsService, _permissionAccessService, _i18nHelper);
        if (projectPermission != null) {
            _loggerHelper.end("moveCoverageViewPublicToPrivate");
            return projectPermission;
        }

        // The public view must belong to this project; a view from another project answers 404.
        CoveragePublicFilter coveragePublicFilter = findProjectPublicFilter(filterId, prj);
        if (coveragePublicFilter == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_not_exist")))
                    .build();
        }
        // Taking a view private removes it for everyone, so it requires the same shared-objects
        // permission as publishing.
        if (!_globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, checkUser.appUser)) {
            _loggerHelper.end("moveCoverageViewPublicToPrivate");
            return Response.status(Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.no_shared_objects_permission")))
                    .build();
        }

        // The copied name must be free among the caller's personal views in this project.
        if (_coverageFilterService
                .checkForPersonalFilterName(checkUser.appUser.getKey(), coveragePublicFilter.getName(), prj.getId())) {
            _loggerHelper.end("moveCoverageViewPublicToPrivate");
            return Response.status(Status.CONFLICT)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.coverage_view_name_duplicate_private")))
                    .build();
        }
        // The personal copy is stored under the caller's key, so the caller becomes its owner no
        // matter who created the public view.
        CoveragePersonalFilter coveragePersonalFilter = _coverageFilterService
                .addPersonalFilter(coveragePublicFilter.getName(), prj.getId(), checkUser.appUser.getKey(), coveragePublicFilter.getFilterJsonObject(), coveragePublicFilter.getAddedFields());
        // Deleted only after the copy exists; the response then uses the new personal id.
        _coverageFilterService.deletePublicFilter(filterId);
        coverageViewData = _coverageFilterService.getCoverageViewData(coveragePersonalFilter.getID(), false, checkUser.appUser);

        _loggerHelper.end("moveCoverageViewPublicToPrivate");
        return Response.ok(coverageViewData).build();
    }

    /**
     * Returns the public filter only when it also appears in the given project's public filters,
     * and null otherwise. It fetches the filter by id and then scans the project's full public
     * list to confirm membership, so every public-view check costs two service reads.
     */
    private CoveragePublicFilter findProjectPublicFilter(long filterId, Project prj) {
        CoveragePublicFilter filter = _coverageFilterService.getPublicFilter(filterId);
        if (filter == null)
            return null;
        boolean inProject = _coverageFilterService.getAllPublicFilters(prj.getId()).stream()
                .anyMatch(projectFilter -> projectFilter.getID() == filterId);
        return inProject ? filter : null;
    }

    /**
     * Returns null when the column is acceptable, or a 400 response for the first rule broken. It
     * checks link types, then the presence of a source, then issue types, then the execution
     * count. Its helpers can rewrite the column's link-type and issue-type lists in place.
     */
    Response validateColumnRequests(CoverageViewColumnData column) {
        // Only position 1 may omit link types; any other position, 0 included, must supply them.
        if (column.position != NumberUtils.INTEGER_ONE.intValue() && column.source.linkTypes == null) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_link_type_required")))
                    .build();
        }
        // Link types are checked whenever they are present, even at position 1.
        if (column.source.linkTypes != null) {
            Response checkLinkTypes = checkLinkTypes(column.source.linkTypes.types, column.source.linkTypes.useAllLinkTypes);
            if (checkLinkTypes != null)
                return checkLinkTypes;
        }
        // At least one source must be given: issue types, a JQL query or a filter.
        if (column.source.issueTypes == null && column.source.jql == null && column.source.filter == null) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_link_type_missing_source")))
                    .build();
        }
        // A missing issue-type list was already allowed by the source check above when JQL or a
        // filter is given, so issue types are checked only when supplied.
        if (column.source.issueTypes != null) {
            Response checkIssueType = checkIssueType(column.source.issueTypes.types, column.source.issueTypes.useAllIssueTypes);
            if (checkIssueType != null)
                return checkIssueType;
        }
        // The execution count must be at least 1, so 0 and negative values are rejected.
        if (column.source.executions < NumberUtils.INTEGER_ONE.intValue()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_execution")))
                    .build();
        }
        // null is the success signal every caller tests for.
        return null;
    }

    /**
     * Accepts a link-type selection and resolves each entry against Jira's link types, replacing
     * it with a bean built from the stored link type. Returns null on success or a 400 response. A
     * missing list and an empty list get different error messages.
     */
    private Response checkLinkTypes(List<LinkTypeDirectionData> linkTypes, boolean isUseAllLinkTypes) {
        boolean isValid = true;
        // With the use-all flag set, any listed types are cleared from the request object itself,
        // so the JSON built later carries an empty list and the flag.
        if (isUseAllLinkTypes) {
            if (linkTypes != null && !linkTypes.isEmpty())
                linkTypes.clear();
            return null;
        }
        if (linkTypes == null) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_link_type_missing")))
                    .build();
        }
        if (linkTypes.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_link_type_empty")))
                    .build();
        }
        // The loop stops at the first unresolved entry because isValid is part of its condition;
        // entries after it are left untouched.
        for (int i = 0; i < linkTypes.size() && isValid; i++) {
            LinkTypeDirectionData linkTypeDirectionData = linkTypes.get(i);
            // The same object as linkTypeDirectionData.link, read again from the list.
            IssueLinkTypeJsonBean linkTypeJson = linkTypes.get(i).link;

            // An id takes priority over a name when both are given.
            if (linkTypeJson.id() != null) {
                IssueLinkType issueLinkType;
                try {
                    // An id that is not a number is treated the same as an unknown id rather than
                    // escaping as an exception.
                    issueLinkType = _issueLinkTypeManager.getIssueLinkType(Long.valueOf(linkTypeJson.id()));
                }
                catch (NumberFormatException numberFormatException) {
                    issueLinkType = null;
                }
                if (issueLinkType == null) {
                    isValid = false;
                }
                else {
                    // Replaces the request's link bean with one built from the stored link type,
                    // so the saved JSON reflects Jira's current definition of that type.
                    linkTypeDirectionData.link = IssueLinkTypeJsonBean.create(issueLinkType, null);
                }
            }
            else if (linkTypeJson.name() != null && linkTypeJson.id() == null) {
                @SuppressWarnings("unchecked")
                List<IssueLinkType> issueLinkTypes = (List) _issueLinkTypeManager.getIssueLinkTypesByName(linkTypeJson.name());
                if (issueLinkTypes.isEmpty()) {
                    isValid = false;
                }
                else {
                    // When several link types share the name, the first one returned is used; it
                    // is re-read by id before the bean is built.
                    linkTypeDirectionData.link = IssueLinkTypeJsonBean
                            .create(_issueLinkTypeManager
                                    .getIssueLinkType(issueLinkTypes.get(0).getId()), null);
                }
            }
            // Writes the entry object back into its slot in the list.
            linkTypes.set(i, linkTypeDirectionData);
        }
        // One error message covers an unknown id, a non-numeric id and an unknown name alike.
        if (!isValid) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_link_type_id")))
                    .build();

        }
        return null;
    }

    /**
     * Accepts an issue-type selection and checks each entry against the configured issue types.
     * Entries given only by name are replaced with short beans of the matching type. Returns null
     * on success or a 400 response. Unlike link types, a null list is accepted here.
     */
    private Response checkIssueType(List<IssueTypeJsonBean> issueTypes, boolean isUseAllIssueTypes) {
        boolean isValid = true;
        // Read before the use-all check, so the configured types are loaded even when they end up
        // unused.
        Collection<IssueType> savedIssueTypes = _issueTypeManager.getIssueTypes();

        // As with link types, the use-all flag clears the requested list in place and skips all
        // other checks.
        if (isUseAllIssueTypes) {
            if (issueTypes != null && !issueTypes.isEmpty())
                issueTypes.clear();
            return null;
        }
        // A null list passes; validateColumnRequests only reaches here when issueTypes itself is
        // non-null, so this matters only for a null types list inside it.
        if (issueTypes == null)
            return null;
        if (issueTypes.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_issue_type_empty")))
                    .build();
        }

        // Stops at the first invalid entry; entries after it are neither checked nor rewritten.
        for (int i = 0; i < issueTypes.size() && isValid; i++) {
            IssueTypeJsonBean issueType = issueTypes.get(i);

            // Ids must equal a configured id exactly. A matching id leaves the entry unchanged,
            // and no name check is made once an id is given.
            if (issueType.getId() != null
                    && savedIssueTypes.stream().map(IssueConstant::getId).noneMatch(issueType.getId()::equals)) {
                isValid = false;
            }
            else if (issueType.getName() != null && issueType.getId() == null) {
                // The existence test is case-sensitive, but the lookup below is case-insensitive.
                // Because an exact match is already known to exist, findFirst always finds a type,
                // so the get below cannot fail.
                if (savedIssueTypes.stream().map(IssueConstant::getName).noneMatch(issueType.getName()::equals)) {
                    isValid = false;
                }
                else {
                    Optional<IssueType> savedIssueType = savedIssueTypes.stream()
                            .filter(iType -> iType.getName().equalsIgnoreCase(issueType.getName()))
                            .findFirst();

                    // Replaces the name-only entry with a short bean of the configured type, which
                    // carries that type's id from then on.
                    issueTypes.set(i, IssueTypeJsonBean.shortBean(savedIssueType.get(), _jiraBaseUrls));
                }
            }
        }

        // One error message covers both unknown ids and unknown names.
        if (!isValid) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper
                            .getText("com.landetra.testmanagement.rest.error.coverage_view_invalid_issue_type_id")))
                    .build();
        }

        return null;
    }
}
