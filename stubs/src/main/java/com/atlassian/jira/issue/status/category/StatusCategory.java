// Stand-in for the host's status category, written from this project's calls.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory
{
    Long getId();

    String getKey();

    String getName();

    String getColorName();
}
