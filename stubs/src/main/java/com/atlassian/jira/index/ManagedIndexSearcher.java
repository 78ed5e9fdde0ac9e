// Stand-in for the host's index searcher, written from this project's calls.
package com.atlassian.jira.index;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * A Lucene searcher over one state of an index.
 */
public class ManagedIndexSearcher extends IndexSearcher
{
    public ManagedIndexSearcher(IndexReader reader)
    {
        super(reader);
    }

    /**
     * Hands the searcher back: the hold on the reader that getSearcher took is released.
     */
    public void close() throws IOException
    {
        getIndexReader().decRef();
    }
}
