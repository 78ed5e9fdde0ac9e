/*
 * Adapts Jira issue search for callers that want `Issue` objects, builds a Lucene query for quick
 * issue lookup, and lists projects. Both `SearchProvider`-based `search` overloads that return
 * `SearchResults` turn each hit into its Lucene document number. `getResults` then turns those
 * numbers back into issues by reading the documents from the "issues" searcher. `createQuery` runs
 * the user's text through `QueryCreator` once per field, using a different analyzer and sub-query
 * strategy each time. It ORs the parts together with boosts and hands the tokens it used back
 * through the caller's two collections.
 */
package com.landetra.compatwrapper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.index.ManagedIndexSearcher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.search.DocumentWithId;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.statistics.util.FieldHitCollector;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.util.lucene.ConstantScorePrefixQuery;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermQuery;

public class CompatibilityWrapperImpl {
    public List<Issue> getResults(SearchResults searchResults) throws IOException {
        // Only the first element is checked. An empty list, or one whose first element is not an
        // `Integer`, goes to the else branch and is returned unchanged.
        if(!searchResults.getResults().isEmpty() && searchResults.getResults().get(0) instanceof Integer){
            List<Issue> issues = Lists.newArrayList();
            final List<Integer> getInts = searchResults.getResults();
            SearchProviderFactory searchProviderFactory = ComponentAccessor
                    .getComponent(SearchProviderFactory.class);
            IssueFactory issueFactory = ComponentAccessor.getComponent(IssueFactory.class);
            // The searcher is acquired here and must be released. The finally block closes it even
            // when reading a document or building an issue throws.
            ManagedIndexSearcher searcher = searchProviderFactory.getSearcher("issues");
            try {
                for (Integer docId : getInts) {
                    // Each `Integer` is a document number in this same index, as produced by the
                    // `search` methods below. Loading it from a different searcher would give the
                    // wrong document.
                    Document d = searcher.doc(docId);
                    Issue issue = issueFactory.getIssue(d);
                    issues.add(issue);
                }
            } finally {
                searcher.close();
            }
            return issues;
        }else {
            // Results that are already issues, or an empty list, pass through without touching the
            // index.
            return searchResults.getResults();
        }
    }

    public SearchResults search(SearchProvider searchProvider, Query query,
                                ApplicationUser applicationUser, PagerFilter pagerFilter) throws SearchException {
    // Maps each `DocumentWithId` hit to its document number, so the returned results hold integers
    // that `getResults` knows how to expand.
    return searchProvider.search(SearchQuery.create(query, applicationUser), pagerFilter)
            .transform(DocumentWithId::getDocId);
    }

