// Stand-in for the host's stored issue type, written from this project's calls.
package standin.core;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;

public class StoredIssueType extends StoredIssueConstant implements IssueType
{
    private boolean subTask;

    private Long avatarId;

    public StoredIssueType()
    {
    }

    public StoredIssueType(String id, String name, String description, String iconUrl, boolean subTask)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.subTask = subTask;
    }

    @Override
    public boolean isSubTask()
    {
        return subTask;
    }

    public Long getAvatarId()
    {
        return avatarId;
    }

    /** The stored avatar id as an avatar; none without one. */
    @Override
    public Avatar getAvatar()
    {
        Long stored = avatarId;
        return stored == null ? null : () -> stored;
    }
}
