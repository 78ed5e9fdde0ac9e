/*
 * Serves JSON endpoints for reading and changing the test steps attached to issues: GET fetches
 * one step, a page of steps, or issue candidates for a copy picker, while POST adds, edits,
 * deletes, moves, duplicates and copies steps. Both entry points run the access check, stop on a
 * failed license or authentication, then dispatch on the op parameter to a handler whose input
 * comes from a matching parser that returns a small request object or null. Handlers run similar
 * chains of gates (input present, project activated, access level, issue visible and inside the
 * project, step belonging to the issue), though the set and order differ per operation. A failed
 * gate or any thrown exception ends in a bad-request response, while name problems a user can
 * correct come back as an ordinary JSON body with an error key. Step data leaves through
 * createJSONFor, which adds wiki-rendered HTML and a truncation hint.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.pickers.PickerIssueHandlerCopySteps;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants.Result;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are set once in the constructor and never reassigned; request data travels only
 * through method parameters and the small request classes declared at the end.
 */
public class TestStepServlet extends HttpServlet
{
    private static final long serialVersionUID = 18L;

    /**
     * Used here only as the argument to LicenseUtil.checkLicense.
     */
    private TemplateRenderer _engine;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    private final UserManager _jiraUserManager;
    /**
     * The SAL user manager, a different type from the Jira UserManager above; both are handed to
     * the authentication check.
     */
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final PermissionAccessService _permissionAccess;
    private final ProjectManager _projectManager;
    private final TestStepService _testStepService;
    private final IssueOperationService _issueOperationService;
    private final WikiRendererHelper _wikiRendererHelper;
    private final AttachmentService _attachmentService;
    
    private final LoggerHelper loggerHelper;
    
    /**
     * Appended again and again to a step name while checkName returns true for the target issue,
     * so "Login" becomes "Login (copy)", or "Login (copy) (copy)" when that name is also taken.
     */
    private final String COPY_SUFFIX = " (copy)";

    /**
     * All collaborators arrive by constructor injection; only the logger is created here, tagged
     * with this class.
     */
    public TestStepServlet(TemplateRenderer engine,
	    LoginUriProvider loginUriProvider, UrlHelper urlHelper,
	    UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager,
	    PermissionAccessService permissionAccess, ProjectManager projectManager,
	    TestStepService testStepService, IssueOperationService issueOperationService,
	    WikiRendererHelper wikiRendererHelper, AttachmentService attachmentService)
    {
	this._engine = engine;
	this._loginUriProvider = loginUriProvider;
	this._urlHelper = urlHelper;
	this._jiraUserManager = jiraUserManager;
	this._userManager = userManager;
	this._permissionAccess = permissionAccess;
	this._projectManager = projectManager;
	this._testStepService = testStepService;
	this.loggerHelper = new LoggerHelper(TestStepServlet.class);
	this._issueOperationService = issueOperationService;
	this._wikiRendererHelper = wikiRendererHelper;
	this._attachmentService = attachmentService;
    }

