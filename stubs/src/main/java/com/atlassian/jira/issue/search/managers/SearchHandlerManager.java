// Stand-in for the host's manager of the fields' search handlers, written from this project's calls.
package com.atlassian.jira.issue.search.managers;

public interface SearchHandlerManager
{
}
