package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the folders and items of a project tree for one tree type. The issue-detail methods return
 * empty entries for issues the user may not browse.
 */
public interface ProjectTreeOperationService
{
	/**
	 * Does Read Browse Permission Check -> User Needs Permission
	 * For the Issue related to this Item
	 * Description is included in HTML
	 * returns an empty result if no permission
	 * @param appUser
	 * @param item
	 */
	public ProjectTreeDataIssue getIssueDetailHtml(ApplicationUser appUser, ProjectTreeItem item, EnumConstants.DETAILS withTeststeps);
	
	/**
	 * Does Same Tests As getIssueDetailHtml(ApplicationUser, ProjectTreeItem)
	 * For the given Issue
	 * @param appUser
	 * @param issueObj
	 */
	public ProjectTreeDataIssue getIssueDetailHtml(ApplicationUser appUser, Issue issueObj, EnumConstants.DETAILS withTeststeps);
	
	/**
	 * Does Read Browse Permission Check -> User Needs Permission
	 * For the Issue related to this Item
	 * @param appUser
	 * @param item
	 */
	public ProjectTreeDataIssue getIssueDetail(ApplicationUser appUser, ProjectTreeItem item,EnumConstants.DETAILS withTeststeps);
	
	/**
	 * Does Same Tests As getIssueDetail(ApplicationUser, ProjectTreeItem)
	 * For the given Issue
	 * @param appUser
	 * @param issueObj
	 */
	public ProjectTreeDataIssue getIssueDetail(ApplicationUser appUser, Issue issueObj,EnumConstants.DETAILS withTeststeps);
	
	/**
	 * Starts with given folder recursively adding children to given list destFolder
	 * Numbering Prefix is optional if null -> does nothing
	 * In Any Case does fill destFolder
	 * use null as folder for plan root
	 *
	 * @param appUser
	 * @param numPrefix
	 * @param prj
	 * @param type
	 * @param folder
	 * @param destFolder
	 * @param destIssues
	 * @param fillIssues fill destIssues (and the issues of sub folders) only if YES
	 * @param recurse do recurse to sub folders or not?
	 */
	public void fillChildren(ApplicationUser appUser, String numPrefix, Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder folder, ArrayList<ProjectTreeDataFolder> destFolder, ArrayList<ProjectTreeDataIssue> destIssues, EnumConstants.ISSUES_FILL fillIssues, EnumConstants.RECURSE recurse, EnumConstants.DETAILS withTeststeps);
	
	/**
	 * 
	 * @param prj
	 * @param typeParam
	 * @param folderParent null for root folder at plan
	 * @param name
	 * @param description
	 * @return null if folder already exists else folder
	 */
	public ProjectTreeDataFolder createFolder(Project prj, TypeParam typeParam, ProjectTreeFolder folderParent, String name, String description);

	/**
	 * 
	 * @param prj
	 * @param typeParam
	 * @param folder null if no folder
	 * @param issueKey
	 * @return null if already used or issue not valid
	 */
	public ProjectTreeItem addIssue(Project prj, TypeParam typeParam, ProjectTreeFolder folder, String issueKey, ApplicationUser applicationUser);

	/**
	 * 
	 * @param prj
	 * @param type
	 * @param folder null if no folder 
	 * @param issueKey
	 * @return false if folder doesnt contain issue
	 */
	public boolean removeIssue(Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder folder, String issueKey, ApplicationUser applicationUser);
	
	/**
	 * Removes the tree entries of the given issue for one tree type, without a project or user. It
	 * returns the result of the underlying delete.
	 */
	public boolean removeIssueAfterDeletion(Issue issue,ProjectTreeService.TYPE type);

	/**
	 * 
	 * @param prj
	 * @param folderFrom null if no folder
	 * @param folderTo null if no folder
	 * @param issueKey
	 * @return false if folderFrom does not contain issue
	 */
	public boolean moveIssue(Project prj, ProjectTreeFolder folderFrom, ProjectTreeFolder folderTo, String issueKey, ApplicationUser applicationUser);
	
	/**
	 * Find the projectTreeItem from Project and ApplicationUser, and return the path for this ProjectTreeItem.
	 *
	 * @param prj
	 * @param appUser
	 * @param type
	 * @param issueKey
	 * @return
	 */
	public List<ProjectTreeFolder> getPathByItem(Project prj, ApplicationUser appUser, ProjectTreeService.TYPE type, String issueKey);
	
	/**
	 * Return the current folder for the ProjectTreeItem, add to the List.
	 * And then return its parent folder, add to the List.
	 * And then return the parent folder of the current folder,
	 * Like this.
	 * Return the folders from the highest parent down to the folder which contains the issue.
	 */
	public List<ProjectTreeFolder> getPathByItem(Project prj, ProjectTreeItem item);
	
	/**
	 * Converts a folder path into display names. Folders whose parent id is not above the plan
	 * root folder base are left out. A null list gives an empty list.
	 */
	public ArrayList<String> getPathByFolders(List<ProjectTreeFolder> folders);
}
