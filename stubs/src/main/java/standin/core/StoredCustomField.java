// Stand-in for the host's stored custom field definition, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A custom field of the data file: numeric id, name, description, type and options. The type is the
 * simple name of the host's custom field type class (TextCFType, SelectCFType, MultiUserCFType ...).
 * Its values live on the issues under {@link #getKey()} ("customfield_" and the id) as plain JSON
 * values: a text, a number, a list, or for a cascading select an object with "parent" and "child".
 */
public class StoredCustomField
{
    public static final String KEY_PREFIX = "customfield_";

    private Long id;

    private String name;

    private String description;

    private String type;

    /** The ids of the projects where the field applies; empty: every project. */
    private List<Long> projects = new ArrayList<>();

    private List<StoredOption> options = new ArrayList<>();

    public Long getId()
    {
        return id;
    }

    /** The field's key, as the issues' values and the host's field ids name it: customfield_ID. */
    public String getKey()
    {
        return KEY_PREFIX + id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getType()
    {
        return type;
    }

    public List<Long> getProjectIds()
    {
        return projects == null ? Collections.emptyList() : Collections.unmodifiableList(projects);
    }

    public List<StoredOption> getOptions()
    {
        return options == null ? Collections.emptyList() : Collections.unmodifiableList(options);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredCustomField && Objects.equals(id, ((StoredCustomField) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
