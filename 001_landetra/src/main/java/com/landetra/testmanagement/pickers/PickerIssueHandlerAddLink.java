/*
 * Searches issues for a link picker, leaving out one given issue key, and returns one page of the
 * issues the user may link. The term becomes a filter query that the compatibility adapter runs
 * together with a structured query sorted by project, then issue key. The fetched page is then
 * checked against the LINK_ISSUES permission, and both the list and the reported total shrink by
 * one for each dropped issue.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.CompatibilityAdapterImpl;
import com.landetra.testmanagement.util.IssuePickerFilterQueryCreator;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.search.Query;

public class PickerIssueHandlerAddLink extends PickerIssueHandler {

    /**
     * Key of the issue the search leaves out, set once by the constructor and used in a
     * key-not-equals clause.
     */
    private String issueKeyToExclude;

    public PickerIssueHandlerAddLink(UrlHelper urlHelper, PermissionAccessService permissionAccess, ProjectManager projectManager, String issueKeyToExclude) {
        super(urlHelper, permissionAccess, projectManager);
        this.issueKeyToExclude = issueKeyToExclude;
    }
    
    @Override
    protected SearchResults handleIssuesSearch(ServletHelper.CheckResult check, String term, Integer page) throws SearchException, IOException {
        // A null term yields a null result rather than an empty one, so a search only runs when a
        // term was given.
        if(term == null){
            return null;
        }
        
        final QueryImpl query = new QueryImpl(new TerminalClauseImpl("key", Operator.NOT_EQUALS, issueKeyToExclude), 
                new OrderByImpl(new SearchSort[] { new SearchSort("project", SortOrder.ASC) , new SearchSort("issueKey",SortOrder.ASC) }),"");
        final PagerFilter<?> pagerFilter;
        // Pages are 1-based: page 3 starts at 2 * MAX_RESULTS and takes MAX_RESULTS hits, while a
        // null, zero or negative page asks for every hit at once.
        if ((page != null) && (page >= 1)) pagerFilter = new PagerFilter((page - 1) * MAX_RESULTS, MAX_RESULTS);
        else pagerFilter = PagerFilter.getUnlimitedFilter();

        Query filterQuery = IssuePickerFilterQueryCreator.createFilterQuery(term);
        final SearchProvider searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
        SearchResults results = CompatibilityAdapterImpl.getInstance().transformSearchResults(searchProvider,query,check.appUser,pagerFilter, filterQuery);
        
        final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();

        // keep only issues the user may link, adjusting the total accordingly
        int filteredTotal = results.getTotal();
        // Worked example: a page of 50 hits out of a total of 120, with 3 hits lacking the
        // permission, returns 47 issues and a total of 117. Only issues on the fetched page are
        // checked.
        final ArrayList<Issue> filteredIssues = new ArrayList<Issue>();
        for (final Issue issue : CompatibilityAdapterImpl.getInstance().getResults(results)) {
            if (permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, check.appUser)) filteredIssues
                    .add(issue);
            else filteredTotal--;
        }
        // The pager's start and max are passed back so the caller gets the page bounds that were
        // searched.
        return new SearchResults(filteredIssues, filteredTotal, pagerFilter.getMax(), pagerFilter.getStart());
    }
}
