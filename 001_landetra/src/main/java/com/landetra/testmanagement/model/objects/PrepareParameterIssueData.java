/*
 * Pairs a Jira issue with the inline parameters that belong to it, as public fields.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.Issue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrepareParameterIssueData {

    public Issue issue;
    public List<ParameterInlineData> parameters;
    
    /**
     * Starts with an empty mutable list so callers can add parameters without a null check; issue
     * stays null.
     */
    public PrepareParameterIssueData() {
        this.parameters = new ArrayList<>();
    }
    
    /**
     * Keeps the given list itself, so later changes by the caller show up here, and a null list is
     * stored as is.
     */
    public PrepareParameterIssueData(Issue issue, List<ParameterInlineData> parameters) {
        this.issue = issue;
        this.parameters = parameters;
    }
    
}
