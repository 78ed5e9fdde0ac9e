/*
 * Serves the REST API for test parameters within one project, under
 * /projects/{projectKey}/parameters: read, update and delete by numeric parameter id, plus create
 * and list for one issue. Every endpoint runs the same gate before any parameter work: RestHelper
 * authenticates the caller, checks the Jira configuration against a required role, then checks the
 * caller's permission on the normalized project key, and any non-null Response from these steps is
 * returned as is. Id-based endpoints then tie the parameter to the path's project through its
 * ParamSet and that set's test issue. Create and update share validateTestParameter, and all
 * failures come back as ErrorMessage bodies holding i18n text.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ParamSet;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.ParameterData;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.landetra.testmanagement.util.RestHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Every method below resolves relative to this path, so each one receives projectKey as a raw path
 * segment and normalizes it itself.
 */
@Path("/projects/{projectKey}/parameters")
public class TestParameterREST {
    /**
     * Each endpoint brackets its work with start and end calls on this helper. The end call sits
     * in a finally block, so it is written only for requests that get past the checks into the
     * main try block.
     */
    private final LoggerHelper _loggerHelper = new LoggerHelper(TestParameterREST.class);

    /**
     * Source of the current user: RestHelper.checkAuthenticatedAccess turns it into a CheckResult,
     * and that result's appUser is passed to every project and issue lookup.
     */
    private final JiraAuthenticationContext _jiraAuthContext;
    /**
     * Builds every error message from a message key plus arguments, such as the raw id or the key
     * length.
     */
    private final I18nHelper _i18nHelper;
    private final PermissionsService _permissionsService;
    private final PermissionAccessService _permissionAccessService;
    /**
     * Holds all parameter storage work used here: lookup, ParamSet lookup, create, link to an
     * issue, update, delete, and the duplicate-key check.
     */
    private final ParameterService _parameterService;
    /**
     * Resolves issues for the calling user, by issue key in the issue-scoped endpoints and by
     * numeric test issue id when following a ParamSet.
     */
    private final IssueOperationService _issueOperationService;
    /**
     * Used only by the two issue-scoped endpoints, which reject an issue that has no item in the
     * project's tree.
     */
    private final ProjectTreeService _projectTreeService;

    /**
     * Constructor injection: each collaborator is supplied from outside and kept in a final field,
     * and none is created here.
     */
    @Inject
    public TestParameterREST(JiraAuthenticationContext jiraAuthContext, I18nHelper i18nHelper, PermissionsService permissionsService, PermissionAccessService permissionAccessService, ParameterService parameterService, IssueOperationService issueOperationService, ProjectTreeService projectTreeService) {
        this._permissionsService = permissionsService;
        this._jiraAuthContext = jiraAuthContext;
        this._i18nHelper = i18nHelper;
        this._permissionAccessService = permissionAccessService;
        this._parameterService = parameterService;
        this._issueOperationService = issueOperationService;
        this._projectTreeService = projectTreeService;
    }

