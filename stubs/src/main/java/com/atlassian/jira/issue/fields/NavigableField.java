// Stand-in for the host's navigable field, written from this project's calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

/**
 * A field that issue lists can show as a column.
 */
public interface NavigableField extends Field
{
    /**
     * The HTML of the field's value on the issue, as an issue list's cell shows it.
     */
    String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue);
}
