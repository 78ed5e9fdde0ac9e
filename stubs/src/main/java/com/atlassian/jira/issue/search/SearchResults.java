// Stand-in for the host's search results (one page of hits and the total), written from this project's calls.
package com.atlassian.jira.issue.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SearchResults<T>
{
    private final List<T> results;
    private final int total;
    private final int maxResults;
    private final int startIndex;

    /**
     * @param results the hits of this page
     * @param total the number of hits of the whole search
     * @param maxResults the page size
     * @param startIndex the index of this page's first hit in the whole search
     */
    public SearchResults(List<T> results, int total, int maxResults, int startIndex)
    {
        this.results = results;
        this.total = total;
        this.maxResults = maxResults;
        this.startIndex = startIndex;
    }

    public List<T> getResults()
    {
        return results;
    }

    public int getTotal()
    {
        return total;
    }

    /**
     * The same page with every hit turned by the function.
     */
    public <R> SearchResults<R> transform(Function<? super T, ? extends R> function)
    {
        List<R> transformed = new ArrayList<>(results.size());
        for (T result : results)
        {
            transformed.add(function.apply(result));
        }
        return new SearchResults<>(transformed, total, maxResults, startIndex);
    }
}
