// Stand-in for the host's project role manager, written from this project's calls.
package com.atlassian.jira.security.roles;

import java.util.Collection;

public interface ProjectRoleManager
{
    Collection<ProjectRole> getProjectRoles();
}
