// Stand-in for the host's issue tab action base, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

/**
 * An issue tab entry whose HTML is its module's "view" template rendered with the parameters that
 * populateVelocityParams fills.
 */
public abstract class AbstractIssueAction implements IssueAction
{
    private final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    @Override
    public String getHtml()
    {
        Map<String, Object> parameters = new HashMap<>();
        populateVelocityParams(parameters);
        return descriptor.getHtml("view", parameters);
    }

    /** Puts the values that the view template shows into the parameters. */
    protected abstract void populateVelocityParams(Map<String, Object> parameters);
}
