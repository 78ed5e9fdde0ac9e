/*
 * Serves the list of activated projects and the switch that turns a project on or off: one GET
 * lists the projects PermissionAccessService reports for the current user, and two PUT calls add
 * or remove a project by key. Each handler follows the same order: log the start, check the
 * authenticated user, run the configuration check and return its response when it yields one, then
 * call the services inside a try that maps failures to localized ErrorMessage bodies. Enabling and
 * disabling first resolve the key to a Project through PermissionsService for the current user and
 * pass only its id on.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ProjectBeanData;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;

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

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root path for all three handlers: GET /projects, PUT /projects/{projectKey}/enable and PUT
 * /projects/{projectKey}/disable.
 */
@Path("/projects")
public class ProjectsREST {

    /**
     * Created in the constructor rather than injected, bound to this class, and used for start,
     * parameter, end and error entries.
     */
    private final LoggerHelper _loggerHelper;
    private final I18nHelper _i18nHelper;
    private final JiraAuthenticationContext _jiraAuthContext;
    private final PermissionAccessService _permissionAccessService;
    private final PermissionsService _permissionsService;
    private final JiraBaseUrls _jiraBaseUrls;
    private final ProjectManager _projectManager;

    /**
     * Package-private constructor used by injection; it stores the six services and builds the
     * logger, and does no other work.
     */
    @Inject
    ProjectsREST(
        JiraAuthenticationContext jiraAuthenticationContext,
        I18nHelper i18nHelper,
        PermissionAccessService permissionAccessService,
        PermissionsService permissionsService,
        JiraBaseUrls jiraBaseUrls,
        ProjectManager projectManager
    ) {
        this._i18nHelper = i18nHelper;
        this._jiraAuthContext = jiraAuthenticationContext;
        this._permissionAccessService = permissionAccessService;
        this._permissionsService = permissionsService;
        this._jiraBaseUrls = jiraBaseUrls;
        this._projectManager = projectManager;
        this._loggerHelper = new LoggerHelper(ProjectsREST.class);
    }

    @Operation(
        summary = "Gets activated projects.",
        description = "Gets activated projects",
        tags = "projects"
    )
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = ProjectBeanData.class)))),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."),
    })
    @GET
    @Path("/")
    @Produces ({MediaType.APPLICATION_JSON})
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response getProjects(
    ) {
        // The end entry for this handler is written only just before the success return; the early
        // returns below leave without it.
        _loggerHelper.start("getProjects");

        // Check user authorization
        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        // checkAuthenticatedAccess wraps the current user in a CheckResult, and validateJiraConfig
        // returns a ready error response when the request must stop; null means carry on, and
        // checkUser.appUser is then used for the lookups.
        Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper, _permissionsService);
        if (validationResponse != null) return validationResponse;

        // Starting from a new empty list means a user with no activated projects gets a 200 with
        // an empty collection rather than an error.
        Collection<ProjectBeanData> result = new ArrayList<>();

        /* Gets all activated projects for user */
        try {
            // Only the projects PermissionAccessService returns for this user are listed, in the
            // order the returned list gives them.
            List<Project> activatedProjects = _permissionAccessService.getAllProjects(checkUser.appUser);
            for (Project project: activatedProjects){
                // Each entry pairs the short Jira JSON form of the project, built with the base
                // URLs from JiraBaseUrls, with the project's description.
                ProjectBeanData projectBeanData = new ProjectBeanData(
                    ProjectJsonBean.shortBean(project, _jiraBaseUrls),
                    project.getDescription()
                );
                result.add(projectBeanData);
            }
        } catch (Exception e) {
            // Any failure while fetching or converting is logged and answered with 400 and a
            // localized message; entries already collected are dropped.
            _loggerHelper.error(e);
            return Response.status(Response.Status.BAD_REQUEST)
            .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_retrieve_active"))).build();
        }
        _loggerHelper.end("getProjects");
        return Response.ok(result).build();
    }

    @Operation(
        summary = "Activates/Enables a project.",
        description = "Activates/Enables a project in T4J.",
        tags = "projects"
    )
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle."),
    })
    @PUT
    @Path("/{projectKey}/enable")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response enableProject(
        @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey
    ) {

        // The key is logged as received, before it is trimmed and upper-cased.
        _loggerHelper.start("enableProject");
        _loggerHelper.param(projectKey);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper, _permissionsService);
        if (null != validationResponse) return validationResponse;

        // Keys are compared in upper case without surrounding blanks, so " abc " becomes "ABC";
        // this normalized key is also the one shown in the 400 message.
        projectKey = projectKey.trim().toUpperCase();
        try {
            // When the lookup yields no project, getId() throws NullPointerException and the first
            // catch turns it into 404; otherwise the project's id is handed to addProject.
            Project projectObj = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
            _permissionAccessService.addProject(projectObj.getId());
        } catch (NullPointerException ex) {

            // 404 with the generic invalid-project text, which does not include the key.
            return Response.status(Response.Status.NOT_FOUND)
                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid"))).build();
        } catch (Exception e) {
            _loggerHelper.error(e);

            // Any other exception, including one thrown by addProject, is logged and becomes 400
            // with a message that names the normalized key.
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_enable", projectKey))).build();
        } finally {
            // Runs on every exit from the try, including both error returns, so the end entry is
            // written whether or not the project was enabled.
            _loggerHelper.end("enableProject");
        }
        // Reached only when no exception was thrown; 204 carries no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @Operation(
        summary = "Deactivates/Disables a project.",
        description = "Deactivates/Disables a project.",
        tags = "projects"
    )
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
        @ApiResponse(responseCode = "400", description = "Server could not understand the request due to invalid syntax."),
        @ApiResponse(responseCode = "401", description = "Authentication failed."),
        @ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
        @ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
        @ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.")
    })
    @PUT
    @Path("/{projectKey}/disable")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response disableProject(
        @Parameter(description = "Project key.", required = true) @PathParam("projectKey") String projectKey
    ) {

        // Same logging order as enableProject: the start entry, then the key as received.
        _loggerHelper.start("disableProject");
        _loggerHelper.param(projectKey);

        RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
        Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper, _permissionsService);
        if (null != validationResponse) return validationResponse;

        // Same normalization as enableProject, so " abc " is looked up as "ABC".
        projectKey = projectKey.trim().toUpperCase();
        try {
            // A missing project surfaces as NullPointerException from getId() and maps to 404;
            // otherwise the id is passed to removeProject.
            Project project = _permissionsService.getProjectByKey(checkUser.appUser, projectKey);
            _permissionAccessService.removeProject(project.getId());
        } catch (NullPointerException e) {
            _loggerHelper.error(e);
            // In this handler the NullPointerException is logged before the 404 is built.
            return Response.status(Response.Status.NOT_FOUND)
                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid"))).build();
        } catch (Exception e) {
            _loggerHelper.error(e);

            // Other failures, including one from removeProject, give 400 with the disable message
            // and the normalized key.
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_disable", projectKey))).build();
        } finally {
            // Runs on every exit from the try, so the end entry is written on the success path and
            // on both error returns.
            _loggerHelper.end("disableProject");
        }
        // Reached only when the lookup and removeProject both completed; 204 carries no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
