// Stand-in for the host's issue render context, written from this project's calls.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

/**
 * The issue a text is rendered for; null for a text that belongs to no issue.
 */
public class IssueRenderContext
{
    private final Issue issue;

    public IssueRenderContext(Issue issue)
    {
        this.issue = issue;
    }

    public Issue getIssue()
    {
        return issue;
    }
}
