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
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestPlanService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * JQL function returning the issues in the trees of test plans. It takes a project name and a plan
 * name, and an empty or blank argument means all readable projects or all plans.
 */
public class TestPlanJQL extends AbstractJqlFunction {
    
    /**
     * Permission access service.
     */
    protected final PermissionAccessService _permissionAccessService;
    
    /**
     * Helper instance for I18n.
     */
    protected final I18nHelper _i18nHelper;
    
    /**
     * Interface for ProjectManager
     */
    protected final ProjectManager _projectManager;
    
    /**
     * Test Plan service
     */
    protected final TestPlanService _testPlanService;
    
    /**
     * Interface for ProjectTreeService
     */
    protected final ProjectTreeService _projectTreeService;
    
    /**
     * Minimum number of function arguments: project name and test plan name.
     */
    private static final int MIN_NUMBER_OF_ARGUMENTS = 2;
    
    /**
     * Class constructor for the Test Plan JQL.
     * 
     * @param i18nHelper The i18n helper
     * @param permissionAccessService The permission access service
     * @param projectManager The project manager
     * @param testPlanService The test plan service
     * @param projectTreeService The project tree service
     */
    public TestPlanJQL(I18nHelper i18nHelper, PermissionAccessService permissionAccessService, ProjectManager projectManager,
                       TestPlanService testPlanService, ProjectTreeService projectTreeService) {
        _i18nHelper = i18nHelper;
        _permissionAccessService = permissionAccessService;
        _projectManager = projectManager;
        _testPlanService = testPlanService;
        _projectTreeService = projectTreeService;
    }
    
    /*
     * @see com.atlassian.jira.jql.function.JqlFunction#validate(com.atlassian.jira.user.ApplicationUser,
     * com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        return validateInternal(applicationUser, functionOperand);
    }
    
    /*
     * @see com.atlassian.jira.jql.function.JqlFunction#validate(com.atlassian.crowd.embedded.api.User,
     * com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    @Nonnull
    @Override
    public MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        // The legacy User overload converts the user and shares one validation path, so both
        // overloads report the same messages.
        return validateInternal(ApplicationUsers.from(searcher), operand);
    }
    
    /*
     * @see com.atlassian.jira.jql.function.JqlFunction#getValues(com.atlassian.jira.jql.query.QueryCreationContext,
     * com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand,
                                        @Nonnull TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        
        // Get Project object(s) by provided name, if no name is provided use all, return empty array if project is not found
        List<String> args = operand.getArgs();
        // Relies on validation having rejected fewer than two arguments, since get(0) and get(1)
        // throw otherwise. A null or whitespace-only name becomes empty and selects all projects.
        String prjName = StringUtils.defaultString(args.get(0)).trim();
        // An unknown project and a missing read permission both give an empty result here, because
        // getValues has no way to report messages.
        List<Project> projects = getProjects(prjName, queryCreationContext.getApplicationUser());
        if (projects.isEmpty()) {
            return literals;
        }
        
        // Get Test Plan(s) by provided name, if no name is provided use all, return empty array if Test Plan is not found
        String planName = StringUtils.defaultString(args.get(1)).trim();
        // When a project name is given, it was already validated, but an empty project name lets a
        // plan name be matched in every readable project.
        List<TestPlan> testPlans = getTestPlans(planName, projects);
        if (testPlans.isEmpty()) {
            return literals;
        }
        
        // Build a collection of ALL issue ids which will be added in result
        Set<String> issueIds = getIssueIds(testPlans);
        
        // Add all found issues to query literals
        for (String issueId : issueIds) {
            try {
                // Ids that cannot be parsed as a long are skipped rather than failing the whole
                // search.
                QueryLiteral queryLiteral = new QueryLiteral(operand, Long.parseLong(issueId));
                literals.add(queryLiteral);
            } catch (Exception e) {
                // Skip issue ids that cannot be converted
            }
        }
        
        return literals;
    }
    
    /*
     * @see com.atlassian.jira.jql.function.JqlFunction#getMinimumNumberOfExpectedArguments()
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Matches the count checked in validateInternal: the project name and the plan name.
        return MIN_NUMBER_OF_ARGUMENTS;
    }
    
    /*
     * @see com.atlassian.jira.jql.function.JqlFunction#getDataType()
     */
    @Nonnull
    @Override
    public JiraDataType getDataType() {
        // The literals are issue ids, so the function can be used wherever an issue value is
        // expected.
        return JiraDataTypes.ISSUE;
    }
    
    /**
     * Validates provided arguments for Test Plan JQL function.
     * 
     * @param searcher The user who is performing the search.
     * @param operand The operand to the function that contains the arguments to check.
     * @return A message set which will contain any errors or warnings about the arguments supplied to this function.
     */
    private MessageSet validateInternal(ApplicationUser searcher, FunctionOperand operand) {
        MessageSet messageSet = new MessageSetImpl();
        // validate the number of arguments
        List<String> jqlArgs = operand.getArgs();
        // Stops here because the later steps read arguments 0 and 1.
        if (jqlArgs.size() < MIN_NUMBER_OF_ARGUMENTS) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.testplan.invalid.argumentscount"));
            return messageSet;
        }

