// Stand-in for the host's URL layout (avatar and icon links), written from this project's calls.
package standin.fields;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.JiraUrlCodec;

import java.net.URI;
import java.util.Locale;

/**
 * Where the host serves avatars and icons, as paths under its context path and as absolute URLs
 * under its base URL.
 */
public final class HostUrls
{
    private HostUrls()
    {
    }

    /**
     * The host's context path, e.g. /jira, or "" when the base URL has no path.
     */
    public static String contextPath(JiraBaseUrls urls)
    {
        String path = URI.create(urls.baseUrl()).getPath();
        return path == null || path.equals("/") ? "" : path;
    }

    /**
     * A full URL as it is; a host path (with or without the context path in front) below the base URL.
     */
    public static String absolute(JiraBaseUrls urls, String pathOrUrl)
    {
        if (pathOrUrl == null || pathOrUrl.isEmpty() || pathOrUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
        {
            return pathOrUrl;
        }
        String contextPath = contextPath(urls);
        String path = pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl;
        if (!contextPath.isEmpty() && (path.equals(contextPath) || path.startsWith(contextPath + "/")))
        {
            path = path.substring(contextPath.length());
        }
        return urls.baseUrl() + path;
    }

    /**
     * The path of a user's avatar under the context path; without a user, the default one.
     */
    public static String userAvatarPath(JiraBaseUrls urls, String userKey, Avatar.Size size)
    {
        String path = contextPath(urls) + "/secure/useravatar?size=" + sizeName(size);
        return userKey == null ? path : path + "&ownerId=" + JiraUrlCodec.encode(userKey);
    }

    /**
     * The path of a project's avatar under the context path; without a project, the default one.
     */
    public static String projectAvatarPath(JiraBaseUrls urls, Long projectId, Avatar.Size size)
    {
        String path = contextPath(urls) + "/secure/projectavatar?size=" + sizeName(size);
        return projectId == null ? path : path + "&pid=" + projectId;
    }

    private static String sizeName(Avatar.Size size)
    {
        return size.name().toLowerCase(Locale.ROOT);
    }
}
