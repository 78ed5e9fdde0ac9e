/*
 * Exercises the folders of the definition tree through the container and tree service shared from
 * DefinitionTrees, with each test building its own top folder whose nanoTime suffix keeps it apart
 * from other runs. Folders are made through the operation service or newFolder, and their order is
 * read back through names(), which renders each child as name:position in the order
 * getChildrenFolders returns. Moves copy the resource's two-step sequence in moveAsResource: into
 * the target first, then to the wanted position followed by a reindex. Validation goes through
 * validate(), which fixes the project to DEMO and the tree type to DEFINITION.
 */
package com.landetra.testmanagement.model.service;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.DESCRIPTIONLENGTH;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.EXISTS;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.INVALIDPARENT;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.NAMEEMPTY;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.NAMEINVALIDCHARS;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.NAMELENGTH;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.SUCCESS;
import static com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult.TYPEMISMATCH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult;

/** Creating, validating, renaming, moving and deleting the folders of a test definition tree. */
class DefinitionTreeFoldersTest
{
    /**
     * Tree type for the read, move and reindex calls; writes take the matching TypeParam from
     * definition() instead.
     */
    private static final ProjectTreeService.TYPE DEFINITION = ProjectTreeService.TYPE.DEFINITION;

    /**
     * project() also registers DEMO with the permission service, so every test instance activates
     * it before touching the tree.
     */
    private final Project demo = project("DEMO");

    /**
     * The signed-in admin is the user passed to the item calls in the delete test.
     */
    private final ApplicationUser admin = signIn("admin");

    @Test
    void createsFoldersAndRefusesASecondOfTheSameNameIgnoringCase()
    {
        // A null parent puts the top folder under the no-parent id, as the assertion on getParent
        // below requires.
        ProjectTreeOperationService operations = CONTAINER.getComponent(ProjectTreeOperationService.class);
        ProjectTreeDataFolder top = operations.createFolder(demo, definition(), null, "Sign in " + System.nanoTime(), "Sign-in tests");
        ProjectTreeFolder topFolder = TREE.getFolder(demo, top.id);
        ProjectTreeDataFolder login = operations.createFolder(demo, definition(), topFolder, "Login", null);

        assertEquals("Sign-in tests", topFolder.getDescription());
        assertEquals(TREE.getNoParentId(), topFolder.getParent());
        assertEquals(top.id, login.parent);
        // The duplicate check trims and ignores case, so " LOGIN " clashes with "Login";
        // createFolder answers null rather than throwing, and the children stay at the single
        // entry Login:1.
        assertNull(operations.createFolder(demo, definition(), topFolder, " LOGIN ", null));
        assertEquals("Login:1", names(TREE.getChildrenFolders(demo, topFolder, DEFINITION)));
        // Logout is added at position 1 under the same parent; the positions are checked only
        // after reindexDefinitionFolder, which must leave Logout:1 and push Login to 2.
        TREE.addFolder(demo, "Logout", "", topFolder, definition(), 1L);
        TREE.reindexDefinitionFolder(demo, topFolder, DEFINITION);
        assertEquals("Logout:1 Login:2", names(TREE.getChildrenFolders(demo, topFolder, DEFINITION)));
        // A blank name is not treated like a duplicate: instead of null, createFolder throws.
        assertThrows(InvalidParameterException.class, () -> operations.createFolder(demo, definition(), topFolder, " ", null));
    }

