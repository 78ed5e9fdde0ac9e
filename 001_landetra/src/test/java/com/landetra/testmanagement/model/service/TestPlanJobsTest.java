/*
 * Drives test plans through the plan services, the copy operation and the plan servlet. PlanJobs
 * supplies the sample project, the admin user, unique plan names and the test issues. Most tests
 * build a plan tree of folders and tests, act on it, then read it back with children, which fills
 * the folder tree and the root-level issues through ProjectTreeOperationService with full
 * recursion. issues reuses children to return only the root issues; together with the folder list
 * these are the two inputs copyPlan takes. pagedNames walks the paged plan list page by page and
 * checks that the pages together cover the whole count.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.servlets.ServletHandlers;
import com.landetra.testmanagement.servlets.TestPlanServlet;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.EnumConstants.TESTPLANCHECK;

/** Test plans as the plan pages and the plan REST resources use them: create, fill, copy, list. */
class TestPlanJobsTest
{
    /**
     * A new PlanJobs per test instance; its constructor registers the sample project with the
     * permission service if that has not been done yet.
     */
    private final PlanJobs jobs = new PlanJobs();

    private final TestPlanOperationService planOperations = jobs.get(TestPlanOperationService.class);

    @Test
    void createsPlanAndAddsTests()
    {
        Issue login = jobs.test("Log in", "Open", "Submit");
        Issue logout = jobs.test("Log out", "Click");
        TestPlan plan = jobs.plan("Smoke");
        ProjectTreeFolder folder = jobs.folder(plan, null, "Session");
        jobs.add(plan, null, login);
        jobs.add(plan, folder, login, logout);

        TestPlanData data = planOperations.getTestPlan(plan, jobs.project, jobs.admin);
        // login sits at the root and in Session, so 3 entries in all; its steps count twice: 2 + 2
        // + 1 = 5.
        assertEquals(3, data.testCount);
        assertEquals(5, data.stepCount);
        assertTrue(jobs.plans.getTestPlans(jobs.project).stream().anyMatch(listed -> listed.getID() == plan.getID()));
        // Two places in one plan still list that plan only once for the issue.
        assertEquals(List.of(plan.getID()), planOperations.getTestPlansForIssue(jobs.project, login).stream().map(TestPlan::getID).collect(Collectors.toList()));
        // The path map is keyed by the plan ID as long; login's two places are expected to give
        // two folder entries.
        assertEquals(2, planOperations.getPlanPaths(jobs.project, List.of(plan), login).get((long) plan.getID()).folders.size());
    }

    @Test
    void copyRebuildsFoldersAndTests()
    {
        Issue first = jobs.test("Copy first", "One");
        Issue second = jobs.test("Copy second");
        TestPlan plan = jobs.plan("Regression");
        ProjectTreeFolder outer = jobs.folder(plan, null, "Outer");
        // first is added through the tree directly to get its ProjectTreeItem, because plan
        // parameter values are attached to the item rather than the issue.
        ProjectTreeItem firstItem = jobs.tree.addItem(jobs.project, null, first.getId(), jobs.admin, jobs.in(plan));
        jobs.add(plan, jobs.folder(plan, outer, "Inner"), second);
        Parameter user = jobs.get(ParameterService.class).createParameter("User", "anna");
        jobs.get(ParameterService.class).addParameter(user.getID(), first.getId());
        ParameterPlanValueService planValues = jobs.get(ParameterPlanValueService.class);
        // The plan item's value overrides the parameter's default, and the copy is expected to
        // carry this overridden value.
        planValues.saveParameterValue(firstItem, user, "bert");

        // as the plan page and the copy resource do it
        TestPlan copy = jobs.plans.createTestPlan(jobs.project, plan.getName() + " (copy)", plan.getDescription(), false, null, EnumConstants.COPY.YES);
        assertTrue(copy.getCopying());
        // The source tree is read twice, once for the folders and once for the root issues, to
        // build copyPlan's two lists.
        jobs.get(TestPlanCopyOperationService.class).copyPlan(jobs.admin, jobs.project, copy, children(plan, new ArrayList<>()), issues(plan));

        TestPlan stored = jobs.plans.getTestPlan(jobs.project, copy.getID());
        assertFalse(stored.getCopying());
        assertFalse(stored.getCopyingFailed());
        List<ProjectTreeDataIssue> copiedIssues = new ArrayList<>();
        List<ProjectTreeDataFolder> copiedFolders = children(stored, copiedIssues);
        // Only first is at the root; second sits two levels down, under Outer and then Inner.
        assertEquals(List.of(first.getId()), copiedIssues.stream().map(issue -> issue.issueId).collect(Collectors.toList()));
        // The copied item has its own ID, and the plan value is looked up through that item to
        // show it was carried over.
        assertEquals("bert", planValues.getParameterValue(jobs.tree.getItem(jobs.project, copiedIssues.get(0).id), user).getValue());
        assertEquals("Outer", copiedFolders.get(0).name);
        assertEquals("Inner", copiedFolders.get(0).folders.get(0).name);
        assertEquals(second.getId(), copiedFolders.get(0).folders.get(0).issues.get(0).issueId);
        assertEquals(2L, planOperations.getTestPlan(stored, jobs.project, jobs.admin).testCount);
    }

