// Stand-in for the host's stored status category, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.issue.status.category.StatusCategory;

public class StoredStatusCategory implements StatusCategory
{
    private Long id;

    private String key;

    private String name;

    private String colorName;

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getColorName()
    {
        return colorName;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredStatusCategory && Objects.equals(key, ((StoredStatusCategory) other).key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(key);
    }
}
