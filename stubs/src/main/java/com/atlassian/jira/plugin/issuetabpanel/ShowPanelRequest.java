// Stand-in for the host's issue tab panel show request, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;

/**
 * Asks a panel whether it shows for the issue.
 */
public final class ShowPanelRequest
{
    private final Issue issue;

    public ShowPanelRequest(Issue issue)
    {
        this.issue = issue;
    }

    public Issue issue()
    {
        return issue;
    }
}
