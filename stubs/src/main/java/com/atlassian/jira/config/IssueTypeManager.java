// Stand-in for the host's issue type manager, written from this project's calls.
package com.atlassian.jira.config;

import java.util.Collection;

import com.atlassian.jira.issue.issuetype.IssueType;

public interface IssueTypeManager
{
    Collection<IssueType> getIssueTypes();

    IssueType getIssueType(String id);
}
