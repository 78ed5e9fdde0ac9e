package com.landetra.testmanagement.servlets;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.FolderContents;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ProjectTreeService.TYPE;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the definition and plan trees of a project as JSON. Each handler rejects null data,
 * inactive projects and users without read or write access for the tree type, and logs every
 * failure.
 */
public class ProjectTreeServlet extends HttpServlet {

    private final ProjectTreeOperationService _projectTreeOperationService;
    private final ProjectTreeService _projectTreeService;
    
    private final LoggerHelper loggerHelper;
    private final ProjectManager _projectManager;
    private final IssueManager _issueManager;
    private final ProjectSettingsService _projectSettingsService;
    private final PermissionManager _permissionManager;
    private final PermissionAccessService _permissionAccess;
    private final IssueOperationService _issueOperationService;
    private final WikiRendererHelper _wikiRendererHelper;

    /**
     * Flag passed to createJsonForFolderContentsAndOpenedFolders.
     */
    private enum IGNORE_ISSUES {
        YES,
        NO
    }

    private enum EXPAND_ALL {
        YES,
        NO
    }

    // ------------------------------------------------------------------
    // handle folder issue details
    private class RequestDataFolderIssuesDetail {
        public long projectId;
        public long folderId;
        public FilterArg filterArg;
    }  
   
