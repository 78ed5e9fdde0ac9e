// Stand-in for the host's issue type manager, written from this project's calls.
package standin.core;

import java.util.Collection;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

public class HostIssueTypeManager implements IssueTypeManager
{
    private final HostStore store;

    public HostIssueTypeManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Collection<IssueType> getIssueTypes()
    {
        return store.getIssueTypes();
    }

    @Override
    public IssueType getIssueType(String id)
    {
        return store.getIssueType(id);
    }
}
