// Stand-in for the host's stored project component, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.bc.project.component.ProjectComponent;

public class StoredComponent implements ProjectComponent
{
    private Long id;

    private String name;

    private String description;

    private String lead;

    private transient Long projectId;

    void attach(Long ownerProjectId)
    {
        this.projectId = ownerProjectId;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public Long getProjectId()
    {
        return projectId;
    }

    /** The name of the component's lead, or null. */
    public String getLead()
    {
        return lead;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredComponent && Objects.equals(id, ((StoredComponent) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
