/*
 * Checks the settings that ProjectSettingsService keeps for each user, both per project and per
 * test plan. Reads and writes go through the service, while the stored ProjectSettings rows are
 * inspected directly through ActiveObjects. The rows() query limits those row checks to the one
 * user and project that the fields pick out, so rows belonging to other users or projects in the
 * shared store do not affect the counts.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.ao.TestPlan;

import net.java.ao.Query;
import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * Each user's settings per project (and per test plan) that the tree pages keep: created with
 * their defaults on first use, one row per user and project.
 */
class ProjectSettingsServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final ProjectSettingsService service = container.getComponent(ProjectSettingsService.class);

    private final ActiveObjects activeObjects = container.getComponent(ActiveObjects.class);

    private final Project secured = container.getStore().getProjectByKey("SEC");

    private final ApplicationUser former = container.getStore().getUserByName("former");

    @Test
    void settingsAreCreatedOnceWithDefaultsAndKeepTheLastNode()
    {
        // Clears rows left by earlier runs, so the first getProjectSettings call below has to
        // create the row with its defaults, and the later count of one shows that reading again
        // did not add a second row.
        activeObjects.delete(rows());

        ProjectSettings settings = service.getProjectSettings(former, secured);
        assertEquals(List.of("yes", "yes"), List.of(settings.getAutoNumbering(), settings.getShowTreeTooltips()));
        assertTrue(service.isBooleanTrue(settings.getAutoNumbering(), false) && service.isBooleanTrue(settings.getLastPosition(), true));
        // formLastFolderNode(12345) yields the "f-12345" string that is read back below; the
        // number after the prefix is what getLastNodeId parses.
        settings.setLastNodeForDef(service.formLastFolderNode(12345));
        service.storeProjectSettings(former, secured, settings);

        String lastNode = service.getProjectSettings(former, secured).getLastNodeForDef();
        assertEquals(1, rows().length);
        assertEquals("f-12345", lastNode);
        assertTrue(service.isLastNodeFolder(lastNode));
        assertEquals(12345L, service.getLastNodeId(lastNode));
        // An item node is expected not to count as a folder, yet its id parses the same way; a
        // non-numeric id such as "i-seven" is expected to give -1.
        assertFalse(service.isLastNodeFolder(service.formLastItemNode(7)));
        assertEquals(7L, service.getLastNodeId(service.formLastItemNode(7)));
        assertEquals(-1L, service.getLastNodeId("i-seven"));
        // The upper-case "YES" is expected to read as false even with a fallback of true.
        assertFalse(service.isBooleanTrue("YES", true));
        assertEquals("no", service.mapBoolean(false));
    }

    @Test
    void duplicateRowsLeaveTheFirst()
    {
        // Writes two rows for the same user and project straight through ActiveObjects, so the
        // service meets the duplicate case on its next read.
        for (int row = 0; row < 2; row++)
        {
            ProjectSettings duplicate = activeObjects.create(ProjectSettings.class);
            duplicate.setUser(former.getKey());
            duplicate.setProject(secured.getId());
            duplicate.save();
        }
        // The lowest ID is the row created first; the service is expected to return that row and
        // remove the other, leaving only this ID.
        int first = Arrays.stream(rows()).mapToInt(ProjectSettings::getID).min().getAsInt();

        assertEquals(first, service.getProjectSettings(former, secured).getID());
        assertEquals(List.of(first), Arrays.stream(rows()).map(ProjectSettings::getID).collect(Collectors.toList()));
    }

    @Test
    void planSettingsAreKeptPerPlan()
    {
        // A bare plan row is enough here, since the per-plan settings are checked against the
        // plan's ID together with the project and user.
        TestPlan plan = activeObjects.create(TestPlan.class);
        plan.save();

        ProjectSettingsPerPlan settings = service.getProjectSettings(former, secured, plan);
        // The plan ID is widened to long because getTestPlan returns a long, and an Integer never
        // equals a Long in list equality.
        assertEquals(List.of((long) plan.getID(), secured.getId(), former.getKey()), List.of(settings.getTestPlan(), settings.getProject(), settings.getUser()));
        assertNull(settings.getLastNode());
        settings.setLastNode("i-3");
        service.storeProjectSettings(former, secured, settings);

        // The same ID on a fresh read shows that storing updated the existing per-plan row rather
        // than adding a new one.
        assertEquals(settings.getID(), service.getProjectSettings(former, secured, plan).getID());
        assertEquals("i-3", service.getProjectSettings(former, secured, plan).getLastNode());
    }

    private ProjectSettings[] rows()
    {
        return activeObjects.find(ProjectSettings.class, Query.select().where("USER_ID = ? AND PROJECT = ?", former.getKey(), secured.getId()));
    }
}
