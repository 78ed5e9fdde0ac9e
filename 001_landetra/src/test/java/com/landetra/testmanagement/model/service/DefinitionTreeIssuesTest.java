/*
 * Exercises the items of the project trees, the test issues placed in folders, through the shared
 * container and tree service, each test making its own top folder and new issues so tests share
 * the host but not data. Items are added by key through the operation service or by issue id
 * through addItem, and the order in a folder is read back through keys(), which maps each item's
 * issue id to its key as seen by admin. Beside placing, moving and removing items the tests cover
 * browse permission, outline numbering in a plan tree, the issue path search, the per-user tree
 * filter, HTML detail and project settings.
 */
package com.landetra.testmanagement.model.service;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.IssuePath;
import com.landetra.testmanagement.model.ao.IssuePathListData;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.EnumConstants;

/** Adding, moving, finding and creating the tests (issues) of a test definition tree, its filter and settings. */
class DefinitionTreeIssuesTest
{
    /**
     * Tree type for reads and moves; definition() supplies the TypeParam for writes.
     */
    private static final ProjectTreeService.TYPE DEFINITION = ProjectTreeService.TYPE.DEFINITION;

    /**
     * Fetched once for the class from the static container, so all instances share one operation
     * service.
     */
    private static final ProjectTreeOperationService OPERATIONS = CONTAINER.getComponent(ProjectTreeOperationService.class);

    private final Project demo = project("DEMO");

    private final ApplicationUser admin = signIn("admin");

    @Test
    void addsAnIssueOnceToTheTreeAndFindsItsPath()
    {
        ProjectTreeFolder top = newFolder(demo, "Paths", null);
        ProjectTreeFolder login = newFolder(demo, "Login", top);
        Issue test = newTest(demo, admin, "Sign in");

        // addIssue answers the new item, whose folder is the one given.
        assertEquals(login.getID(), OPERATIONS.addIssue(demo, definition(), login, test.getKey(), admin).getFolder());
        // An issue is held at most once in the definition tree: adding the same key again, even to
        // another folder, answers null.
        assertNull(OPERATIONS.addIssue(demo, definition(), top, test.getKey(), admin));
        // getPathByItem gives the chain of folders holding the item and getPathByFolders turns it
        // into names from the top down.
        assertEquals(List.of(top.getName(), "Login"), OPERATIONS.getPathByFolders(OPERATIONS.getPathByItem(demo, admin, DEFINITION, test.getKey())));

        // Removal only succeeds from the folder actually holding the item; afterwards the path is
        // the empty list.
        assertFalse(OPERATIONS.removeIssue(demo, DEFINITION, top, test.getKey(), admin));
        assertTrue(OPERATIONS.removeIssue(demo, DEFINITION, login, test.getKey(), admin));
        assertEquals(List.of(), OPERATIONS.getPathByItem(demo, admin, DEFINITION, test.getKey()));
    }

    @Test
    void movesAnIssueToAnotherFolderAndReordersWithinOne()
    {
        ProjectTreeFolder top = newFolder(demo, "Order", null);
        ProjectTreeFolder sub = newFolder(demo, "Sub", top);
        Issue first = newTest(demo, admin, "First");
        Issue second = newTest(demo, admin, "Second");
        Issue third = newTest(demo, admin, "Third");
        ProjectTreeItem firstItem = TREE.addItem(demo, top, first.getId(), admin, definition());
        TREE.addItem(demo, top, second.getId(), admin, definition());
        ProjectTreeItem thirdItem = TREE.addItem(demo, top, third.getId(), admin, definition());

        // moveIssue records top as the item's previous folder, and top keeps first and third in
        // their order.
        assertTrue(OPERATIONS.moveIssue(demo, top, sub, second.getKey(), admin));
        ProjectTreeItem moved = TREE.getItemByItemId(demo, second.getId(), DEFINITION);
        assertEquals(sub.getID(), moved.getFolder());
        assertEquals(top.getID(), moved.getPrevParentFolder());
        assertEquals(List.of(first.getKey(), third.getKey()), keys(top));

        // With the invalid folder id as target the item stays in top and is placed by the id of
        // firstItem, giving third before first.
        TREE.moveItemByPosition(demo, thirdItem.getID(), TREE.getInvalidFolderId(), firstItem.getID(), admin, DEFINITION);
        assertEquals(List.of(third.getKey(), first.getKey()), keys(top));
    }

    @Test
    void addsAnIssueAtTheGivenPosition()
    {
        ProjectTreeFolder folder = newFolder(demo, "Placed", null);
        Issue first = newTest(demo, admin, "First");
        Issue second = newTest(demo, admin, "Second");
        Issue placed = newTest(demo, admin, "At position 1");
        TREE.addItem(demo, folder, first.getId(), admin, definition());
        TREE.addItem(demo, folder, second.getId(), admin, definition());

        // This overload takes a position and no user; with two items present, position 1 places
        // the new item between them.
        TREE.addItem(demo, folder, placed.getId(), definition(), 1L);

        assertEquals(List.of(first.getKey(), placed.getKey(), second.getKey()), keys(folder));
    }

