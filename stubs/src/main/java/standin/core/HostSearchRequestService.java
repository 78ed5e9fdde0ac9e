// Stand-in for the host's saved filter service, written from this project's calls.
package standin.core;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.util.ErrorCollection;

/** The stored filters, as the search area's filter store hands them to the context's user. */
public class HostSearchRequestService implements SearchRequestService
{
    private final SearchRequestManager searchRequestManager;

    public HostSearchRequestService(SearchRequestManager searchRequestManager)
    {
        this.searchRequestManager = searchRequestManager;
    }

    @Override
    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId)
    {
        SearchRequest searchRequest = filterId == null ? null
            : searchRequestManager.getSearchRequestById(serviceContext.getLoggedInApplicationUser(), filterId);
        if (searchRequest == null)
        {
            serviceContext.getErrorCollection().addErrorMessage("The selected filter is not available to you, perhaps it has been deleted or had its permissions changed.");
            serviceContext.getErrorCollection().addReason(ErrorCollection.Reason.NOT_FOUND);
        }
        return searchRequest;
    }
}
