/*
 * Web-fragment condition that shows its item only when the page has a project, the user has
 * PROJECT_READ access to it, and the permission service finds a project for that project's key.
 * The User overload converts to an ApplicationUser and delegates, so both entry points apply the
 * same three checks.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.service.PermissionAccessService;

public class CurrentProjectCondition extends AbstractWebCondition {

    private final PermissionAccessService _permissionAccess;
    private final UserManager _userManager;

    public CurrentProjectCondition(final PermissionAccessService permissionAccess, final UserManager userManager) {
        _permissionAccess = permissionAccess;
        _userManager = userManager;
    }

    @Override
    public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
        return shouldDisplay(ApplicationUsers.from(user), jiraHelper);
    }

    @Override
    public boolean shouldDisplay(ApplicationUser appUser, JiraHelper jiraHelper) {
        // The null check comes first so that the later calls that dereference the project are
        // skipped when the page has none.
        return jiraHelper.getProjectObject() != null
                && _permissionAccess.hasAccess(appUser, jiraHelper.getProjectObject(), PermissionAccessService.AccessByPrj.PROJECT_READ)
                && _permissionAccess.getProjectByKey(jiraHelper.getProjectObject().getKey()) != null;
    }
}
