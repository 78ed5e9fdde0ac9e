/*
 * Supplies an issue tab that is shown only for issues placed in the definition project tree of a
 * project the permission service returns. showPanel decides visibility by first looking the issue
 * up in the tree and then looking up the project by key. getActions then builds one
 * IssuePathsAction per request and hands it the tree, issue, project, tree-operation and URL
 * services held here. The older User overloads convert to ApplicationUser and delegate, so each
 * check lives in one place.
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class IssuePathsTabPanel extends AbstractIssueTabPanel {


    private final ProjectTreeService projectTreeService;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ProjectTreeOperationService projectTreeOperationService;
    private final UrlHelper urlHelper;
    private final PermissionAccessService permissionAccessService;

    public IssuePathsTabPanel(ProjectTreeService projectTreeService, IssueManager issueManager, ProjectManager projectManager, ProjectTreeOperationService projectTreeOperationService, UrlHelper urlHelper, PermissionAccessService permissionAccessService) {
        this.projectTreeService = projectTreeService;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.projectTreeOperationService = projectTreeOperationService;
        this.urlHelper = urlHelper;
        this.permissionAccessService = permissionAccessService;
    }


    @Override
    public List<IssueAction> getActions(Issue issue, User user) {
        // Converts the legacy user and delegates, so both overloads build the same action list.
        return getActions(issue, ApplicationUsers.from(user));
    }

    @Override
    public List<IssueAction> getActions(Issue issue, ApplicationUser user) {
        ArrayList<IssueAction> issueActionArrayList = new ArrayList<IssueAction>();
        // The list always has exactly one entry, and that action does the rendering.
        issueActionArrayList.add(new IssuePathsAction(this.descriptor, issue, user, this.projectTreeService,this.issueManager,this.projectManager, this.projectTreeOperationService,this.urlHelper));
        return issueActionArrayList;
    }

    @Override
    public boolean showPanel(Issue issue, User user) {
        return showPanel(issue, ApplicationUsers.from(user));
    }

    @Override
    public boolean showPanel(Issue issue, ApplicationUser applicationUser ) {
        List<ProjectTreeItem> data;
        try {
            // Any exception from the tree lookup hides the panel instead of propagating.
            data = projectTreeService.getItemsByItemId(issue.getId(), ProjectTreeService.TYPE.DEFINITION);
        } catch (Exception e) {
            return false;
        }


        // Both conditions must hold: the issue is an item in at least one definition-tree entry,
        // and a project comes back for its project key. The tree is queried first.
        return !data.isEmpty() &&  null != permissionAccessService.getProjectByKey(issue.getProjectObject().getKey());



    }
}
