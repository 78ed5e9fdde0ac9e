// Stand-in for the host's issue status, written from this project's calls.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status extends IssueConstant
{
    StatusCategory getStatusCategory();

    String getIconUrlHtml();
}
