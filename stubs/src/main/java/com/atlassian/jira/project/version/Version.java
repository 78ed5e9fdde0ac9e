// Stand-in for the host's project version, written from this project's calls.
package com.atlassian.jira.project.version;

import java.util.Date;

public interface Version
{
    Long getId();

    String getName();

    String getDescription();

    Long getProjectId();

    Date getStartDate();

    Date getReleaseDate();

    boolean isReleased();

    boolean isArchived();
}
