/*
 * Reads and changes project tree content (folders, and items that link issues) by passing storage
 * to ProjectTreeService and issue lookup to IssueOperationService. The four public getIssueDetail
 * variants check their arguments and route to two private getIssueDetailInternal overloads. The
 * item overload resolves the issue and adds the item's id and position. fillChildren walks folders
 * depth-first to build numbered ProjectTreeDataFolder trees, optionally with issue data. Add,
 * remove and move first resolve an issue key to an Issue. Remove and move then find the tree item
 * by issue id. getPathByItem climbs the parent chain, and getPathByFolders turns that path into
 * display names.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ProjectTreeDataHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/** 
 * Collection of functions to manipulate the content (item/folder) of projecttrees withOUT knowledge the tree views
 **/
public class ProjectTreeOperationServiceImpl implements ProjectTreeOperationService
{		
	/**
	 * Storage layer for folders and items: lookups, inserts, deletes and moves all go through it.
	 */
	private final ProjectTreeService _projectTreeService;
	private final PermissionManager _permissionManager;
	private final UrlHelper _urlHelper;
	private final FieldLayoutManager _fieldLayoutManager;
	private final RendererManager _rendererManager;
	private final TestStepService _testStepService;
	private final TestOperationService _testOperationService;
	private final IssueOperationService _issueOperationService; 
	
	/**
	 * Selects whether getIssueDetailInternal also renders the description to HTML.
	 */
	private enum WITH_HTML
	{
		YES,
		NO
	};
	
	private final LoggerHelper loggerHelper = new LoggerHelper(ProjectTreeOperationServiceImpl.class);
	
	public ProjectTreeOperationServiceImpl(ProjectTreeService projectTreeService, PermissionManager permissionManager, UrlHelper urlHelper, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager, TestStepService testStepService, TestOperationService testOperationService, IssueOperationService issueOperationService)
	{
		_projectTreeService = projectTreeService;
		_permissionManager = permissionManager;
		_urlHelper = urlHelper;
		_fieldLayoutManager = fieldLayoutManager;
		_rendererManager = rendererManager;
		_testStepService = testStepService;
		_testOperationService = testOperationService;
		_issueOperationService = issueOperationService;
	}
	
	/**
	 * The Html variants differ from the plain ones only by passing WITH_HTML.YES, which adds
	 * description_html.
	 */
	@Override
	public ProjectTreeDataIssue getIssueDetailHtml(ApplicationUser appUser, ProjectTreeItem item,EnumConstants.DETAILS withTeststeps)
	{
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		if (item == null)
			throw new InvalidParameterException("item");
		return getIssueDetailInternal(appUser, item, WITH_HTML.YES, withTeststeps);
	}
	
	@Override
	public ProjectTreeDataIssue getIssueDetailHtml(ApplicationUser appUser, Issue issue,EnumConstants.DETAILS withTeststeps)
	{
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		if (issue == null)
			throw new InvalidParameterException("issue");
		return getIssueDetailInternal(appUser, issue,WITH_HTML.YES, withTeststeps);
	}
	
	
	@Override
	public ProjectTreeDataIssue getIssueDetail( ApplicationUser appUser, ProjectTreeItem item,EnumConstants.DETAILS withTeststeps)
	{
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		if (item == null)
			throw new InvalidParameterException("item");
		return getIssueDetailInternal(appUser, item, WITH_HTML.NO, withTeststeps);
	}
	
	@Override
	public ProjectTreeDataIssue getIssueDetail(ApplicationUser appUser, Issue issue,EnumConstants.DETAILS withTeststeps)
	{
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		if (issue == null)
			throw new InvalidParameterException("issue");
		return getIssueDetailInternal(appUser, issue, WITH_HTML.NO, withTeststeps);
	}

