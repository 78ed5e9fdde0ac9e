// Stand-in for the host's navigable system field, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A system field that issue lists show as a column: its cell is the HTML-escaped text of the issue's value.
 */
public class HostNavigableSystemField extends HostSystemField implements NavigableField
{
    private final Function<Issue, String> valueText;

    /**
     * @param valueText gives the text of the field's value on an issue ("" for none)
     */
    public HostNavigableSystemField(String id, String name, Function<Issue, String> valueText)
    {
        super(id, name);
        this.valueText = valueText;
    }

    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue)
    {
        String text = valueText.apply(issue);
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
    }
}
