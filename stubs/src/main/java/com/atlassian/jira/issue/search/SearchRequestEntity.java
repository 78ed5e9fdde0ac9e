// Stand-in for the host's stored form of a saved filter, written from this project's calls.
package com.atlassian.jira.issue.search;

public class SearchRequestEntity
{
    private final Long id;

    public SearchRequestEntity(Long id)
    {
        this.id = id;
    }

    public Long getId()
    {
        return id;
    }
}
