// Stand-in for the host's global permission manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The members of the data file's administrators group hold every global permission; no one else
 * holds any.
 */
public class HostGlobalPermissionManager implements GlobalPermissionManager
{
    private final HostStore store;

    public HostGlobalPermissionManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user)
    {
        return permissionKey != null && store.isAdministrator(user);
    }
}
