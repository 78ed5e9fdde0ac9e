// Stand-in for the host's issue priority, written from this project's calls.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant
{
    String getStatusColor();

    String getIconUrlHtml();
}
