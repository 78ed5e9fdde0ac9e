// Stand-in for the host's issue tab panel module descriptor, written from this project's calls.
package standin.platform;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An issue-tabpanel module of the loaded plug-in with its panel (an AbstractIssueTabPanel or
 * AbstractIssueTabPanel3 that the start created from the module's class). Creating it hands the
 * panel this module (init). It renders the module's resources (e.g. "view") with the host's
 * template renderer, and gives the issue view the HTML of the panel's entries.
 */
public final class IssueTabPanelModule implements IssueTabPanelModuleDescriptor
{
    private final LoadedModule module;

    private final TemplateRenderer templateRenderer;

    private final Object panel;

    /**
     * @throws IllegalArgumentException when the panel is of neither panel base class
     */
    public IssueTabPanelModule(LoadedModule module, TemplateRenderer templateRenderer, Object panel)
    {
        this.module = module;
        this.templateRenderer = templateRenderer;
        this.panel = panel;
        if (panel instanceof AbstractIssueTabPanel)
        {
            ((AbstractIssueTabPanel) panel).init(this);
        }
        else if (panel instanceof AbstractIssueTabPanel3)
        {
            ((AbstractIssueTabPanel3) panel).init(this);
        }
        else
        {
            throw new IllegalArgumentException("Module " + module.getKey() + " has no issue tab panel: " + panel);
        }
    }

    public LoadedModule getModule()
    {
        return module;
    }

    @Override
    public String getHtml(String resourceName, Map<String, Object> parameters)
    {
        String location = module.getResourceLocation(resourceName);
        if (location == null)
        {
            throw new IllegalArgumentException("Module " + module.getKey() + " has no resource " + resourceName);
        }
        StringWriter html = new StringWriter();
        try
        {
            templateRenderer.render(location, new HashMap<>(parameters), html);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return html.toString();
    }

    /**
     * The HTML of each of the panel's entries for the issue and user, or an empty list when the
     * panel does not show for them.
     */
    public List<String> renderActions(Issue issue, ApplicationUser user)
    {
        List<IssueAction> actions;
        if (panel instanceof AbstractIssueTabPanel)
        {
            AbstractIssueTabPanel tabPanel = (AbstractIssueTabPanel) panel;
            actions = tabPanel.showPanel(issue, user) ? tabPanel.getActions(issue, user) : List.of();
        }
        else
        {
            AbstractIssueTabPanel3 tabPanel = (AbstractIssueTabPanel3) panel;
            actions = tabPanel.showPanel(new ShowPanelRequest(issue)) ? tabPanel.getActions(new GetActionsRequest(issue)) : List.of();
        }
        List<String> html = new ArrayList<>();
        for (IssueAction action : actions)
        {
            html.add(action.getHtml());
        }
        return html;
    }
}
