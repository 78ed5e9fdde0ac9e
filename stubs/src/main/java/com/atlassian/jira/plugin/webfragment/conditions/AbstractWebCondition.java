// Stand-in for the host's web condition base, written from this project's calls.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * A condition decided from the context's user ("user") and helper ("helper").
 */
public abstract class AbstractWebCondition implements Condition
{
    @Override
    public void init(Map<String, String> params) throws PluginParseException
    {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context)
    {
        return shouldDisplay((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper"));
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);

    /** Decides for the directory user's application user. */
    public boolean shouldDisplay(User user, JiraHelper jiraHelper)
    {
        return shouldDisplay(ApplicationUsers.from(user), jiraHelper);
    }
}
