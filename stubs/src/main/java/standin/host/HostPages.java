// Stand-in for the host's own pages that call into the plug-in (search, issue view, issue delete, menu), written from this project's calls.
package standin.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.web.api.WebItem;

/**
 * The host's pages under /jira that reach the plug-in: the issue search by JQL (JSON), the issue
 * view with the plug-in's issue tab panels, the issue delete (which publishes the issue-deleted
 * event) and the start page with the plug-in's menu. The signed-in user is the one that the
 * sign-in set for the request.
 */
@Path("/")
public class HostPages
{
    /** The permission id that the start page asks the project history with (browse). */
    private static final int BROWSE_PERMISSION = 10;

    private final PluginContainer container;

    public HostPages(PluginContainer container)
    {
        this.container = container;
    }

    @GET
    @Path("rest/api/2/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("jql") String jql) throws SearchException
    {
        ApplicationUser user = signedInUser();
        SearchService searchService = container.getComponent(SearchService.class);
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql == null ? "" : jql);
        if (!parseResult.isValid())
        {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("errorMessages", new ArrayList<>(parseResult.getErrors().getErrorMessages()))).build();
        }
        // Every match comes back in one response, with only the id, key and summary of each issue
        // and a total. The host's search pages instead, by startAt and maxResults (50 when not
        // given), and also returns startAt, maxResults and further fields.
        List<Issue> issues = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter()).getResults();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Issue issue : issues)
        {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", String.valueOf(issue.getId()));
            entry.put("key", issue.getKey());
            entry.put("fields", Map.of("summary", issue.getSummary()));
            found.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", found.size());
        result.put("issues", found);
        return Response.ok(result).build();
    }

    @DELETE
    @Path("rest/api/2/issue/{issueKey}")
    public Response deleteIssue(@PathParam("issueKey") String issueKey)
    {
        ApplicationUser user = signedInUser();
        if (user == null)
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Only the browse permission is checked here. The host's delete also needs the delete
        // permission, and it refuses an issue that has subtasks unless deleteSubtasks=true is
        // given.
        Issue issue = visibleIssue(issueKey, user);
        if (issue == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        container.getComponent(IssueManager.class).deleteIssue(user, issue, false);
        return Response.noContent().build();
    }

    @GET
    @Path("browse/{issueKey}")
    @Produces(MediaType.TEXT_HTML)
    public Response browse(@PathParam("issueKey") String issueKey)
    {
        ApplicationUser user = signedInUser();
        Issue issue = visibleIssue(issueKey, user);
        if (issue == null)
        {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_HTML)
                    .entity(page(issueKey, "<p>No issue " + escape(issueKey) + " that you may see.</p>")).build();
        }
        if (user != null)
        {
            container.getComponent(UserProjectHistoryManager.class).addProjectToHistory(user, issue.getProjectObject());
        }
        I18nHelper i18nHelper = container.getComponent(I18nHelper.class);
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(issue.getKey())).append(": ").append(escape(issue.getSummary())).append("</h1>\n");
        body.append("<p>").append(escape(issue.getDescription())).append("</p>\n");
        for (PluginContainer.TabPanel tabPanel : container.getIssueTabPanels())
        {
            List<String> entries = tabPanel.getModule().renderActions(issue, user);
            if (!entries.isEmpty())
            {
                body.append("<section id=\"").append(escape(tabPanel.getModule().getModule().getKey())).append("\">\n<h2>")
                        .append(escape(tabPanel.getLabel(i18nHelper))).append("</h2>\n");
                entries.forEach(entry -> body.append(entry).append('\n'));
                body.append("</section>\n");
            }
        }
        return Response.ok(page(issue.getKey(), body.toString())).build();
    }

    @GET
    @Produces(MediaType.TEXT_HTML)
    public String menu(@Context HttpServletRequest request)
    {
        ApplicationUser user = signedInUser();
        Project currentProject = user == null ? null
                : container.getComponent(UserProjectHistoryManager.class).getCurrentProject(BROWSE_PERMISSION, user);
        I18nHelper i18nHelper = container.getComponent(I18nHelper.class);
        StringBuilder body = new StringBuilder("<h1>" + escape(container.getPlugin().getName()) + "</h1>\n<nav>\n");
        for (Map.Entry<String, List<WebItem>> section : container.getMenu().itemsFor(user, request, currentProject, i18nHelper).entrySet())
        {
            body.append("<section data-section=\"").append(escape(section.getKey())).append("\">\n<h2>")
                    .append(escape(container.getMenu().sectionLabel(section.getKey(), user, i18nHelper))).append("</h2>\n<ul>\n");
            for (WebItem item : section.getValue())
            {
                String url = item.getUrl().startsWith("/") ? request.getContextPath() + item.getUrl() : item.getUrl();
                body.append("<li><a id=\"").append(escape(item.getId())).append("\" href=\"").append(escape(url)).append("\">")
                        .append(escape(item.getLabel())).append("</a></li>\n");
            }
            body.append("</ul>\n</section>\n");
        }
        return page(container.getPlugin().getName(), body.append("</nav>\n").toString());
    }

    private ApplicationUser signedInUser()
    {
        return container.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
    }

    /** The issue of the key when the user may browse it, else null. */
    private Issue visibleIssue(String issueKey, ApplicationUser user)
    {
        Issue issue = container.getComponent(IssueManager.class).getIssueByKeyIgnoreCase(issueKey);
        return issue != null && container.getComponent(PermissionManager.class).hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)
                ? issue : null;
    }

    private static String page(String title, String body)
    {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body>\n" + body
                + "</body></html>\n";
    }

    private static String escape(String text)
    {
        if (text == null)
        {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
