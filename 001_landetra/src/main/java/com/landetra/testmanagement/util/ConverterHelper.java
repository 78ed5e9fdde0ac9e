/*
 * Declares the conversions from stored entities and Jira issues into the data objects handed back
 * to callers. The entities are tree items, folders, test steps, plans and result summaries. The
 * folder conversions take flags that choose how much of each subtree is filled in, and a
 * ProjectTreeService.TYPE that picks which tree is meant. The execution conversions pair a stored
 * ResultSummary with a ResultDataSummary, and take the project, user and plan, to build plan-level
 * or issue-level execution views.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.FolderData;
import com.landetra.testmanagement.model.objects.FolderIssueData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestIssueExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.service.ProjectTreeService;

import java.util.List;

public interface ConverterHelper {
    /**
     * Turns a Jira issue into Jira's own REST reference bean.
     */
    IssueRefJsonBean convertIssueToJSON(Issue issue);
    /**
     * includeTestSteps and includeTestParameters change what is filled in. type picks the tree the
     * item belongs to.
     */
    FolderIssueData convertTreeItemIssueToJSON(Project project, ProjectTreeItem item, ApplicationUser user, boolean includeTestSteps, boolean includeTestParameters,
                                               ProjectTreeService.TYPE type);
    /**
     * Two overloads: this one takes an explicit parameter list to use with the step, the next one
     * takes none.
     */
    TestStepData convertTestStepAoToJson(Project project, TestStep step, List<Parameter> params, ApplicationUser user);
    TestStepData convertTestStepAoToJson(Project project, TestStep step, ApplicationUser user);
    /**
     * The flags here are boxed Boolean, unlike the primitive flags of convertTreeItemIssueToJSON,
     * so callers can pass null.
     */
    FolderData convertProjectTreeFolderToJSON(ProjectTreeFolder folder, Project project, ApplicationUser user, Boolean includeIssues, Boolean includeTestSteps,
                                              Boolean includeTestParameters, Boolean prefixFolders, ProjectTreeService.TYPE type);
    /**
     * Builds the root folder from the project alone, with no folder entity, using the same flags
     * as convertProjectTreeFolderToJSON.
     */
    FolderData convertRootFolderToJSON(Project project, ApplicationUser user, Boolean includeIssues, Boolean includeTestSteps, Boolean includeTestParameters,
                                       Boolean prefixFolders, ProjectTreeService.TYPE type);
    /**
     * isSingleExecution builds the view for one test: no tests list is created and only the last
     * test is kept.
     */
    TestPlanExecutionData getPlanExecutionData(ResultSummary rs, ResultDataSummary rds, TestPlan plan, Project project, ApplicationUser user, boolean isSingleExecution);
    /**
     * Issue-level counterpart of getPlanExecutionData, with the plan passed last and no
     * single-execution switch.
     */
    TestIssueExecutionData getIssueExecutionData(ResultSummary rs, ResultDataSummary rds, Project project, ApplicationUser user, TestPlan plan);
    boolean hasFilter(ResultSummaryFilter summaryFilter);
}