    @Test
    void validationAnswersTheFirstRuleAFolderBreaks()
    {
        ProjectTreeFolder top = newFolder(demo, "Rules", null);
        ProjectTreeFolder login = newFolder(demo, "Login", top);

        // Each call breaks at most one rule, so the answer names that rule; parent top holds
        // Login, which the EXISTS and edit cases rely on.
        assertEquals(NAMEEMPTY, validate(" ", null, top, null));
        // The limits are 250 characters for a name and 450 for a description: 251 gives
        // NAMELENGTH, 451 gives DESCRIPTIONLENGTH, and both exactly at the limit pass together.
        assertEquals(NAMELENGTH, validate("n".repeat(251), null, top, null));
        assertEquals(SUCCESS, validate("n".repeat(250), "d".repeat(450), top, null));
        assertEquals(DESCRIPTIONLENGTH, validate("Logout", "d".repeat(451), top, null));
        assertEquals(NAMEINVALIDCHARS, validate("Log/out", null, top, null));
        // Against the sibling Login, " login " is a clash once trimmed and compared without case.
        assertEquals(EXISTS, validate(" login ", null, top, null));
        // Passing the folder being edited leaves it out of the duplicate check, so renaming Login
        // to LOGIN is allowed.
        assertEquals(SUCCESS, validate("LOGIN", null, top, login));
        // In a plan tree a null parent is refused as INVALIDPARENT, and a definition-tree folder
        // as parent gives TYPEMISMATCH.
        assertEquals(INVALIDPARENT, TREE.checkFolderDataForErrorsEnum("Smoke", null, null, null, demo, ProjectTreeService.TYPE.PLAN));
        assertEquals(TYPEMISMATCH, TREE.checkFolderDataForErrorsEnum("Smoke", null, top, null, demo, ProjectTreeService.TYPE.PLAN));
    }

    @Test
    void editsAndRenamesAFolderOnlyInItsOwnProject()
    {
        Project secured = CONTAINER.getComponent(ProjectManager.class).getProjectObjByKey("SEC");
        ProjectTreeFolder folder = newFolder(demo, "Edit", null);

        // A null description on edit is stored as the empty string.
        TREE.editFolder(demo, folder.getID(), "Edited", null);
        assertEquals("", TREE.getFolder(demo, folder.getID()).getDescription());
        TREE.renameFolder(demo, folder.getID(), "Renamed");

        // The folder belongs to DEMO, so edit and rename through SEC throw and a lookup through
        // SEC finds nothing; the name set through DEMO survives.
        assertThrows(InvalidParameterException.class, () -> TREE.renameFolder(secured, folder.getID(), "Moved away"));
        assertThrows(InvalidParameterException.class, () -> TREE.editFolder(secured, folder.getID(), "Moved away", ""));
        assertNull(TREE.getFolder(secured, folder.getID()));
        assertEquals("Renamed", TREE.getFolder(demo, folder.getID()).getName());
    }

    @Test
    void movesFoldersAsTheDefinitionResourceAndTheTreeServletDo()
    {
        // Tree for the moves: top holds A and B, A holds A1, A2, A3 and B holds B1.
        ProjectTreeFolder top = newFolder(demo, "Moves", null);
        ProjectTreeFolder a = newFolder(demo, "A", top);
        ProjectTreeFolder b = newFolder(demo, "B", top);
        ProjectTreeFolder a1 = newFolder(demo, "A1", a);
        newFolder(demo, "A2", a);
        ProjectTreeFolder a3 = newFolder(demo, "A3", a);
        newFolder(demo, "B1", b);
        TREE.getChildrenFolders(demo, top, DEFINITION);
        TREE.getChildrenFolders(demo, a, DEFINITION);
        TREE.getChildrenFolders(demo, b, DEFINITION);

        // Moving A1 into B at position 1 gives B the order A1:1 B1:2, and A closes its gap to A2:1
        // A3:2.
        moveAsResource(a1, b, 1);
        assertEquals("A1:1 B1:2", names(TREE.getChildrenFolders(demo, b, DEFINITION)));
        assertEquals("A2:1 A3:2", names(TREE.getChildrenFolders(demo, a, DEFINITION)));

        // True means B holds no folder named A3, so the move may go ahead; moveFolder then appends
        // A3 at the end as position 3 and records A as its previous parent.
        assertTrue(TREE.checkForDuplicateFolder(demo, b.getID(), a3.getID(), DEFINITION));
        TREE.moveFolder(demo, a3.getID(), b.getID(), DEFINITION);
        assertEquals("A1:1 B1:2 A3:3", names(TREE.getChildrenFolders(demo, b, DEFINITION)));
        assertEquals("A2:1", names(TREE.getChildrenFolders(demo, a, DEFINITION)));
        assertEquals(a.getID(), TREE.getFolder(demo, a3.getID()).getPreviousParent());

        newFolder(demo, "A2", b);
        // With an A2 now in B, moving A's remaining A2 into B is reported false because of the
        // name clash.
        assertFalse(TREE.checkForDuplicateFolder(demo, b.getID(), TREE.getChildrenFolders(demo, a, DEFINITION).get(0).getID(), DEFINITION));
        // Moving A1 under top passes, while moving top under B, one of its own descendants, fails;
        // moving B into itself throws.
        assertTrue(TREE.folderAncestryValidation(demo, top, a1.getID(), DEFINITION));
        assertFalse(TREE.folderAncestryValidation(demo, b, top.getID(), DEFINITION));
        assertThrows(InvalidParameterException.class, () -> TREE.moveFolder(demo, b.getID(), b.getID(), DEFINITION));
    }

