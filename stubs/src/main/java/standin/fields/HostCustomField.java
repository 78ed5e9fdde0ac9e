// Stand-in for the host's custom field, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import standin.core.StoredCustomField;

/**
 * A custom field of the data file with its type; its values come from the issues.
 */
public class HostCustomField implements CustomField
{
    private final StoredCustomField definition;

    @SuppressWarnings("rawtypes")
    private final CustomFieldType customFieldType;

    @SuppressWarnings("rawtypes")
    public HostCustomField(StoredCustomField definition, CustomFieldType customFieldType)
    {
        this.definition = definition;
        this.customFieldType = customFieldType;
    }

    /**
     * The definition of the data file: the field's name, type, projects and options.
     */
    public StoredCustomField getDefinition()
    {
        return definition;
    }

    @Override
    public String getId()
    {
        return definition.getKey();
    }

    @Override
    public String getNameKey()
    {
        return definition.getName();
    }

    @Override
    public String getName()
    {
        return definition.getName();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public CustomFieldType getCustomFieldType()
    {
        return customFieldType;
    }

    /**
     * The field's value on the issue as HTML-escaped text; several values are joined with ", ".
     */
    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue)
    {
        return StringEscapeUtils.escapeHtml4(getValueText(issue.getCustomFieldValue(this)));
    }

    /**
     * The text of a value of this field: a user's display name, an option's value, a cascading
     * select's parent and child joined with " - ", the elements of a collection joined with ", ".
     */
    public String getValueText(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof Map)
        {
            Map<?, ?> levels = (Map<?, ?>) value;
            String parent = getValueText(levels.get(CascadingSelectCFType.PARENT_KEY));
            String child = getValueText(levels.get(CascadingSelectCFType.CHILD_KEY));
            return child.isEmpty() ? parent : parent + " - " + child;
        }
        if (value instanceof Collection)
        {
            return ((Collection<?>) value).stream().map(this::getValueText).collect(Collectors.joining(", "));
        }
        if (value instanceof ApplicationUser)
        {
            return ((ApplicationUser) value).getDisplayName();
        }
        if (value instanceof Option)
        {
            return ((Option) value).getValue();
        }
        return getSingularText(value);
    }

    @SuppressWarnings("unchecked")
    private String getSingularText(Object value)
    {
        String text;
        try
        {
            text = customFieldType.getStringFromSingularObject(value);
        }
        catch (ClassCastException e)
        {
            // A value of another kind than the type's (e.g. a text in a number field).
            text = value.toString();
        }
        return text == null ? "" : text;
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
        return other instanceof HostCustomField && Objects.equals(getId(), ((HostCustomField) other).getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString()
    {
        return getName() + "(" + getId() + ")";
    }
}
