// Stand-in for the host's version manager, written from this project's calls.
package com.atlassian.jira.project.version;

public interface VersionManager
{
    Version getVersion(Long id);

    /** The project's version with the name, whatever its case, or null. */
    Version getVersion(Long projectId, String versionName);
}
