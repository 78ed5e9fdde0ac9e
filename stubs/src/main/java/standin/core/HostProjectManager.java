// Stand-in for the host's project manager, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

public class HostProjectManager implements ProjectManager
{
    private final HostStore store;

    public HostProjectManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Project getProjectObj(Long id)
    {
        return store.getProject(id);
    }

    @Override
    public Project getProjectObjByKey(String key)
    {
        return store.getProjectByKey(key);
    }

    @Override
    public Project getProjectByCurrentKey(String key)
    {
        // This uses the same lookup as getProjectObjByKey, while in Jira only getProjectObjByKey
        // also finds a project by a former key.
        return store.getProjectByKey(key);
    }

    @Override
    public Project getProjectObjByName(String name)
    {
        return store.getProjectByName(name);
    }

    /** The projects that are not archived. */
    @Override
    public List<Project> getProjectObjects()
    {
        return projects(false);
    }

    /** The projects that are not archived. */
    @Override
    public List<Project> getProjects()
    {
        return projects(false);
    }

    @Override
    public List<Project> getArchivedProjects()
    {
        return projects(true);
    }

    private List<Project> projects(boolean archived)
    {
        List<Project> result = new ArrayList<>();
        for (Project project : store.getProjects())
        {
            if (((StoredProject) project).isArchived() == archived)
            {
                result.add(project);
            }
        }
        return result;
    }
}
