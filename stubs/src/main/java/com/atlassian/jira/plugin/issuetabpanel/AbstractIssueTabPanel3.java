// Stand-in for the host's request-based issue tab panel base, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

/**
 * An issue tab panel asked by request objects: whether it shows, and its entries. The host hands it
 * its module (init) before it asks anything.
 */
public abstract class AbstractIssueTabPanel3
{
    protected IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public abstract boolean showPanel(ShowPanelRequest request);

    public abstract List<IssueAction> getActions(GetActionsRequest request);
}
