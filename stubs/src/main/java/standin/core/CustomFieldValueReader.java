// Stand-in for the host's custom field value conversion: the seam between the store and the field types, written from this project's calls.
package standin.core;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Turns a custom field's stored JSON value (text, number, list, object) into the value that the
 * field's type hands out (Option, Label set, ApplicationUser, Date ...). The fields area registers
 * one in standin.HostContainer; without one, Issue.getCustomFieldValue gives the stored value as it is.
 */
public interface CustomFieldValueReader
{
    Object read(CustomField customField, Issue issue, Object storedValue);
}
