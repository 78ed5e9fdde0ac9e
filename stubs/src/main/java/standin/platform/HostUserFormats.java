// Stand-in for the host's user formats, written from this project's calls.
package standin.platform;

import com.atlassian.jira.plugin.userformat.UserFormats;
import com.atlassian.jira.plugin.userformat.UserFormatter;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.sal.api.ApplicationProperties;

/**
 * The "profileLink" format: the user's display name as an HTML link to the user's profile page
 * under the base URL (BASE/secure/ViewProfile.jspa?name=NAME), with the element id ID_NAME. A key
 * of no user gives the key itself, escaped, without a link; no key gives "".
 */
public class HostUserFormats implements UserFormats
{
    /** The format type of the profile link. */
    public static final String PROFILE_LINK = "profileLink";

    private final UserManager userManager;

    private final ApplicationProperties applicationProperties;

    public HostUserFormats(UserManager userManager, ApplicationProperties applicationProperties)
    {
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public UserFormatter formatter(String type)
    {
        return PROFILE_LINK.equals(type) ? this::profileLink : null;
    }

    private String profileLink(String userKey, String id)
    {
        if (userKey == null)
        {
            return "";
        }
        ApplicationUser user = userManager.getUserByKey(userKey);
        if (user == null)
        {
            return escape(userKey);
        }
        String href = applicationProperties.getBaseUrl() + "/secure/ViewProfile.jspa?name=" + JiraUrlCodec.encode(user.getName());
        return "<a id=\"" + escape(id + "_" + user.getName()) + "\" href=\"" + escape(href) + "\">"
                + escape(user.getDisplayName()) + "</a>";
    }

    private static String escape(String text)
    {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char character : text.toCharArray())
        {
            switch (character)
            {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(character);
            }
        }
        return escaped.toString();
    }
}
