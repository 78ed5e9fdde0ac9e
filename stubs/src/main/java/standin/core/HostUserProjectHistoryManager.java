// Stand-in for the host's user project history, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;

/** The projects that each user visited, the latest first, as far as the user may still use them. */
public class HostUserProjectHistoryManager implements UserProjectHistoryManager
{
    private final HostStore store;

    private final PermissionManager permissionManager;

    private final GlobalPermissionManager globalPermissionManager;

    public HostUserProjectHistoryManager(HostStore store, PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager)
    {
        this.store = store;
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    @Override
    public void addProjectToHistory(ApplicationUser user, Project project)
    {
        if (user != null && project != null)
        {
            store.addProjectToHistory(user, project.getId());
        }
    }

    /** The latest project that the user may browse (the permission number aside). */
    @Override
    public Project getCurrentProject(int permission, ApplicationUser user)
    {
        List<Project> projects = getProjectHistoryWithPermissionChecks(ProjectAction.VIEW_ISSUES, user);
        return projects.isEmpty() ? null : projects.get(0);
    }

    @Override
    public List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, ApplicationUser user)
    {
        List<Project> result = new ArrayList<>();
        for (Long projectId : store.getProjectHistory(user))
        {
            Project project = store.getProject(projectId);
            if (project != null && mayDo(projectAction, project, user))
            {
                result.add(project);
            }
        }
        return result;
    }

    private boolean mayDo(ProjectAction projectAction, Project project, ApplicationUser user)
    {
        // Unlike the host, which also accepts a project's administrators, this stub grants
        // EDIT_PROJECT_CONFIG only to global administrators and checks browse permission for every
        // other action.
        if (projectAction == ProjectAction.EDIT_PROJECT_CONFIG)
        {
            return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
        }
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
    }
}
