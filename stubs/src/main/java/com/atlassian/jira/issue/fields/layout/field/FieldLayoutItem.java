// Stand-in for the host's field layout item, written from this project's calls.
package com.atlassian.jira.issue.fields.layout.field;

/**
 * One field of a field layout with the renderer its texts use.
 */
public interface FieldLayoutItem
{
    String getFieldId();

    /**
     * The renderer's type: "atlassian-wiki-renderer" or "jira-text-renderer".
     */
    String getRendererType();
}
