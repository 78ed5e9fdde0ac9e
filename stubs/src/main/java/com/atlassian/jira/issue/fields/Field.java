// Stand-in for the host's field, written from this project's calls.
package com.atlassian.jira.issue.fields;

/**
 * A system or custom field of the issues; fields sort by their names.
 */
public interface Field extends Comparable<Field>
{
    /**
     * The field's id: e.g. "assignee" for a system field, "customfield_10000" for a custom field.
     */
    String getId();

    /**
     * The i18n key of the field's name; a custom field answers its name.
     */
    String getNameKey();

    String getName();
}
