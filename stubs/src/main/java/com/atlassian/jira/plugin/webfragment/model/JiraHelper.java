// Stand-in for the host's web fragment helper, written from this project's calls.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

/**
 * What the host knows about the page a web fragment shows on: its current project.
 */
public class JiraHelper
{
    private final Project project;

    public JiraHelper(Project project)
    {
        this.project = project;
    }

    /** The current project, or null. */
    public Project getProjectObject()
    {
        return project;
    }
}
