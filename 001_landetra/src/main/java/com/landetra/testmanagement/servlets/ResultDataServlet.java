/*
 * Serves the HTTP endpoints for test execution results of a test plan or of a single issue in a
 * Jira project. GET reads one result, lists a plan's results, renders or exports a result report
 * and lists an issue's parameters; POST creates, edits and deletes results and supplies a
 * suggested name plus the project's components and versions. Both entry points run the
 * authentication and license checks and then dispatch on the op parameter. Each op pairs a parser,
 * which turns query parameters or a JSON body into a small holder and returns null on any parse
 * failure, with a handler that resolves the project, checks access, loads plan and summary and
 * writes JSON, XML, HTML or a download. Handlers turn thrown failures, denied access included,
 * into a bad-request answer by throwing the private BadData and catching it.
 */
package com.landetra.testmanagement.servlets;

import static com.landetra.testmanagement.task.ExecutionAssignmentNotificationTask.startJob;
import static com.landetra.testmanagement.util.AttachmentUtil.deleteDirectory;
import static com.landetra.testmanagement.util.LicenseUtil.checkLicense;
import static com.landetra.testmanagement.util.ServletHelper.checkAuthenticatedAccess;
import static com.landetra.testmanagement.util.ServletHelper.readJsonBody;
import static com.landetra.testmanagement.util.ServletHelper.sendBadRequest;
import static com.landetra.testmanagement.util.ServletHelper.sendNotAuth;
import static com.landetra.testmanagement.util.ServletHelper.writeJsonBody;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.ParameterInlineData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.service.EmailService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionAccessService.AccessByPrj;
import com.landetra.testmanagement.model.service.ResultOperationService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.ResultSummaryPreparationService;
import com.landetra.testmanagement.model.service.ResultSummaryReportService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.DateHelper;
import com.landetra.testmanagement.util.EnumConstants.ExecutionDataValidationResult;
import com.landetra.testmanagement.util.EnumConstants.SummaryState;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * All instance fields are final and set once in the constructor, so the one servlet instance
 * carries no per-request state; everything a request needs lives in locals and the holder objects
 * built by the parsers.
 */
public class ResultDataServlet extends HttpServlet {
	private static final long serialVersionUID = 6L;

	private final LoggerHelper                 _loggerHelper;
	private final TemplateRenderer             _engine;
	private final LoginUriProvider             _loginUriProvider;
	private final UrlHelper                    _urlHelper;
	private final UserManager                  _jiraUserManager;
	/**
	 * The SAL user manager is passed only to the authentication check, while the Jira user manager
	 * also resolves assignee keys to ApplicationUser objects in the handlers.
	 */
	private final com.atlassian.sal.api.user.UserManager _userManager;
	private final ResultService                _resultService;
	private final PermissionAccessService      _permissionAccess;
	private final ProjectManager               _projectManager;
	private final TestPlanService              _testPlanService;
	private final ParameterService             _parameterService;
	private final ResultOperationService       _resultOperation;
	private final ResultSummaryReportService   _resultReportService;
	private final IssueOperationService        _issueOperationService;
	private final SchedulerService             _schedulerService;
	private final EmailService                 _emailService;
	private final UserPreferencesManager       _userPreferencesManager;
	/**
	 * These paths start with a slash, so getResourceAsStream on this class resolves them from the
	 * classpath root rather than from this class's package.
	 */
	public  static final String                XSLT_REPORT_PATH = "/xslt/resultdata-report.xsl";
	public  static final String                XSLT_REPORT_EXPORT_EXCEL_PATH = "/xslt/resultdata-report-export-excel.xsl";
	public  static final String                XSLT_REPORT_EXPORT_JSON_PATH = "/xslt/resultdata-report-export-json.xsl";

