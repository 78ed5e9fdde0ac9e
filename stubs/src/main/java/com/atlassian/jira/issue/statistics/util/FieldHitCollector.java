// Stand-in for the host's collector of search hits, written from this project's calls.
package com.atlassian.jira.issue.statistics.util;

import org.apache.lucene.search.SimpleCollector;

/**
 * A Lucene collector that the search provider hands each hit of a search, as a document of the
 * "issues" index.
 */
public abstract class FieldHitCollector extends SimpleCollector
{
    @Override
    public boolean needsScores()
    {
        return false;
    }
}
