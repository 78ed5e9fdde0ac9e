// Stand-in for the host's service context, written from this project's calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext
{
    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
