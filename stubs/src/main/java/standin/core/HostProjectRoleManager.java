// Stand-in for the host's project role manager, written from this project's calls.
package standin.core;

import java.util.Collection;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;

public class HostProjectRoleManager implements ProjectRoleManager
{
    private final HostStore store;

    public HostProjectRoleManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Collection<ProjectRole> getProjectRoles()
    {
        return store.getProjectRoles();
    }
}
