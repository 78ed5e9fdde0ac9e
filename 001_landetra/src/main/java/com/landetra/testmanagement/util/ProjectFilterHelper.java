/*
 * Contract for fetching the projects a user may see as a ProjectResult, optionally narrowed to one
 * project access level, a 1-based page and a name or key search text.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.objects.ProjectResult;
import com.landetra.testmanagement.model.service.PermissionAccessService;

public interface ProjectFilterHelper {

    public ProjectResult getProjects(ApplicationUser appUser);
    public ProjectResult getProjects(ApplicationUser appUser, Integer page, String query);
    public ProjectResult getProjects(ApplicationUser appUser, PermissionAccessService.AccessByPrj access);
    public ProjectResult getProjects(ApplicationUser appUser, PermissionAccessService.AccessByPrj access, Integer page, String query);

}
