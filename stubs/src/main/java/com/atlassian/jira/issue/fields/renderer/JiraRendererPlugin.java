// Stand-in for the host's text renderer, written from this project's calls.
package com.atlassian.jira.issue.fields.renderer;

/**
 * Renders a field's text.
 */
public interface JiraRendererPlugin
{
    /**
     * The text as HTML.
     */
    String render(String text, IssueRenderContext context);

    /**
     * The text as plain text, without markup.
     */
    String renderAsText(String text, IssueRenderContext context);
}
