// Stand-in for the host's custom field manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.ImportIdLinkCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.StringCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.TextCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.core.HostStore;
import standin.core.StoredCustomField;

/**
 * The custom fields of the data file. A field's type there is the simple name of its type class
 * (TextCFType, SelectCFType ...); every field of a type shares the type's one instance.
 */
public class HostCustomFieldManager implements CustomFieldManager
{
    /**
     * Types are looked up by the simple name of their class, and each is built once with no
     * arguments. Jira instead keys a custom field's type by its plugin module key and gets the
     * type, with its dependencies, from its plugin system.
     */
    private static final Map<String, CustomFieldType<?, ?>> TYPES = createTypes();

    private final HostStore store;

    public HostCustomFieldManager(HostStore store)
    {
        this.store = store;
    }

    private static Map<String, CustomFieldType<?, ?>> createTypes()
    {
        Map<String, CustomFieldType<?, ?>> types = new LinkedHashMap<>();
        for (CustomFieldType<?, ?> type : List.of(new CalculatedCFType(), new CascadingSelectCFType(), new DateCFType(),
                new DateTimeCFType(), new GenericTextCFType(), new ImportIdLinkCFType(), new LabelsCFType(),
                new MultiGroupCFType(), new MultiSelectCFType(), new MultiUserCFType(), new NumberCFType(),
                new ProjectCFType(), new ReadOnlyCFType(), new RenderableTextCFType(), new SelectCFType(),
                new StringCFType(), new TextAreaCFType(), new TextCFType(), new URLCFType(), new UserCFType(),
                new VersionCFType()))
        {
            types.put(type.getClass().getSimpleName(), type);
        }
        return types;
    }

    @Override
    public List<CustomField> getCustomFieldObjects()
    {
        List<CustomField> fields = new ArrayList<>();
        for (StoredCustomField definition : store.getCustomFields())
        {
            fields.add(toField(definition));
        }
        return fields;
    }

    @Override
    public CustomField getCustomFieldObject(String id)
    {
        StoredCustomField definition = store.getCustomField(id);
        return definition == null ? null : toField(definition);
    }

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name)
    {
        List<CustomField> fields = new ArrayList<>();
        for (StoredCustomField definition : store.getCustomFields())
        {
            if (definition.getName() != null && definition.getName().equals(name))
            {
                fields.add(toField(definition));
            }
        }
        return fields;
    }

    private static CustomField toField(StoredCustomField definition)
    {
        CustomFieldType<?, ?> type = TYPES.get(definition.getType());
        if (type == null)
        {
            throw new IllegalStateException("The custom field " + definition.getKey() + " of the data file has the type '"
                    + definition.getType() + "', which is none of " + TYPES.keySet());
        }
        return new HostCustomField(definition, type);
    }
}
