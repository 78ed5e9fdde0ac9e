package com.landetra.testmanagement.servlets;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ProjectTreeDataParentFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeItemMoveResult;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.TreeExportData;
import com.landetra.testmanagement.model.objects.export.TreeFolderExport;
import com.landetra.testmanagement.model.objects.export.TreeIssueExport;
import com.landetra.testmanagement.model.service.CopyFolderToTreeOperationService;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.task.CopyFolderToTreeTask;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet {

	/**
	 * Marker exception for invalid input. It is only thrown to reach the catch block, which
	 * answers 400.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 4L;
	}

	private class RequestDataExport {
		public long projectId;
		public Long folderId;
		public Long issueId;
		public Long planId;
		public FilterArg filterArg;
		public boolean allTrees;
	}

	/**
	 * itemFromId and itemToId refer to folders or items, depending on isFromFolder and isToFolder.
	 */
	private class RequestDataMoveItem {
		public ProjectTreeService.TYPE source;
		public long projectId;
		public long itemFromId;
		public boolean isFromFolder;
		public long itemToId;
		public boolean isToFolder;
		public boolean byPosition;
		public long itemBeforeId;
		public JSONArray jsonOpened;
		public FilterArg filterArg;
	}

	/**
	 * For a folder copy exactly one of parent or folder is set. Parent is used when the whole tree
	 * root is the source.
	 */
	private class CopyData {
		public long projectId;
		public ProjectTreeDataIssue issue;
		public ProjectTreeDataParentFolder parent;
		public ProjectTreeDataFolder folder;
		public CopyData() {
			issue = null;
			parent = null;
			folder = null;
		}
	}

	private final ProjectTreeOperationService _projectTreeOperationService;
	private final ProjectTreeService _projectTreeService;
	private final LoggerHelper loggerHelper;
	private final ProjectManager _projectManager;
	private final ProjectSettingsService _projectSettingsService;
	private final ExportService _exportService;
	private final PermissionAccessService _permissionAccess;
	private final CopyFolderToTreeOperationService _copyFolderToTreeOperationService;
	private final PluginScheduler _scheduler;


	private TreeExportData getTreeExportData(
			TypeParam typeParam, ServletHelper.CheckResult check, RequestDataExport data, Project prj,
			HttpServletResponse resp) throws IOException {
		try {
			// An issue id takes precedence over a folder id. When neither is given, null is
			// returned without writing any response.
			if (data.issueId != null) {
				ProjectTreeItem item = _projectTreeService.getItem(prj, data.issueId);
				TreeIssueExport issueDetail = _exportService.getTreeIssue(
						check.appUser, prj, item,
						true);
				TreeExportData result = _exportService.createTreeData(null, issueDetail);
				return result;
			}

			if (data.folderId == null) {
				return null;
			}

			ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
			List<ProjectTreeFolder> folders = new ArrayList<ProjectTreeFolder>();
			// Exporting by the root id makes a synthetic root folder that holds every top-level
			// folder plus the root-level items, rather than a single stored folder.
			boolean isByRoot = data.folderId == typeParam.rootId;
			if (isByRoot) {
				folders = _projectTreeService.getChildrenFolders(prj, typeParam.rootFolder, typeParam.myType);
			} else {
				ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.folderId);
				if (folder == null) {
					throw new BadData();
				}
				folders.add(folder);
			}

			// When auto numbering is off, a null prefix is passed down, and it switches numbering
			// off for the whole subtree.
			boolean autoNumbering = _projectSettingsService.isBooleanTrue(settings.getAutoNumbering(), true);
			ArrayList<TreeFolderExport> destFolders = new ArrayList<TreeFolderExport>();

			TreeFolderExport rootFolder = new TreeFolderExport();
			if (isByRoot) {
				rootFolder.id = typeParam.rootId;

				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					rootFolder.parent = _projectTreeService.getInvalidFolderId();
					rootFolder.name = prj.getName();
					rootFolder.nameDisplay = prj.getName();
					rootFolder.description = "";
				} else if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
					rootFolder.parent = typeParam.rootFolder.getParent();
					rootFolder.name = typeParam.plan.getName();
					rootFolder.nameDisplay = typeParam.plan.getName();
					rootFolder.description = typeParam.plan.getDescription();
				}

				// This shares the destFolders list, so folders added by the loop below end up
				// under the root. Keep the assignment before that loop fills the list, or keep the
				// same instance.
				rootFolder.folders = destFolders;

				ArrayList<TreeIssueExport> issueExports = new ArrayList<TreeIssueExport>();
				List<ProjectTreeItem> itemsInFolderAllTypes;
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					itemsInFolderAllTypes = _projectTreeService.getItems(
							prj, check.appUser, ProjectTreeService.TYPE.DEFINITION);
				} else {
					itemsInFolderAllTypes = _projectTreeService.getItemsInFolder(
							prj, _projectTreeService.getFolder(prj, data.folderId),
							ProjectTreeService.TYPE.PLAN, check.appUser);
				}

				if (FilterArg.isFilterSet(data.filterArg)) {
					itemsInFolderAllTypes = getFilteredItems(check.appUser, data.filterArg, itemsInFolderAllTypes);
				}

				for (ProjectTreeItem i : itemsInFolderAllTypes) {
					TreeIssueExport issueDetail = _exportService.getTreeIssue(
							check.appUser, prj, i,
							true);
					issueExports.add(issueDetail);
				}

				// An empty issue list is left unset rather than stored as an empty list.
				if(issueExports.size()>0) {
					rootFolder.issues = issueExports;
				}
			}

			for (ProjectTreeFolder folder : folders) {
				String numPrefix;
				if (autoNumbering) {
					numPrefix = determineNumberingPrefixFor(prj, folder,typeParam);
				} else {
					numPrefix = null;
				}
				addInfoForFolder(check.appUser, destFolders, prj, folder,
								 numPrefix, data.filterArg, typeParam);
			}

			ArrayList<TreeFolderExport> treeData;
			if (isByRoot) {
				treeData = new ArrayList<TreeFolderExport>();
				treeData.add(rootFolder);
			} else {
				treeData = destFolders;
			}

			TreeExportData result = _exportService.createTreeData(treeData, null);
			return result;
		} catch (Exception ex) {
			ServletHelper.sendBadRequest(resp);
			return null;
		}
	}

	private void addInfoForFolder(
			ApplicationUser appUser, ArrayList<TreeFolderExport> destFolders, Project prj,
			ProjectTreeFolder folder, String numPrefix, FilterArg filterArg,
			TypeParam typeParam)
			throws JSONException {
		loggerHelper.start("addInfoForFolder");
		loggerHelper.param(appUser, destFolders, prj, folder, numPrefix);
		try {
			TreeFolderExport treeFolderExport = new TreeFolderExport();
			if (numPrefix != null) {
				// Prefix "2.3" and name "Login" display as "2.3) Login".
				treeFolderExport.nameDisplay = MessageFormat.format("{0}) {1}", numPrefix, folder.getName());
			} else {
				treeFolderExport.nameDisplay = folder.getName();
			}

			treeFolderExport.id = folder.getID();
			treeFolderExport.parent = folder.getParent();
			treeFolderExport.position = folder.getPosition();
			treeFolderExport.name = folder.getName();
			treeFolderExport.description = folder.getDescription();

			ArrayList<TreeIssueExport> treeIssueExports = new ArrayList<TreeIssueExport>();

			List<ProjectTreeItem> itemsInFolderAllTypes =_projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, appUser);
			if (FilterArg.isFilterSet(filterArg)) {
				List<ProjectTreeItem> filteredItems = getFilteredItems(
						appUser, filterArg, _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, appUser));
				// retainAll keeps the folder's own item order and drops whatever the filter
				// rejected.
				itemsInFolderAllTypes.retainAll(filteredItems);
			}

			for (ProjectTreeItem i : itemsInFolderAllTypes) {
				TreeIssueExport issueDetail = _exportService.getTreeIssue(
						appUser, prj, i,
						true);
				treeIssueExports.add(issueDetail);
			}
			if(treeIssueExports.size()>0) {
				treeFolderExport.issues = treeIssueExports;
			}

			String msgFormat = "{0}.{1}";
			int pos = 0;
			// This stays null when the parent has no prefix, so child folders are left unnumbered
			// too.
			String prefix = null;
			ArrayList<TreeFolderExport> childrenFolders = new ArrayList<TreeFolderExport>();
			for (ProjectTreeFolder f : _projectTreeService.getChildrenFolders(prj, folder, typeParam.myType)) {
				pos++;
				if (numPrefix != null){
					// Children are numbered from 1 in the order they are returned. The third child
					// of "2" gets "2.3".
					prefix = MessageFormat.format(msgFormat, numPrefix, pos);
				}

				addInfoForFolder(appUser, childrenFolders, prj, f, prefix, filterArg, typeParam);
			}
			treeFolderExport.folders = childrenFolders;

			// Without a filter every folder is kept. With a filter, a folder is kept only if it
			// still has child folders or issues.
			if ((!FilterArg.isFilterSet(filterArg))
					|| (FilterArg.isFilterSet(filterArg)
					&& (treeFolderExport.folders.size() > 0 || treeFolderExport.issues.size() > 0))) {
				destFolders.add(treeFolderExport);
			}
		} catch (Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("addInfoForFolder");
		}
	}

	private void handleAddIssueWithPosition(
			TypeParam typeParam,
			ServletHelper.CheckResult check, HttpServletRequest req,
			HttpServletResponse resp, List<RequestDataMoveItem> requestDataMoveItemList)
			throws IOException {
		loggerHelper.start("handleAddIssueWithPosition");
		loggerHelper.param(check, resp, requestDataMoveItemList);
		try {
			JSONArray folders = new JSONArray();
			JSONArray issues = new JSONArray();
			// Each entry is checked before it is applied. An invalid entry aborts the request with
			// 400, but changes already made for earlier entries stay.
			for (RequestDataMoveItem data : requestDataMoveItemList) {
				if (null == data) {
					throw new BadData();
				}

				Project prj = _projectManager.getProjectObj(data.projectId);
				if (null == prj) {
					throw new BadData();
				}

				if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
					throw new BadData();
				}

				// Write permission is checked for the tree type first. Only plan trees accept
				// added items after that.
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
					if (!_permissionAccess.hasAccess(check.appUser, prj,
													 PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) {
						throw new BadData();
					}
				}

				if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
					if (!_permissionAccess.hasAccess(check.appUser, prj,
													 PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE)) {
						throw new BadData();
					}
				}

				// Items can only be added into a plan tree
				if (typeParam.myType != ProjectTreeService.TYPE.PLAN) {
					throw new BadData();
				}
				ProjectTreeService.TYPE typeTo = ProjectTreeService.TYPE.PLAN;

				ProjectTreeItem itemSource = null;
				ProjectTreeFolder folderSource = null;
				if (!data.isFromFolder) {
					itemSource = _projectTreeService.getItem(prj, data.itemFromId);
					if (null == itemSource) {
						throw new BadData();
					}

				} else {
					folderSource = _projectTreeService.getFolder(prj, data.itemFromId);
					if (null == folderSource) {
						throw new BadData();
					}
				}

				ProjectTreeFolder folder;
				// Dropping onto an item targets the folder that item sits in.
				if (data.isToFolder) {
					folder = _projectTreeService.getFolder(prj, data.itemToId);
				} else {
					ProjectTreeItem itemDest = _projectTreeService.getItem(prj, data.itemToId);
					if (null == itemDest) {
						throw new BadData();
					}

					folder = _projectTreeService.getFolder(prj, itemDest.getFolder());
				}

				if (null == folder) {
					throw new BadData();
				}
				long folderTo = folder.getID();

				ProjectTreeItem itemAdded;
				ProjectTreeItemMoveResult moveResult = null;
				if (data.isFromFolder) {
					CopyData copyData = new CopyData();
					copyData.projectId = prj.getId();

					ArrayList<ProjectTreeDataFolder> destFolders;
					ArrayList<ProjectTreeDataIssue> destIssues;
					if(folderSource != null) {
						// The no-parent id stands for the tree root. Its content is gathered into
						// a parent container, and folderSource is cleared so fillChildren starts
						// at the top.
						if(folderSource.getID() != _projectTreeService.getNoParentId()) {
							ProjectTreeDataFolder dataFolder = new ProjectTreeDataFolder();
							dataFolder.name = folderSource.getName();
							dataFolder.id = folderSource.getID();
							destFolders = dataFolder.folders;
							destIssues = dataFolder.issues;
							copyData.folder = dataFolder;
						}
						else{
							ProjectTreeDataParentFolder dataParent = new ProjectTreeDataParentFolder();
							destFolders = dataParent.folders;
							destIssues = dataParent.issues;
							copyData.parent = dataParent;
							folderSource=null;
						}
					}
					else {
						ProjectTreeDataParentFolder dataParent = new ProjectTreeDataParentFolder();
						destFolders = dataParent.folders;
						destIssues = dataParent.issues;
						copyData.parent = dataParent;
					}

					_projectTreeOperationService.fillChildren(
							check.appUser, null, prj,
							data.source, folderSource,
							destFolders, destIssues,
							EnumConstants.ISSUES_FILL.YES, EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);

					CopyFolderToTreeData copyOpData = new CopyFolderToTreeData();
					ArrayList<ProjectTreeDataIssue> issuesToCopy = new ArrayList<ProjectTreeDataIssue>();

					issuesToCopy.addAll(copyData.folder.issues);
					copyOpData.issueArrayList.addAll(issuesToCopy);
					copyOpData.parent = copyData.parent;
					copyOpData.folder = copyData.folder;

					// The folder copy runs as a background job; its progress is tracked in the session
					CopyFolderToTreeProgress progress = new CopyFolderToTreeProgress();
					// Both attributes are per session, so starting another copy in the same
					// session replaces them.
					req.getSession().setAttribute(
							"com.landetra.requirements.project.projecttreeservlet.copyfolder.progress", progress);
					req.getSession().setAttribute(
							"com.landetra.testmanagement.project.projecttreeservlet.copyfolder", copyOpData);

					// The copy runs asynchronously, so the response only reports that it started
					// and with which copy style.
					CopyFolderToTreeTask.CopyStyle copyStyle =
							CopyFolderToTreeTask.startJob(check, _scheduler,
									_copyFolderToTreeOperationService, folder,
									prj, copyOpData, progress, typeParam);

					ProjectTreeFolder pf = _projectTreeService.getFolder(prj, data.itemFromId);

					JSONObject jsonResult =
							new JSONObject()
									.put("moved", true)
									.put("movedFolder", createJsonFor(pf,""))
									.put("itemId", data.itemFromId)
									.put("fromFolder", pf.getParent())
									.put("progressStarted", true)
									.put("copyStyle", copyStyle.toString());
					folders.put(jsonResult);
					// Folder copies skip the per-issue response below and are reported under
					// "folders".
					continue;
				} else {
					// The source item is copied into the plan folder, and the source item itself
					// is not moved.
					itemAdded = _projectTreeService
							.addItem(prj, folder, itemSource.getItem(), check.appUser, typeParam);

					// Positioning is skipped when dropping on the root. An itemBeforeId of 0
					// places the item relative to the drop target itself.
					if (data.byPosition && data.itemToId != typeParam.rootId) {
						moveResult = _projectTreeService
								.moveItemByPosition(prj, itemAdded.getID(),
													_projectTreeService.getInvalidFolderId(),
													data.itemBeforeId == 0 ? data.itemToId : data.itemBeforeId,
													check.appUser, typeTo);
					}
				}


				JSONArray jsonIssuesTo = new JSONArray();
				JSONArray jsonIssuesFrom = null;
				if (moveResult != null) {
					for (ProjectTreeItem i : _projectTreeService
							.getItemsInFolder(prj, moveResult.movedTo, typeParam.myType, check.appUser)) {
						// This reports the item now at the target position (when something was
						// repositioned) together with the item matching the source id.
						if (
								(i.getPosition() == moveResult.positionTo && moveResult.repositioned)
										|| i.getID() == data.itemFromId) {
							jsonIssuesTo.put(createJsonForTreeInfo(check.appUser, i));
						}
					}

					// issuesFrom is null when the item stayed in the same folder, and an empty
					// array otherwise.
					if (moveResult.movedFromId == moveResult.movedToId) {
						jsonIssuesFrom = null;
					} else {
						jsonIssuesFrom = new JSONArray();
					}
				}

				// The item is reloaded so the response shows its position after the move.
				itemAdded = _projectTreeService.getItem(prj, itemAdded.getID());

				JSONArray jsonIssues = new JSONArray();
				jsonIssues.put(createJsonFor(typeParam, check.appUser, itemAdded));

				JSONObject jsonNewContent = new JSONObject();
				jsonNewContent.put("issues", jsonIssues).put("parent", folderTo);

				JSONObject jsonResult =
						new JSONObject()
								.put("moved", true)
								.put("movedIssue", createJsonFor(typeParam, check.appUser, itemAdded))
								.put("parentTo", folderTo)
								.put("parentFrom", folderTo)
								.put("issuesTo", jsonIssuesTo)
								.put("issuesFrom", jsonIssuesFrom)
								.put("newContent", jsonNewContent)
								.put("itemId", data.itemFromId)
								.put("fromFolder", _projectTreeService.getItem(prj, data.itemFromId).getFolder());

				issues.put(jsonResult);
			}

			JSONObject result = new JSONObject();
			result.put("issues", issues);
			result.put("folders", folders);

			ServletHelper.writeJsonBody(resp, result);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleAddIssueWithPosition");
		}
	}

}
