// Stand-in for the host's search provider: JQL hits as documents of the issue index, written from this project's calls.
package standin.search;

import com.atlassian.jira.index.ManagedIndexSearcher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.DocumentWithId;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.statistics.util.FieldHitCollector;
import com.atlassian.jira.web.bean.PagerFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Runs the JQL query of a search for its user (see {@link IssueQueryEvaluator}); when the search
 * carries a Lucene query as well, only the issues whose index documents match it remain. The hits
 * keep the JQL order.
 */
public class HostSearchProvider implements SearchProvider
{
    private final IssueQueryEvaluator evaluator;
    private final HostIssueIndex issueIndex;

    public HostSearchProvider(IssueQueryEvaluator evaluator, HostIssueIndex issueIndex)
    {
        this.evaluator = evaluator;
        this.issueIndex = issueIndex;
    }

    @Override
    public SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter<?> pagerFilter) throws SearchException
    {
        // Jira turns the JQL into a Lucene query and runs it on the index, but this stub runs the
        // JQL through the evaluator and only then looks each hit up in the index, so the index is
        // used just for the extra Lucene query and for the returned documents.
        List<Issue> issues = evaluator.find(searchQuery.getUser(), searchQuery.getQuery());
        HostIssueIndex.Snapshot index = issueIndex.refresh();
        ManagedIndexSearcher searcher = index.searcher;
        Set<Integer> luceneHits = searchQuery.getLuceneQuery() == null ? null : hits(searcher, searchQuery.getLuceneQuery());
        List<Integer> documentIds = new ArrayList<>();
        for (Issue issue : issues)
        {
            Integer documentId = index.documentIdOf(issue.getId());
            if (documentId != null && (luceneHits == null || luceneHits.contains(documentId)))
            {
                documentIds.add(documentId);
            }
        }
        SearchResults<Integer> page = HostSearchService.page(documentIds, pagerFilter);
        List<DocumentWithId> documents = new ArrayList<>();
        try
        {
            for (Integer documentId : page.getResults())
            {
                documents.add(new DocumentWithId(searcher.doc(documentId), documentId));
            }
        }
        catch (IOException e)
        {
            throw new SearchException("Cannot read the issue index", e);
        }
        return new SearchResults<>(documents, page.getTotal(), pagerFilter == null ? Integer.MAX_VALUE : pagerFilter.getMax(),
                pagerFilter == null ? 0 : pagerFilter.getStart());
    }

    @Override
    public void search(SearchQuery searchQuery, FieldHitCollector fieldHitCollector) throws SearchException
    {
        List<Issue> issues = evaluator.find(searchQuery.getUser(), searchQuery.getQuery());
        List<BytesRef> issueIds = new ArrayList<>();
        for (Issue issue : issues)
        {
            issueIds.add(new BytesRef(issue.getId().toString()));
        }
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        query.add(new TermInSetQuery(HostIssueIndex.ISSUE_ID_FIELD, issueIds), BooleanClause.Occur.FILTER);
        if (searchQuery.getLuceneQuery() != null)
        {
            query.add(searchQuery.getLuceneQuery(), BooleanClause.Occur.MUST);
        }
        try
        {
            issueIndex.refresh().searcher.search(query.build(), fieldHitCollector);
        }
        catch (IOException e)
        {
            throw new SearchException("Cannot search the issue index", e);
        }
    }

    private static Set<Integer> hits(ManagedIndexSearcher searcher, Query luceneQuery) throws SearchException
    {
        Set<Integer> hits = new HashSet<>();
        try
        {
            searcher.search(luceneQuery, new SimpleCollector()
            {
                private int documentBase;

                @Override
                protected void doSetNextReader(LeafReaderContext context)
                {
                    documentBase = context.docBase;
                }

                @Override
                public void collect(int document)
                {
                    hits.add(documentBase + document);
                }

                @Override
                public boolean needsScores()
                {
                    return false;
                }
            });
        }
        catch (IOException e)
        {
            throw new SearchException("Cannot search the issue index", e);
        }
        return hits;
    }
}
