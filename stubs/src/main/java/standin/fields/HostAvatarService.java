// Stand-in for the host's avatar service, written from this project's calls.
package standin.fields;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

/**
 * The avatar URLs of users (by user key) and projects (by project id) under the host's base URL.
 * Every user sees the same avatars.
 */
public class HostAvatarService implements AvatarService
{
    private final JiraBaseUrls jiraBaseUrls;

    public HostAvatarService(JiraBaseUrls jiraBaseUrls)
    {
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size)
    {
        return URI.create(HostUrls.userAvatarPath(jiraBaseUrls, avatarUser == null ? null : avatarUser.getKey(), size));
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size)
    {
        return URI.create(HostUrls.absolute(jiraBaseUrls, getAvatarURL(remoteUser, avatarUser, size).toString()));
    }

    @Override
    public URI getProjectAvatarURL(Project project, Avatar.Size size)
    {
        return URI.create(HostUrls.projectAvatarPath(jiraBaseUrls, project == null ? null : project.getId(), size));
    }

    @Override
    public URI getProjectAvatarAbsoluteURL(Project project, Avatar.Size size)
    {
        return URI.create(HostUrls.absolute(jiraBaseUrls, getProjectAvatarURL(project, size).toString()));
    }

    @Override
    public URI getProjectDefaultAvatarURL(Avatar.Size size)
    {
        return getProjectAvatarURL(null, size);
    }
}
