// Stand-in for the host's shared-access user manager, written from this project's calls.
package standin.core;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;

/**
 * The user of the current request: the signed-in user that the host set for this thread, else the
 * request's own remote user when it names a user of the store.
 */
public class HostSalUserManager implements UserManager
{
    private final HostStore store;

    private final JiraAuthenticationContext authenticationContext;

    public HostSalUserManager(HostStore store, JiraAuthenticationContext authenticationContext)
    {
        this.store = store;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public String getRemoteUsername(HttpServletRequest request)
    {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (user == null && request != null && request.getRemoteUser() != null)
        {
            user = store.getUserByName(request.getRemoteUser());
        }
        return user == null ? null : user.getName();
    }
}
