/*
 * Provides the test-steps issue tab through the request-object panel API. showPanel shows the tab
 * only when the issue is an item in the definition project tree and the permission service returns
 * a project for the issue's project key. getActions then wraps the issue in one TestStepsAction
 * and passes on the step service, the URL helper and the wiki renderer. The tree service and the
 * permission service serve only the visibility check.
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.util.ArrayList;
import java.util.List;

public class TestStepsTabPanel extends AbstractIssueTabPanel3 {

    private final TestStepService _testStepService;
    private final UrlHelper _urlHelper;
    private final ProjectTreeService _projectTreeService;
    private final WikiRendererHelper _wikiRendererHelper;
    private final PermissionAccessService _permissionAccessService;

    public TestStepsTabPanel(TestStepService testStepService, UrlHelper urlHelper, ProjectTreeService projectTreeService, WikiRendererHelper wikiRendererHelper, PermissionAccessService permissionAccessService) {
        _testStepService = testStepService;
        _urlHelper = urlHelper;
        _projectTreeService = projectTreeService;
        _wikiRendererHelper = wikiRendererHelper;
        _permissionAccessService = permissionAccessService;
    }

    @Override
    public boolean showPanel(ShowPanelRequest showPanelRequest) {
        Issue issue = showPanelRequest.issue();
        ProjectTreeService.TYPE type = ProjectTreeService.TYPE.DEFINITION;
        // Unlike the paths panel, an exception here is not caught, so it reaches the caller of
        // showPanel.
        List<ProjectTreeItem> items = _projectTreeService.getItemsByItemId(issue.getId(), type);
        Project project = null;
        // An issue without a project object leaves project null, which hides the tab instead of
        // throwing.
        if (null != issue.getProjectObject()) {
            project = _permissionAccessService.getProjectByKey(issue.getProjectObject().getKey());
        }

        return !items.isEmpty() && null != project;
    }

    @Override
    public List<IssueAction> getActions(GetActionsRequest getActionsRequest) {
        ArrayList<IssueAction> issueActionArrayList = new ArrayList<IssueAction>();
        // Exactly one action per request, built with this panel's descriptor.
        issueActionArrayList.add(new TestStepsAction(this.descriptor, getActionsRequest.issue(), _testStepService, _urlHelper, _wikiRendererHelper));
        return issueActionArrayList;
    }
}
