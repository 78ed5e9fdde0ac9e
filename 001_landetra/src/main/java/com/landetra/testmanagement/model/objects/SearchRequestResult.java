/*
 * Collects the outcome of an issue search: the matching issues, the issue types involved, the
 * search request used, and a total count.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchRequestResult {

    public ArrayList<IssueType> issueTypes;
    public ArrayList<Issue> issueList = new ArrayList<>();
    public SearchRequest searchRequest;
    public int totalResults;

    /**
     * Starts with empty lists, no request and a total of 0. issueList is initialized at its
     * declaration instead. totalResults is set apart from issueList, so it can differ from the
     * list's size.
     */
    public SearchRequestResult() {
        issueTypes = new ArrayList<>();
        searchRequest = null;
        totalResults = 0;
    }

}
