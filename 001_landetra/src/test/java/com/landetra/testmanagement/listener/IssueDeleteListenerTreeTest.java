/*
 * Checks that deleting an issue through the host's issue manager removes everything this code
 * keeps for it. The test files two tests in one definition folder and stores a result row for one
 * of them directly through ActiveObjects. It then deletes that issue. Afterwards no result row may
 * point to the deleted issue, the folder may hold only the kept test, and no definition tree item
 * may reference the deleted id.
 */
package com.landetra.testmanagement.listener;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.service.ProjectTreeService;

/** Deleting an issue through the host: the listener drops its results, and the tree lets go of it. */
class IssueDeleteListenerTreeTest
{
    @Test
    void deletingAnIssueThroughTheHostDropsItsResultsAndItsTreeItem()
    {
        Project demo = project("DEMO");
        ApplicationUser admin = signIn("admin");
        ProjectTreeFolder folder = newFolder(demo, "Deleted", null);
        Issue deleted = newTest(demo, admin, "Deleted test");
        Issue kept = newTest(demo, admin, "Kept test");
        TREE.addItem(demo, folder, deleted.getId(), admin, definition());
        TREE.addItem(demo, folder, kept.getId(), admin, definition());
        ActiveObjects activeObjects = CONTAINER.getComponent(ActiveObjects.class);
        // The result row is written straight through ActiveObjects rather than a service, so only
        // the delete handling can remove it.
        ResultSummaryTest result = activeObjects.create(ResultSummaryTest.class);
        result.setIssueId(deleted.getId());
        result.save();

        // The delete goes through the host's issue manager, the same path a user's delete takes,
        // rather than through any of this code's services.
        CONTAINER.getComponent(IssueManager.class).deleteIssue(admin, deleted, false);

        // Looks up rows by the ISSUE_ID column the row's issue id is stored in.
        assertEquals(0, activeObjects.find(ResultSummaryTest.class, "ISSUE_ID = ?", deleted.getId()).length);
        // The kept test must stay in the folder, and it must be the only item there.
        assertEquals(List.of(kept.getId()), TREE.getItemsInFolder(demo, folder, ProjectTreeService.TYPE.DEFINITION, admin).stream()
                .map(item -> item.getItem()).collect(Collectors.toList()));
        // No definition tree item, in any folder or at the root, may still point to the deleted
        // issue.
        assertEquals(List.of(), TREE.getItemsByItemId(deleted.getId(), ProjectTreeService.TYPE.DEFINITION));
    }
}
