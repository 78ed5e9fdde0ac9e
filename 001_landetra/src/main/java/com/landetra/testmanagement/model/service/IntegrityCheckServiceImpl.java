/*
 * Finds and repairs broken references in the per-project test trees. It handles tree items whose
 * Jira issue no longer exists, and folders or items whose parent folder is missing or that form a
 * two-folder cycle. Each check runs over every project that permissionAccessService returns for
 * the given user. Each check has two forms: a read-only getAllItemsTo... method that returns
 * id/name/type maps for display, and a fix... method that deletes or moves the same entries
 * through projectTreeService. Definition trees treat -1 as their top level. A plan tree is
 * anchored at the folder whose parent is PLAN_ROOT_FOLDER_BASE minus the plan id.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.LoggerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntegrityCheckServiceImpl implements IntegrityCheckService {

  private final PermissionAccessService permissionAccessService;
  private final ProjectTreeService projectTreeService;
  private final IssueManager issueManager;

  /**
   * Built here rather than injected, and bound to this class; every method brackets its work with
   * start/end calls on it.
   */
  private final LoggerHelper loggerHelper;

  public IntegrityCheckServiceImpl(PermissionAccessService permissionAccessService,
                                   ProjectTreeService projectTreeService,
                                   IssueManager issueManager) {
    this.permissionAccessService = permissionAccessService;
    this.projectTreeService = projectTreeService;
    this.issueManager = issueManager;
    this.loggerHelper = new LoggerHelper(IntegrityCheckServiceImpl.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fixIssueReferences(ApplicationUser applicationUser) {
    loggerHelper.start("fixIssueReferences");
    loggerHelper.param(applicationUser);

    // Only projects returned for this user are scanned, so trees in other projects are left as
    // they are.
    List<Project> allProjects = permissionAccessService.getAllProjects(applicationUser);
    for (Project project : allProjects) {
      /* Check the project tree issues */
      List<ProjectTreeItem> definitionItems = projectTreeService.getAllItems(project, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
      for (ProjectTreeItem definitionItem : definitionItems) {
        // The item stores the issue id as a string. For example, "10042" is looked up as issue
        // 10042, and a null result means the item is removed. A non-numeric value makes
        // Long.valueOf throw, which ends the whole run.
        Issue issue = issueManager.getIssueObject(Long.valueOf(definitionItem.getItem()));
        if (null == issue) {
          projectTreeService.deleteItem(definitionItem.getID());
        }
      }
      // Plan items get the same existence check as definition items.
      List<ProjectTreeItem> planItems = projectTreeService.getPlanItems(project);
      for (ProjectTreeItem planItem : planItems) {
        Issue issue = issueManager.getIssueObject(Long.valueOf(planItem.getItem()));
        if (null == issue) {
          projectTreeService.deleteItem(planItem.getID());
        }
      }
    }

    loggerHelper.end("fixIssueReferences");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArrayList<HashMap<String, Object>> getAllItemsToFixIssueRef(ApplicationUser applicationUser) {
    loggerHelper.start("getAllItemsToFixIssueRef");
    loggerHelper.param(applicationUser);

    // Each map holds the tree item ID, the stored issue id string and the type "issue", so callers
    // can preview what fixIssueReferences would delete.
    ArrayList<HashMap<String, Object>> itemsToFix = new ArrayList<>();

    List<ProjectTreeItem> allIssues = new ArrayList<>();
    allIssues.addAll(getItemsToDelete(applicationUser));

    for (ProjectTreeItem issue : allIssues) {
      HashMap<String, Object> item = new HashMap<>();
      item.put("id", issue.getID());
      item.put("jiraIssueId", issue.getItem());
      item.put("type", "issue");
      itemsToFix.add(item);
    }

    loggerHelper.end("getAllItemsToFixIssueRef");
    return itemsToFix;
  }

  /**
   * Gets all project tree items whose referenced issue no longer exists
   * @param applicationUser Current app user
   * @return List with all issues to be deleted
   */
  private List<ProjectTreeItem> getItemsToDelete(ApplicationUser applicationUser) {
    loggerHelper.start("getItemsToDelete");
    loggerHelper.param(applicationUser);

    List<ProjectTreeItem> itemsToDelete = new ArrayList<>();
    List<Project> allProjects = permissionAccessService.getAllProjects(applicationUser);
    for (Project project : allProjects) {
      /* Check the project tree issues */
      List<ProjectTreeItem> definitionItems = projectTreeService.getAllItems(project, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
      for (ProjectTreeItem definitionItem : definitionItems) {
        // Same test as fixIssueReferences, but the item is collected instead of deleted, so both
        // methods pick the same entries as long as the data does not change between calls.
        Issue issue = issueManager.getIssueObject(Long.valueOf(definitionItem.getItem()));
        if (null == issue) {
          itemsToDelete.add(definitionItem);
        }
      }
      List<ProjectTreeItem> planItems = projectTreeService.getPlanItems(project);
      for (ProjectTreeItem planItem : planItems) {
        Issue issue = issueManager.getIssueObject(Long.valueOf(planItem.getItem()));
        if (null == issue) {
          itemsToDelete.add(planItem);
        }
      }
    }

    loggerHelper.end("getItemsToDelete");

    return itemsToDelete;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fixFolderParentReferences(ApplicationUser applicationUser) {
    loggerHelper.start("fixFolderParentReferences");
    loggerHelper.param(applicationUser);

    List<Project> allProjects = permissionAccessService.getAllProjects(applicationUser);
    for (Project project : allProjects) {
      /* Check the definition tree folders */
      List<ProjectTreeFolder> definitionFolders = getFoldersToRestoreInDefinitionTree(project);
      restoreFolderFolderParent(project, definitionFolders, ProjectTreeService.TYPE.DEFINITION);

      /* Check the plan tree folders */
      List<ProjectTreeFolder> planFolders = getFoldersToRestoreInPlanTree(project);
      restoreFolderFolderParent(project, planFolders, ProjectTreeService.TYPE.PLAN);

      /* Check the definition tree issues */
      List<ProjectTreeItem> definitionIssues = getItemsToRestoreInDefinitionTree(project);
      restoreIssueFolderParent(project, applicationUser, definitionIssues, ProjectTreeService.TYPE.DEFINITION);

      /* Check the plan tree issues */
      List<ProjectTreeItem> planIssues = getItemsToRestoreInPlanTree(project);
      restoreIssueFolderParent(project, applicationUser, planIssues, ProjectTreeService.TYPE.PLAN);
    }

    loggerHelper.end("fixFolderParentReferences");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArrayList<HashMap<String, Object>> getAllItemsToFixFolderParentRef(ApplicationUser applicationUser) {
    loggerHelper.start("getAllItemsToFixFolderParentRef");
    loggerHelper.param(applicationUser);

    // The result lists folders first, then items. A folder entry is named by the folder name, and
    // an issue entry by the issue key when the issue still exists.
    ArrayList<HashMap<String, Object>> itemsToFix = new ArrayList<>();

    List<Project> allProjects = permissionAccessService.getAllProjects(applicationUser);
    List<ProjectTreeFolder> allFolders = new ArrayList<>();
    List<ProjectTreeItem> allIssues = new ArrayList<>();

    for (Project project : allProjects) {
      allFolders.addAll(getFoldersToRestoreInDefinitionTree(project));
      allFolders.addAll(getFoldersToRestoreInPlanTree(project));

      allIssues.addAll(getItemsToRestoreInDefinitionTree(project));
      allIssues.addAll(getItemsToRestoreInPlanTree(project));
    }

    for (ProjectTreeFolder folder : allFolders) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("id", folder.getID());
      item.put("name", folder.getName());
      item.put("type", "folder");
      itemsToFix.add(item);
    }

    for (ProjectTreeItem issue : allIssues) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      Issue jiraIssue = issueManager.getIssueObject(Long.valueOf(issue.getItem()));
      item.put("id", issue.getID());
      // For an item whose issue was deleted, the stored id string is shown instead of a key.
      item.put("name", null != jiraIssue ? jiraIssue.getKey() : issue.getItem());
      item.put("type", "issue");
      itemsToFix.add(item);
    }

    loggerHelper.end("getAllItemsToFixFolderParentRef");
    return itemsToFix;
  }

  /**
   * Gets all items with an erroneous reference to their folder in the definition tab tree
   * @param project Project to analyze
   * @return List with all items to restore
   */
  private List<ProjectTreeItem> getItemsToRestoreInDefinitionTree(Project project) {
    loggerHelper.start("getItemsToRestoreInDefinitionTree");
    loggerHelper.param(project);

    List<ProjectTreeItem> itemsToRestore = new ArrayList<ProjectTreeItem>();

    /* Check the definition tree issues */
    List<ProjectTreeItem> definitionItems = projectTreeService.getAllItems(project, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
    for (ProjectTreeItem definitionItem : definitionItems) {
      // An item is flagged only when its folder id resolves to no folder and is not -1, which
      // stands for the top of the definition tree. For example, a folder id of 57 pointing to a
      // removed folder is flagged, while -1 is not.
      ProjectTreeFolder parentFolder = projectTreeService.getFolder(project, definitionItem.getFolder());
      if (null == parentFolder && -1 != definitionItem.getFolder()) {
        itemsToRestore.add(definitionItem);
      }
    }
    loggerHelper.end("getItemsToRestoreInDefinitionTree");

    return itemsToRestore;
  }

  /**
   * Gets all items with an erroneous reference to their folder in the plan tab tree
   * @param project Project to analyze
   * @return List with all items to restore
   */
  private List<ProjectTreeItem> getItemsToRestoreInPlanTree(Project project) {
    loggerHelper.start("getItemsToRestoreInPlanTree");
    loggerHelper.param(project);

    List<ProjectTreeItem> itemsToRestore = new ArrayList<ProjectTreeItem>();

    /* Check the plan tree issues */
    List<ProjectTreeItem> planItems = projectTreeService.getPlanItems(project);
    for (ProjectTreeItem planItem : planItems) {
      ProjectTreeFolder parentFolder = projectTreeService.getFolder(project, planItem.getFolder());

      // The plan root is the folder whose parent equals PLAN_ROOT_FOLDER_BASE minus the plan id;
      // for plan 3 that is the folder with parent PLAN_ROOT_FOLDER_BASE - 3.
      long planRootFolder = Constants.PLAN_ROOT_FOLDER_BASE - planItem.getPlanId();
      ProjectTreeFolder rootPlanFolder = projectTreeService.getFolderByParent(project, (int)planRootFolder);

      // Items whose plan has no root folder are never flagged, and an item already pointing at the
      // root id is not flagged either.
      if (null == parentFolder && null != rootPlanFolder && planItem.getFolder() != rootPlanFolder.getID()) {
        itemsToRestore.add(planItem);
      }
    }
    loggerHelper.end("getItemsToRestoreInPlanTree");

    return itemsToRestore;
  }

  /**
   * Gets all folders from the definition tab tree affected by the wrong reference to previousParent and parent
   * @param project Project to analyze
   * @return List with all folders to restore
   */
  private List<ProjectTreeFolder> getFoldersToRestoreInDefinitionTree(Project project) {
    loggerHelper.start("getFoldersToRestoreInDefinitionTree");
    loggerHelper.param(project);

    List<ProjectTreeFolder> foldersToRestore = new ArrayList<ProjectTreeFolder>();

    List<ProjectTreeFolder> definitionFolders = projectTreeService.getAllDefinitionFolders(project);
    for (ProjectTreeFolder definitionFolder : definitionFolders) {
      // There are two cases. A folder whose parent id resolves to nothing, other than -1, is added
      // itself. For a pair pointing at each other, such as A(id 5, parent 8) and B(id 8, parent
      // 5), visiting A adds B and visiting B adds A.
      ProjectTreeFolder parentDefinitionFolder = projectTreeService.getFolder(project, definitionFolder.getParent());
      if (null == parentDefinitionFolder && -1 != definitionFolder.getParent()) {
        foldersToRestore.add(definitionFolder);
      } else if (null != parentDefinitionFolder && parentDefinitionFolder.getParent() == definitionFolder.getID()) {
        foldersToRestore.add(parentDefinitionFolder);
      }
    }
    loggerHelper.end("getFoldersToRestoreInDefinitionTree");

    return foldersToRestore;
  }

  /**
   * Gets all folders from the plan tab tree affected by the wrong reference to previousParent and parent
   * @param project Project to analyze
   * @return List with all folders to restore
   */
  private List<ProjectTreeFolder> getFoldersToRestoreInPlanTree(Project project) {
    loggerHelper.start("getFoldersToRestoreInPlanTree");
    loggerHelper.param(project);

    List<ProjectTreeFolder> foldersToRestore = new ArrayList<ProjectTreeFolder>();
    List<ProjectTreeFolder> planFolders = projectTreeService.getAllPlanFolders(project);
    for (ProjectTreeFolder planFolder : planFolders) {
      ProjectTreeFolder parentPlanFolder = projectTreeService.getFolder(project, planFolder.getParent());
      // Same rules as the definition tree, except that "no parent" is judged against the plan's
      // root folder id rather than -1.
      long planRootFolder = Constants.PLAN_ROOT_FOLDER_BASE - planFolder.getPlanId();
      ProjectTreeFolder rootPlanFolder = projectTreeService.getFolderByParent(project, (int)planRootFolder);
      if (null == parentPlanFolder && null != rootPlanFolder && planFolder.getParent() != rootPlanFolder.getID()) {
        foldersToRestore.add(planFolder);
      } else if (null != parentPlanFolder && parentPlanFolder.getParent() == planFolder.getID()) {
        foldersToRestore.add(parentPlanFolder);
      }
    }
    loggerHelper.end("getFoldersToRestoreInPlanTree");

    return foldersToRestore;
  }

  /**
   * Restores the parent and previous parent correct reference to all folders provided
   * @param project Project to update
   * @param folderToFix List with all folders to restore
   */
  private void restoreFolderFolderParent(Project project, List<ProjectTreeFolder> folderToFix, ProjectTreeService.TYPE type) {
    loggerHelper.start("restoreFolderFolderParent");
    loggerHelper.param(project, folderToFix, type);

    // Records the id-to-parent link of each folder already handled in this call, so that the
    // second folder of a cycle can be recognised.
    Map<Integer, Integer> parentMap = new HashMap<>();
    for (ProjectTreeFolder folder : folderToFix) {
      parentMap.put(folder.getID(), folder.getParent());

      // -1 is the definition-tree top. For a plan the root is looked up, and it is null when no
      // root folder can be found.
      Integer rootFolderId = -1;
      if (ProjectTreeService.TYPE.PLAN.equals(type)) {
        rootFolderId = calculateRootPlanFolder(project, (int)folder.getPlanId());
      }

      ProjectTreeFolder previousKnownParent = projectTreeService.getFolder(project, folder.getPreviousParent());
      if (null != previousKnownParent) {
        long previousKnownParentId = previousKnownParent.getID();

        // Cycle case, using A(5, parent 8) and B(8, parent 5) arriving as [B, A]: B moves to its
        // previous parent, then A finds 8 in the map pointing back to 5, so A goes to the root
        // instead. This compares the parent values loaded before any move.
        if (parentMap.containsKey(folder.getParent())
            && folder.getID() == parentMap.get(folder.getParent())) {
          previousKnownParentId = null != rootFolderId ? rootFolderId : -1;
        }
        projectTreeService.moveFolder(project, folder.getID(), previousKnownParentId, type);
      } else if (null != rootFolderId) {
        projectTreeService.moveFolder(project, folder.getID(), rootFolderId, type);
      }
    }
    loggerHelper.end("restoreFolderFolderParent");
  }

  /**
   * Restores the folder correct reference to all items provided
   *
   * @param project      Project to update
   * @param issueToFix   List with all issues to restore
   * @param type         Tree the items belong to
   */
  private void restoreIssueFolderParent(Project project, ApplicationUser applicationUser, List<ProjectTreeItem> issueToFix, ProjectTreeService.TYPE type) {
    loggerHelper.start("restoreIssueFolderParent");
    loggerHelper.param(project, applicationUser, issueToFix, type);

    for (ProjectTreeItem item : issueToFix) {
      // Same root choice as for folders: -1 in the definition tree, or the plan's root folder,
      // which may be null.
      Integer rootFolderId = -1;
      if (ProjectTreeService.TYPE.PLAN.equals(type)) {
        rootFolderId = calculateRootPlanFolder(project, (int)item.getPlanId());
      }

      ProjectTreeFolder previousKnownParent = projectTreeService.getFolder(project, item.getPrevParentFolder());
      // The item moves back to its previous folder if that folder still exists, otherwise to the
      // root. A plan item whose root cannot be found is not moved.
      if (null != previousKnownParent) {
        projectTreeService.moveItem(project, item.getID(), previousKnownParent.getID(), applicationUser, type);
      } else if (null != rootFolderId) {
        projectTreeService.moveItem(project, item.getID(), rootFolderId, applicationUser, type);
      }
    }
    loggerHelper.end("restoreIssueFolderParent");
  }

  /**
   * Gets root plan folder ID given its planId
   * @param project Project to get the plan folder ID
   * @param planId Plan ID to calculate the plan folder ID
   * @return Plan folder ID or null if not found
   */
  private Integer calculateRootPlanFolder(Project project, int planId) {
    loggerHelper.start("calculateRootPlanFolder");
    loggerHelper.param(project, planId);

    // Any failure is logged and turned into null, so callers treat it the same as a plan with no
    // root folder.
    try {
      int planRootFolder = Constants.PLAN_ROOT_FOLDER_BASE - planId;
      ProjectTreeFolder rootPlanFolder = projectTreeService.getFolderByParent(project, planRootFolder);
      return null != rootPlanFolder ? rootPlanFolder.getID() : null;
    } catch (Exception ex) {
      loggerHelper.error(ex);
      return null;
    } finally {
      loggerHelper.end("calculateRootPlanFolder");
    }
  }
}
