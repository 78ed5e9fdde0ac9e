/*
 * Renders the test executions recorded for one issue in an issue tab. `populateVelocityParams`
 * asks `getExecutionForIssue` for the list, which calls `getExecutionData` to turn each result
 * summary into an `ExecutionObject`. Each object gets the assignee, project, status and finish
 * time. The list is then sorted newest first, and it is placed in the template parameters
 * alongside the resource, servlet and base URLs and the issue's project and keys.
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.objects.ExecutionObject;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ExecutionAction extends AbstractIssueAction {
    private final Issue issue;
    private final ResultService resultService;
    private final UrlHelper urlHelper;
    private final UserManager userManager;
    private final PermissionAccessService permissionAccessService;
    private final ProjectManager projectManager;
    private static final LoggerHelper loggerHelper = new LoggerHelper(ExecutionAction.class);


    public ExecutionAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, Issue issue, ResultService resultService,
                           UrlHelper urlHelper, PermissionAccessService permissionAccessService, ProjectManager projectManager) {
        super(issueTabPanelModuleDescriptor);
        this.issue = issue;
        this.resultService = resultService;
        this.urlHelper = urlHelper;
        // Taken from `ComponentAccessor` rather than passed in like the other services.
        this.userManager = ComponentAccessor.getUserManager();
        this.permissionAccessService = permissionAccessService;
        this.projectManager = projectManager;
    }

    @Override
    public Date getTimePerformed() {
        // Null because this action stands for the whole panel, not a single dated entry.
        return null;
    }

    @Override
    public void populateVelocityParams(Map velocityParams) {
        // An empty resource name gives the URL prefix of the panel's web resource module, which
        // the template uses to reach its files.
        final String rsrc = ComponentAccessor.getWebResourceUrlProvider()
                .getResourceUrl("com.landetra.jira.plugins.testmanagement:issuepanel.execution.resources", "");
        velocityParams.put("rsrc_url", rsrc);
        // The list is rebuilt on every render from `ResultService`, so the panel always reflects
        // current results.
        velocityParams.put("executions", getExecutionForIssue(this.issue));
        velocityParams.put("project_id", issue.getProjectId());
        velocityParams.put("project_key", issue.getProjectObject().getKey());
        velocityParams.put("issue_key", issue.getKey());
        velocityParams.put("servletUrl", urlHelper.getPluginServletUrl());
        velocityParams.put("baseUrl", urlHelper.getBaseUrl());
    }

    private List<ExecutionObject> getExecutionForIssue(final Issue issue) {
        List<ExecutionObject> executions = getExecutionData(issue);
        // Newest first, compared as strings. This works because "yyyy-MM-dd HH:mm:ss" sorts
        // lexically in time order. Entries with no executed time are placed last.
        Collections.sort(executions, new Comparator<ExecutionObject>() {
            @Override
            public int compare(ExecutionObject lhs, ExecutionObject rhs) {
                if (lhs.getExecuted() != null && rhs.getExecuted() != null) {
                    return rhs.getExecuted().compareTo(lhs.getExecuted());
                } else if (lhs.getExecuted() == null && rhs.getExecuted() == null) {
                    return 0;
                } else {
                    // A null executed value sorts after any non-null one. For lhs null and rhs
                    // set, 1 is returned, placing lhs later.
                    return lhs.getExecuted() == null ? 1 : -1;
                }
            }
        });
        return executions;
    }

    /**
     * A summary without a finished summary test for this issue is skipped entirely. The returned
     * list can therefore be shorter than the summaries, or empty.
     */
    private List<ExecutionObject> getExecutionData(Issue issue) {
        List<ResultSummary> results = resultService.getSummaries(issue);
        List<ExecutionObject> ret = new ArrayList<>();
        for (ResultSummary sum : results) {
            ExecutionObject obj = new ExecutionObject();
            obj.setName(sum.getName());
            obj.setId(sum.getID());
            obj.setPlanId(sum.getPlanId());
            // The stored assignee is tried as a user name first, then as a user key. If neither
            // resolves, the assignee name and URL stay unset.
            ApplicationUser creator = userManager.getUserByName(sum.getAssignee());
            if (null == creator) {
                creator = userManager.getUserByKey(sum.getAssignee());
            }
            if (creator != null) {
                obj.setAssigneeName(creator.getDisplayName());
                obj.setAssigneeUrl(urlHelper.createUrlFor(creator));
            }
            Project project = projectManager.getProjectObj(sum.getProjectId());
            if (project != null) {
                // Name and id are always filled for an existing project. The link to the
                // definition view is added only when the permission service returns the project
                // for its key.
                if (null != permissionAccessService.getProjectByKey(project.getKey())) {
                    obj.setProjectUrl(urlHelper.getPluginServletUrlWithoutSlash() + "/definition?detail=" + project.getKey());
                }
                obj.setProjectName(project.getName());
                obj.setProjectId(project.getId());
            }
            ResultSummaryTest test = resultService.getFinishedSummaryTest(issue, sum);
            if (test != null) {
                // Anything mapped to neither PASSED nor FAILED is shown as "Skipped".
                EnumConstants.TestState state = resultService.mapToTestState(test.getState());
                if (state == EnumConstants.TestState.PASSED) {
                    obj.setStatus("Passed");
                } else if (state == EnumConstants.TestState.FAILED) {
                    obj.setStatus("Failed");
                } else {
                    obj.setStatus("Skipped");
                }
                // Without a finished time, executed stays null and the entry sorts last. The
                // format uses the JVM default time zone.
                if (test.getFinished() != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    obj.setExecuted(formatter.format(test.getFinished()));
                }
            } else {
                continue;
            }
            ret.add(obj);
        }
        return ret;
    }
}