    /**
     * Returns one parameter as ParameterData with status 200. The caller needs Role.DEFINITION,
     * the id must parse as a long, and the parameter must belong, through its test issue, to the
     * project named in the path.
     */
    @Operation(
        summary = "Gets test parameter.",
        description = "Gets test parameter.",
        tags = {"test-parameters"}
    )
    @Path ( "/{id}" )
    @ApiResponses(value = {
        @ApiResponse( responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = ParameterData.class))),
        @ApiResponse( responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse( responseCode = "401", description = "Authentication failed."),
        @ApiResponse( responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse( responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse( responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @GET
    @Produces( { MediaType.APPLICATION_JSON } )
    public Response getTestParameter(
        @Parameter( description = "Project key.", required = true )
        @PathParam( "projectKey" ) String projectKey,
        @Parameter( description = "Test parameter id.", required = true )
        @PathParam( "id" ) String id
    ) {
        this._loggerHelper.start( "getTestParameter" );
        this._loggerHelper.param(projectKey, id);

        // The CheckResult from authentication goes straight into the role check, so one non-null
        // Response covers both an unauthenticated caller and a failed configuration or role check.
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess( this._jiraAuthContext );
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, Role.DEFINITION);
        if (null != validationResponse) return validationResponse;

        // A null key becomes "", and surrounding spaces and case are removed, so " abc " is looked
        // up as "ABC".
        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        // The project may come back null for an unknown or hidden key. checkProjectPermission gets
        // it as it is, and isParameterInProject also returns false on null.
        Project project = this._permissionsService.getProjectByKey( checkUser.appUser, projectKey );
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) return projectPermission;

        long parameterId;

        // Any text that is not a decimal long, for example "12a" or "", gives 400 with the raw id
        // echoed in the message.
        try {
            parameterId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_parameter_id", id)))
                    .build();
        }

        try {
            com.landetra.testmanagement.model.ao.Parameter parameter = this._parameterService.getParameter(parameterId);

            // A missing parameter and one from another project give the same 404 text, so the
            // response never shows that an id exists elsewhere.
            if(null == parameter) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // Ownership check: parameter id to ParamSet to test issue, then the issue's project id
            // is compared with the path project's id.
            if(!isParameterInProject(parameterId, project, checkUser)) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // The stored value is passed for both value arguments, the same way defaultValue is
            // set to the stored value in updateTestParameter.
            ParameterData parameterData = new ParameterData(parameter.getID(), parameter.getKey(), parameter.getValue(), parameter.getValue());

            return Response.ok(parameterData).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            // Runs on every exit from the try block, including the early 404 returns, so the end
            // of the call is logged for those as well.
            this._loggerHelper.end( "getTestParameter" );
        }
    }

    /**
     * Partial update by id with Role.DEFINITION. A field left null in the body keeps its stored
     * value, and the response shows the state after the service has saved it.
     */
    @Operation(
        summary = "Updates test parameter.",
        description = "Updates test parameter by id.",
        tags = {"test-parameters"}
    )
    @ApiResponses(value = {
        @ApiResponse( responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = ParameterData.class))),
        @ApiResponse( responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse( responseCode = "401", description = "Authentication failed."),
        @ApiResponse( responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse( responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse( responseCode = "409", description = "Conflict with the processed resource."),
        @ApiResponse( responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @Path ( "/{id}" )
    @PUT
    @Consumes ( { MediaType.APPLICATION_JSON } )
    @Produces( { MediaType.APPLICATION_JSON } )
    public Response updateTestParameter(
        @Parameter( description = "Project key.", required = true )
        @PathParam( "projectKey" ) String projectKey,
        @Parameter( description = "Test parameter id.", required = true )
        @PathParam( "id" ) String id,
        @Parameter( description = "Test parameter details.", required = true , schema = @Schema( implementation = ParameterData.class) )
        ParameterData parameterData
    ) {
        this._loggerHelper.start( "updateTestParameter" );
        this._loggerHelper.param(projectKey, id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess( this._jiraAuthContext );
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, Role.DEFINITION);
        if (null != validationResponse) return validationResponse;

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project project = this._permissionsService.getProjectByKey( checkUser.appUser, projectKey );
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) return projectPermission;

        long parameterId;

        try {
            parameterId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_parameter_id", id)))
                    .build();
        }

        try {
            com.landetra.testmanagement.model.ao.Parameter parameter = this._parameterService.getParameter(parameterId);

            if(null == parameter) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // Only null is replaced. An empty string is left as sent and then fails validation as
            // missing, so a body like {"value":"x"} keeps the old key, while {"key":""} gives 400.
            if(null == parameterData.key) {
                parameterData.key = parameter.getKey();
            }

            if(null == parameterData.value) {
                parameterData.value = parameter.getValue();
            }

            // The ownership chain is repeated inline instead of calling isParameterInProject,
            // because the resolved issue is also needed for the duplicate-key check in
            // validateTestParameter.
            ParamSet parSet = _parameterService.getParamSet(parameterId);
            if(null == parSet) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // Issue visibility depends on the calling user. If the user cannot see the test issue,
            // the request gets 404 with the invalid issue message, not the parameter message.
            Issue issue = _issueOperationService.getIssueObject(Long.valueOf(parSet.getTestIssueID()), checkUser.appUser);

            if(issue == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", parSet.getTestIssueID())))
                    .build();
            }

            // The null test on project comes first, so the id comparison never dereferences a
            // missing project. A parameter whose test issue is in another project is reported as
            // not found.
            if(null == project || !project.getId().equals(issue.getProjectId())) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // The stored id is copied into the request data so checkKey receives this parameter's
            // own id. addTestParameter passes 0 in the same position. Any id in the request body
            // is overwritten here.
            parameterData.id = parameter.getID();

            // Validation runs only after existence and ownership have passed. A request for a
            // foreign parameter therefore gets 404 even when its key or value is also invalid.
            Response errorMessage = validateTestParameter(parameterData, issue);
            if(null != errorMessage) {
                return errorMessage;
            }

            // The parsed path id, not the body id, picks the row. The returned entity, not the
            // request, supplies the fields written back below.
            parameter = this._parameterService.updateParameter(parameterId, parameterData.key, parameterData.value);

            parameterData.value = parameter.getValue();
            parameterData.key = parameter.getKey();
            parameterData.id = parameter.getID();

            // After an update the default value reported is the new stored value, and the
            // identifier is rebuilt from the stored key, so a renamed key also gives a new
            // identifier.
            parameterData.defaultValue = parameter.getValue();
            parameterData.identifier = ParameterIdentifierUtil.create(parameter.getKey());

            return Response
                    .status( Response.Status.OK )
                    .entity(parameterData)
                    .build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end( "updateTestParameter" );
        }
    }

    /**
     * Creates a parameter and links it to the issue given by issueKey, returning 201 with the new
     * id. This requires Role.EXECUTION, unlike the id-based endpoints, which require
     * Role.DEFINITION.
     */
    @Operation(
        summary = "Adds test parameter to an issue.",
        description = "Adds test parameter to an issue.",
        tags = {"test-parameters"}
    )
    @ApiResponses(value = {
        @ApiResponse( responseCode = "201", description = "Request has succeeded and a new resource has been created as a result.", content = @Content(schema = @Schema(implementation = ParameterData.class))),
        @ApiResponse( responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse( responseCode = "401", description = "Authentication failed."),
        @ApiResponse( responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse( responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse( responseCode = "409", description = "Conflict with the processed resource."),
        @ApiResponse( responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @Path ( "/issues/{issueKey}" )
    @POST
    @Consumes ( { MediaType.APPLICATION_JSON } )
    @Produces( { MediaType.APPLICATION_JSON } )
    public Response addTestParameter(
        @Parameter( description = "Project key.", required = true )
        @PathParam( "projectKey" ) String projectKey,
        @Parameter( description = "Issue key.", required = true )
        @PathParam( "issueKey" ) String issueKey,
        @Parameter( description = "Parameter data details.", required = true , schema = @Schema( implementation = ParameterData.class) )
        ParameterData parameterData
    ) {
        this._loggerHelper.start( "addTestParameter" );
        // Unlike the other endpoints, this one also passes the whole request body to the parameter
        // log.
        this._loggerHelper.param(projectKey, issueKey, parameterData);
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess( this._jiraAuthContext );
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, Role.EXECUTION);
        if (validationResponse != null) return validationResponse;

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = this._permissionsService.getProjectByKey( checkUser.appUser, projectKey );
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (projectPermission != null) return projectPermission;

        //
        // get and check input values
        //
        Issue issue = this._issueOperationService.getIssueObject(issueKey, checkUser.appUser);

        // The issue key is used exactly as given, with no trimming or case change, unlike
        // projectKey.
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", issueKey)))
                        .build();
        }

        // The tree item is looked up within the path's project. An issue with no item there gives
        // 400, not 404, even though the issue itself exists.
        ProjectTreeItem projectTreeItem = this._projectTreeService.getItemByIssueId(prj, issue.getId());

        if (projectTreeItem == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree")))
                        .build();
        }

        // Any id the client sent is discarded. This 0 is what checkKey receives, since no row
        // exists yet.
        parameterData.id = 0L;

        // Validation happens before anything is stored, so a rejected request creates nothing. Its
        // order of checks decides which single error the client sees.
        Response errorMessage = validateTestParameter(parameterData, issue);
        if(null != errorMessage) {
            return errorMessage;
        }

        try {
            // The parameter is created first because addParameter needs the generated id to link
            // it to the issue.
            com.landetra.testmanagement.model.ao.Parameter parameter = this._parameterService.createParameter(parameterData.key, parameterData.value);
            this._parameterService.addParameter(parameter.getID(), issue.getId());

            // The response reuses the request object: key and value stay as the client sent them,
            // while id, identifier and default value come from the stored entity.
            parameterData.id = parameter.getID();
            parameterData.identifier = ParameterIdentifierUtil.create(parameter.getKey());
            parameterData.defaultValue = parameter.getValue();

            return Response.status(Response.Status.CREATED).entity(parameterData).build();
        } catch (Exception e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end( "addTestParameter" );
        }
    }

    /**
     * Lists the issue's parameters as a JSON array under the same role, issue and project-tree
     * checks as addTestParameter. An empty list from the service gives 200 with [].
     */
    @Operation(
        summary = "Gets all test parameters of an issue.",
        description = "Gets all test parameters of an issue.",
        tags = {"test-parameters"}
    )
    @ApiResponses(value = {
        @ApiResponse( responseCode = "200", description = "Request has succeeded.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = ParameterData.class)))),
        @ApiResponse( responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse( responseCode = "401", description = "Authentication failed."),
        @ApiResponse( responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse( responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse( responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @Path ( "/issues/{issueKey}" )
    @GET
    @Consumes ( { MediaType.APPLICATION_JSON } )
    @Produces( { MediaType.APPLICATION_JSON } )
    public Response getTestParametersForIssue(
        @Parameter( description = "Project key.", required = true )
        @PathParam( "projectKey" ) String projectKey,
        @Parameter( description = "Issue key.", required = true )
        @PathParam( "issueKey" ) String issueKey
    ) {
        this._loggerHelper.start( "getTestParametersForIssue" );
        this._loggerHelper.param(projectKey, issueKey);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess( this._jiraAuthContext );
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, Role.EXECUTION);
        if (validationResponse != null) return validationResponse;

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project prj = this._permissionsService.getProjectByKey( checkUser.appUser, projectKey );
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (projectPermission != null) return projectPermission;

        //
        // get and check input values
        //
        Issue issue = this._issueOperationService.getIssueObject(issueKey, checkUser.appUser);

        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_issue_key", issueKey)))
                    .build();
        }

        // Same tree check as in addTestParameter: an issue that exists but has no item in this
        // project's tree gives 400 before any parameter is read.
        ProjectTreeItem projectTreeItem = this._projectTreeService.getItemByIssueId(prj, issue.getId());

        if (projectTreeItem == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.step_not_yet_in_both_tree")))
                    .build();
        }

        try {
            // Parameters are fetched by the internal issue id resolved above, not by the key
            // string from the path.
            List<com.landetra.testmanagement.model.ao.Parameter> parameters = this._parameterService.getParameters(issue.getId());
            List<ParameterData> parametersData = convertParametersToParametersData(parameters);
            return Response.ok(parametersData).build();
        } catch (Exception e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end( "getTestParametersForIssue" );
        }
    }

    /**
     * Deletes a parameter by id with Role.DEFINITION. It runs the same parse, existence and
     * ownership checks as getTestParameter and returns 204 with no body on success.
     */
    @Operation(
        summary = "Removes test parameter.",
        description = "Removes test parameter by id.",
        tags = {"test-parameters"}
    )
    @ApiResponses(value = {
        @ApiResponse( responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
        @ApiResponse( responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse( responseCode = "401", description = "Authentication failed."),
        @ApiResponse( responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse( responseCode = "404", description = "Requested resource does not exist.")
    })
    @Path ( "/{id}" )
    @DELETE
    @Produces( { MediaType.APPLICATION_JSON } )
    public Response removeTestParameter(
        @Parameter( description = "Project key.", required = true )
        @PathParam( "projectKey" ) String projectKey,
        @Parameter( description = "Test parameter id.", required = true )
        @PathParam( "id" ) String id
    ) {
        this._loggerHelper.start( "removeTestParameter" );
        this._loggerHelper.param(projectKey, id);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess( this._jiraAuthContext );
        Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, this._i18nHelper, this._permissionsService, Role.DEFINITION);
        if (null != validationResponse) return validationResponse;

        projectKey = StringUtils.defaultString(projectKey).trim().toUpperCase();
        Project project = this._permissionsService.getProjectByKey( checkUser.appUser, projectKey );
        Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, this._permissionsService, this._permissionAccessService, this._i18nHelper);
        if (null != projectPermission) return projectPermission;

        long parameterId;

        try {
            parameterId = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_parameter_id", id)))
                    .build();
        }

        try {
            // Existence is checked apart from ownership, because isParameterInProject alone cannot
            // tell a missing id from a foreign one. Both cases still return the same 404.
            com.landetra.testmanagement.model.ao.Parameter p = this._parameterService.getParameter(parameterId);

            if(null == p) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            if(!isParameterInProject(parameterId, project, checkUser)) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.parameter_not_found", parameterId)))
                        .build();
            }

            // Deletion happens only after both 404 checks have passed, so an id belonging to
            // another project is never removed through this path.
            this._parameterService.deleteParameter(parameterId);

            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (InvalidParameterException e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_request_data")))
                    .build();
        } catch (Exception e) {
            this._loggerHelper.error( e );
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity( new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.rest.error.internal_error")))
                    .build();
        } finally {
            this._loggerHelper.end( "removeTestParameter" );
        }
    }

    /**
     * Returns true only when every link resolves: a non-null project, a ParamSet for the id, and a
     * test issue the user can see whose project id equals the path project's id. Any missing link
     * gives false.
     */
    private boolean isParameterInProject(long parameterId, Project project, RestHelper.CheckResult checkUser) {
        if (null == project) return false;
        ParamSet parSet = this._parameterService.getParamSet(parameterId);
        if (null == parSet) return false;
        Issue issue = this._issueOperationService.getIssueObject(Long.valueOf(parSet.getTestIssueID()), checkUser.appUser);
        // The project id is compared with equals, so two boxed ids with the same value, for
        // example 10500 and 10500, match even when they are separate objects.
        return null != issue && project.getId().equals(issue.getProjectId());
    }

    /**
     * Returns null when the data passes, otherwise the Response for the first rule broken, in this
     * order: key empty, key over 250 characters, duplicate key (409), value empty, value over 255
     * characters. For example, an empty value with a key that already exists gives 409, not 400.
     */
    private Response validateTestParameter(ParameterData parameterData, Issue issue) {
        Response errorMessage = null;

        // isEmpty rejects only null and "". A key made of spaces, such as "  ", passes this test
        // and moves on to the length and duplicate checks.
        if( StringUtils.isEmpty(parameterData.key)) {
            errorMessage = Response
                    .status( Response.Status.BAD_REQUEST )
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.missing_rest", "key")))
                    .build();
        }
        else if( parameterData.key.length() > 250 ) {
            // The limit is 250 for keys but 255 for values. A 251-character key fails here, and
            // its actual length is put into the message.
            errorMessage = Response
                    .status( Response.Status.BAD_REQUEST )
                    .entity(new ErrorMessage(this._i18nHelper.getText( "com.landetra.testmanagement.js.definitionparameters.error.key.length", parameterData.key.length())))
                    .build();
        }
        else if( this._parameterService.checkKey( parameterData.key, issue, parameterData.id ) ) {
            // A true result from checkKey means the key is already taken for this issue, given the
            // id supplied. That is reported as 409 Conflict, not as 400.
            errorMessage = Response
                    .status( Response.Status.CONFLICT )
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.exists")))
                    .build();
        }
        else if( StringUtils.isEmpty(parameterData.value)) {
            errorMessage = Response
                    .status( Response.Status.BAD_REQUEST )
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.key.missing_rest", "value")))
                    .build();
        }
        else if( parameterData.value.length() > 255 ) {
            // The value message carries no argument, unlike the key length message, which includes
            // the offending length.
            errorMessage = Response
                    .status( Response.Status.BAD_REQUEST )
                    .entity(new ErrorMessage(this._i18nHelper.getText("com.landetra.testmanagement.js.definitionparameters.error.value.length")))
                    .build();
        }

        return errorMessage;
    }

    /**
     * Package-private helper that maps each stored parameter, in list order, to ParameterData,
     * passing the stored value twice, as getTestParameter does.
     */
    List<ParameterData> convertParametersToParametersData(List<com.landetra.testmanagement.model.ao.Parameter> parameters) {
        List<ParameterData> result = new ArrayList<>();

        for (com.landetra.testmanagement.model.ao.Parameter parameter : parameters ) {
            result.add( new ParameterData(parameter.getID(), parameter.getKey(), parameter.getValue(), parameter.getValue()));
        }

        return result;
    }
}
