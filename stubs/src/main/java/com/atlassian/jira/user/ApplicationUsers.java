// Stand-in for the host's application user conversions, written from this project's calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import standin.HostContainer;
import standin.core.HostStore;

public final class ApplicationUsers
{
    private ApplicationUsers()
    {
    }

    /** The application user of a directory user: the same stored user, looked up by name. */
    public static ApplicationUser from(User user)
    {
        if (user == null)
        {
            return null;
        }
        if (user instanceof ApplicationUser)
        {
            return (ApplicationUser) user;
        }
        HostStore store = HostContainer.get(HostStore.class);
        return store == null ? null : store.getUserByName(user.getName());
    }
}