    /**
     * A null query gives a null result and leaves both collections untouched. Otherwise `keyTerms`
     * and `summaryTerms` are output parameters: they are cleared and refilled, so they must be
     * mutable.
     */
    public org.apache.lucene.search.Query createQuery(String query, Collection<String> keyTerms, Collection<String> summaryTerms){
        if (Objects.isNull(query)){
            return null;
        }
        BooleanQuery.Builder combinedQuery = new BooleanQuery.Builder();
        // Uses the whole uppercased string as one exact term, not the tokens. "abc-12 x" only
        // matches a key equal to "ABC-12 X".
        org.apache.lucene.search.Query exactKeyQuery = new TermQuery(new Term( "key", query.toUpperCase() ));
        // Relative weights used below: an exact key scores 2.0, an exact keynumpart 1.8, a
        // keynumpart prefix 1.5, and key and summary prefixes the default 1.0. Exact key hits
        // therefore rank first.
        org.apache.lucene.search.Query boostedExactKeyQuery = new BoostQuery(exactKeyQuery, 2.0F);
        org.apache.lucene.search.Query exactKeyNumQuery = new TermQuery(new Term( "keynumpart", query.toUpperCase() ));
        org.apache.lucene.search.Query boostedExactKeyNumQuery = new BoostQuery(exactKeyNumQuery, 1.8F);
        // `WhitespaceAnalyzer` only splits on whitespace and keeps case, so the text is uppercased
        // first. "abc-12 login" yields tokens "ABC-12" and "LOGIN", and each becomes a prefix
        // clause on key.
        QueryCreator keyQueryCreator = new QueryCreator(query.toUpperCase(), "key", new WhitespaceAnalyzer(), new ConstantScorePrefixSubQuery());
        org.apache.lucene.search.Query keyQueryOR = keyQueryCreator.getQuery();
        // `keyTerms` receives the key tokens only. The keynumpart tokens built next come from the
        // same text and analyzer, so they are identical and not added.
        keyTerms.clear();
        keyTerms.addAll(keyQueryCreator.getTokens());
        QueryCreator keyNumQueryCreator = new QueryCreator(query.toUpperCase(), "keynumpart", new WhitespaceAnalyzer(), new ConstantScorePrefixSubQuery());
        org.apache.lucene.search.Query keyNumQueryOR = keyNumQueryCreator.getQuery();
        org.apache.lucene.search.Query boostedKeyNumQueryOR = new BoostQuery(keyNumQueryOR, 1.5F);
        // Summary prefix matching uses lowercased text. The same whitespace split keeps case, so
        // this assumes summary terms are indexed in lower case.
        QueryCreator summaryQueryCreator = new QueryCreator(query.toLowerCase(), "summary", new WhitespaceAnalyzer(), new PrefixSubQuery());
        org.apache.lucene.search.Query summaryQueryOR = summaryQueryCreator.getQuery();
        summaryTerms.clear();
        summaryTerms.addAll(summaryQueryCreator.getTokens());
        // This pass uses Jira's searching analyzer on the raw text, so its tokens can differ from
        // the whitespace tokens above.
        QueryCreator summaryTermQueryCreator = new QueryCreator(query, "summary", DefaultIndexManager.ANALYZER_FOR_SEARCHING, new TermSubQuery());
        org.apache.lucene.search.Query summaryTermQueryOR = summaryTermQueryCreator.getQuery();
        // Appended without clearing, so `summaryTerms` can hold the same word twice: once from the
        // prefix pass and once from the analyzed pass.
        summaryTerms.addAll(summaryTermQueryCreator.getTokens());
        // Every clause is SHOULD, so a document matching any single part qualifies. Documents
        // matching more parts, or boosted parts, score higher.
        combinedQuery.add(keyQueryOR, BooleanClause.Occur.SHOULD);
        combinedQuery.add(boostedKeyNumQueryOR, BooleanClause.Occur.SHOULD);
        combinedQuery.add(summaryQueryOR, BooleanClause.Occur.SHOULD);
        combinedQuery.add( summaryTermQueryOR, BooleanClause.Occur.SHOULD );
        combinedQuery.add( boostedExactKeyQuery, BooleanClause.Occur.SHOULD );
        combinedQuery.add(boostedExactKeyNumQuery, BooleanClause.Occur.SHOULD);

        return combinedQuery.build();
    }

    public SearchResults search(SearchProvider searchProvider, Query query, ApplicationUser applicationUser, PagerFilter pagerFilter, org.apache.lucene.search.Query luceneQuery) throws SearchException {
        SearchQuery searchQuery = SearchQuery.create(query, applicationUser);
        // The Lucene query is attached to the `SearchQuery` as an extra restriction alongside the
        // JQL query. Results are again mapped to document numbers for `getResults`.
        searchQuery.luceneQuery(luceneQuery);
        return searchProvider.search(searchQuery, pagerFilter)
                .transform(DocumentWithId::getDocId);
    }

    /**
     * Strategy that turns one token into a query on one field. It lets `QueryCreator` share its
     * tokenizing loop across prefix and exact matching.
     */
    public interface SubQuery{
        abstract org.apache.lucene.search.Query getSubQuery(String fieldName, String term);
    }


