// Stand-in for the host's project manager, written from this project's calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager
{
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    Project getProjectByCurrentKey(String key);

    Project getProjectObjByName(String name);

    List<Project> getProjectObjects();

    List<Project> getProjects();

    List<Project> getArchivedProjects();
}
