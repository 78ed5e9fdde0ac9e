/*
 * Serves JSON for reading and saving the parameter values of a test plan tree item. A GET with
 * op=parameterValues takes the prj and item query parameters, resolves the project, the tree item
 * and its issue, checks read permission, and lists the issue's parameters, with any plan-item
 * value overriding the parameter's own value. A POST with op=parameterValueSave reads a JSON body
 * and checks write permission. It then stores, removes or rejects each changed value. In both
 * handlers, unparsable input and any failed lookup or permission check end the same way: the error
 * is logged and the response is a bad request.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterPlanValueService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestPlanTreeServlet extends HttpServlet {
	
	private static final long serialVersionUID = 3L;

	final private TemplateRenderer _engine;
	final private LoginUriProvider _loginUriProvider;
	/**
	 * The SAL user manager and the Jira user manager are both passed to the authentication check
	 * in doGet and doPost.
	 */
	final private com.atlassian.sal.api.user.UserManager _userManager;
	final private UserManager _jiraUserManager;
	final private LoggerHelper _loggerHelper;
	final private ProjectTreeService _projectTreeService;
	final private ProjectManager _projectManager;
	final private UrlHelper _urlHelper;
	final private ParameterService _parameterService;
	final private ParameterPlanValueService _parameterPlanValueService;
	final private PermissionAccessService _permissionAccess;
	final private IssueOperationService _issueOperationService;
	    
	public TestPlanTreeServlet(
			TemplateRenderer engine,
			UserManager jiraUserManager,
			com.atlassian.sal.api.user.UserManager userManager,
			LoginUriProvider loginUriProvider,
			ProjectTreeService projectTreeService,
			ProjectManager projectManager,
			UrlHelper urlHelper,
			ParameterService parameterService,
			ParameterPlanValueService parameterPlanValueService,
			PermissionAccessService permissionAccess, 
			IssueOperationService issueOperationService){
		
		_engine = engine;
		_jiraUserManager = jiraUserManager;
		_userManager = userManager;
		_loginUriProvider = loginUriProvider;
		_projectTreeService = projectTreeService;
		_projectManager = projectManager;
		_urlHelper = urlHelper;
		_parameterService = parameterService;
		_parameterPlanValueService = parameterPlanValueService;
		_permissionAccess = permissionAccess;
		// The logger is built here rather than injected; every method logs its start and end
		// through it.
		_loggerHelper = new LoggerHelper(TestPlanTreeServlet.class);
		_issueOperationService = issueOperationService;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		_loggerHelper.start("doGet");
		_loggerHelper.param(req, resp);
		
		// The authentication result is computed first but only acted on after the license check.
		// An unlicensed request therefore returns before any login redirect is sent.
		ServletHelper.CheckResult check =
				ServletHelper.checkAuthenticatedAccess(
				req, 
				_loginUriProvider, 
				_urlHelper, 
				_jiraUserManager,
				_userManager);
		
		if(!LicenseUtil.checkLicense(_engine, resp)){ return; }
		
		if(check.redirect != null){
			// Unauthenticated GETs are redirected to the login URI, while doPost answers the same
			// case with a not-authorized response.
			resp.sendRedirect(check.redirect);
			return;
		}
		
		String op = req.getParameter("op");
		
		// A missing op and an unknown op both get a bad request.
		if(op != null){
			if(op.equals("parameterValues")){
				// The parser returns null for a missing or non-numeric prj or item, and the
				// handler turns null into a bad request.
				handleParameterValues(check, resp, getOperationParameterValuesRequestData(req));
			}
			else{
				ServletHelper.sendBadRequest(resp);
			}
		}
		else{
			ServletHelper.sendBadRequest(resp);
		}
		
		_loggerHelper.end("doGet");
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		
		_loggerHelper.start("doPost");
		_loggerHelper.param(req, resp);
		
		ServletHelper.CheckResult check =
				ServletHelper.checkAuthenticatedAccess(
				req, 
				_loginUriProvider, 
				_urlHelper, 
				_jiraUserManager, 
				_userManager);
		
		if(!LicenseUtil.checkLicense(_engine, resp)){ return; }
		
		if(check.redirect != null){
			// Unlike doGet, an unauthenticated POST is not redirected; it gets a not-authorized
			// response.
			ServletHelper.sendNotAuth(resp);
			return;
		}
		
		String op = req.getParameter("op");
		
		if(op != null){
			if(op.equals("parameterValueSave")){
				// A body that fails to parse yields null, which handleParameterValueSave rejects
				// as bad data.
				handleParameterValueSave(check, resp, getOperationParameterValueSaveRequestData(req));
			}
			else{
				ServletHelper.sendBadRequest(resp);
			}
		}
		else{
			ServletHelper.sendBadRequest(resp);
		}
		
		_loggerHelper.end("doPost");
	}
	
	/**
	 * Works from project to tree item to issue to permission; each check throws BadData on
	 * failure. The catch sends the same bad request for every failure, so the response does not
	 * say which check failed.
	 */
	private void handleParameterValues(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataParameterValues data) throws IOException{
		_loggerHelper.start("handleParameterValues");
		_loggerHelper.param(check, resp, data);
		
		try{
		
			if(data == null){ throw new BadData(); }
			
			Project prj = _projectManager.getProjectObj(data.projectId);
			
			if(!WarningUtil.isProjectActivated(_permissionAccess, prj)){
				throw new BadData();
			}
			
			ProjectTreeItem item = _projectTreeService.getItem(prj, data.itemId);
			if(item == null){ throw new BadData(); }
			
			Issue issue = _issueOperationService.getIssueObject(item.getItem(), check.appUser);
			if(issue == null){ throw new BadData(); }
			
			if(!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_READ)){
				throw new BadData();
			}
			
			List<Parameter>	parameters = _parameterService.getParameters(issue.getId());
			List<ParameterPlanValue> parameterValues = _parameterPlanValueService.getParameterValues(item);
			// The map is keyed by parameter ID, so each parameter below finds its plan-item value,
			// if any, in one lookup.
			Map<Long, ParameterPlanValue> parameterMap = _parameterPlanValueService.createParameterMap(parameterValues);
			
			JSONArray json = new JSONArray();
			
			for(Parameter parameter : parameters){
				
				// The cast makes the lookup key a boxed Long that matches the map's Long keys; a
				// boxed Integer would never equal a Long key.
				ParameterPlanValue parameterValue = parameterMap.get((long)parameter.getID());
				
				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("id", parameter.getID());
				jsonParameter.put("key", parameter.getKey());
				// Example: a parameter whose own value is "chrome" and whose plan value is
				// "firefox" is returned as "firefox". With no plan value stored, it is returned as
				// "chrome".
				jsonParameter.put(
						"value",
						(parameterValue == null ? parameter.getValue() : parameterValue.getValue()));
				
				json.put(jsonParameter);
			}
			
			ServletHelper.writeJsonBody(resp, json);
		}
		catch(Exception ex){
			_loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		}
		finally{
			_loggerHelper.end("handleParameterValues");
		}
	}
	
	/**
	 * Uses the same lookup and check chain as handleParameterValues but requires write permission.
	 * It then applies each submitted value and reports the keys that were rejected.
	 */
	private void handleParameterValueSave(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataParameterValueSave data) throws IOException{
		_loggerHelper.start("handleParameterValueSave");
		_loggerHelper.param(check, resp, data);
		
			try{
			
				if(data == null){ throw new BadData(); }
				
				Project prj = _projectManager.getProjectObj(data.projectId);
				
				if(!WarningUtil.isProjectActivated(_permissionAccess, prj)){
					throw new BadData();
				}
				
				ProjectTreeItem item = _projectTreeService.getItem(prj, data.itemId);
				if(item == null){ throw new BadData(); }
				
				Issue issue = _issueOperationService.getIssueObject(item.getItem(), check.appUser);
				if(issue == null){ throw new BadData(); }
				
				// Check permissions
				if(!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_WRITE)){
					throw new BadData();
				}
				
				JSONArray paramErrors = new JSONArray();
				
				// Set values
				
				List<Parameter>	parameters = _parameterService.getParameters(issue.getId());
				
				// Only the issue's own parameters are visited, so request entries with IDs of
				// other parameters are ignored.
				for(Parameter parameter : parameters){
					
					String value = data.values.get((long)parameter.getID());
					
					// An absent entry is skipped, and so is a value equal to the parameter's own
					// value.
					if(value != null && !parameter.getValue().equals(value)){
						
						if(value.trim().isEmpty()){
							// A blank or whitespace-only value removes the plan-item value, so a
							// later read falls back to the parameter's own value.
							_parameterPlanValueService.removeParameterValue(item, parameter);
						}
						else if(value.length() > 255){
							// Example: a 300-character value is not saved, and its key is added to
							// paramErrors. The loop still goes on with the other parameters, so a
							// response can report failure while some values were saved.
							paramErrors.put(parameter.getKey());
						}
						else{
							_parameterPlanValueService.saveParameterValue(item, parameter, value);
						}
					}
				}
				
				JSONObject jsonTop = new JSONObject();
				// success is true only when no value was rejected for length.
				jsonTop.put("success", paramErrors.length() == 0);
				jsonTop.put("paramErrors", paramErrors);
				
				ServletHelper.writeJsonBody(resp, jsonTop);
			}
			catch(Exception ex){
				_loggerHelper.error(ex);
				ServletHelper.sendBadRequest(resp);
			}
			finally{
				_loggerHelper.end("handleParameterValueSave");
			}
	}
	
	/**
	 * Reads prj and item from the query string. Any failure is logged and gives null instead of an
	 * exception.
	 */
	private RequestDataParameterValues getOperationParameterValuesRequestData(HttpServletRequest req){
		_loggerHelper.start("getOperationParameterValuesRequestData");
		_loggerHelper.param(req);
		
		try{
			RequestDataParameterValues result = new RequestDataParameterValues();
			result.projectId = getRequiredNumberValue(req, "prj");
			result.itemId = getRequiredNumberValue(req, "item");
			
			return result;
		}
		catch(Exception ex){
			_loggerHelper.error(ex);
			return null;
		}
		finally{
			_loggerHelper.end("getOperationParameterValuesRequestData");
		}
	}
	
	private RequestDataParameterValueSave getOperationParameterValueSaveRequestData(HttpServletRequest req){
		_loggerHelper.start("getOperationParameterValueSaveRequestData");
		_loggerHelper.param(req);
		
		try{
			// The inner catch turns any read or JSON error into null. The outer finally logs the
			// end on both paths.
			try{
				JSONObject obj = ServletHelper.readJsonBody(req);
				RequestDataParameterValueSave result = new RequestDataParameterValueSave();
				// getLong throws when projectId or itemId is missing or not numeric, which makes
				// the whole result null.
				result.projectId = obj.getLong("projectId");
				result.itemId = obj.getLong("itemId");
				result.values = new HashMap<Long, String>();
				
				JSONArray values = obj.getJSONArray("values");
				
				for(int i = 0; i < values.length(); i++){
					JSONObject value = values.getJSONObject(i);
					// If two entries have the same parameterId, the later one overwrites the
					// earlier.
					result.values.put(
							value.getLong("parameterId"), 
							value.getString("value"));
				}
				
				return result;
			}
			catch(Exception ex){
				_loggerHelper.error(ex);
				return null;
			}
		}
		finally{
			_loggerHelper.end("getOperationParameterValueSaveRequestData");
		}
	}
	
	/**
	 * Holds the numbers parsed from a GET; the fields are read directly by handleParameterValues.
	 */
	@SuppressWarnings("unused")
	private class RequestDataParameterValues{
		public long projectId;
		public long itemId;
	}
	
	@SuppressWarnings("unused")
	private class RequestDataParameterValueSave{
		public long projectId;
		public long itemId;
		public Map<Long, String> values;
	}
	
	/**
	 * A missing parameter and a non-numeric one such as "12a" both become BadData. The catch also
	 * wraps the NumberFormatException from parseLong.
	 */
	private long getRequiredNumberValue(HttpServletRequest req, String name) throws BadData{
		try{
			String val = req.getParameter(name);
			if(val == null){ throw new BadData(); }
			return Long.parseLong(val);
		}
		catch(Exception ex){
			throw new BadData();
		}
	}
	
	/**
	 * Checked marker exception that the handlers throw on failed checks; their catch blocks turn
	 * it into a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 4L;
	}
}
