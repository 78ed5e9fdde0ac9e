/*
 * Stores and maintains two kinds of project trees, definition trees and per-plan trees, as
 * ActiveObjects folder rows and item rows that point at Jira issue IDs. Folders form a hierarchy
 * through their PARENT column and keep a TREE_POSITION among siblings. Items live in a FOLDER and
 * are ordered by TREE_POSITION and then by TREE_POSITION_TIME, which lets an item be slotted
 * between two others without renumbering every position. Many public methods take one cluster-wide
 * named lock and call each other while holding it, so the code relies on that lock being
 * re-entrant for the owning thread. Readers filter items by issue existence and browse permission,
 * repair zero positions as a side effect, and pass results through AoSanitizer. Moves store the
 * previous parent in each row, which revertToPreviousParent reads to put a folder or item back.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.ProjectTreeItemMoveResult;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.QueryHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.LongStream;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.lang3.StringUtils;

public class ProjectTreeServiceImpl implements ProjectTreeService {

    /**
     * Per-instance JVM lock used instead of the cluster lock by getIssuesInFolder, the two
     * duplicate-name checks and getFolderTopItemByItemId; a ReentrantLock only orders threads
     * inside this process.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Tells deleteFolder whether to close the gap left in the sibling positions; only the top
     * folder of a deletion gets YES, since its descendants are removed together with it.
     */
    private enum DELETE_REPOS
    {
        YES, NO
    }

    /**
     * NORMAL appends a moved folder after the last child of the target, while BYPOS inserts it at
     * a given position and shifts siblings in both the old and the new parent.
     */
    private enum MOVE_MODE
    {
        NORMAL, BYPOS
    }

    private final ActiveObjects _ao;
    private final PermissionManager _permissionManager;
    private final IssueManager _issueManager;
    private final IssueOperationService _issueOperationService;
    private final ClusterLockService _clusterLockService;
    /**
     * One name shared by every cluster-locked method here, so reads and writes of the trees of all
     * projects take turns across nodes, not just within one project.
     */
    private static final String LOCK_NAME = ProjectTreeServiceImpl.class.getName() + ".myLockedTask";
    private final AttachmentService _attachmentService;

    /**
     * Gap kept below an item's renumbered time when another item is slotted in front of it after
     * repositionItems; being smaller than the 8000 step, the new time lands between the two
     * neighbours.
     */
    private static final long midFactorReposition = 2000L;
    /**
     * First TREE_POSITION_TIME that repositionItems hands out inside one position group; each
     * following row gets 8000 more.
     */
    private static final long startReposition = 30000L;

    /**
     * Characters that make checkFolderDataForErrorsEnum reject a folder name with
     * NAMEINVALIDCHARS; the list built by Arrays.asList is fixed in size.
     */
    public final List<String> invalidFolderChars = Arrays.asList("\\", "/", ":", "*", "?", "\"", "<", ">", "|");

    /**
     * Instantiates a new project tree service impl.
     *
     * @param ao the ao
     */
    public ProjectTreeServiceImpl(
            ActiveObjects ao,
            PermissionManager permissionManager,
            IssueManager issueManager,
            IssueOperationService issueOperationService,
            AttachmentService attachmentService,
            ClusterLockService clusterLockService)
    {
        _ao = ao;
        _permissionManager = permissionManager;
        _issueManager = issueManager;
        _issueOperationService = issueOperationService;
        _attachmentService = attachmentService;
        _clusterLockService = clusterLockService;
    }

    /**
     * Deletes the item row with this entity ID, whatever its project; a missing ID is ignored. The
     * long is cast to int for the lookup.
     */
    @Override
    public void deleteItem(long aoId)
    {
        // Each locked method fetches the named cluster lock, locks it before the try and unlocks
        // it in finally, so the lock is released even when a validation below throws.
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            ProjectTreeItem item = _ao.get(ProjectTreeItem.class, (int) aoId);
            if (item != null)
            {
                _ao.delete(item);
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Top-level folders of one tree type, i.e. the children of a null parent, which
     * getChildrenFolders matches as PARENT -1; zero positions are repaired on the way.
     */
    @Override
    public List<ProjectTreeFolder> getFolders(Project prj, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            return AoSanitizer.sanitize(getChildrenFolders(prj, null, type));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Flat list of every definition folder (tree type 1) in the project at every depth; the query
     * has no order clause, so the order is whatever the database returns.
     */
    @Override
    public List<ProjectTreeFolder> getAllDefinitionFolders(Project prj)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null == prj)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder[] folders = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND TREE_TYPE = 1", prj.getId())
            );

            return AoSanitizer.sanitize(Arrays.asList(folders));
        }
        finally
        {
            l.unlock();
        }

    }

    /**
     * Every plan folder (tree type 2) of all plans in the project; the PARENT > 0 condition drops
     * rows whose parent id is zero or negative.
     */
    @Override
    public List<ProjectTreeFolder> getAllPlanFolders(Project prj)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null == prj)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder[] folders = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND TREE_TYPE = 2 AND PARENT > 0", prj.getId())
            );

            return AoSanitizer.sanitize(Arrays.asList(folders));
        }
        finally
        {
            l.unlock();
        }

    }

    /**
     * Looks the item up by entity ID but only inside the given project, so an ID that belongs to
     * another project yields null rather than that row.
     */
    @Override
    public ProjectTreeItem getItem(Project prj, long id)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeItem[] result = _ao.find(
                    ProjectTreeItem.class,
                    QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND ID = ?", prj.getId(), id)
            );

            if (result != null && result.length > 0)
            {
                return AoSanitizer.sanitize(result[0]);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Takes no lock. Matches any tree type, so when the issue sits in both a definition and a plan
     * tree, only the first row the database returns is used.
     */
    @Override
    public ProjectTreeItem getItemByIssueId(Project prj, long issueId)
    {
        if (prj == null)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] result = _ao.find(
                ProjectTreeItem.class,
                QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND ITEM = ?", prj.getId(), issueId)
        );

        if (result != null && result.length > 0)
        {
            return AoSanitizer.sanitize(result[0]);
        }
        else
        {
            return null;
        }
    }

    /**
     * Root-level items of one tree type that the user may browse; see getItemsInFolder for the
     * filtering and the removal of stale rows this triggers.
     */
    @Override
    public List<ProjectTreeItem> getItems(Project prj, ApplicationUser au, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            return AoSanitizer.sanitize(getItemsInFolder(prj, null, type, au));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Streams every plan-tree item of the project, across all plans, into a list while the lock is
     * held.
     */
    @Override
    public List<ProjectTreeItem> getPlanItems(Project prj)
    {

        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null == prj)
            {
                throw new InvalidParameterException("prj");
            }

            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND TREE_TYPE = 2", prj.getId()),
                    projectTreeItemList::add);

            return AoSanitizer.sanitize(projectTreeItemList);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Definition items are selected by project and tree type only; plan items also by the plan's
     * ID. Both lists are ordered by the issue ID column.
     */
    @Override
    public List<ProjectTreeItem> getAllItems(Project prj, TypeParam typeParam)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            // Checked before any query, so a PLAN request without a plan fails with
            // InvalidParameterException instead of a null dereference at plan.getID() further
            // down.
            if (typeParam.myType == TYPE.PLAN && typeParam.plan == null)
            {
                throw new InvalidParameterException("typeParam");
            }
            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            if (typeParam.myType == TYPE.DEFINITION)
            {
                _ao.stream(ProjectTreeItem.class, QueryHelper.
                                select(ProjectTreeItem.class).
                                where("PROJECT = ? AND TREE_TYPE = ?", prj.getId(), getTypeInteger(TYPE.DEFINITION)).
                                order("ITEM"),
                        new EntityStreamCallback<ProjectTreeItem, Integer>()
                        {
                            @Override
                            public void onRowRead(ProjectTreeItem projectTreeItem)
                            {
                                projectTreeItemList.add(projectTreeItem);
                            }
                        });
            }
            else if (typeParam.myType == TYPE.PLAN)
            {
                _ao.stream(ProjectTreeItem.class, QueryHelper.
                                select(ProjectTreeItem.class).
                                where("PROJECT = ? AND TREE_TYPE = ? AND PLAN_ID = ?", prj.getId(), getTypeInteger(TYPE.PLAN), typeParam.plan.getID()).
                                order("ITEM"),
                        new EntityStreamCallback<ProjectTreeItem, Integer>()
                        {
                            @Override
                            public void onRowRead(ProjectTreeItem projectTreeItem)
                            {
                                projectTreeItemList.add(projectTreeItem);
                            }
                        });
            }

            return AoSanitizer.sanitize(projectTreeItemList);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * All rows of one tree type that point at this issue; several rows come back when the issue
     * has been added more than once, for instance to several plans.
     */
    @Override
    public List<ProjectTreeItem> getAllItemsForIssue(Project prj, TYPE type, Issue issue)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (issue == null)
            {
                throw new InvalidParameterException("issue");
            }

            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND TREE_TYPE = ? AND ITEM = ?", prj.getId(), getTypeInteger(type), issue.getId()).
                            order("ITEM"),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    });


            return AoSanitizer.sanitize(projectTreeItemList);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Resolves each item of the tree to an Issue through IssueOperationService for the given user,
     * keeping the ITEM order. An issue placed several times appears several times, and whatever
     * the service returns for an issue is added as is.
     */
    @Override
    public ArrayList<Issue> getAllIssuesForTree(Project prj, ApplicationUser appUser, TYPE type)

    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND TREE_TYPE = ?", prj.getId(), getTypeInteger(type)).
                            order("ITEM"),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    }
            );

            ArrayList<Issue> issuesInTreeList = new ArrayList<>();
            for (ProjectTreeItem item : projectTreeItemList)
            {
                issuesInTreeList.add(_issueOperationService.getIssueObject(item.getItem(), appUser));
            }
            return issuesInTreeList;
        }
        finally
        {
            l.unlock();
        }

    }

    @Override
    public ArrayList<String> getAllIssueIdsForTree(Project prj, TypeParam typeParam)

    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (typeParam == null)
            {
                throw new InvalidParameterException("typeParam");
            }

            ArrayList<String> issueIds = new ArrayList<>();

            // Definition items are matched with PLAN_ID = 0 (addItem sets a plan ID only for PLAN
            // items). A PLAN request without a plan falls to the else branch and returns the empty
            // list instead of throwing.
            Integer planId;
            if (typeParam.myType.equals(TYPE.PLAN) && typeParam.plan != null)
            {
                planId = typeParam.plan.getID();
            }
            else if (typeParam.myType.equals(TYPE.DEFINITION))
            {
                planId = 0;
            }
            else
            {
                return issueIds;
            }
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND TREE_TYPE = ? AND PLAN_ID = ?", prj.getId(), getTypeInteger(typeParam.myType), planId),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            // The strings hold the issue ID column, not the entity IDs of the tree
                            // rows.
                            issueIds.add(String.valueOf(projectTreeItem.getItem()));
                        }
                    });

            return issueIds;
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Direct subfolders of folder (PARENT -1 when folder is null) in one tree type, ordered by
     * TREE_POSITION and then NAME. Folders whose position reads 0 are given positions and saved
     * here, so this read can write.
     */
    @Override
    public List<ProjectTreeFolder> getChildrenFolders(Project prj, ProjectTreeFolder folder, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder[] folders = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND PARENT = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type)).
                            order("TREE_POSITION, NAME")
            );

            // Ascending order puts zero positions first, so as long as positions are not negative
            // the first element tells whether repair is needed. Example: positions 0, 0, 3, 5 give
            // max 5, the two zeros become 6 and 7 in name order, and the re-sort yields 3, 5, 6,
            // 7.
            if (folders.length > 0 && folders[0].getPosition() == 0)
            {
                long max = 0;
                for (ProjectTreeFolder f : folders)
                {
                    max = Math.max(max, f.getPosition());
                }

                for (ProjectTreeFolder f : folders)
                {
                    if (f.getPosition() == 0)
                    {
                        f.setPosition(++max);
                        f.save();
                    }
                }
                // Re-sort needed because the repaired folders move from the front to the end;
                // Arrays.sort on objects is stable, so folders that share a position keep the NAME
                // order from the query.
                Arrays.sort(folders, new Comparator<ProjectTreeFolder>()
                {
                    public int compare(ProjectTreeFolder l, ProjectTreeFolder r)
                    {
                        return Long.compare(l.getPosition(), r.getPosition());
                    }
                });
            }

            return AoSanitizer.sanitize(Arrays.asList(folders));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Takes no lock. True when the folder holds at least one subfolder or one item of the tree
     * type; the item count only runs when the folder count is zero, through the short-circuit of
     * ||.
     */
    @Override
    public boolean hasChildren(Project prj, ProjectTreeFolder folder, TYPE type)
    {
        return _ao.count(
                ProjectTreeFolder.class,
                QueryHelper.
                        select(ProjectTreeFolder.class).
                        where("PROJECT = ? AND PARENT = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type))
        ) > 0 ||
                _ao.count(
                        ProjectTreeItem.class,
                        QueryHelper.
                                select(ProjectTreeItem.class).
                                where("PROJECT = ? AND FOLDER = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type))
                ) > 0;
    }

    /**
     * Items of one folder that the user may browse, in TREE_POSITION, TREE_POSITION_TIME, ID
     * order. Rows whose issue no longer exists are deleted as a side effect, so callers such as
     * getItemBefore prune stale rows too.
     */
    @Override
    public List<ProjectTreeItem> getItemsInFolder(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser au)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            // The stream is first collected into a list; issue lookups and deletions run only
            // after the stream has finished.
            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND FOLDER = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type)).
                            order("TREE_POSITION, TREE_POSITION_TIME, ID"),

                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    });

            ArrayList<ProjectTreeItem> itemsAllowedToViewList = new ArrayList<>();
            for (ProjectTreeItem i : projectTreeItemList)
            {
                // A null issue from IssueManager counts as deleted and its tree row is removed; an
                // existing issue that the user may not browse is only left out of the result.
                MutableIssue issueObject = _issueManager.getIssueObject(i.getItem());
                if (issueObject != null)
                {
                    if (_permissionManager.hasPermission(
                            ProjectPermissions.BROWSE_PROJECTS,
                            issueObject,
                            au))

                    {
                        itemsAllowedToViewList.add(i);
                    }
                }
                else
                {
                    // remove non existent issue from folder
                    deleteItem(prj, i.getID());
                }
            }

            ProjectTreeItem[] items = itemsAllowedToViewList.toArray(new ProjectTreeItem[itemsAllowedToViewList.size()]);
            // Position repair can replace array entries with re-read rows and reorder them, so the
            // array, not the filtered list, is what gets returned.
            setPositionAndSortItems(items);

            return AoSanitizer.sanitize(Arrays.asList(items));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Same filtering as getItemsInFolder, done inside the stream callback and guarded by the
     * in-process ReentrantLock; the deleteItem calls still take the cluster lock. The order has no
     * ID tie-breaker.
     */
    @Override
    public List<ProjectTreeItem> getIssuesInFolder(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser applicationUser)
    {
        lock.lock();
        try
        {

            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            List<ProjectTreeItem> itemsAllowedToViewList = new ArrayList<>();
            // Stale rows are only collected here and deleted after the stream ends, so no row of
            // the streamed query is deleted while it is still being read.
            List<Integer> notExistingIssueItemIds = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND FOLDER = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type)).
                            order("TREE_POSITION, TREE_POSITION_TIME"),

                    entity ->
                    {
                        ProjectTreeItem projectTreeItem = entity;
                        Issue issue = _issueManager.getIssueObject(projectTreeItem.getItem());
                        if (null == issue)
                        {
                            // mark non existent issue from folder for deletion
                            notExistingIssueItemIds.add(projectTreeItem.getID());
                        }
                        else
                        {
                            if (_permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, applicationUser))
                            {
                                itemsAllowedToViewList.add(projectTreeItem);
                            }
                        }

                    });

            for (int i : notExistingIssueItemIds)
            {
                deleteItem(prj, i);
            }


            // An empty array is passed through unchanged, since setPositionAndSortItems only acts
            // when there is a first element.
            ProjectTreeItem[] items = itemsAllowedToViewList.toArray(new ProjectTreeItem[]{});
            setPositionAndSortItems(items);

            return AoSanitizer.sanitize(Arrays.asList(items));
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Items of a folder that the user may browse, used by deleteFolder. Unlike getItemsInFolder
     * there is no existence check and no pruning; each issue comes from IssueOperationService and
     * goes straight into the permission check.
     */
    @Override
    public List<ProjectTreeItem> getItemsInFolderToDelete(Project prj, ProjectTreeFolder folder, TYPE type, ApplicationUser applicationUser)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeItem[] items = _ao.find(
                    ProjectTreeItem.class,
                    QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND FOLDER = ? AND TREE_TYPE = ?", prj.getId(), folder == null ? -1 : folder.getID(), getTypeInteger(type)).
                            order("TREE_POSITION, TREE_POSITION_TIME, ID")
            );

            ArrayList<ProjectTreeItem> itemsAllowedToViewList = new ArrayList<>();
            for (ProjectTreeItem i : items)
            {
                if

                        (_permissionManager.hasPermission(
                                ProjectPermissions.BROWSE_PROJECTS,
                                _issueOperationService.getIssueObject(i.getItem(), applicationUser),
                                applicationUser))


                {
                    itemsAllowedToViewList.add(i);
                }
            }

            items = itemsAllowedToViewList.toArray(new ProjectTreeItem[itemsAllowedToViewList.size()]);
            setPositionAndSortItems(items);

            return AoSanitizer.sanitize(Arrays.asList(items));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Gives every item whose position reads 0 a position after the current maximum and saves it,
     * then sorts by position and position time. Each entry is re-read by entity ID before it is
     * changed, and its array slot is replaced with the re-read row. Example: positions 0, 0, 4
     * give max 4, the zeros become 5 and 6, and the sort yields 4, 5, 6.
     */
    private void setPositionAndSortItems(ProjectTreeItem[] items)
    {
        // Only the first element is tested because every caller passes an array already ordered by
        // ascending position, so a zero, if any, comes first.
        if (items.length > 0 && items[0].getPosition() == 0)
        {
            long max = 0;
            for (ProjectTreeItem i : items)
            {
                max = Math.max(max, i.getPosition());
            }
            for (int k = 0; k < items.length; k++)
            {
                ProjectTreeItem i = _ao.get(ProjectTreeItem.class, items[k].getID());
                if (i.getPosition() == 0)
                {
                    i.setPosition(++max);
                    i.save();
                }
                items[k] = i;
            }
            // Sorting only happens after a repair; otherwise the array keeps the order it arrived
            // in. Rows equal on both keys keep their incoming order because Arrays.sort on objects
            // is stable.
            Arrays.sort(items, new Comparator<ProjectTreeItem>()
            {
                public int compare(ProjectTreeItem l, ProjectTreeItem r)
                {
                    int cmp = Long.compare(l.getPosition(), r.getPosition());
                    if (cmp == 0)
                    {
                        cmp = Long.compare(l.getPositionTime(), r.getPositionTime());
                    }
                    return cmp;
                }
            });
        }
    }

    /**
     * Returns true when the folder already sits directly in checkInFolderId, true when no direct
     * child of that target has the same name (exact, case-sensitive equals), and false otherwise.
     * Both IDs are expected to name existing folders of the project.
     */
    @Override
    public boolean checkForDuplicateFolder(Project project, long checkInFolderId, long folderId, TYPE type)
    {

        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            ProjectTreeFolder folderToCheckFor = getFolder(project, folderId);

            ProjectTreeFolder folderToCheckIn = getFolder(project, checkInFolderId);

            //if the parent is the same then no method call needed
            if (checkInFolderId == folderToCheckFor.getParent())
            {
                return true;
            }
            // get the direct descendants of the folder to check in
            List<ProjectTreeFolder> folderToCheckInChildren = getChildrenFolders(project, folderToCheckIn, type);
            // Only direct children of the target are compared; folders deeper in the target's
            // subtree are not looked at.
            for (ProjectTreeFolder folderToCheck : folderToCheckInChildren)
            {
                //if the folder is the one to check for then return false
                if (folderToCheck.getID() == folderToCheckFor.getID())
                {
                    return false;
                    //otherwise compare the names
                }
                else if (folderToCheck.getName().equals(folderToCheckFor.getName()))
                {
                    return false;
                }
            }
            //if nothing matches there is no duplicate folder
            return true;
        }
        finally
        {
            l.unlock();
        }

    }

    /**
     * Case-insensitive check for a sibling under parent with the same name. The candidate name is
     * trimmed, stored names are not. folderId, when given, excludes that folder itself, so an edit
     * that keeps its own name is not a clash.
     */
    @Override
    public boolean checkFolderExists(Project prj, String name, ProjectTreeFolder parent, Long folderId, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            // A blank name reports true, as if a folder existed, so checkFolderDataForErrorsEnum
            // would treat it as a failure; in practice that method catches blanks earlier.
            if (name == null || name.trim().length() == 0)
            {
                return true;
            }

            List<ProjectTreeFolder> existing = getChildrenFolders(prj, parent, type);
            for (ProjectTreeFolder folder : existing)
            {
                // folder.getID() is an int and folderId a Long; the != unboxes folderId and
                // compares the numbers.
                if (
                        folder.getName().compareToIgnoreCase(name.trim()) == 0 &&
                                (folderId == null || (folder.getID() != folderId)))
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Trims both names and compares them ignoring case, so ' Tests' and 'tests' collide. Takes the
     * in-process lock; getChildrenFolders still takes the cluster lock inside it.
     */
    @Override
    public boolean checkForDuplicateFolderName(Project project, ProjectTreeFolder parent, String folderName, TYPE type)
    {

        lock.lock();
        try
        {
            List<ProjectTreeFolder> childrenFolders = getChildrenFolders(project, parent, type);
            for (ProjectTreeFolder childFolder : childrenFolders)
            {
                if (childFolder.getName().trim().equalsIgnoreCase(folderName.trim()))
                {
                    return true;

                }
            }
            return false;
        }
        finally
        {
            lock.unlock();
        }

    }

    /**
     * Same comparison as checkForDuplicateFolderName but skips folder itself, for renames;
     * folder.getID() is only evaluated when the names match, because of the && short-circuit.
     */
    @Override
    public boolean checkForDuplicateFolderNameUpdate(Project project, ProjectTreeFolder parent, ProjectTreeFolder folder, String folderName, TYPE type)
    {

        lock.lock();
        try
        {
            List<ProjectTreeFolder> childrenFolders = getChildrenFolders(project, parent, type);
            for (ProjectTreeFolder childFolder : childrenFolders)
            {

                if (childFolder.getName().trim().equalsIgnoreCase(folderName.trim()) &&
                        childFolder.getID() != folder.getID())
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Runs the checks in a fixed order and returns the first failure: empty name, name length,
     * missing parent for PLAN, tree-type mismatch with the parent, description over 450
     * characters, forbidden characters, then an existing sibling. A blank name therefore reports
     * NAMEEMPTY even for a PLAN folder without parent.
     */
    @Override
    public FolderValidationResult checkFolderDataForErrorsEnum(String name, String description, ProjectTreeFolder parent, ProjectTreeFolder folder, Project prj, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            Long folderId = (folder == null ? null : Long.valueOf(folder.getID()));

            if (name == null || name.trim().length() == 0)
            {
                return FolderValidationResult.NAMEEMPTY;
            }

            // Length is measured on the untrimmed name, while the emptiness test above and the
            // sibling check below work on the trimmed one.
            if (name.length() > ServiceConstants.NAME_LENGTH_MAX)
            {
                return FolderValidationResult.NAMELENGTH;
            }

            if (parent == null && type.equals(TYPE.PLAN))
            {
                return FolderValidationResult.INVALIDPARENT;
            }
            // A subfolder must belong to the same tree as its parent; the TYPE's value is compared
            // with the tree-type integer stored on the parent.
            if (parent != null && type.getValue() != parent.getType())
            {
                return FolderValidationResult.TYPEMISMATCH;
            }

            if (description != null && description.length() > 450)
            {
                return FolderValidationResult.DESCRIPTIONLENGTH;
            }

            if (containsMultiple(name, getInvalidFolderChars()))
            {
                return FolderValidationResult.NAMEINVALIDCHARS;
            }


            // folderId excludes the edited folder itself, so saving a folder under its unchanged
            // name passes.
            if (checkFolderExists(prj, name, parent, folderId, type))
            {
                return FolderValidationResult.EXISTS;
            }
        }
        finally
        {
            l.unlock();
        }

        return FolderValidationResult.SUCCESS;
    }

    /**
     * Returns true as soon as any listed substring occurs in the string, false when none does.
     * Example: 'a/b' checked against invalidFolderChars stops at '/' and returns true.
     */
    private Boolean containsMultiple(String string, List<String> stringsToCheck)
    {
        for (String check : stringsToCheck)
        {
            if (string.contains(check))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a folder row. DEFINITION folders go under parent or, when it is null, under the
     * no-parent id; PLAN folders go under parent or the plan's root folder and store the plan ID.
     * The previous parent is set to the same id as the parent.
     */
    @Override
    public ProjectTreeFolder addFolder(Project prj, String name, String description, ProjectTreeFolder parent, TypeParam typeParam, Long positionOptional)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (StringUtils.isBlank(name))
            {
                throw new InvalidParameterException("name");
            }
            if (typeParam.myType == TYPE.PLAN && typeParam.plan == null)
            {
                throw new InvalidParameterException("typeParam");
            }
            // A PLAN folder without an explicit parent needs typeParam.rootFolder, which is used
            // as the parent below.
            if (typeParam.myType == TYPE.PLAN && parent == null && typeParam.rootFolder == null)
            {
                throw new InvalidParameterException("parent");
            }

            ProjectTreeFolder newFolder = _ao.create(ProjectTreeFolder.class);
            newFolder.setName(name);
            newFolder.setDescription(description == null ? "" : description);
            newFolder.setProject(prj.getId());
            newFolder.setType(getTypeInteger(typeParam.myType));
            int finalParent;
            if (typeParam.myType == TYPE.DEFINITION)
            {
                finalParent = (null == parent ? (int) getNoParentId() : parent.getID());

            }
            else
            {
                if (typeParam.myType == TYPE.PLAN)
                {
                    finalParent = (null == parent ? typeParam.rootFolder.getID() : parent.getID());
                    newFolder.setPlanId(typeParam.plan.getID());
                }
                else
                {
                    throw new InvalidParameterException("typeParam");
                }

            }
            newFolder.setPreviousParent(finalParent);
            newFolder.setParent(finalParent);
            // With a positive position, siblings at that position or later move down by one to
            // make room. Example: siblings at 1, 2, 3 with position 2 become 1, 3, 4, and the new
            // folder takes 2. Without a position none is set here, and getChildrenFolders later
            // assigns one to folders whose position reads 0.
            if (positionOptional != null && positionOptional > 0)
            {
                // For a PLAN folder without parent the siblings are looked up under the plan root
                // folder, the same parent chosen above.
                getChildrenFolders(prj, (null == parent && typeParam.myType == TYPE.PLAN ? typeParam.rootFolder : parent), typeParam.myType).
                        stream().
                        filter(f -> f.getPosition() >= positionOptional).
                        forEach(f ->
                        {
                            f.setPosition(f.getPosition() + 1);
                            f.save();
                        });

                newFolder.setPosition(positionOptional);
            }
            newFolder.save();

            return AoSanitizer.sanitize(newFolder);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Overload that adds the folder without an explicit position.
     */
    @Override
    public ProjectTreeFolder addFolder(Project prj, String name, String description, ProjectTreeFolder parent, TypeParam typeParam)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            return AoSanitizer.sanitize(addFolder(prj, name, description, parent, typeParam, null));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Creates a tree row for an issue ID. The position comes from positionOptional when given,
     * otherwise from getNextItemPosition for the target folder; the position time is the current
     * clock, so items added later at the same position sort after earlier ones.
     */
    @Override
    public ProjectTreeItem addItem(Project prj, ProjectTreeFolder folder, long item, TypeParam typeParam, Long positionOptional)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (typeParam.myType == TYPE.PLAN && folder == null && typeParam.rootFolder == null)
            {
                throw new InvalidParameterException("folder");
            }
            if (typeParam.myType == TYPE.PLAN && typeParam.plan == null)
            {
                throw new InvalidParameterException("typeParam");
            }
            ProjectTreeItem newItem = _ao.create(ProjectTreeItem.class);
            newItem.setProject(prj.getId());
            newItem.setItem(item);

            if (positionOptional != null)
            {
                newItem.setPosition(positionOptional);
            }
            else
            {
                newItem.setPosition(getNextItemPosition(prj, folder));
            }

            // Epoch milliseconds; these are the times that evaluateMoveItemWithFolderId later
            // halves when it slots an item between two neighbours at the same position.
            newItem.setPositionTime(getCurrentTime());
            newItem.setType(getTypeInteger(typeParam.myType));

            if (typeParam.myType == TYPE.DEFINITION)
            {

                // A null folder means the top of the definition tree, stored as the no-parent id.
                int parent = (null == folder ? (int) getNoParentId() : folder.getID());
                newItem.setPosition(null != positionOptional ? positionOptional : getNextItemPosition(prj, folder));
                newItem.setFolder(parent);
                newItem.setPrevParentFolder(parent);
            }
            else if (typeParam.myType == TYPE.PLAN)
            {
                // For plans a null folder is replaced by the plan root folder before the next
                // position is computed, so the position is counted among the items of that root
                // folder.
                if (folder == null)
                {
                    folder = typeParam.rootFolder;
                }

                newItem.setPosition(null != positionOptional ? positionOptional : getNextItemPosition(prj, folder));
                newItem.setFolder(folder.getID());
                newItem.setPrevParentFolder(folder.getID());
                newItem.setPlanId(typeParam.plan.getID());
            }
            else
            {
                throw new InvalidParameterException("typeParam");
            }

            newItem.save();
            return AoSanitizer.sanitize(newItem);
        }
        finally
        {
            l.unlock();
        }
    }

    @Override
    public ProjectTreeItem addItem(Project prj, ProjectTreeFolder folder, long item, ApplicationUser applicationUser, TypeParam typeParam)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            return AoSanitizer.sanitize(addItem(prj, folder, item, typeParam, null));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Like getItem, but throws InvalidParameterException('item') when the ID is not in the project
     * instead of returning null.
     */
    @Override
    public ProjectTreeItem getItemByAOId(Project prj, long aoID)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND ID = ?", prj.getId(), aoID),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    }
            );
            if (projectTreeItemList.isEmpty())
            {
                throw new InvalidParameterException("item");
            }
            return AoSanitizer.sanitize(projectTreeItemList.get(0));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Searches every project, not one, for rows of the tree type that point at the issue ID.
     */
    @Override
    public List<ProjectTreeItem> getItemsByItemId(long itemId, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            return AoSanitizer.sanitize(Lists.newArrayList(_ao.find(
                    ProjectTreeItem.class,
                    QueryHelper.
                            select(ProjectTreeItem.class).
                            where("ITEM = ? AND TREE_TYPE = ?", itemId, getTypeInteger(type))
            )));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Project-scoped variant; for PLAN only rows of typeParam.plan come back, so the same issue in
     * other plans is left out.
     */
    @Override
    public List<ProjectTreeItem> getItemsByItemId(Project prj, long itemId, TypeParam typeParam)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (typeParam == null)
            {
                throw new InvalidParameterException("typeParam");
            }
            if (typeParam.myType == TYPE.PLAN && typeParam.plan == null)
            {
                throw new InvalidParameterException("typeParam");
            }

            List<ProjectTreeItem> itemList = new ArrayList<>();
            if (typeParam.myType == TYPE.DEFINITION)
            {
                _ao.stream(ProjectTreeItem.class, QueryHelper.
                                select(ProjectTreeItem.class).
                                where("PROJECT = ? AND ITEM = ? AND TREE_TYPE = ?", prj.getId(), itemId, getTypeInteger(TYPE.DEFINITION)).
                                order("ITEM"),
                        new EntityStreamCallback<ProjectTreeItem, Integer>()
                        {
                            @Override
                            public void onRowRead(ProjectTreeItem projectTreeItem)
                            {
                                itemList.add(projectTreeItem);
                            }
                        });
            }
            else if (typeParam.myType == TYPE.PLAN)
            {
                _ao.stream(ProjectTreeItem.class, QueryHelper.
                                select(ProjectTreeItem.class).
                                where("PROJECT = ? AND ITEM = ? AND TREE_TYPE = ? AND PLAN_ID = ?", prj.getId(), itemId, getTypeInteger(TYPE.PLAN), typeParam.plan.getID()).
                                order("ITEM"),
                        new EntityStreamCallback<ProjectTreeItem, Integer>()
                        {
                            @Override
                            public void onRowRead(ProjectTreeItem projectTreeItem)
                            {
                                itemList.add(projectTreeItem);
                            }
                        });
            }
            return AoSanitizer.sanitize(itemList);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Stores the blocked flag; an ID that is not a folder of the project is ignored without error.
     */
    @Override
    public void setFolderBlocked(boolean isBlocked, long folderId, Project project)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            ProjectTreeFolder projectTreeFolder = getFolder(project, folderId);
            if (projectTreeFolder != null)
            {
                projectTreeFolder.setIsBlocked(isBlocked);
                projectTreeFolder.save();
            }
        }
        finally
        {
            l.unlock();
        }

    }

    /**
     * Also false when the folder is not found in the project.
     */
    @Override
    public boolean getFolderBlocked(long folderId, Project project)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            ProjectTreeFolder projectTreeFolder = getFolder(project, folderId);
            return projectTreeFolder != null && projectTreeFolder.getIsBlocked();
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * First row of the tree type pointing at the issue in the project, or null; the query has no
     * order, so with several rows which one comes first is not fixed.
     */
    @Override
    public ProjectTreeItem getItemByItemId(Project prj, long itemId, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND ITEM = ? AND TREE_TYPE = ?", prj.getId(), itemId, getTypeInteger(type)),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    });

            if (projectTreeItemList.size() == 0)
            {
                return null;
            }
            return AoSanitizer.sanitize(projectTreeItemList.get(0));
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Within one folder, returns the row for the issue with the lowest TREE_POSITION, or null;
     * guarded only by the in-process lock.
     */
    @Override
    public ProjectTreeItem getFolderTopItemByItemId(Project prj, long folderId, long itemId, TYPE type)
    {
        lock.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            List<ProjectTreeItem> projectTreeItemList = new ArrayList<>();
            _ao.stream(ProjectTreeItem.class, QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND FOLDER = ? AND ITEM = ? AND TREE_TYPE = ?", prj.getId(), folderId, itemId, getTypeInteger(type)).
                            order("TREE_POSITION"),
                    new EntityStreamCallback<ProjectTreeItem, Integer>()
                    {
                        @Override
                        public void onRowRead(ProjectTreeItem projectTreeItem)
                        {
                            projectTreeItemList.add(projectTreeItem);
                        }
                    });

            if (projectTreeItemList.size() == 0)
            {
                return null;
            }
            return AoSanitizer.sanitize(projectTreeItemList.get(0));
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Deletes at most one row: the first row, in any project, of the tree type that points at the
     * issue. Returns true when a row was deleted and false when none matched; further rows for the
     * same issue stay in place.
     */
    @Override
    public boolean deleteItem(Issue issue, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            ProjectTreeItem[] items = _ao.find(
                    ProjectTreeItem.class,
                    QueryHelper.
                            select(ProjectTreeItem.class).
                            where("ITEM = ? AND TREE_TYPE = ?", issue.getId(), getTypeInteger(type))
            );
            if (items != null && items.length > 0 && items[0] != null)
            {
                _ao.delete(items[0]);
                return true;
            }
        }
        finally
        {
            l.unlock();
        }
        return false;
    }

    /**
     * Folder by entity ID restricted to the project, or null. Many methods pass parent ids through
     * it, so an id that is not a folder row yields null, which getChildrenFolders then reads as
     * the top level.
     */
    @Override
    public ProjectTreeFolder getFolder(Project prj, long aoId)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder[] result = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND ID = ?", prj.getId(), aoId)
            );

            if (result != null && result.length > 0)
            {
                return AoSanitizer.sanitize(result[0]);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Exact name match under one parent, a null parent meaning the no-parent id; the tree type is
     * not part of the filter, and the first match is returned.
     */
    @Override
    public ProjectTreeFolder getFolderByName(Project prj, ProjectTreeFolder parent, String aoName)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            int parentId = parent == null ? (int) getNoParentId() : parent.getID();
            ProjectTreeFolder[] result = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND NAME = ? AND PARENT = ?", prj.getId(), aoName, parentId)
            );

            if (result != null && result.length > 0)
            {
                return AoSanitizer.sanitize(result[0]);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * First folder whose PARENT equals the given id. saveMoveFolderInternal calls it with the
     * derived parent id of a plan root to find that root folder.
     */
    @Override
    public ProjectTreeFolder getFolderByParent(Project prj, int parent)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null == prj)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder[] result = _ao.find(
                    ProjectTreeFolder.class,
                    QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND PARENT = ?", prj.getId(), parent)
            );

            if (result != null && result.length > 0)
            {
                return AoSanitizer.sanitize(result[0]);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Deletes a folder with all its subfolders and visible items; a missing folder is a no-op. The
     * private overload does the work with DELETE_REPOS.YES, so the remaining siblings close the
     * gap.
     */
    @Override
    public void deleteFolder(Project prj, long aoId, ApplicationUser applicationUser)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeFolder folder = getFolder(prj, aoId);
            if (folder == null)
            {
                return;
            }

            deleteFolder(prj, folder, DELETE_REPOS.YES, applicationUser);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Deletes the item with this entity ID if it exists; the folder readers use it to prune rows
     * whose issue is gone.
     */
    @Override
    public void deleteItem(Project prj, long aoId)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }


            ProjectTreeItem item = _ao.get(ProjectTreeItem.class, (int) aoId);
            if (item != null)
            {
                _ao.delete(item);
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Moves a folder to the end of the target's children (NORMAL mode); toId equal to the
     * no-parent id moves it to the top level, which for plan trees is the plan root folder.
     */
    @Override
    public void moveFolder(Project prj, long fromId, long toId, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            moveFolderInternal(prj, fromId, toId, MOVE_MODE.NORMAL, type, null);
        }
        finally
        {
            l.unlock();
        }
    }


    /**
     * Moves a folder into toId, where it takes toId's own position among its new siblings (BYPOS
     * without an explicit position).
     */
    @Override
    public void moveFolderByPosition(Project prj, long fromId, long toId, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            moveFolderInternal(prj, fromId, toId, MOVE_MODE.BYPOS, type, null);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Moves a folder into toId at the given position, shifting siblings in both the old and the
     * new parent.
     */
    @Override
    public void moveFolderPosition(Project prj, long fromId, long toId, Long position, TYPE type)
    {

        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null == prj)
            {
                throw new InvalidParameterException("prj");
            }

            moveFolderInternal(prj, fromId, toId, MOVE_MODE.BYPOS, type, position);

        }
        finally
        {
            l.unlock();
        }
    }

    // to = -1 -> move into root, to = -2 -> reordering only, important is the target Item, to = folderAOId -> move into Folder , end
    @Override
    public void moveItem(Project prj, long itemId, long toFolderId, ApplicationUser applicationUser, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            moveItemInternal(prj, itemId, toFolderId, 0, applicationUser, type);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Returns the source and target folders, the new position and whether repositionItems had to
     * renumber the position group.
     */
    @Override
    public ProjectTreeItemMoveResult moveItemByPosition(Project prj, long itemId, long toFolderId, long toItemId, ApplicationUser applicationUser, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            return moveItemInternal(prj, itemId, toFolderId, toItemId, applicationUser, type);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Takes no lock and validates nothing. Re-reads the row by ID, records item's current folder
     * as the previous one, and copies toItem's position with the caller's position time.
     * Math.toIntExact throws ArithmeticException when targetFolderId does not fit in an int.
     */
    @Override
    public void moveItemByPositionAndTime(ProjectTreeItem item, long targetFolderId, ProjectTreeItem toItem, long newPositionTime)
    {
        ProjectTreeItem issueToMove = _ao.get(ProjectTreeItem.class, item.getID());
        issueToMove.setPrevParentFolder(item.getFolder());
        issueToMove.setFolder(Math.toIntExact(targetFolderId));
        issueToMove.setPosition(toItem.getPosition());
        issueToMove.setPositionTime(newPositionTime);
        issueToMove.save();
    }

    /**
     * 1-based rank of the folder among the rows sharing its parent, ordered by TREE_POSITION,
     * counting siblings of any tree type. Example: siblings at positions 2, 5, 9 with the folder
     * at 5 give index 1, returned as 2.
     */
    @Override
    public long getActualFolderPosition(Project prj, ProjectTreeFolder folder)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeFolder[] folders = _ao.find(
                ProjectTreeFolder.class, QueryHelper.
                        select(ProjectTreeFolder.class).
                        where("PROJECT = ? AND PARENT = ?", prj.getId(), folder.getParent()).
                        order("TREE_POSITION")
        );

        // orElse(-1) + 1 turns a missing folder into 0 and index i into rank i + 1.
        return LongStream.range(0, folders.length).
                filter(i -> folder.getID() == folders[(int) i].getID()).
                findFirst().
                orElse(-1L) + 1L;
    }

    /**
     * Same ranking for items in one folder, ordered by position and then position time, matched on
     * the issue ID column rather than the entity ID. Example: items for issues 10, 20, 30 and item
     * 30 give 3.
     */
    @Override
    public long getActualItemPosition(Project prj, long folderId, long item)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), folderId).
                        order("TREE_POSITION, TREE_POSITION_TIME")
        );

        return LongStream.range(0, items.length).
                filter(i -> item == items[(int) i].getItem()).
                findFirst().
                orElse(-1L) + 1L;
    }

    /**
     * Counts rows of every tree type in the folder, including items the user may not browse; no
     * lock is taken.
     */
    @Override
    public long getItemCountInFolder(Project prj, long folderId)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), folderId)
        );

        return items.length;
    }

    /**
     * Item at the 1-based position in the folder's order, clamped to the last item when position
     * is 0, negative or past the end; null when the folder is empty. Example: with 3 items,
     * position 2 returns items[1] and position 7 returns items[2].
     */
    @Override
    public ProjectTreeItem getItemByFolderAndPositionMax(Project prj, long folderId, long position)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), folderId).
                        order("TREE_POSITION, TREE_POSITION_TIME")
        );

        // The length test comes first, so an empty folder reaches the null branch instead of
        // reading items[-1].
        if (items.length != 0 && (items.length < position || position <= 0L))
        {
            return AoSanitizer.sanitize(items[items.length - 1]);
        }
        else
        {
            return 0 == items.length ? null : AoSanitizer.sanitize(items[(int) position - 1]);
        }
    }

    /**
     * Item just before the 1-based position; null when the folder has fewer than two items or
     * position is 1. An out-of-range position, 0 included, falls back to the second-to-last item.
     * Example: 4 items and position 3 return items[1]; position 9 returns items[2].
     */
    @Override
    public ProjectTreeItem getPrevItemByFolderAndPosition(Project prj, long folderId, long position)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), folderId).
                        order("TREE_POSITION, TREE_POSITION_TIME")
        );

        ProjectTreeItem prevItem = null;
        if (items.length > 1 && position != 1L)
        {
            if (items.length >= position && position > 0L)
            {
                prevItem = AoSanitizer.sanitize(items[(int) position - 2]);
            }
            else
            {
                prevItem = AoSanitizer.sanitize(items[items.length - 2]);
            }
        }
        return prevItem;
    }

    /**
     * Item just after the 1-based position, found at index position; null when position is not
     * positive, is the last one or lies past the end. Example: with 4 items, position 3 returns
     * items[3] and position 4 returns null.
     */
    @Override
    public ProjectTreeItem getAfterItemByFolderAndPosition(Project prj, long folderId, long position)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), folderId).
                        order("TREE_POSITION, TREE_POSITION_TIME")
        );

        ProjectTreeItem afterItem = null;
        if (items.length > 1 && position  > 0L && position + 1 <= items.length)
        {
            afterItem = AoSanitizer.sanitize(items[(int) position]);
        }
        return afterItem;
    }

    /**
     * Changes only the name, after checking that the folder exists and belongs to the project; no
     * sibling or character checks are made here.
     */
    @Override
    public void renameFolder(Project prj, long aoId, String name)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (name == null)
            {
                throw new InvalidParameterException("name");
            }

            ProjectTreeFolder folder = _ao.get(ProjectTreeFolder.class, (int) aoId);
            if (folder == null)
            {
                throw new InvalidParameterException("folderId");
            }
            if (prj.getId() != folder.getProject())
            {
                throw new InvalidParameterException("prj");
            }

            folder.setName(name);
            folder.save();
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Same checks as renameFolder; also replaces the description, storing an empty string when it
     * is null.
     */
    @Override
    public ProjectTreeFolder editFolder(Project prj, long folderId, String name, String description)
    {

        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            String descriptionString = "";
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }
            if (name == null)
            {
                throw new InvalidParameterException("name");
            }
            if (description != null)
            {
                descriptionString = description;
            }

            ProjectTreeFolder folder = _ao.get(ProjectTreeFolder.class, (int) folderId);
            if (folder == null)
            {
                throw new InvalidParameterException("folderId");
            }
            if (prj.getId() != folder.getProject())
            {
                throw new InvalidParameterException("prj");
            }

            folder.setName(name);
            folder.setDescription(descriptionString);
            folder.save();
            return AoSanitizer.sanitize(folder);
        }

        finally
        {
            l.unlock();
        }
    }

    /**
     * Rewrites references of the form KEY/folder/<temp id> in the folder's description into
     * KEY/folder/<real id>. Example: key ABC, temp id tmp7 and folder 42 turn 'ABC/folder/tmp7'
     * into 'ABC/folder/42'. An empty or null description is returned without a save.
     */
    @Override
    public ProjectTreeFolder updateTempFolderDescription(Project prj, String tempFolderId, long newFolderId)
    {
        if (null == prj)
        {
            throw new InvalidParameterException("prj");
        }
        ProjectTreeFolder folder = _ao.get(ProjectTreeFolder.class, (int) newFolderId);
        if (null == folder)
        {
            throw new InvalidParameterException("folder");
        }

        String folderDesc = folder.getDescription();

        if (StringUtils.isEmpty(folderDesc))
        {
            return AoSanitizer.sanitize(folder);
        }

        folder.setDescription(folderDesc.replace(prj.getKey() + "/folder/" + tempFolderId, prj.getKey() + "/folder/" + folder.getID()));
        folder.save();

        return AoSanitizer.sanitize(folder);
    }

    /**
     * Id stored as PARENT or FOLDER for rows at the top of a definition tree, and the target id
     * that means "move to the top level".
     */
    @Override
    public long getNoParentId()
    {
        return Constants.NO_PARENT;
    }

    /**
     * Base from which getRootIdForTestPlan derives each plan root's parent id by subtracting the
     * plan ID.
     */
    @Override
    public long getPlanRootFolderBase()
    {
        return Constants.PLAN_ROOT_FOLDER_BASE;
    }

    /**
     * Marker that moveItemInternal reads as "place before the target item" rather than as a folder
     * id.
     */
    @Override
    public long getInvalidFolderId()
    {
        return -2;
    }

    @Override
    public List<String> getInvalidFolderChars()
    {
        return invalidFolderChars;
    }

    /**
     * Distinct issue IDs in the tree; the HashSet drops repeats and leaves the order unspecified.
     */
    @Override
    public List<Long> getItemsFlat(Project prj, TYPE type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            ProjectTreeItem[] items = _ao.find(
                    ProjectTreeItem.class,
                    QueryHelper.
                            select(ProjectTreeItem.class).
                            where("PROJECT = ? AND TREE_TYPE = ?", prj.getId(), getTypeInteger(type))
            );
            HashSet<Long> unique = new HashSet<>();
            for (ProjectTreeItem i : items)
            {
                unique.add(i.getItem());
            }
            List<Long> result = new ArrayList<>(unique.size());
            result.addAll(unique);

            return result;
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Renumbers the direct subfolders 1..n in their current order, removing gaps and shared
     * positions. Takes no lock of its own; only the read inside getChildrenFolders is locked.
     */
    @Override
    public void reindexDefinitionFolder(Project prj, ProjectTreeFolder parent, TYPE type)
    {
        List<ProjectTreeFolder> projectTreeFolders = getChildrenFolders(prj, parent, type);

        for (int i = 0; i < projectTreeFolders.size(); i++)
        {
            // Example: positions 2, 2, 7 become 1, 2, 3.
            projectTreeFolders.get(i).setPosition(i + 1);
            projectTreeFolders.get(i).save();
        }

    }

    /**
     * Renumbers the items the user can see 1..n in their current order. The list is read before
     * the cluster lock is taken, so each row is re-read by ID and skipped if gone, and a skipped
     * row uses up no number: A, B (deleted meanwhile), C become A=1, C=2. Items the user may not
     * browse keep their old positions.
     */
    @Override
    public void reindexDefinitionFolderItems(Project prj, ProjectTreeFolder parent, TYPE type, ApplicationUser applicationUser)
    {

        List<ProjectTreeItem> projectTreeItems = getIssuesInFolder(prj, parent, type, applicationUser);

        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();

        try
        {
            for (int i = 0, pos = 0; i < projectTreeItems.size(); i++)
            {
                ProjectTreeItem item = _ao.get(ProjectTreeItem.class, projectTreeItems.get(i).getID());
                if (item != null)
                {
                    ++pos;
                    item.setPosition(pos);
                    item.save();
                }
            }

        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Walks the subtree below sourceFolder breadth-first and returns true when targetFolderId is
     * one of the folders found, i.e. when the target lies inside the source's subtree.
     */
    @Override
    public boolean folderAncestryValidation(Project prj, ProjectTreeFolder sourceFolder, int targetFolderId, TYPE type)
    {
        List<ProjectTreeFolder> childrenFolders = new ArrayList<>(getChildrenFolders(prj, sourceFolder, type));
        List<Integer> ancestors = new ArrayList<>(sourceFolder.getID());

        int currentFolderIdx = 0;
        // childrenFolders works as a queue: the head at index 0 is recorded, its children are
        // appended, and the head is removed, until the list is empty.
        while (!childrenFolders.isEmpty())
        {
            ProjectTreeFolder childFolder = childrenFolders.get(currentFolderIdx);
            ancestors.add(childFolder.getID());
            childrenFolders.addAll(new ArrayList<>(getChildrenFolders(prj, childFolder, type)));
            childrenFolders.remove(currentFolderIdx);
        }

        return ancestors.contains(targetFolderId);
    }

    /**
     * Removes the folder's attachments, optionally closes the gap among its siblings, recurses
     * into subfolders with NO, deletes the items the user can browse, then deletes the folder
     * rows. Subfolders are handled before the folder itself, so they can still be found through
     * their parent.
     */
    private void deleteFolder(Project prj, ProjectTreeFolder folder, DELETE_REPOS repos, ApplicationUser applicationUser)
    {
        _attachmentService.delete(prj.getKey(), String.valueOf(folder.getID()), AttachmentType.FOLDER);

        if (repos == DELETE_REPOS.YES)
        {
            // Siblings at or after the deleted folder's position move up by one; the folder itself
            // is shifted as well and is deleted below. When the parent id is not a folder row,
            // getFolder returns null and the top-level folders are the ones shifted.
            repositionFolders(prj, getFolder(prj, folder.getParent()), folder.getPosition(), -1, null, getTypeByInteger(folder.getType()));
        }


        List<ProjectTreeFolder> folders = getChildrenFolders(prj, folder, getTypeByInteger(folder.getType()));
        for (ProjectTreeFolder f : folders)
        {
            deleteFolder(prj, f, DELETE_REPOS.NO, applicationUser);
        }

        // Only items visible to applicationUser are removed from the tree here.
        for (ProjectTreeItem i : getItemsInFolderToDelete(prj, folder, getTypeByInteger(folder.getType()), applicationUser))
        {
            _ao.delete(i);
        }

        for (ProjectTreeFolder f : folders)
        {
            _ao.delete(f);
        }
        _ao.delete(folder);
    }

    /**
     * Validates both ends of a folder move and delegates to saveMoveFolderInternal. toId equal to
     * the no-parent id means the top level, represented by a null folderTo; any other toId must be
     * an existing folder, different from the source and in the same project.
     */
    private void moveFolderInternal(Project prj, long fromId, long toId, MOVE_MODE mode, TYPE type, Long position)
    {
        if (prj == null)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeFolder folderFrom = _ao.get(ProjectTreeFolder.class, (int) fromId);
        if (folderFrom == null)
        {
            throw new InvalidParameterException("fromId");
        }

        ProjectTreeFolder folderTo;
        if (toId != getNoParentId())
        {
            folderTo = _ao.get(ProjectTreeFolder.class, (int) toId);
            final boolean isTargetSameAsSource = folderTo != null && folderTo.getID() == folderFrom.getID();

            if (null == folderTo
                    || isTargetSameAsSource)
            {
                throw new InvalidParameterException("toId");
            }
        }
        else
        {
            folderTo = null;
            // Rejects a source whose own ID and parent id both equal the no-parent id.
            if (folderFrom.getParent() == getNoParentId() && folderFrom.getID() == getNoParentId())
            {
                throw new InvalidParameterException("toId");
            }
        }


        if (folderFrom.getProject() != prj.getId())
        {
            throw new InvalidParameterException("fromId/prj");
        }
        if (folderTo != null && folderFrom.getProject() != folderTo.getProject())
        {
            throw new InvalidParameterException("fromId/toId");
        }

        saveMoveFolderInternal(prj, mode, type, folderTo, folderFrom, position);
    }

    /**
     * Writes the move. For plan trees the top level is the plan's root folder, not the no-parent
     * id: its parent id is the base minus the plan ID, and getFolderByParent finds the row with
     * that parent. Example: plan 7 looks for the folder whose PARENT is base - 7 and uses its ID
     * as rootFolderId.
     */
    private void saveMoveFolderInternal(Project prj, MOVE_MODE mode, TYPE type, ProjectTreeFolder folderTo, ProjectTreeFolder folderFrom, Long position)
    {
        int rootFolderId = (int) getNoParentId();
        if (TYPE.PLAN.equals(type))
        {
            // Re-evaluate parent root folder for plan
            int planRootFolder = (int) (getPlanRootFolderBase() + folderFrom.getPlanId() * -1);
            ProjectTreeFolder rootPlanFolder = getFolderByParent(prj, planRootFolder);
            if (null != rootPlanFolder)
            {
                rootFolderId = rootPlanFolder.getID();
            }
        }

        // Target id: folderTo's ID, or the top-level id of this tree when moving to the top.
        int toID = (folderTo != null ? folderTo.getID() : rootFolderId);

        // NORMAL: close the gap in the old parent first, then append after the last child of the
        // target, so the new position is computed against the target's current children.
        if (mode == MOVE_MODE.NORMAL)
        {
            ProjectTreeFolder parentFolder = getFolder(prj, folderFrom.getParent());
            if (null != parentFolder || getNoParentId() == folderFrom.getParent())
            {
                repositionFolders(prj, getFolder(prj, folderFrom.getParent()), folderFrom.getPosition(), -1, null, type);
            }
            ProjectTreeFolder prevParentFolder = getFolder(prj, folderFrom.getParent());


            // isCircular is true when the old parent names the moved folder as its own parent; the
            // folder is then placed at the top level instead of under toID.
            boolean isCircular = false;
            if (null != parentFolder)
            {
                isCircular = parentFolder.getParent() == folderFrom.getID();
            }
            // previousParent keeps the old parent only when it is an existing folder; otherwise
            // the tree's top-level id is stored, which revertToPreviousParent can resolve.
            folderFrom.setPreviousParent(null != prevParentFolder ? folderFrom.getParent() : rootFolderId);
            folderFrom.setPosition(getNextFolderPosition(prj, getFolder(prj, toID), type));
            folderFrom.setParent(isCircular ? rootFolderId : toID);
            folderFrom.save();
        }
        else if (mode == MOVE_MODE.BYPOS)
        {
            // BYPOS: remove the folder from the old parent's numbering, open a slot at posNew in
            // the new one, then place it; both calls exclude folderFrom so its stale position is
            // not shifted. Example, same parent with A1 B2 C3 D4 and A moved to 3: the first call
            // gives B1 C2 D3, the second moves D to 4, and A takes 3, giving B1 C2 A3 D4.
            int parentToID = (null != folderTo) ? folderTo.getID() : rootFolderId;
            // parentChange is false for a reorder inside the same parent, and previousParent is
            // then left as it was.
            boolean parentChange = folderFrom.getParent() != parentToID;

            long posNew;
            if (null != position)
            {
                posNew = position;
            }
            else
            {
                // Without an explicit position, the moved folder takes folderTo's own position, but
                // never less than 1.
                posNew = (folderTo != null ? Math.max(1, folderTo.getPosition()) : 1);
            }

            repositionFolders(prj, getFolder(prj, folderFrom.getParent()), folderFrom.getPosition(), -1, folderFrom, type);
            repositionFolders(prj, getFolder(prj, parentToID), posNew, 1, folderFrom, type);

            folderFrom.setPosition(posNew);
            if (parentChange)
            {
                folderFrom.setPreviousParent(folderFrom.getParent());
                folderFrom.setParent(parentToID);
            }
            folderFrom.save();
        }
    }

    /**
     * Three cases: the invalid folder id means place the item before toItemId, wherever that item
     * lives; the no-parent id appends it at the end of the top level; any other id must be an
     * existing folder, at whose end the item is appended. Appending uses the current time as
     * position time.
     */
    private ProjectTreeItemMoveResult moveItemInternal(Project prj, long itemId, long toFolderId, long toItemId, ApplicationUser applicationUser, TYPE type)
    {
        if (prj == null)
        {
            throw new InvalidParameterException("prj");
        }

        ProjectTreeItem itemMove = _ao.get(ProjectTreeItem.class, (int) itemId);
        if (itemMove == null)
        {
            throw new InvalidParameterException("itemId");
        }

        long newTime = new Date().getTime();
        ProjectTreeItemMoveResult result;
        if (toFolderId == getInvalidFolderId())
        {
            // reorder items in one folder -> find toItem folder
            result = evaluateMoveItemWithFolderId(prj, toItemId, applicationUser, type, itemMove);
        }
        else if (toFolderId == getNoParentId())
        {
            // getNextItemPosition with null counts the rows whose FOLDER is the no-parent id.
            long newPos = getNextItemPosition(prj, null);
            result = saveMoveItemInternal(prj, itemMove, (int) getNoParentId(), newPos, newTime, null, false);
        }
        else
        {
            ProjectTreeFolder folderDest = _ao.get(ProjectTreeFolder.class, (int) toFolderId);
            if (folderDest == null)
            {
                throw new InvalidParameterException("toFolderId");
            }

            long newPos = getNextItemPosition(prj, folderDest);
            result = saveMoveItemInternal(prj, itemMove, folderDest.getID(), newPos, newTime, folderDest, false);
        }

        return result;
    }

    /**
     * Evaluate if item in the same folder is moved and calculate timePosition
     *
     * @param prj
     * @param toItemId
     * @param applicationUser
     * @param type
     * @param itemMove
     * @return movement result
     */
    private ProjectTreeItemMoveResult evaluateMoveItemWithFolderId(Project prj, long toItemId, ApplicationUser applicationUser, TYPE type, ProjectTreeItem itemMove)
    {
        // The moved item takes itemAfter's position and a position time just below it, so it sorts
        // immediately before itemAfter in that item's folder.
        ProjectTreeItem itemAfter = _ao.get(ProjectTreeItem.class, (int) toItemId);
        if (itemAfter == null)
        {
            throw new InvalidParameterException("itemTo");
        }

        int folderDestId;
        ProjectTreeFolder folderDest;
        // An item at the top level has no folder row; folderDest stays null and the no-parent id
        // is used as target.
        if (itemAfter.getFolder() == getNoParentId())
        {
            folderDest = null;
            folderDestId = (int) getNoParentId();
        }
        else
        {
            folderDest = _ao.get(ProjectTreeFolder.class, itemAfter.getFolder());
            if (folderDest == null)
            {
                throw new InvalidParameterException("itemTo");
            }

            folderDestId = folderDest.getID();
        }

        long newTime = new Date().getTime();
        long timeBefore = 0;
        // itemBefore is the last visible item that sorts before itemAfter. If it sits at a lower
        // position, itemAfter leads its position group, there is no lower time to halve, and
        // newTime -1 marks that the group must be renumbered.
        ProjectTreeItem itemBefore = getItemBefore(prj, folderDest, itemAfter, applicationUser, type);
        if (itemBefore == null)
        {
            timeBefore = 0;
        }
        else if (itemBefore.getPosition() != itemAfter.getPosition())
        {
            newTime = -1;           // find new position
        }
        else
        {
            timeBefore = itemBefore.getPositionTime();
        }

        boolean repositioned = false;
        if (newTime >= 0)
        {
            long timeAfter = itemAfter.getPositionTime();
            // Midpoint between the neighbours' times. Example: 30000 and 38000 give 34000; without
            // an itemBefore, timeBefore is 0, so an item at 1000 gives 500. With adjacent times
            // such as 100 and 101 the midpoint equals 100, and the group is renumbered instead.
            newTime = timeBefore + (timeAfter - timeBefore) / 2;
            if (newTime == timeBefore || newTime == timeAfter)
            {
                // Renumbering spaces the group 8000 apart from 30000 and returns itemAfter's new
                // time; subtracting 2000 lands between it and the previous row. Example: itemAfter
                // third in the group gets 46000 and the moved item 44000, above the second row's
                // 38000.
                long posAfter = repositionItems(prj, folderDest, itemAfter.getPosition(), itemAfter);
                newTime = posAfter - midFactorReposition;
                repositioned = true;
            }
        }
        else
        {
            // Every row at itemAfter's position is renumbered from 30000, so 28000 sorts the moved
            // item ahead of all of them.
            repositionItems(prj, folderDest, itemAfter.getPosition(), null);
            repositioned = true;
            newTime = startReposition - midFactorReposition;
        }

        long newPos = itemAfter.getPosition();
        return saveMoveItemInternal(prj, itemMove, folderDestId, newPos, newTime, folderDest, repositioned);
    }

    /**
     * Applies the move to itemMove and reports where it came from and where it went. The source id
     * stays the no-parent id when the item was at the top level or its folder row no longer
     * exists.
     */
    private ProjectTreeItemMoveResult saveMoveItemInternal(Project prj, ProjectTreeItem itemMove, int folderDestId, long newPos, long newTime, ProjectTreeFolder folderDest, boolean repositioned)
    {
        ProjectTreeFolder folderSource = null;
        int folderSourceId = (int) getNoParentId();

        if (itemMove.getFolder() != getNoParentId())
        {
            folderSource = _ao.get(ProjectTreeFolder.class, itemMove.getFolder());
            if (null != folderSource)
            {
                folderSourceId = folderSource.getID();
            }
        }

        // Read before setFolder overwrites the current folder, so the previous-folder column gets
        // the old value.
        ProjectTreeFolder prevParentFolder = getFolder(prj, itemMove.getFolder());
        itemMove.setPrevParentFolder(null != prevParentFolder ? itemMove.getFolder() : getNoParentId());
        itemMove.setFolder(folderDestId);
        itemMove.setPosition(newPos);
        itemMove.setPositionTime(newTime);
        itemMove.save();

        ProjectTreeItemMoveResult result = new ProjectTreeItemMoveResult();
        result.movedTo = folderDest;
        result.movedToId = folderDestId;
        result.movedFrom = folderSource;
        result.movedFromId = folderSourceId;
        result.positionTo = itemMove.getPosition();
        result.repositioned = repositioned;
        return result;
    }

    /**
     * Scans the visible items of the folder in position and time order and keeps the last one that
     * sorts strictly before itemAfter, stopping at itemAfter or the first later item. Example:
     * items (1,t5), (2,t3), (2,t9) with itemAfter (2,t9) return (2,t3). Going through
     * getItemsInFolder also prunes rows of deleted issues.
     */
    private ProjectTreeItem getItemBefore(Project prj, ProjectTreeFolder folderParent, ProjectTreeItem itemAfter, ApplicationUser applicationUser, TYPE type)
    {
        List<ProjectTreeItem> items = getItemsInFolder(prj, folderParent, type, applicationUser);
        ProjectTreeItem itemBefore = null;
        for (ProjectTreeItem item : items)
        {
            if (item.getPosition() > itemAfter.getPosition())
            {
                break;
            }
            if (item.getPosition() != itemAfter.getPosition())
            {
                itemBefore = item;
            }
            else if (item.getPositionTime() < itemAfter.getPositionTime())
            {
                itemBefore = item;
            }
            else
            {
                break;
            }
        }

        return itemBefore;
    }

    /**
     * One more than the highest child position, 1 when there are no children; getChildrenFolders
     * repairs zero positions first. Example: children at 1 and 4 give 5.
     */
    @Override
    public long getNextFolderPosition(Project prj, ProjectTreeFolder folderParent, TYPE type)
    {
        long max = 0;
        for (ProjectTreeFolder f : getChildrenFolders(prj, folderParent, type))
        {
            max = Math.max(max, f.getPosition());
        }

        return max + 1;
    }

    /**
     * Direct entity lookup by ID with no lock and no project check.
     */
    @Override
    public ProjectTreeItem getItemByEntityId(int entityId)
    {
        return _ao.get(ProjectTreeItem.class, entityId);
    }


    /**
     * Adds offset to each child of folderParent whose position is at least startPos, skipping
     * folderExclude (-2 stands for no exclusion), and returns the last visited child's position
     * after the change, or 1 when none was visited. Example: children at 1, 3, 4 with startPos 2
     * and offset -1 become 1, 2, 3.
     */
    private long repositionFolders(Project prj, ProjectTreeFolder folderParent, long startPos, long offset, ProjectTreeFolder folderExclude, TYPE type)
    {
        long idExclude = folderExclude == null ? -2 : folderExclude.getID();
        long lastPos = 1;

        for (ProjectTreeFolder f : getChildrenFolders(prj, folderParent, type))
        {
            if (f.getID() != idExclude)
            {
                long pos = f.getPosition();
                if (pos >= startPos)
                {
                    f.setPosition(pos + offset);
                    f.save();
                }

                lastPos = f.getPosition();
            }
        }

        return lastPos;
    }

    /**
     * Gives every row at one position in the folder the times 30000, 38000, 46000 and so on in
     * their current order, and returns the new time of itemReturnTimePosition, or 0 when it is
     * null or not in the group. TREE_POSITION itself is not changed.
     */
    private long repositionItems(Project prj, ProjectTreeFolder folder, long position, ProjectTreeItem itemReturnTimePosition)
    {
        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ? AND TREE_POSITION = ?", prj.getId(), (folder == null ? (int) getNoParentId() : folder.getID()), position).
                        order("TREE_POSITION, TREE_POSITION_TIME, ID")
        );
        long lastPos = startReposition;
        long returnTimePosition = 0;
        long returnId = (itemReturnTimePosition == null ? -1 : itemReturnTimePosition.getID());

        for (ProjectTreeItem i : items)
        {
            if (returnId == i.getID())
            {
                returnTimePosition = lastPos;
            }

            i.setPositionTime(lastPos);
            i.save();
            lastPos += 8000;
        }

        return returnTimePosition;
    }

    /**
     * Highest TREE_POSITION in the folder plus one, or 1 when it is empty; only the top row of a
     * descending sort is fetched. Rows of every tree type with that folder id are considered.
     * Example: positions 1, 2, 5 give 6.
     */
    @Override
    public long getNextItemPosition(Project prj, ProjectTreeFolder folderParent)
    {
        ProjectTreeItem[] items = _ao.find(
                ProjectTreeItem.class, QueryHelper.
                        select(ProjectTreeItem.class).
                        where("PROJECT = ? AND FOLDER = ?", prj.getId(), (folderParent == null ? (int) getNoParentId() : folderParent.getID())).
                        order("TREE_POSITION DESC").
                        limit(1)
        );

        if (items.length == 0)
        {
            return 1;
        }
        else
        {
            return items[0].getPosition() + 1;
        }
    }

    /**
     * Tree-type code stored in TREE_TYPE: 1 for definition, 2 for plan, the same literals that
     * several queries above use directly. An unmatched value throws.
     */
    private static int getTypeInteger(TYPE type)
    {
        switch (type)
        {
            case DEFINITION:
                return 1;
            case PLAN:
                return 2;
        }

        throw new InvalidParameterException("type");
    }

    /**
     * Inverse of getTypeInteger; it takes the cluster lock although it reads no data. Values other
     * than 1 and 2 throw.
     */
    @Override
    public TYPE getTypeByInteger(int type)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            switch (type)
            {
                case 1:
                    return TYPE.DEFINITION;
                case 2:
                    return TYPE.PLAN;
            }

            throw new InvalidParameterException("type");
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Creates the root folder of a plan tree: type PLAN, position 0, with parent and previous
     * parent set to the id derived from the plan ID, which getRootFolderForTestPlan and
     * saveMoveFolderInternal look for. Name and description are 'TestPlan root for ' followed by
     * the plan ID.
     */
    @Override
    public ProjectTreeFolder addRootForTestPlan(Project prj, TestPlan plan)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            if (plan == null)
            {
                throw new InvalidParameterException("plan");
            }

            String name = "TestPlan root for " + Integer.toString(plan.getID());
            ProjectTreeFolder folder = _ao.create(ProjectTreeFolder.class);
            folder.setName(name);
            folder.setDescription(name);
            folder.setPreviousParent(getRootIdForTestPlan(plan));
            folder.setParent(getRootIdForTestPlan(plan));
            folder.setProject(prj.getId());
            folder.setPosition(0);
            folder.setPlanId(plan.getID());
            folder.setType(getTypeInteger(TYPE.PLAN));
            folder.save();

            return AoSanitizer.sanitize(folder);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Finds the plan root by its derived parent id and throws
     * InvalidParameterException('prj/plan') when none exists, so addRootForTestPlan must have run
     * for the plan first.
     */
    @Override
    public ProjectTreeFolder getRootFolderForTestPlan(Project prj, TestPlan plan)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (prj == null)
            {
                throw new InvalidParameterException("prj");
            }

            if (plan == null)
            {
                throw new InvalidParameterException("plan");
            }

            int rootFolderID = getRootIdForTestPlan(plan);

            ProjectTreeFolder[] folders = _ao.find(
                    ProjectTreeFolder.class, QueryHelper.
                            select(ProjectTreeFolder.class).
                            where("PROJECT = ? AND TREE_TYPE = ? AND PARENT = ?", prj.getId(), getTypeInteger(TYPE.PLAN), rootFolderID)
            );

            if (folders.length == 0)
            {
                throw new InvalidParameterException("prj/plan");
            }

            return AoSanitizer.sanitize(folders[0]);
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Undoes a folder move when movedFolder is given, otherwise an item move, in which case
     * moveItem must be non-null. The parent is restored from the stored previous parent, or the
     * no-parent id when that folder no longer exists; then the previous-parent and position
     * columns get the values the caller saved before the move.
     */
    @Override
    public void revertToPreviousParent(Project project, ProjectTreeFolder movedFolder, ProjectTreeItem moveItem, long prevParentBeforeMove, long prevPositionBeforeMove)
    {
        Lock l = _clusterLockService.getLockForName(LOCK_NAME);
        l.lock();
        try
        {
            if (null != movedFolder)
            {
                // The stored previous parent is read before setPreviousParent below overwrites it;
                // swapping the two steps would restore the wrong parent.
                ProjectTreeFolder previousParent = getFolder(project, movedFolder.getPreviousParent());
                if (null != previousParent)
                {
                    movedFolder.setParent(previousParent.getID());
                }
                else
                {// no parent
                    movedFolder.setParent((int) getNoParentId());
                }
                movedFolder.setPreviousParent(prevParentBeforeMove);
                movedFolder.setPosition(prevPositionBeforeMove);
                movedFolder.save();
            }
            else
            {
                ProjectTreeFolder previousParent = getFolder(project, moveItem.getPrevParentFolder());
                if (null != previousParent)
                {
                    moveItem.setFolder(previousParent.getID());
                }
                else
                { // no parent
                    moveItem.setFolder((int) getNoParentId());
                }
                moveItem.setPrevParentFolder(prevParentBeforeMove);
                moveItem.setPosition(prevPositionBeforeMove);
                moveItem.save();
            }
        }
        finally
        {
            l.unlock();
        }
    }

    /**
     * Parent id of a plan's root folder: the base minus the plan ID, so plan 7 gives base - 7 and
     * each plan gets its own id.
     */
    private int getRootIdForTestPlan(TestPlan plan)
    {
        return (int) (getPlanRootFolderBase() + plan.getID() * -1);
    }

    /**
     * Epoch milliseconds, used as the position time of newly added items.
     */
    private static long getCurrentTime()
    {
        return new Date().getTime();
    }
}
