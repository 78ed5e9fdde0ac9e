// Stand-in for the host's custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields;

/**
 * The type of a custom field; T is the type of a field value, S the type of one element of it.
 */
public interface CustomFieldType<T, S>
{
    /**
     * The type's display name.
     */
    String getName();

    /**
     * The text form of one value element: e.g. an option's value, a user's name, a date in ISO form.
     */
    String getStringFromSingularObject(S singularObject);
}
