// Stand-in for the host's system field, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.fields.Field;

import java.util.Locale;
import java.util.Objects;

/**
 * A system field (assignee, status, created ...): its id and name as IssueFieldConstants gives them.
 */
public class HostSystemField implements Field
{
    private final String id;

    private final String name;

    public HostSystemField(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /**
     * "issue.field." and the id in lower case, e.g. issue.field.fixversions.
     */
    @Override
    public String getNameKey()
    {
        return "issue.field." + id.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * By name, ignoring case; fields of the same name by id.
     */
    @Override
    public int compareTo(Field other)
    {
        int byName = String.CASE_INSENSITIVE_ORDER.compare(Objects.toString(getName(), ""), Objects.toString(other.getName(), ""));
        return byName != 0 ? byName : getId().compareTo(other.getId());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HostSystemField && Objects.equals(id, ((HostSystemField) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return name + "(" + id + ")";
    }
}
