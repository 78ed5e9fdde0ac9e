// Stand-in for the host's issue tab panel base, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * An issue tab panel: whether it shows for an issue and user, and its entries. The host hands it
 * its module (init) before it asks anything; the host asks with the application user.
 */
public abstract class AbstractIssueTabPanel
{
    protected IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public abstract boolean showPanel(Issue issue, ApplicationUser remoteUser);

    public abstract List<IssueAction> getActions(Issue issue, ApplicationUser remoteUser);

    public abstract boolean showPanel(Issue issue, User remoteUser);

    public abstract List<IssueAction> getActions(Issue issue, User remoteUser);
}
