// Stand-in for the host's field screen tab, written from this project's calls.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/**
 * A tab of a screen with its fields in order.
 */
public interface FieldScreenTab
{
    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();
}