    @Test
    void planPageCopiesTheSettingsAndItsEditClearsTheConfiguration() throws Exception
    {
        Configuration browsers = jobs.get(TestConfigurationService.class).addConfiguration(jobs.project, PlanJobs.unique("Browsers"), "");
        TestPlan plan = jobs.plans.createTestPlan(jobs.project, PlanJobs.unique("Skippable"), "", true, browsers);
        TestPlanServlet servlet = jobs.container.createModule(TestPlanServlet.class);

        // post calls the request-data method and then the handler named, passing the JSON; the
        // reply's copy.id names the new plan, which must keep allowSkip.
        JSONObject reply = ServletHandlers.post(servlet, "getOperationCopyPlanRequestData", "handleCopyPlan", jobs.admin,
                new JSONObject().put("prj", jobs.project.getId()).put("plan", plan.getID()));
        assertTrue(jobs.plans.getTestPlan(jobs.project, reply.getJSONObject("copy").getLong("id")).getAllowSkip());
        // The edit request sends no configuration, so afterwards the plan's configuration reads 0.
        ServletHandlers.post(servlet, "getOperationEditPlanRequestData", "handleEditPlan", jobs.admin, new JSONObject().put("prj", jobs.project.getId())
                .put("plan", plan.getID()).put("name", plan.getName()).put("desc", "").put("allowSkip", true));
        assertEquals(0, jobs.plans.getTestPlan(jobs.project, plan.getID()).getConfiguration());
    }

    @Test
    void topLevelFoldersPlacedByPositionStayInThePlanTree()
    {
        TestPlan plan = jobs.plan("Positions");
        ProjectTreeFolder login = jobs.folder(plan, null, "Login");
        jobs.folder(plan, null, "Logout");
        ProjectTreeFolder session = jobs.folder(plan, login, "Session");

        // Moving Session to the no-parent ID at position 1 makes it the first top-level folder,
        // ahead of Login and Logout.
        jobs.tree.moveFolderPosition(jobs.project, session.getID(), jobs.tree.getNoParentId(), 1L, ProjectTreeService.TYPE.PLAN);
        assertEquals(List.of("Session", "Login", "Logout"), children(plan, new ArrayList<>()).stream().map(folder -> folder.name).collect(Collectors.toList()));

        // Adding a root folder at position 1 puts Setup first and shifts the others down by one.
        jobs.tree.addFolder(jobs.project, "Setup", "", null, jobs.in(plan), 1L);
        assertEquals(List.of("Setup", "Session", "Login", "Logout"), children(plan, new ArrayList<>()).stream().map(folder -> folder.name).collect(Collectors.toList()));
    }

    @Test
    void failedCopyIsMarkedAndLeftOutOfTheExecutionLists()
    {
        TestPlan copy = jobs.plans.createTestPlan(jobs.project, PlanJobs.unique("Broken copy"), "", false, null, EnumConstants.COPY.YES);
        ProjectTreeDataIssue missing = new ProjectTreeDataIssue();
        missing.issueId = 1;
        ProjectTreeDataFolder nameless = new ProjectTreeDataFolder();
        // A nameless folder and an issue ID 1 that this test never created are expected to make
        // the copy fail, with copying cleared and copyingFailed set.
        jobs.get(TestPlanCopyOperationService.class).copyPlan(jobs.admin, jobs.project, copy, new ArrayList<>(List.of(nameless)), new ArrayList<>(List.of(missing)));

        TestPlan stored = jobs.plans.getTestPlan(jobs.project, copy.getID());
        assertFalse(stored.getCopying());
        assertTrue(stored.getCopyingFailed());
        // A plan whose copy failed is expected to be left out of the execution data.
        assertTrue(planOperations.getExecutionDataForPlan(jobs.project, List.of(stored), 5).isEmpty());
    }

