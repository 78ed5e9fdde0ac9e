// Stand-in for the host's priority manager, written from this project's calls.
package standin.core;

import java.util.List;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;

public class HostPriorityManager implements PriorityManager
{
    private final HostStore store;

    public HostPriorityManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public List<Priority> getPriorities()
    {
        return store.getPriorities();
    }
}
