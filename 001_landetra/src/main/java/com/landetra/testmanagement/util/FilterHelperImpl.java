/*
 * Turns a filter argument into a JQL query and runs it for a user. The argument is either a
 * saved-filter id or a JQL string. The results come back as issue lists, single pages with a total
 * count, id sets, issue types or a yes/no membership answer. The private helpers getRequest and
 * getQuery hold the shared resolution. A valid filter id wins over JQL, and an unknown id or an
 * empty argument gives null, which callers treat as no results rather than as an error. Most
 * searches go through CompatibilityAdapterImpl with the search provider, while getIssuesPossible
 * and isIssueInFilter call the search service directly.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.SearchRequestResult;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class FilterHelperImpl implements FilterHelper {
    private final SearchProvider _searchProvider;
    /**
     * Loads saved filters by id for the given user; a null result is treated throughout as "filter
     * not found".
     */
    private final SearchRequestManager _searchRequestManager;
    /**
     * Turns raw JQL text into a Query; malformed text makes it throw JqlParseException, which
     * propagates to the caller.
     */
    private final JqlQueryParser _jqlQueryParser;
    /**
     * Used directly, rather than through CompatibilityAdapterImpl, for the page-by-page id
     * collection and the membership check.
     */
    private final SearchService _searchService;
    private final LoggerHelper _loggerHelper;

    public FilterHelperImpl(SearchProvider searchProvider, SearchRequestManager searchRequestManager, JqlQueryParser jqlQueryParser, SearchService searchService) {
        this._searchProvider = searchProvider;
        this._searchRequestManager = searchRequestManager;
        this._jqlQueryParser = jqlQueryParser;
        this._searchService = searchService;

        // Only getAllIssuesForProject and isIssueInFilter write to this logger.
        this._loggerHelper = new LoggerHelper(FilterHelperImpl.class);
    }

    /**
     * Resolves the argument with getRequest and loads every match in one unlimited search;
     * totalResults is left at its default here, so callers should use issueList size instead.
     */
    @Override
    public SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, FilterArg filterArg) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterArg == null) throw new InvalidParameterException("filterArg");

        SearchRequestResult searchRequestResult = new SearchRequestResult();
        FilterRequest filterRequest = getRequest(applicationUser, filterArg);

        // An unknown filter id or an argument with neither id nor JQL yields an empty issue list,
        // not an exception.
        if (filterRequest != null && filterRequest.query != null) {
            SearchResults searchResults = CompatibilityAdapterImpl.getInstance().transformSearchResults(_searchProvider,
                    filterRequest.query,
                    applicationUser,
                    PagerFilter.getUnlimitedFilter());

            searchRequestResult.issueList.addAll(CompatibilityAdapterImpl.getInstance().getResults(searchResults));
        }

        // For a JQL-only argument FilterRequest carries no SearchRequest, so the result's
        // searchRequest keeps its default.
        if (filterRequest != null && filterRequest.searchRequest != null) {
            searchRequestResult.searchRequest = filterRequest.searchRequest;
        }

        return searchRequestResult;
    }

    /**
     * Same resolution as the unlimited variant, but only the pager's window is fetched.
     * totalResults comes from getTotal, which counts all matches: a pager starting at 50 with size
     * 50 over 120 matches returns 50 issues and totalResults 120.
     */
    @Override
    public SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, FilterArg filterArg, PagerFilter pager) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterArg == null) throw new InvalidParameterException("filterArg");

        SearchRequestResult searchRequestResult = new SearchRequestResult();

        FilterRequest filterRequest = getRequest(applicationUser, filterArg);

        if (filterRequest != null && filterRequest.query != null) {
            SearchResults searchResults = CompatibilityAdapterImpl.getInstance().transformSearchResults(_searchProvider,
                    filterRequest.query,
                    applicationUser,
                    pager);

            searchRequestResult.issueList.addAll(CompatibilityAdapterImpl.getInstance().getResults(searchResults));
            // Set only when a query actually ran, so an unresolvable filter keeps the default
            // count.
            searchRequestResult.totalResults = searchResults.getTotal();
        }

        if (filterRequest != null && filterRequest.searchRequest != null) {
            searchRequestResult.searchRequest = filterRequest.searchRequest;
        }

        return searchRequestResult;
    }

    /**
     * The ids are the key set of getIssuesPossible, so they are unique, but their order follows
     * HashMap iteration rather than the search order.
     */
    @Override
    public List<String> getIssueIdsForFilter(ApplicationUser applicationUser, FilterArg filterArg) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterArg == null) throw new InvalidParameterException("filterArg");

        HashMap<String, Boolean> possible = getIssuesPossible(applicationUser, filterArg);
        return possible != null
                ? new ArrayList<>(possible.keySet())
                : new ArrayList<>();
    }

    /**
     * Unlike the FilterArg overloads, an unknown id here still produces a result object, with an
     * empty list and a null searchRequest.
     */
    @Override
    public SearchRequestResult getIssuesForFilter(ApplicationUser applicationUser, Long filterId) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterId == null) throw new InvalidParameterException("filterId");

        SearchRequestResult searchRequestResult = new SearchRequestResult();
        SearchRequest searchRequest = _searchRequestManager.getSearchRequestById(applicationUser, filterId);
        if (searchRequest != null) {
            SearchResults searchResults = CompatibilityAdapterImpl.getInstance().transformSearchResults(_searchProvider,
                    searchRequest.getQuery(),
                    applicationUser,
                    PagerFilter.getUnlimitedFilter());
            searchRequestResult.issueList.addAll(CompatibilityAdapterImpl.getInstance().getResults(searchResults));
            searchRequestResult.totalResults = searchResults.getTotal();

        }

        // Assigned even when null, so callers can detect a missing or inaccessible filter from
        // searchRequest alone.
        searchRequestResult.searchRequest = searchRequest;
        return searchRequestResult;
    }


    /**
     * Collects matching issue ids page by page instead of in one unlimited search, which bounds
     * each search call to 1000 issues. The map is used as a set: every value is true.
     */
    @Override
    public HashMap<String, Boolean> getIssuesPossible(ApplicationUser applicationUser, FilterArg filterArg) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterArg == null) throw new InvalidParameterException("filterArg");

        HashMap<String, Boolean> issuesPossible = new HashMap<>();

        Query query = null;
        // getQuery returns null for an unknown filter id or an argument with neither id nor JQL,
        // which leaves the map empty.
        query = getQuery(applicationUser, filterArg, query);

        if (query != null) {
            // With 2500 matches the offsets are 0, 1000 and 2000. After the third page startOffset
            // becomes 3000, which is not below 2500, so the loop ends.
            int maxResults = 1000;
            int startOffset = 0;
            SearchResults searchResults;

            do {
                PagerFilter<Issue> pagerFilter = PagerFilter.newPageAlignedFilter(startOffset, maxResults);

                searchResults = _searchService.search(applicationUser, query, pagerFilter);
                List<Issue> issues = searchResults.getResults();

                // An empty page ends the loop even if getTotal still reports more, which stops an
                // endless loop when fewer results come back than the total promised.
                if (issues == null || issues.isEmpty()) break;
                // Keys are numeric issue ids as strings; putIfAbsent keeps an issue that shows up
                // on two pages from being counted twice.
                issues.forEach(issue -> issuesPossible.putIfAbsent(issue.getId().toString(), true));

                startOffset += maxResults;
            } while (startOffset < searchResults.getTotal());  // Stop if the end of the results is reached
        }

        return issuesPossible;
    }

    /**
     * The incoming query is returned unchanged when neither branch assigns, and callers pass null.
     * A set filter id takes precedence, so any JQL is ignored whenever an id is present, even if
     * that id cannot be found.
     */
    private Query getQuery(ApplicationUser applicationUser, FilterArg filterArg, Query query) throws JqlParseException {
        if (filterArg.filterId != FilterArg.INVALID_ID) {
            SearchRequest searchRequest = _searchRequestManager.getSearchRequestById(applicationUser, filterArg.filterId);
            if (searchRequest != null) {
                query = searchRequest.getQuery();
            }
        } else if (filterArg.jqlStatement != null) {
            query = _jqlQueryParser.parseQuery(filterArg.jqlStatement);

        }
        return query;
    }

    /**
     * True exactly when the lookup for this user finds the filter; no search is run.
     */
    @Override
    public boolean checkIfFilterExists(ApplicationUser applicationUser, Long filterId) {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (filterId == null) throw new InvalidParameterException("filterId");

        SearchRequest searchRequest = _searchRequestManager.getSearchRequestById(applicationUser, filterId);
        return searchRequest != null;
    }

    /**
     * Behaves like the saved-filter-id overload, and also gathers each distinct issue type in the
     * order it is first seen. A non-numeric jiraFilterId makes Long.parseLong throw
     * NumberFormatException. totalResults is not set.
     */
    @Override
    public SearchRequestResult getIssuesAndTypesForFilters(ApplicationUser applicationUser, String jiraFilterId) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (jiraFilterId == null) throw new InvalidParameterException("jiraFilterId");


        SearchRequestResult searchRequestResult = new SearchRequestResult();
        SearchRequest searchRequest = _searchRequestManager.getSearchRequestById(applicationUser, Long.parseLong(jiraFilterId));

        if (searchRequest != null) {
            SearchResults searchResults = CompatibilityAdapterImpl.getInstance().transformSearchResults(_searchProvider,
                    searchRequest.getQuery(),
                    applicationUser,
                    PagerFilter.getUnlimitedFilter());

            List<Issue> filterIssues = CompatibilityAdapterImpl.getInstance().getResults(searchResults);
            for (Issue issue : filterIssues ) {
                // Distinct types are detected with List.contains, so the check relies on the issue
                // type's equals and scans the list once per issue.
                if (!searchRequestResult.issueTypes.contains(issue.getIssueTypeObject()))
                    searchRequestResult.issueTypes.add(issue.getIssueTypeObject());

                searchRequestResult.issueList.add(issue);
            }
        }

        searchRequestResult.searchRequest = searchRequest;
        return searchRequestResult;
    }


    /**
     * Request parameters take priority; the JSON object is consulted only when the request carries
     * neither parameter, and in that case obj must be non-null.
     */
    @Override
    public FilterArg getFilterArgBy(HttpServletRequest req, JSONObject obj) throws Exception {

        FilterArg arg = getFilterArgBy(req);

        if (arg == null) {
            arg = getFilterArgBy(obj);
        }

        return arg;
    }

    /**
     * The filter-id parameter is checked before the JQL one, so a request with both yields an id
     * argument; a non-numeric id throws NumberFormatException from Long.valueOf.
     */
    @Override
    public FilterArg getFilterArgBy(HttpServletRequest req) throws Exception {
        if (req.getParameter(PARAM_FILTER_ID) != null)
            return new FilterArg(Long.valueOf(req.getParameter(PARAM_FILTER_ID)));

        if (req.getParameter(PARAM_JQL_STATEMENT) != null)
            return new FilterArg(req.getParameter(PARAM_JQL_STATEMENT));

        return null;
    }

    @Override
    public FilterArg getFilterArgBy(JSONObject obj) throws Exception {

        // Same precedence as the request variant; getLong throws a JSONException when the value
        // cannot be read as a number.
        if (obj.has(PARAM_FILTER_ID)) return new FilterArg(obj.getLong(PARAM_FILTER_ID));

        if (obj.has(PARAM_JQL_STATEMENT)) return new FilterArg(obj.getString(PARAM_JQL_STATEMENT));

        return null;
    }

    /**
     * Builds the JQL "project = <id>" and loads every issue of the project in one unlimited
     * search.
     */
    @Override
    public List<Issue> getAllIssuesForProject(Project prj, ApplicationUser applicationUser) throws Exception {
        _loggerHelper.start("getAllIssuesForProject");
        _loggerHelper.param(prj, applicationUser);

        if (prj == null) throw new InvalidParameterException("prj");
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");

        // The id is passed as a String because MessageFormat would format a Long with grouping
        // separators, e.g. 10001 as "10,001", which would not parse as JQL.
        String term = MessageFormat.format("project = {0}", Long.toString(prj.getId()));
        _loggerHelper.debug("Term: " + term);
        Query query = _jqlQueryParser.parseQuery(term);
        _loggerHelper.debug("Query: " + query.getQueryString());

        SearchResults searchResults = CompatibilityAdapterImpl.getInstance().transformSearchResults(_searchProvider, query, applicationUser
                , PagerFilter.getUnlimitedFilter());

        _loggerHelper.debug("Search Results Issue Size: " + searchResults.getTotal());

        _loggerHelper.end("getAllIssuesForProject");
        return CompatibilityAdapterImpl.getInstance().getResults(searchResults);
    }

    /**
     * With no filter set, every issue counts as inside, so the result is true. With a filter that
     * cannot be resolved, or a key that fails the format check, the result is false.
     */
    @Override
    public boolean isIssueInFilter(ApplicationUser applicationUser, FilterArg filterArg, Issue issue) throws Exception {
        if (applicationUser == null) throw new InvalidParameterException("applicationUser");
        if (issue == null) throw new InvalidParameterException("issue");

        if (FilterArg.isFilterSet(filterArg)) {
            Query query = getQuery(applicationUser, filterArg, null);

            if (query == null) {
                return false;
            }

            // The key must match an uppercase project-key pattern before it goes into a clause:
            // "TEST-42" passes, while "test-42" or "A-1" (one-character prefix) are logged and
            // answered with false.
            String issueKey = issue.getKey();

            // Validate the issue key format
            if (issueKey == null || !issueKey.matches("[A-Z][A-Z0-9_]+-\\d+")) {
                _loggerHelper.warn("Invalid issue key format: " + issueKey);
                return false;
            }

            // The filter's where clause is ANDed with key = issueKey; a filter with no where
            // clause matches everything, so the key clause stands alone. Ordering is dropped as
            // irrelevant, and a non-empty result means the issue lies within the filter.
            Clause keyClause = new TerminalClauseImpl("key", Operator.EQUALS, issueKey);
            Query combinedQuery = new QueryImpl(null == query.getWhereClause() ? keyClause : new AndClause(query.getWhereClause(), keyClause), null, null);

            SearchResults results = _searchService.search(applicationUser, combinedQuery, PagerFilter.getUnlimitedFilter());
            return !results.getResults().isEmpty();
        } else {
            return true;
        }
    }

    /**
     * Mirrors getQuery, but keeps the SearchRequest so the list methods can return the saved
     * filter. It gives null in the same cases, and malformed JQL throws.
     */
    private FilterRequest getRequest(ApplicationUser applicationUser, FilterArg filterArg) throws Exception {
        FilterRequest filterRequest = null;

        if (filterArg.filterId != FilterArg.INVALID_ID) {
            SearchRequest searchRequest = _searchRequestManager.getSearchRequestById(applicationUser, filterArg.filterId);
            if (searchRequest != null) {
                filterRequest = new FilterRequest(searchRequest);
            }
        } else if (filterArg.jqlStatement != null) {
            filterRequest = new FilterRequest(_jqlQueryParser.parseQuery(filterArg.jqlStatement));

        }
        return filterRequest;
    }

    /**
     * Pairs the query to run with the saved filter it came from; for raw JQL searchRequest stays
     * null, which the callers use to decide whether to fill it.
     */
    private class FilterRequest {
        SearchRequest searchRequest;
        Query query;

        /**
         * The query is read from the saved filter once, at construction; a null searchRequest
         * would throw here, so getRequest only calls this after a null check.
         */
        public FilterRequest(SearchRequest searchRequest) {
            this.searchRequest = searchRequest;
            this.query = searchRequest.getQuery();
        }

        public FilterRequest(Query query) {
            this.searchRequest = null;
            this.query = query;
        }

    }

    /**
     * The same key names are read from both servlet parameters and JSON bodies by the
     * getFilterArgBy overloads.
     */
    private final String PARAM_FILTER_ID = "jiraFilterId";
    private final String PARAM_JQL_STATEMENT = "jqlStatement";
}
