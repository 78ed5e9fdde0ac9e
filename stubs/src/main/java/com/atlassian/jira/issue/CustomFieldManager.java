// Stand-in for the host's custom field manager, written from this project's calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

/**
 * Finds the custom fields that the data file defines.
 */
public interface CustomFieldManager
{
    List<CustomField> getCustomFieldObjects();

    /**
     * The custom field with the id "customfield_" and its number, or null.
     */
    CustomField getCustomFieldObject(String id);

    Collection<CustomField> getCustomFieldObjectsByName(String name);
}
