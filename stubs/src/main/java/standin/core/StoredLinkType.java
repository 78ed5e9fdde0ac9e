// Stand-in for the host's stored issue link type, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.issue.link.IssueLinkType;

public class StoredLinkType implements IssueLinkType
{
    /** The style of the host's own link type between an issue and its sub-tasks. */
    public static final String SUB_TASK_STYLE = "subtask";

    private Long id;

    private String name;

    private String inward;

    private String outward;

    private String style;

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
    public String getInward()
    {
        return inward;
    }

    @Override
    public String getOutward()
    {
        return outward;
    }

    @Override
    public String getStyle()
    {
        return style;
    }

    @Override
    public boolean isSubTaskLinkType()
    {
        return SUB_TASK_STYLE.equals(style);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredLinkType && Objects.equals(id, ((StoredLinkType) other).id);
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