    @Test
    void issuesTheUserMayNotBrowseStayHidden()
    {
        // SEC is readable by admin and tester but, as the assertions require, not by developer.
        Project secured = project("SEC");
        ApplicationUser developer = signIn("developer");
        IssueOperationService issues = CONTAINER.getComponent(IssueOperationService.class);
        ProjectTreeFolder folder = newFolder(secured, "Secrets", null);
        Issue secret = newTest(secured, admin, "Secret test");
        ProjectTreeItem item = TREE.addItem(secured, folder, secret.getId(), admin, definition());

        // A lookup by key for developer answers null, tester gets the issue by id, and a null user
        // throws.
        assertNull(issues.getIssueObject(secret.getKey(), developer));
        assertEquals(secret, issues.getIssueObject(secret.getId(), signIn("tester")));
        assertThrows(InvalidParameterException.class, () -> issues.getIssueObject(secret.getKey(), null));
        // Items whose issues the user may not browse are left out of the folder's list rather than
        // causing an error.
        assertEquals(List.of(), TREE.getItemsInFolder(secured, folder, DEFINITION, developer));
        assertEquals(1, TREE.getItemsInFolder(secured, folder, DEFINITION, admin).size());
        // Adding a hidden issue as developer throws instead of answering null as the duplicate
        // case does.
        assertThrows(InvalidParameterException.class, () -> OPERATIONS.addIssue(secured, definition(), null, secret.getKey(), developer));
        ProjectTreeDataIssue detail = OPERATIONS.getIssueDetail(developer, item, EnumConstants.DETAILS.NO);
        // The detail for a hidden issue keeps the item id but carries issue id 0 and an empty key.
        assertEquals(item.getID() + " 0 ", detail.id + " " + detail.issueId + " " + detail.key);
    }

    @Test
    void numbersTheFoldersOfAPlanTreeFromItsRootFolder()
    {
        // A plan has its own root folder; the PLAN TypeParam carries that root and the plan, so a
        // folder added with a null parent lands under the plan's root.
        TestPlan plan = CONTAINER.getComponent(TestPlanService.class).createTestPlan(demo, "Numbering " + System.nanoTime(), "", false, null);
        ProjectTreeFolder root = TREE.getRootFolderForTestPlan(demo, plan);
        TypeParam planTree = new TypeParam(ProjectTreeService.TYPE.PLAN, root, plan);
        ProjectTreeFolder smoke = TREE.addFolder(demo, "Smoke", "", null, planTree);
        TREE.addFolder(demo, "Login", "", smoke, planTree);
        Issue test = newTest(demo, admin, "Numbered");
        TREE.addItem(demo, smoke, test.getId(), admin, planTree);
        ArrayList<ProjectTreeDataFolder> folders = new ArrayList<>();

        // fillChildren walks from the root down through every level, filling folders and their
        // issues into the given lists.
        OPERATIONS.fillChildren(admin, "", demo, ProjectTreeService.TYPE.PLAN, root, folders, new ArrayList<>(), EnumConstants.ISSUES_FILL.YES,
                EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);

        assertEquals(smoke.getID(), folders.get(0).id);
        // Display names get outline numbers from the plan root: the first top folder is 1 and its
        // first child 1.1.
        assertEquals("1 Smoke", folders.get(0).name_display);
        assertEquals("1.1 Login", folders.get(0).folders.get(0).name_display);
        assertEquals(test.getKey(), folders.get(0).issues.get(0).key);
        // The plan root does not appear in the item's path, only Smoke.
        assertEquals(List.of("Smoke"), OPERATIONS.getPathByFolders(OPERATIONS.getPathByItem(demo, admin, ProjectTreeService.TYPE.PLAN, test.getKey())));
    }

    @Test
    void treeSearchGivesTheFolderPathOfEveryTreeItemOfAnIssue()
    {
        ProjectTreeFolder top = newFolder(demo, "Search", null);
        ProjectTreeFolder sub = newFolder(demo, "Sub", top);
        Issue test = newTest(demo, admin, "Found");
        Issue loose = newTest(demo, admin, "Not in a tree");
        TREE.addItem(demo, sub, test.getId(), admin, definition());

        // The result keeps the input order: index 0 for the placed test, index 1 for the loose
        // one.
        IssuePathListData data = CONTAINER.getComponent(TreeSearchService.class).getIssuePathListData(new ArrayList<>(List.of(test, loose)));

        assertEquals(test.getKey(), data.data.get(0).issue.key());
        IssuePath path = data.data.get(0).issuePaths.get(0);
        // The path string starts with the project's name and joins the folder names with slashes
        // down to the holding folder, whose id is given beside it.
        assertEquals("Demo Project/" + top.getName() + "/Sub", path.path);
        assertEquals("definition", path.type);
        assertEquals(sub.getID(), path.id);
        // An issue in no tree gets an empty path list rather than no entry.
        assertEquals(List.of(), data.data.get(1).issuePaths);
    }

