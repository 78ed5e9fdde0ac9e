// Stand-in for the host's field screen, written from this project's calls.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/**
 * A screen: the fields an issue operation shows, on tabs.
 */
public interface FieldScreen
{
    List<FieldScreenTab> getTabs();
}
