// Stand-in for the host's issue tab panel actions request, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;

/**
 * Asks a panel for its entries for the issue.
 */
public final class GetActionsRequest
{
    private final Issue issue;

    public GetActionsRequest(Issue issue)
    {
        this.issue = issue;
    }

    public Issue issue()
    {
        return issue;
    }
}
