// Stand-in for the host's stored attachment, written from this project's calls.
package standin.core;

import java.sql.Timestamp;
import java.util.Objects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;

public class StoredAttachment implements Attachment
{
    private Long id;

    private String filename;

    private String mimetype;

    private Long filesize;

    private Timestamp created;

    /** The author's user key. */
    private String author;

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
    public String getFilename()
    {
        return filename;
    }

    @Override
    public String getMimetype()
    {
        return mimetype;
    }

    @Override
    public Long getFilesize()
    {
        return filesize;
    }

    @Override
    public Timestamp getCreated()
    {
        return created;
    }

    @Override
    public String getAuthorKey()
    {
        return author;
    }

    @Override
    public ApplicationUser getAuthorObject()
    {
        return author == null ? null : store.getUserByKey(author);
    }

    public Long getIssueId()
    {
        return issueId;
    }

    @Override
    public Issue getIssueObject()
    {
        return store.getIssue(issueId);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredAttachment && Objects.equals(id, ((StoredAttachment) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}
