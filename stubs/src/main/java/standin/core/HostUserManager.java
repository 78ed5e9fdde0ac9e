// Stand-in for the host's user manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

public class HostUserManager implements UserManager
{
    private final HostStore store;

    public HostUserManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public ApplicationUser getUserByKey(String key)
    {
        return store.getUserByKey(key);
    }

    @Override
    public ApplicationUser getUserByName(String name)
    {
        return store.getUserByName(name);
    }
}
