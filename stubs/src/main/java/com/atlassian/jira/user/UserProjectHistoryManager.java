// Stand-in for the host's user project history, written from this project's calls.
package com.atlassian.jira.user;

import java.util.List;

import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;

public interface UserProjectHistoryManager
{
    void addProjectToHistory(ApplicationUser user, Project project);

    /** The project that the user visited last and may still use with the given permission. */
    Project getCurrentProject(int permission, ApplicationUser user);

    List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, ApplicationUser user);
}
