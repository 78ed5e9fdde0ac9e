/*
 * Declares the plan contract used by the operation service: validation of plan data, creation
 * (optionally as a copy), lookup by id or name, listing with or without deleted plans,
 * modification and deletion. It also covers the per-project dummy plan whose issues feed the
 * single-test execution views, filtering and paging of plans and of those issues, and folder
 * checks that return JAX-RS Responses. getTestPlan may return null, because getTestPlansForIssue
 * checks for that before using a plan.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.model.objects.FolderCreateData;
import com.landetra.testmanagement.model.objects.FolderPositionData;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.List;

import javax.ws.rs.core.Response;

public interface TestPlanService {
    /**
     * Shorter overload of the check below, without the isUpdate flag.
     */
    EnumConstants.TESTPLANCHECK checkTestPlanDataForErrorsEnum(Project prj, Configuration configuration, String name, String description, TestPlan plan, Object configurationNameOptional);

    EnumConstants.TESTPLANCHECK checkTestPlanDataForErrorsEnum(Project prj, Configuration configuration, String name, String description, TestPlan plan, Object configurationNameIdOptional, boolean isUpdate);

    /**
     * Overload without the copy argument. The second overload takes an EnumConstants.COPY value as
     * well.
     */
    TestPlan createTestPlan(final Project prj, final String name, final String description, final boolean allowSkip, final Configuration configuration);

    TestPlan createTestPlan(final Project prj, final String name, final String description, final boolean allowSkip, final Configuration configuration, final EnumConstants.COPY copy);

    TestPlan getTestPlan(final Project prj, final long id);

    TestPlan getTestPlanByName(final Project prj, final String name);

    List<TestPlan> getTestPlans(final Project prj);

    /**
     * Unlike getTestPlans(Project), deleted plans are included. The paginated variant below
     * follows the same rule.
     */
    List<TestPlan> getTestPlansInclDeleted(final Project prj);

    List<TestPlan> getTestPlans(Project prj, TestPlanFilter filter);

    TestPlan modifyPlan(TestPlan plan, String name, String description, boolean allowSkip, int configurationId);

    void deleteTestPlan(Project prj, final TestPlan plan);

    /**
     * The plan returned here is the one passed as dummyPlan to getExecutionDataForSingle, where
     * its summaries are fetched per issue.
     */
    TestPlan getDummyTestPlan(Project prj);

    List<Issue> getIssuesforDummyTestPlan(Project prj, TestPlan dummyTestPlan);

    boolean checkName(String name, Project prj);

    boolean checkName(String name, Project prj, long planId);

    boolean isPlanDeleted(Project prj, long planId);

    List<TestPlan> filterPlans(List<TestPlan> plans, ResultSummaryFilter filter);

    List<Issue> filterSingles(List<Issue> issues, ResultSummaryFilter filter);

    /**
     * Takes a page number instead of the offset-and-size pair used by the paginated methods below.
     */
    List<TestPlan> limitPlans(List<TestPlan> plans, Integer page);

    Response validateTestPlanAndFolder(Project prj, long planId, ProjectTreeFolder treeFolder, FolderCreateData folderData, long treeFolderParentId);

    Response validateFolderPosition(FolderPositionData folderPositionData, Project prj);

    Response validateTargetFolder(Project prj, ProjectTreeFolder targetFolder, ProjectTreeFolder sourceFolder);

    Response validateTestPlanAndSourceFolder(TestPlan plan, ProjectTreeFolder sourceFolder, long folderId, long testPlanId);

    long validateAndUpdateFolderPosition(FolderPositionData folderPositionData, ProjectTreeFolder treeFolder, Project prj);

    /**
     * Argument order is offset then size.
     */
    List<TestPlan> getPaginatedTestPlansInclDeleted(Project prj, int offset, int size);

    /**
     * Takes the project id rather than a Project object, and so does getPaginatedSinglesCount, so
     * callers must pass prj.getId().
     */
    int getPaginatedTestPlansCount(long projectId);

    /**
     * Argument order is the same as in getPaginatedTestPlansInclDeleted: offset, then size.
     */
    List<Issue> getPaginatedIssuesForDummyTestPlan(Project prj, TestPlan dummyTestPlan, int offset, int size);

    int getPaginatedSinglesCount(long projectId, long planId);
}
