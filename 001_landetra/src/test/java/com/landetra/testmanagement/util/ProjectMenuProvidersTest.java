/*
 * Checks the recent-projects menu items from RecentProjectWebItemProvider and the current-project
 * values from CurrentProjectContextProvider for the user tester, with DEMO as the current project.
 * Setup keeps the permission settings and the activation of DEMO and SEC, turns limited user
 * access off with project visibility on, puts SEC and then DEMO into tester's history, and
 * activates both projects. Teardown restores what was kept. The tests then limit user access and
 * grant the COVERAGE role to the "testers" group, which shows the link target following the area
 * the user may read.
 */
package com.landetra.testmanagement.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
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
 * The menu's recent-projects items and current-project values, from the user's project history.
 */
class ProjectMenuProvidersTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    private final PermissionSettingsService settings = container.getComponent(PermissionSettingsService.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final Project secured = container.getStore().getProjectByKey("SEC");

    private final ApplicationUser tester = container.getStore().getUserByName("tester");

    private List<Boolean> kept;

    @BeforeEach
    void keepSettings()
    {
        PermissionSettings current = settings.getPermissionSettings();
        // Kept in order: limitUserAccess, projectVisibility, DEMO active, SEC active.
        // restoreSettings reads them back by these indexes.
        kept = List.of(current.getLimitUserAccess(), current.getProjectVisibility(), access.getProject(demo.getId()) != null,
                access.getProject(secured.getId()) != null);
        // The arguments follow the same order as kept.get(0) and kept.get(1) in restoreSettings.
        settings.savePermissionSettings(false, true);
        UserProjectHistoryManager history = container.getComponent(UserProjectHistoryManager.class);
        // SEC is added before DEMO, so DEMO is the most recent project in the history.
        history.addProjectToHistory(tester, secured);
        history.addProjectToHistory(tester, demo);
        access.addProject(demo.getId());
        access.addProject(secured.getId());
    }

    @AfterEach
    void restoreSettings()
    {
        settings.savePermissionSettings(kept.get(0), kept.get(1));
        // The role is removed unconditionally, because a test may have added it.
        container.getComponent(PermissionRoleService.class).removePermissionRoles("testers");
        if (!kept.get(2))
        {
            access.removeProject(demo.getId());
        }
        if (!kept.get(3))
        {
            access.removeProject(secured.getId());
        }
    }

    @Test
    void recentProjectsLinkToTheFirstAreaTheUserMayRead()
    {
        RecentProjectWebItemProvider provider = container.createModule(RecentProjectWebItemProvider.class);

        List<WebItem> items = items(provider);
        // Only SEC is listed; DEMO, which is also the current project in the context, does not
        // appear.
        assertEquals(1, items.size());
        // The item id is "proj_lnk_" followed by the project id, and the icon URL carries the same
        // id as pid.
        assertEquals(List.of("Secured Project (SEC)", "proj_lnk_10001", "testmanagement/testmanagement_links_recentproject"),
                List.of(items.get(0).getLabel(), items.get(0).getId(), items.get(0).getSection()));
        assertTrue(items.get(0).getUrl().endsWith("/definition?detail=SEC"), items.get(0).getUrl());
        assertTrue(items.get(0).getParams().get("iconUrl").contains("pid=10001"));

        // With limited access and only the COVERAGE role granted to testers, the link goes to the
        // coverage area instead of definition.
        settings.saveLimitUserAccess(true);
        container.getComponent(PermissionRoleService.class).addPermissionRole(Role.COVERAGE, "testers");
        assertTrue(items(provider).get(0).getUrl().endsWith("/coverage?detail=SEC"), items(provider).get(0).getUrl());
        // Once SEC is deactivated, no item is left.
        access.removeProject(secured.getId());
        assertTrue(items(provider).isEmpty());
    }

    @Test
    void currentProjectValuesNameTheFirstAreaTheUserMayRead()
    {
        CurrentProjectContextProvider provider = container.createModule(CurrentProjectContextProvider.class);

        Map<String, Object> values = provider.getContextMap(WebFragmentContext.of(tester, null, demo));
        assertEquals(List.of("definition", "Demo Project", "Demo Project (DEMO)", "DEMO"), List.of(values.get("currentEndpoint"),
                values.get("currentProjectName"), values.get("currentProjectNameExt"), values.get("currentProjectUrlArg")));

        settings.saveLimitUserAccess(true);
        container.getComponent(PermissionRoleService.class).addPermissionRole(Role.COVERAGE, "testers");
        // With access limited, the endpoint follows the COVERAGE role.
        assertEquals("coverage", provider.getContextMap(WebFragmentContext.of(tester, null, demo)).get("currentEndpoint"));
        container.getComponent(PermissionRoleService.class).removePermissionRoles("testers");
        // Without any role the endpoint key is missing, and the project values fall back to "No
        // current Project" and an empty URL argument.
        values = provider.getContextMap(WebFragmentContext.of(tester, null, demo));
        assertFalse(values.containsKey("currentEndpoint"));
        assertEquals(List.of("No current Project", ""), List.of(values.get("currentProjectNameExt"), values.get("currentProjectUrlArg")));
    }

    private List<WebItem> items(RecentProjectWebItemProvider provider)
    {
        List<WebItem> items = new ArrayList<>();
        // getItems returns an Iterable, which is copied into a list so it can be indexed and
        // counted.
        provider.getItems(WebFragmentContext.of(tester, null, demo)).forEach(items::add);
        return items;
    }
}
