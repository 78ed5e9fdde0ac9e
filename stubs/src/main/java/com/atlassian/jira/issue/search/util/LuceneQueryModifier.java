// Stand-in for the host's Lucene query modifier, written from this project's calls.
package com.atlassian.jira.issue.search.util;

import org.apache.lucene.search.Query;

public interface LuceneQueryModifier
{
    /**
     * The query made fit to run: a boolean query with only negative clauses matches everything
     * except them rather than nothing.
     */
    Query getModifiedQuery(Query query);
}