    /**
     * Read-only operations chosen by the op parameter; a null or unknown op writes no body and
     * only the log calls run.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException
    {
	loggerHelper.start("doGet");
	loggerHelper.param(req, resp);

	// Runs before the license check, but its result is only acted on after the license has passed.
	CheckResult check = ServletHelper.checkAuthenticatedAccess(req,
		_loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

	if (!LicenseUtil.checkLicense(_engine, resp))
	{
	    return;
	}

	// For GET the unauthenticated caller is sent to the redirect target computed by the access
	// check, whereas doPost answers such a caller with a not-authorized response.
	if (check.redirect != null)
	{
	    resp.sendRedirect(check.redirect);
	    return;
	}

	String op = req.getParameter("op");
	if (op != null)
	{
	    if (op.equals("getStep"))
	    {
		handleGetStep(check, resp, getRequestGetStepData(req));
	    } else if (op.equals("getSteps"))
	    {
		handleGetSteps(check, resp, getRequestGetStepsData(req));
	    } else if (op.equals("getIssues"))
	    {
		// These parameters are passed through unparsed; excludedKey goes to the picker's
		// constructor and the rest to handleIssues.
		String term = req.getParameter("term");
		String page = req.getParameter("page");
		String key = req.getParameter("key");
		String excludedKey = req.getParameter("excludedKey");
		new PickerIssueHandlerCopySteps(_urlHelper,
			_permissionAccess, _projectManager, excludedKey)
			.handleIssues(check, resp, term, page, key);
	    }
	}

	loggerHelper.end("doGet");
    }

    /**
     * Mutating operations; each op's JSON body is parsed by its own getRequest...Data method
     * first, and a parse failure reaches the handler as null, which it rejects as bad data.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException
    {
	loggerHelper.start("doPost");
	loggerHelper.param(req, resp);

	CheckResult check = ServletHelper.checkAuthenticatedAccess(req,
		_loginUriProvider, _urlHelper, _jiraUserManager, _userManager);

	if (!LicenseUtil.checkLicense(_engine, resp))
	{
	    return;
	}

	if (check.redirect != null)
	{
	    ServletHelper.sendNotAuth(resp);
	    return;
	}

	String op = req.getParameter("op");
	if (op != null)
	{
	    // Add and edit both use RequestContentStepData, but each parser fills a different subset
	    // of its fields.
	    if (op.equals("addStep"))
	    {
		handleAddStep(check, resp, getRequestAddStepData(req));
	    } else if (op.equals("deleteStep"))
	    {
		handleDeleteStep(check, resp, getRequestDelStepData(req));
	    } else if (op.equals("editStep"))
	    {
		handleEditStep(check, resp, getRequestEditStepData(req));
	    } else if (op.equals("moveStep"))
	    {
		handleMoveStep(check, resp, getRequestStepMoveData(req));
	    } else if (op.equals("duplicateStep"))
	    {
		handleDuplicateStep(check, resp,
			getRequestStepDuplicateData(req));
	    } else if (op.equals("copySteps"))
	    {
		handleCopySteps(check, resp, getRequestStepCopyData(req));
	    } else if (op.equals("copyFromSteps"))
	    {
		handleCopyFromSteps(check, resp,
			getRequestStepCopyFromData(req));
	    }
	}

	loggerHelper.end("doPost");
    }
    
    /**
     * Returns one step as JSON; the issue is found from the step's own stored issue ID, and
     * isInProject then requires that issue to lie in the requested project, so the project access
     * check above applies to the project the step actually belongs to.
     */
    private void handleGetStep(CheckResult check,
	    HttpServletResponse resp, RequestStepData data)
	    throws IOException
    {
	loggerHelper.start("handleGetSteps");
	loggerHelper.param(check, resp, data);
	
	try
        {
            if (data == null)
            {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);

            if (!WarningUtil.isProjectActivated(_permissionAccess,
        	    prj))
            {
                throw new BadData();
            }

            if (!_permissionAccess.hasAccess(check.appUser, prj,
        	    PermissionAccessService.AccessByPrj.TESTSTEP_READ))
            {
                throw new BadData();
            }

            // getTestStep can return null (other handlers test for it); here the dereference on
            // the next line would throw and the catch answers with a bad request.
            TestStep step = _testStepService.getTestStep(data.stepId);
            
            Issue issue = _issueOperationService.getIssueObject(Long.valueOf(step.getIssueId()), check.appUser);
            
            if (issue == null || !isInProject(issue, prj))
	    {
        	throw new BadData();
	    }

            JSONObject jsonTop = createJSONFor(step, issue);

            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (Exception ex)
        {
            loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally
        {
            loggerHelper.end("handleGetSteps");
        }
    }

    /**
     * Returns one page of steps together with the total step count of the issue, taken from a
     * separate service call and independent of the page.
     */
    private void handleGetSteps(CheckResult check, HttpServletResponse resp,
	    RequestStepsData data) throws IOException
    {
	loggerHelper.start("handleGetSteps");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_READ))
	    {
		throw new BadData();
	    }

	    // The issue is named by key in the request and must be both visible to the user and inside
	    // the requested project.
	    Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
	    
	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }
	    
	    // page may be null when the request had no page parameter; it is passed to the service
	    // unchanged.
	    List<TestStep> steps = null;

	    steps = _testStepService.getTestSteps(issue, data.page);

