// Stand-in for the host's permission manager, written from this project's calls.
package standin.core;

import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A project's permissions (browse and every issue permission) belong to the active members of the
 * groups that the project lists; a project without a list grants them to every active user. No
 * one signed in: no permission.
 */
public class HostPermissionManager implements PermissionManager
{
    private final HostStore store;

    public HostPermissionManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user)
    {
        if (permissionKey == null || project == null || user == null || !user.isActive())
        {
            return false;
        }
        Project stored = store.getProject(project.getId());
        if (!(stored instanceof StoredProject))
        {
            return false;
        }
        List<String> browseGroups = ((StoredProject) stored).getBrowseGroups();
        if (browseGroups == null)
        {
            return store.getUserByKey(user.getKey()) != null;
        }
        for (String group : browseGroups)
        {
            if (store.isUserInGroup(user, group))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user)
    {
        return issue != null && hasPermission(permissionKey, store.getProject(issue.getProjectId()), user);
    }
}
