/*
 * Tests the integrity check service against the DEMO project's definition tree. Each test builds
 * folders and items through the tree service, then breaks them by deleting an issue from the store
 * or a folder row straight through ActiveObjects. It then reads the reports, runs the repair and
 * reads the reports again. Before each test the admin signs in and DEMO is activated, and
 * afterwards DEMO is deactivated only if it was not active before. Reports are lists of maps with
 * an "id" key, which byId indexes by id.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.TypeParam;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The admin page's integrity check over the activated projects' definition trees: tree items
 * whose issue is gone, and folders and items whose parent folder is gone or which are parents of
 * each other, are reported and then repaired.
 */
class IntegrityCheckServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final IntegrityCheckService service = container.getComponent(IntegrityCheckService.class);

    private final ProjectTreeService tree = container.getComponent(ProjectTreeService.class);

    private final ActiveObjects activeObjects = container.getComponent(ActiveObjects.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    private ApplicationUser admin;

    /**
     * This records whether DEMO was already active, so teardown doesn't deactivate a project that
     * this test didn't turn on.
     */
    private boolean demoActivated;

    @BeforeEach
    void activateDemo()
    {
        admin = container.signIn("admin", "admin");
        // This must be read before addProject, because afterwards the project would always appear
        // activated.
        demoActivated = access.getProject(demo.getId()) != null;
        access.addProject(demo.getId());
    }

    @AfterEach
    void restoreActivation()
    {
        if (!demoActivated)
        {
            access.removeProject(demo.getId());
        }
    }

    @Test
    void itemsOfDeletedIssuesAreReportedAndRemoved()
    {
        Issue kept = create("Kept test");
        Issue deleted = create("Deleted test");
        ProjectTreeItem keptItem = tree.addItem(demo, null, kept.getId(), admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        ProjectTreeItem brokenItem = tree.addItem(demo, null, deleted.getId(), admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        // The nanoTime suffix gives each run a folder name that no earlier folder has.
        ProjectTreeFolder gone = tree.addFolder(demo, "Gone " + System.nanoTime(), "", null, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        ProjectTreeItem brokenItemInGoneFolder = tree.addItem(demo, gone, deleted.getId(), admin, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
        // Both breaks go around the tree service: the issue leaves the store and the folder row is
        // deleted directly, so the tree rows still point at them.
        container.getStore().deleteIssue(deleted.getId());
        activeObjects.delete(tree.getFolder(demo, gone.getID()));

        // A broken item is reported with its missing issue's id under "jiraIssueId" and the type
        // "issue".
        Map<String, Object> report = byId(service.getAllItemsToFixIssueRef(admin)).get(brokenItem.getID());
        assertEquals(Map.of("id", brokenItem.getID(), "jiraIssueId", deleted.getId(), "type", "issue"), report);
        assertFalse(byId(service.getAllItemsToFixIssueRef(admin)).containsKey(keptItem.getID()));
        // The item in the vanished folder is also in the parent report. Its "name" is the deleted
        // issue's id, whereas a live item in the next test gets its issue key.
        assertTrue(service.getAllItemsToFixFolderParentRef(admin)
                .contains(Map.of("id", brokenItemInGoneFolder.getID(), "name", deleted.getId(), "type", "issue")));

        // The repair deletes the item of the deleted issue and leaves the item of the kept issue
        // in place.
        service.fixIssueReferences(admin);

        assertNull(tree.getItem(demo, brokenItem.getID()));
        assertEquals(kept.getId(), tree.getItem(demo, keptItem.getID()).getItem());
        assertFalse(byId(service.getAllItemsToFixIssueRef(admin)).containsKey(brokenItem.getID()));
    }

    @Test
    void foldersAndItemsWithoutParentReturnToTheRoot()
    {
        TypeParam definition = new TypeParam(ProjectTreeService.TYPE.DEFINITION);
        ProjectTreeFolder gone = tree.addFolder(demo, "Gone " + System.nanoTime(), "", null, definition);
        ProjectTreeFolder orphan = tree.addFolder(demo, "Orphan", "", gone, definition);
        ProjectTreeItem orphanItem = tree.addItem(demo, gone, create("Test in the gone folder").getId(), admin, definition);
        ProjectTreeFolder first = tree.addFolder(demo, "First " + System.nanoTime(), "", null, definition);
        ProjectTreeFolder second = tree.addFolder(demo, "Second " + System.nanoTime(), "", first, definition);
        // This makes first and second each other's parent, a loop that no path from the root
        // reaches. The change is saved on the entity directly, not through the tree service.
        first.setParent(second.getID());
        first.save();
        activeObjects.delete(tree.getFolder(demo, gone.getID()));

        // The report lists the folder whose parent is gone, both folders of the loop, and the item
        // left in the deleted folder.
        Map<Integer, Map<String, Object>> report = byId(service.getAllItemsToFixFolderParentRef(admin));
        assertEquals(Map.of("id", orphan.getID(), "name", "Orphan", "type", "folder"), report.get(orphan.getID()));
        assertEquals("folder", report.get(first.getID()).get("type"));
        assertEquals("folder", report.get(second.getID()).get("type"));
        assertEquals(Map.of("id", orphanItem.getID(), "name", container.getStore().getIssue(orphanItem.getItem()).getKey(), "type", "issue"),
                report.get(orphanItem.getID()));

        service.fixFolderParentReferences(admin);

        // The repair moves every reported folder to parent -1, and the orphaned item to folder -1,
        // the value these assertions expect for the root.
        assertEquals(List.of(-1, -1, -1), List.of(tree.getFolder(demo, orphan.getID()).getParent(), tree.getFolder(demo, first.getID()).getParent(),
                tree.getFolder(demo, second.getID()).getParent()));
        assertEquals(-1, tree.getItem(demo, orphanItem.getID()).getFolder());
        report = byId(service.getAllItemsToFixFolderParentRef(admin));
        assertFalse(report.containsKey(orphan.getID()) || report.containsKey(first.getID()) || report.containsKey(orphanItem.getID()));
    }

    private Issue create(String summary)
    {
        IssueService issueService = container.getComponent(IssueService.class);
        // The issue is created in DEMO with issue type "10000", first validated and then created,
        // both as admin.
        return issueService.create(admin, issueService.validateCreate(admin,
                issueService.newIssueInputParameters().setProjectId(demo.getId()).setIssueTypeId("10000").setSummary(summary))).getIssue();
    }

    private static Map<Integer, Map<String, Object>> byId(List<HashMap<String, Object>> entries)
    {
        Map<Integer, Map<String, Object>> byId = new HashMap<>();
        // An entry whose id repeats replaces the earlier one. An id that isn't an Integer makes
        // the cast throw ClassCastException.
        entries.forEach(entry -> byId.put((Integer) entry.get("id"), entry));
        return byId;
    }
}
