package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.SearchRequestResult;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface FilterHelper {

    /**
     * Returns all issues matching the given filterArg.
     */
    SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, FilterArg filterArg) throws Exception;

    /**
     * Returns one page of the issues matching the given filterArg, together with the total result count.
     */
    SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, FilterArg filterArg, PagerFilter pager) throws Exception;

    /**
     * Returns the ids of all issues matching the given filterArg.
     */
    List<String> getIssueIdsForFilter(ApplicationUser applicationUser, FilterArg filterArg) throws Exception;

    /**
     * Returns the issues of the saved filter with the given id.
     */
    SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, Long filterId) throws Exception;


    /**
     * Returns the issues and issue types of the saved filter with the given id.
     */
    SearchRequestResult getIssuesAndTypesForFilters(ApplicationUser applicationUser, String jiraFilterId) throws Exception;

    FilterArg getFilterArgBy(HttpServletRequest req, JSONObject obj) throws Exception;

    FilterArg getFilterArgBy(HttpServletRequest req) throws Exception;

    FilterArg getFilterArgBy(JSONObject obj) throws Exception;

    /**
     * Gets all the issues for a project.
     */
    List<Issue> getAllIssuesForProject(Project prj, ApplicationUser applicationUser) throws Exception;

    /**
     * Checks if the issue is in the filter provided.
     * @param filterArg , either a filter id or an jql , or no filter
     */
    boolean isIssueInFilter(ApplicationUser applicationUser, FilterArg filterArg, Issue issue) throws Exception;

    /**
     * Checks if a filter with given ID exists
     */
    boolean checkIfFilterExists(ApplicationUser applicationUser, Long filterId);

    /**
     * Builds a HashMap in which the ids of all issues matching the filterArg are the keys and values are True booleans.
     */
    HashMap<String, Boolean> getIssuesPossible(ApplicationUser applicationUser, FilterArg filterArg) throws Exception;
}
