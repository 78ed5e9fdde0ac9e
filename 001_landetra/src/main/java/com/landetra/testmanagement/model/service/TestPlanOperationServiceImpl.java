/*
 * Builds the data behind test-plan screens in Jira: it finds which plans hold an issue, counts the
 * tests and steps in a plan, records the folder paths of an issue inside plans, and assembles
 * paged execution summaries with state labels, components and fix versions. Data comes from the
 * project-tree, plan, step and result services and is copied into DTOs such as TestPlanData and
 * PlanSingleExecutionData. getTestPlan depends on getTestsAndSteps. Both execution entry points
 * pass each plan or issue through mapResultSummary, which calls mapSummaryTestState and the public
 * component and version lookups. Every field is a final collaborator set once in the constructor,
 * and the lookup caches are local maps that live only for a single call.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.IssueInPlanTree;
import com.landetra.testmanagement.model.objects.LastExecutionsDTO;
import com.landetra.testmanagement.model.objects.PlanSingleExecutionData;
import com.landetra.testmanagement.model.objects.ResultDataStatistics;
import com.landetra.testmanagement.model.objects.ResultSummaryDto;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.objects.export.TestSingleData;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TestPlanOperationServiceImpl implements TestPlanOperationService {
    private final ProjectTreeService _projectTreeService;
    private final ProjectTreeOperationService _projectTreeOperationService;
    private final TestPlanService testPlanService;
    private final TestStepService _testStepService;
    private final UrlHelper _urlHelper;
    private final IssueOperationService _issueOperationService;
    private final ResultService resultService;
    private final LoggerHelper loggerHelper;

    private final PermissionAccessService permissionAccessService;
    private final UserManager jiraUserManager;
    private final I18nHelper i18nHelper;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final JiraBaseUrls jiraBaseUrls;

    public TestPlanOperationServiceImpl(ProjectTreeService projectTreeService, ProjectTreeOperationService projectTreeOperationService, TestPlanService testPlanService,
                                        TestStepService testStepService,
                                        UrlHelper urlHelper, IssueOperationService issueOperationService,
                                        ResultService resultService, PermissionAccessService permissionAccessService,
                                        UserManager userManager, I18nHelper i18nHelper, VersionManager versionManager,
                                        ProjectComponentManager projectComponentManager, JiraBaseUrls jiraBaseUrls){
        _projectTreeService = projectTreeService;
        _projectTreeOperationService = projectTreeOperationService;
        this.testPlanService = testPlanService;
        _testStepService = testStepService;
        _urlHelper = urlHelper;
        _issueOperationService = issueOperationService;
        this.resultService = resultService;
        this.permissionAccessService = permissionAccessService;
        this.jiraUserManager = userManager;
        this.i18nHelper = i18nHelper;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.jiraBaseUrls = jiraBaseUrls;
        // The logger is created here for this class rather than injected, so every
        // start/param/end/warn entry in this class is tagged with TestPlanOperationServiceImpl.
        loggerHelper = new LoggerHelper(TestPlanOperationServiceImpl.class);
    }

    /**
     * Walks every plan-tree item that references the issue and returns each distinct plan that is
     * not deleted, in the order it is first seen. For example, items with plan ids 7, 7, 0 and 9
     * give one lookup for 7, none for 0 and one for 9, and the result is [plan7, plan9].
     */
    @Override
    public List<TestPlan> getTestPlansForIssue(final Project prj, final Issue issue) {
        if(prj == null)
            throw new InvalidParameterException("prj");
        if(issue == null)
            throw new InvalidParameterException("issue");

        List<TestPlan> plans = new ArrayList<>();
//        A high performance cache - reduces unnecessary duplicate work, for example plan ids are requested several times,
//                as one plan may have several issue ids within plan tree
        Map<Long, TestPlan> planMap = new HashMap<>();
        List<ProjectTreeItem> items = _projectTreeService.getAllItemsForIssue(prj, ProjectTreeService.TYPE.PLAN, issue);
        for (ProjectTreeItem item : items) {
            long planId = item.getPlanId();
            // Items whose plan id is 0 are skipped before any plan lookup is made.
            if(planId == 0) continue;

            // computeIfAbsent does not store a null result, so a plan id that resolves to no plan
            // is looked up again for each further item that carries it.
            TestPlan plan = planMap.computeIfAbsent(planId, id -> testPlanService.getTestPlan(prj, id));
            // Because the map hands back the same instance for a repeated id, the contains check
            // removes duplicates even when an issue appears several times in one plan's tree.
            if (plan != null && !plans.contains(plan) && !plan.getDeleted()) {
                plans.add(plan);
            }
        }
        return plans;
    }

    /**
     * Copies the plan's own fields and adds test and step counts derived from getTestsAndSteps.
     * Every tree item counts as one test, so an issue placed twice is counted twice.
     */
    @Override
    public TestPlanData getTestPlan(final TestPlan plan, final Project prj, final ApplicationUser appUser) {
        if(plan == null)
            throw new InvalidParameterException("plan");
        if(prj == null)
            throw new InvalidParameterException("prj");

        TestPlanData data = new TestPlanData();
        data.id = plan.getID();
        data.name = plan.getName();
        data.description = plan.getDescription();
        data.prjKey = prj.getKey();
        data.project = plan.getProject();
        data.copying = plan.getCopying();
        data.copyFailed = plan.getCopyingFailed();
        data.deleted = plan.getDeleted();

        long tests = 0;
        long steps = 0;

        // Example: issue A with 3 steps placed in two folders, plus issue B whose step list is
        // null, gives tests = 3 and steps = 6.
        try {
            final Map<Long, List<TestStep>> testsAndSteps = getTestsAndSteps(prj, appUser, plan);
            for (List<TestStep> stepList : testsAndSteps.values()) {
                tests++;
                if (stepList != null)
                    steps += stepList.size();
            }
        }
        catch (InvalidParameterException ignored) {}
        data.testCount = tests;
        data.stepCount = steps;

        return data;
    }

    /**
     * Converts the plans in input order, one getTestPlan call each. A null element in the list
     * makes getTestPlan throw InvalidParameterException.
     */
    @Override
    public List<TestPlanData> getTestPlans(final List<TestPlan> plans, final Project prj, final ApplicationUser appUser) {
        if(plans == null)
            throw new InvalidParameterException("plans");
        if(prj == null)
            throw new InvalidParameterException("prj");

        ArrayList<TestPlanData> result = new ArrayList<>();

        for (final TestPlan plan : plans) {
            TestPlanData data = getTestPlan(plan,prj,appUser);
            result.add(data);
        }

        return result;
    }

    /**
     * Holds only the issue key, summary and URL, with no plan or step information.
     */
    @Override
    public TestSingleData getTestSingle(final Issue issue) {
        if(issue == null)
            throw new InvalidParameterException("issue");

        final TestSingleData data = new TestSingleData();
        data.issueKey = issue.getKey();
        data.issueSummary = issue.getSummary();
        data.issueUrl = _urlHelper.createUrlFor(issue);

        return data;
    }

    /**
     * Returns a map keyed by plan-tree item ID, not by issue id. Each value is the step list of
     * the issue that the item points to.
     */
    @Override
    public Map<Long, List<TestStep>> getTestsAndSteps(final Project prj, final ApplicationUser appUser, final TestPlan plan) {
        if(prj == null)
            throw new InvalidParameterException("prj");
        if(appUser == null)
            throw new InvalidParameterException("appUser");
        if(plan == null)
            throw new InvalidParameterException("plan");

        Map<Long, List<TestStep>> testsAndSteps = new HashMap<>();

        // The tree walk is scoped to the root folder of this plan, so only items inside the plan
        // are visited.
        final TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, _projectTreeService.getRootFolderForTestPlan(prj, plan), plan);
        List<ProjectTreeItem> allItems = _projectTreeService.getAllItems(prj, typeParam);

