// Stand-in for the host's priority manager, written from this project's calls.
package com.atlassian.jira.config;

import java.util.List;

import com.atlassian.jira.issue.priority.Priority;

public interface PriorityManager
{
    List<Priority> getPriorities();
}
