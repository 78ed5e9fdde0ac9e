/*
 * Starts CopyFolderToTreeTask.startJob the way the tree servlet does, with a fresh test plan of
 * the DEMO project as the target tree, and checks both the copy style it returns and what ends up
 * in the plan tree. Each test instance creates its own plan, named with System.nanoTime so that
 * names never clash, and uses that plan's root folder as the default target. The task fills in the
 * progress object, and the tests read it either as soon as a SYNC start returns or by polling
 * until an ASYNC job finishes. start builds the check result and the services that the task needs,
 * and itemsIn reads back the issue ids placed in a plan folder.
 */
package com.landetra.testmanagement.task;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.CopyFolderToTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.ServletHelper;

/** Copying folders and tests into a plan tree, inline or as a scheduled job, as the tree servlet starts it. */
class CopyFolderToTreeTaskTest
{
    private static final ProjectTreeService.TYPE PLAN = ProjectTreeService.TYPE.PLAN;

    private final Project demo = project("DEMO");

    private final ApplicationUser admin = signIn("admin");

    private final TestPlan plan = CONTAINER.getComponent(TestPlanService.class).createTestPlan(demo, "Copy " + System.nanoTime(), "", false, null);

    private final ProjectTreeFolder root = TREE.getRootFolderForTestPlan(demo, plan);

    /**
     * Points at the PLAN tree of this plan. It is used both to add plan folders and as the tree
     * type the task copies into.
     */
    private final TypeParam planTree = new TypeParam(PLAN, root, plan);

    /**
     * The progress the task writes: finished, withError, step and end are read after the copy.
     */
    private final CopyFolderToTreeProgress progress = new CopyFolderToTreeProgress();

    @Test
    void copiesADefinitionFolderIntoThePlanTreeUnderAFreeName()
    {
        // Builds a definition folder "Smoke" with a subfolder "Login" and one test in each, so the
        // copy has to rebuild a nested structure.
        ProjectTreeFolder source = newFolder(demo, "Smoke", null);
        ProjectTreeFolder login = newFolder(demo, "Login", source);
        Issue inFolder = newTest(demo, admin, "In the folder");
        Issue inSubfolder = newTest(demo, admin, "In the subfolder");
        TREE.addItem(demo, source, inFolder.getId(), admin, definition());
        TREE.addItem(demo, login, inSubfolder.getId(), admin, definition());
        // A plan folder "SMOKE" already sits in the plan root. The copy is then expected to be
        // named "Smoke (1)", which shows that the name clash is found regardless of case.
        TREE.addFolder(demo, source.getName().toUpperCase(), "", null, planTree);
        ProjectTreeDataFolder folder = new ProjectTreeDataFolder();
        folder.name = source.getName();
        folder.id = source.getID();
        // Fills folder.folders and folder.issues recursively from the definition tree, with issues
        // but without details. This is the folder data the copy receives.
        CONTAINER.getComponent(ProjectTreeOperationService.class).fillChildren(admin, null, demo, ProjectTreeService.TYPE.DEFINITION, source,
                folder.folders, folder.issues, EnumConstants.ISSUES_FILL.YES, EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);
        CopyFolderToTreeData data = new CopyFolderToTreeData();
        data.folder = folder;
        data.issueArrayList.addAll(folder.issues);

        // A copy this small runs SYNC, inline, so progress is already final when startJob returns.
        assertEquals(CopyFolderToTreeTask.CopyStyle.SYNC, start(root, data, progress));

        assertTrue(progress.finished && !progress.withError);
        // The copy keeps the subfolder name and puts each test in the matching copied folder.
        // Neither folder is left blocked, and the test's definition item stays in the source
        // folder, so the copy does not move it.
        ProjectTreeFolder copy = TREE.getFolderByName(demo, root, source.getName() + " (1)");
        ProjectTreeFolder loginCopy = TREE.getChildrenFolders(demo, copy, PLAN).get(0);
        assertEquals("Login", loginCopy.getName());
        assertEquals(List.of(inFolder.getId()), itemsIn(copy));
        assertEquals(List.of(inSubfolder.getId()), itemsIn(loginCopy));
        assertFalse(TREE.getFolderBlocked(root.getID(), demo) || TREE.getFolderBlocked(copy.getID(), demo));
        assertEquals(source.getID(), TREE.getItemByItemId(demo, inFolder.getId(), ProjectTreeService.TYPE.DEFINITION).getFolder());
    }

