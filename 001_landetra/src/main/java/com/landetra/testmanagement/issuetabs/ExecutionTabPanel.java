/*
 * Decides whether the executions tab appears on an issue and supplies its content. `showPanel`
 * allows the tab only when the issue is placed as a definition item in a project tree, has a
 * project, and the permission service returns that project for its key. Any exception during that
 * check hides the tab. `getActions` always returns a single `ExecutionAction`, which loads the
 * data when rendered. The deprecated overloads convert the old `User` type and delegate.
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class ExecutionTabPanel extends AbstractIssueTabPanel {
    private final ResultService resultService;
    private final ProjectTreeService projectTreeService;
    private final UrlHelper urlHelper;
    private final PermissionAccessService permissionAccessService;
    private final ProjectManager projectManager;

    public ExecutionTabPanel(ResultService resultService, ProjectTreeService projectTreeService,
                             UrlHelper urlHelper, PermissionAccessService permissionAccessService,
                             ProjectManager projectManager) {

        this.resultService = resultService;
        this.projectTreeService = projectTreeService;
        this.urlHelper = urlHelper;
        this.permissionAccessService = permissionAccessService;
        this.projectManager = projectManager;
    }

    @Deprecated
    public List<IssueAction> getActions(final Issue issue, final User remoteUser) {
        return getActions(issue, ApplicationUsers.from(remoteUser));
    }

    @Override
    public List<IssueAction> getActions(final Issue issue, final ApplicationUser remoteUser) {
        ArrayList<IssueAction> ret = new ArrayList<>();
        // `descriptor` is the module descriptor held by `AbstractIssueTabPanel`. The action needs
        // it to find its template.
        ret.add(new ExecutionAction(descriptor, issue, resultService, urlHelper,
                permissionAccessService, projectManager));
        return ret;
    }

    @Deprecated
    public boolean showPanel(final Issue issue, final User remoteUser) {
        return showPanel(issue, ApplicationUsers.from(remoteUser));
    }

    @Override
    public boolean showPanel(final Issue issue, final ApplicationUser remoteUser) {
        try {
            List<ProjectTreeItem> items = projectTreeService.getItemsByItemId(issue.getId(), ProjectTreeService.TYPE.DEFINITION);
            // The checks are short-circuited in order, so the project key is only read once
            // `getProjectObject` is known to be non-null.
            return !items.isEmpty() && null != issue.getProjectObject() && null != permissionAccessService.getProjectByKey(issue.getProjectObject().getKey());
        } catch (Exception e) {
            // Failing closed: if the tree lookup or permission check throws, the tab is simply not
            // shown.
            return false;
        }
    }

}
