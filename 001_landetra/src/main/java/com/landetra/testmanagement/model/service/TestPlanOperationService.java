/*
 * Declares the read operations that assemble test plan data for a Jira project. It covers plans
 * that contain an issue, plan details for a user, tests with their steps and an issue's paths
 * within plans. It also covers execution data for whole plans or for single issues in a plan, and
 * version and component data resolved from id or name lists.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.IssueInPlanTree;
import com.landetra.testmanagement.model.objects.PlanSingleExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.objects.export.TestSingleData;

import java.util.List;
import java.util.Map;

public interface TestPlanOperationService
{
    public List<TestPlan>           getTestPlansForIssue(Project prj, Issue issue);
    public TestPlanData             getTestPlan(TestPlan plan, Project prj, ApplicationUser appUser);
    /**
     * List counterpart of getTestPlan, taking the same project and user for every plan.
     */
    public List<TestPlanData>       getTestPlans(List<TestPlan> plans, Project prj, ApplicationUser appUser);
    public TestSingleData           getTestSingle(Issue issue);    
    /**
     * The map is keyed by Long, with the steps of each test as its value list.
     */
    public Map<Long, List<TestStep>> getTestsAndSteps(Project prj, ApplicationUser appUser, TestPlan plan);
    /**
     * Gives the location of one issue within each of the given plans, keyed by Long.
     */
    public Map<Long, IssueInPlanTree> getPlanPaths(Project prj, List<TestPlan> plans, Issue issue);
    /**
     * pageSize is passed through with the plans but not used, so the execution data of every plan
     * is returned.
     */
    public List<PlanSingleExecutionData>    getExecutionDataForPlan(Project prj, List<TestPlan> plans, int pageSize);
    /**
     * Execution data is requested per issue within one plan, with a page size passed alongside.
     */
    public List<PlanSingleExecutionData>    getExecutionDataForSingle(Project prj, List<Issue> issues, TestPlan plan, int pageSize);    
    /**
     * isId says whether the entries are ids or names; names are looked up within prj.
     */
    public List<VersionData>        getFixVersionData(Project prj, List<String> fixVersions, boolean isId);
    /**
     * Takes an isId flag like getFixVersionData, so the strings in componentIds are read according
     * to that flag.
     */
    public List<ComponentJsonBean>  getComponentVersionData(Project prj, List<String> componentIds, boolean isId);
}
