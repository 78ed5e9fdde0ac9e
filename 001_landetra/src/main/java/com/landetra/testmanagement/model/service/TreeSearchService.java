/*
 * Contract that maps a list of issues to the project tree folder paths each one appears under.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.landetra.testmanagement.model.ao.IssuePathListData;

import java.util.ArrayList;

public interface TreeSearchService {
    IssuePathListData getIssuePathListData(ArrayList<Issue> issueList);
}
