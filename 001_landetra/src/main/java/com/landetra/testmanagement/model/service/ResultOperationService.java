/*
 * Declares how test executions of a test plan are named, created, read back as display data and
 * validated before creation. Creation works either from a whole plan or from a single issue, and
 * both paths report through a ResultSummaryPreparationService.Progress. Stored ResultSummary
 * records are turned into ResultDataSummary objects for display.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.List;

public interface ResultOperationService {
    String getNextExecutionName(Project prj, TestPlan plan);
    ResultSummary createExecution(ApplicationUser appUser, Project prj, TestPlan plan, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions, ResultSummaryPreparationService.Progress progress);
    ResultSummary createExecutionSingle(ApplicationUser appUser, Project prj, Issue issue, TestPlan plan, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions, List<ParameterInlineData> parametersData, ResultSummaryPreparationService.Progress progress);
    ResultDataSummary getExecution(Project prj, ResultSummary resultSummary);
    List<ResultDataSummary> getExecutions(Project prj, List<ResultSummary> resultSummaries);
    /**
     * Returns a list so that several validation failures can be reported in one call.
     */
    List<EnumConstants.ExecutionDataValidationResult> validateNewExecutionData(String name, String description);
}
