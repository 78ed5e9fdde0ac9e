// Stand-in for the host's issue constants (types, statuses, priorities, resolutions) as stored, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.issue.IssueConstant;

/**
 * What issue types, statuses, priorities and resolutions share: id, name, description and icon.
 */
public abstract class StoredIssueConstant implements IssueConstant
{
    protected String id;

    protected String name;

    protected String description;

    protected String iconUrl;

    protected transient HostStore store;

    void attach(HostStore hostStore)
    {
        this.store = hostStore;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getNameTranslation()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /** The icon's address as stored: relative to the base URL, which the callers put in front. */
    @Override
    public String getIconUrl()
    {
        return iconUrl;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && Objects.equals(id, ((StoredIssueConstant) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), id);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
