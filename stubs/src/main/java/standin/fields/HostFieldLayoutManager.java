// Stand-in for the host's field layout manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.Set;

import standin.core.HostStore;

/**
 * One layout for every issue: it holds the system fields and the custom fields of the issue's
 * project. Description, environment, comment and the multi-line and renderable text custom fields
 * use the wiki renderer, every other field the text renderer.
 */
public class HostFieldLayoutManager implements FieldLayoutManager
{
    public static final String WIKI_RENDERER = "atlassian-wiki-renderer";

    public static final String TEXT_RENDERER = "jira-text-renderer";

    private static final Set<String> WIKI_SYSTEM_FIELDS = Set.of("description", "environment", "comment");

    private final FieldManager fieldManager;

    private final HostStore store;

    public HostFieldLayoutManager(FieldManager fieldManager, HostStore store)
    {
        this.fieldManager = fieldManager;
        this.store = store;
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue)
    {
        return fieldId -> {
            Field field = fieldManager.getField(fieldId);
            if (field == null || (field instanceof CustomField && !appliesTo((CustomField) field, issue)))
            {
                return null;
            }
            return new HostFieldLayoutItem(field.getId(), rendererTypeOf(field));
        };
    }

    private boolean appliesTo(CustomField customField, Issue issue)
    {
        Set<Long> projectIds = Set.copyOf(store.getCustomField(customField.getId()).getProjectIds());
        return projectIds.isEmpty() || (issue != null && projectIds.contains(issue.getProjectId()));
    }

    private static String rendererTypeOf(Field field)
    {
        if (field instanceof CustomField)
        {
            CustomFieldType<?, ?> type = ((CustomField) field).getCustomFieldType();
            return type instanceof TextAreaCFType || type instanceof RenderableTextCFType ? WIKI_RENDERER : TEXT_RENDERER;
        }
        return WIKI_SYSTEM_FIELDS.contains(field.getId()) ? WIKI_RENDERER : TEXT_RENDERER;
    }
}
