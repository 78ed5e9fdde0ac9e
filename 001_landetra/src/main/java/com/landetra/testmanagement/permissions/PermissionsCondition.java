/*
 * Web-fragment condition that shows its item when the permission service grants the user the ANY
 * access level. That check takes no project, and the page context is not used.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.service.PermissionAccessService;

public class PermissionsCondition extends AbstractWebCondition {

    private final PermissionAccessService _permissionAccess;

    public PermissionsCondition(final PermissionAccessService permissionAccess) {
        _permissionAccess = permissionAccess;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return _permissionAccess.hasAccess(applicationUser, PermissionAccessService.Access.ANY);
    }
}
