// Stand-in for the host's status manager, written from this project's calls.
package standin.core;

import java.util.Collection;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

public class HostStatusManager implements StatusManager
{
    private final HostStore store;

    public HostStatusManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Collection<Status> getStatuses()
    {
        return store.getStatuses();
    }
}
