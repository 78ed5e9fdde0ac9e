// Stand-in for the host's issue search service, written from this project's calls.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService
{
    /**
     * The page of issues that match the query and that the user may browse, in the query's order.
     */
    SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter<?> pager) throws SearchException;

    /**
     * Parses the JQL text and checks its functions for the user.
     */
    ParseResult parseQuery(ApplicationUser searcher, String query);

    final class ParseResult
    {
        private final Query query;
        private final MessageSet errors;

        public ParseResult(Query query, MessageSet errors)
        {
            this.query = query;
            this.errors = errors;
        }

        /**
         * The parsed query; null when the text could not be parsed.
         */
        public Query getQuery()
        {
            return query;
        }

        public MessageSet getErrors()
        {
            return errors;
        }

        public boolean isValid()
        {
            return !errors.hasAnyErrors();
        }
    }
}
