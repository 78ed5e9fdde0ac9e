/*
 * Copies a snapshot of tree folders and issues into a target folder of a project tree. performCopy
 * first marks the target folder and each ancestor as blocked and checks that the target still
 * exists. It then walks the snapshot depth-first, creating folders with names made unique among
 * their siblings and adding each issue the user may browse. The CopyFolderToTreeProgress object is
 * updated in place: step advances per created folder and per processed issue, withError is set on
 * failure, and finished is set last, after the blocked folders are released.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ProjectTreeDataParentFolder;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.LoggerHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class CopyFolderToTreeOperationServiceImpl implements CopyFolderToTreeOperationService {

    private final IssueManager _issueManager;
    private final ProjectTreeService _projectTreeService;
    private final PermissionManager _permissionManager;
    private final LoggerHelper _loggerHelper;

    public CopyFolderToTreeOperationServiceImpl(ProjectTreeService projectTreeService, IssueManager issueManager, PermissionManager permissionManager) {
        this._projectTreeService = projectTreeService;
        this._issueManager = issueManager;
        this._permissionManager = permissionManager;
        this._loggerHelper = new LoggerHelper(CopyFolderToTreeOperationServiceImpl.class);
    }

    @Override
    public void performCopy(ApplicationUser appUser, ProjectTreeFolder folderTo, Project prj, CopyFolderToTreeData data, CopyFolderToTreeProgress progress, TypeParam typeParam) {
        if (appUser == null) {
            throw new InvalidParameterException("appUser");
        }
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }
        if (data == null) {
            throw new InvalidParameterException("data");
        }
        if (progress == null) {
            throw new InvalidParameterException("progress");
        }

        // Declared outside the try so the unblock step below can release whatever was blocked. It
        // stays null if blocking failed, and unblockFolderHierarchy ignores null.
        ArrayList<Long> blockedFolderIds = null;
        try {
            // block the target folder and its ancestors during the copy
            blockedFolderIds = blockFolderHierarchy(prj, folderTo);
            if (blockedFolderIds == null) {
                throw new Exception("Cannot block folder hierarchy");
            }

            // verify folderTo exists
            if (_projectTreeService.getFolder(prj, folderTo.getID()) == null) {
                throw new Exception("Target folder does not exist anymore");
            }

            // everything seems ok, perform data copying
            copyFoldersAndIssuesRecurse(appUser, prj, folderTo, data, data.parent, data.folder, data.issueArrayList, progress, typeParam);
        } catch (Exception ex) {
            _loggerHelper.error(ex);

            progress.withError = true;
        }

        // unblock the folders
        try {
            unblockFolderHierarchy(prj, blockedFolderIds);
        } catch (Exception e) {
            _loggerHelper.error(e);
        }

        progress.finished = true;
    }

    /**
     * Called first with the snapshot's parent, folder and issue list, then once per child folder
     * with only that folder. Children come from dataParent when given, otherwise from dataFolder.
     * Issues come from dataParent, then dataFolder, then the loose issue list, so at the top level
     * a parent takes precedence over the other two. Subfolders are copied before the issues of the
     * current folder.
     */
    private void copyFoldersAndIssuesRecurse(ApplicationUser appUser, Project prj,
                                             ProjectTreeFolder folderTo,
                                             CopyFolderToTreeData copyData,
                                             ProjectTreeDataParentFolder dataParent,
                                             ProjectTreeDataFolder dataFolder,
                                             ArrayList<ProjectTreeDataIssue> dataIssueArrayList,
                                             CopyFolderToTreeProgress progress,
                                             TypeParam typeParam) throws Exception {
        ProjectTreeFolder fDest = folderTo;

        if (copyData.folder != null) {
            // create dataFolder as a destination folder with a distinct name
            if (copyData.folder == dataFolder) {
                // the data folder is the copied top-level folder
                String oldFolderName = typeParam.rootFolder != null && typeParam.rootFolder.getID() == dataFolder.id ?
                        typeParam.plan.getName() : dataFolder.name;

                fDest = _projectTreeService.addFolder(
                        prj,
                        createUniqueNewFolderName(prj, oldFolderName, folderTo),
                        dataFolder.description,
                        fDest,
                        typeParam);
                addStep(progress);
            }
        }

        // folder list
        List<ProjectTreeDataFolder> childrenFrom;
        if (dataParent != null) {
            childrenFrom = dataParent.folders;
        } else if (dataFolder != null) {
            childrenFrom = dataFolder.folders;
        } else {
            childrenFrom = null;
        }

        if (childrenFrom != null) {
            for (ProjectTreeDataFolder f : childrenFrom) {
                ProjectTreeFolder fDestChild = _projectTreeService.addFolder(prj,
                        createUniqueNewFolderName(prj, f.name, fDest),
                        f.description,
                        fDest,
                        typeParam);
                addStep(progress);
                copyFoldersAndIssuesRecurse(appUser, prj, fDestChild, copyData, null, f, null, progress, typeParam);
            }
        }

        // item list
        List<ProjectTreeDataIssue> itemsFrom;
        if (dataParent != null) {
            // The issues are gathered into a fresh list, so the loop below does not iterate the
            // snapshot's own list.
            List<ProjectTreeDataIssue> issueList = new ArrayList<>();
            for (ProjectTreeDataIssue projectTreeDataIssue : dataParent.issues) {
                issueList.add(projectTreeDataIssue);
            }
            itemsFrom = issueList;
        } else if (dataFolder != null) {
            List<ProjectTreeDataIssue> issueList = new ArrayList<>();
            for (ProjectTreeDataIssue projectTreeDataIssue : dataFolder.issues) {
                issueList.add(projectTreeDataIssue);
            }
            itemsFrom = issueList;
        } else if (dataIssueArrayList != null) {
            itemsFrom = dataIssueArrayList;
        } else {
            itemsFrom = null;
        }

        if (itemsFrom != null) {
            Issue issueFrom;
            for (ProjectTreeDataIssue ifrom : itemsFrom) {
                long ifromItem = ifrom.issueId;
                issueFrom = _issueManager.getIssueObject(ifromItem);
                // Issues that no longer exist or that the user cannot browse are skipped, but they
                // still advance progress.
                if (issueFrom != null && _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issueFrom, appUser)) {
                    _projectTreeService.addItem(prj,
                            fDest,
                            issueFrom.getId(),
                            appUser,
                            typeParam);
                }
                addStep(progress);
            }
        }
    }

    /**
     * Appends " (n)" with the smallest n that avoids a case-insensitive clash with the existing
     * children of folderTo, e.g. with siblings "Plan" and "plan (1)", "Plan" becomes "Plan (2)".
     * Siblings are read as PLAN-type folders whatever typeParam holds.
     */
    private String createUniqueNewFolderName(Project prj, String name, ProjectTreeFolder folderTo) {
        List<ProjectTreeFolder> children = _projectTreeService.getChildrenFolders(prj, folderTo, ProjectTreeService.TYPE.PLAN);

        String newName = name;
        boolean exists;
        int number = 0;
        do {
            exists = false;
            for (ProjectTreeFolder f : children) {
                if (f.getName().compareToIgnoreCase(newName) == 0) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                number++;
                newName = name + " (" + Integer.toString(number) + ")";
            }
        }
        while (exists);

        return newName;
    }

    /**
     * Blocks the target, then its parent, and so on until a folder reports the no-parent id or a
     * parent lookup returns null. On any exception it releases the folders blocked so far and
     * returns null, which performCopy treats as failure. A null target yields an empty list.
     */
    private ArrayList<Long> blockFolderHierarchy(Project prj, ProjectTreeFolder folderCopyTarget) {
        ArrayList<Long> folderIds = new ArrayList<>();
        ProjectTreeFolder current = folderCopyTarget;
        try {
            while (current != null) {
                long id = current.getID();
                _projectTreeService.setFolderBlocked(true, id, prj);
                folderIds.add(id);

                // get parent folder
                long parentId = current.getParent();
                if (parentId != _projectTreeService.getNoParentId()) {
                    current = _projectTreeService.getFolder(prj, parentId);
                } else {
                    current = null;
                }
            }
        } catch (Exception ex) {
            // unblock whatever we managed to block
            unblockFolderHierarchy(prj, folderIds);
            return null;
        }

        return folderIds;
    }

    /**
     * Each folder is released in its own try, so one failing id does not keep the rest blocked.
     */
    private void unblockFolderHierarchy(Project prj, ArrayList<Long> folderIds) {
        if (folderIds == null) {
            return;
        }

        for (Long id : folderIds) {
            try {
                _projectTreeService.setFolderBlocked(false, id, prj);
            } catch (Exception e) { }
        }
    }

    /**
     * Ignores a null progress and never moves step past end, e.g. with step 9 and end 10 two calls
     * leave step at 10.
     */
    void addStep(CopyFolderToTreeProgress progress) {
        if (progress != null && progress.step < progress.end) {
            progress.step += 1;
        }
    }
}
