// Stand-in for the host's web fragment context provider base, written from this project's calls.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds values to a web fragment's context (for its label and link), from the context's user
 * ("user") and helper ("helper").
 */
public abstract class AbstractJiraContextProvider
{
    /** Takes the provider's parameters from the descriptor. */
    public void init(Map<String, String> params) throws PluginParseException
    {
    }

    /** The fragment's context with the provider's values added. */
    public Map<String, Object> getContextMap(Map<String, Object> context)
    {
        Map<String, Object> result = new HashMap<>(context);
        result.putAll(getContextMap((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper")));
        return result;
    }

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
