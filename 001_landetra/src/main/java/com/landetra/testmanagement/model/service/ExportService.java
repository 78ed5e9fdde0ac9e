package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueFields;
import com.landetra.testmanagement.model.objects.export.CoverageExecutionData;
import com.landetra.testmanagement.model.objects.export.CoverageExportData;
import com.landetra.testmanagement.model.objects.export.HeaderInfo;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportSingleData;
import com.landetra.testmanagement.model.objects.export.TestPlansData;
import com.landetra.testmanagement.model.objects.export.TreeExportData;
import com.landetra.testmanagement.model.objects.export.TreeFolderExport;
import com.landetra.testmanagement.model.objects.export.TreeIssueExport;
import com.landetra.testmanagement.model.objects.export.TreesExportData;
import com.landetra.testmanagement.servlets.CoverageDataServlet;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Service to create xml docs
 *
 */
@Transactional
public interface ExportService
{
	/**
	 * builds xml for tree export
	 * @param data
	 * @return
	 */
	Document createTreesXML(TreesExportData data);

	/**
	 * builds xml for plan overview
	 * @param data
	 * @return
	 */
	Document createPlanOverviewXML(TestPlansData data);

	/**
	 * builds xml for summary overview
	 * @param data
	 * @return
	 */
	Document createPlanExecutionOverviewXML(ResultSummariesExportData data);

	/**
	 * builds xml for summary details
	 * @param data
	 * @return
	 */
	Document createPlanExecutionDetailsXML(ResultSummariesExportData data);

	/**
	 * builds xml for summary single issue details
	 * @param data
	 * @return
	 */
	Document createPlanExecutionSinglesXML(ResultSummariesExportSingleData data);

	/**
	 * builds xml for coverage data
	 * @param data
	 * @return
	 */
	Document createCoverageXML(CoverageExportData data);

	/**
	 * checks object for UIDs with special characters
	 * @param userData
	 */
	void checkSpecialChar(Object userData);

	/**
	 * creates columns data for coverage export
	 * @param columns
	 * @return
	 */
	CoverageExportData createCoverageData(ArrayList<ArrayList<CoverageDataServlet.IssueForColumn>> columns, ArrayList<HeaderInfo> headers, ArrayList<CoverageExecutionData> executions, Map<String, CoverageAdditionalIssueFields> additionalFields);

	/**
	 * creates tree data for tree view export
	 * @param folders
	 * @param issue
	 * @return
	 */
	TreeExportData createTreeData(ArrayList<TreeFolderExport> folders, TreeIssueExport issue);

	/**
	 * creates a treeItemExport data object
	 * @param applicationUser
	 * @param project
	 * @param item
	 * @param withDetails
	 */
	TreeIssueExport getTreeIssue(ApplicationUser applicationUser, Project project, ProjectTreeItem item, Boolean withDetails);
}
