// Stand-in for the host's query creation context (who is searching), written from this project's calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext
{
    ApplicationUser getApplicationUser();
}