    @Test
    void deletesAFolderWithItsSubfoldersAndItemsAndClosesTheGap()
    {
        // X holds X1 with the test deep; X itself holds shallow; Y is the sibling that must close
        // the gap.
        ProjectTreeFolder top = newFolder(demo, "Deletes", null);
        ProjectTreeFolder x = newFolder(demo, "X", top);
        ProjectTreeFolder y = newFolder(demo, "Y", top);
        ProjectTreeFolder x1 = newFolder(demo, "X1", x);
        Issue deep = newTest(demo, admin, "Deep test");
        Issue shallow = newTest(demo, admin, "Shallow test");
        TREE.addItem(demo, x1, deep.getId(), admin, definition());
        TREE.addItem(demo, x, shallow.getId(), admin, definition());
        assertEquals("X:1 Y:2", names(TREE.getChildrenFolders(demo, top, DEFINITION)));

        // Deleting X takes its subfolder and the tree items of both tests, but the issues remain
        // in the host; Y keeps its id and moves from position 2 to 1.
        TREE.deleteFolder(demo, x.getID(), admin);

        assertNull(TREE.getFolder(demo, x1.getID()));
        assertEquals(List.of(), TREE.getItemsByItemId(deep.getId(), DEFINITION));
        assertEquals(List.of(), TREE.getItemsByItemId(shallow.getId(), DEFINITION));
        assertNotNull(CONTAINER.getComponent(IssueManager.class).getIssueObject(deep.getId()));
        assertEquals("Y:1", names(TREE.getChildrenFolders(demo, top, DEFINITION)));
        assertEquals(y.getID(), TREE.getChildrenFolders(demo, top, DEFINITION).get(0).getID());
    }

    /** The moves of the definition resource's folder move: into the folder, then to the position. */
    private void moveAsResource(ProjectTreeFolder from, ProjectTreeFolder to, long position)
    {
        // The folder first lands in the target; only when its actual position differs from the
        // wanted one is it moved to that position and the target's children renumbered.
        TREE.moveFolderByPosition(demo, from.getID(), to.getID(), DEFINITION);
        if (TREE.getActualFolderPosition(demo, TREE.getFolder(demo, from.getID())) != position)
        {
            TREE.moveFolderPosition(demo, from.getID(), to.getID(), position, DEFINITION);
            TREE.reindexDefinitionFolder(demo, to, DEFINITION);
        }
    }

    /**
     * A null folder validates a new folder under parent; a non-null folder validates an edit of
     * that folder.
     */
    private FolderValidationResult validate(String name, String description, ProjectTreeFolder parent, ProjectTreeFolder folder)
    {
        return TREE.checkFolderDataForErrorsEnum(name, description, parent, folder, demo, DEFINITION);
    }

    static String names(List<ProjectTreeFolder> folders)
    {
        // For Logout at 1 and Login at 2 this gives "Logout:1 Login:2"; an empty list gives the
        // empty string.
        return folders.stream().map(folder -> folder.getName() + ":" + folder.getPosition()).collect(Collectors.joining(" "));
    }
}
