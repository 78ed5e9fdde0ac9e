// Stand-in for the host's avatar service, written from this project's calls.
package com.atlassian.jira.avatar;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

/**
 * The URLs of user and project avatars: the plain ones are paths under the host's context path,
 * the absolute ones start with the base URL.
 */
public interface AvatarService
{
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getProjectAvatarURL(Project project, Avatar.Size size);

    URI getProjectAvatarAbsoluteURL(Project project, Avatar.Size size);

    URI getProjectDefaultAvatarURL(Avatar.Size size);
}