    @Test
    void copiesOfAThousandStepsStartedTogetherRunAsScheduledJobs() throws Exception
    {
        Issue test = newTest(demo, admin, "Copied later");
        ProjectTreeFolder later = TREE.addFolder(demo, "Later", "", null, planTree);
        CopyFolderToTreeProgress laterProgress = new CopyFolderToTreeProgress();
        CopyFolderToTreeData data = new CopyFolderToTreeData();
        // 999 negative ids that match no issue, plus one real test, make 1000 entries. The step
        // count covers all 1000, yet only the real test is placed and no error is reported.
        for (long missing = 1; missing < 1000; missing++)
        {
            data.issueArrayList.add(issue(-missing));
        }
        data.issueArrayList.add(issue(test.getId()));

        // Two copies of the same data, started back to back into different folders, both run ASYNC
        // and each place the test.
        assertEquals(CopyFolderToTreeTask.CopyStyle.ASYNC, start(root, data, progress));
        assertEquals(CopyFolderToTreeTask.CopyStyle.ASYNC, start(later, data, laterProgress));
        // Polls every 100 ms, for at most 300 rounds (30 s), and stops as soon as both jobs report
        // finished.
        for (int wait = 0; wait < 300 && !(progress.finished && laterProgress.finished); wait++)
        {
            Thread.sleep(100);
        }

        assertTrue(progress.finished && !progress.withError);
        assertTrue(laterProgress.finished && !laterProgress.withError);
        assertEquals("1000/1000", progress.step + "/" + progress.end);
        assertEquals(List.of(test.getId()), itemsIn(root));
        assertEquals(List.of(test.getId()), itemsIn(later));
    }

    @Test
    void aCopyIntoAFolderDeletedMeanwhileEndsWithAnError()
    {
        // The target folder is deleted before the copy starts, so the task must end with withError
        // set and put the test into no plan folder.
        ProjectTreeFolder target = TREE.addFolder(demo, "Gone", "", null, planTree);
        TREE.deleteFolder(demo, target.getID(), admin);
        Issue test = newTest(demo, admin, "Not copied");
        CopyFolderToTreeData data = new CopyFolderToTreeData();
        data.issueArrayList.add(issue(test.getId()));

        // The returned style is not checked here; only the final progress and the empty item list
        // matter.
        start(target, data, progress);

        assertTrue(progress.finished && progress.withError);
        assertEquals(List.of(), TREE.getItemsByItemId(test.getId(), PLAN));
    }

    private CopyFolderToTreeTask.CopyStyle start(ProjectTreeFolder target, CopyFolderToTreeData data, CopyFolderToTreeProgress copyProgress)
    {
        // Only appUser is set on the check result; the task gets the admin from it.
        ServletHelper.CheckResult check = new ServletHelper().new CheckResult();
        check.appUser = admin;
        return CopyFolderToTreeTask.startJob(check, CONTAINER.getComponent(PluginScheduler.class),
                CONTAINER.getComponent(CopyFolderToTreeOperationService.class), target, demo, data, copyProgress, planTree);
    }

    private List<Long> itemsIn(ProjectTreeFolder folder)
    {
        // Maps each tree item in the plan folder to the issue id it holds.
        return TREE.getItemsInFolder(demo, folder, PLAN, admin).stream().map(item -> item.getItem()).collect(Collectors.toList());
    }

    private static ProjectTreeDataIssue issue(long issueId)
    {
        // Only issueId is set; the copy needs no other field of the issue data.
        ProjectTreeDataIssue issue = new ProjectTreeDataIssue();
        issue.issueId = issueId;
        return issue;
    }
}