	/**
	 * Every collaborator is injected through this constructor; only the logger is created here,
	 * bound to this class.
	 */
	public ResultDataServlet(TemplateRenderer engine, LoginUriProvider loginUriProvider,
			UrlHelper urUrlHelper, UserManager jiraUserManager,
			com.atlassian.sal.api.user.UserManager userManager,
			PermissionAccessService permissionAccess,
			ProjectManager projectManager, ResultService resultService,
			TestPlanService testPlanService,
			ParameterService parameterService,
			ResultOperationService resultOperation,
			ResultSummaryReportService resultReportService,
			IssueOperationService issueOperationService,
			SchedulerService schedulerService,
			EmailService emailService,
			UserPreferencesManager userPreferencesManager) {
		_engine           = engine;
		_loginUriProvider = loginUriProvider;
		_urlHelper        = urUrlHelper;
		_jiraUserManager  = jiraUserManager;
		_userManager      = userManager;
		_resultService    = resultService;
		_permissionAccess = permissionAccess;
		_projectManager   = projectManager;
		_testPlanService  = testPlanService;
		_parameterService = parameterService;
		_resultOperation  = resultOperation;
		_resultReportService = resultReportService;
		_loggerHelper     = new LoggerHelper(ResultDataServlet.class);
		_issueOperationService = issueOperationService;
		_schedulerService = schedulerService;
		_emailService     = emailService;
		_userPreferencesManager = userPreferencesManager;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		_loggerHelper.start("doGet");
		_loggerHelper.param(req, resp);

		// The authentication result is computed first but acted on only after the license check,
		// so when checkLicense returns false the method returns without redirecting, whatever the
		// sign-in state.
		CheckResult check = checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
		if (!checkLicense(_engine, resp))
			return;
		// A non-null redirect means the caller is not signed in; GET sends the browser to that
		// URI, while doPost answers with sendNotAuth instead.
		if (check.redirect != null) {
			resp.sendRedirect(check.redirect);
			return;
		}

		// Each branch parses the request before calling its handler and passes the result on even
		// when it is null; the handler rejects null with a bad-request answer. A request with no
		// op parameter at all gets a bad-request answer here.
		boolean handled = true;
		String  op      = req.getParameter("op");
		if (op != null) {
			if (op.equals("result"))
				handleGetResult(check, resp, getOperationGetResultRequestData(req));
			else if (op.equals("results"))
				handleGetResults(check, resp, getOperationGetResultsRequestData(req));
			else if (op.equals("report"))
				handleGetReport(check, resp, getOperationGetReportRequestData(req));
			else if (op.equals("export"))
				handleExportReport(check, resp, getOperationExportReportRequestData(req));
			else if (op.equals("getparameters"))
				handleGetParameters(check, resp, getOperationGetParametersRequestData(req));
		} else
			handled = false;

		if (!handled)
			sendBadRequest(resp);
		_loggerHelper.end("doGet");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		_loggerHelper.start("doPost");
		_loggerHelper.param(req, resp);

		// Same gate as doGet, except that an unauthenticated POST gets sendNotAuth rather than a
		// redirect. The POST parsers read a JSON body instead of query parameters.
		CheckResult check = checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
		if (!checkLicense(_engine, resp))
			return;
		if (check.redirect != null) {
			sendNotAuth(resp);
			return;
		}

		boolean handled = true;
		String  op      = req.getParameter("op");
		if (op != null) {
			if (op.equals("createresult"))
				handleCreateResult(check, resp, getOperationCreateResultRequestData(req));
			else if (op.equals("editresult"))
				handleEditResult(check, resp, getOperationEditResultRequestData(req));
			else if (op.equals("deleteresult"))
				handleDeleteResult(check, resp, getOperationDeleteResultRequestData(req));
			else if (op.equals("createresultname"))
				handleCreateResultName(check, resp, getOperationCreateResultNameRequestData(req));
			else if (op.equals("createresultproject"))
				handleCreateResultProject(check, resp, getOperationCreateResultProjectRequestData(req));
		} else
			handled = false;

		if (!handled)
			sendBadRequest(resp);
		_loggerHelper.end("doPost");
	}

