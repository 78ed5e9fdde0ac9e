// Stand-in for the host's field manager, written from this project's calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/**
 * Finds the system and custom fields.
 */
public interface FieldManager
{
    /**
     * The system or custom field with the id, or null.
     */
    Field getField(String id);

    boolean isCustomField(Field field);

    /**
     * The fields that issue lists can show, system and custom.
     */
    Set<NavigableField> getNavigableFields();

    /**
     * The navigable fields that the user may see: the system fields and the custom fields of the
     * projects the user may browse.
     */
    Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException;

    /**
     * The system fields that searches can filter on.
     */
    Set<Field> getSystemSearchableFields();
}
