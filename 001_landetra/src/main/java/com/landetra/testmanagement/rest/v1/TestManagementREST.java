/*
 * Serves a REST API for test plans, executions and their recorded results, folder trees with their
 * issues, test steps, plugin status and attachment downloads. Most endpoints run the same gate in
 * order: capture the caller, call validateJiraConfig (license, then user), resolve the project by
 * key, call RestHelper.checkProjectPermission, and check one AccessByPrj right before any id is
 * parsed or any service is called. Each pair of definition and plan tree endpoints delegates to
 * one private worker that takes a TYPE. For plan trees that worker also resolves the test plan and
 * its root folder, and stores them in a TypeParam. Bad input gets 400 with a localized message, a
 * denied right usually gets 401, and success gets 200 with the entity the services return, or no
 * body. The instance holds only final references to injected collaborators.
 */
package com.landetra.testmanagement.rest.v1;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.predicate.ModuleOfClassPredicate;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.ConfigurationData;
import com.landetra.testmanagement.model.objects.PluginStatusInformation;
import com.landetra.testmanagement.model.objects.PluginVersionInformation;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ProjectTreeDataParentFolder;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestPlanData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ProjectTreeService.FolderValidationResult;
import com.landetra.testmanagement.model.service.ProjectTreeService.TYPE;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.ResultSummaryPreparationService.Progress;
import com.landetra.testmanagement.model.service.ResultSummaryReportService;
import com.landetra.testmanagement.model.service.TestConfigurationOperationService;
import com.landetra.testmanagement.model.service.TestConfigurationService;
import com.landetra.testmanagement.model.service.TestOperationService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.servlets.ProjectTreeServlet;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.EnumConstants.DETAILS;
import com.landetra.testmanagement.util.EnumConstants.ExecutionDataValidationResult;
import com.landetra.testmanagement.util.EnumConstants.ISSUES_FILL;
import com.landetra.testmanagement.util.EnumConstants.RECURSE;
import com.landetra.testmanagement.util.EnumConstants.Result;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.RestHelper.CheckResult;
import com.landetra.testmanagement.util.ServiceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every route below is relative to the REST module root, because the class adds no path segment of
 * its own. Routes such as "plans/{prjKey}", "tree/def/{prjKey}" and "teststep/{prjKey}/{issueKey}"
 * therefore sit side by side at the top level.
 */
@Path("/")
public class TestManagementREST {
	
	/**
	 * Used only in getFolderAttachment, to log an IOException raised while the stored file is
	 * opened, before the 404 answer.
	 */
	private final LoggerHelper loggerHelper = new LoggerHelper(TestManagementREST.class);
	private final JiraAuthenticationContext _jiraAuthContext;
	private final ResultSummaryReportService _resultReportService;
	private final ResultService _resultService;
	private final TestPlanService _testPlanService;
	private final PluginAccessor _pluginAccessor;
	private final PermissionAccessService _permissionAccess;
	private final PermissionsService _permissionsService;
	private final I18nHelper _i18nHelper;
	private final ProjectManager _projectManager;
	private final ResultOperationService _resultOperation;
	/**
	 * Used only to check that a non-empty assignee key names a known user when an execution is
	 * created.
	 */
	private final UserManager _jiraUserManager;
	private final ProjectTreeService _projectTreeService;
	private final ProjectTreeOperationService _projectTreeOperationService;
	private final TestConfigurationService _testConfigurationService;
	private final TestConfigurationOperationService _testConfigurationOperationService;
	private final TestPlanOperationService _testPlanOperationService;
	private final TestStepService _testStepService;
	private final TestOperationService _testOperationService;
	private final IssueOperationService _issueOperationService;
	private final AttachmentService _attachmentService;
	
                /**
                 * Header name for attachment downloads. Its value is INLINE_FILENAME followed by
                 * the percent-encoded display name.
                 */
                private static final String CONTENT_DISPOSITION = "Content-Disposition";
                /**
                 * Extended filename form: charset UTF-8 and an empty language tag between the two
                 * quotes. The encoded name must come straight after it, with no further quoting.
                 */
                private static final String INLINE_FILENAME = "inline; filename*=UTF-8''";
	
	/**
	 * Dependency-injected constructor. It only stores its arguments, so it performs no lookups and
	 * fails for no input of its own.
	 */
	@Inject
	public TestManagementREST(final JiraAuthenticationContext jiraAuthContext
                               , final ResultSummaryReportService resultReportService
                               , final PluginAccessor pluginAccessor
                               , final PermissionAccessService permissionAccess
                               , final PermissionsService permissionService
								, final I18nHelper i18nHelper
								, final ProjectManager projectManager
								, final ResultService resultService
								, final TestPlanService testPlanService
								, final ResultOperationService resultOperation
								, final UserManager jiraUserManager
								, final ProjectTreeService projectTreeService
								, final ProjectTreeOperationService projectTreeOperationService
								, final TestConfigurationService testConfigurationService
								, final TestConfigurationOperationService testConfigurationOperationService
								, final TestPlanOperationService testPlanOperationService
								, final TestStepService testStepService                               
								, final TestOperationService testOperationService
								, final IssueOperationService issueOperationService
								, final AttachmentService attachmentService
								) {
		_jiraAuthContext = jiraAuthContext;
		_resultReportService = resultReportService;
		_pluginAccessor = pluginAccessor;
		_permissionAccess = permissionAccess;
		_permissionsService = permissionService;
		_i18nHelper = i18nHelper;
		_projectManager = projectManager;
		_resultService = resultService;
		_testPlanService = testPlanService;
		_resultOperation = resultOperation;
		_jiraUserManager = jiraUserManager;
		_projectTreeService = projectTreeService;
		_projectTreeOperationService = projectTreeOperationService;
		_testConfigurationService = testConfigurationService;
		_testConfigurationOperationService = testConfigurationOperationService;
		_testPlanOperationService = testPlanOperationService;
		_testStepService = testStepService;
		_testOperationService = testOperationService;
		_issueOperationService = issueOperationService;
		_attachmentService = attachmentService;
	}
	
