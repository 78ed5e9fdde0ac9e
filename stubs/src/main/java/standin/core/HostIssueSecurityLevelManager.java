// Stand-in for the host's issue security level manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.issue.security.IssueSecurityLevelManager;

public class HostIssueSecurityLevelManager implements IssueSecurityLevelManager
{
    private final HostStore store;

    public HostIssueSecurityLevelManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public String getIssueSecurityName(Long securityLevelId)
    {
        return store.getSecurityLevelName(securityLevelId);
    }
}
