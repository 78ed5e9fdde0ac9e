// Stand-in for the host's saved filter service, written from this project's calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService
{
    /** The saved filter that the context's user may see, or null with an error in the context. */
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);
}
