// Stand-in for the host's user manager, written from this project's calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
    ApplicationUser getUserByKey(String key);

    ApplicationUser getUserByName(String name);
}
