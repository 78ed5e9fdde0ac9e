// Stand-in for the host's manager of the fields' search handlers, written from this project's calls.
package standin.search;

import com.atlassian.jira.issue.search.managers.SearchHandlerManager;

public class HostSearchHandlerManager implements SearchHandlerManager
{
    public HostSearchHandlerManager()
    {
    }
}
