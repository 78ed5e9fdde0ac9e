// Stand-in for the host's stored project version, written from this project's calls.
package standin.core;

import java.util.Date;
import java.util.Objects;

import com.atlassian.jira.project.version.Version;

public class StoredVersion implements Version
{
    private Long id;

    private String name;

    private String description;

    private Date startDate;

    private Date releaseDate;

    private boolean released;

    private boolean archived;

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
        // Null until the owning StoredProject's attach passes its id down; a version from Jira
        // always carries its project's id.
        return projectId;
    }

    @Override
    public Date getStartDate()
    {
        return startDate;
    }

    @Override
    public Date getReleaseDate()
    {
        return releaseDate;
    }

    @Override
    public boolean isReleased()
    {
        return released;
    }

    @Override
    public boolean isArchived()
    {
        return archived;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredVersion && Objects.equals(id, ((StoredVersion) other).id);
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
