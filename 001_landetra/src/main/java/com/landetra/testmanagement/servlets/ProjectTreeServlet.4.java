package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.enums.ProjectTreeAddIssueEnum;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.SearchRequestResult;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet
{
	private final ProjectTreeOperationService _projectTreeOperationService;
	private final ProjectTreeService _projectTreeService;
	private final LoggerHelper loggerHelper;
	private final ProjectManager _projectManager;
	private final IssueManager _issueManager;
	private final ProjectSettingsService _projectSettingsService;
	private final FilterHelper _filterHelper;
	private final PermissionManager _permissionManager;
	private final PermissionAccessService _permissionAccess;
	
	/**
	 * These typed flags make each call site name the option it passes instead of a bare boolean.
	 */
	private enum IGNORE_ISSUES {YES, NO};
	private enum EXPAND_ALL {YES, NO};
	
	/**
	 * Thrown for any rejected input or access. Every handler turns it, like any other exception,
	 * into a bad request without detail.
	 */
	private class BadData extends Exception
	{
		private static final long serialVersionUID = 4L;	
	}
	
	/**
	 * This request shape serves both adding and counting. issueKey is read in SEARCH and STANDARD,
	 * filterId in FILTER, jql in JQL, and filterArg for post-filtering.
	 */
	private class RequestDataAddIssue
	{
		public ProjectTreeAddIssueEnum.Mode mode;
		
		public long projectId;
		public long folderId;
		
		public String issueKey;			// JSON array of issue keys
		public String filterId;
		public String jql;
		
		public FilterArg filterArg;
		
	}
	
	private class RequestDataAddUnusedIssues
	{	
		public long projectId;
		public long folderId;
		
		public FilterArg filterArg;
		
	}
	
	private class RequestDataCopyFolderStatus
	{	
		public long projectId;
		public long toFolderId;
	}
	
		
	private void handleCopyFolderStatus(
		ServletHelper.CheckResult check, HttpServletRequest req, HttpServletResponse resp, TypeParam type, RequestDataCopyFolderStatus data)
		  throws IOException
	{
		loggerHelper.start("handleCopyFolderStatus");
		loggerHelper.param(check, req, resp, data);
		
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			// Both keys must match exactly the names under which the copy operation stores its
			// progress and data. Without progress the reply is an empty JSON object.
			CopyFolderToTreeProgress progress =
				(CopyFolderToTreeProgress)(req.getSession().getAttribute("com.landetra.requirements.project.projecttreeservlet.copyfolder.progress"));
			
			CopyFolderToTreeData copyOpData = 
				(CopyFolderToTreeData)(req.getSession().getAttribute("com.landetra.testmanagement.project.projecttreeservlet.copyfolder"));
			
			JSONObject jsonTop  = new JSONObject();
			
			if( null != progress )
			{
				// A finished copy requires the copy data in the session too, since its folder name
				// is read below.
				if( progress.finished )
				{
					Project prj = _projectManager.getProjectObj(data.projectId);
					_permissionAccess.getProject(data.projectId);
					if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
					{
						throw new BadData();
					}
					
					ProjectTreeFolder folderTo = null;
					// Reading the result of a copy is gated by plan-tree read access, whatever the
					// tree type.
					if( _permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ))
					{
						folderTo = _projectTreeService.getFolder(prj, data.toFolderId);
					}
					else
					{
						throw new BadData();
					}
					ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
					
					JSONObject foldersJson =
						createJsonForFolderContentsAndOpenedFolders(
						    type, check.appUser, prj, folderTo, new JSONArray(),
						    (null==settings ? null : determineTreeNumberingPrefixFor(settings, prj, folderTo, type))
						    , IGNORE_ISSUES.NO, EXPAND_ALL.NO, null);
					// If no folder JSON is built, the flags below are still sent on an empty
					// object.
					jsonTop = ((null != foldersJson) ? foldersJson : jsonTop);
					
					
					jsonTop.put("finished", true);
					
					jsonTop.put("folder", copyOpData.folder.name);
					if( progress.withError )
					{
						jsonTop.put("withError", true);
					}

					if( progress.errorMessage.length() > 0 )
					{
						jsonTop.put("errorMessage", progress.errorMessage);
					}
				}
				else
				{
				// While the copy runs, only the position step out of end is reported.
				jsonTop.put("step", progress.step)
				    .put("end", progress.end);
				}
			}
		
			ServletHelper.writeJsonBody(resp, jsonTop);		
		}
		catch (Exception ex)
		{
			// Any failure is logged and answered with a bad request. The finally block still logs
			// the end.
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleCopyFolderStatus");
		}	
		
	}

	
	private void handleAddIssue(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddIssue data )
			throws IOException
	{
		loggerHelper.start("handleAddTestDefinition");
		loggerHelper.param(check, resp, data);
		
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE) )
			{
				throw new BadData();
			}
			
			ProjectTreeFolder folder;
			// The root id maps straight to typeParam.rootFolder without a lookup. Any other id
			// must name an existing folder.
			if( data.folderId == typeParam.rootId )
			{
				folder = typeParam.rootFolder;
			}
			else
			{
				folder = _projectTreeService.getFolder(prj,  data.folderId);
				if( null == folder )
				{
					throw new BadData();
				}
			}
			
			JSONObject jsonTop  = new JSONObject();
			
			ArrayList<Issue> issueArrayList = new ArrayList<Issue>();

			boolean resultNeedsToBeFiltered = false;
			
			if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER) )
			{
				// A filterId that is null, empty or the literal text "null" adds nothing. A
				// non-numeric id throws and ends in a bad request.
				if( null != data.filterId && ! data.filterId.isEmpty() && ! data.filterId.equals("null") )
				{
					SearchRequestResult issuesForFilter = _filterHelper.getIssuesForFilter(check.appUser, Long.valueOf(data.filterId));
					issueArrayList.addAll(issuesForFilter.issueList);
				}
				resultNeedsToBeFiltered = true;
			}
			else if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL) )
			{
				if( null != data.jql && ! data.jql.isEmpty() && ! data.jql.equals("null") )
				{
					SearchRequestResult issuesForFilter = _filterHelper.getIssuesForFilter(check.appUser, new FilterArg(data.jql));
					issueArrayList.addAll(issuesForFilter.issueList);
				}
			}
			else if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH) )
			{
				JSONArray issueArr = new JSONArray(data.issueKey);
				for( int i=0; i < issueArr.length(); i++ )
				{
					issueArrayList.add( _issueManager.getIssueObject( issueArr.getString(i) ) );
				}
				resultNeedsToBeFiltered = true;
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.STANDARD) )
			{
				JSONArray issueArr = new JSONArray(data.issueKey);
				for( int i=0; i < issueArr.length(); i++ )
				{
					issueArrayList.add( _issueManager.getIssueObject( issueArr.getString(i) ) );
				}
				
				// STANDARD needs at least one key. An empty array throws here and the request ends
				// in a bad request.
				Issue issue = issueArrayList.get(0);
				boolean issueInFilter = _filterHelper.isIssueInFilter(check.appUser, data.filterArg, issue);
				
				jsonTop.put("issueInFilter", issueInFilter);
			}
			
			JSONArray jsonIssues = new JSONArray();
			JSONObject jsonErrors = new JSONObject();
			JSONArray jsonErrorsExists = new JSONArray();
			JSONArray jsonErrorsInvalid = new JSONArray();
			JSONArray jsonErrorsNoPermission = new JSONArray();

			List<Issue> issuesInTree = _projectTreeService.getAllIssuesForTree(prj, check.appUser, typeParam.myType);
			
			int itemCounter = 0;
			for( Issue issue : issueArrayList )
			{
				// Keys that resolve to no issue are skipped without being reported, so they are
				// not counted towards the cap.
				if( null == issue )
				{
					continue;
				}
				
				// The cap is checked before the next non-null issue is handled, so at most 100
				// issues are added per request and the rest of the list is never examined.
				// limitReached is reported whenever exactly 100 were added, even if nothing was
				// left over.
				if( itemCounter == 100 )
				{
					
					break;
				}
				
				ProjectTreeItem item = null;
				boolean hasNoPermission = !_permissionManager.hasPermission
							(ProjectPermissions.BROWSE_PROJECTS, issue, check.appUser);
				
				boolean exists = false;
				// Only a definition tree rejects an issue that it already holds. A plan tree may
				// take the same issue again, unless addIssue itself returns null.
				boolean contains = typeParam.myType.equals(ProjectTreeService.TYPE.DEFINITION) && issuesInTree.contains(issue);
				
				// An issue the user cannot browse is never added and is listed under noPermission.
				// "exists" is only set for issues the user may browse.
				if( !hasNoPermission )
				{
					if( contains )
					{
						exists = true;
					}
					else
					{
						item = _projectTreeOperationService.addIssue(prj, typeParam, folder, issue.getKey(), check.appUser);
						if (null == item)
						{
							exists = true;
						}
					}
				}
				
				if (!exists && !hasNoPermission)
				{
					// FILTER and SEARCH results are added to the tree either way, but only those
					// that match data.filterArg are returned for display.
					if (resultNeedsToBeFiltered)
					{
						if (_filterHelper.isIssueInFilter(check.appUser, data.filterArg, issue))
						{
							jsonIssues.put(createJsonFor(typeParam, check.appUser, item));
						}
					}
					else
					{
						jsonIssues.put(createJsonFor(typeParam, check.appUser, item));
					}
					// The counter counts additions, not returned entries, so with post-filtering
					// issuesAddedCount can exceed the length of "issues".
					itemCounter++;
				}	
				else
				{
					if( exists )
					{
						jsonErrorsExists.put(issue.getKey());
					}
					else
					{
						jsonErrorsNoPermission.put(issue.getKey());
					}
				}
			}
		
			jsonTop.put("issues", jsonIssues);
			jsonTop.put("issuesAddedCount", itemCounter);
			
			// The errors object is sent only when something was rejected or the cap was hit.
			if( jsonErrorsExists.length() > 0 || jsonErrorsInvalid.length() > 0 || jsonErrorsNoPermission.length() > 0 || itemCounter == 100)
			{
				jsonErrors.put("exists", jsonErrorsExists);
				jsonErrors.put("invalid", jsonErrorsInvalid);
				jsonErrors.put("noPermission", jsonErrorsNoPermission);
				if( itemCounter == 100 )
				{
					jsonErrors.put("limitReached", true);
				}
				jsonTop.put("errors", jsonErrors);
			}
		
			ServletHelper.writeJsonBody(resp, jsonTop);		
			
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleAddTestDefinition");
		}
	}
	
	private void handleAddUnusedIssues(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddUnusedIssues data )
			throws IOException
	{
		loggerHelper.start("handleAddUnusedIssues");
		loggerHelper.param(check, resp, data);
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE) )
			{
				throw new BadData();
			}
			
			// Unused issues can only be bulk-added to a definition tree. A plan request is always
			// rejected.
			if(typeParam.myType == ProjectTreeService.TYPE.PLAN){
				throw new BadData();
			}
			
			ProjectTreeFolder folder;
			if( data.folderId == typeParam.rootId )
			{
				folder = typeParam.rootFolder;
			}
			else
			{
				folder = _projectTreeService.getFolder(prj,  data.folderId);
				if( null == folder )
				{
					throw new BadData();
				}
			}
			
			// Every project issue not yet in the tree goes into this folder, with no cap like the
			// one used when adding issues. The reply lists the folder's items, narrowed by
			// filterArg.
			List<Long> usedItems = _projectTreeService.getItemsFlat(prj, typeParam.myType);
			List<Issue> issues = _filterHelper.getAllIssuesForProject(prj, check.appUser);
			
			for( Issue i : issues ){
				Long idIssue = i.getId();
				
				if( ! usedItems.contains(idIssue) ){					
					_projectTreeService.addItem(prj, folder, idIssue, check.appUser, typeParam);
				}
			}
			
			JSONObject result = 
					createJsonForFolderContents(prj, typeParam, check.appUser, new ArrayList<ProjectTreeFolder>(), 
							getFilteredItems(check.appUser, data.filterArg, _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType,check.appUser)), "");
			
			ServletHelper.writeJsonBody(resp, result);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleAddUnusedIssues");
		}
	}
	
	private void handleCountIssues(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataAddIssue data )
			throws IOException
	{
		loggerHelper.start("handleCountIssues");
		loggerHelper.param(check, resp, data);
		try
		{
			if( null == data )
			{
				throw new BadData();
			}
			
			Project prj = _projectManager.getProjectObj(data.projectId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ) )
			{
				throw new BadData();
			}
			
			ArrayList<String> treeIssues = _projectTreeService.getAllIssueIdsForTree(prj, typeParam);
			List<String> newIssues = null;
			
			FilterArg filterArg = null;
			if( data.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER) )
			{
				// Here the filter id must fit in an int, unlike the Long parse used when adding
				// issues.
				filterArg = new FilterArg(Integer.parseInt(data.filterId));
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL) )
			{
				filterArg = new FilterArg(data.jql);
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH) )
			{
				newIssues = new ArrayList<String>();
				JSONArray issueKeysJson = new JSONArray(data.issueKey);
				for (int i=0; i < issueKeysJson.length(); i++)
				{
					Issue issue = _issueManager.getIssueObject(issueKeysJson.getString(i));
					if (issue != null)
					{
						newIssues.add(issue.getId().toString());
					}
				}
			}
			else if ( data.mode.equals(ProjectTreeAddIssueEnum.Mode.ALL) )
			{
				// ALL counts every issue of the project, for example "PROJECT = 10000".
				filterArg = new FilterArg("PROJECT = " + Long.toString(prj.getId()));
			}
				
			// SEARCH has already built its id list from the keys it could resolve. Every other
			// mode asks the filter helper.
			if ( newIssues == null )
			{
				newIssues = _filterHelper.getIssueIdsForFilter(check.appUser, filterArg);
			}
			
			ArrayList<String> distinctIssues = getDistinctIssueIds(treeIssues,newIssues);
			
			int distinctIssuesSize;

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
			{
				distinctIssuesSize = distinctIssues.size();
			}
			else	// definitions in plan
			{
				// every selected issue counts for a plan
				distinctIssuesSize = newIssues.size();
			}
			
			JSONObject json = new JSONObject();
			
			json.put("mode", data.mode.getValue());
			json.put("selected", newIssues.size());
			json.put("distinct", distinctIssuesSize);
			// present is the number of selected ids not kept as distinct. For example, 10 selected
			// and 7 distinct give present 3. For a plan, distinct still reports 10 while present
			// stays 3.
			json.put("present", newIssues.size() - distinctIssues.size());
			
			ServletHelper.writeJsonBody(resp, json);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleCountIssues");
		}
	}
	
	private void handleFolderInfo(
			ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req, TypeParam typeParam) throws IOException
	{
		loggerHelper.start("handleFolderInfo");
		loggerHelper.param(check, req, resp);
		
		try
		{

			// A missing or non-numeric folderId or prjId throws and ends in a bad request, as does
			// an unknown folder.
			Long folderId = Long.valueOf(req.getParameter("folderId"));
			Long prjId = Long.valueOf(req.getParameter("prjId"));
			Project prj = _projectManager.getProjectObj(prjId);
			if( !WarningUtil.isProjectActivated(_permissionAccess, prj) )
			{
				throw new BadData();
			}
			
			if( (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ) )
			{
				throw new BadData();
			}
			if( (typeParam.myType == ProjectTreeService.TYPE.PLAN) && !_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ) )
			{
				throw new BadData();
			}
			
			ProjectTreeFolder folder = _projectTreeService.getFolder(prj, folderId);
			
			JSONObject jsonTop = new JSONObject();
			jsonTop.put("name", folder.getName());
			jsonTop.put("description", folder.getDescription());
			
			ServletHelper.writeJsonBody(resp, jsonTop);
		}
		catch (Exception ex)
		{
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		}
		finally
		{
			loggerHelper.end("handleFolderInfo");
		}
	}


}
