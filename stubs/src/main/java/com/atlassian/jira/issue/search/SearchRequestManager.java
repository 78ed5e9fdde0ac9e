// Stand-in for the host's saved filter store, written from this project's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Visitor;

public interface SearchRequestManager
{
    /**
     * The saved filter, or null when there is none with the id or the user may not see it.
     */
    SearchRequest getSearchRequestById(ApplicationUser user, Long id);

    /**
     * Visits every stored filter, whoever may see it.
     */
    void visitAll(Visitor<SearchRequestEntity> visitor);
}
