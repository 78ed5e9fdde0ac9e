// Stand-in for the host's stored group, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.crowd.embedded.api.Group;

public class StoredGroup implements Group
{
    private String name;

    public StoredGroup()
    {
    }

    public StoredGroup(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares names with case, unlike Crowd, whose group equality ignores the case of the
        // name.
        return other instanceof StoredGroup && Objects.equals(name, ((StoredGroup) other).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
