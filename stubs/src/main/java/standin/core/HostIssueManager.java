// Stand-in for the host's issue manager, written from this project's calls.
package standin.core;

import java.util.List;
import java.util.Map;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import standin.HostContainer;

public class HostIssueManager implements IssueManager
{
    private final HostStore store;

    public HostIssueManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public MutableIssue getIssueObject(Long id)
    {
        return store.getIssue(id);
    }

    @Override
    public MutableIssue getIssueObject(String key)
    {
        return store.getIssueByKey(key);
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key)
    {
        return store.getIssueByKey(key);
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key)
    {
        return store.getIssueByKey(key);
    }

    /**
     * Stores the new issue that the fields hold under "issue" (one of the issue factory's): the
     * next id, the key PROJECT-n, the reporter defaulting to the creating user.
     */
    @Override
    public Issue createIssueObject(ApplicationUser remoteUser, Map<String, Object> fields)
    {
        Object issue = fields == null ? null : fields.get("issue");
        if (!(issue instanceof MutableIssue))
        {
            throw new IllegalArgumentException("The fields hold no new issue under the key \"issue\"");
        }
        MutableIssue newIssue = (MutableIssue) issue;
        if (newIssue.getReporterId() == null && remoteUser != null)
        {
            newIssue.setReporter(remoteUser);
        }
        return store.createIssue(newIssue);
    }

    /**
     * Removes the issue with its sub-tasks and their links, then publishes an issue-deleted event
     * for each removed issue through the host's event publisher.
     */
    @Override
    public void deleteIssue(ApplicationUser user, Issue issue, boolean sendMail)
    {
        List<MutableIssue> removed = store.deleteIssue(issue.getId());
        EventPublisher eventPublisher = HostContainer.get(EventPublisher.class);
        if (eventPublisher != null)
        {
            for (MutableIssue removedIssue : removed)
            {
                eventPublisher.publish(new IssueEvent(removedIssue, user, EventType.ISSUE_DELETED_ID));
            }
        }
    }
}
