/*
 * Lists where an issue sits in project trees, for display in an issue tab. `givePathInfoForIssue`
 * finds the tree items that hold the issue as a definition and resolves each item's issue and
 * project. It asks `ProjectTreeOperationService` for the folder path visible to the given user.
 * Each result becomes an `IssuePathObject` with the project URL and key, that path and the issue
 * key. The list is exposed to the template as "issuePathsDetailList".
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.IssuePathObject;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IssuePathsAction extends AbstractIssueAction {
    private final Issue issue;
    private final ApplicationUser applicationUser;
    private final ProjectTreeService projectTreeService;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ProjectTreeOperationService projectTreeOperationService;
    private final UrlHelper urlHelper;
    private final LoggerHelper loggerHelper = new LoggerHelper(IssuePathsAction.class);


    public IssuePathsAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, Issue issue,
                            ApplicationUser applicationUser, ProjectTreeService projectTreeService,
                            IssueManager issueManager, ProjectManager projectManager,
                            ProjectTreeOperationService projectTreeOperationService, UrlHelper urlHelper) {
        super(issueTabPanelModuleDescriptor);
        this.issue = issue;
        this.applicationUser = applicationUser;
        this.projectTreeService = projectTreeService;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.projectTreeOperationService = projectTreeOperationService;
        this.urlHelper = urlHelper;
    }

    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    public void populateVelocityParams(Map velocityParams) {
        // Computed per render, so paths reflect the current tree.
        velocityParams.put("issuePathsDetailList", givePathInfoForIssue(this.issue));
    }

    private List<IssuePathObject> givePathInfoForIssue(Issue issue) {
        loggerHelper.start("givePathInfoForIssue");
        loggerHelper.param(issue);
        List<IssuePathObject> issuePathObjectArrayList = new ArrayList<>();
        List<ProjectTreeItem> projectTreeItems;
        try {
            // A failed lookup is logged and treated as no items. The tab then renders an empty
            // list instead of failing.
            projectTreeItems = projectTreeService.getItemsByItemId(issue.getId(), ProjectTreeService.TYPE.DEFINITION);
            loggerHelper.debug("T4J Path | Issue key: " + issue.getKey());
        } catch (Exception e) {
            projectTreeItems = new ArrayList<>();
            loggerHelper.debug("T4J Path | Issue key: NULL issue");
        }
        for (ProjectTreeItem projectTreeItem : projectTreeItems) {
            // The item field is parsed as a decimal issue id.
            Issue issueForItem = issueManager.getIssueObject(Long.valueOf(projectTreeItem.getItem()));
            // Items whose issue no longer exists are skipped silently.
            if (null != issueForItem) {
                loggerHelper.debug("T4J Path | Issue item: " + issueForItem.getKey());
                Project project = projectManager.getProjectObj(projectTreeItem.getProject());
                if (null == project) {
                    // Items pointing at a project that can't be found are skipped, so no path
                    // object is built without a project.
                    continue;
                }
                // The path is computed for the viewing user, so the folders returned can depend on
                // that user.
                List<ProjectTreeFolder> projectTreeFolderList = projectTreeOperationService.getPathByItem(
                        project, applicationUser, ProjectTreeService.TYPE.DEFINITION, issueForItem.getKey());
                // The last argument is the key of the issue whose tab is open, not the key of
                // `issueForItem`.
                issuePathObjectArrayList.add(new IssuePathObject(urlHelper.createUrlFor(project),
                        project.getKey(), projectTreeFolderList, issue.getKey()));
            }
        }
        loggerHelper.end("givePathInfoForIssue");
        return issuePathObjectArrayList;
    }
}
