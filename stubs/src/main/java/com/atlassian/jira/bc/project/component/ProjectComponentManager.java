// Stand-in for the host's project component manager, written from this project's calls.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager
{
    ProjectComponent getProjectComponent(Long id);

    /** The project's component with the name, whatever its case, or null. */
    ProjectComponent findByComponentName(Long projectId, String componentName);
}
