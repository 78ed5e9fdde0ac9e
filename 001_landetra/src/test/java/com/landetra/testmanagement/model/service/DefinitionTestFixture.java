package com.landetra.testmanagement.model.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import standin.host.PluginContainer;

/** Creates the tests (issues of type Test) that the step, parameter and export tests work on. */
final class DefinitionTestFixture
{
    private DefinitionTestFixture()
    {
    }

    /** A new test in the project; the summary gets a unique end. */
    static MutableIssue createTest(PluginContainer container, Project project, ApplicationUser user, String summary)
    {
        return createIssue(container, project, user, "10000", summary + " " + System.nanoTime(), "Checks " + summary);
    }

    /** A new issue of the type in the project, through the host's issue service. */
    static MutableIssue createIssue(PluginContainer container, Project project, ApplicationUser user, String issueTypeId, String summary,
            String description, String... labels)
    {
        IssueService issueService = container.getComponent(IssueService.class);
        IssueInputParameters input = issueService.newIssueInputParameters();
        input.setProjectId(project.getId());
        input.setIssueTypeId(issueTypeId);
        input.setSummary(summary);
        input.setDescription(description);
        input.setPriorityId("2");
        input.setReporterId(user.getName());
        input.addCustomFieldValue("labels", labels);
        return issueService.create(user, issueService.validateCreate(user, input)).getIssue();
    }
}