    public static class ConstantScorePrefixSubQuery implements SubQuery{
        public org.apache.lucene.search.Query getSubQuery(String fieldName, String term){
            // Uses Jira's constant-score prefix query, so every prefix match scores the same.
            return ConstantScorePrefixQuery.build( new Term( fieldName, term ) );
        }
    }

    public static class PrefixSubQuery implements SubQuery{
        public org.apache.lucene.search.Query getSubQuery(String fieldName, String term){
            // A plain Lucene prefix match. For example, "log" matches "login" and "logout".
            return new PrefixQuery( new Term( fieldName, term ) );
        }
    }

    public static class TermSubQuery implements SubQuery{
        public org.apache.lucene.search.Query getSubQuery(String fieldName, String term){
            // Exact single-term match with no prefix expansion.
            return new TermQuery( new Term( fieldName, term ) );
        }
    }

    /**
     * Tokenizes the query string and builds a query with one SHOULD sub query per token.
     */
    public static final class QueryCreator
    {

        final String fieldName;
        /**
         * Always SHOULD, so `getQuery` ORs the per-token clauses.
         */
        private final BooleanClause.Occur occurrence;
        private final Collection<String> tokens;
        private final SubQuery subQueryCreator;

        /**
         * Tokenizes eagerly. `getTokens` and `getQuery` only read the stored list, so the analyzer
         * is not kept. A null query string is treated as empty, yielding no tokens and a
         * `BooleanQuery` with no clauses.
         */
        QueryCreator(String queryString, String fieldName, Analyzer analyzer, SubQuery subQueryCreator)
        {
            this.occurrence = BooleanClause.Occur.SHOULD;
            this.tokens    = new ArrayList<>();
            this.fieldName = Assertions.notNull("You must provide a field name", fieldName);
            Assertions.notNull("You must provide a Analyzer", analyzer);
            this.subQueryCreator = Assertions.notNull("subQueryCreator", subQueryCreator);

            queryString = queryString == null ? "" : queryString;
            try(TokenStream tokenStream = analyzer.tokenStream(fieldName, queryString))
            {
                // The Lucene `TokenStream` contract requires `reset` before the first
                // `incrementToken` and `end` before `close`. `close` is done by
                // try-with-resources.
                tokenStream.reset();
                // The attribute instance is reused for every token, so `toString` is called each
                // time to copy the current text.
                CharTermAttribute  charTermAttribute  = (CharTermAttribute)(Object)tokenStream.addAttribute(CharTermAttribute.class);
                while(tokenStream.incrementToken())
                {
                    tokens.add(charTermAttribute.toString());
                }
                tokenStream.end();
            }
            catch(IOException e)
            {
                // Wraps the checked `IOException` so construction can be used in expressions
                // without declaring it.
                throw new RuntimeException(e);
            }
        }

        public Collection<String> getTokens()
        {
            // Returns the internal list itself. `createQuery` copies it with `addAll` rather than
            // holding on to it.
            return tokens;
        }

        public final org.apache.lucene.search.Query getQuery()
        {
            // Builds a new query on each call from the same tokens.
            BooleanQuery.Builder query = new BooleanQuery.Builder();
            for(String term : getTokens())
            {
                query.add(subQueryCreator.getSubQuery(fieldName, term), occurrence);
            }
            return query.build();
        }

    }

    public void search(SearchProvider searchProvider, Query query, ApplicationUser applicationUser, FieldHitCollector fieldHitCollector) throws SearchException {
        // Hits go to the collector instead of being returned, so the caller reads field values
        // from it after the call.
        searchProvider.search(SearchQuery.create(query, applicationUser), fieldHitCollector);
    }

    public List<Project> getProjects(@Nonnull final ProjectManager projectManager)  {
        // Active projects come first, then archived ones, in one immutable list.
        return new ImmutableList.Builder<Project>()
                .addAll(projectManager.getProjects())
                .addAll(projectManager.getArchivedProjects())
                .build();
    }

}
