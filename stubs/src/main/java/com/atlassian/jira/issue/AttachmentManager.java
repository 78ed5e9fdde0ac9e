// Stand-in for the host's attachment manager, written from this project's calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

public interface AttachmentManager
{
    Attachment getAttachment(Long id);

    void deleteAttachment(Attachment attachment);
}
