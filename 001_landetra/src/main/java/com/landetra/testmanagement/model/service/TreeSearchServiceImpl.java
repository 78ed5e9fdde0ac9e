/*
 * For each given issue, finds the project tree items that reference it and builds one path entry
 * per item. Each entry holds a slash-joined folder path from the top folder down, prefixed with
 * the project name, along with the item type and a short project bean. Folders are loaded one at a
 * time from Active Objects and kept in a map shared by all issues in the call. Ancestors common to
 * several items are therefore read only once. The result wraps one IssuePathData per issue,
 * holding an issue reference bean and its path list.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkBeanBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.IssuePath;
import com.landetra.testmanagement.model.ao.IssuePathData;
import com.landetra.testmanagement.model.ao.IssuePathListData;
import com.landetra.testmanagement.model.ao.ProjectBeanData;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.QueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.landetra.testmanagement.util.AoSanitizer.sanitize;

@Component
@ExportAsService
public class TreeSearchServiceImpl implements TreeSearchService {
	
	private final ActiveObjects _ao;
	
	private final ProjectManager _projectManager;
	
	/**
	 * Base URLs used to build the linked issue reference and project beans.
	 */
	private final JiraBaseUrls _jiraBaseUrls;

    private final LoggerHelper _loggerHelper;
	
	@Autowired
	public TreeSearchServiceImpl(ActiveObjects ao
			, ProjectManager projectManager
			, @ComponentImport JiraBaseUrls jiraBaseUrls) {
		_ao = ao;
		_projectManager = projectManager;
		_jiraBaseUrls = jiraBaseUrls;
        _loggerHelper = new LoggerHelper(TreeSearchServiceImpl.class);
	}

    @Override
    public IssuePathListData getIssuePathListData(ArrayList<Issue> issueList) {
        _loggerHelper.start("getIssuePathListData");
        _loggerHelper.param(issueList);

        IssuePathListData issuePathListData = new IssuePathListData();
        List<IssuePathData> issuePathDataList = new ArrayList<>();

        // Folder cache keyed by folder ID; it lives for one call and is filled by
        // getIssuePathOfProjectTreeItem.
        Map<Integer, ProjectTreeFolder> folderIdMap = new HashMap<>();

        IssueLinkBeanBuilder issueLinkBeanBuilder = new IssueLinkBeanBuilder(_jiraBaseUrls);

        for (Issue issue: issueList) {
            IssuePathData issuePathData = new IssuePathData();
            List<IssuePath> issuePathList = new ArrayList<>();

            issuePathData.issue = issueLinkBeanBuilder.createIssueRefJsonBean(issue);
            // An issue that is in no tree gets an empty path list rather than being left out.
            ProjectTreeItem[] projectTreeItems = getAllTreeItemByIssueId(issue.getId());

            for (ProjectTreeItem projectTreeItem: projectTreeItems) {
                IssuePath issuePath = new IssuePath();

                // The id holds the item's folder ID, not the tree item's own ID.
                issuePath.id = projectTreeItem.getFolder();
                issuePath.path = getIssuePathOfProjectTreeItem(folderIdMap, projectTreeItem);
                // Only the DEFINITION type maps to "definition", and any other item type is
                // reported as "plan".
                issuePath.type = ProjectTreeService.TYPE.DEFINITION.getValue() == projectTreeItem.getType() ? "definition" : "plan";

                // The project comes from the issue, not the tree item, and is looked up again for
                // each tree item. A missing project leaves the path's project unset.
                Project project = _projectManager.getProjectObj(issue.getProjectId());
                if (null != project) {
                    issuePath.project = new ProjectBeanData(ProjectJsonBean.shortBean(project, _jiraBaseUrls), project.getDescription());
                }

                issuePathList.add(issuePath);
            }

            issuePathData.issuePaths = issuePathList;
            issuePathDataList.add(issuePathData);
        }

        issuePathListData.data = issuePathDataList;

        _loggerHelper.end("getIssuePathListData");
        return issuePathListData;
    }

    private String getIssuePathOfProjectTreeItem(Map<Integer, ProjectTreeFolder> folderIdMap, ProjectTreeItem projectTreeItem) {
        // Climbs from the item's folder through parent links until a folder cannot be found,
        // putting each name in front of the path built so far. Folders Root, Suite and Login, each
        // the parent of the next, in project "Demo" give "Demo/Root/Suite/Login".
        Project project = _projectManager.getProjectObj(projectTreeItem.getProject());
        String path = "";

        ProjectTreeFolder currentFolder = getFolder(projectTreeItem.getFolder());
        while (currentFolder != null) {
            // A folder that names itself as its parent would make the climb loop forever, so the
            // path is given up and null returned.
            if(currentFolder.getID() == currentFolder.getParent()) {
                return null;
            }
            
            folderIdMap.put(currentFolder.getID(), currentFolder);
            path = StringUtils.isEmpty(path) ? currentFolder.getName() : currentFolder.getName() + "/" + path;

            // Cached folders avoid repeated queries for ancestors shared between items and issues.
            if (folderIdMap.containsKey(currentFolder.getParent())) {
                currentFolder = folderIdMap.get(currentFolder.getParent());
            }
            // get from db if we don't have it in mapped data
            else {
                currentFolder = getFolder(currentFolder.getParent());
            }
        }

        // Without a project the path has no prefix. An item whose folder is not found but whose
        // project exists gives "Demo/", since the path is still empty.
        path = null != project ? project.getName() + "/" + path : path;
        return path;
    }

    /**
     * Returns null when no folder has the id, which is what ends the climb in
     * getIssuePathOfProjectTreeItem.
     */
    private ProjectTreeFolder getFolder(long id) {
  		ProjectTreeFolder[] folders =
  				_ao.find(ProjectTreeFolder.class, Query.select().where("ID = ?", id));

  		return ArrayUtils.isEmpty(folders) ? null : sanitize(folders[0]);
  	}

    /**
     * Returns every tree item whose ITEM column equals the issue id, with no ordering set.
     */
    private ProjectTreeItem[] getAllTreeItemByIssueId(long issueId) {
        return _ao.find(ProjectTreeItem.class, QueryHelper.select(ProjectTreeItem.class).where("ITEM = ?", issueId));
    }

}
