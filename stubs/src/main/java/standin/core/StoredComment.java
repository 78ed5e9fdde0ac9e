// Stand-in for the host's stored comment, written from this project's calls.
package standin.core;

import java.util.Date;
import java.util.Objects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;

public class StoredComment implements Comment
{
    private Long id;

    private String body;

    /** The author's user key. */
    private String author;

    private Date created;

    private transient Long issueId;

    private transient HostStore store;

    void attach(HostStore hostStore, Long ownerIssueId)
    {
        this.store = hostStore;
        this.issueId = ownerIssueId;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getBody()
    {
        return body;
    }

    @Override
    public String getAuthorKey()
    {
        return author;
    }

    @Override
    public Date getCreated()
    {
        return created;
    }

    @Override
    public Issue getIssue()
    {
        return store.getIssue(issueId);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredComment && Objects.equals(id, ((StoredComment) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
