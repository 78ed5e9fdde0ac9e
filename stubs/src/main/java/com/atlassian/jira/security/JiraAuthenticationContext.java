// Stand-in for the host's authentication context (the signed-in user of the current request or thread), written from this project's calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext
{
    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    /** Sets the signed-in user of the current thread: the host calls it per request, a test calls it likewise. */
    void setLoggedInUser(ApplicationUser user);

    void clearLoggedInUser();
}
