/*
 * Checks which of the plug-in's menu links the host shows for a given user and current project,
 * and when the current-project and recent-project conditions display. Each test changes shared
 * permission settings, a role mapping and project activation through services taken from a
 * container built for the test instance. keepSettings records the prior settings and activation
 * before each test, and restoreSettings writes them back afterwards, so the tests do not depend on
 * their order. Menu results are compared as URL lists grouped by section, built by the menu
 * helper.
 */
package com.landetra.testmanagement.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.web.api.WebItem;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.enums.RoleEnum.Role;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionRoleService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;

import standin.StandInHost;
import standin.host.PluginContainer;
import standin.platform.WebFragmentContext;

/**
 * The plug-in's menu as the host evaluates its conditions: the top menu and project link for the
 * users with access, and the current and recent project sections, which need a valid licence.
 */
class MenuConditionsTest
{
    /**
     * A new container per test instance; the fields below resolve the services and the DEMO and
     * SEC projects from it when the instance is created.
     */
    private final PluginContainer container = StandInHost.forTests();

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    private final PermissionSettingsService settings = container.getComponent(PermissionSettingsService.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final Project secured = container.getStore().getProjectByKey("SEC");

    /**
     * Holds limit-user-access at index 0 and project visibility at index 1, the order
     * restoreSettings reads them back in.
     */
    private List<Boolean> kept;

    /**
     * One flag per project, DEMO at index 0 and SEC at index 1; this must match the order of the
     * list built in restoreSettings.
     */
    private List<Boolean> activated;

    @BeforeEach
    void keepSettings()
    {
        PermissionSettings current = settings.getPermissionSettings();
        kept = List.of(current.getLimitUserAccess(), current.getProjectVisibility());
        // A project counts as activated when the access service returns a non-null record for its
        // id.
        activated = List.of(access.getProject(demo.getId()) != null, access.getProject(secured.getId()) != null);
    }

    @AfterEach
    void restoreSettings()
    {
        settings.savePermissionSettings(kept.get(0), kept.get(1));
        // Drops the "testers" mapping that the menu test adds, so the tester has no role in the
        // other tests.
        container.getComponent(PermissionRoleService.class).removePermissionRoles("testers");
        List<Project> projects = List.of(demo, secured);
        for (int index = 0; index < projects.size(); index++)
        {
            // Only projects that were not activated before the test are removed, undoing
            // addProject calls made by a test.
            if (!activated.get(index))
            {
                access.removeProject(projects.get(index).getId());
            }
        }
    }

    @Test
    void menuShowsTheLinksThatPassTheirConditions()
    {
        // Turns both limit-user-access and project visibility on, then grants the COVERAGE role to
        // the "testers" group so that the tester gets access.
        settings.savePermissionSettings(true, true);
        container.getComponent(PermissionRoleService.class).addPermissionRole(Role.COVERAGE, "testers");

        Map<String, List<String>> adminMenu = menu("admin", demo);
        assertEquals(List.of("/plugins/servlet/com.landetra.jira.plugins.testmanagement/landing/"), adminMenu.get("system.top.navigation.bar"));
        assertEquals(List.of("/plugins/servlet/com.landetra.jira.plugins.testmanagement/definition?detail=DEMO"), adminMenu.get("system.view.project.operations"));
        assertEquals(List.of("/plugins/servlet/com.landetra.jira.plugins.testmanagement/landing/"), adminMenu.get("testmanagement/testmanagement_links_main"));
        // Neither project section appears in the admin's menu, although the other three sections
        // do.
        assertFalse(adminMenu.containsKey("testmanagement/testmanagement_links_currentproject") || adminMenu.containsKey("testmanagement/testmanagement_links_recentproject"));
        // With the role granted, the tester gets the same DEMO project link as the admin.
        assertEquals(adminMenu.get("system.view.project.operations"), menu("tester", demo).get("system.view.project.operations"));
        // Without a current project, the project-operations section is absent.
        assertFalse(menu("tester", null).containsKey("system.view.project.operations"));
        Map<String, List<String>> developerMenu = menu("developer", demo);
        // The developer, outside the granted group, sees none of the plug-in's sections.
        assertFalse(developerMenu.containsKey("system.top.navigation.bar") || developerMenu.containsKey("system.view.project.operations")
                || developerMenu.containsKey("testmanagement/testmanagement_links_main"));
    }

    @Test
    void currentProjectMustBeActivatedAndReadable()
    {
        settings.savePermissionSettings(false, true);
        CurrentProjectCondition condition = container.createModule(CurrentProjectCondition.class);
        ApplicationUser tester = container.getStore().getUserByName("tester");
        // The test starts with DEMO deactivated, so the first check fails on activation alone. It
        // passes once DEMO is added, fails again for a null project, and fails once more for the
        // role-less tester after limit-user-access is turned on.
        access.removeProject(demo.getId());

        assertFalse(condition.shouldDisplay(WebFragmentContext.of(tester, null, demo)));
        access.addProject(demo.getId());
        assertTrue(condition.shouldDisplay(WebFragmentContext.of(tester, null, demo)));
        assertFalse(condition.shouldDisplay(WebFragmentContext.of(tester, null, null)));
        settings.saveLimitUserAccess(true);
        assertFalse(condition.shouldDisplay(WebFragmentContext.of(tester, null, demo)));
    }

    @Test
    void recentProjectsAreActivatedProjectsOtherThanTheCurrentOne()
    {
        settings.savePermissionSettings(false, true);
        RecentProjectCondition condition = container.createModule(RecentProjectCondition.class);
        ApplicationUser tester = container.signIn("tester", "tester");
        UserProjectHistoryManager history = container.getComponent(UserProjectHistoryManager.class);
        history.addProjectToHistory(tester, secured);
        // History is SEC and then DEMO, and DEMO is also the current project, so SEC is the only
        // candidate for a recent section.
        history.addProjectToHistory(tester, demo);
        access.addProject(demo.getId());
        access.removeProject(secured.getId());

        // SEC is deactivated and DEMO is excluded as the current project, so nothing is shown.
        assertFalse(condition.shouldDisplay(WebFragmentContext.of(tester, null, demo)));
        access.addProject(secured.getId());
        assertTrue(condition.shouldDisplay(WebFragmentContext.of(tester, null, demo)));
        ApplicationUser developer = container.signIn("developer", "developer");
        history.addProjectToHistory(developer, secured);
        history.addProjectToHistory(developer, demo);
        // With the same history and activation, the developer gets no section, so the result
        // depends on the user as well.
        assertFalse(condition.shouldDisplay(WebFragmentContext.of(developer, null, demo)));
    }

    /** The links of the user's menu by section. */
    private Map<String, List<String>> menu(String user, Project currentProject)
    {
        // Maps every section the host returns to the URLs of its items. A section with no item
        // passing its conditions is not a key, which is why the tests use containsKey.
        return container.getMenu().itemsFor(container.getStore().getUserByName(user), null, currentProject, container.getComponent(I18nHelper.class))
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(WebItem::getUrl).collect(Collectors.toList())));
    }
}
