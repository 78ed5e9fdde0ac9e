// Stand-in for the host's constant-score prefix query, written from this project's calls.
package com.atlassian.jira.util.lucene;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

public final class ConstantScorePrefixQuery
{
    private ConstantScorePrefixQuery()
    {
    }

    /**
     * Matches every term of the field that starts with the term's text, each with the same score.
     */
    public static Query build(Term term)
    {
        return new ConstantScoreQuery(new PrefixQuery(term));
    }
}
