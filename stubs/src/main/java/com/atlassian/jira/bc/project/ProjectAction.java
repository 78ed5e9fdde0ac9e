// Stand-in for the host's project actions (what a user does with a project), written from this project's calls.
package com.atlassian.jira.bc.project;

public enum ProjectAction
{
    VIEW_ISSUES,
    VIEW_PROJECT,
    EDIT_PROJECT_CONFIG
}
