/*
 * Decides whether a Jira user may use each area of the test-management plugin, per project or
 * globally. A project check maps the requested AccessByPrj to the roles whose static permission
 * lists contain it. It then grants access if the user shares a group with any of those roles, with
 * the groups resolved through PermissionRoleService. The check applies only when the stored
 * settings limit user access and the user lacks Jira's ADMINISTER global permission. The class
 * also keeps the set of registered projects as PermissionProject rows, which project listing and
 * key lookup consult.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.landetra.testmanagement.model.ao.PermissionProject;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.QueryHelper;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class PermissionAccessServiceImpl implements PermissionAccessService {

    private final GlobalPermissionManager _globalPermissionManager;
    private final GroupManager _groupManager;
    private final PermissionRoleService _permissionRoleService;
    private final PermissionSettingsService _permissionSettingsService;
    private final ProjectManager _projectManager;
    private final ActiveObjects _ao;

    /**
     * Used only by getProject, to log lookup failures.
     */
    private final LoggerHelper loggerHelper = new LoggerHelper(PermissionAccessServiceImpl.class);

    public PermissionAccessServiceImpl(
            GlobalPermissionManager globalPermissionManager,
            GroupManager groupManager,
            PermissionRoleService permissionRoleService,
            PermissionSettingsService permissionSettingsService,
            ProjectManager projectManager,
            ActiveObjects activeObjects
    ) {
        this._globalPermissionManager = globalPermissionManager;
        this._groupManager = groupManager;
        this._permissionRoleService = permissionRoleService;
        this._permissionSettingsService = permissionSettingsService;
        this._projectManager = projectManager;
        this._ao = activeObjects;
    }

    /**
     * Builds one flag per plugin area for the action bar. A null user makes every flag false, and
     * a null project throws from the first hasAccess call.
     */
    @Override
    public HashMap<String, Boolean> getActionBarEndpoints(ApplicationUser user, Project prj) {
        HashMap<String, Boolean> result = new HashMap<String, Boolean>();
        result.put("definition", hasAccess(user, prj, AccessByPrj.DEFINITION_TREE_READ));
        result.put("plan", hasAccess(user, prj, AccessByPrj.PLAN_TREE_READ));
        result.put("execution", hasAccess(user, prj, AccessByPrj.TEST_RUN_READ));
        result.put("coverage", hasAccess(user, prj, AccessByPrj.COVERAGE_READ));
        result.put("settings", hasAccess(user, prj, AccessByPrj.SETTINGS_READ));
        return result;
    }

    /**
     * A null user is denied before the project is checked, so a null user with a null project
     * returns false rather than throwing. When no check is required, meaning limits are off or the
     * user is a Jira administrator, every AccessByPrj is granted. Otherwise the role list decides:
     * TEST_RUN_READ resolves to EXECUTION alone, so the user must be in a group assigned to
     * EXECUTION.
     */
    @Override
    public boolean hasAccess(ApplicationUser user, Project prj, AccessByPrj access) {
        if (user == null) {
            return false;
        }

        if (prj == null){
            throw new InvalidParameterException("prj");
        }

        if(isAccessCheckRequired(user)) {
            List<Role> rolesForAccess = getRolesForAccessByPrj(access);
            return isInRoleGroup(user, rolesForAccess);
        }

        return true;
    }

    /**
     * Accepts either a Crowd User or an ApplicationUser, so callers holding either kind share one
     * check. A Crowd User is converted with ApplicationUsers.from, and any other type throws
     * InvalidParameterException.
     */
    @Override
    public boolean hasAccess(Object appOrDirectoryUser, Project prj, AccessByPrj access) {
        if (appOrDirectoryUser == null) {
            return false;
        }

        ApplicationUser appUser;
        if (appOrDirectoryUser instanceof User) {
            appUser = ApplicationUsers.from((User) appOrDirectoryUser);
        } else if (appOrDirectoryUser instanceof ApplicationUser) {
            appUser = (ApplicationUser) appOrDirectoryUser;
        } else {
            throw new InvalidParameterException("appOrDirectoryUser");
        }

        return hasAccess(appUser, prj, access);
    }

    /**
     * Global check: when access is limited, the user passes if they are in a group assigned to any
     * value of Role.
     */
    @Override
    public boolean hasAccess(ApplicationUser user, Access access) {
        if(user == null){
            return false;
        }

        if (isAccessCheckRequired(user)) {
            List<Role> userRoles = Arrays.asList(Role.values());
            return isInRoleGroup(user, userRoles);
        }

        return true;
    }

    /**
     * Reads the settings on every call, so a change to limitUserAccess applies to the next check.
     * Administrators bypass all role checks.
     */
    private boolean isAccessCheckRequired(ApplicationUser user) {
        PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();
        return permissionSettings.getLimitUserAccess() && !_globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    /**
     * Intersects the user's groups with the groups assigned to the given roles, relying on Group
     * equality. An empty role list yields no role groups and therefore denial, and any exception
     * during the intersection also denies.
     */
    private boolean isInRoleGroup(ApplicationUser user, List<Role> rolesForAccess) {
        // Copied into a new list because retainAll modifies it in place.
        ArrayList<Group> userGroups = new ArrayList<Group>(_groupManager.getGroupsForUser(user.getUsername()));
        Collection<Group> roleGroups = _permissionRoleService.getGroupsForRoles(rolesForAccess);

        try {
            userGroups.retainAll(roleGroups);
            return !userGroups.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reverse lookup over rolePermissions that collects each role whose list contains the access.
     * ISSUE_READ is in all four populated lists and yields DEFINITION, PLAN, EXECUTION and
     * COVERAGE, while PLAN_WRITE yields only PLAN. An access found in no list returns an empty
     * list, which isInRoleGroup turns into denial.
     */
    private List<Role> getRolesForAccessByPrj(AccessByPrj access) {
        List<Role> roles = new ArrayList<Role>();

        for (HashMap.Entry<Role, ArrayList<AccessByPrj>> permissions : rolePermissions.entrySet()) {
            Role role = permissions.getKey();
            ArrayList<AccessByPrj> permissionList = permissions.getValue();

            if (permissionList != null && permissionList.contains(access)) {
                roles.add(role);
            }
        }

        return roles;
    }

    /**
     * Filters every project Jira knows, registered or not, by the single permission. Each
     * hasAccess call re-reads the settings and the user's groups. A null user throws here, whereas
     * hasAccess returns false for it.
     */
    @Override
    public List<Project> getAllProjects(ApplicationUser user, AccessByPrj permission) {
        if (user == null) {
            throw new InvalidParameterException("user");
        }

        ArrayList<Project> result = new ArrayList<Project>();

        for (Project prj: _projectManager.getProjectObjects()) {
            if (hasAccess(user, prj, permission)) {
                result.add(prj);
            }
        }

        return result;
    }

    /**
     * Lists only projects registered as PermissionProject rows, in PROJECT column order. A project
     * is kept when the user has at least one of the definition, plan, execution or coverage read
     * permissions; SETTINGS_READ alone does not qualify.
     */
    @Override
    public List<Project> getAllProjects(ApplicationUser user) {
        if (user == null) {
            throw new InvalidParameterException("user");
        }

        List<PermissionProject> permissionProjectList = new ArrayList<>();
        _ao.stream(PermissionProject.class, QueryHelper.select(PermissionProject.class).order("PROJECT"), permissionProjectList::add);

        List<Project> projects = new ArrayList<>();

        for (PermissionProject permissionProject : permissionProjectList) {
            // A stored id whose Jira project no longer exists resolves to null and is skipped.
            Project project = _projectManager.getProjectObj(permissionProject.getProject());

            if (project != null && (hasAccess(user, project, AccessByPrj.DEFINITION_TREE_READ) ||
                    hasAccess(user, project, AccessByPrj.PLAN_TREE_READ) ||
                    hasAccess(user, project, AccessByPrj.TEST_RUN_READ) ||
                    hasAccess(user, project, AccessByPrj.COVERAGE_READ)
            )) {
                projects.add(project);
            }
        }

        return projects;
    }

    /**
     * Returns the first row for the id, or null when there is none. Query failures are logged and
     * also return null, so callers cannot tell a missing row from an error.
     */
    @Override
    public PermissionProject getProject(Long projectId) {
        try {
            List<PermissionProject> list = Lists.newArrayList(_ao.find(PermissionProject.class, Query.select().where("PROJECT = ?", projectId)));
            if (list.isEmpty()) {
                return null;
            }
            return AoSanitizer.sanitize(list.get(0));
        } catch (Exception e) {
            loggerHelper.error(e);
            return null;
        }
    }

    /**
     * An id that is already registered returns its existing row, so repeated adds create no
     * duplicate.
     */
    @Override
    public PermissionProject addProject(Long projectId) {
        if (projectId == null) {
            throw new InvalidParameterException("projectId");
        }

        PermissionProject check = getProject(projectId);
        if (check != null) {
            return AoSanitizer.sanitize(check);
        }

        PermissionProject permissionProject = _ao.create(PermissionProject.class);
        permissionProject.setProject(projectId);
        permissionProject.save();
        return AoSanitizer.sanitize(permissionProject);
    }

    /**
     * Deletes the row when present and returns what was found, which is null when the id was not
     * registered.
     */
    @Override
    public PermissionProject removeProject(Long projectId) {
        if (projectId == null) {
            throw new InvalidParameterException("projectId");
        }

        PermissionProject permissionProject = getProject(projectId);
        if (permissionProject != null) {
            _ao.delete(permissionProject);
        }
        return AoSanitizer.sanitize(permissionProject);
    }

    /**
     * An unknown key, or a project that hasPermission rejects, gives null.
     */
    @Override
    public Project getProjectByKey(String projectKey) {
        Project project = _projectManager.getProjectObjByKey(projectKey);
        return hasPermission(project) ? project : null;
    }

    /**
     * With project visibility off, every existing project is visible. With it on, only projects
     * added through addProject are visible.
     */
    private boolean hasPermission(Project project) {
        if (project == null) {
            return false;
        }

        PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();

        if (!permissionSettings.getProjectVisibility()) {
            return true;
        }

        PermissionProject permissionProject = getProject(project.getId());

        return permissionProject != null;
    }


    // Project-level permissions granted to each role
    private static final Map<Role, ArrayList<AccessByPrj>> rolePermissions = new HashMap<Role, ArrayList<AccessByPrj>>();

    static {
        // Every Role gets a list, and roles not matched below keep an empty one, so
        // getRolesForAccessByPrj never returns them. The map is filled once at class load, after
        // the field above has been initialized.
        for (Role role : Role.values()) {
            rolePermissions.put(role, new ArrayList<AccessByPrj>());
            ArrayList<AccessByPrj> permissionList = rolePermissions.get(role);

            // ISSUE_READ, PROJECT_READ and PICKERS_READ are in all four lists, so any assigned
            // role grants them. CREATE_ISSUE and settings read and write belong only to DEFINITION
            // and PLAN.
            if (role == Role.DEFINITION) {
                AccessByPrj[] accessArray = {
                        AccessByPrj.ISSUE_READ,
                        AccessByPrj.PROJECT_READ,
                        AccessByPrj.CREATE_ISSUE,
                        AccessByPrj.PICKERS_READ,
                        AccessByPrj.SETTINGS_READ,
                        AccessByPrj.SETTINGS_WRITE,
                        AccessByPrj.DEFINITION_TREE_READ,
                        AccessByPrj.DEFINITION_TREE_WRITE,
                        AccessByPrj.DEFINITION_TREE_EXPORT,
                        AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY,
                        AccessByPrj.DEFINITION_TREE_FOLDER_DELETE,
                        AccessByPrj.PARAMETER_READ,
                        AccessByPrj.PARAMETER_WRITE,
                        AccessByPrj.TESTSTEP_READ,
                        AccessByPrj.TESTSTEP_WRITE
                };
                permissionList.addAll(Arrays.asList(accessArray));
            } else if (role == Role.PLAN) {
                AccessByPrj[] accessArray = {
                        AccessByPrj.ISSUE_READ,
                        AccessByPrj.PROJECT_READ,
                        AccessByPrj.CREATE_ISSUE,
                        AccessByPrj.PICKERS_READ,
                        AccessByPrj.SETTINGS_READ,
                        AccessByPrj.SETTINGS_WRITE,
                        AccessByPrj.PLAN_TREE_READ,
                        AccessByPrj.PLAN_TREE_WRITE,
                        AccessByPrj.PLAN_TREE_FOLDER_MODIFY,
                        AccessByPrj.PLAN_TREE_FOLDER_DELETE,
                        AccessByPrj.PLAN_READ,
                        AccessByPrj.PLAN_WRITE,
                        AccessByPrj.PLAN_DELETE,
                        AccessByPrj.PARAMETER_READ,
                        AccessByPrj.PARAMETER_WRITE,
                        AccessByPrj.CONFIGURATION_EDITOR_READ,
                        AccessByPrj.CONFIGURATION_EDITOR_WRITE
                };
                permissionList.addAll(Arrays.asList(accessArray));
            } else if (role == Role.EXECUTION) {
                // EXECUTION is the only role granting TEST_RUN_READ, which gates the execution
                // entry of the action bar.
                AccessByPrj[] accessArray = {
                        AccessByPrj.ISSUE_READ,
                        AccessByPrj.PROJECT_READ,
                        AccessByPrj.PICKERS_READ,
                        AccessByPrj.RESULT_READ,
                        AccessByPrj.RESULT_WRITE,
                        AccessByPrj.TEST_RUN,
                        AccessByPrj.TEST_REPORT_READ,
                        AccessByPrj.TEST_RUN_READ
                };
                permissionList.addAll(Arrays.asList(accessArray));
            } else if (role == Role.COVERAGE) {
                // COVERAGE alone grants COVERAGE_READ, which getAllProjects(user) accepts as a
                // reason to list a project.
                AccessByPrj[] accessArray = {
                        AccessByPrj.ISSUE_READ,
                        AccessByPrj.PROJECT_READ,
                        AccessByPrj.PICKERS_READ,
                        AccessByPrj.COVERAGE_READ,
                        AccessByPrj.COVERAGE_WRITE,
                        AccessByPrj.COVERAGE_FILTER_READ,
                        AccessByPrj.COVERAGE_FILTER_WRITE,
                        AccessByPrj.COVERAGE_FILTER_DELETE
                };
                permissionList.addAll(Arrays.asList(accessArray));
            }
        }
    }
}
