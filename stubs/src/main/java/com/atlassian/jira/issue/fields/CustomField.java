// Stand-in for the host's custom field, written from this project's calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/**
 * A custom field: its id is "customfield_" and its number; its values come from the issues.
 */
public interface CustomField extends NavigableField
{
    /**
     * The type, one instance per type, so that fields of the same type share it.
     */
    @SuppressWarnings("rawtypes")
    CustomFieldType getCustomFieldType();
}
