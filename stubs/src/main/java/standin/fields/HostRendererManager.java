// Stand-in for the host's renderer manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/**
 * Renders field texts. The wiki renderer and the text renderer (and any other renderer type) render
 * alike, in the plainest form.
 */
public class HostRendererManager implements RendererManager
{
    private final FieldManager fieldManager;

    private final JiraRendererPlugin renderer = new HostTextRenderer();

    public HostRendererManager(FieldManager fieldManager)
    {
        this.fieldManager = fieldManager;
    }

    @Override
    public String getRenderedContent(FieldLayoutItem fieldLayoutItem, Issue issue)
    {
        return getRendererForField(fieldLayoutItem).render(getFieldText(fieldLayoutItem.getFieldId(), issue),
                new IssueRenderContext(issue));
    }

    @Override
    public String getRenderedContent(String rendererType, String text, IssueRenderContext renderContext)
    {
        return getRendererForType(rendererType).render(text, renderContext);
    }

    @Override
    public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem)
    {
        return getRendererForType(fieldLayoutItem == null ? null : fieldLayoutItem.getRendererType());
    }

    @Override
    public JiraRendererPlugin getRendererForType(String rendererType)
    {
        return renderer;
    }

    /**
     * The text of the field's value on the issue: the description, environment or summary, or the
     * text of a custom field's value.
     */
    private String getFieldText(String fieldId, Issue issue)
    {
        switch (fieldId)
        {
            case "description":
                return issue.getDescription();
            case "environment":
                return issue.getEnvironment();
            case "summary":
                return issue.getSummary();
            default:
                Field field = fieldManager.getField(fieldId);
                if (field instanceof HostCustomField)
                {
                    return ((HostCustomField) field).getValueText(issue.getCustomFieldValue((CustomField) field));
                }
                return null;
        }
    }
}
