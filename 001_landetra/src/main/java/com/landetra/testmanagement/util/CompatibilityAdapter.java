/*
 * Declares a search adapter that turns a query string plus key and summary terms into a Lucene
 * query, runs Jira SearchProvider searches either into a FieldHitCollector or as paged
 * SearchResults, and extracts the issues from those results.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.statistics.util.FieldHitCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface CompatibilityAdapter {
    String getName();
    org.apache.lucene.search.Query createQuery(String query, Collection<String> keyTerms, Collection<String> summaryTerms);
    void transformSearchResults(SearchProvider searchProvider, Query query, ApplicationUser appUser, FieldHitCollector collector) throws SearchException;
    SearchResults transformSearchResults(SearchProvider searchProvider, Query query, ApplicationUser appUser, PagerFilter pagerFilter) throws SearchException;
    /**
     * Overload that receives both the Jira query and a Lucene query.
     */
    SearchResults transformSearchResults(SearchProvider searchProvider, com.atlassian.query.Query query, ApplicationUser appUser, PagerFilter pagerFilter, org.apache.lucene.search.Query luceneQuery) throws SearchException;
    List<Issue> getResults(SearchResults searchResults) throws IOException;
}
