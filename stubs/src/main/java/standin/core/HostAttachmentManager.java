// Stand-in for the host's attachment manager, written from this project's calls.
package standin.core;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;

/**
 * Hands attachment lookups and deletions, by the attachment's ID, to the HostStore.
 */
public class HostAttachmentManager implements AttachmentManager
{
    private final HostStore store;

    public HostAttachmentManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Attachment getAttachment(Long id)
    {
        return store.getAttachment(id);
    }

    @Override
    public void deleteAttachment(Attachment attachment)
    {
        store.deleteAttachment(attachment.getId());
    }
}
