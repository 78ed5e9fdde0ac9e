// Stand-in for the host's custom field types' shared part, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/**
 * A custom field type with its display name; an element's text is its own text form unless the
 * type says otherwise.
 */
public abstract class NamedCustomFieldType<T, S> implements CustomFieldType<T, S>
{
    private final String name;

    protected NamedCustomFieldType(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getStringFromSingularObject(S singularObject)
    {
        return singularObject == null ? null : singularObject.toString();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