	/**
	 * Answers one result summary as JSON, as built by createJsonFor(ResultSummary). Reading needs
	 * RESULT_READ on the project, and any miss (project not activated, plan or summary missing,
	 * access denied) ends in the catch below as a bad request.
	 */
	private void handleGetResult(CheckResult check, HttpServletResponse resp, RequestGetResultData data) throws IOException {
		_loggerHelper.start("handleGetResult");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			// Single-issue executions have no plan of their own; they hang off the project's dummy
			// test plan, so planId is ignored here and the parser leaves it at 0 when single is
			// set.
			TestPlan  plan;
			if (!data.isSingle)
				plan = _testPlanService.getTestPlan(prj, data.planId);
			else
				plan = _testPlanService.getDummyTestPlan(prj);
			if (plan == null)
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_READ))
				throw new BadData();

			ResultSummary summary = _resultService.getSummary(prj, plan, data.executionId);
			// The stored assignee is a user key; it is swapped in memory for the user name before
			// serialising, so the JSON carries the name. If no user matches the key, the raw key
			// is sent as it is.
			ApplicationUser    assignee = _jiraUserManager.getUserByKey(summary.getAssignee());
			if (null != assignee) {
				summary.setAssignee(assignee.getName());
			}
			JSONObject    jsonTop = createJsonFor(summary);

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetResult");
		}
	}

	/**
	 * Lists every result summary of one plan with a state flag set, a display date and the
	 * assignee's display name. There is no single-issue mode here, so plan is required.
	 */
	private void handleGetResults(CheckResult check, HttpServletResponse resp, RequestGetResultsData data) throws IOException {
		_loggerHelper.start("handleGetResults");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_READ))
				throw new BadData();

			TestPlan  plan = _testPlanService.getTestPlan(prj, data.planId);
			if (plan == null)
				throw new BadData();

			List<ResultSummary> summaries = _resultService.getSummaries(prj, plan);

			JSONObject    jsonTop     = new JSONObject();
			JSONArray     jsonResults = new JSONArray();
			for (ResultSummary s : summaries) {
				// The four flags compare one mapped state, so at most one of them is true; a state
				// matching none of the four leaves all of them false.
				SummaryState state = _resultService.mapToSummaryState(s.getState());
				// The display date falls back from finished to started to created. For example, a
				// result started but not finished shows its start time; when all three are null,
				// date_display is left out of the object.
				Date         date  = s.getFinished();
				if (date == null) date = s.getStarted();
				if (date == null) date = s.getCreated();

				JSONObject json = new JSONObject();
				json.put("id",          s.getID());
				json.put("name",        s.getName());
				json.put("description", s.getDescription());
				json.put("passed",      (state == SummaryState.PASSED));
				json.put("failed",      (state == SummaryState.FAILED));
				json.put("notrun",      (state == SummaryState.NOT_RUN));
				json.put("running",     (state == SummaryState.RUNNING));
				// canRun is true while the result still has a step not yet run, as reported by
				// getNextNotRunStep.
				json.put("canRun",      (_resultService.getNextNotRunStep(prj, plan, s) != null));
				if (date != null)
					json.put("date_display", DateHelper.toIsoDateAndTime(date));
				
				// The assignee is sent as a display name, not a key; an unassigned result, or a
				// key with no matching user, yields an empty string.
				String assigneeName = "";
				String assigneeKey = s.getAssignee();
				if(null != assigneeKey) {
					ApplicationUser user = _jiraUserManager.getUserByKey(assigneeKey);
					if(null != user) {
						assigneeName = user.getDisplayName();
					}
				}
				json.put("assignee", assigneeName);
				jsonResults.put(json);
			}
			jsonTop.put("results",   jsonResults);
			jsonTop.put("planName",  plan.getName());

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetResult");
		}
	}

	/**
	 * Builds the report for one result and streams it as HTML through the report stylesheet when
	 * html=1, otherwise as raw XML. It requires TEST_REPORT_READ, not RESULT_READ. createReport
	 * builds the data model and createXML turns it into a DOM that the transformer writes straight
	 * to the response writer.
	 */
	private void handleGetReport(CheckResult check, HttpServletResponse resp, RequestGetReportData data) throws IOException {
		_loggerHelper.start("handleGetReport");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_REPORT_READ))
				throw new BadData();

			TestPlan       plan    = _testPlanService.getTestPlan(prj, data.planId);
			if (plan == null)
				throw new BadData();

			ResultSummary  summary = _resultService.getSummary(prj, plan, data.resultId);
			if (summary == null)
				throw new BadData();

			ResultDataSummary result   = _resultReportService.createReport(check.appUser, check.user, prj, plan, summary);
			Document   document = _resultReportService.createXML(result);
			// The factory is requested by implementation class name, the JDK's built-in XSLTC, and
			// both access properties are set to an empty string, which under JAXP denies every
			// protocol for external DTDs and for stylesheets pulled in through import or include.
			TransformerFactory  tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			DOMSource          source   = new DOMSource(document);
			StreamSource       xslStream;
			Transformer        t;
			if (data.asHtml) {
				// The stylesheet is read in full while newTransformer builds the transformer, so
				// the stream can be closed by try-with-resources before transform runs.
				try (InputStream input = getClass().getResourceAsStream(XSLT_REPORT_PATH)) {
					xslStream          = new StreamSource(input);
					t                  = tf.newTransformer(xslStream);
				}
				// The content type with its charset is set before getWriter is called, because the
				// servlet API applies the charset to the writer only when it is set first.
				resp.setContentType("text/html; charset=UTF-8");
			} else {
				// A transformer built without a stylesheet is an identity transform, so the DOM is
				// serialised unchanged as XML.
				t                  = tf.newTransformer();
				resp.setContentType("text/xml; charset=UTF-8");
			}
			StreamResult       output   = new StreamResult(resp.getWriter());
			t.transform(source, output);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetReport");
		}
	}

	/**
	 * Same lookup chain and TEST_REPORT_READ check as handleGetReport, but the report is sent as a
	 * file download in the format the parser chose: raw XML, or the Excel or JSON stylesheet
	 * output.
	 */
	private void handleExportReport(CheckResult check, HttpServletResponse resp, RequestExportReportData data) throws IOException {
		_loggerHelper.start("handleExportReport");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.TEST_REPORT_READ))
				throw new BadData();

			TestPlan       plan    = _testPlanService.getTestPlan(prj, data.planId);
			if (plan == null)
				throw new BadData();

			ResultSummary  summary = _resultService.getSummary(prj, plan, data.resultId);
			if (summary == null)
				throw new BadData();

			ResultDataSummary result   = _resultReportService.createReport(check.appUser, check.user, prj, plan, summary);
			Document   document = _resultReportService.createXML(result);
			// Unlike the report path, this uses the default factory and turns on
			// FEATURE_SECURE_PROCESSING, which makes JAXP apply its processing limits and restrict
			// external access during transformation.
			TransformerFactory  tf = TransformerFactory.newInstance();
			tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DOMSource          source   = new DOMSource(document);
			StreamSource       xslStream;
			Transformer        t;
			if (data.exportOption == ResultSummaryReportService.ExportOption.XML) {
				t                  = tf.newTransformer();
				resp.setContentType("text/xml; charset=UTF-8");
				// The attachment disposition makes the browser save the body under the given
				// filename instead of showing it inline.
				resp.setHeader("Content-Disposition", "attachment;filename=report.xml");

			} else if (data.exportOption == ResultSummaryReportService.ExportOption.EXCEL) {
				try (InputStream input = getClass().getResourceAsStream(XSLT_REPORT_EXPORT_EXCEL_PATH)) {
					xslStream          = new StreamSource(input);
					t                  = tf.newTransformer(xslStream);
				}
				resp.setContentType("application/vnd.ms-excel");
				resp.setHeader("Content-Disposition", "attachment;filename=report.xls");
			}
			else if (data.exportOption == ResultSummaryReportService.ExportOption.JSON) {
				try (InputStream input = getClass().getResourceAsStream(XSLT_REPORT_EXPORT_JSON_PATH)) {
					xslStream          = new StreamSource(input);
					t                  = tf.newTransformer(xslStream);
				}
				resp.setContentType("application/json");
				resp.setHeader("Content-Disposition", "attachment;filename=report.json");
			}
			else {
				sendBadRequest(resp);
				return;
			}
			StreamResult       output   = new StreamResult(resp.getWriter());
			t.transform(source, output);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleExportReport");
		}
	}

	/**
	 * Returns the parameters stored for one issue as a JSON array; it requires ISSUE_READ, and the
	 * issue is looked up by key as the calling user, so an issue that user cannot see comes back
	 * null and is rejected.
	 */
	private void handleGetParameters(CheckResult check, HttpServletResponse resp, RequestGetParametersData data) throws IOException {
		_loggerHelper.start("handleGetParameters");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.ISSUE_READ))
				throw new BadData();

			Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
			if (issue == null)
				throw new BadData();

			// Parameters are looked up by the issue's numeric id, not by the key the client sent.
			List<Parameter> parameters = _parameterService.getParameters(issue.getId());
			
			writeJsonBody(resp, createJsonForParameters(parameters));
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleGetParameters");
		}
	}

	/**
	 * Creates a new execution for a plan, or for a single issue under the dummy plan, requiring
	 * RESULT_WRITE. It may notify the assignee and answers with the new result's id, name and the
	 * plan's allowSkip flag.
	 */
	private void handleCreateResult(CheckResult check, HttpServletResponse resp, RequestCreateResultData data) throws IOException {
		_loggerHelper.start("handleCreateResult");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_WRITE))
				throw new BadData();

			JSONObject  result = new JSONObject();
			JSONObject  error = new JSONObject();
			// A validation failure is not a bad request: the response is a normal JSON body
			// holding an "error" object with the field codes from validNewExecutionData, and
			// nothing is created.
			if (!validNewExecutionData(data, error))
				result.put("error", error);
			else {
				TestPlan    plan;
				if (!data.isSingle)
					plan = _testPlanService.getTestPlan(prj, data.planId);
				else
					plan = _testPlanService.getDummyTestPlan(prj);
				// A plan marked deleted cannot receive new executions, even though it can still be
				// found by id.
				if ((plan == null) || plan.getDeleted())
					throw new BadData();
				
				// A testProjectId of 0, which is also the parser's default when the field is
				// absent, means no test project is attached; a positive id must resolve to a
				// project or the request fails.
				Project testPrj = null;
				if (data.testProjectId > 0) {
					testPrj = _projectManager.getProjectObj(data.testProjectId);
					if (testPrj == null)
						throw new BadData();
				}

				ResultSummary summary;
				String dataName;
				// dataName is the label passed to the notification job: the plan name for plan
				// executions, the issue key for single-issue ones.
				if (!data.isSingle) {
					summary = _resultOperation.createExecution(check.appUser, prj, plan, data.name,
							data.description, data.assignee, testPrj, data.testComponents, data.testFixVersions, new SimpleProgress());
					dataName = plan.getName();
				} else {
					Issue       issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
					if (issue == null)
						throw new BadData();

					summary  = _resultOperation.createExecutionSingle(check.appUser, prj, issue, plan,
							data.name, data.description, data.assignee,
							testPrj, data.testComponents, data.testFixVersions, data.parameters, new SimpleProgress());
					dataName = issue.getKey();
				}


				ApplicationUser assignee = _jiraUserManager.getUserByKey(data.assignee);
				// The assignee is notified when active and either a different user than the
				// caller, or the caller themself with the "user.notify.own.changes" preference
				// set. Example: caller alice assigns bob, so a job starts; alice assigns herself
				// with the preference false, so no job starts.
				Boolean sendNotif = _userPreferencesManager.getExtendedPreferences(assignee).getBoolean("user.notify.own.changes");
				if ((assignee != null) && assignee.isActive() && (assignee.getUsername().equals(check.appUser.getUsername()) && sendNotif
						|| (!assignee.getUsername().equals(check.appUser.getUsername()))))
					startJob(_schedulerService, _emailService, assignee, summary, dataName, data.isSingle);

				// The holder for the JSON response replaces the empty result object, so only one
				// of the two shapes, success or error, is ever written.
				JSONObject    jsonTop = new JSONObject();
				jsonTop.put("planId",    plan.getID());
				jsonTop.put("result",    summary.getID());
				jsonTop.put("resultName", summary.getName());
				jsonTop.put("allowSkip", plan.getAllowSkip());
				result                = jsonTop;
			}

			writeJsonBody(resp, result);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleCreateResult");
		}
	}

	/**
	 * Translates the service's validation codes into the error JSON and reports success only when
	 * the list contains SUCCESS. Name length takes precedence over the empty-name code, and
	 * description length is checked on its own. Example: [NAME_LENGTH, DESCRIPTION_LENGTH] fills
	 * nameLength and descriptionLength with the configured maxima and returns false.
	 */
	private boolean validNewExecutionData(RequestCreateResultData data, JSONObject error) throws JSONException {
		List<ExecutionDataValidationResult> validationResult = _resultOperation.validateNewExecutionData(data.name, data.description);
		if (validationResult.contains(ExecutionDataValidationResult.NAME_LENGTH))
			error.put("nameLength", ServiceConstants.NAME_LENGTH_MAX);
		else if (validationResult.contains(ExecutionDataValidationResult.NAME_EMPTY))
			error.put("nameEmpty", true);
		if (validationResult.contains(ExecutionDataValidationResult.DESCRIPTION_LENGTH))
			error.put("descriptionLength", ServiceConstants.DESCRIPTION_LENGTH_MAX);

		return validationResult.contains(ExecutionDataValidationResult.SUCCESS);
	}

	/**
	 * Updates name, description, assignee and test project data of an existing result, requiring
	 * RESULT_WRITE. Unlike creation, it does not run validNewExecutionData and does not refuse a
	 * plan marked deleted, but it does refuse a summary marked deleted.
	 */
	private void handleEditResult(CheckResult check, HttpServletResponse resp, RequestEditResultData data) throws IOException {
		_loggerHelper.start("handleEditResult");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_WRITE))
				throw new BadData();

			TestPlan          plan;
			if (!data.isSingle)
				plan = _testPlanService.getTestPlan(prj, data.planId);
			else
				plan = _testPlanService.getDummyTestPlan(prj);
			if (plan == null)
				throw new BadData();

			Project testPrj = null;
			if (data.testProjectId > 0) {
				testPrj = _projectManager.getProjectObj(data.testProjectId);
				if (testPrj == null)
					throw new BadData();
			}

			ResultSummary     summary = _resultService.getSummary(prj, plan, data.executionId);
			if ((summary == null) || summary.getDeleted())
				throw new BadData();

			_resultService.editSummary(summary, data.name, data.description, data.assignee, testPrj, data.testComponents, data.testFixVersions);
			// On edit, any active assignee is notified, the caller included, with no preference
			// check; the label is the issue key in single mode and the plan name otherwise.
			ApplicationUser  assignee = _jiraUserManager.getUserByKey(data.assignee);
			if ((assignee != null) && assignee.isActive()) {
				if (data.isSingle)
					startJob(_schedulerService, _emailService, assignee, summary, data.getIssueKey(), data.isSingle);
				else
					startJob(_schedulerService, _emailService, assignee, summary, plan.getName(), data.isSingle);
			}
			JSONObject    jsonTop = new JSONObject();
			jsonTop.put("success",    true);
			jsonTop.put("result",     summary.getID());
			jsonTop.put("resultName", summary.getName());

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleEditResult");
		}
	}

	/**
	 * Deletes one result with RESULT_WRITE, then removes its attachment directory and answers with
	 * the deleted result's name.
	 */
	private void handleDeleteResult(CheckResult check, HttpServletResponse resp, RequestDeleteResultData data) throws IOException {
		_loggerHelper.start("handleDeleteResult");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			TestPlan  plan;
			if (!data.isSingle)
				plan = _testPlanService.getTestPlan(prj, data.planId);
			else
				plan = _testPlanService.getDummyTestPlan(prj);
			if (plan == null)
				throw new BadData();
			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_WRITE))
				throw new BadData();

			ResultSummary summary = _resultService.getSummary(prj, plan, data.executionId);
			if (summary == null)
				throw new BadData();

			_resultService.deleteSummary(summary);
			// Only for a plan already marked deleted is its hasExecution flag recomputed and saved
			// after the removal, so the plan's stored flag reflects whether any executions remain.
			if (plan.getDeleted()) {
				plan.setHasExecution(_resultService.hasExecution(plan));
				plan.save();
			}
			// Attachments live in a directory keyed by project key and result id, so the id is
			// taken from the summary object held since before deleteSummary ran.
			deleteDirectory(prj.getKey(), String.valueOf(summary.getID()), AttachmentType.TEST_RESULT);

			JSONObject    jsonTop = new JSONObject();
			jsonTop.put("success", true);
			jsonTop.put("name",    summary.getName());

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleDeleteResult");
		}
	}

	/**
	 * Suggests the next execution name for a plan, or for the dummy plan in single mode, and
	 * returns the caller's user key, the same key format the assignee field takes in create and
	 * edit.
	 */
	private void handleCreateResultName(CheckResult check, HttpServletResponse resp, RequestCreateResultNameData data) throws IOException {
		_loggerHelper.start("handleCreateResultName");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_WRITE))
				throw new BadData();

			TestPlan    plan = null;
			if (!data.isSingle)
				plan = _testPlanService.getTestPlan(prj, data.planId);
			else
				plan = _testPlanService.getDummyTestPlan(prj);
			if ((plan == null) || plan.getDeleted())
				throw new BadData();

			JSONObject    jsonTop = new JSONObject();
			String name = _resultOperation.getNextExecutionName(prj, plan);
			jsonTop.put("name",    name);
			jsonTop.put("user",    check.appUser.getKey());

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleCreateResultName");
		}
	}
	
	/**
	 * Supplies the components and versions of the project named in the body for the test-project
	 * pickers. This handler checks only that the project exists and that the caller has
	 * RESULT_WRITE on it, without the activation check the other handlers apply.
	 */
	private void handleCreateResultProject(CheckResult check, HttpServletResponse resp, RequestCreateResultProjectData data) throws IOException {
		_loggerHelper.start("handleCreateResultProject");
		_loggerHelper.param(check, resp);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (prj == null)
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prj, AccessByPrj.RESULT_WRITE))
				throw new BadData();

			JSONObject    jsonTop = new JSONObject();
			jsonTop.put("components",    createJsonForComponents(prj.getProjectComponents()));
			jsonTop.put("versions",      createJsonForVersions(prj.getVersions()));

			writeJsonBody(resp, jsonTop);
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			sendBadRequest(resp);
		} finally {
			_loggerHelper.end("handleCreateResultProject");
		}
	}
	
	/**
	 * No-op progress sink: every callback ignores its call, so execution preparation reports
	 * progress to nothing.
	 */
	private class SimpleProgress implements ResultSummaryPreparationService.Progress {
		@Override public void incrementProgress() {}
		@Override public void setCompleted()      {}
		@Override public void setFailed()         {}
	}

	/**
	 * The Request*Data classes are plain per-request holders filled by the parsers below. Fields a
	 * parser skips keep Java defaults (0, false, null); for instance planId stays 0 when single is
	 * set.
	 */
	private class RequestGetResultData {
		public long     projectId;
		public long     planId;
		public boolean  isSingle;
		public long     executionId;
	}
	
	private class RequestGetResultsData {
		public long     projectId;
		public long     planId;
	}
	
	private class RequestGetReportData {
		public long     projectId;
		public long     planId;
		public long     resultId;
		public boolean  asHtml;
	}
	
	private class RequestCreateResultNameData {
		public long     projectId;
		public long     planId;
		public boolean  isSingle;
	}
	
	private class RequestCreateResultProjectData {
		public long     projectId;
	}
	
	/**
	 * testComponents and testFixVersions are never null after parsing but may be empty; parameters
	 * stays null unless the body has a "parameters" array.
	 */
	private class RequestCreateResultData {
		public long     projectId;
		public long     planId;
		public String   issueKey;
		public String   name;
		public String   description;
		public String   assignee;
		public long     testProjectId;
		public List<Long>   testComponents;
		public List<Long>   testFixVersions;
		public boolean  isSingle;
		public List<ParameterInlineData> parameters;
	}
	
	private class RequestEditResultData {
		public long     projectId;
		public long     planId;
		public long     executionId;
		public String   name;
		public String   description;
		public String   assignee;
		public long     testProjectId;
		public List<Long>   testComponents;
		public List<Long>   testFixVersions;
		public boolean  isSingle;
		/**
		 * issueKey is set only in single mode; otherwise it stays null, and handleEditResult reads
		 * it only when isSingle is true.
		 */
		private String issueKey;
		
		public String getIssueKey() {
			return issueKey;
		}
		
		public void setIssueKey(String issueKey) {
			this.issueKey = issueKey;
		}
	}
	
	private class RequestDeleteResultData {
		public long     projectId;
		public long     planId;
		public boolean  isSingle;
		public long     executionId;
	}

	private class RequestExportReportData {
		public  long     projectId;
		public  long     planId;
		public  long     resultId;
		/**
		 * In any holder the parser returns, exportOption is one of XML, EXCEL or JSON, because an
		 * unmatched export value makes the parser return null.
		 */
		public  ResultSummaryReportService.ExportOption exportOption;
	}
	
	private class RequestGetParametersData {
		public  long     projectId;
		public  String   issueKey;
	}
	
	/**
	 * single is a presence flag: any value, even an empty one, turns it on. A missing prj or
	 * execution, or a missing plan outside single mode, makes parseLong throw, so the method logs
	 * and returns null.
	 */
	private RequestGetResultData getOperationGetResultRequestData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetResultData");
		_loggerHelper.param(req);

		try {
			RequestGetResultData result    = new RequestGetResultData();
			result.projectId               = Long.parseLong(req.getParameter("prj"));
			result.isSingle                = req.getParameter("single") != null;
			if (!result.isSingle)
				result.planId              = Long.parseLong(req.getParameter("plan"));
			result.executionId             = Long.parseLong(req.getParameter("execution"));
			return result;
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetResultData");
		}
	}
	
	private RequestGetResultsData getOperationGetResultsRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationGetResultsRequestData");
		_loggerHelper.param(req);

		try {
			RequestGetResultsData result = new RequestGetResultsData();
			// Ids are parsed as int and widened to long, so a value above Integer.MAX_VALUE throws
			// here and the request is answered as a bad request.
			result.projectId             = Integer.parseInt(req.getParameter("prj"));
			result.planId                = Integer.parseInt(req.getParameter("plan"));
			return result;
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getOperationGetResultsRequestData");
		}
	}
	
	private RequestGetReportData getOperationGetReportRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationGetReportRequestData");
		_loggerHelper.param(req);

		try {
			try {
				RequestGetReportData result = new RequestGetReportData();
				result.projectId            = Integer.parseInt(req.getParameter("prj"));
				result.planId               = Integer.parseInt(req.getParameter("plan"));
				result.resultId             = Integer.parseInt(req.getParameter("result"));
				// html is an exact "1" test: html=1 gives HTML, while html=true, html=0 or no html
				// parameter all give raw XML.
				result.asHtml               = false;
				if (req.getParameter("html") != null)
					result.asHtml           = req.getParameter("html").equals("1");

				return result;
			} catch(Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationGetReportRequestData");
		}
	}

	private RequestExportReportData getOperationExportReportRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationExportReportRequestData");
		_loggerHelper.param(req);

		try {
			try {
				RequestExportReportData result = new RequestExportReportData();
				result.projectId               = Integer.parseInt(req.getParameter("prj"));
				result.planId                  = Integer.parseInt(req.getParameter("plan"));
				result.resultId                = Integer.parseInt(req.getParameter("result"));
				// The export parameter is compared with each option's getValue string in turn; a
				// missing parameter throws on equals and a value matching none of the three falls
				// through, and both cases give null.
				if (req.getParameter("export").equals(ResultSummaryReportService.ExportOption.XML.getValue())) {
					result.exportOption            = ResultSummaryReportService.ExportOption.XML;
					return result;	
				}
				
				if (req.getParameter("export").equals(ResultSummaryReportService.ExportOption.EXCEL.getValue())) {
					result.exportOption            = ResultSummaryReportService.ExportOption.EXCEL;
					return result;	
				}
				
				if (req.getParameter("export").equals(ResultSummaryReportService.ExportOption.JSON.getValue())) {
					result.exportOption            = ResultSummaryReportService.ExportOption.JSON;
					return result;	
				}
				
				return null;

			} catch(Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationExportReportRequestData");
		}
	}
	
	/**
	 * Reads the create body. prj, name and desc are required, along with plan outside single mode
	 * or issueKey in single mode, because getLong and getString throw when a key is absent.
	 * assignee, testProjectId, the id arrays and parameters are optional. Example:
	 * {"prj":10,"plan":3,"name":" Run ","desc":""} yields name "Run", testProjectId 0 and empty id
	 * lists.
	 */
	private RequestCreateResultData getOperationCreateResultRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationCreateResultRequestData");
		_loggerHelper.param(req);

		try {
			try {
				RequestCreateResultData result  = new RequestCreateResultData();
				JSONObject                  obj     = readJsonBody(req);
				result.projectId                    = obj.getLong("prj");
				// As with the query-string parsers, single counts as set when the key is present,
				// whatever its value.
				result.isSingle                     = obj.has("single");
				result.parameters                   = null;
				if (!result.isSingle)
					result.planId                   = obj.getLong("plan");
				else
					result.issueKey                 = obj.getString("issueKey");
				result.name                         = obj.getString("name").trim();
				result.description                  = obj.getString("desc");
				result.assignee                     = obj.optString("assignee", null);
				result.testProjectId                = obj.optLong("testProjectId");
				result.testComponents               = new ArrayList<Long>();
				result.testFixVersions              = new ArrayList<Long>();
				// Component and fix-version ids are read only when a positive testProjectId is
				// present; otherwise any ids sent are ignored and both lists stay empty.
				if (obj.has("testProjectId") && (result.testProjectId > 0)) {
					if (obj.has("testComponents")) {
						JSONArray  jsonArray    = obj.getJSONArray("testComponents");
						for (int i = 0; i < jsonArray.length(); i++) {
							result.testComponents.add(jsonArray.getLong(i));
						}
					}
					if (obj.has("testFixVersions")) {
						JSONArray  jsonArray    = obj.getJSONArray("testFixVersions");
						for (int i = 0; i < jsonArray.length(); i++) {
							result.testFixVersions.add(jsonArray.getLong(i));
						}
					}
				}
				// Each parameter entry must carry string "key" and "value" fields, or getString
				// throws and the whole body is rejected.
				if (obj.has("parameters")) {
					result.parameters = new ArrayList<ParameterInlineData>();
					JSONArray  jsonArray = obj.getJSONArray("parameters");
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						result.parameters.add(new ParameterInlineData(jsonObject.getString("key"), jsonObject.getString("value")));
					}
				}

				// A name that is blank after trimming makes the parser return null, which the
				// handler answers as a bad request before validation runs.
				if (result.name.length() != 0)
					return result;
				else
					return null;
			} catch(Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationCreateResultRequestData");
		}
	}
	
	/**
	 * Mirrors the create parser but also requires the execution id, keeps issueKey through its
	 * setter and reads no parameters.
	 */
	private RequestEditResultData getOperationEditResultRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationEditResultRequestData");
		_loggerHelper.param(req);

		try {
			try {
				RequestEditResultData result = new RequestEditResultData();
				JSONObject            obj    = readJsonBody(req);
				result.projectId             = obj.getLong("prj");
				result.isSingle              = obj.has("single");
				if (!result.isSingle)
					result.planId            = obj.getLong("plan");
				else
					result.setIssueKey(obj.getString("issueKey"));
				result.executionId           = obj.getLong("execution");
				result.name                  = obj.getString("name").trim();
				result.description           = obj.getString("desc");
				result.assignee              = obj.optString("assignee", null);
				result.testProjectId         = obj.optLong("testProjectId");
				result.testComponents        = new ArrayList<Long>();
				result.testFixVersions       = new ArrayList<Long>();
				if (obj.has("testProjectId") && (result.testProjectId > 0)) {
					if (obj.has("testComponents")) {
						JSONArray  jsonArray    = obj.getJSONArray("testComponents");
						for (int i = 0; i < jsonArray.length(); i++) {
							result.testComponents.add(jsonArray.getLong(i));
						}
					}
					if (obj.has("testFixVersions")) {
						JSONArray  jsonArray    = obj.getJSONArray("testFixVersions");
						for (int i = 0; i < jsonArray.length(); i++) {
							result.testFixVersions.add(jsonArray.getLong(i));
						}
					}
				}
				
				if (result.name.length() != 0)
					return result;
				else
					return null;
			} catch(Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationEditResultRequestData");
		}
	}
	
	/**
	 * Reads prj, execution and, outside single mode, plan from the JSON body; any missing required
	 * key throws and yields null.
	 */
	private RequestDeleteResultData getOperationDeleteResultRequestData(HttpServletRequest req) {
		_loggerHelper.start("getRequestGetResultData");
		_loggerHelper.param(req);

		try {
			RequestDeleteResultData result = new RequestDeleteResultData();
			JSONObject              obj    = readJsonBody(req);
			result.projectId               = obj.getLong("prj");
			result.isSingle                = obj.has("single");
			if (!result.isSingle)
				result.planId              = obj.getLong("plan");
			result.executionId             = obj.getLong("execution");
			return result;
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getRequestGetResultData");
		}
	}
	
	/**
	 * Needs only prj and, outside single mode, plan; the name itself is computed by the handler.
	 */
	private RequestCreateResultNameData getOperationCreateResultNameRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationCreateResultNameRequestData");
		_loggerHelper.param(req);

		try {
			try {
				RequestCreateResultNameData result = new RequestCreateResultNameData();
				JSONObject                  obj    = readJsonBody(req);
				result.projectId                   = obj.getLong("prj");
				result.isSingle                    = obj.has("single");
				if (!result.isSingle)
					result.planId                  = obj.getLong("plan");
				
				return result;
			} catch(Exception ex) {
				_loggerHelper.error(ex);
				return null;
			}
		} finally {
			_loggerHelper.end("getOperationCreateResultNameRequestData");
		}
	}
	
	private RequestCreateResultProjectData getOperationCreateResultProjectRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationCreateResultProjectRequestData");
		_loggerHelper.param(req);

		try {
			RequestCreateResultProjectData result = new RequestCreateResultProjectData();
			JSONObject                     obj    = readJsonBody(req);
			result.projectId                      = obj.getLong("prj");
			
			return result;
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getOperationCreateResultProjectRequestData");
		}
	}
	/**
	 * issueKey is copied unchecked and may be null; only prj is parsed, as an int widened to long.
	 */
	private RequestGetParametersData getOperationGetParametersRequestData(HttpServletRequest req) {
		_loggerHelper.start("getOperationGetParametersRequestData");
		_loggerHelper.param(req);

		try {
			RequestGetParametersData result = new RequestGetParametersData();
			result.projectId                = Integer.parseInt(req.getParameter("prj"));
			result.issueKey                 = req.getParameter("issueKey");
			return result;
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			return null;
		} finally {
			_loggerHelper.end("getOperationGetParametersRequestData");
		}
	}

	/**
	 * Builds the edit-form view of a summary. Components and fix versions are stored as
	 * comma-separated id strings and split into string arrays: for example "10,11" becomes
	 * ["10","11"], and null becomes an empty list. projectKey is added only when the test project
	 * id resolves to a project.
	 */
	private JSONObject createJsonFor(ResultSummary summary) throws JSONException {
		JSONObject          json = new JSONObject();
		json.put("id",           summary.getID());
		json.put("name",         summary.getName());
		json.put("description",  summary.getDescription());
		json.put("assignee",     summary.getAssignee());
		json.put("project", summary.getTestProjectId());
		Project project = this._projectManager.getProjectObj(summary.getTestProjectId());
		if (project != null)
			json.put("projectKey", project.getKey());
		if (summary.getTestComponents() != null)
			json.put("components", summary.getTestComponents().split(","));
		else
			json.put("components", new ArrayList<String>());
		if (summary.getTestFixVersions() != null)
			json.put("fixVersions", summary.getTestFixVersions().split(","));
		else
			json.put("fixVersions", new ArrayList<String>());
		return json;
	}
	
	/**
	 * Keeps the input collection's iteration order; an empty collection gives an empty array.
	 */
	private JSONArray createJsonForComponents(Collection<ProjectComponent> components) throws JSONException {
		JSONArray          json = new JSONArray();
		for (ProjectComponent component : components) {
			json.put(createJsonFor(component));
		}
		return json;
	}
	
	private JSONObject createJsonFor(ProjectComponent component) throws JSONException {
		JSONObject          json  = new JSONObject();
		json.put("name",        component.getName());
		json.put("id",          component.getId());
		// A null description is sent as an empty string so the client always receives a string
		// field; the versions below follow the same rule.
		json.put("description", component.getDescription() == null ? "" : component.getDescription());
		return json;
	}
	
	private JSONArray createJsonForVersions(Collection<Version> versions) throws JSONException {
		JSONArray          json = new JSONArray();
		for (Version version : versions) {
			json.put(createJsonFor(version));
		}
		return json;
	}
	
	private JSONObject createJsonFor(Version version) throws JSONException {
		JSONObject          json  = new JSONObject();
		json.put("name",        version.getName());
		json.put("id",          version.getId());
		json.put("description", version.getDescription() == null ? "" : version.getDescription());
		json.put("startDate",   version.getStartDate());
		json.put("releaseDate",   version.getReleaseDate());
		return json;
	}
	
	private JSONArray createJsonForParameters(List<Parameter> parameters) throws JSONException {
		JSONArray          json = new JSONArray();
		for (Parameter parameter : parameters) {
			json.put(createJsonFor(parameter));
		}
		return json;
	}
	
	/**
	 * Besides the stored key, each entry carries an identifier derived from that key by
	 * ParameterIdentifierUtil.create.
	 */
	private JSONObject createJsonFor(Parameter parameter) throws JSONException {
		JSONObject          json  = new JSONObject();
		json.put("id",         parameter.getID());
		json.put("key",        parameter.getKey());
		json.put("identifier", ParameterIdentifierUtil.create(parameter.getKey()));
		json.put("value",      parameter.getValue());
		return json;
	}
	
	/**
	 * Carries no message; it is thrown only to jump from a failed lookup or check in a handler to
	 * its catch block, which logs it and sends a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 6L;
	}
	
	private static final String ISSUE_KEY = "issueKey";
}
