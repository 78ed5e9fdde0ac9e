/*
 * Implements a JQL function that returns the issues whose tests failed in a named execution of a
 * named test plan in a named project. validate checks the three arguments in order (project name,
 * plan name, execution name) and requires the searcher to have both plan-read and result-read
 * access to the project. It reports the first problem it finds as a localised message. getValues
 * repeats the project and plan lookups, picks the latest finished execution with that name, and
 * emits the issue ID of each test whose mapped state is FAILED.
 */
package com.landetra.testmanagement.jql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

public class FailedInExecutionJQL extends AbstractJqlFunction {

    final protected PermissionAccessService _permissionAccessService;
    final protected I18nHelper _i18nHelper;
    final protected ProjectManager _projectManager;
    final protected TestPlanService _testPlanService;
    final protected ProjectTreeService _projectTreeService;
    final protected ResultService _resultService;
    final protected ResultOperationService _resultOperationService;

    public FailedInExecutionJQL(I18nHelper i18nHelper, PermissionAccessService permissionAccessService, ProjectManager projectManager, TestPlanService testPlanService, ProjectTreeService projectTreeService, ResultService resultService, ResultOperationService resultOperationService) {
        _i18nHelper = i18nHelper;
        _permissionAccessService = permissionAccessService;
        _projectManager = projectManager;
        _testPlanService = testPlanService;
        _projectTreeService = projectTreeService;
        _resultService = resultService;
        _resultOperationService = resultOperationService;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        // Both validate overloads funnel into validateInternal; the legacy one converts the user
        // first.
        return validateInternal(applicationUser, functionOperand);
    }

    @Nonnull
    @Override
    public MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        return validateInternal(ApplicationUsers.from(searcher), operand);
    }

    /**
     * Returns an empty message set when all checks pass. Each failure adds one error and returns
     * at once, so later arguments go unchecked.
     */
    public MessageSet validateInternal(ApplicationUser searcher, FunctionOperand operand) {
        MessageSet messageSet = new MessageSetImpl();
        List<String> jqlArgs = operand.getArgs();
        // Fewer than three arguments is rejected before any argument is read, which keeps the
        // positional reads below in range. Extra arguments are ignored.
        if (jqlArgs.size() < 3) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.failedinexectuion.invalid.argumentscount"));
            return messageSet;
        }
        String projectName = jqlArgs.get(0);
        // The first argument is matched as a project name, not a project key.
        Project project = _projectManager.getProjectObjByName(projectName);
        if (project == null) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.projectname"));
            return messageSet;
        } else {
            // A null searcher, or one lacking either PLAN_READ or RESULT_READ on the project, gets
            // the permission error. The plan and execution names are checked only after access
            // passes.
            if (searcher != null && _permissionAccessService.hasAccess(searcher, project, PermissionAccessService.AccessByPrj.PLAN_READ) && _permissionAccessService.hasAccess(searcher, project, PermissionAccessService.AccessByPrj.RESULT_READ)) {
                String planName = jqlArgs.get(1);
                TestPlan testPlan = _testPlanService.getTestPlanByName(project, planName);
                if (testPlan == null) {
                    messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.failedinexectuion.invalid.planname"));
                    return messageSet;
                }
                String executionName = jqlArgs.get(2);
                List<ResultSummary> resultSummarys = _resultService.getSummaries(project, testPlan);
                boolean executionNameIsPresent = false;
                for (ResultSummary resultSummary : resultSummarys) {
                    // Names are compared case-sensitively with equals, and several executions may
                    // share a name; one match is enough.
                    if (resultSummary.getName().equals(executionName)) {
                        executionNameIsPresent = true;
                    }
                }
                if (executionNameIsPresent == false) {
                    messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.failedinexectuion.invalid.executionname"));
                    return messageSet;
                }

                return messageSet;
            } else {
                messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.acccesspermission"));
                return messageSet;
            }
        }
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        List<String> args = operand.getArgs();
        // Lookups mirror validate. A missing project or plan yields an empty list, so the clause
        // matches no issues.
        Project prj = _projectManager.getProjectObjByName(args.get(0));

        if (prj == null)
            return literals;

        TestPlan testPlan = _testPlanService.getTestPlanByName(prj, args.get(1));

        if (testPlan == null)
            return literals;

        String executionName = args.get(2);

        if (executionName == null)
            return literals;


            List<ResultSummary> resultSummarys = _resultService.getSummaries(prj, testPlan);
            Date executionDate;
            ResultSummary lastSummary = null;
            // Starting from the epoch and using a strict after test picks the latest finished
            // execution with the given name. Unfinished ones, with a null finish time, are
            // skipped, and on equal finish times the first in list order stays. For example, two
            // executions named Run1 that finish at t1 and at a later t2 leave lastSummary on the
            // one finished at t2.
            Date lastDate = new Date(0);

            for(ResultSummary resultSummary : resultSummarys)
            {
                executionDate = resultSummary.getFinished();
                if (resultSummary.getName().equals(executionName) && null != executionDate && executionDate.after(lastDate)) {
                    lastSummary = resultSummary;
                    lastDate = executionDate;
                }
            }

            // If no execution with that name has finished, no literals are produced.
            if (lastSummary != null) {
                List<ResultSummaryTest> resultSummaryTests = _resultService.getTests(prj, testPlan, lastSummary);

                for (ResultSummaryTest rst : resultSummaryTests) {
                    // Each test's stored state goes through mapToTestState, so only tests that map
                    // to FAILED count. The literal carries the issue ID, matching the ISSUE data
                    // type.
                    if (_resultService.mapToTestState(rst.getState()) == EnumConstants.TestState.FAILED) {
                        literals.add(new QueryLiteral(operand, rst.getIssueId()));
                    }
                }


            }
        return literals;

    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Matches the three positional arguments: project, plan and execution.
        return 3;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
