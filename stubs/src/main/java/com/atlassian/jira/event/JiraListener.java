// Stand-in for the host's listener marker, written from this project's calls.
package com.atlassian.jira.event;

public interface JiraListener
{
}
