package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ParamSet;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestParameterServlet extends HttpServlet
{
	/** Class Version */
	private static final long serialVersionUID = 3L;

	/** Bad Data Exception */
	private class BadData extends Exception
	{
		private static final long serialVersionUID = 6L;		
	}

	/** Helper for logging */
	private final LoggerHelper _loggerHelper;	

	/** For rendering templates */
	private final TemplateRenderer _engine;

	/** For login URIs for the user */
	private final LoginUriProvider _loginUriProvider;

	/** Provides the host urls */
	private final UrlHelper _urlHelper;

	/** For browsing users */
	private final UserManager _jiraUserManager;

	/** Provides access to the Parameter Services */
	private final ParameterService _parameterService;

	/** For managing the JIRA-Users */
	private final com.atlassian.sal.api.user.UserManager _userManager;

	/** Gives access to the current permissions */
	private final PermissionAccessService _permissionAccess;

	/** Project manager */
	private final ProjectManager _projectManager;

	/** The component for getting an issue object */
	private final IssueOperationService _issueOperationService;

	/**
	 * Constructor
	 * 
	 * @param engine For rendering templates
	 * @param loginUriProvider For login URIs for the user
	 * @param urUrlHelper Provides the host urls
	 * @param jiraUserManager For browsing users
	 * @param parameterService Provides access to the Parameter Services
	 * @param userManager For managing the JIRA-Users
	 * @param permissionAccess Provides access to the PermissionAccess Service
	 * @param projectManager Project manager
	 * @param issueOperationService The component for getting an issue object
	 */
	public TestParameterServlet(TemplateRenderer engine, LoginUriProvider loginUriProvider, UrlHelper urUrlHelper, UserManager jiraUserManager, ParameterService parameterService, com.atlassian.sal.api.user.UserManager userManager, PermissionAccessService permissionAccess, ProjectManager projectManager, IssueOperationService issueOperationService)
	{		
		//initialize
		this._engine           = engine;
		this._loginUriProvider = loginUriProvider;
		this._urlHelper        = urUrlHelper;
		this._jiraUserManager  = jiraUserManager;
		this._parameterService = parameterService;		
		this._userManager      = userManager;
		this._permissionAccess = permissionAccess;
		this._projectManager   = projectManager;
		this._loggerHelper     = new LoggerHelper(TestParameterServlet.class);
		this._issueOperationService = issueOperationService;	
	}

	/**  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		this._loggerHelper.start("doGet");
		this._loggerHelper.param(req, resp);
		
		//not logged?
		ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, this._loginUriProvider, _urlHelper, this._jiraUserManager, this._userManager);
		
		//check for valid license
		if (!LicenseUtil.checkLicense(this._engine, resp))
		{			
			return;
		}
		
		if(check.redirect!=null){
			
			resp.sendRedirect(check.redirect);
			return;
		}
		
		//which operation is called?
		String op = req.getParameter("op");
		if (op!=null){
			
			if (op.equals("getParameter")){
				
				handleGetParameter(check,resp,getRequestGetParameterData(req));
			}
			if (op.equals("getParameters")){
			
				handleGetParameters(check,resp,getRequestGetParametersData(req));								
			}		
		}
		
		this._loggerHelper.end("doGet");
	}

	/**  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		this._loggerHelper.start("doPost");
		this._loggerHelper.param(req, resp);
			
		ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, this._loginUriProvider, _urlHelper, this._jiraUserManager, this._userManager);

		//check for valid license
		if (!LicenseUtil.checkLicense(this._engine, resp)){			
			return;
		} 
		
		//user not logged
		if(check.redirect!=null){
			
			ServletHelper.sendNotAuth(resp);
			return;
		}		
		
		//which operation is called?
		String op = req.getParameter("op");
		if (op!=null){
			
			if (op.equals("addParameter")){
				
				handleAddParameter(check,resp,getRequestAddParameterData(req));							
			}
			if (op.equals("editParameter")){
				
				handleEditParameter(check,resp,getRequestEditParameterData(req));				
			}
			if (op.equals("deleteParameter")){
				
				handleDeleteParameter(check,resp,getRequestDeleteParameterData(req));				
			}		
		}
		
		this._loggerHelper.end("doPost");
	}
	
	/** Data class for the doGet operation */
	private class RequestParameterData{
		
		/** Project ID */
		public long projectId;	
		
		/** Unique identifier for the Parameter */
		public long paramId;
	}
	
	/** Data class for the doGet operation */
	private class RequestParametersData{
			
		/** Project ID */
		public long projectId;
			
		/** Unique key for the Issue */
		public String issueKey;
		
		/** Page */
		public Integer page;
	}
	
	/** Data class for the doPost operation */
	private class RequestDeleteParameterData{
			
		/** Project ID */
		public long projectId;	
		
		/** Unique identifier for the Parameter*/
		public long paramId;
	}
	
	/** Data class for the doPost operation */
	private class RequestContentParameterData{
		
		/** Project ID */
		public long projectId;		
		
		/** Unique identifier for the Parameter */
		public Long paramId;
		
		/** Unique key for the Issue */
		public String issueKey;
								
		/** Unique name for the parameter */
		public String paramKey;		
		
		/** Value of the parameter */
		public String paramValue;
	}
		
	/**
	 * Handles the getParameter operation
	 * 
	 * @param check Authentitate data (user)
	 * @param resp Response stream
	 * @param data Request data
	 * @throws IOException 
	 */
	private void handleGetParameter(ServletHelper.CheckResult check, HttpServletResponse resp, RequestParameterData data) throws IOException
	{
		this._loggerHelper.start("handleGetParameter");
		this._loggerHelper.param(check, resp);
		
		try{
			
			//check request data
			if (data==null){
				
				throw new BadData();
			}
					
			//check if the project has the activated state
			Project prj = this._projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)){
				
				throw new BadData();
			}
			
			//check permission
			if (!this._permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_READ)){
				
				throw new BadData();
			}
			
			//get data
			Parameter parameter = this._parameterService.getParameter(data.paramId);
			
			JSONObject jsonTop = new JSONObject();
			if(parameter!=null && isParameterInProject(data.paramId, prj, check)){
				
				jsonTop = createJSONFor(parameter);
			}
			
			//return data
			ServletHelper.writeJsonBody(resp, jsonTop);
					
		}
		//technical problems
		catch (Exception ex){
			
			this._loggerHelper.error(ex);
			
			//send error message
			ServletHelper.sendBadRequest(resp);
		}
		finally
		{
			this._loggerHelper.end("handleGetParameter");
		}
	}
	
	/**
	 * Handles the handleGetParameters operation
	 * 
	 * @param check Authentitate data (user)
	 * @param resp Response stream
	 * @param data Request data
	 * @throws IOException 
	 */
	private void handleGetParameters(ServletHelper.CheckResult check, HttpServletResponse resp, RequestParametersData data) throws IOException
	{
		this._loggerHelper.start("handleGetParameters");
		this._loggerHelper.param(check, resp);
			
		try{
			
			//check request data
			if (data==null)
			{
				throw new BadData();
			}
					
			//check if the project has the activated state
			Project prj = this._projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)){
				
				throw new BadData();
			}
			
			//check permission
			if (!this._permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_READ)){
				
				throw new BadData();
			}

			//check the issue key
			Issue issue = this._issueOperationService.getIssueObject(data.issueKey,check.appUser);				
			if(issue==null){
				
				throw new BadData();
			}
			
			// get the parameters
			List<Parameter> parameters = this._parameterService.getParameters(issue, data.page);
			int parameterAmount = this._parameterService.getParameterAmount(issue);
						
			// create json for result					
			JSONObject jsonTop = new JSONObject();		

			jsonTop.put("testParameters",createJSONFor(parameters));
			jsonTop.put("testParameterAmount", parameterAmount);
							
			//return data
			ServletHelper.writeJsonBody(resp, jsonTop);
					
		}
		//technical problems
		catch (Exception ex)
		{
			//log error
			this._loggerHelper.error(ex);
			
			//send error message
			ServletHelper.sendBadRequest(resp);
		}
		finally
		{
			this._loggerHelper.end("handleGetParameters");
		}
	}
	
	/**
	 * Handles the delete operation
	 * 
	 * @param check Authentitate data (user)
	 * @param resp Response stream
	 * @param data Request data
	 * @throws IOException 
	 */
	private void handleDeleteParameter(ServletHelper.CheckResult check, HttpServletResponse resp, RequestDeleteParameterData data) throws IOException
	{		
		this._loggerHelper.start("handleDeleteParameter");
		this._loggerHelper.param(check, resp);	
			
		try{
			
			//check request data
			if (data==null)
			{
				throw new BadData();
			}
					
			//check if the project has the activated state
			Project prj = this._projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)){
				
				throw new BadData();
			}
			
			//check permission
			if (!this._permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_WRITE)){
				
				throw new BadData();
			}		
						
			//delete
			Parameter parameter = isParameterInProject(data.paramId, prj, check) ? this._parameterService.deleteParameter(data.paramId) : null;					
			
			JSONObject jsonTop = (parameter!=null) ? createJSONFor(parameter) : new JSONObject();					
			jsonTop.put("deleted", (parameter!=null));			
			
			//return data
			ServletHelper.writeJsonBody(resp, jsonTop);
					
		}
		//in case of a exception send bad request notify 
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			
			//send error message
			ServletHelper.sendBadRequest(resp);
		}
		finally
		{
			this._loggerHelper.end("handleDeleteParameter");
		}
	}
	
	/**
	 * Handle request for add a new Parameter
	 * 
	 * @param check Authentitate data (user)
	 * @param resp Response stream
	 * @param data Request content data
	 * @throws IOException 
	 */
	private void handleAddParameter(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentParameterData data) throws IOException
	{
		this._loggerHelper.start("handleAddParameter");
		this._loggerHelper.param(check, resp);

		try{
			
			//check request data
			if (data==null){
				
				throw new BadData();
			}					
			
			//check if the project has the activated state
			Project prj = this._projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)){
				
				throw new BadData();
			}
			
			//check permission
			if (!this._permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_WRITE)){
				
				throw new BadData();
			}

			//check the issue key
			Issue issue = this._issueOperationService.getIssueObject(data.issueKey,check.appUser);				
			if(issue==null || !prj.getId().equals(issue.getProjectId())){
				
				throw new BadData();
			}
			
			JSONObject jsonTop = new JSONObject();
			jsonTop = checkContentDataForErrors(data, issue, jsonTop);
			
			//return validation errors
			if (jsonTop.has("error")){
				
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;
			}
			
			//create parameter
			Parameter parameter = this._parameterService.createParameter(data.paramKey, data.paramValue);
			
			//add to issue
			this._parameterService.addParameter(parameter.getID(), issue.getId());
			
			jsonTop = createJSONFor(parameter);
			
			//return data
			ServletHelper.writeJsonBody(resp, jsonTop);								
		}
		//in case of a exception send bad request notify 
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			
			//send error message
			ServletHelper.sendBadRequest(resp);
		}
		finally
		{
			this._loggerHelper.end("handleAddParameter");
		}
	}
	
	/**
	 * Handle request for edit a existing parameter
	 * 
	 * @param check Authentitate data (user)
	 * @param resp Response stream
	 * @param data Request value
	 * @throws IOException 
	 */
	private void handleEditParameter(ServletHelper.CheckResult check, HttpServletResponse resp, RequestContentParameterData data) throws IOException
	{
		this._loggerHelper.start("handleEditParameter");
		this._loggerHelper.param(check, resp);		
		
		try{
			
			//check request data
			if (data==null){
				
				throw new BadData();
			}					
		
			//check if the project has the activated state
			Project prj = this._projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(this._permissionAccess, prj)){
				
				throw new BadData();
			}
			
			//check permission
			if (!this._permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PARAMETER_WRITE)){
				
				throw new BadData();
			}
					
			//check the issue key
			Issue issue = this._issueOperationService.getIssueObject(data.issueKey,check.appUser);				
			if(issue==null || !prj.getId().equals(issue.getProjectId()) || this._parameterService.getParamSet(data.paramId, issue.getId())==null){
				
				throw new BadData();
			}
			
			JSONObject jsonTop = new JSONObject();
			jsonTop = checkContentDataForErrors(data, issue, jsonTop);
			
			//return validation errors
			if (jsonTop.has("error")){
				
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;	
			}
						
			//update parameter
			Parameter parameter = this._parameterService.updateParameter(data.paramId, data.paramKey, data.paramValue);
										
			jsonTop = createJSONFor(parameter);
			
			//return data
			ServletHelper.writeJsonBody(resp, jsonTop);										
		}
		//in case of a exception send bad request notify 
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			
			//send error message
			ServletHelper.sendBadRequest(resp);
		}
		finally
		{
			this._loggerHelper.end("handleEditParameter");
		}
	}
	
	/**
	 * checks the data for adding or editing a parameter on any errors
	 * 
	 * @param data parameter data 
	 * @param issue Issue object
	 * @param json json object the errors are written to
	 * @return json object with all errors
	 * @throws JSONException 
	 */
	private JSONObject checkContentDataForErrors(RequestContentParameterData data, Issue issue, JSONObject json) throws JSONException{
	
		//key is empty?
		if (data.paramKey.isEmpty()){
								
			json.put("error", "key-empty");
			
		} else {
			
			//key is to length
			if (data.paramKey.length()>250){
						
				json.put("error", "key-length");
				json.put("errorLength",250);
							
			} else {
			
				//does parameter exists? On edit case: does parameter with the given name exists (except current key)
				if (this._parameterService.checkKey(data.paramKey, issue, data.paramId)){
																							
					json.put("error", "name-exists");
					
				} else {
					
					//value is empty?
					if (data.paramValue.isEmpty()){
								
						json.put("error", "value-empty");
					
					} else {
						
						//value is to long?
						if (data.paramValue.length()>255){
						
							json.put("error", "value-length");
							json.put("errorLength",255);
						}						
					}
				}
			}
		}
		
		return json;
	}
	
	/**
	 * Create the JSON object for the parameter
	 * 
	 * @param parameters Parameters
	 * @return JSON object
	 * @throws JSONException 
	 */
	private JSONArray createJSONFor(List<Parameter> parameters) throws JSONException
	{
		JSONArray json = new JSONArray();
		
		for (Parameter parameter : parameters)
		{
			json.put(createJSONFor(parameter));
		}
		
		return json;
	}
	
	/**
	 * Create the JSON object for the parameter
	 * 
	 * @param parameter Parameter
	 * @return JSON object
	 * @throws JSONException 
	 */
	private JSONObject createJSONFor(Parameter parameter) throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put("paramId", parameter.getID());		
		json.put("paramKey", parameter.getKey());
		json.put("paramIdentifier", ParameterIdentifierUtil.create(parameter.getKey()));
		json.put("paramValue", parameter.getValue());
		return json;
	}
	
	/**
	 * Checks that the parameter belongs to a test of the project that the user can see
	 * 
	 * @param paramId Parameter id
	 * @param prj Checked project
	 * @param check Authenticate data (user)
	 * @return true when the parameter's test is in the project
	 */
	private boolean isParameterInProject(long paramId, Project prj, ServletHelper.CheckResult check)
	{
		ParamSet paramSet = this._parameterService.getParamSet(paramId);
		Issue issue = paramSet != null ? this._issueOperationService.getIssueObject(paramSet.getTestIssueID(), check.appUser) : null;
		return issue != null && prj.getId().equals(issue.getProjectId());
	}
	/**
	 * Gets request parameter data
	 * @param req Current request
	 * @return Request parameter data - NULL in case of an error
	 */
	private RequestParameterData getRequestGetParameterData(HttpServletRequest req){
		
		this._loggerHelper.start("getRequestGetParameterData");
		this._loggerHelper.param(req);

		try
		{
			RequestParameterData result = new RequestParameterData();
			String val = "";
						
			//id of project
			val = req.getParameter("projectId");
			if(val==null){
				
				return null;
			}			
			result.projectId = Integer.parseInt(val); 
								
			//id of parameter
			val = req.getParameter("paramId");
			if(val==null){
				
				return null;
			}			
			result.paramId = Integer.parseInt(val);
			
			return result;
					
		}
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			return null;
		}
		finally
		{
			this._loggerHelper.end("getRequestGetParameterData");
		}		
	}
	
	/**
	 * Gets request parameter data
	 * @param req Current request
	 * @return Request parameter data - NULL in case of an error
	 */
	private RequestParametersData getRequestGetParametersData(HttpServletRequest req){
		
		this._loggerHelper.start("getRequestGetParametersData");
		this._loggerHelper.param(req);

		try
		{
			try
			{			
				RequestParametersData result = new RequestParametersData();
				String val = "";
											
				//id of project
				val = req.getParameter("projectId");
				if(val==null){
					
					return null;
				}			
				result.projectId = Integer.parseInt(val);
				
				//unique key from the test referring issue				
				val = req.getParameter("issueKey");
				if(val==null){
					
					return null;
				}
				result.issueKey = val;
				
				//Page
				val = req.getParameter("page");
				if(val==null){
										
					result.page = null;
					
				} else {

					result.page = Integer.parseInt(val);
				}
				
				return result;				
			
			} catch (Exception ex){
								
				this._loggerHelper.error(ex);
				return null;
			}
			
		} finally {
			
			this._loggerHelper.end("getRequestGetParametersData");
		}	
	}
	
	/**
	 * Gets request doPost data for the delete operation
	 * @param req Current request
	 * @return Request doPost data - NULL in case of an error
	 */
	private RequestDeleteParameterData getRequestDeleteParameterData(HttpServletRequest req){
	
		this._loggerHelper.start("getRequestDeleteParameterData");
		this._loggerHelper.param(req);

		RequestDeleteParameterData result;
								
		try
		{
			result = new RequestDeleteParameterData();	
					
			JSONObject obj = ServletHelper.readJsonBody(req);
			
			//id of project
			result.projectId = obj.getLong("projectId");			

			//Unique identifier for parameter
			result.paramId = obj.getLong("paramId");
			
			return result;						
		}
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			return null;
		}
		finally
		{
			this._loggerHelper.end("getRequestDeleteParameterData");
		}			
	}
	
	/**
	 * Gets request doPost data for adding a new parameter 
	 * @param req Current request
	 * @return Request doPost data - NULL in case of an error
	 */
	private RequestContentParameterData getRequestAddParameterData(HttpServletRequest req){
	
		this._loggerHelper.start("getRequestAddParameterData");
		this._loggerHelper.param(req);

		RequestContentParameterData result;
				
		try
		{
			result = new RequestContentParameterData();
			
			JSONObject obj = ServletHelper.readJsonBody(req);
			
			//id od project
			result.projectId = obj.getLong("projectId");
			
			//Unique key from the test referring issue
			result.issueKey = obj.getString("issueKey");
			
			//Unique identifier for parameter
			result.paramId = null;
			
			//Unique key for parameter
			result.paramKey = obj.getString("paramKey");			
					
			//Value of parameter
			result.paramValue = obj.getString("paramValue");
	
			return result;			
		}
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			return null;
		}
		finally
		{
			this._loggerHelper.end("getRequestAddParameterData");
		}			
	}
	
	/**
	 * Gets request doPost data for editing a exiting parameter 
	 * @param req Current request
	 * @return Request doPost data - NULL in case of an error
	 */
	private RequestContentParameterData getRequestEditParameterData(HttpServletRequest req){
	
		this._loggerHelper.start("RequestEditParameterData");
		this._loggerHelper.param(req);

		RequestContentParameterData result;
									
		try
		{
			result = new RequestContentParameterData();
			
			JSONObject obj = ServletHelper.readJsonBody(req);
			
			//id of project
			result.projectId = obj.getLong("projectId");			
			
			//Unique key from the test referring issue
			result.issueKey = obj.getString("issueKey");
					
			//Unique identifier for parameter
			result.paramId = obj.getLong("paramId");
			
			//Unique key for parameter
			result.paramKey = obj.getString("paramKey");			
					
			//Value of parameter
			result.paramValue = obj.getString("paramValue");			
			
			return result;		
		}
		catch (Exception ex)
		{
			this._loggerHelper.error(ex);
			return null;
		}
		finally
		{
			this._loggerHelper.end("RequestEditParameterData");
		}			
	}
}
