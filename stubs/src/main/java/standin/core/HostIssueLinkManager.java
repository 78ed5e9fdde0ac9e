// Stand-in for the host's issue link manager, written from this project's calls.
package standin.core;

import java.util.List;

import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

public class HostIssueLinkManager implements IssueLinkManager
{
    private final HostStore store;

    public HostIssueLinkManager(HostStore store)
    {
        this.store = store;
    }

    /**
     * The remote user is ignored here; the host's manager uses it to record the new link in the
     * change history of both issues.
     */
    @Override
    public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser)
    {
        store.createLink(sourceIssueId, destinationIssueId, issueLinkTypeId, sequence);
    }

    @Override
    public void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser)
    {
        store.deleteLink(issueLink.getId());
    }

    @Override
    public IssueLink getIssueLink(Long issueLinkId)
    {
        return store.getLink(issueLinkId);
    }

    @Override
    public List<IssueLink> getInwardLinks(Long issueId)
    {
        return store.getInwardLinks(issueId);
    }

    @Override
    public List<IssueLink> getOutwardLinks(Long issueId)
    {
        return store.getOutwardLinks(issueId);
    }
}
