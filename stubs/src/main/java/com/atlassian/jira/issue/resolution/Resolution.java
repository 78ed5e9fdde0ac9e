// Stand-in for the host's issue resolution, written from this project's calls.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public interface Resolution extends IssueConstant
{
}
