// Stand-in for the host's search provider (searches that answer with index documents), written from this project's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.statistics.util.FieldHitCollector;
import com.atlassian.jira.web.bean.PagerFilter;

public interface SearchProvider
{
    /**
     * The page of hits as documents of the "issues" index, in the query's order.
     */
    SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter<?> pagerFilter) throws SearchException;

    /**
     * Hands every hit to the collector.
     */
    void search(SearchQuery searchQuery, FieldHitCollector fieldHitCollector) throws SearchException;
}
