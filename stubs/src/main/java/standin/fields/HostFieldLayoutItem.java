// Stand-in for the host's field layout item, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

/**
 * A field of a layout with the type of the renderer its texts use.
 */
public class HostFieldLayoutItem implements FieldLayoutItem
{
    private final String fieldId;

    private final String rendererType;

    public HostFieldLayoutItem(String fieldId, String rendererType)
    {
        this.fieldId = fieldId;
        this.rendererType = rendererType;
    }

    @Override
    public String getFieldId()
    {
        return fieldId;
    }

    @Override
    public String getRendererType()
    {
        return rendererType;
    }
}
