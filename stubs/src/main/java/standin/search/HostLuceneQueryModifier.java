// Stand-in for the host's Lucene query modifier, written from this project's calls.
package standin.search;

import com.atlassian.jira.issue.search.util.LuceneQueryModifier;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Lucene matches nothing with a boolean query of only MUST_NOT clauses; this gives every such
 * query, at any depth, a clause that matches all documents, so that it means "all but these".
 */
public class HostLuceneQueryModifier implements LuceneQueryModifier
{
    public HostLuceneQueryModifier()
    {
    }

    @Override
    public Query getModifiedQuery(Query query)
    {
        if (query instanceof BoostQuery)
        {
            BoostQuery boostQuery = (BoostQuery) query;
            return new BoostQuery(getModifiedQuery(boostQuery.getQuery()), boostQuery.getBoost());
        }
        if (!(query instanceof BooleanQuery))
        {
            return query;
        }
        BooleanQuery booleanQuery = (BooleanQuery) query;
        BooleanQuery.Builder modified = new BooleanQuery.Builder();
        modified.setMinimumNumberShouldMatch(booleanQuery.getMinimumNumberShouldMatch());
        boolean onlyProhibited = !booleanQuery.clauses().isEmpty();
        for (BooleanClause clause : booleanQuery.clauses())
        {
            modified.add(getModifiedQuery(clause.getQuery()), clause.getOccur());
            onlyProhibited &= clause.isProhibited();
        }
        if (onlyProhibited)
        {
            modified.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return modified.build();
    }
}
