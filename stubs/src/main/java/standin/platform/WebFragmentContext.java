// Stand-in for the host's web fragment context, written from this project's calls.
package standin.platform;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The context that the host gives web fragment conditions, context providers and web item
 * providers: the current user under "user", the request under "request" and a JiraHelper with the
 * current project under "helper".
 */
public final class WebFragmentContext
{
    public static final String USER = "user";

    public static final String REQUEST = "request";

    public static final String HELPER = "helper";

    private WebFragmentContext()
    {
    }

    /**
     * @param user the signed-in user, or null
     * @param request the page's request, or null
     * @param currentProject the page's current project, or null
     */
    public static Map<String, Object> of(ApplicationUser user, HttpServletRequest request, Project currentProject)
    {
        Map<String, Object> context = new HashMap<>();
        context.put(USER, user);
        context.put(REQUEST, request);
        context.put(HELPER, new JiraHelper(currentProject));
        return context;
    }
}
