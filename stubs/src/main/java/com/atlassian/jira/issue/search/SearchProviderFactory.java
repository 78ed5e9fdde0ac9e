// Stand-in for the host's access to its index searchers, written from this project's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.index.ManagedIndexSearcher;

public interface SearchProviderFactory
{
    /**
     * The searcher of the named index ("issues").
     */
    ManagedIndexSearcher getSearcher(String searcherName);
}
