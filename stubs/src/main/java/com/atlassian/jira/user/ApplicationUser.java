// Stand-in for the host's application user, written from this project's calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser
{
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    User getDirectoryUser();
}
