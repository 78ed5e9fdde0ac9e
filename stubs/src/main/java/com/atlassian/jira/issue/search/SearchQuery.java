// Stand-in for the host's search request to the search provider (query, searcher, extra Lucene query), written from this project's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class SearchQuery
{
    private final Query query;
    private final ApplicationUser user;
    private org.apache.lucene.search.Query luceneQuery;

    private SearchQuery(Query query, ApplicationUser user)
    {
        this.query = query;
        this.user = user;
    }

    public static SearchQuery create(Query query, ApplicationUser user)
    {
        return new SearchQuery(query, user);
    }

    /**
     * Adds a Lucene query over the issue index that the hits must match as well.
     */
    public SearchQuery luceneQuery(org.apache.lucene.search.Query luceneQuery)
    {
        this.luceneQuery = luceneQuery;
        return this;
    }

    public Query getQuery()
    {
        return query;
    }

    public ApplicationUser getUser()
    {
        return user;
    }

    public org.apache.lucene.search.Query getLuceneQuery()
    {
        return luceneQuery;
    }
}
