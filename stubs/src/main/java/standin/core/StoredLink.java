// Stand-in for the host's stored issue link, written from this project's calls.
package standin.core;

import java.util.Objects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;

public class StoredLink implements IssueLink
{
    private Long id;

    private Long sourceId;

    private Long destinationId;

    private Long linkTypeId;

    private Long sequence;

    private transient HostStore store;

    public StoredLink()
    {
    }

    public StoredLink(Long id, Long sourceId, Long destinationId, Long linkTypeId, Long sequence)
    {
        this.id = id;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.linkTypeId = linkTypeId;
        this.sequence = sequence;
    }

    void attach(HostStore hostStore)
    {
        this.store = hostStore;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public Long getSourceId()
    {
        return sourceId;
    }

    @Override
    public Long getDestinationId()
    {
        return destinationId;
    }

    @Override
    public Issue getSourceObject()
    {
        // Looks the issue up in the HostStore set by attach, so calling this before attach throws
        // NullPointerException; a link from Jira needs no such step.
        return store.getIssue(sourceId);
    }

    @Override
    public Issue getDestinationObject()
    {
        return store.getIssue(destinationId);
    }

    @Override
    public Long getLinkTypeId()
    {
        return linkTypeId;
    }

    @Override
    public IssueLinkType getIssueLinkType()
    {
        return store.getLinkType(linkTypeId);
    }

    @Override
    public Long getSequence()
    {
        return sequence;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredLink && Objects.equals(id, ((StoredLink) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
