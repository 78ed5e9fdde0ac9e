/*
 * Serves an issue picker. A term with a page runs a paged search narrowed by a Lucene filter
 * query; otherwise a comma list of keys is fetched with a key IN query. Both are ordered by
 * project, then issue key. Any issue whose key equals the term is moved to the front of the
 * returned page, and the list is written as JSON with results, maxResults and the total hit count.
 * Searches run, and issue lists are unwrapped, through CompatibilityAdapterImpl, and JSON, IO,
 * search and missing-input failures are all answered with a bad request.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.CompatibilityAdapterImpl;
import com.landetra.testmanagement.util.IssuePickerFilterQueryCreator;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerIssueHandler {
	
	/**
	 * Page size used both for the search offset and for the reported maxResults; key lookups are
	 * not paged by it.
	 */
	protected final int MAX_RESULTS = 50;
	protected final UrlHelper _urlHelper;
	private final PermissionAccessService _permissionAccess;
	private final ProjectManager _projectManager;
    private final LoggerHelper loggerHelper;

	public PickerIssueHandler(UrlHelper urlHelper, PermissionAccessService permissionAccess, ProjectManager projectManager) {
		_urlHelper = urlHelper;
		_permissionAccess = permissionAccess;
		_projectManager = projectManager;
        loggerHelper = new LoggerHelper(PickerIssueHandler.class);
	}

	public void handleIssues(
			final ServletHelper.CheckResult check,
			final HttpServletResponse resp,
			final String term,
			final String page,
			final String key)
	{
		loggerHelper.start("handleIssues");
		loggerHelper.param(check, resp, term, page, key);
		long startTime = System.currentTimeMillis();
		try {
			SearchResults results;
			// A search needs both a term and a page. A term without a page falls through to the
			// key branch, and with no key either, BadData is thrown.
			if(term != null && page != null)
			{
				int intPage = Integer.valueOf(page);
				results = handleIssuesSearch(check, term, intPage);
			}
			else if(key != null)
			{
				String[] keys = key.split(",");
				results = this.handleIssuesGet(check, keys);
			}
			else
			{
				throw new BadData();
			}

			// A null result list throws BadData, so a bad request is sent.
			if(CompatibilityAdapterImpl.getInstance().getResults(results) != null)
			{
				//try to match to an issue name
				SearchResults issueMatches = this.handleIssueGet(check.appUser, term);
				
				// combine results
				JSONObject json = new JSONObject();
				
				List<Issue> immutableList = CompatibilityAdapterImpl.getInstance().getResults(results);
				// Copied into a LinkedList so it can be reordered below. When the request came by
				// key, the term is null and handleIssueGet returns null, so no reordering takes
				// place.
				List<Issue> finalList = new LinkedList<>(immutableList);
				
				if (null != issueMatches)
				{
					List<Issue> listOfMatches = new ArrayList<>(CompatibilityAdapterImpl.getInstance().getResults(issueMatches));
					// Only matches the (possibly subclass-filtered) search returned on this page are
					// moved to the front, so its exclusions and permission checks still hold.
					listOfMatches.retainAll(finalList);
					// For example, a page [PRJ-10, PRJ-1, PRJ-12] with the term "PRJ-1" gives the
					// matches [PRJ-1]. Removing that issue and putting it first yields [PRJ-1,
					// PRJ-10, PRJ-12].
					finalList.removeAll(listOfMatches);	//remove duplicates
					
					//if there are exact key matches, put them first
					if ( !listOfMatches.isEmpty()) {
						//combine both lists in the final results
						finalList = Stream.concat(listOfMatches.stream(), finalList.stream()).collect(Collectors.toList());
					}
				}
				
				//now create the JSON
				json.put("results", createIssueJSON(finalList, _urlHelper));
				json.put("maxResults", MAX_RESULTS);
				// totalCount is the search's total hit count, not the size of this page, so the
				// client can work out how many pages exist.
				json.put("totalCount", results.getTotal());
				
				loggerHelper.endWithTime("handleIssues", startTime);
				
				ServletHelper.writeJsonBody(resp, json);
			}
			else
			{
				throw new BadData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (IOException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (BadData e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (SearchException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}

	/**
	 * Returns null for a null term. The term is applied through the Lucene query built by
	 * IssuePickerFilterQueryCreator rather than through a JQL clause, and the search is passed the
	 * request's user.
	 */
	protected SearchResults handleIssuesSearch(ServletHelper.CheckResult check, String term, Integer page) throws SearchException, IOException {
		loggerHelper.start("handleIssuesSearch");
		loggerHelper.param(check, term, page);
		long startTime = System.currentTimeMillis();
		if(term == null)
		{
			return null;
		}

		// no clause here; the term is applied through the filter query
		QueryImpl query = new QueryImpl(
				null,
				new OrderByImpl(new SearchSort("project", SortOrder.ASC), new SearchSort("issuekey", SortOrder.ASC)), "");
		
		// Page 3 gives offset (3-1)*50 = 100 with 50 results. A null page, or one below 1, selects
		// the unlimited filter, so every hit is returned.
		PagerFilter<?> pagerFilter;
		if (null != page && 1 <= page)
			pagerFilter = new PagerFilter((page - 1) * MAX_RESULTS, MAX_RESULTS);
		else
			pagerFilter = PagerFilter.getUnlimitedFilter();

        Query filterQuery = IssuePickerFilterQueryCreator.createFilterQuery(term);
        SearchProvider searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
        // The time logged here covers only the query setup, because the search itself runs in the
        // return statement.
        loggerHelper.endWithTime("handleIssuesSearch", startTime);
		return CompatibilityAdapterImpl.getInstance().transformSearchResults(searchProvider, query, check.appUser, pagerFilter, filterQuery);
	}

	/**
	 * Fetches every issue whose key is in the list, unpaged and sorted by project, then key. A
	 * null or empty array returns null without searching.
	 */
	protected SearchResults handleIssuesGet(ServletHelper.CheckResult check, String[] issueKeys) throws SearchException
	{
        loggerHelper.start("handleIssuesGet");
        loggerHelper.param(check, issueKeys);
        long startTime = System.currentTimeMillis();
        if(issueKeys == null || issueKeys.length == 0)
        {
            return null;
        }

        SearchProvider searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
        final QueryImpl query = new QueryImpl(
                new TerminalClauseImpl("key", Operator.IN, new MultiValueOperand(issueKeys)),
                new OrderByImpl(new SearchSort("project", SortOrder.ASC), new SearchSort("issuekey", SortOrder.ASC)), "");
        loggerHelper.endWithTime("handleIssuesGet", startTime);
        return CompatibilityAdapterImpl.getInstance().transformSearchResults(searchProvider, query, check.appUser, PagerFilter.getUnlimitedFilter());
    }
	
	/**
	 * Looks up the issue whose key equals the term; handleIssues uses it only to put an exact
	 * match first. A null or empty term returns null without searching.
	 */
	private SearchResults handleIssueGet(ApplicationUser appUser, String term) throws SearchException {
		loggerHelper.start("handleIssueGet");
		loggerHelper.param(appUser, term);
		long startTime = System.currentTimeMillis();
        if(term == null || term.equals(""))
        {
        	loggerHelper.endWithTime("handleIssueGet", startTime);
            return null;
        }

        SearchProvider searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
        QueryImpl query = new QueryImpl(new TerminalClauseImpl("key", Operator.EQUALS, term),
                new OrderByImpl(new SearchSort("project", SortOrder.ASC), new SearchSort("issuekey", SortOrder.ASC)), "");
        
        loggerHelper.endWithTime("handleIssueGet", startTime);
        return CompatibilityAdapterImpl.getInstance().transformSearchResults(searchProvider, query, appUser, PagerFilter.getUnlimitedFilter());
	}
	
    /**
     * Returns the projects from ProjectManager for which PermissionAccessService grants the user
     * PROJECT_READ, in the order ProjectManager gives them.
     */
    protected ArrayList<Project> getAvailableProjects( ApplicationUser appUser) 
    {
        ArrayList<Project> result = new ArrayList<Project>();
        for ( Project prj : _projectManager.getProjectObjects() ) 
        {
            if (_permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.PROJECT_READ ))
                result.add(prj);
        }
        return result;
    }
	
	/**
	 * Key and summary are HTML4-escaped, so "<b>" becomes "&lt;b&gt;". Id, type name and URLs are
	 * written as they are.
	 */
	public JSONArray createIssueJSON(List<Issue> issues, UrlHelper urlHelper) {
        loggerHelper.start("createIssueJSON");
        loggerHelper.param(issues, urlHelper);
        long startTime = System.currentTimeMillis();
		JSONArray issuesJSON = new JSONArray();
		
        try {
	    	// Each issue yields id, escaped key, escaped summary, url, type and icon. A
	    	// JSONException ends the loop and is printed, and the issues added so far are
	    	// returned.
	    	for(Issue issue : issues) 
	    	{
	        	JSONObject issueJSON = new JSONObject();

                issueJSON.put("id", issue.getId());
	        	issueJSON.put("key",  StringEscapeUtils.escapeHtml4(issue.getKey()) );
	        	issueJSON.put("summary",  StringEscapeUtils.escapeHtml4(issue.getSummary()) );
	        	issueJSON.put("url", urlHelper.createUrlFor(issue));
	        	issueJSON.put("type", issue.getIssueTypeObject().getName());
	        	issueJSON.put("icon", urlHelper.createIconUrlFor(issue));
	
	        	issuesJSON.put(issueJSON);
	    	}
    	} catch (JSONException e) {
	        e.printStackTrace();
	    }
        loggerHelper.endWithTime("createIssueJSON", startTime);
		return issuesJSON;
	}
	
	/**
	 * Raised when neither search nor key input is usable, or when the adapter gives no issue list;
	 * handleIssues catches it and sends a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 9L;
	}
}
