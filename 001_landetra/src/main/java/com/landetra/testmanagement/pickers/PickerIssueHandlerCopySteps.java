/*
 * Searches issues for a copy-steps picker, limited to the projects getAvailableProjects returns
 * for the current user and leaving out one given issue key. The term becomes a filter query that
 * is run with the structured query through the compatibility adapter, one page at a time, sorted
 * by project and then issue key. The adapter's results are returned as they come, with no
 * per-issue permission check afterwards.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.CompatibilityAdapterImpl;
import com.landetra.testmanagement.util.IssuePickerFilterQueryCreator;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

public class PickerIssueHandlerCopySteps extends PickerIssueHandler {

    /**
     * Key of the issue to leave out of the results, fixed at construction.
     */
    private String issueKeyToExclude;

    public PickerIssueHandlerCopySteps(UrlHelper urlHelper, PermissionAccessService permissionAccess, ProjectManager projectManager, String issueKeyToExclude) {
        super(urlHelper, permissionAccess, projectManager);
        this.issueKeyToExclude = issueKeyToExclude;
    }
    
    @Override
    protected SearchResults handleIssuesSearch(ServletHelper.CheckResult check, String term, Integer page) throws SearchException {
        // A null term yields a null result, so no search runs without a term.
        if(term == null){
            return null;
        }
        
        // The ids of the projects available to the user feed the project IN clause below, which
        // confines the search to those projects.
        List<Project> projects = getAvailableProjects(check.appUser);
        List<Long> projectIds = new ArrayList<>();
        for (Project prj : projects) {
            projectIds.add(prj.getId());
        }
        
        // Both clauses must hold: the key differs from the excluded one and the project is among
        // the available ones.
        final QueryImpl query = new QueryImpl(new AndClause(new Clause[] {
                new TerminalClauseImpl("key", Operator.NOT_EQUALS, issueKeyToExclude),
                new TerminalClauseImpl("project", Operator.IN, new MultiValueOperand(projectIds)) }), 
                new OrderByImpl(new SearchSort[] { new SearchSort("project", SortOrder.ASC) , new SearchSort("issueKey",SortOrder.ASC) }),"");
        final PagerFilter<?> pagerFilter;
        // Same paging rule as the link picker: page 2 starts at MAX_RESULTS, and a missing or
        // non-positive page fetches every hit.
        if ((page != null) && (page >= 1)) pagerFilter = new PagerFilter((page - 1) * MAX_RESULTS, MAX_RESULTS);
        else pagerFilter = PagerFilter.getUnlimitedFilter();
        Query filterQuery = IssuePickerFilterQueryCreator.createFilterQuery(term);
        final SearchProvider searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
        // The adapter's result is returned unchanged, including its total.
        return CompatibilityAdapterImpl.getInstance().transformSearchResults(searchProvider,query,check.appUser,pagerFilter, filterQuery);
    }
}
