// Stand-in for the host's project role, written from this project's calls.
package com.atlassian.jira.security.roles;

public interface ProjectRole
{
    Long getId();

    String getName();
}
