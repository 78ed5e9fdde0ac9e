package com.landetra.testmanagement.model.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.TypeParam;

import standin.StandInHost;
import standin.host.PluginContainer;

/** The host and the plug-in's tree services for the tests of the folder trees, with their own folders and tests. */
public final class DefinitionTrees
{
    public static final PluginContainer CONTAINER = StandInHost.forTests();

    public static final ProjectTreeService TREE = CONTAINER.getComponent(ProjectTreeService.class);

    private DefinitionTrees()
    {
    }

    /** The definition tree as the tree servlet names it: no root folder, the root id -1. */
    public static TypeParam definition()
    {
        TypeParam definition = new TypeParam(ProjectTreeService.TYPE.DEFINITION);
        definition.rootId = TREE.getNoParentId();
        return definition;
    }

    /** The project, activated for the plug-in as the admin page does. */
    public static Project project(String key)
    {
        Project project = CONTAINER.getComponent(ProjectManager.class).getProjectObjByKey(key);
        CONTAINER.getComponent(PermissionAccessService.class).addProject(project.getId());
        return project;
    }

    public static ApplicationUser signIn(String name)
    {
        return CONTAINER.signIn(name, name);
    }

    /** A new test issue in the project, through the host's issue service. */
    public static MutableIssue newTest(Project project, ApplicationUser user, String summary)
    {
        IssueService issueService = CONTAINER.getComponent(IssueService.class);
        IssueInputParameters input = issueService.newIssueInputParameters().setProjectId(project.getId()).setIssueTypeId("10000")
                .setSummary(summary).setReporterId(user.getName());
        return issueService.create(user, issueService.validateCreate(user, input)).getIssue();
    }

    /** A new folder of the definition tree; a top folder gets a name no other run uses. */
    public static ProjectTreeFolder newFolder(Project project, String name, ProjectTreeFolder parent)
    {
        return TREE.addFolder(project, parent == null ? name + " " + System.nanoTime() : name, "", parent, definition());
    }
}
