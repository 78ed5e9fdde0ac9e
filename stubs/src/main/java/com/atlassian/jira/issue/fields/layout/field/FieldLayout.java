// Stand-in for the host's field layout, written from this project's calls.
package com.atlassian.jira.issue.fields.layout.field;

/**
 * The fields of an issue's layout, by field id.
 */
public interface FieldLayout
{
    /**
     * The item of the field with the id, or null when the layout has no such field.
     */
    FieldLayoutItem getFieldLayoutItem(String fieldId);
}
