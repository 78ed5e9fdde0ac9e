// Stand-in for the host's service context, written from this project's calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import standin.core.HostErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext
{
    private final ApplicationUser user;

    private final ErrorCollection errorCollection;

    public JiraServiceContextImpl(ApplicationUser user)
    {
        this(user, new HostErrorCollection());
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection)
    {
        this.user = user;
        this.errorCollection = errorCollection;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser()
    {
        return user;
    }

    @Override
    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }
}