//        A high performance cache - reduces unnecessary duplicate work, for example steps for the same issue are requested several times,
//                as one issue may have several testsets
        Map<Long, List<TestStep>> stepCache = new HashMap<>();
        for (ProjectTreeItem item : allItems) {
            long issueId = item.getItem();
            // containsKey is used instead of a null check on get, so a null step list is cached as
            // well and is not fetched again.
            if (!stepCache.containsKey(issueId)) {
                Issue issueObj = _issueOperationService.getIssueObject(issueId, appUser);

                List<TestStep> testStepsList = _testStepService.getTestSteps(issueObj);
                stepCache.put(issueId, testStepsList);
            }
            // Items that share an issue share the same list instance. For example, items 11 and 12
            // that both point to issue 500 cause one getTestSteps call and give {11: L, 12: L}.
            testsAndSteps.put((long)item.getID(), stepCache.get(issueId));
        }

        return testsAndSteps;
    }

    /**
     * For each plan, gathers one path entry per place the issue occupies in that plan's tree. A
     * plan in which the issue does not appear still gets an entry, with an empty folders list.
     * Plans with the same id overwrite each other, and the last one wins.
     */
    @Override
    public Map<Long, IssueInPlanTree> getPlanPaths(final Project prj, final List<TestPlan> plans, final Issue issue) {
        if(prj == null)
            throw new InvalidParameterException("prj");
        if(plans == null)
            throw new InvalidParameterException("plans");
        if(issue == null)
            throw new InvalidParameterException("issue");

        Map<Long, IssueInPlanTree> paths = new HashMap<>();

        for (TestPlan plan : plans) {
            final TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, plan);

            long planId = plan.getID();
            List<ProjectTreeItem> items = _projectTreeService.getItemsByItemId(prj, issue.getId(), typeParam);

            IssueInPlanTree issueInPlanTree = new IssueInPlanTree(plan);
            for (ProjectTreeItem item : items) {
                // getPathByItem returns the folder chain of the item, and getPathByFolders turns
                // that chain into the value stored in folders.
                List<ProjectTreeFolder> itemPaths = _projectTreeOperationService.getPathByItem(prj, item);
                issueInPlanTree.folders.add(_projectTreeOperationService.getPathByFolders(itemPaths));
            }

            paths.put(planId, issueInPlanTree);
        }

        return paths;
    }

    /**
     * Turns each plan into execution data through getExecutionDataByPlan. Plans that are being
     * copied, or whose copy failed, come back as null and are dropped by the filter.
     */
    @Override
    public List<PlanSingleExecutionData> getExecutionDataForPlan(final Project prj, final List<TestPlan> plans, final int userPageSize) {
        String methodName = "getExecutionDataForPlan";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, plans);
        List<PlanSingleExecutionData> executionList = plans.stream()
                .map(plan -> getExecutionDataByPlan(prj, plan))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        loggerHelper.end(methodName);
        return executionList;
    }

    /**
     * Same flow as the plan variant, but each issue is measured against the single dummy plan.
     * Issues with no result summaries are dropped.
     */
    @Override
    public List<PlanSingleExecutionData> getExecutionDataForSingle(final Project prj, final List<Issue> issues, final TestPlan dummyPlan, final int pageSize) {
        String methodName = "getExecutionDataForSingle";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, issues, dummyPlan);
        List<PlanSingleExecutionData> executionList = issues.stream()
                .map(issue -> getExecutionDataByIssue(prj, issue, dummyPlan))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        loggerHelper.end(methodName);
        return executionList;
    }

    /**
     * Returns null when prj or issue is null, or when the first page of summaries is empty.
     * Otherwise it fills the DTO with that page and a separate total count from getSummariesCount.
     */
    private PlanSingleExecutionData getExecutionDataByIssue(final Project prj, final Issue issue, final TestPlan dummyPlan) {
        String methodName = "getExecutionDataByIssue";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, issue, dummyPlan);
        PlanSingleExecutionData executionData = new PlanSingleExecutionData();
        if( prj == null || issue == null ) {
            return null;
        }
        else {
            // The page is requested with the literal arguments 5 and 0, and the same values are
            // used in getExecutionDataByPlan.
            List<ResultSummary> results = resultService.getSummariesPaginated(prj, dummyPlan, issue, 5, 0, false);
            if (!results.isEmpty()) {
                executionData.setProjectId(prj.getId());
                executionData.setId(dummyPlan.getID());
                executionData.setKey(issue.getKey());
                executionData.setUrl(_urlHelper.createUrlFor(issue));
                executionData.setResults(mapResultSummary(results, dummyPlan, prj));
                executionData.setTotalResults(resultService.getSummariesCount(prj, dummyPlan, issue));
                executionData.setSummary(issue.getSummary());

                loggerHelper.end(methodName);
                return executionData;
            }
            else {
                return null;
            }
        }
    }
    /**
     * Turns each result summary into a DTO. Components and fix versions are stored on the summary
     * as comma-separated id strings, and they are resolved here with isId = true.
     */
    private List<ResultSummaryDto> mapResultSummary(List<ResultSummary> summaries, TestPlan testPlan, Project project) {
        String methodName = "mapResultSummary";
        loggerHelper.start(methodName);
        loggerHelper.param(summaries);
        // An empty input returns a fresh empty list before any user or permission lookups are
        // made.
        if(summaries.isEmpty()) {
            return new ArrayList<>();
        }
        else {
            List<ResultSummaryDto> summaryDtoList = new ArrayList<>();
            for( ResultSummary summary : summaries ) {
                ResultSummaryDto summaryDto = new ResultSummaryDto();
                summaryDto.setPrj(summary.getProjectId());
                summaryDto.setPlanId(summary.getPlanId());
                summaryDto.setName(summary.getName());
                summaryDto.setDescription(summary.getDescription());
                summaryDto.setId(summary.getID());
                // An execution can be run only while its plan is not deleted and the result
                // service still reports a next step that has not run.
                summaryDto.setCanRun(!testPlan.getDeleted() && resultService.getNextNotRunStep(project, testPlan, summary) != null);
                mapSummaryTestState(testPlan, summary, summaryDto);
                summaryDto.setDateCreated(summary.getCreated());
                summaryDto.setDateStarted(summary.getStarted());
                summaryDto.setDateFinished(summary.getFinished());
                // The raw assignee key is stored first, then replaced by the display name below
                // when the key resolves to a user. An unknown key stays as the raw string and gets
                // no URL.
                summaryDto.setAssignee(summary.getAssignee());
                summaryDto.setTestProjectId(summary.getTestProjectId());
                summaryDto.setComponents(this.getComponentVersionData(project, parseStrArrToLongList(summary.getTestComponents()),
                        true));
                summaryDto.setFixVersions(this.getFixVersionData(project, parseStrArrToLongList(summary.getTestFixVersions()),
                        true));
                summaryDto.setDeleted(summary.getDeleted());

                ApplicationUser assignee = jiraUserManager.getUserByKey(summary.getAssignee());
                if(assignee != null) {
                    summaryDto.setAssignee(assignee.getDisplayName());
                    summaryDto.setAssigneeUrl(_urlHelper.createUrlFor(assignee));
                }
                // The project link is added only when the permission service returns the project
                // for this key.
                if(permissionAccessService.getProjectByKey(project.getKey()) != null) {
                    summaryDto.setPrjUrl(_urlHelper.getPluginServletUrlWithoutSlash() + "/definition?detail="+ project.getKey());
                }
                summaryDtoList.add(summaryDto);
            }
            loggerHelper.end(methodName);
            return summaryDtoList;
        }
    }

    /**
     * Maps the stored summary state to a lowercase token (passed, skipped, failed, notrun,
     * running, aborted) and to a localized label. NOT_RUN, and RUNNING in a plan that is not
     * deleted, also set notRun to true. RUNNING in a deleted plan is shown as aborted, because
     * that run cannot continue.
     */
    private void mapSummaryTestState(TestPlan testPlan, ResultSummary resultSummary, ResultSummaryDto summaryDto) {
        loggerHelper.start("mapSummaryTestState");
        loggerHelper.param(testPlan, resultSummary);
        EnumConstants.SummaryState state = resultService.mapToSummaryState(resultSummary.getState());

        String result = "";
        String stateString = "";
        switch (state) {
            case PASSED:
                result = "passed";
                stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.passed");
                break;
            case SKIPPED:
                result = "skipped";
                stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.skipped");
                break;
            case FAILED:
                result = "failed";
                stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.failed");
                break;
            case NOT_RUN:
                result = "notrun";
                summaryDto.setNotRun(true);
                stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.notrun");
                break;
            case RUNNING:
                if( testPlan.getDeleted() ) {
                    result = "aborted";
                    stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.aborted");
                }
                else {
                    result = "running";
                    summaryDto.setNotRun(true);
                    stateString = i18nHelper.getText("com.landetra.testmanagement.execution.state.running");
                }
                break;
            // Any other state is logged and leaves both the token and the label as empty strings.
            default:
                loggerHelper.warn("Unexpected SummaryState: " + state);
                break;
        }
        summaryDto.setStateString(stateString);
        summaryDto.setState(result);
        loggerHelper.end("mapSummaryTestState");
    }


    /**
     * Returns null for plans that are being copied or whose copy failed. Otherwise it combines the
     * first page of summaries, the plan statistics, the last-execution statistics and the total
     * summary count. Unlike the issue variant, it sets the plan name and deleted flag but no key
     * or summary.
     */
    private PlanSingleExecutionData getExecutionDataByPlan(final Project prj, final TestPlan plan) {
        String methodName = "getExecutionDataByPlan";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, plan);
        PlanSingleExecutionData executionData = new PlanSingleExecutionData();
        if(plan.getCopying() || plan.getCopyingFailed()) {
            return null;
        }
        else {
            List<ResultSummary> results = resultService.getSummariesPaginated(prj, plan, 5, 0, false);
            executionData.setName(plan.getName());
            executionData.setProjectId(prj.getId());
            executionData.setId(plan.getID());
            executionData.setResults(mapResultSummary(results, plan, prj));
            executionData.setStatistics(resultService.getPlanStatistics(prj, plan));
            executionData.setUrl(_urlHelper.createUrlFor(prj, plan));
            executionData.setDeleted(plan.getDeleted());
            List<ResultDataStatistics> lastExecutions = resultService.getLastExecutionStatistics(prj, plan, null);
            LastExecutionsDTO lastExecutionsDTO = new LastExecutionsDTO();
            lastExecutionsDTO.setExecutions(lastExecutions);
            // The total of lastExecutions is the size of the list returned, not a separate count
            // query.
            lastExecutionsDTO.setTotal(lastExecutions.size());
            executionData.setLastExecutions(lastExecutionsDTO);
            executionData.setTotalResults(resultService.getSummariesCount(prj, plan));
        }
        loggerHelper.end(methodName);
        return executionData;
    }

    /**
     * Despite its name, it returns strings. null or "" gives an empty list, and "10001,10002"
     * gives ["10001", "10002"]. Parts are not trimmed, and String.split drops trailing empty
     * parts, so "1,2," gives ["1", "2"].
     */
    private List<String> parseStrArrToLongList(String strArr) {
        List<String> ids = new ArrayList<>();
        if (strArr == null || strArr.isEmpty()) return ids;
        Collections.addAll(ids, strArr.split(","));
        return ids;
    }

    /**
     * When isId is false, each entry is treated as a version name within the project. When it is
     * true, each entry is treated as a numeric version id, and a non-numeric entry throws
     * NumberFormatException. Entries that do not resolve are skipped, so the output can be shorter
     * than the input.
     */
    @Override
    public List<VersionData> getFixVersionData(final Project prj, final List<String> fixVersions, final boolean isId) {
        List<VersionData> fixVersionData = new ArrayList<>();
        // SimpleDateFormat is not thread-safe, so a new instance is created for each call instead
        // of being shared across requests.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(String versionName : fixVersions) {
            Version version;
            if(!isId) {
                version = versionManager.getVersion(prj.getId(), versionName);
            }
            else {
                version = versionManager.getVersion(Long.valueOf(Long.parseLong(versionName)));
            }
            if(version == null)
                continue;

            VersionData versionData = new VersionData();
            versionData.self = this._urlHelper.createUrlFor(version);
            versionData.id = String.valueOf(version.getId());
            versionData.name = version.getName();
            versionData.description = version.getDescription();
            // A version without a release date gets "" rather than null, so callers always receive
            // a string.
            if(version.getReleaseDate() != null) {
                versionData.releaseDate = fmt.format(version.getReleaseDate());
            }
            else {
                versionData.releaseDate = "";
            }
            versionData.archived = version.isArchived();
            versionData.released = version.isReleased();
            fixVersionData.add(versionData);
        }
        return fixVersionData;
    }

    /**
     * Follows the same pattern as getFixVersionData: lookup by name within the project or by
     * numeric id, with unknown components skipped. Each match becomes a short JSON bean built with
     * the Jira base URLs.
     */
    @Override
    public List<ComponentJsonBean> getComponentVersionData(final Project prj, final List<String> componentVersions,
                                                           final boolean isId) {
        List<ComponentJsonBean> componentVersionData = new ArrayList<>();
        for(String componentName : componentVersions) {
            ProjectComponent projectComponent;
            if(!isId) {
                projectComponent = projectComponentManager.findByComponentName(prj.getId(), componentName);
            }
            else {
                projectComponent = projectComponentManager.getProjectComponent(Long.parseLong(componentName));
            }
            if(projectComponent == null) {
                continue;
            }
            componentVersionData.add(ComponentJsonBean.shortBean(projectComponent, jiraBaseUrls));
        }
        return componentVersionData;
    }
}
