/*
 * Web-fragment condition that requires a project in the page context and PROJECT_READ access for
 * the user on that project. Unlike the current-project condition, it does not also look the
 * project up by key.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.service.PermissionAccessService;

/**
 * Class to display a tab the user has permission to
 *
 */
public class ProjectPermissionCondition extends AbstractWebCondition {

    private final PermissionAccessService _permissionAccess;

    public ProjectPermissionCondition(final PermissionAccessService permissionAccess, final UserManager userManager) {
        _permissionAccess = permissionAccess;
    }

    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // A page without a project yields false before the permission check runs.
        return jiraHelper.getProjectObject() != null
                && _permissionAccess.hasAccess(applicationUser, jiraHelper.getProjectObject(), PermissionAccessService.AccessByPrj.PROJECT_READ);
    }
}
