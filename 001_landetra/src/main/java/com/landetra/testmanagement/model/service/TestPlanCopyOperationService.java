/*
 * Declares copying a test plan into a project for a user, given folder and issue mapping lists in
 * the project tree.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;

import java.util.ArrayList;

public interface TestPlanCopyOperationService {
	void copyPlan(ApplicationUser user, Project project, TestPlan testPlan,
			ArrayList<ProjectTreeDataFolder> mappings, ArrayList<ProjectTreeDataIssue> issueMapping);
}
