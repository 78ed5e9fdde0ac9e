// Stand-in for the host's saved filter (search request), written from this project's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/**
 * Jira's own SearchRequest can be changed after it is built, for example its name, description and
 * query through setters; this stub fixes every value in its constructor and has no setters.
 */
public class SearchRequest
{
    private final Long id;
    private final String name;
    private final String description;
    private final ApplicationUser owner;
    private final Query query;
    private final Long favouriteCount;

    public SearchRequest(Long id, String name, String description, ApplicationUser owner, Query query, Long favouriteCount)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.query = query;
        this.favouriteCount = favouriteCount;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public ApplicationUser getOwner()
    {
        return owner;
    }

    public Query getQuery()
    {
        return query;
    }

    public Long getFavouriteCount()
    {
        return favouriteCount;
    }
}
