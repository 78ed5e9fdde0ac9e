// Stand-in for the host's field screen layout item, written from this project's calls.
package com.atlassian.jira.issue.fields.screen;

/**
 * One field on a screen tab.
 */
public interface FieldScreenLayoutItem
{
    String getFieldId();
}
