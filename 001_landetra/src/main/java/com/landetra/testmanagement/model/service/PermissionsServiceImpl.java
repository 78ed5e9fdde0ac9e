/*
 * Decides whether a Jira user may use the plugin. Admin status comes from the global ADMINISTER
 * permission. Role checks apply only when the stored settings limit user access and the user is
 * not an admin: they pass when at least one of the user's groups is mapped to the role. Without
 * limited access, every non-null user passes. Project lookups go straight to Jira's
 * ProjectService.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.enums.RoleEnum;

import java.util.ArrayList;
import java.util.Collection;

public class PermissionsServiceImpl implements PermissionsService {

    GlobalPermissionManager _globalPermissionManager;
    GroupManager _groupManager;
    PermissionRoleService _permissionRoleService;
    ProjectService _projectService;
    PermissionSettingsService _permissionSettingsService;

    public PermissionsServiceImpl(GlobalPermissionManager globalPermissionManager, GroupManager groupManager, PermissionRoleService permissionRoleService, ProjectService projectService, PermissionSettingsService permissionSettingsService) {
        _globalPermissionManager = globalPermissionManager;
        _groupManager = groupManager;
        _permissionRoleService = permissionRoleService;
        _projectService = projectService;
        _permissionSettingsService = permissionSettingsService;
    }

    @Override
    public Boolean isUserAdmin(ApplicationUser applicationUser) {
        return _globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, applicationUser);
    }

    @Override
    public Boolean hasPermission(ApplicationUser applicationUser, RoleEnum.Role role) {
        // A null user is refused even when access is not limited.
        if (applicationUser == null)
            return false;

        // getPermissionSettings fills a null limit flag with false, so the unboxing in the
        // condition below gets a value.
        PermissionSettings _permissionSettings = _permissionSettingsService.getPermissionSettings();

        // With limited access, a non-admin needs at least one group that belongs to the role
        if (_permissionSettings.getLimitUserAccess() && !isUserAdmin(applicationUser)) {
            // The groups are copied into a new list because retainAll changes the list it is
            // called on. For example, user groups {a, b} and role groups {b, c} leave {b}, which
            // is not empty, so access is granted.
            Collection<Group> userGroups = new ArrayList<>(_groupManager.getGroupsForUser(applicationUser.getUsername()));
            Collection<Group> roleGroups = _permissionRoleService.getGroupsForRole(role);
            userGroups.retainAll(roleGroups);
            return !userGroups.isEmpty();
        }

        return true;
    }

    @Override
    public Boolean hasUserPermission(ApplicationUser applicationUser) {
        if (applicationUser == null)
            return false;

        PermissionSettings _permissionSettings = _permissionSettingsService.getPermissionSettings();

        // Same rule as hasPermission, but it checks against the groups of all roles together, so
        // membership in any one role is enough.
        if (_permissionSettings.getLimitUserAccess() && !isUserAdmin(applicationUser)) {
            Collection<Group> userGroups = new ArrayList<>(_groupManager.getGroupsForUser(applicationUser.getUsername()));
            Collection<Group> roleGroups = new ArrayList<>();

            for (RoleEnum.Role role : RoleEnum.Role.values()) {
                roleGroups.addAll(_permissionRoleService.getGroupsForRole(role));
            }

            userGroups.retainAll(roleGroups);
            return !userGroups.isEmpty();
        }

        return true;
    }

    @Override
    public Project getProjectByKey(ApplicationUser user, String projectKey){
        return  _projectService.getProjectByKey(user, projectKey).getProject();
    }

    @Override
    public Project getProjectByID(ApplicationUser applicationUser, String id){
        // Long.valueOf throws NumberFormatException when id is not a whole number.
        return _projectService.getProjectById(applicationUser,Long.valueOf(id)).getProject();
    }

}
