// Stand-in for the host's project component manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.Project;

public class HostProjectComponentManager implements ProjectComponentManager
{
    private final HostStore store;

    public HostProjectComponentManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public ProjectComponent getProjectComponent(Long id)
    {
        return store.getComponent(id);
    }

    @Override
    public ProjectComponent findByComponentName(Long projectId, String componentName)
    {
        Project project = store.getProject(projectId);
        if (project == null || componentName == null)
        {
            return null;
        }
        return project.getProjectComponents().stream()
            .filter(component -> component.getName().equalsIgnoreCase(componentName))
            .findFirst().orElse(null);
    }
}