    /**
     * Returns the visible issues of one folder, whether it has subfolders, and its description as
     * text and rendered HTML.
     */
    private void handleFolderIssuesDetail(ServletHelper.CheckResult check, final HttpServletResponse resp, TypeParam typeParam, RequestDataFolderIssuesDetail data) throws IOException {
        loggerHelper.start("handleFolderIssuesDetail");
        loggerHelper.param(check, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_READ)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_READ)) throw new BadData();
            }

            //render folder description
            String folderDescription = "";
            final ProjectTreeFolder folder;
            // The root comes from typeParam and has no description of its own. Any other id must
            // resolve to a folder of this project.
            if(data.folderId == typeParam.rootId) {
                folder = typeParam.rootFolder;
                folderDescription = "";
            } else {
                folder = _projectTreeService.getFolder(prj, data.folderId);
                if(null == folder) throw new BadData();
                folderDescription = folder.getDescription();
            }

            JSONObject jsonTop = new JSONObject();
            JSONArray jsonIssues = new JSONArray();
            
            List<ProjectTreeFolder> folderList = 
        		_projectTreeService.getChildrenFolders(prj, folder, typeParam.myType);
            List<ProjectTreeItem> items1 = _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, check.appUser);

            List<ProjectTreeItem> items;
            // Without a filter, all items of the folder are used unchanged.
            if(FilterArg.isFilterSet(data.filterArg)) {
                items = getFilteredItems(check.appUser, data.filterArg, items1);
            } else {
                items = items1;
            }
            
            // One map is shared by all items of this response rather than created for each item.
            HashMap<String,String> statusRendered = new HashMap<String, String>();
            for(ProjectTreeItem i: items) {
            	// Items the user may not browse are left out silently. The permission check is
            	// made per issue, not per folder.
            	if(_permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, _issueOperationService.getIssueObject(Long.valueOf(i.getItem()), check.appUser), check.appUser)) {
                    jsonIssues.put(createFolderIssuesJson(typeParam, check, i, true, statusRendered));
            	}
            }
            
            // The issues key is omitted when no item is visible, so a client must treat a missing
            // key as an empty list.
            if(0 < jsonIssues.length()) {
                jsonTop.put("issues", jsonIssues);
            }
            
            // Sent as a 1/0 flag telling whether subfolders exist, not as a count.
            if(folderList.size()>0) {
                jsonTop.put("folder", 1);
            } else {
                jsonTop.put("folder", 0);
            }
            jsonTop.put("description", folderDescription);
            jsonTop.put("descriptionHtml", _wikiRendererHelper.getHtmlForText(folderDescription));
            
            addPermissionValuesToJsonResult(prj, check.appUser, jsonTop);

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleFolderIssuesDetail");
        }
    }

    
    private class RequestDataRenameFolder {
        public long projectId;
        public long folderId;
        public String name;
        public String description;
        public FilterArg filterArg;
    }

    // ------------------------------------------------------------------
    // method editFolder
    private void handleEditFolder(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletResponse resp, RequestDataRenameFolder data) throws IOException {
        loggerHelper.start("handleEditFolder");
        loggerHelper.param(check, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();
            } 

            // check that folder exists within the correct prj
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.folderId);
            if(null == folder) throw new BadData();
            final ProjectTreeFolder folderParent;
            // A root parent comes from typeParam. Any other parent must exist in this project.
            if(folder.getParent() == typeParam.rootId) {
                folderParent = typeParam.rootFolder;
            } else {
                folderParent = _projectTreeService.getFolder(prj, folder.getParent());
                if(null == folderParent) throw new BadData();
            }            

            // A validation error is returned in the body of a normal response, and the folder is
            // left unchanged.
            JSONObject error = checkFolderDataForErrorsJson(data.name, data.description, folderParent, prj, typeParam.myType, folder);
            JSONObject result = new JSONObject();
            if(null != error) {
                result.put("error", error);
            } else {
                final ProjectTreeFolder item = _projectTreeService.editFolder(prj, data.folderId, data.name, data.description);

                // render result of filtering combined with current tree
                ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
                // On success the result is rebuilt from the parent's child folders, so the client
                // can redraw the whole level around the edited folder.
                result = createJsonForFolderContents(
                    prj,
                    typeParam,
                    check.appUser,
                    _projectTreeService.getChildrenFolders(prj, folderParent, typeParam.myType),
                    getFilteredItems(check.appUser, data.filterArg, new ArrayList<ProjectTreeItem>()),
                    determineTreeNumberingPrefixFor(settings, prj, folderParent, typeParam));

                // The prefix is computed from the folder's position within its parent and gives
                // the number shown for the edited folder.
                String prefix = getTreeNumberPrefixForPosition(settings, prj,folderParent, item.getPosition(),typeParam);
                result.put("editedFolder", createJsonFor(item, prefix));
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleEditFolder");
        }
    }

    
    // ------------------------------------------------------------------
    // method deleteItem
    private class RequestDataDeleteItem {
        public long projectId;
        public long itemId;
        public boolean isFolder;
        public JSONArray jsonOpened;
        public FilterArg filterArg;
        
    }       
    /**
     * Deletes each requested folder or issue after checking write access for its project, then
     * reindexes the former parent.
     */
    private void handleDeleteItem(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletResponse resp, List<RequestDataDeleteItem> requestDataDeleteItemList) throws IOException {
        loggerHelper.start("handleDeleteItem");
        loggerHelper.param(check, resp, requestDataDeleteItemList);
        try {
            JSONArray result = new JSONArray();
            // A single-entry request fails with not found when its item is missing. In a batch, a
            // missing entry is reported as notFoundFolder or notFoundIssue and the remaining
            // entries are still processed.
            boolean onlyOne = (1 == requestDataDeleteItemList.size());
            for(RequestDataDeleteItem data: requestDataDeleteItemList) {
                if(null == data) throw new BadData();
                Project prj = _projectManager.getProjectObj(data.projectId);
                
                if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

                // SELECT ACCORDING TO TYPE
                if(typeParam.myType == TYPE.DEFINITION) {
                    if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
                } else if (typeParam.myType == TYPE.PLAN) {
                    if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();
                } 

                JSONObject jsonResult = new JSONObject();
                if(data.isFolder) {
                    ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.itemId);
                    if(null == folder) { 
                        if(onlyOne) throw new NotFoundException("Folder does not exist.");
                        jsonResult.put("notFoundFolder", data.itemId);
                        result.put(jsonResult);
                        continue;
                    }
                    ProjectTreeFolder folderRoot = typeParam.rootFolder; 
                    // The parent id is read from the folder loaded before the delete, so the
                    // reindex below still knows where the folder was.
                    ProjectTreeFolder parent = _projectTreeService.getFolder(prj, folder.getParent());

                    _projectTreeService.deleteFolder(prj, data.itemId, check.appUser);
                    _projectTreeService.reindexDefinitionFolder(prj, parent, typeParam.myType);
                    
                    ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
                    // With auto numbering, deleting a folder can change the prefixes of the
                    // remaining folders, so the tree is sent again from the root. Otherwise only
                    // deletedFolder is returned.
                    if(isAutoNumbering(settings) ) {
                        jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderRoot, data.jsonOpened, determineTreeNumberingPrefixFor(settings, prj, typeParam.rootFolder, typeParam), IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg); 
                    }
                    jsonResult.put("deletedFolder", createJsonFor(folder, null));
                } else {                 
                    ProjectTreeItem item = _projectTreeService.getItem(prj, data.itemId);
                    if(null == item) { 
                        if(onlyOne) throw new NotFoundException("Issue does not exist.");
                        jsonResult.put("notFoundIssue", data.itemId);
                        result.put(jsonResult);
                        continue;
                    }
                    _projectTreeService.deleteItem(prj, data.itemId);
                    // The former folder is taken from the item read before deletion.
                    ProjectTreeFolder parentFolder = _projectTreeService.getFolder(prj, item.getFolder());
                    _projectTreeService.reindexDefinitionFolderItems(prj, parentFolder, typeParam.myType, check.appUser);
                    
                    jsonResult.put("deletedIssue", createJsonFor(typeParam, check.appUser, item));
                }
                result.put(jsonResult);
            }
            
            ServletHelper.writeJsonBody(resp, result);
        } catch (NotFoundException ex) {
           loggerHelper.error(ex);
            ServletHelper.sendNotFound(resp, ex.getMessage());
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp, ex);
        } finally {
            loggerHelper.end("handleDeleteItem");
        }
    }

    // ------------------------------------------------------------------
    // method folderContents
    private class RequestDataFolderContents {
        public long projectId;
        public long parentId;
        public String issueKey;
        public FilterArg filterArg;
    }

    /**
     * Returns the contents of a folder together with the folders to open and the node to select.
     */
    private void handleFolderContents(TypeParam typeParam, ServletHelper.CheckResult check, final HttpServletRequest req, final HttpServletResponse resp, RequestDataFolderContents data, EXPAND_ALL expandAll) throws IOException {
        loggerHelper.start("handleFolderContents");
        loggerHelper.param(check, req, resp, data);
        try {
            if(null == data) throw new BadData();
            Project prj = _projectManager.getProjectObj(data.projectId);
            if(!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

            // SELECT ACCORDING TO TYPE
            if(typeParam.myType == TYPE.DEFINITION) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.DEFINITION_TREE_READ)) throw new BadData();
            } else if (typeParam.myType == TYPE.PLAN) {
                if(!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.PLAN_TREE_READ)) throw new BadData();
            } 
            
            FolderContents folderContents = createFolderContents(prj, check.appUser, data, typeParam);

            JSONObject jsonResult = createJsonForFolderContentsAndOpenedFolders(
                typeParam, check.appUser, prj, folderContents.getFolder(), folderContents.getJsonOpened(),
                determineTreeNumberingPrefixFor(folderContents.getSettings(), prj, folderContents.getFolder(), typeParam), IGNORE_ISSUES.NO, expandAll, data.filterArg);

            // flag an item that is not in the tree and tell the client
            // which folder or issue to select
            if(!folderContents.isItemIsInRootFolder() && null == folderContents.getFolder() && folderContents.getProjectTreeFolderList() != null && 0 == folderContents.getProjectTreeFolderList().size()) {
                jsonResult.put("itemNotInTree", true);
            }
            // Exactly one of selectFolder and selectItem is always written. A value of -1 means
            // there is nothing to select.
            if(folderContents.isLastIdIsFolder()) {
                jsonResult.put("selectFolder", folderContents.getLastId());
            } else {
                jsonResult.put("selectItem", folderContents.getLastId());
            }

            addPermissionValuesToJsonResult(prj, check.appUser, jsonResult);

            ServletHelper.writeJsonBody(resp, jsonResult);
        } catch (Exception ex) {
           loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            loggerHelper.end("handleFolderContents");
        }       
    }

    /**
     * Gathers the settings, the path to the requested issue and the parent folder before the
     * opened folders are worked out.
     */
    private FolderContents createFolderContents(Project prj, ApplicationUser appUser, RequestDataFolderContents data, TypeParam typeParam) throws BadData, JSONException {
        FolderContents folderContents = new FolderContents();
        // -1 marks "no selection" until a stored last node or the requested issue replaces it.
        folderContents.setLastId(-1l);
        folderContents.setLastIdIsFolder(false);
        folderContents.setItemIsInRootFolder(false);

        folderContents.setSettings(_projectSettingsService.getProjectSettings(appUser, prj));
        
        // A blank or whitespace-only key counts as absent, and then neither the path nor the issue
        // is looked up.
        if(data.issueKey!= null && data.issueKey.trim().length() > 0){
            folderContents.setProjectTreeFolderList(_projectTreeOperationService.getPathByItem(prj, appUser, typeParam.myType, data.issueKey));
            folderContents.setIssue(_issueManager.getIssueByCurrentKey(data.issueKey));
        }

        // get folder that contains all children contents
        if(data.parentId == typeParam.rootId) {
            folderContents.setFolder(typeParam.rootFolder);
        } else {
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.parentId);
            if(null == folder) {
                throw new BadData();
            }
            folderContents.setFolder(folder);
        }

        // Runs after the folder and issue are set, because the issue decides whether the stored
        // last node is used.
        createOpenedJsonArray(folderContents, prj, appUser, data, typeParam);

        return folderContents;
    }

    private void createOpenedJsonArray(FolderContents folderContents, Project prj, ApplicationUser appUser, RequestDataFolderContents data, TypeParam typeParam) throws BadData, JSONException {
        // create empty data structure for opened folders
        JSONArray opened = new JSONArray();
        // The empty array is set first so folderContents never carries a null list, even when
        // nothing is stored or a subfolder is requested.
        folderContents.setJsonOpened(opened);

        ProjectSettingsPerPlan settingsPlan = getProjectSettingsPerPlan(prj, appUser, typeParam);

        // take opened folders from the database if in root folder
        if(data.parentId == typeParam.rootId) {
        	// determine path to last node and opened folders
            final String openedVal = getNode(folderContents, typeParam, settingsPlan, NodeOption.OPENED);
            // Saved opened folders and the last node are restored only when the root is loaded.
            // Requests for a subfolder start with an empty list.
            if((null != openedVal) && (!openedVal.isEmpty())) {
            	// A stored value that is not valid JSON raises JSONException, which the caller
            	// turns into a bad request.
            	opened = new JSONArray(new JSONTokener(openedVal));
                folderContents.setJsonOpened(opened);
            }
            
            final String lastNode = getNode(folderContents, typeParam, settingsPlan, NodeOption.LAST);
            	// A stored last node is used only when no issue was resolved from the issue key,
            	// so an explicitly requested issue wins over the saved selection.
            	if((null == folderContents.getIssue()) && (null != lastNode) && (!lastNode.isEmpty())) {
                folderContents.setLastIdIsFolder(_projectSettingsService.isLastNodeFolder(lastNode));
                folderContents.setLastId(_projectSettingsService.getLastNodeId(lastNode));
            }
        }

        // if issue is stored in a folder then determine last selected item accordingly
        if(folderContents.getProjectTreeFolderList().size() > 0) {
            // The path folders are added to the same array that folderContents holds, so the
            // client opens every folder down to the requested issue.
            addFolderPathToOpened(folderContents.getProjectTreeFolderList(), opened);
            final Issue issue = _issueOperationService.getIssueObject(data.issueKey, appUser);
            if(null == issue) throw new BadData();
            folderContents.setIssue(issue);

            // lastId holds the tree item's own ID, not the issue ID. getItemByItemId maps the
            // issue ID to its tree entry for this tree type.
            folderContents.setLastId((long) _projectTreeService.getItemByItemId(prj, issue.getId(), typeParam.myType).getID());
            folderContents.setLastIdIsFolder(false);
        } else if (data.parentId == typeParam.rootId) {
            //Maybe the item is not in a folder
            Issue item = _issueOperationService.getIssueObject(data.issueKey, appUser);
            if(null != item){
                Long itemId = item.getId();
                ProjectTreeItem treeItem = _projectTreeService.getItemByItemId(prj, itemId, typeParam.myType);

                if(treeItem != null) {
                    folderContents.setLastId((long) _projectTreeService.getItemByItemId(prj, itemId, typeParam.myType).getID());
                }
            }
            folderContents.setFolderId(false);
            folderContents.setItemIsInRootFolder(true);
        }
    }

    /**
     * Only plan trees have per-plan settings. Definition trees get null and read the project
     * settings in getNode.
     */
    private ProjectSettingsPerPlan getProjectSettingsPerPlan(Project prj, ApplicationUser appUser, TypeParam typeParam) {
        return (typeParam.myType == TYPE.PLAN) ? 
        		_projectSettingsService.getProjectSettings(appUser, prj, typeParam.plan) : null;
    }

    enum NodeOption {
        OPENED ,LAST
    }

    /**
     * Returns null when a plan tree has no per-plan settings. Callers treat null and empty alike
     * as nothing stored.
     */
    private String getNode(FolderContents folderContents, TypeParam typeParam, ProjectSettingsPerPlan settingsPlan, NodeOption nodeOption) {
        switch (nodeOption) {
            case OPENED:
                if(typeParam.myType == TYPE.DEFINITION) {
                    return folderContents.getSettings().getNodeStructureForDef();
                } else if (settingsPlan != null){
                    return settingsPlan.getNodeStructure();
                }
                break;
            case LAST:
                if(typeParam.myType == TYPE.DEFINITION) {
                    return folderContents.getSettings().getLastNodeForDef();
                } else if (settingsPlan != null){
                    return settingsPlan.getLastNode();
                }
        }
        return null;
    }

    private class BadData extends Exception {
		private static final long serialVersionUID = 4L;
    }
    
    private interface FilterItemsGeneric {
        void useAll();
        void useByPossible(HashMap<String, Boolean> possibleValues);
    }
}
