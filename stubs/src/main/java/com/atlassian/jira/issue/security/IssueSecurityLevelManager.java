// Stand-in for the host's issue security level manager, written from this project's calls.
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelManager
{
    String getIssueSecurityName(Long securityLevelId);
}
