/*
 * Fills a freshly made result summary with copies of a test plan's contents. prepare walks the
 * folder tree depth first and turns each issue into a result test with its steps and parameters.
 * It then does the same for the plan's top-level issues, copies the plan's configuration, and
 * finally marks the summary created and reports completion. The walk's shared data lives in a
 * CallState built at the start of each prepare call: the current folder path as a stack, and two
 * position counters that number tests and steps in creation order.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ConfigurationAttribute;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryConfiguration;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.PrepareParameterIssueData;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;

import java.util.List;
import java.util.Stack;

public class ResultSummaryPreparationServiceImpl implements ResultSummaryPreparationService{
    private final ResultService _resultService;
    private final IssueManager _issueManager;
    private final ProjectTreeService _projectTreeService;
    private final TestStepService _testStepService;
    private final TestConfigurationService _testConfigurationService;
    private final ParameterService _parameterService;
    private final ParameterPlanValueService _parameterPlanValueService;

    /**
     * These are optional externally supplied parameter values; when the list is non-null, they
     * replace plan-level values for every parameter lookup in this call.
     */
    private List<PrepareParameterIssueData> _parameterIssueData;

    private CallState _state;

    ResultSummaryPreparationServiceImpl(ResultService resultService, IssueManager issueManager,
                                        ProjectTreeService projectTreeService, TestStepService testStepService,
                                        TestConfigurationService testConfigurationService, ParameterService parameterService,
                                        ParameterPlanValueService parameterPlanValueService){
        _resultService = resultService;
        _issueManager = issueManager;
        _projectTreeService = projectTreeService;
        _testStepService = testStepService;
        _testConfigurationService = testConfigurationService;
        _parameterService = parameterService;
        _parameterPlanValueService = parameterPlanValueService;
    }

    @Override
    public void prepare(ApplicationUser appUser, Project prj, TestPlan plan, ResultSummary summary, List<ProjectTreeDataFolder> folders, List<ProjectTreeDataIssue> issues, List<PrepareParameterIssueData> parameterIssueData, Progress progress) {
        // Both fields are set before any helper runs, because the helpers read them instead of
        // taking them as arguments.
        _state = new CallState(prj, plan, summary, progress);
        _parameterIssueData = parameterIssueData;
        processFolders(folders);
        processIssues(issues);
        // Folders are processed before top-level issues, so tests inside folders get the lower
        // positions; top-level issues are handled with an empty folder stack.
        processConfiguration(plan);

        _resultService.setCreated(prj, plan, summary);
        progress.setCompleted();
    }

    private void processFolders(List<ProjectTreeDataFolder> folders) {
        for(ProjectTreeDataFolder f : folders) {
            // Subfolders are handled before the folder's own issues. With folder A holding
            // subfolder B (which contains issue x) and issue y, x is created first at position 1
            // with path A, B, and then y at position 2 with path A.
            _state.curFolderNames.push(f.name);

            if (!f.folders.isEmpty()) {
                processFolders(f.folders);
            }

            if (!f.issues.isEmpty()) {
                processIssues(f.issues);
            }

            // Popping after both recursions restores the parent folder's path for its remaining
            // siblings.
            _state.curFolderNames.pop();
        }
    }

    private void processIssues(List<ProjectTreeDataIssue> issues) {
        for(ProjectTreeDataIssue i : issues) {
            Issue issue = _issueManager.getIssueObject(i.issueId);
            ProjectTreeItem item = _projectTreeService.getItem(_state.prj, i.id);

            String folders = _resultService.foldersToString(_state.curFolderNames);
            ResultSummaryTest curTest = _resultService.createTest(_state.prj, _state.plan, _state.summary, issue, folders, _state.getCurTestPosition());

            List<TestStep> testSteps = _testStepService.getTestSteps(issue);
            if (testSteps != null && !testSteps.isEmpty()) {
                for(TestStep s : testSteps) {
                    // The step counter is shared by all tests of the summary, so positions keep
                    // climbing: the two steps of the first test get 1 and 2, and the three steps
                    // of the next test get 3, 4 and 5.
                    _resultService.createStep(_state.prj, _state.plan, curTest, s.getName(), s.getDescription(), s.getExpectedResult(), _state.getCurTestStepPosition());
                }
            } else {
                // An issue without steps still gets one placeholder step, which also takes a step
                // position.
                _resultService.createStep(_state.prj, _state.plan, curTest, "NO_STEPS", "", "", _state.getCurTestStepPosition());
            }

            createParameters(issue, item, i, curTest);

            _state.progress.incrementProgress();
        }
    }

    private void createParameters(Issue issue, ProjectTreeItem item, ProjectTreeDataIssue i, ResultSummaryTest curTest){
        List<Parameter> parameters = _parameterService.getParameters(issue.getId());

        for (Parameter parameter : parameters) {
            String value;
            // Without external data, a value stored on the plan's tree item wins over the
            // parameter's own value; with external data, plan values are not consulted at all.
            if (_parameterIssueData == null) {
                ParameterPlanValue parameterPlanValue = null;
                if (item != null) {
                    parameterPlanValue = _parameterPlanValueService.getParameterValue(item, parameter);
                }
                value = parameterPlanValue == null ? parameter.getValue() : parameterPlanValue.getValue();
            } else {
                String externalValue = getExternalValue(i.issueId, parameter);
                // If there is no external entry, the parameter's own value is used.
                value = externalValue == null ? parameter.getValue() : externalValue;
            }

            _resultService.createParameter(_state.prj, _state.plan, curTest, parameter.getKey(),
                    ParameterIdentifierUtil.create(parameter.getKey()), value);
        }
    }

    private String getExternalValue(long issueId, Parameter parameter){
        String externalValue = null;

        // Only the first entry for the issue is searched; if it lacks the key, later entries for
        // the same issue are not checked and null is returned.
        for (PrepareParameterIssueData data : _parameterIssueData) {
            if(data.issue.getId().equals(issueId)){
                for (ParameterInlineData parameterData : data.parameters){
                    if (parameterData.key.equals(parameter.getKey())){
                        externalValue = parameterData.value;
                        break;
                    }
                }
                break;
            }
        }
        return externalValue;
    }

    private void processConfiguration(TestPlan plan) {
        // A configuration id of 0 means the plan has none, and an id that no longer resolves is
        // skipped too; either way the summary is left without a configuration.
        if (plan.getConfiguration() == 0) { return; }

        Configuration configuration = _testConfigurationService.getConfiguration(plan.getConfiguration());
        if (configuration == null) { return; }

        ResultSummaryConfiguration curConfig = _resultService.createConfiguration(_state.prj, _state.plan, _state.summary,
                configuration.getName(), configuration.getDescription());

        List<ConfigurationAttribute> attributes = _testConfigurationService.getAttributes(configuration);
       // Each attribute is copied, with its full value list, onto the single summary
       // configuration.
       for(ConfigurationAttribute a : attributes) {
            _resultService.createConfigurationAttribute(_state.prj, _state.plan, curConfig, a.getName(),
                    _testConfigurationService.getAttributeValues(a));
        }
    }

    private class CallState {
        private long testPosition = 1;
        private long testStepPosition = 1;

        public Stack<String> curFolderNames = new Stack<>();
        public Project prj;
        TestPlan plan;
        ResultSummary summary;
        Progress progress;

        public CallState(Project prj, TestPlan plan, ResultSummary summary, Progress progress) {
            this.prj = prj;
            this.plan = plan;
            this.summary = summary;
            this.progress = progress;
        }

        /**
         * Post-increment hands out the current number, starting at 1, and then advances it.
         */
        public long getCurTestPosition() {
            return testPosition++;
        }

        public long getCurTestStepPosition() {
            return testStepPosition++;
        }

    }
}
