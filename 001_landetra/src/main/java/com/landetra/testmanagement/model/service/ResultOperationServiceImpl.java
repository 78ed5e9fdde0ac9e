/*
 * Creates and reads back test executions by combining the result store, project tree lookups and
 * plan state. Each create method first checks its required arguments and stores a new
 * ResultSummary through ResultService. It then gathers the issues to run, either the whole plan
 * tree from its root folder or one given issue, and hands them with the caller's progress object
 * to ResultSummaryPreparationService.prepare. Reading maps a ResultSummary onto a
 * ResultDataSummary, turning its state into boolean flags and its stored comma-separated component
 * and version ids into names from the project. The class holds no mutable state beyond the
 * injected services and I18nHelper.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.PrepareParameterIssueData;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.util.DateHelper;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.ServiceConstants;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResultOperationServiceImpl implements ResultOperationService {
    private final ResultService _resultService;
    private final ResultSummaryPreparationService _resultPreparation;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final ProjectTreeService _projectTreeService;
    private final TestPlanService _testPlanService;
    private final I18nHelper _i18nHelper;

    /**
     * Used as the only entry when no stored component or version id matches one in the project, so
     * the displayed list is never empty.
     */
    private static final String NONE = "None";

    /**
     * All collaborators are injected here and kept in final fields; none is checked for null.
     */
    public ResultOperationServiceImpl(ResultService resultService, ResultSummaryPreparationService resultPreparation, ProjectTreeOperationService projectTreeOperationService, ProjectTreeService projectTreeService, TestPlanService testPlanService, I18nHelper i18nHelper) {
        _resultService = resultService;
        _resultPreparation = resultPreparation;
        _projectTreeOperationService = projectTreeOperationService;
        _projectTreeService = projectTreeService;
        _testPlanService = testPlanService;
        _i18nHelper = i18nHelper;
    }

    /**
     * Counts the plan's summaries with deleted ones included, so the number does not drop after a
     * delete. The name comes from an i18n template filled with today's ISO date and that count
     * plus one; for example, three earlier executions give "4" as the second argument.
     */
    @Override
    public String getNextExecutionName(Project prj, TestPlan plan) {
        if (prj == null) throw new InvalidParameterException("prj");
        if (plan == null) throw new InvalidParameterException("plan");

        List<ResultSummary> summaries = _resultService.getSummariesInclDeleted(prj, plan, DateHelper.getNow());

        return _i18nHelper.getText("com.landetra.testmanagement.model.service.ResultOperationServiceImpl.new_execution_name_template", DateHelper.toIsoDate(DateHelper.getNow()), Integer.toString(summaries.size() + 1));
    }

    @Override
    public ResultSummary createExecution(ApplicationUser appUser, Project prj, TestPlan plan, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions, ResultSummaryPreparationService.Progress progress) {
        if (prj == null) throw new InvalidParameterException("prj");
        if (plan == null) throw new InvalidParameterException("plan");
        // The name must contain at least one non-whitespace character; description, assignee,
        // testProject, components and fix versions go to createSummary without checks.
        if (name == null || name.trim().length() == 0) throw new InvalidParameterException("name");
        if (progress == null) throw new InvalidParameterException("progress");

        // The summary record exists before the tree is read, so prepare receives a stored summary
        // to fill in.
        ResultSummary summary = _resultService.createSummary(prj, plan, name, description, assignee, testProject, testComponents, testFixVersions);

        ArrayList<ProjectTreeDataFolder> folders = new ArrayList<ProjectTreeDataFolder>();
        ArrayList<ProjectTreeDataIssue> issues = new ArrayList<ProjectTreeDataIssue>();

        // Walks the plan tree recursively from the plan's root folder with issues filled in but no
        // details, collecting into the two empty lists. prepare then gets null parameter data,
        // because a whole-plan run carries no inline parameters.
        _projectTreeOperationService.fillChildren(appUser, null, prj, ProjectTreeService.TYPE.PLAN, _projectTreeService.getRootFolderForTestPlan(prj, plan), folders, issues, EnumConstants.ISSUES_FILL.YES, EnumConstants.RECURSE.YES, EnumConstants.DETAILS.NO);

        // prepare the summary
        _resultPreparation.prepare(appUser, prj, plan, summary, folders, issues, null, progress);

        return summary;
    }

    /**
     * Same flow as createExecution, but for one issue, which must be non-null.
     */
    @Override
    public ResultSummary createExecutionSingle(ApplicationUser appUser, Project prj, Issue issue, TestPlan plan, String name, String description, String assignee, Project testProject, List<Long> testComponents, List<Long> testFixVersions, List<ParameterInlineData> parametersData, ResultSummaryPreparationService.Progress progress) {
        if (prj == null) throw new InvalidParameterException("prj");
        if (issue == null) throw new InvalidParameterException("issue");
        if (plan == null) throw new InvalidParameterException("plan");
        if (name == null || name.trim().length() == 0) throw new InvalidParameterException("name");
        if (progress == null) throw new InvalidParameterException("progress");

        ResultSummary summary = _resultService.createSummary(prj, plan, name, description, assignee, testProject, testComponents, testFixVersions);

        ArrayList<ProjectTreeDataFolder> folders = new ArrayList<ProjectTreeDataFolder>();
        ArrayList<ProjectTreeDataIssue> issues = new ArrayList<ProjectTreeDataIssue>();

        // The folder list stays empty and the issue list holds only this issue's detail, so
        // prepare sees a one-issue execution.
        issues.add(_projectTreeOperationService.getIssueDetail(appUser, issue, EnumConstants.DETAILS.NO));
        List<PrepareParameterIssueData> parametersIssueData = null;
        // Parameter data is paired with its issue only when given; with null parametersData,
        // prepare receives null, as in createExecution.
        if(parametersData != null){
            parametersIssueData = new ArrayList<>();
            parametersIssueData.add(new PrepareParameterIssueData(issue, parametersData));
        }

        // prepare the summary
        _resultPreparation.prepare(appUser, prj, plan, summary, folders, issues, parametersIssueData, progress);

        return summary;
    }

    @Override
    public ResultDataSummary getExecution(Project prj, ResultSummary resultSummary) {
        if (prj == null) throw new InvalidParameterException("prj");
        if (resultSummary == null) throw new InvalidParameterException("resultSummary");

        ResultDataSummary result = new ResultDataSummary();

        result.name = resultSummary.getName();
        result.description = resultSummary.getDescription();
        result.deleted = resultSummary.getDeleted();
        result.id = resultSummary.getID();
        result.assignee = resultSummary.getAssignee();
        result.started = resultSummary.getStarted();
        result.finished = resultSummary.getFinished();
        result.created = resultSummary.getCreated();
        result.assignee = resultSummary.getAssignee();

        // Each flag compares against one SummaryState, so at most one of notrun, failed, passed
        // and running ends up true.
        EnumConstants.SummaryState summaryState = _resultService.mapToSummaryState(resultSummary.getState());

        result.notrun = EnumConstants.SummaryState.NOT_RUN.equals(summaryState);
        result.failed = EnumConstants.SummaryState.FAILED.equals(summaryState);
        result.passed = EnumConstants.SummaryState.PASSED.equals(summaryState);

        // A RUNNING summary whose plan has been deleted is shown as aborted instead of running;
        // every other state clears both flags.
        if (EnumConstants.SummaryState.RUNNING.equals(summaryState)) {
            result.aborted = _testPlanService.isPlanDeleted(prj, resultSummary.getPlanId());
            result.running = !result.aborted;
        } else {
            result.aborted = false;
            result.running = false;
        }

        // Components and fix versions are stored as comma-separated id strings and resolved
        // against the project's current components and versions.
        String componentsStr = resultSummary.getTestComponents();
        List<Long> componentIdList = parseStrArrToLongList(componentsStr);
        result.components = getExecutionComponents(componentIdList, prj.getProjectComponents());

        String versionsStr = resultSummary.getTestFixVersions();

        List<Long> versionIdList = parseStrArrToLongList(versionsStr);
        result.versions = getExecutionVersions(versionIdList, prj.getVersions());


        return result;
    }
    /**
     * Splits on commas and parses each part as a long; null or empty input gives an empty list.
     * For example, "10,12" gives [10, 12]. Parts are not trimmed, so "10, 12" makes Long.parseLong
     * throw NumberFormatException.
     */
    private List<Long> parseStrArrToLongList(String strArr){
        List<Long> ids = new ArrayList<>();
        if(strArr == null || strArr.isEmpty()){
            return ids;
        }
        String[] idStrs = strArr.split(",");
        for (String id: idStrs){
            ids.add(Long.parseLong(id));
        }
        return ids;
    }
    /**
     * Keeps the stored id order and drops ids with no matching project component; the inner loop
     * stops at the first match. For example, ids [10, 99] where only component 10 exists, named
     * UI, give [UI], and no matches at all give [None].
     */
    private ArrayList<String> getExecutionComponents(List<Long> executionComponentIds, Collection<ProjectComponent> projectComponents) {
        ArrayList<String> result = new ArrayList<>();
        for (Long componentId : executionComponentIds){
            for (ProjectComponent component : projectComponents){
                if(componentId.equals(component.getId())){
                    result.add(component.getName());
                    break;
                }
            }
        }
        if(result.isEmpty()){
            result.add(NONE);
        }
        return result;
    }
    /**
     * Same matching as getExecutionComponents but against the project's versions: stored order is
     * kept, unknown ids are dropped, and an empty outcome becomes [None].
     */
    private ArrayList<String> getExecutionVersions(List<Long> executionVersionIds, Collection<Version> projectVersions) {
        ArrayList<String> result = new ArrayList<>();
        for (Long versionId : executionVersionIds){
            for (Version version : projectVersions){
                if(versionId.equals(version.getId())){
                    result.add(version.getName());
                    break;
                }
            }
        }
        if(result.isEmpty()){
            result.add(NONE);
        }
        return result;
    }

    /**
     * Maps each summary through getExecution in list order; an empty list gives an empty result,
     * and a null element makes getExecution throw, which ends the whole call.
     */
    @Override
    public List<ResultDataSummary> getExecutions(Project prj, List<ResultSummary> resultSummaries) {
        if (prj == null) throw new InvalidParameterException("prj");
        if (resultSummaries == null) throw new InvalidParameterException("resultSummaries");

        ArrayList<ResultDataSummary> result = new ArrayList<ResultDataSummary>();

        for (ResultSummary data : resultSummaries) {
            result.add(this.getExecution(prj, data));
        }

        return result;
    }

    /**
     * Collects every failure instead of stopping at the first. The length check runs only for a
     * non-blank name and counts the untrimmed name, while a null description passes. SUCCESS is
     * added only when nothing failed; for example, a blank name with an over-long description
     * gives [NAME_EMPTY, DESCRIPTION_LENGTH].
     */
    @Override
    public List<EnumConstants.ExecutionDataValidationResult> validateNewExecutionData(String name, String description) {
        List<EnumConstants.ExecutionDataValidationResult> result = new ArrayList<EnumConstants.ExecutionDataValidationResult>();

        if (name == null || name.trim().isEmpty())
            result.add(EnumConstants.ExecutionDataValidationResult.NAME_EMPTY);
        else {
            if (name.length() > ServiceConstants.NAME_LENGTH_MAX)
                result.add(EnumConstants.ExecutionDataValidationResult.NAME_LENGTH);
        }

        if (description != null && description.length() > ServiceConstants.DESCRIPTION_LENGTH_MAX)
            result.add(EnumConstants.ExecutionDataValidationResult.DESCRIPTION_LENGTH);

        if (result.size() == 0)
            result.add(EnumConstants.ExecutionDataValidationResult.SUCCESS);

        return result;
    }
}