    @Test
    void treeFilterKeepsOneSettingPerUserProjectAndTree()
    {
        ProjectTreeFilterService filters = CONTAINER.getComponent(ProjectTreeFilterService.class);
        ApplicationUser developer = signIn("developer");

        // A new filter starts BASIC as both the active and the submitted filter.
        ProjectTreeFilter initial = filters.getFilter(developer, demo, DEFINITION);
        assertEquals("BASIC BASIC", initial.getActiveFilter() + " " + initial.getSubmittedFilter());
        // Saving JQL trims it and makes ADVANCED both active and submitted.
        ProjectTreeFilter advanced = filters.saveFilterJQL(developer, demo, DEFINITION, " issuetype = Test ");
        assertEquals("ADVANCED ADVANCED issuetype = Test", advanced.getActiveFilter() + " " + advanced.getSubmittedFilter() + " " + advanced.getFilterJQL());
        // Saving by filter id 0 switches back to BASIC; the expected string holds an empty name
        // between two spaces and keeps the earlier JQL.
        ProjectTreeFilter saved = filters.saveFilterId(developer, demo, DEFINITION, 0, "Mine");
        assertEquals("BASIC  issuetype = Test", saved.getActiveFilter() + " " + saved.getFilterName() + " " + saved.getFilterJQL());
        // Switching flips only the active filter; the submitted one stays BASIC.
        ProjectTreeFilter switched = filters.switchActiveFilter(developer, demo, DEFINITION);
        assertEquals("ADVANCED BASIC", switched.getActiveFilter() + " " + switched.getSubmittedFilter());

        // Every call worked on one record for developer, DEMO and the definition tree; the plan
        // tree of the same user and project has a different one.
        assertEquals(initial.getID(), switched.getID());
        assertNotEquals(initial.getID(), filters.getFilter(developer, demo, ProjectTreeService.TYPE.PLAN).getID());
    }

    @Test
    void createsATestIssueInAFolderAsTheTreeServletDoes()
    {
        ProjectTreeFolder folder = newFolder(demo, "Created", null);
        // The issue is built as the tree servlet builds it: from IssueFactory, with issue type id
        // 10000, handed to createIssueObject under the map key "issue".
        MutableIssue builder = CONTAINER.getComponent(IssueFactory.class).getIssue();
        builder.setProjectObject(demo);
        builder.setIssueTypeObject(demo.getIssueTypes().stream().filter(type -> type.getId().equals("10000")).findFirst().get());
        builder.setSummary("Created in the tree");
        builder.setReporter(admin);
        builder.setDescription("Open the <sign-in> page\nSign in");

        Issue created = CONTAINER.getComponent(IssueManager.class).createIssueObject(admin, Map.of("issue", builder));
        ProjectTreeItem item = TREE.addItem(demo, folder, created.getId(), admin, definition());

        assertEquals(List.of(created.getKey()), keys(folder));
        ProjectTreeDataIssue detail = OPERATIONS.getIssueDetailHtml(admin, item, EnumConstants.DETAILS.NO);
        // The detail gives the issue type by name, Test for id 10000.
        assertEquals("Created in the tree Test admin", detail.summary + " " + detail.issueType + " " + created.getReporter().getName());
        // The HTML description escapes angle brackets and puts a br tag before each line break.
        assertEquals("Open the &lt;sign-in&gt; page<br/>\nSign in", detail.description_html);
    }

    @Test
    void projectSettingsStartWithDefaultsAndKeepTheLastNode()
    {
        ProjectSettingsService settingsService = CONTAINER.getComponent(ProjectSettingsService.class);
        ApplicationUser tester = signIn("tester");
        Project secured = project("SEC");

        // The first read for SEC answers a settings record, created if needed, with defaults
        // filled in.
        ProjectSettings settings = settingsService.getProjectSettings(tester, secured);
        // isBooleanTrue with false as fallback still answers true, so auto numbering starts
        // switched on.
        assertTrue(settingsService.isBooleanTrue(settings.getAutoNumbering(), false));
        // formLastFolderNode encodes folder id 1234 as the last definition node; storing and
        // reading back keeps the same record id.
        settings.setLastNodeForDef(settingsService.formLastFolderNode(1234));
        settingsService.storeProjectSettings(tester, secured, settings);

        String lastNode = settingsService.getProjectSettings(tester, secured).getLastNodeForDef();
        assertEquals(settings.getID(), settingsService.getProjectSettings(tester, secured).getID());
        assertTrue(settingsService.isLastNodeFolder(lastNode));
        assertEquals(1234, settingsService.getLastNodeId(lastNode));
        // An item node of id 7 is not a folder node, yet getLastNodeId recovers 7 from either
        // kind.
        assertFalse(settingsService.isLastNodeFolder(settingsService.formLastItemNode(7)));
        assertEquals(7, settingsService.getLastNodeId(settingsService.formLastItemNode(7)));
    }

    private List<String> keys(ProjectTreeFolder folder)
    {
        IssueManager issueManager = CONTAINER.getComponent(IssueManager.class);
        // getItem holds the issue id, which issueManager turns into the key; the order is that of
        // getItemsInFolder as seen by admin.
        return TREE.getItemsInFolder(demo, folder, DEFINITION, admin).stream().map(item -> issueManager.getIssueObject(item.getItem()).getKey())
                .collect(Collectors.toList());
    }
}
