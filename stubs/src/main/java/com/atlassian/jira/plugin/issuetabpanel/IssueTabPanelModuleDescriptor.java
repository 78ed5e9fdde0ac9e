// Stand-in for the host's issue tab panel module descriptor, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

/**
 * The module of an issue tab panel: renders the module's Velocity resources.
 */
public interface IssueTabPanelModuleDescriptor
{
    /**
     * The module's resource of that name (e.g. "view") rendered with the parameters.
     *
     * @throws IllegalArgumentException when the module has no such resource
     */
    String getHtml(String resourceName, Map<String, Object> parameters);
}
