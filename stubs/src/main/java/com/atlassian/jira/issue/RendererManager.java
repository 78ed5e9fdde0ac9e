// Stand-in for the host's renderer manager, written from this project's calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/**
 * Renders field texts with the renderer that the field layout names.
 */
public interface RendererManager
{
    /**
     * The HTML of the item's field value on the issue.
     */
    String getRenderedContent(FieldLayoutItem fieldLayoutItem, Issue issue);

    /**
     * The HTML of the text, rendered with the renderer of the type.
     */
    String getRenderedContent(String rendererType, String text, IssueRenderContext renderContext);

    JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem);

    JiraRendererPlugin getRendererForType(String rendererType);
}
