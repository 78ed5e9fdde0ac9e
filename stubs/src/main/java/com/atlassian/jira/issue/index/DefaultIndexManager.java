// Stand-in for the host's issue index manager: the analyzer of the issue index's text fields, written from this project's calls.
package com.atlassian.jira.issue.index;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public final class DefaultIndexManager
{
    /**
     * Splits text into lower-case words; the issue index's text fields are written with it too.
     */
    public static final Analyzer ANALYZER_FOR_SEARCHING = new StandardAnalyzer(CharArraySet.EMPTY_SET);

    private DefaultIndexManager()
    {
    }
}
