// Stand-in for the host's version manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

public class HostVersionManager implements VersionManager
{
    private final HostStore store;

    public HostVersionManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Version getVersion(Long id)
    {
        return store.getVersion(id);
    }

    @Override
    public Version getVersion(Long projectId, String versionName)
    {
        Project project = store.getProject(projectId);
        if (project == null || versionName == null)
        {
            return null;
        }
        return project.getVersions().stream()
            .filter(version -> version.getName().equalsIgnoreCase(versionName))
            .findFirst().orElse(null);
    }
}