	@GET
	@Path("result/{prjKey}/{planId}/{resultId}")
	@Produces({ "application/json" })
	public Response getReport(@PathParam("prjKey") String prjKey, @PathParam("planId") String planId, @PathParam("resultId") String resultId) {
		
		// checkAuthenticatedAccess only captures the caller. Its verdict is judged inside
		// validateJiraConfig, which has to run before checkUser.appUser is relied on anywhere
		// below.
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		// A null key gives a null project. That null is not tested here; it goes to
		// checkProjectPermission, which decides the answer.
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		//Permission
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.TEST_REPORT_READ)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		//Get plan
		long idPlan;
		// Any parse failure, whether the id is non-numeric, empty or outside the long range, gets
		// the same 400 plan_invalid as an unknown plan. A caller cannot tell the two cases apart.
		try {
			idPlan = Long.parseLong(planId);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		// The plan is looked up within prj, so a numeric id that exists only in another project
		// gives null and therefore 400.
		TestPlan plan = _testPlanService.getTestPlan(prj, idPlan);
		if(plan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		
		//Get result
		ResultSummary summary;
		long idResult;
		try {
			    idResult = Long.parseLong(resultId);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_invalid")).build();
		}		
		// The summary is resolved under both the project and the plan, so a result id that belongs
		// to a different plan counts as invalid.
		summary = _resultService.getSummary(prj, plan, idResult);
		if(summary == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_invalid")).build();
		}
		
		// The report builder gets both user forms held in checkUser, plus the already validated
		// project, plan and summary.
		ResultDataSummary result = _resultReportService.createReport(checkUser.appUser, checkUser.user, prj, plan, summary);

		return Response.ok(result).build();
		
	}
	
	@GET
	@Path("execution/{prjKey}/{planId}")
	@Produces({ "application/json" })
	public Response getExecution(@PathParam("prjKey") String prjKey, @PathParam("planId") String planId) {
	
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		//Permission
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.RESULT_READ)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		//Get plan
		long idPlan;
		try {
			idPlan = Long.parseLong(planId);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		TestPlan plan = _testPlanService.getTestPlan(prj, idPlan);
		if(plan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		
		//Get execution
		List<ResultSummary> summary = _resultService.getSummaries(prj, plan);
		List<ResultDataSummary> result = _resultOperation.getExecutions(prj, summary);

		return Response.ok(result).build();
		
	}
	
	/**
	 * Every query value has a default: "" for text and -1 for testProjectId. A bare POST therefore
	 * reaches the code below with an empty name, no assignee and the plan's own project as test
	 * project.
	 */
	@POST
	@Path("execution/{prjKey}/{planId}")
	@Produces({ "application/json" })
	public Response createExecution(@PathParam("prjKey") String prjKey, @PathParam("planId") String planId
									, @QueryParam("name") @DefaultValue("") String name
									, @QueryParam("desc") @DefaultValue("") String description
									, @QueryParam("assignee") @DefaultValue("") String assignee
									, @QueryParam("testProjectId") @DefaultValue("-1") long testProjectId
									, @QueryParam("testComponents") @DefaultValue("") String testComponents
									, @QueryParam("testFixVersions") @DefaultValue("") String testFixVersions
									) {
	
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		//Permission
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.RESULT_WRITE)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		//Get plan
		long idPlan;
		try {
			idPlan = Long.parseLong(planId);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		TestPlan plan = _testPlanService.getTestPlan(prj, idPlan);
		if(plan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}

		// Lengths are checked before the name is trimmed, so leading and trailing spaces count
		// toward NAME_LENGTH_MAX. When both limits are exceeded, the name-length error is the one
		// reported.
		List<ExecutionDataValidationResult> validationResult = _resultOperation.validateNewExecutionData(name, description);
		if(validationResult.contains(ExecutionDataValidationResult.NAME_LENGTH)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.new_execution_name_length", Integer.valueOf(ServiceConstants.NAME_LENGTH_MAX))).build();
		}
		if(validationResult.contains(ExecutionDataValidationResult.DESCRIPTION_LENGTH)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.new_execution_description_length", Integer.valueOf(ServiceConstants.DESCRIPTION_LENGTH_MAX))).build();
		}
		
		//Populate mandatory empty fields
		name = name.trim();
		if(name.isEmpty()){
			name = _resultOperation.getNextExecutionName(prj, plan);
		}
		
		
		// The assignee is optional. When one is given, after trimming, it must be a user key the
		// user manager can resolve; otherwise the request ends with assignee_invalid.
		assignee = assignee.trim();
		if(!assignee.isEmpty()) {
			if(_jiraUserManager.getUserByKey(assignee) == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.assignee_invalid")).build();
			}
		}
		
		// getTestProject returns null for 0, for negative ids other than -1, and for positive ids
		// the project manager cannot find. All of these give 400 test_project_invalid.
		Project testProject = getTestProject(prj, testProjectId);
		if(testProject == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_project_invalid")).build();
		}
		// Each comma-separated token must parse as a long. Long.valueOf throws
		// NumberFormatException on anything else, which is answered with 400.
		List<Long> testComponentsAsList;
		List<Long> testFixVersionsAsList;
		try {
			testComponentsAsList = getTestComponentsAsList(testComponents);
			testFixVersionsAsList = getTestVersionsAsList(testFixVersions);
		} catch (NumberFormatException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.default")).build();
		}
		
		//Execute
		ResultSummary summary = _resultOperation.createExecution(checkUser.appUser, prj, plan, name, description, assignee, testProject, testComponentsAsList, testFixVersionsAsList,
				new Progress() {
			@Override
			public void setFailed() {
			}

			@Override
			public void setCompleted() {
			}

			@Override
			public void incrementProgress() {
			}
		});
		
		
		// Uses the same report builder as getReport, so a new execution comes back in the same
		// JSON shape as a fetched one.
		ResultDataSummary result = _resultReportService.createReport(checkUser.appUser, checkUser.user, prj, plan, summary);

		return Response.ok(result).build();
		
	}

	/**
	 * Maps the testProjectId query value. The default -1 selects the plan's own project, and a
	 * positive id is looked up. Any other value yields null; for example, 0 leads createExecution
	 * to answer test_project_invalid.
	 */
	private Project getTestProject(Project prj, long testProjectId) {
		Project testProject = null;
		if(testProjectId == -1) {
			testProject = prj;
		}
		else {
			if(testProjectId > 0) {
				testProject = _projectManager.getProjectObj(testProjectId);
			}
		}
		return testProject;
	}

	private List<Long> getTestComponentsAsList(String testComponents) {
		List<Long> testComponentsAsList = new ArrayList<Long>();
		// Each token goes to Long.valueOf unchanged. For example, "10,11" yields [10, 11], while
		// "10, 11" fails on " 11" because Long.valueOf does not trim, and createExecution answers
		// that with 400.
		for(String testComponent:StringUtils.split(testComponents, ",")) {
			testComponentsAsList.add(Long.valueOf(testComponent));
		}
		return testComponentsAsList;
	}
	
	private List<Long> getTestVersionsAsList(String testFixVersions) {
		List<Long> testVersionsAsList = new ArrayList<Long>();
		// Works exactly like getTestComponentsAsList, but for fix version ids. A non-numeric token
		// throws NumberFormatException to the caller.
		for(String testFixVersion:StringUtils.split(testFixVersions, ",")) {
			testVersionsAsList.add(Long.valueOf(testFixVersion));
		}
		return testVersionsAsList;
	}

	/**
	 * The flags and the message can arrive as query parameters or in a JSON body. A body that
	 * parses replaces all four query values, including those it leaves out, which then become "".
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("executed/{prjKey}/{planId}/{resultId}/test/{testId}")
	@Produces({ "application/json" })
	public Response setTestResult(@PathParam("prjKey") String prjKey, @PathParam("planId") String planId, @PathParam("resultId") String resultId, @PathParam("testId") String testId
									, @QueryParam("passed") @DefaultValue("") String passed
									, @QueryParam("failed") @DefaultValue("") String failed
									, @QueryParam("failedContinue") @DefaultValue("") String failedContinue
									, @QueryParam("message") @DefaultValue("") String failureMessage
									, @Context HttpServletRequest request
	                              ) {
		
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		// extractJson returns null when the body cannot be read or is not a JSON object, and in
		// that case the query parameters stand as sent.
		JSONObject jsonBody = extractJson(request);
		if(jsonBody != null) {
			try {
				// Every value read from the body is non-null and trimmed, because getJSONValue
				// maps absent and JSON-null keys to "". The later isEmpty checks therefore need no
				// null guard.
				passed = getJSONValue(jsonBody, "passed");
				failed = getJSONValue(jsonBody, "failed");
				failedContinue = getJSONValue(jsonBody, "failedContinue");
				failureMessage = getJSONValue(jsonBody, "message");
			} catch (JSONException e) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.json_invalid")).build();
			}
		}
		
		// Unlike getReport, this endpoint parses the body before the project and permission
		// checks. Malformed JSON can therefore get json_invalid before any rights are checked.
		Project prj = getProject(prjKey);
		
		// Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.RESULT_WRITE)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// getTestPlan turns both an unparseable id and an unknown plan into null, so both give
		// plan_invalid.
		TestPlan plan = getTestPlan(prj, planId);
		if(plan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		
		ResultSummary summary = getResultSummary(prj, plan, resultId);
		// A summary that still resolves but is marked deleted is refused, so no results can be
		// written into a deleted execution.
		if (summary == null || summary.getDeleted()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_invalid")).build();
		}
		
		// The test id is resolved inside this summary and plan. An id that is valid in another
		// execution gives test_invalid.
		ResultSummaryTest test = getResultSummaryTest(prj, plan, summary, testId);
		if(test == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.test_invalid")).build();
		}
		
		// getTestState relies on Boolean.valueOf, so only the text "true", in any letter case,
		// counts. For example, failed="1" with passed="TRUE" yields TEST_PASSED, while failed="1"
		// alone yields null and run_result_invalid.
		TestRunnerState state = getTestState(failed, failedContinue, passed);
		if(state == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.run_result_invalid")).build();
		}
		
		// Both failing states need a message. Body values are trimmed and query values are not, so
		// a message of only spaces is refused from JSON but accepted from the query string.
		if((state == TestRunnerState.TEST_FAILED || state == TestRunnerState.TEST_FAILED_CONTINUE) && failureMessage.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.failure_message_required")).build();
		}
		
		try {
			// The test row is wrapped in a ResultArg and sent through the same service call that
			// records step results. Any exception from it becomes 400 set_test_result without
			// further detail.
			_resultService.setStepResult(prj, plan, summary, new ResultArg(test), state, failureMessage, checkUser.appUser);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.set_test_result")).build();
		}
		return Response.ok().build();
	}

	private Project getProject(String prjKey) {
		return (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
	}

	/**
	 * Checks the flags in the order failed, failedContinue, passed, so the first one equal to
	 * "true" (ignoring case) wins. Null means none of the three holds "true".
	 */
	private TestRunnerState getTestState(String failed, String failedContinue, String passed) {
		TestRunnerState state;
		if (Boolean.valueOf(failed)) {
			state = TestRunnerState.TEST_FAILED;
		} else if (Boolean.valueOf(failedContinue)) {
			state = TestRunnerState.TEST_FAILED_CONTINUE;
		} else if (Boolean.valueOf(passed)) {
			state = TestRunnerState.TEST_PASSED;
		} else {
			state = null;
		}
		return state;
	}

	/**
	 * Unlike getTestState, a flag counts when its text is non-empty and not "false"
	 * (case-insensitive), so failed=1 still selects STEP_FAILED. The first set flag wins, in the
	 * order failed, failedContinueTest, failedContinueStep, passed. Null comes back only when none
	 * of the four is set.
	 */
	private TestRunnerState getStepState(String failed, String failedContinueTest, String failedContinueStep, String passed) {
		TestRunnerState state;
		if (isFlagSet(failed)) {
			state = TestRunnerState.STEP_FAILED;
		} else if (isFlagSet(failedContinueTest)) {
			state = TestRunnerState.STEP_FAILED_CONTINUE_TEST;
		} else if (isFlagSet(failedContinueStep)) {
			state = TestRunnerState.STEP_FAILED_CONTINUE_STEP;
		} else if (isFlagSet(passed)) {
			state = TestRunnerState.STEP_PASSED;
		} else {
			state = null;
		}
		return state;
	}

	/**
	 * Never gets null here, because query values default to "" and getJSONValue returns "" for
	 * absent keys. For example, "" and "FALSE" are false, while "1", "yes" and "true" are true.
	 */
	private boolean isFlagSet(String value) {
		return !value.isEmpty() && !"false".equalsIgnoreCase(value);
	}

	/**
	 * In org.json, isNull is true both for a missing key and for an explicit null, and either case
	 * yields "". Numbers and booleans become their text form, so true becomes "true" and 3 becomes
	 * "3".
	 */
	private String getJSONValue(JSONObject jsonBody, String key) throws JSONException {
		return jsonBody.isNull(key) ? "" : jsonBody.get(key).toString().trim();
	}

	/**
	 * Shared lookup: a null, non-numeric or out-of-range id, an unknown plan and any exception
	 * from the service all become null. The caller then reports a single plan error.
	 */
	private TestPlan getTestPlan(Project prj, String planId) {
		TestPlan plan;
		try {
			long idPlan = Long.parseLong(planId);
			plan = _testPlanService.getTestPlan(prj, idPlan);
		} catch (Exception ex) {
			plan = null;
		}
		return plan;
	}
	
	/**
	 * Same pattern as getTestPlan, for execution summaries. Deleted summaries are returned as they
	 * are, so the caller decides whether to accept them.
	 */
	private ResultSummary getResultSummary(Project prj, TestPlan plan, String resultId) {
		ResultSummary summary;
		try {
			long idResult = Long.parseLong(resultId);
			summary = _resultService.getSummary(prj, plan, idResult);
		} catch (Exception ex) {
			summary = null;
		}
		return summary;
	}

	/**
	 * Resolves a test row inside the given summary. Parse errors and lookup exceptions give null,
	 * which the caller turns into test_invalid.
	 */
	private ResultSummaryTest getResultSummaryTest(Project prj, TestPlan plan, ResultSummary summary, String testId) {
		ResultSummaryTest test;
		try {
			long idTest = Long.parseLong(testId);
			test = _resultService.getTest(prj, plan, summary, idTest);
		} catch (Exception ex) {
			test = null;
		}
		return test;
	}
	
	/**
	 * Same as getResultSummaryTest, for step rows. A null, malformed or foreign step id gives
	 * null, which becomes step_invalid.
	 */
	private ResultSummaryStep getResultSummaryStep(Project prj, TestPlan plan, ResultSummary summary, String stepId) {
		ResultSummaryStep step;
		try {
			long idStep = Long.parseLong(stepId);
			step = _resultService.getStep(prj, plan, summary, idStep);
		} catch (Exception ex) {
			step = null;
		}
		return step;
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("executed/{prjKey}/{planId}/{resultId}/step/{stepId}")
	@Produces({ "application/json" })
	public Response setStepResult(@PathParam("prjKey") String prjKey, @PathParam("planId") String planId, @PathParam("resultId") String resultId, @PathParam("stepId") String stepId
									, @QueryParam("passed") @DefaultValue("") String passed
									, @QueryParam("failed") @DefaultValue("") String failed
									, @QueryParam("failedContinue") @DefaultValue("") String failedContinue
									, @QueryParam("failedContinueStep") @DefaultValue("") String failedContinueStep
									, @QueryParam("message") @DefaultValue("") String failureMessage
									, @Context HttpServletRequest request
	                               ) {
		
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		// Same body rule as setTestResult. A parseable JSON object overrides all five query
		// values, and absent keys become "".
		JSONObject jsonBody = extractJson(request);
		if(jsonBody != null) {
			try {
				passed = getJSONValue(jsonBody, "passed");
				failed = getJSONValue(jsonBody, "failed");
				failedContinue = getJSONValue(jsonBody, "failedContinue");
				failedContinueStep = getJSONValue(jsonBody, "failedContinueStep");
				failureMessage = getJSONValue(jsonBody, "message");
			} catch (JSONException e) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.json_invalid")).build();
			}
		}
		
		// As in setTestResult, the body is parsed before the permission checks, so json_invalid
		// can come back to a caller without RESULT_WRITE.
		Project prj = getProject(prjKey);
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.RESULT_WRITE)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		TestPlan plan = getTestPlan(prj, planId);
		if(plan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		
		ResultSummary summary = getResultSummary(prj, plan, resultId);
		if (summary == null || summary.getDeleted()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.result_invalid")).build();
		}
		
		// The step is looked up inside this summary, so a step id from another execution of the
		// same plan gives step_invalid.
		ResultSummaryStep step = getResultSummaryStep(prj, plan, summary, stepId);
		if(step == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_invalid")).build();
		}
		
		// The failedContinue parameter goes into getStepState's failedContinueTest slot. For
		// example, failed="", failedContinue="1" and failedContinueStep="true" yield
		// STEP_FAILED_CONTINUE_TEST, because that slot is checked before failedContinueStep.
		TestRunnerState state = getStepState(failed, failedContinue, failedContinueStep, passed);
		if(state == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.run_result_invalid")).build();
		}
		
		// All three failing step states need a non-empty message. Only STEP_PASSED may come
		// without one.
		if((state == TestRunnerState.STEP_FAILED || state == TestRunnerState.STEP_FAILED_CONTINUE_TEST || state == TestRunnerState.STEP_FAILED_CONTINUE_STEP) && failureMessage.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.failure_message_required")).build();
		}
		
		try {
			// Same service method as for tests; here the ResultArg is built from the step row. Any
			// exception gives 400 set_test_result.
			_resultService.setStepResult(prj, plan, summary, new ResultArg(step), state, failureMessage, checkUser.appUser);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.set_test_result")).build();
		}
		return Response.ok().build();
	}
	
	/**
	 * name, desc and cfg have no defaults and may be null. desc is set to "" below, and a null
	 * name is passed on for the plan check to classify.
	 */
	@POST
	@Path("plan/{prjKey}")
	@Produces({ "application/json" })
	public Response createPlan(@PathParam("prjKey") String prjKey, @QueryParam("name") String name, @QueryParam("desc") String desc, @QueryParam("cfg") String cfg) {
	
		
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		
		Response validationResponse = validateJiraConfig(checkUser);
		if (validationResponse != null) {
			return validationResponse;
		}
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		// cfg is optional: when it is absent, both configurationId and configuration stay null. A
		// non-numeric cfg is refused here, before the PLAN_WRITE check. A numeric one is passed on
		// as configurationId together with whatever getConfiguration returned, so the plan check
		// can judge the pair.
		Long configurationId = null;
		Configuration configuration = null;
		if(cfg != null) {
			try{
				configurationId = Long.parseLong(cfg);
				configuration = _testConfigurationService.getConfiguration(configurationId);
			}
			catch(NumberFormatException e){
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.configuration_invalid")).build();
			}
		}
		
		if (desc == null) {
			desc = "";
		}
		
		//Permission
		if (!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.PLAN_WRITE)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		// Null is passed for the existing plan, because this is a creation. The check yields one
		// TESTPLANCHECK value, which the helper turns into localized text, or into null when the
		// value has no message.
		String checkError = checkTestPlanDataForErrorsString(prj, configuration, name, desc, null, configurationId);
		if(checkError != null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText(checkError)).build();
		}
		
		// The plan is created with false as its fourth argument and the resolved configuration.
		// The response is then built from the stored plan through the operation service, for this
		// user.
		TestPlan plan = _testPlanService.createTestPlan(prj, name, desc, false, configuration);
		TestPlanData result = _testPlanOperationService.getTestPlan(plan, prj, checkUser.appUser);
		return Response.ok(result).build();
	}
	
	@GET
	@Path("plans/{prjKey}")
	@Produces({ "application/json" })
	public Response getPlans(@PathParam("prjKey") String prjKey) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}

		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.PLAN_READ)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// Every plan of the project is converted for the current user. A project without plans
		// gives an empty list with status 200.
		List<TestPlan> plans = _testPlanService.getTestPlans(prj);
		List<TestPlanData> result = _testPlanOperationService.getTestPlans(plans, prj, checkUser.appUser);
		return Response.ok(result).build();

	}
	
	@GET
	@Path("plans/{prjKey}/{plan}")
	@Produces({ "application/json" })
	public Response getPlan(@PathParam("prjKey") String prjKey, @PathParam("plan") String plan) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.PLAN_READ)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// Only NumberFormatException is caught while parsing. A non-numeric id and an unknown plan
		// both give plan_invalid.
		TestPlan testPlan = null;
		try {
			long planId = Long.parseLong(plan);
			testPlan = _testPlanService.getTestPlan(prj, planId);
		} catch (NumberFormatException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		if(testPlan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
		}
		
		TestPlanData result = _testPlanOperationService.getTestPlan(testPlan, prj, checkUser.appUser);
		return Response.ok(result).build();

	}
	
	@GET
	@Path("configurations/{prjKey}")
	@Produces({ "application/json" })
	public Response getConfigurations(@PathParam("prjKey") String prjKey) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		// Reading configurations needs CONFIGURATION_EDITOR_READ, a right separate from the plan
		// rights.
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.CONFIGURATION_EDITOR_READ)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// Loads all configurations of the project and converts them with the project as context.
		// An empty result gives an empty list.
		List<Configuration> configurations = _testConfigurationService.getConfigurations(prj);
		List<ConfigurationData> result = _testConfigurationOperationService.getTestConfigurations(configurations, prj);
		return Response.ok(result).build();

	}
	
	@POST
	@Path("tree/def/{prjKey}/folder")
	@Produces({ "application/json" })
	public Response createDefRootChildFolder(@PathParam("prjKey") String prjKey, @QueryParam("name") String name, @QueryParam("description") String description) {

                                // Definition trees are not tied to a plan, so null goes in the
                                // plan slot and createRootFolder skips the plan lookup.
                                return createRootFolder(TYPE.DEFINITION, prjKey, null, name, description);
		
	}
	
	@POST
	@Path("tree/plan/{prjKey}/{plan}/folder")
	@Produces({ "application/json" })
	public Response createPlanRootChildFolder(@PathParam("prjKey") String prjKey, @PathParam("plan") String plan, @QueryParam("name") String name, @QueryParam("description") String description) {
                                // For plan trees, the new folder goes under the plan's root
                                // folder, which createRootFolder resolves from the plan id in the
                                // path.
                                return createRootFolder(TYPE.PLAN, prjKey, plan, name, description);
                }
                
                /**
                 * Shared worker for both root-folder endpoints. It validates inline (a null name,
                 * NAME_LENGTH_MAX and forbidden strings) and does not use
                 * checkFolderDataForErrorsString, unlike createChildFolder. For DEFINITION, root
                 * stays null and typeParam carries only the type. For PLAN, the plan and its root
                 * folder are both resolved and stored in typeParam, and root is passed as the
                 * parent.
                 */
                private Response createRootFolder(final TYPE type, final String prjKey, final String plan, final String name, final String description) {
                	
                	CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = getProject(prjKey);
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		// The right depends on the tree targeted: DEFINITION_TREE_WRITE for definitions and
		// PLAN_TREE_WRITE for plans. A user may hold one without the other.
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_WRITE;
		}
		else {
			access = AccessByPrj.PLAN_TREE_WRITE;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// Only a missing name parameter is refused here. An empty string passes this check and the
		// next two.
		if(name == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_empty")).build();
		}
		if(name.length() > ServiceConstants.NAME_LENGTH_MAX) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_length", Integer.valueOf(ServiceConstants.NAME_LENGTH_MAX))).build();
		}
		// The name is refused when it contains any one of the service's forbidden strings. The
		// message lists all of them, joined by single spaces.
		if (containsMultiple(name, _projectTreeService.getInvalidFolderChars())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_invalid", org.apache.commons.lang3.StringUtils.join(_projectTreeService.getInvalidFolderChars(), " "))).build();
		}
		String descriptionString = getDescription(description);
		TypeParam typeParam = new TypeParam(type);
		ProjectTreeFolder root = null;
		if (type.equals(TYPE.PLAN)) {
			TestPlan testPlan  = getTestPlan(prj, plan);
			if (testPlan == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			root = _projectTreeService.getRootFolderForTestPlan(prj, testPlan);
			if (root == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			typeParam.plan = testPlan;
			typeParam.rootFolder = root;
		}
		
                // Any exception thrown during creation has already been turned into null by
                // getProjectTreeDataFolder, and is reported here as folder_creation.
                ProjectTreeDataFolder result = getProjectTreeDataFolder(prj, typeParam, root, name, descriptionString);
                if (result == null) {
                	return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_creation")).build();
                }
               
                return Response.ok(result).build();
	}

	/**
	 * A missing description becomes "", so the folder service always gets a non-null description.
	 */
	private String getDescription(String description) {
		return (description != null) ? description : "";
	}

	/**
	 * Catches every exception from createFolder and returns null, so callers can only tell success
	 * from failure and not the cause.
	 */
	private ProjectTreeDataFolder getProjectTreeDataFolder(Project prj, TypeParam typeParam, final ProjectTreeFolder root, final String name, final String descriptionString) {
		ProjectTreeDataFolder result;
		try {
			  result = _projectTreeOperationService.createFolder(prj, typeParam, root, name, descriptionString);
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	@GET
	@Path("tree/def/{prjkey}")
	@Produces({ "application/json" })
	public Response getDefCompleteTree(@PathParam("prjkey") String prjKey, @DefaultValue("0") @QueryParam("n") String numbering, @DefaultValue("0") @QueryParam("details") String details) {

		return getCompleteTree(TYPE.DEFINITION, prjKey, numbering, null, details);
		
	}
	
	@GET
	@Path("tree/plan/{plan}/{prjkey}")
	@Produces({ "application/json" })
	public Response getPlanCompleteTree(@PathParam("prjkey") String prjKey, @DefaultValue("0") @QueryParam("n") String numbering, @PathParam("plan") String plan, @DefaultValue("0") @QueryParam("details") String details) {
		
		return getCompleteTree(TYPE.PLAN, prjKey, numbering, plan, details);
		
	}
	
	/**
	 * Has no HTTP method annotation of its own; the two GET endpoints above delegate to it. The
	 * read right depends on the tree: DEFINITION_TREE_READ or PLAN_TREE_READ.
	 */
	public Response getCompleteTree(final TYPE type, final String prjKey, final String numbering, final String plan, String details) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}

		Project prj = getProject(prjKey);

		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}

		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_READ;
		}
		else {
			access = AccessByPrj.PLAN_TREE_READ;
		}


		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		// The result object also serves as the starting point: its id names the folder whose
		// contents are loaded, and its folders and issues lists are filled in place further down.
		ProjectTreeDataParentFolder result = new ProjectTreeDataParentFolder();
		if(type.equals(TYPE.DEFINITION)) {
			// The definition tree starts at the service's no-parent id rather than at a stored
			// folder, so no plan or root lookup is needed.
			result.id = _projectTreeService.getNoParentId();
		}
		else {
			TestPlan testPlan = getTestPlan(prj, plan); 
			if(testPlan == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			ProjectTreeFolder rootfolder = _projectTreeService.getRootFolderForTestPlan(prj, testPlan);
			if(rootfolder == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			// A plan tree starts at the plan's root folder. A plan without a root folder is
			// reported as plan_invalid, just like an unknown plan.
			result.id = rootfolder.getID();
		}

		// For example, n=1 passes "" as the numbering prefix, while any other value passes null;
		// details=1 selects DETAILS.YES. ISSUES_FILL.YES and RECURSE.YES load issues and every
		// nested level, so the whole subtree comes back in one response.
		_projectTreeOperationService.fillChildren(checkUser.appUser, numbering.compareTo("1") == 0 ? "" : null, prj, type, _projectTreeService.getFolder(prj, result.id), result.folders, result.issues, ISSUES_FILL.YES, RECURSE.YES, details.compareTo("1") == 0 ? DETAILS.YES : DETAILS.NO);
		return Response.ok(result).build();

	}

	@DELETE
	@Path("tree/def/{prjKey}/folder/{id}")
	public Response deleteDefFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id) {
		return deleteFolder(TYPE.DEFINITION, prjKey, id);
	}
	
	@DELETE
	@Path("tree/plan/{prjKey}/folder/{id}")
	public Response deletePlanFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id) {
		return deleteFolder(TYPE.PLAN, prjKey, id);
	}
	
	/**
	 * Shared delete worker. It needs the DEFINITION_TREE_FOLDER_DELETE or PLAN_TREE_FOLDER_DELETE
	 * right, which is separate from the tree write rights.
	 */
	private Response deleteFolder(final TYPE type, final String prjKey, final String id) {
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_FOLDER_DELETE;
		}
		else {
			access = AccessByPrj.PLAN_TREE_FOLDER_DELETE;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		long folderId;
		try {
			folderId = Long.parseLong(id);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
		ProjectTreeFolder folder = _projectTreeService.getFolder(prj, folderId);
		if(folder == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
		// A folder from the other tree gets the same folder_id_invalid as an unknown id. The
		// definition endpoint therefore cannot delete a plan folder, and the plan endpoint cannot
		// delete a definition folder.
		if(type.getValue() != folder.getType()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
                
		// The delete is recorded against the app user. Success returns 200 with no body.
		_projectTreeService.deleteFolder(prj, folderId, checkUser.appUser);

		return Response.status(Response.Status.OK).build();
	}
	
	@POST
	@Path("tree/def/{prjKey}/folder/{id}")
	@Produces({ "application/json" })
	public Response createDefChildFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("name") String name, @QueryParam("description") String description) {

                                // Delegates with the definition type. The parent folder id in the
                                // path decides where the new folder goes.
                                return createChildFolder(TYPE.DEFINITION,prjKey, id, name, description);
	}
	
	@POST
	@Path("tree/plan/{prjKey}/folder/{id}")
	@Produces({ "application/json" })
	public Response createPlanChildFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("name") String name, @QueryParam("description") String description) {
                                return createChildFolder(TYPE.PLAN,prjKey, id, name, description);
                }
                
                /**
                 * Shared worker for child folders. Here the parent is found by id alone; its tree
                 * type is checked inside checkFolderDataForErrorsEnum, whose TYPEMISMATCH result
                 * becomes folder_id_invalid. For plan trees the plan comes from the parent
                 * folder's own plan id, so the request never names the plan.
                 */
                private Response createChildFolder(final TYPE type, final String prjKey, final String id, final String name, final String description) {
                	CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}

		Project prj = getProject(prjKey);

		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_WRITE;
		}
		else {
			access = AccessByPrj.PLAN_TREE_WRITE;
		}

		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		ProjectTreeFolder folder = getProjectTreeFolder(prj, id);
		if(folder == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
		String descriptionString = getDescription(description);
		TypeParam typeParam = new TypeParam(type);
		if (type.equals(TYPE.PLAN)) {
			// The plan and root lookups run before the folder check, so a definition folder sent
			// to the plan endpoint may already fail here with plan_invalid.
			TestPlan testPlan  = _testPlanService.getTestPlan(prj, folder.getPlanId());
			if (testPlan == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			ProjectTreeFolder root = _projectTreeService.getRootFolderForTestPlan(prj, testPlan);
			if (root == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			typeParam.plan = testPlan;
			typeParam.rootFolder = root;
		}
		// The helper returns text that is already localized, so it is used directly as the entity,
		// and null means the data passed.
		String error = checkFolderDataForErrorsString(name, descriptionString, folder, prj, typeParam.myType);
		if(error != null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
		}
		ProjectTreeDataFolder result = getProjectTreeDataFolder(prj, typeParam, folder, name, descriptionString);
                if (result == null) {
                	return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_creation")).build();
                }
                return Response.ok(result).build();
	}
	
	/**
	 * Catches every exception, so a null, non-numeric or unknown id all give null, and the caller
	 * reports folder_id_invalid.
	 */
	private ProjectTreeFolder getProjectTreeFolder(Project prj, String id) {
		ProjectTreeFolder folder;
		try {
			  long folderId = Long.parseLong(id);
			  folder = _projectTreeService.getFolder(prj, folderId);
		} catch (Exception ex) {
			folder = null;
		}
		return folder;
	}
	
	@POST
	@Path("tree/def/{prjKey}/folderissue/{id}")
	@Produces({ "application/json" })
	public Response addDefIssueToFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("issuekey") String issueKey) {
                                // The issue key comes from the issuekey query parameter. The
                                // response describes the added issue as a tree entry.
                                return addIssueToFolder(TYPE.DEFINITION, prjKey, id, issueKey);
	}
	
	@POST
	@Path("tree/plan/{prjKey}/folderissue/{id}")
	@Produces({ "application/json" })
	public Response addPlanIssueToFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("issuekey") String issueKey) {
                                return addIssueToFolder(TYPE.PLAN, prjKey, id, issueKey);
                }
                
                
                /**
                 * Shared worker for adding an issue. The folder must exist and belong to the
                 * requested tree; for plan trees the plan and its root come from the folder. Both
                 * addIssue and the read of the detail sit in one try block, so a failure in either
                 * gives issue_add_folder with the folder's name.
                 */
                private Response addIssueToFolder(final TYPE type, final String prjKey, final String id, final String issueKey) {
                	CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}

		Project prj = getProject(prjKey);

		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			// Adding, removing and moving issues all need the FOLDER_MODIFY right of the tree
			// involved, not the tree write right.
			access = AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY;
		}
		else {
			access = AccessByPrj.PLAN_TREE_FOLDER_MODIFY;
		}

		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		ProjectTreeFolder folder = getProjectTreeFolder(prj, id);
		if(folder == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}

		if(type.getValue() != folder.getType()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}

		TypeParam typeParam = new TypeParam(type);
		if (type.equals(TYPE.PLAN)) {
			TestPlan testPlan  = _testPlanService.getTestPlan(prj, folder.getPlanId());
			if (testPlan == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			ProjectTreeFolder root = _projectTreeService.getRootFolderForTestPlan(prj, testPlan);
			if (root == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			typeParam.plan = testPlan;
			typeParam.rootFolder = root;
		}

		ProjectTreeDataIssue result;
		try {
			ProjectTreeItem item = _projectTreeOperationService.addIssue(prj, typeParam, folder, issueKey, checkUser.appUser);
			// The new tree item is turned into its JSON form without details (DETAILS.NO),
			// whatever the tree type.
			result = _projectTreeOperationService.getIssueDetail(checkUser.appUser, item, DETAILS.NO);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_add_folder", folder.getName())).build();
		}
		return Response.ok(result).build();

	}
	
	@DELETE
	@Path("tree/def/{prjKey}/folderissue/{id}")
	@Produces({ "application/json" })
	public Response removeDefIssueFromFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("issuekey") String issueKey) {
                                return removeIssueFromFolder(TYPE.DEFINITION, prjKey, id, issueKey);
	}
	
	@DELETE
	@Path("tree/plan/{prjKey}/folderissue/{id}")
	@Produces({ "application/json" })
	public Response removePlanIssueFromFolder(@PathParam("prjKey") String prjKey, @PathParam("id") String id, @QueryParam("issuekey") String issueKey) {
                                return removeIssueFromFolder(TYPE.PLAN, prjKey, id, issueKey);
                }
                
                
                /**
                 * Shared worker for removing an issue from a folder. It parses the id and checks
                 * the folder type inline, the same way deleteFolder does.
                 */
                private Response removeIssueFromFolder(final TYPE type, final String prjKey, final String id, final String issueKey) {
                	CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}

		//Permission
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY;
		}
		else {
			access = AccessByPrj.PLAN_TREE_FOLDER_MODIFY;
		}

		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		long folderId;
		try {
			folderId = Long.parseLong(id);
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
		ProjectTreeFolder folder = _projectTreeService.getFolder(prj, folderId);
		if(folder == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}
		if(type.getValue() != folder.getType()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid")).build();
		}

		try {
			// A false result and an exception give the same issue_remove_folder message naming the
			// folder, so a caller cannot tell the two apart.
			boolean result = _projectTreeOperationService.removeIssue(prj, type, folder, issueKey, checkUser.appUser);
			if (!result) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_remove_folder", folder.getName())).build();
			}
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_remove_folder", folder.getName())).build();
		}

		return Response.status(Response.Status.OK).build();

	}
	
	@DELETE
	@Path("tree/def/{prjKey}/rootissue")
	@Produces({ "application/json" })
	public Response removeDefIssueToRootFolder(@PathParam("prjKey") String prjKey, @QueryParam("issuekey") String issueKey) {
		return removeIssueToRootFolder(TYPE.DEFINITION, prjKey, issueKey, null);
	}
	
	@DELETE
	@Path("tree/plan/{prjKey}/{plan}/rootissue")
	@Produces({ "application/json" })
	public Response removePlanIssueToRootFolder(@PathParam("prjKey") String prjKey, @PathParam("plan") String plan, @QueryParam("issuekey") String issueKey) {
		return removeIssueToRootFolder(TYPE.PLAN, prjKey, issueKey, plan);
	}
	
	/**
	 * Removes an issue from the top level of a tree. For DEFINITION, root stays null and is passed
	 * to removeIssue as it is; for PLAN, root is the plan's root folder.
	 */
	private Response removeIssueToRootFolder(final TYPE type, final String prjKey, final String issueKey, final String plan) {
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}

		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;

		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}

		//Permission
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY;
		}
		else {
			access = AccessByPrj.PLAN_TREE_FOLDER_MODIFY;
		}

		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		ProjectTreeFolder root = null;
		if (type.equals(TYPE.PLAN)) {
			try {
				// Integer.parseInt widened to long is used here, so an id beyond the int range
				// throws NumberFormatException, as a missing or non-numeric id does. All three
				// answer plan_invalid.
				long planID = Integer.parseInt(plan);
				TestPlan testPlan = _testPlanService.getTestPlan(prj, planID);
				if (testPlan == null) {
					return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
				}
				// The plan is fetched again here for the root lookup. The result of the first call
				// is only used for its null check.
				root = _projectTreeService.getRootFolderForTestPlan(prj, _testPlanService.getTestPlan(prj, planID));
				if(root == null) {
					return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
				}
				
			} catch (NumberFormatException e) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}

		}
		try {
			boolean result = _projectTreeOperationService.removeIssue(prj, type, root, issueKey, checkUser.appUser);
			if (!result) {
				// false and an exception both give issue_remove_root, with no folder name because
				// none is involved.
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_remove_root")).build();
			}
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_remove_root")).build();
		}

		return Response.status(Response.Status.OK).build();

	}
	
	@POST
	@Path("tree/def/{prjKey}/moveissue")
	@Produces({ "application/json" })
	public Response moveDefIssueToFolder(@PathParam("prjKey") String prjKey, @QueryParam("from") @DefaultValue("") String fromFolderId, @QueryParam("to") @DefaultValue("") String toFolderId, @QueryParam("issuekey") String issueKey) {
                                	return moveIssueToFolder(TYPE.DEFINITION, prjKey, fromFolderId, toFolderId, issueKey, null);
	}
	
	@POST
	@Path("tree/plan/{prjKey}/{plan}/moveissue")
	@Produces({ "application/json" })
	public Response movePlanIssueToFolder(@PathParam("prjKey") String prjKey, @PathParam("plan") String planId, @QueryParam("from") @DefaultValue("") String fromFolderId, @QueryParam("to") @DefaultValue("") String toFolderId, @QueryParam("issuekey") String issueKey) {
		return moveIssueToFolder(TYPE.PLAN, prjKey, fromFolderId, toFolderId, issueKey, planId);
	}
	
	
	
	/**
	 * Shared worker for moving an issue. Each side is resolved on its own and gets its own error:
	 * folder_from_id_invalid or folder_to_id_invalid. The failure of either side stops the request
	 * before any move.
	 */
	private Response moveIssueToFolder(final TYPE type, final String prjKey, final String fromFolderId, final String toFolderId, final String issueKey, final String planId) {
                                                                                        
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = getProject(prjKey);
		
		//Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		AccessByPrj access;
		if(type.equals(TYPE.DEFINITION)) {
			access = AccessByPrj.DEFINITION_TREE_FOLDER_MODIFY;
		}
		else {
			access = AccessByPrj.PLAN_TREE_FOLDER_MODIFY;
		}
		
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, access)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// For DEFINITION, rootFolder stays null, so a blank from or to reaches moveIssue as null.
		// For PLAN, the plan's root folder takes the place of a blank side; it is not checked for
		// null here.
		ProjectTreeFolder rootFolder = null;
		if (type.equals(TYPE.PLAN)) {
			TestPlan testPlan = getTestPlan(prj, planId);
			if(testPlan == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_invalid")).build();
			}
			rootFolder = _projectTreeService.getRootFolderForTestPlan(prj, testPlan);
		}
		
		ProjectTreeFolder folderFrom;
		try {
			// For example, in a plan tree, from="" and to="42" resolve to the plan root and to
			// folder 42, provided that folder exists and is a plan folder. to="x" fails with
			// folder_to_id_invalid.
			folderFrom = getProjectTreeFolder(prj, fromFolderId, type, rootFolder);
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_from_id_invalid")).build();
		}
		ProjectTreeFolder folderTo;
		try {
			folderTo = getProjectTreeFolder(prj, toFolderId, type, rootFolder);
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_to_id_invalid")).build();
		}
		
		try {
			// Unlike add and remove, the move gets no TYPE; the tree follows from the resolved
			// folders. false and an exception both give issue_move with the issue key.
			boolean result = _projectTreeOperationService.moveIssue(prj, folderFrom, folderTo, issueKey, checkUser.appUser);
			if (!result) {
				return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_move", issueKey)).build();
			}
		} catch (Exception ex) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_move", issueKey)).build();
		}
		return Response.status(Response.Status.OK).build();
		
	}

	/**
	 * A null or blank id leaves the folder null, and a plan tree then falls back to rootFolder. A
	 * non-numeric id throws NumberFormatException. An unknown folder id, or a folder whose type
	 * differs from the requested tree, throws InvalidParameterException. The caller maps both exceptions to the from/to error
	 * of the side being resolved.
	 */
	private ProjectTreeFolder getProjectTreeFolder(Project prj, String folderId, final TYPE type, final ProjectTreeFolder rootFolder) throws NumberFormatException, InvalidParameterException {
                	ProjectTreeFolder folder = null;
		if (folderId != null && !folderId.trim().isEmpty()) {
			long id = Long.parseLong(folderId);
                		folder = _projectTreeService.getFolder(prj, id);
                		if (folder == null) {
                			throw new InvalidParameterException("folderId");
                		}
		}
                	// The type check applies only to a folder that was looked up. The rootFolder
                	// filled in below is not checked again.
                	if (folder != null && folder.getType() != type.getValue()) {
                		throw new InvalidParameterException("folderId");
		}
                	if (type.equals(TYPE.PLAN) && folder == null) {
                		folder = rootFolder;
		}
		return folder;
	}
	
	/**
	 * Reading steps needs TESTSTEP_WRITE, the same right as creating, changing or deleting them.
	 */
	@GET
	@Path("teststep/{prjKey}/{issueKey}")
	@Produces({ "application/json" })
	public Response getTestSteps(@PathParam("prjKey") String prjKey, @PathParam("issueKey") String issueKey) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if (validationResponse != null) {
			return validationResponse;
		}
		
		// A null or blank key is refused with project_invalid before the project permission check,
		// unlike the tree and plan endpoints.
		if (prjKey == null || prjKey.trim().isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid")).build();
		}
		Project project = _projectManager.getProjectObjByKey(prjKey);

		// Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, _permissionsService, _permissionAccess, _i18nHelper);
		if (projectPermission != null) {
			return projectPermission;
		}

		// In the test step endpoints a denied right gets 400 with permission_denied, whereas the
		// other endpoints answer it with 401.
		if (!_permissionAccess.hasAccess(checkUser.appUser, project, AccessByPrj.TESTSTEP_WRITE)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		// The issue must resolve for this user and belong to the project in the path. An issue key
		// from another project gives issue_id_invalid.
		Issue parentIssue = _issueOperationService.getIssueObject(issueKey, checkUser.appUser);
		if (parentIssue == null || !project.getId().equals(parentIssue.getProjectId())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_id_invalid")).build();
		}
		List<TestStep> steps = _testStepService.getTestSteps(parentIssue);
		// Converts the issue's steps in the order the step service returns them. An issue without
		// steps gives an empty list.
		List<TestStepData> result = _testOperationService.getTestSteps(steps);
		return Response.ok(result).build();

	}
	
	/**
	 * position is an optional Integer. When it is absent, the step stays wherever createTestStep
	 * placed it.
	 */
	@POST
	@Path("teststep/{prjKey}/{issueKey}")
	@Produces({ "application/json" })
	public Response createTestStep(@PathParam("prjKey") String prjKey, @PathParam("issueKey") String issueKey
									, @QueryParam("name") @DefaultValue("") String name
									, @QueryParam("description") @DefaultValue("") String description
									, @QueryParam("expectedResult") @DefaultValue("") String expectedResult
									, @QueryParam("position") Integer position) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if (validationResponse != null) {
			return validationResponse;
		}
		
		if (prjKey == null || prjKey.trim().isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid")).build();
		}
		Project project = _projectManager.getProjectObjByKey(prjKey);

		// Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, _permissionsService, _permissionAccess, _i18nHelper);
		if (projectPermission != null) {
			return projectPermission;
		}

		if (!_permissionAccess.hasAccess(checkUser.appUser, project, AccessByPrj.TESTSTEP_WRITE)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		Issue parentIssue = _issueOperationService.getIssueObject(issueKey, checkUser.appUser);
		if (parentIssue == null || !project.getId().equals(parentIssue.getProjectId())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_id_invalid")).build();
		}
		
		// Passes null as the step id because no step exists yet, together with the issue id to
		// scope the check. The outcome is turned into a response by
		// validateContentDataCheckResult.
		Result contentDataCheckResult = _testStepService.checkContentDataForErrors(name, description, expectedResult, parentIssue.getId(), null);
		validationResponse = validateContentDataCheckResult(contentDataCheckResult);
		if(validationResponse != null) {
			return validationResponse;
		}
		
		TestStep newTestStep = _testStepService.createTestStep(parentIssue, name, description, expectedResult);
		if(position != null) {
			// The move runs after creation and uses the id of the new step. The response below is
			// built from the object createTestStep returned.
			_testStepService.moveTestStep(parentIssue, newTestStep.getID(), position);
		}
		TestStepData result = _testOperationService.getTestStep(newTestStep);
		return Response.ok(result).build();

	}
	
	/**
	 * testStepId is bound as a primitive long, so a non-numeric path segment is refused by the
	 * framework before this method runs.
	 */
	@PUT
	@Path("teststep/{prjKey}/{issueKey}/{testStepId}")
	@Produces({ "application/json" })
	public Response updateTestStep(@PathParam("prjKey") String prjKey, @PathParam("issueKey") String issueKey, @PathParam("testStepId") long testStepId
									, @QueryParam("name") @DefaultValue("") String name
									, @QueryParam("description") @DefaultValue("") String description
									, @QueryParam("expectedResult") @DefaultValue("") String expectedResult
									, @QueryParam("position") Integer position) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if (validationResponse != null) {
			return validationResponse;
		}
		
		if (prjKey == null || prjKey.trim().isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid")).build();
		}
		Project project = _projectManager.getProjectObjByKey(prjKey);

		// Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, _permissionsService, _permissionAccess, _i18nHelper);
		if (projectPermission != null) {
			return projectPermission;
		}

		if (!_permissionAccess.hasAccess(checkUser.appUser, project, AccessByPrj.TESTSTEP_WRITE)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		Issue parentIssue = _issueOperationService.getIssueObject(issueKey, checkUser.appUser);
		if (parentIssue == null || !project.getId().equals(parentIssue.getProjectId())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_id_invalid")).build();
		}
		
		// Confirms the step belongs to this issue. A step id from another issue gives step_invalid
		// even when that step exists.
		TestStep testStepToUpdate = getTestStepOfIssue(parentIssue, testStepId);
		if (testStepToUpdate == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_invalid")).build();
		}
		
		// Unlike creation, the check gets the step's own id alongside the issue id.
		Result contentDataCheckResult = _testStepService.checkContentDataForErrors(name, description, expectedResult, parentIssue.getId(), testStepToUpdate.getID());
		validationResponse = validateContentDataCheckResult(contentDataCheckResult);
		if(validationResponse != null) {
			return validationResponse;
		}
		
		// The step is changed, optionally moved, and then reloaded by id, so the response shows
		// both the new content and the new position.
		_testStepService.modifyTestStep(testStepId, name, description, expectedResult);
		if(position != null) {
			_testStepService.moveTestStep(parentIssue, testStepId, position);
		}
		testStepToUpdate = _testStepService.getTestStep(testStepId);
		TestStepData result = _testOperationService.getTestStep(testStepToUpdate);
		return Response.ok(result).build();

	}
	
	@DELETE
	@Path("teststep/{prjKey}/{issueKey}/{testStepId}")
	@Produces({ "application/json" })
	public Response deleteTestStep(@PathParam("prjKey") String prjKey, @PathParam("issueKey") String issueKey, @PathParam("testStepId") Long testStepId) {

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if (validationResponse != null) {
			return validationResponse;
		}
		
		if (prjKey == null || prjKey.trim().isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.project_invalid")).build();
		}
		Project project = _projectManager.getProjectObjByKey(prjKey);

		// Permission
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, project, _permissionsService, _permissionAccess, _i18nHelper);
		if (projectPermission != null) {
			return projectPermission;
		}

		if (!_permissionAccess.hasAccess(checkUser.appUser, project, AccessByPrj.TESTSTEP_WRITE)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}

		Issue parentIssue = _issueOperationService.getIssueObject(issueKey, checkUser.appUser);
		if (parentIssue == null || !project.getId().equals(parentIssue.getProjectId())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.issue_id_invalid")).build();
		}
		
		// The boxed id is checked for null first, so that passing it to getTestStepOfIssue, which
		// takes a primitive long, cannot throw.
		TestStep testStepToDelete = (testStepId != null) ? getTestStepOfIssue(parentIssue, testStepId) : null;
		if (testStepToDelete == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_invalid")).build();
		}
		
		// Deletes with the project and the issue as context. The step was already confirmed to
		// belong to that issue.
		_testStepService.deleteTestStep(project, parentIssue, testStepId);
		return Response.ok(Response.Status.OK).build();

	}
	
	/**
	 * A linear scan over all steps of the issue that returns the first step with a matching id, or
	 * null when none matches.
	 */
	private TestStep getTestStepOfIssue(final Issue parentIssue, final long testStepId) {
		for (TestStep step : _testStepService.getTestSteps(parentIssue)) {
			if (step.getID() == testStepId) {
				return step;
			}
		}
		return null;
	}
	
	@GET
	@Path("version")
	@Produces({ "application/json" })
	 public Response getVersionInfo() {
	 	// No license or user gate applies here. The endpoint finds plugin modules of the
	 	// ProjectTreeServlet class and reports the version of the first one's plugin.
	 	Collection<ModuleDescriptor<ProjectTreeServlet>> descs = _pluginAccessor.getModuleDescriptors(new ModuleOfClassPredicate(ProjectTreeServlet.class));
	 	PluginVersionInformation result = new PluginVersionInformation();
	 	
		// When no such module is found, result.version stays as PluginVersionInformation leaves it
		// by default.
		if(!descs.isEmpty()) {
			result.version = descs.iterator().next().getPlugin().getPluginInformation().getVersion(); 
		}
	 	
	 	return Response.ok(result).build();
	 }	
	
	@GET
	@Path("licensestatus")
	@Produces({ "application/json" })
	 public Response getLicenseStatus() {
	 	// No gate and no lookup: the endpoint returns a freshly built PluginStatusInformation.
	 	PluginStatusInformation result = new PluginStatusInformation();
	 	return Response.ok(result).build();
	 }
	
	// attachments
	@GET
	@Path("attachment/{prjKey}/{attachmentType}/{attachmentId}/{fileDisplayName}")
	@Produces("application/octet-stream")
	public Response getFolderAttachment(@PathParam("prjKey") String prjKey, @PathParam("attachmentId") String attachmentId, @PathParam("attachmentType") String attachmentType, @PathParam("fileDisplayName") String fileDisplayName) throws IOException {
		// Streams a stored attachment. The record is found by project key, attachment id, type and
		// decoded display name, and the file on disk is located through the record's uuid. A
		// missing record, a missing file or an IOException all give 404.
		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = validateJiraConfig(checkUser);
		if(validationResponse != null){
			return validationResponse;
		}
		
		Project prj = (prjKey != null) ? _projectManager.getProjectObjByKey(prjKey) : null;
		
		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService, _permissionAccess, _i18nHelper);
		if(projectPermission != null){
			return projectPermission;
		}
		
		// Downloading needs RESULT_WRITE, not a read right.
		if(!_permissionAccess.hasAccess(checkUser.appUser, prj, AccessByPrj.RESULT_WRITE)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.permission_denied")).build();
		}
		
		// URLDecoder also turns "+" into a space, so "a+b.txt" is looked up as "a b.txt". The
		// decoded name serves both as the lookup key and as the name sent back in the header.
		fileDisplayName = URLDecoder.decode(fileDisplayName, "UTF-8");
		AttachmentType type = AttachmentType.getAttachmentType(attachmentType);
		Attachment attachment = _attachmentService.get(prjKey, attachmentId, type, fileDisplayName);
		if (attachment != null) {
			// The path on disk is built from the stored uuid, not from the display name. The
			// ".log" test below therefore reads the name on disk.
			String path = AttachmentUtil.getFilePath(prjKey, attachmentId, type, attachment.getUuid());
			File file = new File(path);
			if (file.exists()) {
				try {
					FileInputStream inputStream = new FileInputStream(file);
					// The content type is probed from the file on disk, and any file whose name on
					// disk ends in ".log" is then served as text/plain instead.
					String contentType = Files.probeContentType(file.toPath());
					String filename = file.getName();
					if (filename.endsWith(".log")) {
						contentType = "text/plain";
					}
					
					// The open stream is handed to the response, and the framework writes it out
					// after this method returns.
					Response.ResponseBuilder responseBuilder = Response.ok(inputStream);
					responseBuilder.type(contentType);
					responseBuilder.header("Content-Length", String.valueOf(file.length()));
					// URLEncoder uses form encoding, which writes a space as "+" and leaves "*" as
					// it is. The two replacements turn that into plain percent-encoding. For
					// example, "test run*.log" becomes "test%20run%2A.log".
					responseBuilder.header(CONTENT_DISPOSITION, INLINE_FILENAME + URLEncoder.encode(fileDisplayName, "UTF-8")
							.replace("+", "%20").replace("*", "%2A"));
					return responseBuilder.build();
				} catch (IOException e) {
					loggerHelper.error(e);
				}
			}
		}
		return Response.status(Response.Status.NOT_FOUND).build();
	}
	
	/**
	 * The license is checked before the user, so an unlicensed instance answers 403 even to a
	 * caller who is not logged in. Null means both checks passed.
	 */
	private Response validateJiraConfig(final CheckResult checkUser) {
		if(!LicenseUtil.checkLicense()) {
			return Response.status(Response.Status.FORBIDDEN).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.license")).build();
		}
		
		if(checkUser.isNotOk()){
			return Response.status(Response.Status.UNAUTHORIZED).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.user")).build();
		}
		
		return null;
	}
	
	/**
	 * SUCCESS maps to null, meaning "carry on". ERROR_NAME_LENGTH fills its message with the fixed
	 * text "250", and every other Result value falls through to the generic default message.
	 */
	private Response validateContentDataCheckResult(final Result contentDataCheckResult) {
		switch(contentDataCheckResult) {
		case SUCCESS : return null;
		case ERROR_EMPTY : return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_name_empty")).build();
		case ERROR_NAME_EXISTS : return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_name_exists")).build();
		case ERROR_NAME_LENGTH : return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.step_name_length", "250")).build();
		default : return Response.status(Response.Status.BAD_REQUEST).entity(_i18nHelper.getText("com.landetra.testmanagement.rest.error.default")).build();
		}
	}
	
	/**
	 * Returns on the first forbidden string found. An empty list gives false, and the string must
	 * not be null, which createRootFolder ensures beforehand.
	 */
	private Boolean containsMultiple(final String string, final List<String> stringsToCheck) {
		for (String check : stringsToCheck) {
			if (string.contains(check)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the whole body as text with the platform default charset. An empty or non-object body
	 * throws JSONException and returns null, as a read failure does, so callers fall back to the
	 * query parameters.
	 */
	private JSONObject extractJson(HttpServletRequest req) {
		try {
			String body = IOUtils.toString(req.getInputStream());
			return new JSONObject(body);
		} catch (IOException e) {
			return null;
		}
		catch (JSONException ex) {
			return null;
		}
	}
	
	/**
	 * Turns the folder check into localized text. INVALIDPARENT and TYPEMISMATCH share
	 * folder_id_invalid, and DESCRIPTIONLENGTH is filled with 450. A value with no branch here
	 * returns null, which the caller treats as a pass.
	 */
	private String checkFolderDataForErrorsString(final String name, final String description, final ProjectTreeFolder folderParent, final Project prj, final TYPE type) {
		
		FolderValidationResult checkResult = _projectTreeService.checkFolderDataForErrorsEnum(name, description, folderParent, null, prj, type);
		if (checkResult.equals(FolderValidationResult.SUCCESS)) {
			return null;
		}
		if (checkResult.equals(FolderValidationResult.NAMEEMPTY)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_empty");
		}
		if (checkResult.equals(FolderValidationResult.NAMELENGTH)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_length", Integer.valueOf(ServiceConstants.NAME_LENGTH_MAX));
		}
		if (checkResult.equals(FolderValidationResult.INVALIDPARENT)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid");
		}
		if(checkResult.equals(FolderValidationResult.TYPEMISMATCH)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_invalid");
		}
		if (checkResult.equals(FolderValidationResult.DESCRIPTIONLENGTH)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_description_length", Integer.valueOf(450));
		}
		if (checkResult.equals(FolderValidationResult.NAMEINVALIDCHARS)) {
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_invalid", org.apache.commons.lang3.StringUtils.join(_projectTreeService.getInvalidFolderChars(), " "));
		}
		if(checkResult.equals(FolderValidationResult.EXISTS)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_name_exists");
		}
		return null;
	}
	
	/**
	 * Turns the plan check into localized text. NAMELENGTH is filled with 450 and
	 * DESCRIPTIONLENGTH with ServiceConstants.DESCRIPTION_LENGTH. Every value without a branch
	 * here returns null, which createPlan treats as "no error".
	 */
	private String checkTestPlanDataForErrorsString(final Project prj, Configuration configuration, final String name, final String desc, final TestPlan testPlanOptional, final Long configurationIdOptional) {

		EnumConstants.TESTPLANCHECK checkResult = _testPlanService.checkTestPlanDataForErrorsEnum(prj, configuration, name, desc, testPlanOptional, configurationIdOptional);
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.NAMEEMPTY)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_mandatory");
		}
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.NAMELENGTH)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_name_length", Integer.valueOf(450));
		}
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.EXISTS)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_name_exists");
		}
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.DESCRIPTIONLENGTH)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_description_length", Integer.valueOf(ServiceConstants.DESCRIPTION_LENGTH));
		}
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.CONFIG)){
			return _i18nHelper.getText("com.landetra.testmanagement.rest.error.configuration_invalid");
		}
		return null;
	}
}
