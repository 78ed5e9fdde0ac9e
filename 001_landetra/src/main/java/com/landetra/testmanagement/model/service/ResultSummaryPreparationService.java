/*
 * Declares the step that fills a new result summary from a plan's folder tree, issues and optional
 * parameter values, and reports progress through a callback.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.PrepareParameterIssueData;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;

import java.util.List;

public interface ResultSummaryPreparationService {
    void prepare(ApplicationUser appUser, Project prj, TestPlan plan, ResultSummary summary, List<ProjectTreeDataFolder> folders, List<ProjectTreeDataIssue> issues, List<PrepareParameterIssueData> parameterIssueData, Progress progress);

    /**
     * The implementation calls incrementProgress once per test it creates and calls setCompleted
     * once the summary is marked created.
     */
    public interface Progress {
        void setFailed();

        void incrementProgress();

        void setCompleted();
    }
}
