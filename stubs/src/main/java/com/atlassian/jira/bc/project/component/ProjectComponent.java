// Stand-in for the host's project component, written from this project's calls.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent
{
    Long getId();

    String getName();

    String getDescription();

    Long getProjectId();
}
