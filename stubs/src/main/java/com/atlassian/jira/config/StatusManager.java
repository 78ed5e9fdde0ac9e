// Stand-in for the host's status manager, written from this project's calls.
package com.atlassian.jira.config;

import java.util.Collection;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager
{
    Collection<Status> getStatuses();
}