    @Test
    void planNamesAreCheckedTrimmedAndWithoutCase()
    {
        TestPlan plan = jobs.plan("Names");
        String taken = "  " + plan.getName().toUpperCase() + " ";
        // Padded upper case still matches; passing the plan itself as the one to skip turns the
        // same check into SUCCESS.
        assertEquals(TESTPLANCHECK.EXISTS, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, taken, "", null, null));
        assertEquals(TESTPLANCHECK.SUCCESS, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, taken, "", plan, null));
        assertEquals(TESTPLANCHECK.NAMEEMPTY, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, "   ", "", null, null));
        // 451 characters are expected to exceed the name limit and 1001 the description limit; a
        // configuration ID this test did not create gives CONFIG.
        assertEquals(TESTPLANCHECK.NAMELENGTH, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, "n".repeat(451), "", null, null));
        assertEquals(TESTPLANCHECK.DESCRIPTIONLENGTH, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, "Fresh", "d".repeat(1001), null, null));
        assertEquals(TESTPLANCHECK.CONFIG, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, "Fresh", "", null, 77L));
        assertEquals(plan.getID(), jobs.plans.getTestPlanByName(jobs.project, plan.getName().toUpperCase()).getID());

        jobs.plans.deleteTestPlan(jobs.project, plan);
        // After deletion the name is free again, while the plan is still known as deleted.
        assertEquals(TESTPLANCHECK.SUCCESS, jobs.plans.checkTestPlanDataForErrorsEnum(jobs.project, null, taken, "", null, null));
        assertTrue(jobs.plans.isPlanDeleted(jobs.project, plan.getID()));
    }

    @Test
    void savedFilterNarrowsThePlanList()
    {
        ApplicationUser tester = jobs.container.getStore().getUserByName("tester");
        TestPlanFilterService filters = jobs.get(TestPlanFilterService.class);
        TestPlan wanted = jobs.plan("Filtered Alpha");
        TestPlan other = jobs.plan("Filtered Beta");
        // A filter object is expected even before this user has saved one.
        assertNotNull(filters.getFilter(tester, jobs.project));

        // "ALPHA" is expected to match "Filtered Alpha" and not Beta, so the filter ignores case.
        filters.saveFilter(tester, jobs.project, "ALPHA");
        List<Integer> listed = jobs.plans.getTestPlans(jobs.project, filters.getFilter(tester, jobs.project)).stream().map(TestPlan::getID).collect(Collectors.toList());
        assertTrue(listed.contains(wanted.getID()));
        assertFalse(listed.contains(other.getID()));
        assertEquals("ALPHA", filters.saveFilter(tester, jobs.project, "ALPHA").getFilter());
    }

    @Test
    void pagedPlanListKeepsPlansWithExecutionsAfterDeletion()
    {
        // Other tests add plans to the same project, so counts are compared against this starting
        // value.
        int before = jobs.plans.getPaginatedTestPlansCount(jobs.project.getId());
        String prefix = PlanJobs.unique("Paged");
        List<TestPlan> created = new ArrayList<>();
        // Plans are created in the order c, a, b, but the paged list is expected to return them
        // sorted by name.
        for (String letter : List.of("c", "a", "b"))
        {
            created.add(jobs.plans.createTestPlan(jobs.project, prefix + " " + letter, "", false, null));
        }
        assertEquals(before + 3, jobs.plans.getPaginatedTestPlansCount(jobs.project.getId()));
        assertEquals(List.of(prefix + " a", prefix + " b", prefix + " c"), pagedNames(prefix, 2));

        jobs.add(created.get(0), null, jobs.test("Paged test", "Step"));
        jobs.run(created.get(0), "");
        // Plan c has an execution and a does not; after deleting both the count drops by one, and
        // the paged list keeps c and loses a.
        jobs.plans.deleteTestPlan(jobs.project, created.get(0));
        jobs.plans.deleteTestPlan(jobs.project, created.get(1));
        assertEquals(before + 2, jobs.plans.getPaginatedTestPlansCount(jobs.project.getId()));
        assertEquals(List.of(prefix + " b", prefix + " c"), pagedNames(prefix, 2));
        // With 1, all three plans come back; with 2, none do.
        assertEquals(3, jobs.plans.limitPlans(created, 1).size());
        assertTrue(jobs.plans.limitPlans(created, 2).isEmpty());
    }

    /** The names with the prefix over every page of the paged list, in page order. */
    private List<String> pagedNames(String prefix, int pageSize)
    {
        // The total is read once and bounds the page offsets.
        int count = jobs.plans.getPaginatedTestPlansCount(jobs.project.getId());
        List<String> names = new ArrayList<>();
        int seen = 0;
        for (int offset = 0; offset < count; offset += pageSize)
        {
            List<TestPlan> page = jobs.plans.getPaginatedTestPlansInclDeleted(jobs.project, offset, pageSize);
            seen += page.size();
            page.stream().map(TestPlan::getName).filter(name -> name.startsWith(prefix)).forEach(names::add);
        }
        // The rows across all pages must add up to the total, so no page was short.
        assertEquals(count, seen);
        return names;
    }

    private ArrayList<ProjectTreeDataFolder> children(TestPlan plan, List<ProjectTreeDataIssue> issues)
    {
        ArrayList<ProjectTreeDataFolder> folders = new ArrayList<>();
        ArrayList<ProjectTreeDataIssue> rootIssues = new ArrayList<>();
        // Fills the root folder's subfolders recursively with their issues, without details;
        // issues at the root go to a separate list.
        jobs.get(ProjectTreeOperationService.class).fillChildren(jobs.admin, null, jobs.project, ProjectTreeService.TYPE.PLAN,
                jobs.tree.getRootFolderForTestPlan(jobs.project, plan), folders, rootIssues, EnumConstants.ISSUES_FILL.YES,
                EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);
        // Root issues are appended to the caller's list, so one call returns both the folders and
        // the root issues.
        issues.addAll(rootIssues);
        return folders;
    }

    private ArrayList<ProjectTreeDataIssue> issues(TestPlan plan)
    {
        ArrayList<ProjectTreeDataIssue> issues = new ArrayList<>();
        // Only the root issues are kept; the folder list is thrown away.
        children(plan, issues);
        return issues;
    }
}
