/*
 * Exposes one shared adapter that passes search and result calls on to a single
 * CompatibilityWrapperImpl, created when the class loads. Callers get it through getInstance. They
 * then either run a search or turn SearchResults into a list of issues with getResults. A search
 * can take a hit collector, a pager filter, or a pager filter plus a Lucene query built by
 * createQuery. The adapter keeps no state besides the wrapper, so the calls do not depend on one
 * another or on their order.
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
import com.landetra.compatwrapper.CompatibilityWrapperImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public final class CompatibilityAdapterImpl implements CompatibilityAdapter  {

	private CompatibilityWrapperImpl compat;

	/**
	 * Built eagerly when the class loads, and the constructor is private, so this is the only
	 * instance and every caller shares one wrapper.
	 */
	private static final CompatibilityAdapterImpl INSTANCE = new CompatibilityAdapterImpl();

	private CompatibilityAdapterImpl() {
		compat = new com.landetra.compatwrapper.CompatibilityWrapperImpl();
	}

	public static CompatibilityAdapterImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public List<Issue> getResults(SearchResults results) throws IOException {
		return compat.getResults(results);
	}

	/**
	 * This overload returns nothing: the hits are delivered into the collector the caller passes
	 * in.
	 */
	@Override
	public void transformSearchResults(SearchProvider searchProvider, Query query,
			ApplicationUser applicationUser, FieldHitCollector collector) throws SearchException {
		compat.search(searchProvider, query, applicationUser, collector);
	}

	@Override
	public SearchResults transformSearchResults(SearchProvider searchProvider, Query query,
			ApplicationUser applicationUser, PagerFilter pagerFilter) throws SearchException {
		return compat.search(searchProvider, query, applicationUser, pagerFilter);
	}

	/**
	 * The Lucene query goes to the wrapper alongside the Jira query; createQuery below is one way
	 * to build it.
	 */
	@Override
	public SearchResults transformSearchResults(SearchProvider searchProvider, Query query,
			ApplicationUser applicationUser, PagerFilter pagerFilter, org.apache.lucene.search.Query luceneQuery)
			throws SearchException {
		return compat.search(searchProvider, query, applicationUser, pagerFilter, luceneQuery);
	}

	@Override
	public org.apache.lucene.search.Query createQuery(String query, Collection<String> keyTerms,
			Collection<String> summaryTerms) {
		return compat.createQuery(query, keyTerms, summaryTerms);
	}

}