	    int stepAmount = _testStepService.getTestStepAmount(issue);
	    JSONObject jsonTop = new JSONObject();
	    jsonTop.put("testSteps", createJSONFor(steps, issue));
	    jsonTop.put("testStepAmount", stepAmount);

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleGetSteps");
	}
    }

    /**
     * Deletes a step only after the parent issue named in the request is confirmed to be in the
     * project and the step is confirmed to belong to that issue, so a step ID from another issue
     * is refused.
     */
    private void handleDeleteStep(CheckResult check, HttpServletResponse resp,
	    RequestDeleteStepData data) throws IOException
    {
	loggerHelper.start("handleDeleteStep");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }

	    Issue issue = _issueOperationService.getIssueObject(data.parentKey, check.appUser);
	    
	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }
	    
	    // Fetched before deletion so that its ID and name are still available for the response
	    // after the step is gone.
	    TestStep step = _testStepService.getTestStep(data.testStepId);

	    if (!isStepOfIssue(step, issue))
	    {
		throw new BadData();
	    }

	    _testStepService.deleteTestStep(prj, issue, data.testStepId);
	    
	    JSONObject jsonTop = new JSONObject();
    	    jsonTop.put("deleted", true);
    	    jsonTop.put("testStepId", step.getID());
    	    jsonTop.put("testStepName", step.getName());

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleDeleteStep");
	}
    }

    /**
     * Unlike delete, the issue is resolved before the write-access check; the result is the same
     * since either failure throws BadData.
     */
    private void handleMoveStep(CheckResult check, HttpServletResponse resp,
	    RequestStepMoveData data) throws IOException
    {
	loggerHelper.start("handleMoveStep");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }
	    
	    Issue issue = _issueOperationService.getIssueObject(data.parentIssueKey, check.appUser);
	    
	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }
	    
	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }
	    
	    TestStep step = _testStepService.getTestStep(data.testStepId);
	    
	    if (!isStepOfIssue(step, issue))
	    {
		throw new BadData();
	    }
	    
	    // The service's boolean is returned to the client as moved, alongside the step's ID and
	    // name.
	    Boolean moved = _testStepService.moveTestStep(issue, data.testStepId, data.newPosition);

	    JSONObject jsonTop = new JSONObject();
	    jsonTop.put("moved", moved);
	    jsonTop.put("testStepId", step.getID());
	    jsonTop.put("testStepName", step.getName());
	    
	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleMoveStep");
	}
    }

    /**
     * Validates the name, creates the step, then moves attachments that were uploaded under a
     * temporary ID onto the new step's ID.
     */
    private void handleAddStep(CheckResult check, HttpServletResponse resp,
	    RequestContentStepData data) throws IOException
    {
	loggerHelper.start("handleAddStep");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }
	    
	    Issue issue = _issueOperationService.getIssueObject(data.parentKey, check.appUser);
	    
	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }
	    
	    // Validation results are returned as a normal JSON body with an error key rather than as a
	    // bad request; stepId is null because no step exists yet to compare against.
	    JSONObject jsonTop = new JSONObject();
	    jsonTop = checkContentDataForErrors(data, issue.getId(), null,
		    jsonTop);
	    
	    if (jsonTop.has("error"))
	    {
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }

	    // Creation has to come first because the attachment calls below need the new step's ID.
	    TestStep step = _testStepService.createTestStep(issue, data.testStepName,
		    data.testStepDescription, data.testStepExpectedResult);

	    // copy attachments
	    if (_attachmentService.updateTemporaryAttachments(prj.getKey(),
		    data.tempTestStepId, step.getID(),
		    AttachmentType.TEST_STEP)
		    && AttachmentUtil
			    .renameTempDirectory(prj.getKey(),
				    data.tempTestStepId, step.getID(),
				    AttachmentType.TEST_STEP))
	    {
		// Reached only when both the attachment records and the temporary directory were moved; &&
		// short-circuits, so the directory rename is not attempted when the record update returned
		// false. The wiki fields are then updated with both the temporary and the real ID.
		_testStepService.updateTempTestStepWikiFields(prj,
			data.tempTestStepId, step.getID());
	    }

	    jsonTop = createJSONFor(step, issue);

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleAddStep");
	}
    }

    /**
     * The issue is derived from the stored step, not from the request, so parentKey stays unused
     * for edits; the project check then ties that issue to the requested project.
     */
    private void handleEditStep(CheckResult check, HttpServletResponse resp,
	    RequestContentStepData data) throws IOException
    {
	loggerHelper.start("handleEditStep");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }
	    
	    TestStep step = _testStepService.getTestStep(data.testStepId);
	    
	    Issue issue = _issueOperationService.getIssueObject(Long.valueOf(step.getIssueId()), check.appUser);

	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }

	    JSONObject jsonTop = new JSONObject();
	    // Unlike add, the existing step's own ID is passed as stepId to the name validation.
	    jsonTop = checkContentDataForErrors(data, issue.getId(),
		    step.getID(), jsonTop);
	    if (jsonTop.has("error"))
	    {
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }

	    _testStepService.modifyTestStep(data.testStepId, data.testStepName,
		    data.testStepDescription, data.testStepExpectedResult);

	    // Re-reads the step so the response reflects the values as stored after modifyTestStep.
	    jsonTop = createJSONFor(_testStepService.getTestStep(data.testStepId), issue);

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleEditStep");
	}
    }

    /**
     * Creates a copy of a step inside the same issue under a non-clashing name and places it right
     * after the original. Of the validation results, only an over-long name stops the copy with a
     * JSON error; the others do not stop it.
     */
    private void handleDuplicateStep(CheckResult check,
	    HttpServletResponse resp, RequestStepDuplicateData data) throws IOException
    {
	loggerHelper.start("handleDuplicateStep");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }
	    
	    Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);

	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }
	    
	    TestStep testStep = _testStepService.getTestStep(data.testStepId);
	    
	    if (testStep == null || !isStepOfIssue(testStep, issue))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }

	    String testStepName = testStep.getName();
	    // For example, if "Setup" and "Setup (copy)" both exist in the issue, the copy is named
	    // "Setup (copy) (copy)".
	    while (_testStepService.checkName(testStepName, issue.getId()))
	    {
		testStepName += COPY_SUFFIX;
	    }
	    
	    JSONObject jsonTop = new JSONObject();

	    Result checkResult = _testStepService.checkContentDataForErrors(testStepName, 
		    testStep.getDescription(), testStep.getExpectedResult(), issue.getId(), 
		    testStep.getID());

	    // Each suffix adds 7 characters, so a name near NAME_LENGTH_MAX can pass the limit after
	    // one or more rounds; that case is reported together with the limit.
	    if (Result.ERROR_NAME_LENGTH.equals(checkResult))
	    {
		jsonTop.put("error", "name-length");
		jsonTop.put("errorLength", ServiceConstants.NAME_LENGTH_MAX);
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }
	    
	    TestStep newStep = _testStepService.createTestStep(issue, testStepName, 
		    testStep.getDescription(), testStep.getExpectedResult());

	    // Stays false when creation returned null, and success is also forced to false in that
	    // case.
	    Boolean moved = false;
	    
	    // The copy is moved to the original's position plus one, narrowed to int; an original at
	    // position 3 sends the copy to position 4.
	    if (newStep != null)
	    {
		// move step
		moved = _testStepService.moveTestStep(issue,
			newStep.getID(), (int) (testStep.getStepPosition() + 1));
	    }
	    
	    jsonTop.put("success", (newStep == null ? false : moved));
	    // The response names the original step, not the newly created copy.
	    jsonTop.put("testStepId", testStep.getID());
	    jsonTop.put("testStepName", testStep.getName());

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleDuplicateStep");
	}
    }

    /**
     * Copies a set of steps into several target issues. Source steps are filtered and
     * de-duplicated once, then every target receives every remaining step; targets that cannot be
     * resolved, are not writable, or fail a creation are listed in a warning instead of failing
     * the whole request. Read access is checked on the requested project, write access per target
     * issue.
     */
    private void handleCopySteps(CheckResult check, HttpServletResponse resp,
	    RequestStepCopyData data) throws IOException
    {
	loggerHelper.start("handleCopySteps");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }
	    
	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_READ))
	    {
		throw new BadData();
	    }

	    JSONObject jsonTop = new JSONObject();

	    // An empty target list yields a JSON error body, not a bad request.
	    if (data.issueKeys.isEmpty())
	    {
		jsonTop.put("error", "issues-empty");
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }

	    List<TestStep> testStepToCopy = new ArrayList<TestStep>();
	    // Each requested ID is kept at most once (contains relies on TestStep equality) and only
	    // if the step exists and the user has step read access in its source issue's project;
	    // other IDs are dropped without notice.
	    for (Long testStepId : data.testStepIds)
	    {
		TestStep testStep = _testStepService.getTestStep(testStepId);
		if (testStep != null && !testStepToCopy.contains(testStep))
		{
		    Issue sourceIssue = _issueOperationService.getIssueObject(
			    Long.valueOf(testStep.getIssueId()), check.appUser);
		    if (sourceIssue != null
			    && _permissionAccess.hasAccess(check.appUser,
				    sourceIssue.getProjectObject(),
				    PermissionAccessService.AccessByPrj.TESTSTEP_READ))
		    {
			testStepToCopy.add(testStep);
		    }
		}
	    }

	    // Reached when every requested ID was dropped or the ID list was empty.
	    if (testStepToCopy.isEmpty())
	    {
		jsonTop.put("error", "test-steps-empty");
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }

	    JSONArray issueKeys = new JSONArray();
	    // An unknown or non-writable key is recorded and skipped; the loop then carries on with
	    // the next target.
	    for (String issueKey : data.issueKeys)
	    {
		Issue issue = _issueOperationService.getIssueObject(issueKey, check.appUser);
		if (issue == null)
		{
		    issueKeys.put(issueKey);
		    continue;
		}

		if (!_permissionAccess.hasAccess(check.appUser,
			issue.getProjectObject(),
			PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
		{
		    issueKeys.put(issueKey);
		    continue;
		}

		// Names are checked against the target issue, so a copied step whose name already exists
		// there gets the suffix, as in duplicate.
		for (TestStep testStep : testStepToCopy)
		{
		    String testStepName = testStep.getName();
		    while (_testStepService.checkName(testStepName,
			    issue.getId()))
		    {
			testStepName += COPY_SUFFIX;
		    }

		    // One failed creation is caught here so the remaining steps and targets still run; the
		    // key is added once per failed step, so a key can appear several times in issueKeys.
		    try
		    {
			_testStepService.createTestStep(issue, testStepName,
				testStep.getDescription(),
				testStep.getExpectedResult());
		    } catch (Exception ex)
		    {
			issueKeys.put(issueKey);
			loggerHelper.error(ex);
		    }
		}
	    }

	    // Any recorded key turns the result into a warning; success is written only when every
	    // target received every step.
	    if (issueKeys.length() > 0)
	    {
		jsonTop.put("warning", "issue-keys");
		jsonTop.put("issueKeys", issueKeys);
	    } else
	    {
		jsonTop.put("success", true);
	    }

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleCopySteps");
	}
    }

    /**
     * The reverse direction: copies steps picked from other issues into one target issue, which
     * must be inside the requested project and writable by the user. Failed creations are reported
     * by step name in a warning.
     */
    private void handleCopyFromSteps(CheckResult check,
	    HttpServletResponse resp, RequestStepCopyFromData data) throws IOException
    {
	loggerHelper.start("handleCopyFromSteps");
	loggerHelper.param(check, resp, data);

	try
	{
	    if (data == null)
	    {
		throw new BadData();
	    }

	    Project prj = _projectManager.getProjectObj(data.projectId);

	    if (!WarningUtil.isProjectActivated(_permissionAccess,
		    prj))
	    {
		throw new BadData();
	    }

	    Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);

	    if (issue == null || !isInProject(issue, prj))
	    {
		throw new BadData();
	    }

	    if (!_permissionAccess.hasAccess(check.appUser, prj,
		    PermissionAccessService.AccessByPrj.TESTSTEP_WRITE))
	    {
		throw new BadData();
	    }

	    JSONObject jsonTop = new JSONObject();

	    List<TestStep> testStepToCopy = new ArrayList<TestStep>();
	    // Same filtering as in handleCopySteps: missing steps, repeats and steps from issues the
	    // user cannot read are dropped.
	    for (Long testStepId : data.testStepIds)
	    {
		TestStep testStep = _testStepService.getTestStep(testStepId);
		if (testStep != null && !testStepToCopy.contains(testStep))
		{
		    Issue sourceIssue = _issueOperationService.getIssueObject(
			    Long.valueOf(testStep.getIssueId()), check.appUser);
		    if (sourceIssue != null
			    && _permissionAccess.hasAccess(check.appUser,
				    sourceIssue.getProjectObject(),
				    PermissionAccessService.AccessByPrj.TESTSTEP_READ))
		    {
			testStepToCopy.add(testStep);
		    }
		}
	    }

	    if (testStepToCopy.isEmpty())
	    {
		jsonTop.put("error", "test-steps-empty");
		ServletHelper.writeJsonBody(resp, jsonTop);
		return;
	    }

	    // Collects the final suffixed names of steps whose creation failed, so the warning shows
	    // the name that was attempted.
	    JSONArray testSteps = new JSONArray();
	    for (TestStep testStep : testStepToCopy)
	    {
		String testStepName = testStep.getName();
		while (_testStepService.checkName(testStepName, issue.getId()))
		{
		    testStepName += COPY_SUFFIX;
		}

		try
		{
		    _testStepService.createTestStep(issue, testStepName,
			    testStep.getDescription(),
			    testStep.getExpectedResult());
		} catch (Exception ex)
		{
		    testSteps.put(testStepName);
		    loggerHelper.error(ex);
		}
	    }

	    // Success is written only when every selected step was created.
	    if (testSteps.length() > 0)
	    {
		jsonTop.put("warning", "test-steps");
		jsonTop.put("testSteps", testSteps);
	    } else
	    {
		jsonTop.put("success", true);
	    }

	    ServletHelper.writeJsonBody(resp, jsonTop);
	} catch (Exception ex)
	{
	    loggerHelper.error(ex);
	    ServletHelper.sendBadRequest(resp);
	} finally
	{
	    loggerHelper.end("handleCopyFromSteps");
	}
    }

    /**
     * Compares project IDs rather than objects; returns false when either project is null, so an
     * unknown projectId fails every handler that calls this.
     */
    private boolean isInProject(Issue issue, Project prj)
    {
	Project issueProject = issue.getProjectObject();
	return prj != null && issueProject != null
		&& issueProject.getId().equals(prj.getId());
    }

    /**
     * getIssueId is boxed to Long so equals compares values with issue.getId; a null step yields
     * false instead of throwing.
     */
    private boolean isStepOfIssue(TestStep step, Issue issue)
    {
	return step != null
		&& Long.valueOf(step.getIssueId()).equals(issue.getId());
    }

    /**
     * Maps the service's validation result to error keys on the given JSON object and returns that
     * same object; success and any other result leave it without an error key, which callers test
     * with has("error"). For example ERROR_NAME_LENGTH writes error "name-length" and errorLength
     * set to NAME_LENGTH_MAX.
     */
    private JSONObject checkContentDataForErrors(RequestContentStepData data,
	    long issueId, Integer stepId, JSONObject json) throws JSONException
    {
	Result contentDataCheckResult = _testStepService
		.checkContentDataForErrors(data.testStepName,
			data.testStepDescription, data.testStepExpectedResult,
			issueId, stepId);

	switch (contentDataCheckResult)
	{
	case ERROR_EMPTY:
	    json.put("error", "name-empty");
	    break;
	case ERROR_NAME_EXISTS:
	    json.put("error", "name-exists");
	    break;
	case ERROR_NAME_LENGTH:
	    json.put("error", "name-length");
	    json.put("errorLength", ServiceConstants.NAME_LENGTH_MAX);
	    break;
	default:
	    break;
	}

	return json;
    }

    /**
     * Keeps the order of the input list, serialising every step with the same issue.
     */
    private JSONArray createJSONFor(List<TestStep> steps, Issue issue) throws JSONException
    {
	JSONArray json = new JSONArray();

	for (TestStep step : steps)
	{
	    json.put(createJSONFor(step, issue));
	}

	return json;
    }

    /**
     * Sends each text field both raw and rendered to HTML by the wiki renderer, plus the issue key
     * taken from the issue argument.
     */
    private JSONObject createJSONFor(TestStep step, Issue issue) throws JSONException
    {
	JSONObject json = new JSONObject();

	json.put("issueId", step.getIssueId());
	json.put("issueKey", issue.getKey());
	json.put("testStepId", step.getID());
	json.put("testStepPosition", step.getStepPosition());
	json.put("testStepName", step.getName());
	json.put("testStepDescription", step.getDescription());
	json.put("testStepDescriptionHtml",
		_wikiRendererHelper.getHtmlForText(step.getDescription()));
	json.put("testStepExpectedResult", step.getExpectedResult());
	json.put("testStepExpectedResultHtml", _wikiRendererHelper
		.getHtmlForText(step.getExpectedResult()));

	// true when either text is longer than 40 characters, e.g. a 41-character description with a
	// 10-character expected result; a null text would throw here and the calling handler would
	// answer with a bad request.
	json.put("truncatable", step
		.getDescription().length() > 40
		|| step.getExpectedResult().length() > 40);

	return json;
    }

    /**
     * Reads query parameters; a missing one, or one Integer.parseInt rejects (non-numeric, or
     * beyond int range even though the fields are long), yields null, which the handler turns into
     * a bad request.
     */
    private RequestStepData getRequestGetStepData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestGetStepData");
	loggerHelper.param(req);

	try
	{
	    RequestStepData result = new RequestStepData();

	    String val;

	    val = req.getParameter("projectId");
	    if (val == null)
	    {
		return null;
	    }
	    result.projectId = Integer.parseInt(val);
	    
	    val = req.getParameter("stepId");
	    if (val == null)
	    {
		return null;
	    }
	    result.stepId = Integer.parseInt(val);
	    
	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestGetStepData");
	}
    }
    
    /**
     * projectId and issueKey are required; page is optional and left null when absent, but a page
     * value that is present and not an integer makes the whole result null.
     */
    private RequestStepsData getRequestGetStepsData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestGetStepsData");
	loggerHelper.param(req);

	try
	{
	    try
	    {
		RequestStepsData result = new RequestStepsData();

		String val;

		val = req.getParameter("projectId");
		if (val == null)
		{
		    return null;
		}
		result.projectId = Integer.parseInt(val);
		
		val = req.getParameter("issueKey");
		if (val == null)
		{
		    return null;
		}
		result.issueKey = val;

		val = req.getParameter("page");
		if (val == null)
		{
		    result.page = null;
		} else
		{
		    result.page = Integer.parseInt(val);
		}

		return result;
	    } catch (Exception e)
	    {
		loggerHelper.error(e);
		return null;
	    }
	} finally
	{
	    loggerHelper.end("getRequestGetStepsData");
	}
    }

    /**
     * Reads the JSON body; the client key parentKey is stored as parentIssueKey and
     * testStepPositionNew as newPosition. A missing or mistyped key makes the JSONObject getter
     * throw, and null is returned.
     */
    private RequestStepMoveData getRequestStepMoveData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestStepMoveData");
	loggerHelper.param(req);

	try
	{
	    RequestStepMoveData result = new RequestStepMoveData();

	    JSONObject obj = ServletHelper.readJsonBody(req);

	    result.projectId = obj.getLong("projectId");
	    result.testStepId = obj.getLong("testStepId");
	    result.parentIssueKey = obj.getString("parentKey");
	    result.newPosition = obj.getInt("testStepPositionNew");

	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestStepMoveData");
	}
    }

    /**
     * Body for add: tempTestStepId is the key later passed to the temporary-attachment calls, and
     * testStepId stays 0 because the step is created afterwards.
     */
    private RequestContentStepData getRequestAddStepData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestAddStepData");
	loggerHelper.param(req);

	try
	{
	    RequestContentStepData result = new RequestContentStepData();

	    JSONObject obj = ServletHelper.readJsonBody(req);

	    result.tempTestStepId = obj.getString("tempTestStepId");
	    result.projectId = obj.getLong("projectId");
	    result.parentKey = obj.getString("parentKey");
	    result.testStepName = obj.getString("testStepName");
	    result.testStepDescription = obj.getString("testStepDescription");
	    result.testStepExpectedResult = obj
		    .getString("testStepExpectedResult");

	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestAddStepData");
	}
    }

    /**
     * Body for edit: neither parentKey nor tempTestStepId is read, since the handler finds the
     * issue from the stored step.
     */
    private RequestContentStepData getRequestEditStepData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestEditStepData");
	loggerHelper.param(req);

	try
	{
	    RequestContentStepData result = new RequestContentStepData();

	    JSONObject obj = ServletHelper.readJsonBody(req);

	    result.projectId = obj.getLong("projectId");
	    result.testStepName = obj.getString("testStepName");
	    result.testStepId = obj.getLong("testStepId");
	    result.testStepDescription = obj.getString("testStepDescription");
	    result.testStepExpectedResult = obj
		    .getString("testStepExpectedResult");

	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestEditStepData");
	}
    }

    /**
     * Body for delete: all three keys are required, and parentKey is checked against the step's
     * own issue by the handler.
     */
    private RequestDeleteStepData getRequestDelStepData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestDelStepData");
	loggerHelper.param(req);

	try
	{
	    RequestDeleteStepData result = new RequestDeleteStepData();

	    JSONObject obj = ServletHelper.readJsonBody(req);

	    result.testStepId = obj.getLong("testStepId");
	    result.projectId = obj.getLong("projectId");
	    result.parentKey = obj.getString("parentKey");

	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestDelStepData");
	}
    }

    /**
     * Body for duplicate; the issue key is read under issueKey, not parentKey as in delete and
     * move.
     */
    private RequestStepDuplicateData getRequestStepDuplicateData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestStepDuplicateData");
	loggerHelper.param(req);

	try
	{
	    RequestStepDuplicateData result = new RequestStepDuplicateData();

	    JSONObject obj = ServletHelper.readJsonBody(req);

	    result.projectId = obj.getLong("projectId");
	    result.testStepId = obj.getLong("testStepId");
	    result.issueKey = obj.getString("issueKey");

	    return result;
	} catch (Exception e)
	{
	    loggerHelper.error(e);
	    return null;
	} finally
	{
	    loggerHelper.end("getRequestStepDuplicateData");
	}
    }

    /**
     * Both arrays are required; their elements are copied in order, repeats included, and the
     * handler later removes repeated steps but not repeated target keys.
     */
    private RequestStepCopyData getRequestStepCopyData(HttpServletRequest req)
    {
	loggerHelper.start("getRequestStepCopyData");
	loggerHelper.param(req);

	try
	{
	    try
	    {
		RequestStepCopyData result = new RequestStepCopyData();

		JSONObject obj = ServletHelper.readJsonBody(req);

		result.projectId = obj.getLong("projectId");
		result.issueKeys = new ArrayList<String>();
		result.testStepIds = new ArrayList<Long>();
		JSONArray issueKeys = obj.getJSONArray("issueKeys");
		for (int i = 0; i < issueKeys.length(); ++i)
		{
		    result.issueKeys.add(issueKeys.getString(i));
		}

		JSONArray testStepIds = obj.getJSONArray("testStepIds");
		for (int i = 0; i < testStepIds.length(); ++i)
		{
		    result.testStepIds.add(testStepIds.getLong(i));
		}

		return result;
	    } catch (Exception e)
	    {
		loggerHelper.error(e);
		return null;
	    }
	} finally
	{
	    loggerHelper.end("getRequestStepCopyData");
	}
    }

    /**
     * Body for copy-from: one target issueKey and the list of source step IDs, all three keys
     * required.
     */
    private RequestStepCopyFromData getRequestStepCopyFromData(
	    HttpServletRequest req)
    {
	loggerHelper.start("getRequestStepCopyFromData");
	loggerHelper.param(req);

	try
	{
	    try
	    {
		RequestStepCopyFromData result = new RequestStepCopyFromData();

		JSONObject obj = ServletHelper.readJsonBody(req);

		result.projectId = obj.getLong("projectId");
		result.issueKey = obj.getString("issueKey");
		result.testStepIds = new ArrayList<Long>();

		JSONArray testStepIds = obj.getJSONArray("testStepIds");
		for (int i = 0; i < testStepIds.length(); ++i)
		{
		    result.testStepIds.add(testStepIds.getLong(i));
		}

		return result;
	    } catch (Exception e)
	    {
		loggerHelper.error(e);
		return null;
	    }
	} finally
	{
	    loggerHelper.end("getRequestStepCopyFromData");
	}
    }

    /**
     * Parsed query parameters for getStep.
     */
    private class RequestStepData
    {
        public long projectId;
        public long stepId;
    }
    
    /**
     * Parsed query parameters for getSteps; page is null when the parameter was absent.
     */
    private class RequestStepsData
    {
        public long projectId;
        public String issueKey;
        public Integer page;
    }

    /**
     * Parsed JSON body for deleteStep.
     */
    private class RequestDeleteStepData
    {
        public long projectId;
        public String parentKey;
        public long testStepId;
    }

    /**
     * Shared by add and edit: add fills tempTestStepId and parentKey, edit fills testStepId, and
     * the unfilled fields keep their defaults.
     */
    private class RequestContentStepData
    {
        public long projectId;
        public long testStepId;
        public String tempTestStepId;
        public String parentKey;
        public String testStepName;
        public String testStepDescription;
        public String testStepExpectedResult;
    }

    /**
     * Parsed JSON body for moveStep; newPosition is handed to the service unchecked.
     */
    private class RequestStepMoveData
    {
        public long projectId;
        public long testStepId;
        public String parentIssueKey;
        public int newPosition;
    }

    /**
     * Parsed JSON body for copySteps; both lists are non-null once parsing succeeded.
     */
    private class RequestStepCopyData
    {
        public long projectId;
        public List<String> issueKeys;
        public List<Long> testStepIds;
    }

    /**
     * Parsed JSON body for duplicateStep.
     */
    private class RequestStepDuplicateData
    {
        public long projectId;
        public long testStepId;
        public String issueKey;
    }

    /**
     * Parsed JSON body for copyFromSteps.
     */
    private class RequestStepCopyFromData
    {
        public long projectId;
        public String issueKey;
        public List<Long> testStepIds;
    }
    /**
     * Thrown only to jump from a failed gate to the handler's catch block, which logs it and sends
     * a bad request; it carries no message.
     */
    private class BadData extends Exception
    {
        private static final long serialVersionUID = 6L;
    }
}
