// Stand-in for the host's stored saved filter, written from this project's calls.
package standin.core;

import java.util.Objects;

/**
 * A saved filter: id, name, description, the owner's user name and its JQL text.
 */
public class StoredFilter
{
    private Long id;

    private String name;

    private String description;

    private String owner;

    private String jql;

    private Long favouriteCount = 0L;

    public StoredFilter()
    {
    }

    public StoredFilter(Long id, String name, String description, String owner, String jql)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.jql = jql;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /** The owner's user name. */
    public String getOwner()
    {
        return owner;
    }

    public String getJql()
    {
        return jql;
    }

    public Long getFavouriteCount()
    {
        return favouriteCount;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredFilter && Objects.equals(id, ((StoredFilter) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
