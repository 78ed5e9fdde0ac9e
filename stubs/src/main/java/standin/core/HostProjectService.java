// Stand-in for the host's project service, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** The projects that the user may browse. */
public class HostProjectService implements ProjectService
{
    private final ProjectManager projectManager;

    private final PermissionManager permissionManager;

    public HostProjectService(ProjectManager projectManager, PermissionManager permissionManager)
    {
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user)
    {
        List<Project> result = new ArrayList<>();
        for (Project project : projectManager.getProjectObjects())
        {
            if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user))
            {
                result.add(project);
            }
        }
        return HostServiceOutcome.ok(result);
    }

    @Override
    public GetProjectResult getProjectById(ApplicationUser user, Long id)
    {
        return result(user, projectManager.getProjectObj(id), "No project could be found with id '" + id + "'.");
    }

    @Override
    public GetProjectResult getProjectByKey(ApplicationUser user, String key)
    {
        return result(user, projectManager.getProjectObjByKey(key), "No project could be found with key '" + key + "'.");
    }

    private GetProjectResult result(ApplicationUser user, Project project, String notFound)
    {
        HostErrorCollection errors = new HostErrorCollection();
        if (project == null)
        {
            errors.addErrorMessage(notFound);
            errors.addReason(ErrorCollection.Reason.NOT_FOUND);
            return new GetProjectResult(null, errors);
        }
        if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user))
        {
            errors.addErrorMessage(notFound);
            errors.addReason(user == null ? ErrorCollection.Reason.NOT_FOUND : ErrorCollection.Reason.FORBIDDEN);
            return new GetProjectResult(null, errors);
        }
        return new GetProjectResult(project, errors);
    }
}