        // Check if provided project exists and user has permission to search it
        String prjName = StringUtils.defaultString(jqlArgs.get(0)).trim();
        // An empty project name skips the project checks, so "all projects" passes validation and
        // is narrowed by permission in getValues.
        if (!prjName.isEmpty() && !validateProject(messageSet, prjName, searcher)) {
            return messageSet;
        }

        // Check if provided Test Plan exists
        String planName = StringUtils.defaultString(jqlArgs.get(1)).trim();
        // The plan name is only checked when a project is named, and the project is non-null here
        // because validateProject succeeded.
        if (!prjName.isEmpty() && !planName.isEmpty()) {
            Project project = _projectManager.getProjectObjByName(prjName);
            if (!validateTestPlan(messageSet, project, planName)) {
                return messageSet;
            }
        }
        
        return messageSet;
    }
    
    /**
     * Validate provided project name and the permission to be read it.
     * 
     * @param messageSet The messages for validation.
     * @param prjName The project name to be validated.
     * @param searcher The user who is performing the check
     * @return True if validation was successful, otherwise false.
     */
    private boolean validateProject(MessageSet messageSet, String prjName, ApplicationUser searcher) {
        Project project = _projectManager.getProjectObjByName(prjName);
        if (null == project) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.projectname"));
            return false;
        }

        // A null searcher fails the check the same way a user without PLAN_READ does.
        if ((null == searcher) || !_permissionAccessService.hasAccess(searcher, project, PermissionAccessService.AccessByPrj.PLAN_READ)) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.acccesspermission"));
            return false;
        }
        
        return true;
    }
    
    /**
     * Validate provided Test Plan name.
     * 
     * @param messageSet The messages for validation.
     * @param project The project object.
     * @param planName The Test Plan name to be validated.
     * @return True if validation was successful, otherwise false.
     */
    private boolean validateTestPlan(MessageSet messageSet, Project project, String planName) {
        TestPlan testPlan = _testPlanService.getTestPlanByName(project, planName);
        if (null == testPlan) {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.testplan.invalid.planname"));
            return false;
        }
        
        return true;
    }
    
    /**
     * Get Project object(s) for provided name, if name is empty returns all user project objects.
     * 
     * @param prjName The requested name of the project.
     * @param searcher The user who is performing search
     * @return The requested by name project object or list with all user project objects.
     */
    private List<Project> getProjects(String prjName, ApplicationUser searcher) {
        // If no project name is provided get all projects the user may read
        // Note: JQL does not validate this, so if no projects are found in result, return empty result
        if (prjName.isEmpty()) {
            // All projects are passed through the same permission filter as a named project.
            return getProjects(_projectManager.getProjectObjects(), searcher);
        }
        
        List<Project> projects = new ArrayList<Project>();
        Project project = _projectManager.getProjectObjByName(prjName);
        if (null == project) {
            // JQL does not validate this, so if invalid project is found in result, return empty result
            return projects;
        }
        
        projects.add(project);
        // A single named project is filtered too, so an unreadable project gives an empty list.
        return getProjects(projects, searcher);
    }
    
    /**
     * Pass only valid projects for user
     * 
     * @param projects The list of projects
     * @param searcher The user who is performing the search.
     * @return Filtered list of projects by user
     */
    private List<Project> getProjects(List<Project> projects, ApplicationUser searcher) {
        // Filter valid projects and return them
        List<Project> newProjects = new ArrayList<Project>();
        for (Project project : projects) {
            // A null searcher makes every project fail, so the result is empty.
            if ((null != searcher) && _permissionAccessService.hasAccess(searcher, project, PermissionAccessService.AccessByPrj.PLAN_READ)) {
                newProjects.add(project);
            }
        }
        
        return newProjects;
    }
    
    /**
     * Returns list of Test Plans for provided name.
     * 
     * @param planName The requested name
     * @param projects The project where to search
     * @return All found Test Plans
     */
    private List<TestPlan> getTestPlans(String planName, List<Project> projects) {
        List<TestPlan> testPlans = new ArrayList<TestPlan>();
        for (Project project : projects) {

            // If no test plan name is provided get all Test Plans for the project
            if (planName.isEmpty()) {
                testPlans.addAll(_testPlanService.getTestPlans(project));
                continue;
            }
            
            // One plan is looked up per project, so the same name in three projects can yield
            // three plans.
            TestPlan testPlan = _testPlanService.getTestPlanByName(project, planName);
            if (null != testPlan) {
                testPlans.add(testPlan);
            }
        }
        
        return testPlans;
    }
    
    /**
     * Gets the list of all issue ids for plan tree.
     * 
     * @param testPlans The collection of Test Plans.
     * @return The list of issue ids
     */
    private Set<String> getIssueIds(List<TestPlan> testPlans) {
        Set<String> issueIds = new HashSet<String>();
        
        // Get all tree issue id for all Test Plans
        for (TestPlan testPlan : testPlans) {
            TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, testPlan);
            // Each plan's tree is read in the plan's own project rather than in the caller's
            // project list.
            Project project = _projectManager.getProjectObj(testPlan.getProject());
            List<String> filteredIssueIs = _projectTreeService.getAllIssueIdsForTree(project, typeParam);
            HashSet<String> newIssueIds = new HashSet<String>(filteredIssueIs);
            issueIds.addAll(newIssueIds);
        }
        
        return issueIds;
    }
}
