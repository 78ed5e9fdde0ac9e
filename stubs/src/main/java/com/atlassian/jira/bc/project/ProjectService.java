// Stand-in for the host's project service, written from this project's calls.
package com.atlassian.jira.bc.project;

import java.util.List;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService
{
    /** The projects that the user may browse. */
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);

    GetProjectResult getProjectById(ApplicationUser user, Long id);

    GetProjectResult getProjectByKey(ApplicationUser user, String key);

    class GetProjectResult
    {
        private final Project project;

        private final ErrorCollection errorCollection;

        public GetProjectResult(Project project, ErrorCollection errorCollection)
        {
            this.project = project;
            this.errorCollection = errorCollection;
        }

        public Project getProject()
        {
            return project;
        }

        public ErrorCollection getErrorCollection()
        {
            return errorCollection;
        }

        public boolean isValid()
        {
            // In this stub, validity depends only on the project being non-null and ignores the
            // error collection. The host's result is valid when its error collection has no
            // errors.
            return project != null;
        }
    }
}
