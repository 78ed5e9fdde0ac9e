// Stand-in for the host's authentication context, written from this project's calls.
package standin.core;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The signed-in user of the current thread: the host sets it for each request from its sign-in,
 * and a test sets it through the same call.
 */
public class HostAuthenticationContext implements JiraAuthenticationContext
{
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public HostAuthenticationContext()
    {
    }

    @Override
    public ApplicationUser getLoggedInUser()
    {
        return loggedInUser.get();
    }

    @Override
    public ApplicationUser getUser()
    {
        return loggedInUser.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user)
    {
        if (user == null)
        {
            loggedInUser.remove();
        }
        else
        {
            loggedInUser.set(user);
        }
    }

    @Override
    public void clearLoggedInUser()
    {
        loggedInUser.remove();
    }
}