	/**
	 * Adds this folder's subfolders first, then, when asked, its issues. The recursive call writes
	 * into the child's own folders and issues lists, so the data tree has the same shape as the
	 * stored tree.
	 */
	@Override
	public void fillChildren(ApplicationUser appUser, String numPrefix, Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder folder, ArrayList<ProjectTreeDataFolder> destFolder, ArrayList<ProjectTreeDataIssue> destIssues, EnumConstants.ISSUES_FILL fillIssues, EnumConstants.RECURSE recurse, EnumConstants.DETAILS withTeststeps)
	{
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (destFolder == null)
			throw new InvalidParameterException("destFolder");
		if (destIssues == null)
			throw new InvalidParameterException("destIssues");
		
		List<ProjectTreeFolder> folders = _projectTreeService.getChildrenFolders(prj, folder, type);
		int num = 0;
		String prefix = "";
		// Numbering example: with numPrefix "" (root, or a plan's root folder), the second child is shown as
		// "2 Name". Its third subfolder becomes "2.3 Sub". With numPrefix null there is no number
		// and no space. MessageFormat formats num with locale grouping, e.g. "1,000".
		String spacing = numPrefix != null ? " " : "";
		for (ProjectTreeFolder f : folders)
		{
			// num restarts at 1 on every level because each recursive call has its own counter.
			num++;
			if (numPrefix != null)
				prefix = MessageFormat.format(numPrefix.isEmpty() ? "{1}" : "{0}.{1}", numPrefix, num);
			
			String displayName = MessageFormat.format("{0}{2}{1}", prefix, f.getName(), spacing);
			ProjectTreeDataFolder dataFolder = ProjectTreeDataHelper.folderToData(f, displayName);
			
			destFolder.add(dataFolder);
			
			// fillIssues and withTeststeps are passed down unchanged, so subfolders get issues
			// only under the same setting. A null numPrefix stays null, so no level is numbered.
			if (recurse == EnumConstants.RECURSE.YES)
				fillChildren(appUser, numPrefix != null ? prefix : null, prj, type, f, dataFolder.folders, dataFolder.issues, fillIssues, recurse, withTeststeps);
		}
		
		if (fillIssues == EnumConstants.ISSUES_FILL.YES)
		{
			long absPosition = 0;
			for (ProjectTreeItem i : _projectTreeService.getItemsInFolder(prj, folder, type, appUser))
			{
				// An issue the user cannot browse is still added, as an otherwise empty entry that
				// carries only the item id and position.
				ProjectTreeDataIssue data = getIssueDetail(appUser, i, withTeststeps);
				// Overwrites the stored item position that getIssueDetailInternal copied in with a
				// running count 1, 2, 3 in the order getItemsInFolder returned.
				data.position = ++absPosition;
				destIssues.add(data);
			}
		}
	}

	@Override
	public ProjectTreeDataFolder createFolder(Project prj, TypeParam typeParam, ProjectTreeFolder folderParent, String name, String description)
	{
		if (prj == null)
			throw new InvalidParameterException("prj");
		// The name must be non-blank after trimming, but the 450-character limit counts the
		// untrimmed string. For example, "  a  " passes with length 5.
		if (name == null || name.trim().isEmpty() || name.length() > 450)
			throw new InvalidParameterException("name");
		// A PLAN tree needs its plan in typeParam, because the folder belongs to that plan.
		if (typeParam.myType == ProjectTreeService.TYPE.PLAN && typeParam.plan == null)
			throw new InvalidParameterException("TypeParam");
		
		// When ProjectTreeService reports the name already present under folderParent, the method
		// returns null and creates nothing.
		if (_projectTreeService.checkFolderExists(prj, name, folderParent, null, typeParam.myType))
			return null;
		
		ProjectTreeFolder folder = _projectTreeService.addFolder(prj, name, description, folderParent, typeParam);
		// No display name is given here, unlike the numbered names fillChildren builds.
		return ProjectTreeDataHelper.folderToData(folder, null);
	}

	@Override
	public ProjectTreeItem addIssue(Project prj, TypeParam typeParam, ProjectTreeFolder folder, String issueKey, ApplicationUser applicationUser)
	{
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (issueKey == null)
			throw new InvalidParameterException("issueKey");
		
		// An unknown key, or one the lookup does not resolve for this user, throws instead of
		// returning null.
		Issue issue = _issueOperationService.getIssueObject(issueKey, applicationUser);
		if (issue == null)
			throw new InvalidParameterException("issueKey");
		
		// Duplication check for Definition only
		List<Issue> issuesInTree = _projectTreeService.getAllIssuesForTree(prj, applicationUser, typeParam.myType);
		// The tree's issues are fetched for every type, but only DEFINITION trees reject
		// duplicates. Other types can hold the same issue more than once.
		if (typeParam.myType.equals(ProjectTreeService.TYPE.DEFINITION) && issuesInTree.contains(issue))
			return null; // already in
		
		long issueId = issue.getId();
		// An issue id of 0 is treated as invalid and nothing is added.
		if (issueId == 0)
			return null; // not valid
		
		return _projectTreeService.addItem(prj, folder, issueId, applicationUser, typeParam);
	}

