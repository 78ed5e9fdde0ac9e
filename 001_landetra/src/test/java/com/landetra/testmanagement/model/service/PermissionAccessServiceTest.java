/*
 * Tests the permission access, settings and role services. It covers which projects are activated
 * and visible, and what the fixture users admin, tester and developer may do when access is
 * limited to groups given roles. keepSettings records the limit and visibility flags and DEMO's
 * activation before each test. restoreSettings writes those flags back, drops every role of the
 * group "testers" and activates or deactivates DEMO to match, so each test leaves these settings
 * as it found them.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.service.PermissionAccessService.Access;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The admin pages' project activation and permissions: which projects are activated for test
 * management and what the users may do in them when access is limited to the roles' groups.
 */
class PermissionAccessServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    private final PermissionSettingsService settings = container.getComponent(PermissionSettingsService.class);

    private final PermissionRoleService roles = container.getComponent(PermissionRoleService.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final ApplicationUser admin = container.getStore().getUserByName("admin");

    private final ApplicationUser tester = container.getStore().getUserByName("tester");

    private final ApplicationUser developer = container.getStore().getUserByName("developer");

    private boolean limitUserAccess;

    private boolean projectVisibility;

    private boolean demoActivated;

    @BeforeEach
    void keepSettings()
    {
        PermissionSettings current = settings.getPermissionSettings();
        limitUserAccess = current.getLimitUserAccess();
        projectVisibility = current.getProjectVisibility();
        // A project counts as activated when getProject finds a row for its id.
        demoActivated = access.getProject(demo.getId()) != null;
    }

    @AfterEach
    void restoreSettings()
    {
        settings.savePermissionSettings(limitUserAccess, projectVisibility);
        // Each role a test leaves behind belongs to "testers", since the role for "no-such-group"
        // is removed inside its own test.
        roles.removePermissionRoles("testers");
        if (demoActivated)
        {
            access.addProject(demo.getId());
        }
        else
        {
            access.removeProject(demo.getId());
        }
    }

    @Test
    void activatedProjectsAreTheVisibleOnes()
    {
        // The first flag limits user access and the second turns on project visibility. With
        // visibility on, only activated projects are found by key.
        settings.savePermissionSettings(false, true);
        access.removeProject(demo.getId());

        assertNull(access.getProjectByKey("DEMO"));
        long row = access.addProject(demo.getId()).getID();
        // Adding the same project twice returns the same row, so no duplicate is stored.
        assertEquals(row, access.addProject(demo.getId()).getID());
        assertSame(demo, access.getProjectByKey("DEMO"));
        assertTrue(access.getAllProjects(admin).contains(demo));
        // Removal returns the removed row, which holds the project id. A second removal finds
        // nothing and returns null.
        assertEquals(demo.getId(), access.removeProject(demo.getId()).getProject());
        assertNull(access.getProjectByKey("DEMO"));
        assertFalse(access.getAllProjects(admin).contains(demo));
        assertNull(access.removeProject(demo.getId()));
        // With visibility off, a host project is found by key whether it is activated or not,
        // while an unknown key still gives null.
        settings.saveProjectVisibility(false);
        assertSame(demo, access.getProjectByKey("DEMO"));
        assertNull(access.getProjectByKey("NOPE"));
    }

    @Test
    void limitedAccessFollowsTheRolesOfTheUsersGroups()
    {
        settings.savePermissionSettings(true, true);
        // The assertions rely on tester being in "testers" and on developer being in no group that
        // holds a role.
        roles.addPermissionRole(Role.COVERAGE, "testers");
        PermissionsService permissions = container.getComponent(PermissionsService.class);

        assertTrue(access.hasAccess(tester, demo, AccessByPrj.COVERAGE_FILTER_WRITE));
        assertFalse(access.hasAccess(tester, demo, AccessByPrj.DEFINITION_TREE_READ));
        // The action bar shows only the coverage endpoint, the one area the COVERAGE role opens.
        assertEquals(Map.of("definition", false, "plan", false, "execution", false, "coverage", true, "settings", false),
                access.getActionBarEndpoints(tester, demo));
        // Access.ANY holds for a user who has any role at all.
        assertTrue(access.hasAccess(tester, Access.ANY) && !access.hasAccess(developer, Access.ANY));
        assertFalse(access.hasAccess(developer, demo, AccessByPrj.PROJECT_READ));
        // Admin gets configuration write in DEMO without holding any role.
        assertTrue(access.hasAccess(admin, demo, AccessByPrj.CONFIGURATION_EDITOR_WRITE));
        // hasAccess also takes a directory user as an Object and answers as it does for the
        // application user.
        assertTrue(access.hasAccess((Object) tester.getDirectoryUser(), demo, AccessByPrj.COVERAGE_READ));
        assertFalse(access.hasAccess(null, demo, AccessByPrj.PROJECT_READ));
        assertEquals(List.of(true, false, true, false), List.of(permissions.hasPermission(tester, Role.COVERAGE), permissions.hasPermission(tester, Role.PLAN),
                permissions.hasUserPermission(tester), permissions.hasUserPermission(developer)));

        access.addProject(demo.getId());
        // Projects are listed only when activated and only for users with access. Passing a right
        // narrows the list further, so a COVERAGE role alone gives no project for PLAN_READ.
        assertTrue(access.getAllProjects(tester).contains(demo));
        assertFalse(access.getAllProjects(developer).contains(demo));
        assertTrue(access.getAllProjects(tester, AccessByPrj.COVERAGE_READ).contains(demo));
        assertTrue(access.getAllProjects(tester, AccessByPrj.PLAN_READ).isEmpty());

        // With the limit off, developer may delete in plans and has the definition role, but a
        // null user still has no permission.
        settings.saveLimitUserAccess(false);
        assertTrue(access.hasAccess(developer, demo, AccessByPrj.PLAN_DELETE) && permissions.hasPermission(developer, Role.DEFINITION));
        assertFalse(permissions.hasPermission(null, Role.DEFINITION));
    }

    @Test
    void rolesAreKeptPerGroupOnce()
    {
        long row = roles.addPermissionRole(Role.PLAN, "testers").getID();
        roles.addPermissionRole(Role.EXECUTION, "testers");
        roles.addPermissionRole(Role.EXECUTION, "no-such-group");

        // Adding the same role for the same group returns the existing row. A role added this way
        // carries project id 0.
        assertEquals(row, roles.addPermissionRole(Role.PLAN, "testers").getID());
        assertEquals(0L, roles.getPermissionRole(Role.PLAN, "testers").getProjectId());
        List<String> groups = names(roles.getGroupsForRoles(List.of(Role.PLAN, Role.EXECUTION)));
        // The groups come back once each, and only groups that exist, so "no-such-group" is
        // missing although its role row is stored.
        assertTrue(groups.contains("testers") && !groups.contains("no-such-group") && groups.size() == groups.stream().distinct().count());
        assertEquals(2, roles.getPermissionRoles("testers").size());
        // Removal returns the removed row, whose role holds the enum's value.
        assertEquals(Role.EXECUTION.getValue(), roles.removePermissionRole(Role.EXECUTION, "no-such-group").getRole());
        roles.removePermissionRoles("testers");
        // After all roles of "testers" are removed, no role lists that group.
        assertTrue(roles.getGroupsForRole(Role.PLAN).stream().noneMatch(group -> group.getName().equals("testers")));
    }

    private static List<String> names(java.util.Collection<Group> groups)
    {
        // Group names are compared because the assertions check names, not Group objects.
        return groups.stream().map(Group::getName).collect(Collectors.toList());
    }
}
