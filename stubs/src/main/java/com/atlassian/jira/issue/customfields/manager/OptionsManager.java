// Stand-in for the host's options manager, written from this project's calls.
package com.atlassian.jira.issue.customfields.manager;

/**
 * The options of the select fields. The project only takes it in; the options themselves come
 * with the custom fields of the data file.
 */
public interface OptionsManager
{
}
