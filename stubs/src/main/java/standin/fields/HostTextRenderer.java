// Stand-in for the host's text renderers (wiki and plain text), written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Renders a text in its plainest form: HTML-escaped, with its line breaks kept as line break tags.
 * The wiki and the text renderer both work so.
 */
public class HostTextRenderer implements JiraRendererPlugin
{
    public HostTextRenderer()
    {
    }

    @Override
    public String render(String text, IssueRenderContext context)
    {
        if (text == null)
        {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(text).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br/>\n");
    }

    @Override
    public String renderAsText(String text, IssueRenderContext context)
    {
        return text == null ? "" : text;
    }
}
