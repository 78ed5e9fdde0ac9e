/*
 * Builds projects, folders and tests through the DefinitionTrees helpers, then renders the
 * issue-paths-tab and test-steps-tab modules found among the container's issue tab panels and
 * checks their HTML. The first test shows that a test placed in a folder tree gets one path row
 * and one steps entry, while a test in no tree gets none. The second shows that both tabs render
 * nothing while the project is removed from PermissionAccessService and render again once it is
 * added back.
 */
package com.landetra.testmanagement.issuetabs;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.TestStepService;

import standin.host.PluginContainer.TabPanel;
import standin.platform.IssueTabPanelModule;

/** The issue tabs of the test paths and the test steps, as the host's issue view shows them. */
class DefinitionIssueTabsTest
{
    /**
     * This runs on construction, so each test method, which JUnit runs on a fresh instance, acts
     * as admin.
     */
    private final ApplicationUser admin = signIn("admin");

    @Test
    void pathsAndStepsTabsShowForATestInTheDefinitionTree()
    {
        Project demo = project("DEMO");
        ProjectTreeFolder top = newFolder(demo, "Tabs", null);
        ProjectTreeFolder sub = newFolder(demo, "Sub", top);
        Issue test = newTest(demo, admin, "In the tree");
        Issue loose = newTest(demo, admin, "In no tree");
        // Only test is placed, under sub; loose stays outside every tree to give the empty case
        // below.
        TREE.addItem(demo, sub, test.getId(), admin, definition());
        CONTAINER.getComponent(TestStepService.class).createTestStep(test, "Open", "Open the sign-in page", "The form shows");

        List<String> paths = panel("issue-paths-tab").renderActions(test, admin);
        assertEquals(1, paths.size());
        assertTrue(paths.get(0).contains("<tr data-issue-key=\"" + test.getKey() + "\">"), paths.get(0));
        // The path cell joins the folder chain from the top, each name after a slash: "/" + top +
        // "/Sub".
        assertTrue(paths.get(0).contains(">DEMO</a></td><td>/" + top.getName() + "/Sub</td>"), paths.get(0));
        List<String> steps = panel("test-steps-tab").renderActions(test, admin);
        assertEquals(1, steps.size());
        // The first step is numbered 1, and its three texts appear in the order they were passed
        // to createTestStep.
        assertTrue(steps.get(0).contains("<td>1</td><td>Open</td><td>Open the sign-in page</td><td>The form shows</td>"), steps.get(0));

        // loose has neither a tree place nor steps, so both tabs give an empty list rather than an
        // empty row.
        assertEquals(List.of(), panel("issue-paths-tab").renderActions(loose, admin));
        assertEquals(List.of(), panel("test-steps-tab").renderActions(loose, admin));
    }

    @Test
    void tabsShowOnlyOnceTheProjectIsActivated()
    {
        Project secured = project("SEC");
        PermissionAccessService access = CONTAINER.getComponent(PermissionAccessService.class);
        Issue test = newTest(secured, admin, "Secured test");
        TREE.addItem(secured, newFolder(secured, "Tabs", null), test.getId(), admin, definition());

        // Removing the project hides both tabs even though the test is already in the tree.
        access.removeProject(secured.getId());
        assertEquals(List.of(), panel("issue-paths-tab").renderActions(test, admin));
        assertEquals(List.of(), panel("test-steps-tab").renderActions(test, admin));

        access.addProject(secured.getId());
        assertEquals(1, panel("issue-paths-tab").renderActions(test, admin).size());
        // No step was created for this test, yet the steps tab still gives one entry, so it shows
        // for a tree test of an activated project whether or not it has steps.
        assertEquals(1, panel("test-steps-tab").renderActions(test, admin).size());
    }

    private static IssueTabPanelModule panel(String key)
    {
        // get() throws NoSuchElementException when no module has the key, so a renamed tab key
        // fails the test here rather than at an assertion.
        return CONTAINER.getIssueTabPanels().stream().map(TabPanel::getModule).filter(module -> module.getModule().getKey().equals(key))
                .findFirst().get();
    }
}
