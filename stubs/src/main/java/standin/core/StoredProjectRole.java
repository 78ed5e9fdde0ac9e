// Stand-in for the host's stored project role, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.security.roles.ProjectRole;

public class StoredProjectRole implements ProjectRole
{
    private Long id;

    private String name;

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
    public boolean equals(Object other)
    {
        return other instanceof StoredProjectRole && Objects.equals(id, ((StoredProjectRole) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
