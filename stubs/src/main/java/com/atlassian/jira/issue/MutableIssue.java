// Stand-in for the host's changeable issue, written from this project's calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface MutableIssue extends Issue
{
    void setProjectObject(Project project);

    void setIssueTypeObject(IssueType issueType);

    void setSummary(String summary);

    void setDescription(String description);

    void setReporter(ApplicationUser reporter);

    void setAssignee(ApplicationUser assignee);
}
