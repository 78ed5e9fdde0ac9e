/*
 * Declares the operations on a project's test tree: folders and the items placed in them, split by
 * TYPE into a definition tree and a plan tree. It also covers lookups, duplicate and name checks,
 * moves, deletes, positions and reindexing. The interface carries the Active Objects
 * @Transactional annotation, so calls made through it run inside a transaction. Most methods pick
 * the tree with a TYPE, some with a TypeParam. ResultOperationServiceImpl relies on
 * getRootFolderForTestPlan to find where a plan's tree starts before walking it.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ProjectTreeItemMoveResult;
import com.landetra.testmanagement.model.objects.TypeParam;

import java.util.ArrayList;
import java.util.List;

@Transactional
public interface ProjectTreeService {
    /**
     * The read queries differ in what they need: getItems and the folder-scoped item queries also
     * take the acting user, while getAllItems and getAllIssueIdsForTree select the tree through a
     * TypeParam instead of a TYPE.
     */
    List<ProjectTreeFolder> getFolders(Project prj, TYPE type);
    List<ProjectTreeItem> getItems(Project prj, ApplicationUser appUser, TYPE type);
    List<ProjectTreeItem> getPlanItems(Project prj);
    List<ProjectTreeItem> getAllItems(Project prj, TypeParam typeParam);
    List<ProjectTreeItem> getAllItemsForIssue(Project prj, TYPE type, Issue issue);
    ArrayList<Issue> getAllIssuesForTree(Project prj, ApplicationUser user, TYPE type);
    ArrayList<String> getAllIssueIdsForTree(Project prj, TypeParam typeParam);
    List<ProjectTreeFolder> getChildrenFolders(Project prj, ProjectTreeFolder parent, TYPE type);
    boolean hasChildren(Project prj, ProjectTreeFolder folder, TYPE type);
    List<ProjectTreeItem> getItemsInFolder(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser appUser);
    List<ProjectTreeItem> getIssuesInFolder(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser appUser);
    List<ProjectTreeItem> getItemsInFolderToDelete(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser appUser);

    /**
     * Folder lookups take the id as a long here, but getFolderByParent takes its parent id as an
     * int.
     */
    ProjectTreeFolder getFolder(Project prj, long id);
    ProjectTreeFolder getFolderByName(Project project, ProjectTreeFolder folderParent, String name);
    ProjectTreeFolder getFolderByParent(Project prj, int parentId);

    List<ProjectTreeFolder> getAllDefinitionFolders(Project prj);
    List<ProjectTreeFolder> getAllPlanFolders(Project prj);

    ProjectTreeItem getItem(Project prj, long id);
    ProjectTreeItem getItemByIssueId(Project prj, long issueId);

    /**
     * Two overloads; the second adds an explicit Long position, while the first leaves placement
     * to the implementation.
     */
    ProjectTreeFolder addFolder(Project prj, String name, String description, ProjectTreeFolder parent, TypeParam typeParam);
    ProjectTreeFolder addFolder(Project prj, String name, String description, ProjectTreeFolder parent, TypeParam typeParam, Long position);
    /**
     * The first overload takes the acting user and no position; the second drops the user and
     * takes an explicit Long position instead.
     */
    ProjectTreeItem addItem(Project prj, ProjectTreeFolder folder, long issueId, ApplicationUser appUser, TypeParam typeParam);
    ProjectTreeItem addItem(Project prj, ProjectTreeFolder folder, long issueId, TypeParam typeParam, Long position);
    ProjectTreeItem getItemByAOId(Project prj, long id);
    ProjectTreeItem getItemByItemId(Project prj, long itemId, TYPE type);
    ProjectTreeItem getFolderTopItemByItemId(Project prj, long folderId, long itemId, TYPE type);
    /**
     * One overload works across projects and selects the tree with a TYPE; the other is scoped to
     * a project and takes a TypeParam.
     */
    List<ProjectTreeItem> getItemsByItemId(long itemId, TYPE type);
    List<ProjectTreeItem> getItemsByItemId(Project prj, long itemId, TypeParam typeParam);
    void setFolderBlocked(boolean blocked, long folderId, Project prj);
    boolean getFolderBlocked(long folderId, Project prj);
    boolean checkForDuplicateFolder(Project prj, long checkInFolderId, long folderId, TYPE type);
    boolean checkFolderExists(Project prj, String name, ProjectTreeFolder folderParent, Long folderId, TYPE type);
    boolean checkForDuplicateFolderName(Project prj, ProjectTreeFolder folderParent, String name, TYPE type);
    boolean checkForDuplicateFolderNameUpdate(Project prj, ProjectTreeFolder newParent, ProjectTreeFolder oldParent, String name, TYPE type);
    /**
     * Reports a single FolderValidationResult, so only one outcome comes back per call, unlike
     * validateNewExecutionData in ResultOperationServiceImpl, which collects several.
     */
    FolderValidationResult checkFolderDataForErrorsEnum(String name, String description, ProjectTreeFolder parentFolder, ProjectTreeFolder folder, Project project, TYPE type);
    void deleteFolder(Project prj, long folderId, ApplicationUser appUser);
    /**
     * Three deleteItem overloads: by project and id, by id alone, and by issue and TYPE; only the
     * issue variant returns a boolean.
     */
    void deleteItem(Project prj, long itemId);
    void deleteItem(long itemId);
    boolean deleteItem(Issue issue, TYPE type);
    void moveFolder(Project prj, long folderId, long targetFolderId, TYPE type);
    void moveFolderByPosition(Project prj, long folderId, long targetFolderId, TYPE type);
    void moveFolderPosition(Project prj, long fromId, long toId, Long position, TYPE type);
    void moveItem(Project prj, long itemId, long targetFolderId, ApplicationUser appUser, TYPE type);
    /**
     * Of the move operations, only this one returns a result object; the others return nothing.
     */
    ProjectTreeItemMoveResult moveItemByPosition(Project prj, long itemId, long toFolderId, long toItemId, ApplicationUser appUser, TYPE type);
    void moveItemByPositionAndTime(ProjectTreeItem item, long targetFolderId, ProjectTreeItem toItem, long newPositionTime);
    long getActualFolderPosition(Project prj, ProjectTreeFolder folder);
    long getActualItemPosition(Project prj, long folderId, long itemId);
    long getItemCountInFolder(Project prj, long folderId);
    ProjectTreeItem getItemByFolderAndPositionMax(Project prj, long folderId, long position);
    ProjectTreeItem getPrevItemByFolderAndPosition(Project prj, long folderId, long position);
    ProjectTreeItem getAfterItemByFolderAndPosition(Project prj, long folderId, long position);
    void renameFolder(Project prj, long folderId, String name);
    ProjectTreeFolder editFolder(Project prj, long folderId, String name, String description);
    ProjectTreeFolder updateTempFolderDescription(Project prj, String tempFolderId, long newFolderId);
    /**
     * These values are exposed as methods rather than constants, so callers must ask the service
     * instance for the no-parent id, plan root base and invalid folder id.
     */
    long getNoParentId();
    long getPlanRootFolderBase();
    long getInvalidFolderId();
    List<String> getInvalidFolderChars();
    TYPE getTypeByInteger(int i);
    List<Long> getItemsFlat(Project prj, TYPE type);
    ProjectTreeFolder addRootForTestPlan(Project prj, TestPlan testPlan);
    ProjectTreeFolder getRootFolderForTestPlan(Project prj, TestPlan testPlan);
    long getNextFolderPosition(Project prj, ProjectTreeFolder folderParent, TYPE type);
    long getNextItemPosition(Project prj, ProjectTreeFolder folder);
    ProjectTreeItem getItemByEntityId(int entityId);
    void reindexDefinitionFolder(Project project, ProjectTreeFolder folder, TYPE type);
    void reindexDefinitionFolderItems(Project project, ProjectTreeFolder folder, TYPE type, ApplicationUser user);
    /**
     * Selects which tree a call works on; each constant carries a fixed int, DEFINITION 1 and PLAN
     * 2, that getValue returns.
     */
    enum TYPE {
        DEFINITION(1),
        PLAN(2);
        private final int value;

        TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Outcomes of checkFolderDataForErrorsEnum: SUCCESS or one kind of failure, covering name
     * length, empty name, invalid characters, invalid parent, type mismatch, description length
     * and an already existing folder.
     */
    enum FolderValidationResult {
        SUCCESS, NAMELENGTH, NAMEEMPTY, NAMEINVALIDCHARS, INVALIDPARENT, TYPEMISMATCH, DESCRIPTIONLENGTH, EXISTS
    }

    /**
     * Unlike the move methods, which take long folder ids, this one declares the target folder id
     * as an int, so a caller holding a long id must narrow it.
     */
    boolean folderAncestryValidation(Project project, ProjectTreeFolder sourceFolder, int targetFolderId, TYPE type);

    /**
     * The previous parent and the position from before the move are passed in so that the folder
     * or item can be put back where it was before the move.
     */
    void revertToPreviousParent(Project project, ProjectTreeFolder folder, ProjectTreeItem item, long prevParentBeforeMove, long prevPositionBeforeMove);
}
