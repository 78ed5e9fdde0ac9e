/*
 * Serves a GET endpoint that runs a JQL query for the caller and returns the matching issues with
 * their tree paths, one page at a time. A request with an empty jql parameter is rejected with 400
 * at once. Otherwise it passes the shared authentication and configuration checks in RestHelper
 * before any search runs. The requested page is clamped to Jira's own default search limit and
 * handed to FilterHelper as a PagerFilter. TreeSearchService turns the resulting issue list into
 * path data, and the paging figures are then written onto it.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.landetra.testmanagement.model.ao.IssuePathListData;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.SearchRequestResult;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.TreeSearchService;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Built by dependency injection and holding only final collaborators, so an instance keeps no
 * per-request state between calls.
 */
@Path("/issues/search")
public class SearchREST {
    private final LoggerHelper _loggerHelper = new LoggerHelper(SearchREST.class);
    private final JiraAuthenticationContext _jiraAuthContext;
    private final I18nHelper _i18nHelper;
    private final PermissionsService _permissionsService;
    private final FilterHelper _filterHelper;
    private final TreeSearchService _treeSearchService;

    @Inject
    public SearchREST(FilterHelper filterHelper,
                      I18nHelper i18nHelper,
                      JiraAuthenticationContext jiraAuthContext,
                      PermissionsService _permissionsService,
                      TreeSearchService treeSearchService) {
        _filterHelper = filterHelper;
        _i18nHelper = i18nHelper;
        _jiraAuthContext = jiraAuthContext;
        // The parameter has the same name as the field, so this. is required; without it the
        // assignment would target the parameter and leave the final field unset, which does not
        // compile.
        this._permissionsService = _permissionsService;
        _treeSearchService = treeSearchService;
    }

    //Get the list of issues related to a jql using T4J path
    @Operation(summary = "Gets issues with T4J path using a jql.",
            description = "Gets issues with T4J path using a jql.",
            tags = { "issues" })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description ="Request has succeeded.",
                    content = @Content(schema = @Schema(implementation = IssuePathListData.class))),
            @ApiResponse(responseCode = "400", description ="Server could not understand the request due to invalid syntax."),
            @ApiResponse(responseCode = "401", description ="Authentication failed."),
            @ApiResponse(responseCode = "403", description ="License is invalid or expired; or Jira version is incompatible."),
            @ApiResponse(responseCode = "404", description ="Requested resource does not exist."),
            @ApiResponse(responseCode = "500", description ="Server has encountered a situation it doesn't know how to handle.") })
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchIssues(@Parameter(description = "Jira JQL expression.", required = true) @QueryParam("jql") String jql,
                                 @Parameter(description = "Index offset of result(s).") @DefaultValue("0") @QueryParam("startAt") int startAt,
                                 @Parameter(description = "Maximum allowed results.") @DefaultValue("50") @QueryParam("maxResults") int maxResults,
                                 @Parameter(description = "Jira fields.") @QueryParam("fields") String fields) {
        // This start call and the end call in finally bracket every exit, including the early 400
        // and the validation return.
        _loggerHelper.start("searchIssues");
        _loggerHelper.param(jql, startAt, maxResults, fields);
        try {
            // Checked before authentication, so a missing or empty jql yields 400 even for an
            // unauthenticated caller; isEmpty treats null and "" alike, but a string of spaces
            // passes on to the parser.
            if (StringUtils.isEmpty(jql)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.jql.null")))
                        .build();
            }

            RestHelper.CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
            Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper, _permissionsService);
            // A non-null result is the finished error reply and is returned unchanged; null means
            // the caller may proceed, and checkUser.appUser is then used for the search.
            if (null != validationResponse) {
                return validationResponse;
            }

            // The Jira property is read and parsed on every request; a non-numeric value throws
            // NumberFormatException, which lands in the generic catch and returns 500.
            int systemMaxResult = Integer.parseInt(ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.search.views.default.max"));
            // Zero, negative or oversized values fall back to the system limit: with a limit of
            // 1000, maxResults 0 or 5000 becomes 1000, while 20 stays 20.
            maxResults = (maxResults > 0 && maxResults <= systemMaxResult) ? maxResults : systemMaxResult;
            // A negative offset such as -5 becomes 0; there is no upper bound, so an offset past
            // the end is passed on as given.
            startAt = Math.max(0, startAt);
            PagerFilter pagerFilter = new PagerFilter();
            pagerFilter.setStart(startAt);
            pagerFilter.setMax(maxResults);

            SearchRequestResult search = _filterHelper.getIssuesForFilter(checkUser.appUser, new FilterArg(jql), pagerFilter);
            IssuePathListData issuePathListData = _treeSearchService.getIssuePathListData(search.issueList);
            // The paging fields are set after conversion so the reply reports the clamped values
            // actually used, not the raw query parameters; total is the search's overall count,
            // not the size of this page.
            issuePathListData.startAt = startAt;
            issuePathListData.maxResult = maxResults;
            issuePathListData.total = search.totalResults;
            return Response.ok(issuePathListData).build();
        } catch (JqlParseException ex) {
            _loggerHelper.error(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.rest.error.jql.invalid")))
                    .build();
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage())).build();
        } finally {
            _loggerHelper.end("searchIssues");
        }
    }
}