	@Override
	public boolean removeIssue(Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder folder, String issueKey, ApplicationUser applicationUser)
	{
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (issueKey == null)
			throw new InvalidParameterException("issueKey");
		
		Issue issue = _issueOperationService.getIssueObject(issueKey, applicationUser);
		if (issue == null)
			throw new InvalidParameterException("issueKey");
		
		// -1 means not found. A matching item id of 0 or more counts as found.
		long itemId = -1;
		List<ProjectTreeItem> existing;
		// Without a folder, the folder-independent getItems lookup for the type is searched
		// instead of one folder's items.
		if (folder == null)
			existing = _projectTreeService.getItems(prj, applicationUser, type);
		else
			existing = _projectTreeService.getItemsInFolder(prj, folder, type, applicationUser);
		
		long issueId = issue.getId();
		// Stops at the first item linking the issue, so only one item is deleted even if the issue
		// occurs several times.
		for (ProjectTreeItem item : existing)
			if (item.getItem() == issueId)
			{
				itemId = item.getID();
				break;
			}
		
		if (itemId >= 0)
		{
			_projectTreeService.deleteItem(prj, itemId);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public boolean removeIssueAfterDeletion(Issue issue, ProjectTreeService.TYPE type)
	{
		// Delegates entirely, with no argument checks.
		return _projectTreeService.deleteItem(issue, type);
	}

	@Override
	public boolean moveIssue(Project prj, ProjectTreeFolder folderFrom, ProjectTreeFolder folderTo, String issueKey, ApplicationUser applicationUser)
	{
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (issueKey == null)
			throw new InvalidParameterException("issueKey");
		
		Issue issue = _issueOperationService.getIssueObject(issueKey, applicationUser);
		if (issue == null)
			throw new InvalidParameterException("issueKey");
		
		long itemId = -1;
		// The tree type comes from folderFrom, or from folderTo when folderFrom is null, so at
		// least one of them must be non-null.
		int intType = folderFrom != null ? folderFrom.getType() : folderTo.getType();
		ProjectTreeService.TYPE type = _projectTreeService.getTypeByInteger(intType);
		List<ProjectTreeItem> existing;
		if (folderFrom == null)
			existing = _projectTreeService.getItems(prj, applicationUser, type);
		else
			existing = _projectTreeService.getItemsInFolder(prj, folderFrom, type, applicationUser);
		
		long issueId = issue.getId();
		for (ProjectTreeItem item : existing)
			if (item.getItem() == issueId)
			{
				itemId = item.getID();
				break;
			}
		
		if (itemId >= 0)
		{
			// A null folderTo moves the item to getNoParentId, the top level of the tree.
			_projectTreeService.moveItem(prj, itemId, folderTo == null ? _projectTreeService.getNoParentId() : folderTo.getID(), applicationUser, type);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public List<ProjectTreeFolder> getPathByItem(Project prj, ApplicationUser appUser, ProjectTreeService.TYPE type, String issueKey)
	{
		Issue issue = _issueOperationService.getIssueObject(issueKey, appUser);
		if (null == issue) throw new InvalidParameterException("issueKey");
		// When the issue has no item in this tree, the overload below receives null and returns an
		// empty list.
		ProjectTreeItem projectTreeItem = _projectTreeService.getItemByItemId(prj, issue.getId(), type);
		
		return getPathByItem(prj, projectTreeItem);
	}
	
	@Override
	public List<ProjectTreeFolder> getPathByItem(Project prj, ProjectTreeItem projectTreeItem)
	{
		loggerHelper.start("getPathByItem");
		loggerHelper.param(prj, projectTreeItem);
		
		List<ProjectTreeFolder> folderList = new ArrayList<>();
		
		if (null != projectTreeItem)
		{
			// The walk starts at the item's folder and ends when getFolder yields null for a
			// parent id.
			ProjectTreeFolder parent = _projectTreeService.getFolder(prj, projectTreeItem.getFolder());
			
			while (null != parent)
			{
				// For an item in C, inside B, inside A, the list ends up as A, B, C.
				folderList.add(0,parent); // insert at begin, so that highest parent is first
				loggerHelper.debug("T4J Path | Parent folder: [id] " + parent.getID() + ", [name] " + parent.getName());
				parent = _projectTreeService.getFolder(prj, parent.getParent());
				
				final ProjectTreeFolder parentFolder = parent;
				// Compares folder ids against the folders already collected. On a repeat, the walk
				// stops and the partial path gathered so far is returned.
				if (null != parentFolder && folderList.stream().anyMatch(folder -> folder.getID() == parentFolder.getID())) // Avoid endless loop caused by circular parent dependencies
				{
					loggerHelper.debug("T4J Path | Circular parent dependency detected for parent folder: [id] " + parentFolder.getID() + 
							", [name] " + parentFolder.getName());
					break;
				}
			}
		}
		
		loggerHelper.end("getPathByItem");
		return folderList;
	}
	
	@Override
	public ArrayList<String> getPathByFolders(List<ProjectTreeFolder> folders)
	{
		ArrayList<String> folderNames = new ArrayList<>();

		if (folders == null) return folderNames;
		
		for (ProjectTreeFolder folder : folders) {
			// Keeps input order. Only folders whose parent id is greater than
			// getPlanRootFolderBase are named.
			if (folder.getParent() > _projectTreeService.getPlanRootFolderBase()) // skip the root folder, it is not shown
				folderNames.add(folder.getName());
		}
		
		return folderNames;
	}

	private ProjectTreeDataIssue getIssueDetailInternal(ApplicationUser appUser, ProjectTreeItem item, WITH_HTML withHtml,EnumConstants.DETAILS withTeststeps)
	{
		// id and position are set after the lookup, so they are present even when the issue is
		// null or not browsable.
		ProjectTreeDataIssue result = getIssueDetailInternal(appUser, _issueOperationService.getIssueObject(Long.valueOf(item.getItem()), appUser), withHtml, withTeststeps);
		result.id = item.getID();
		result.position = item.getPosition();
		
		return result;
	}
	
	private ProjectTreeDataIssue getIssueDetailInternal(ApplicationUser appUser, Issue issue, WITH_HTML withHtml, EnumConstants.DETAILS withTeststeps)
	{
		ProjectTreeDataIssue result = new ProjectTreeDataIssue();
		
		try
		{
			// Without BROWSE_PROJECTS permission on the issue, the result stays a blank
			// ProjectTreeDataIssue.
			if (issue != null && _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, appUser))
			{
				result.issueId = issue.getId();
				result.key = issue.getKey();
				result.summary = issue.getSummary();
				result.description = issue.getDescription();
				result.url = _urlHelper.createUrlFor(issue);
				result.icon_url = _urlHelper.createIconUrlFor(issue);
				result.issueType = issue.getIssueTypeObject().getName();
				
				//Fill Teststeps
				if(withTeststeps.equals(EnumConstants.DETAILS.YES))
				{
						// The empty list is replaced by the converted steps on the next lines. It
						// remains only if the lookup or conversion throws.
						result.teststeps = new ArrayList<>();
						List<TestStep> teststeps = _testStepService.getTestSteps(issue);
						result.teststeps = _testOperationService.getTestSteps(teststeps);
				}
				
				//Fill rendered description
				if (withHtml == WITH_HTML.YES)
				{
					// HTML is rendered through the issue's field layout and only when that layout
					// has a description item.
					FieldLayoutItem layoutitem = _fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("description");
					if (layoutitem != null)
						result.description_html = _rendererManager.getRenderedContent(layoutitem, issue);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed. Fields set before the failure stay in the
			// returned result.
			loggerHelper.error(e);
		}
		
		return result;
	}
}
