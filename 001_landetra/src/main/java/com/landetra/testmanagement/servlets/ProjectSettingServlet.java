/*
 * Reads and writes the settings that a user's project view depends on, for a Jira test-management
 * plugin, over HTTP. A GET returns a JSON object with three boolean flags, an executions value and
 * the plugin version. A POST either replaces those values or, when the "op" parameter is
 * "treestate" or "treeselected", saves which nodes of a definition or plan tree are expanded or
 * which node was last selected. Each handler resolves the project, requires it to be activated and
 * the user to hold settings read or write access, then loads the settings through the settings
 * service, changes them and stores them back. Any failed check throws the private BadData
 * exception, which the handler turns into a bad-request response.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.RequestSettingsData;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestExecutionCacheService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet whose collaborators all come in through the constructor; per-request state lives only in
 * locals and the small request holder classes below.
 */
public class ProjectSettingServlet extends HttpServlet {
	
	private final TemplateRenderer _engine;
	/**
	 * Jira's user manager, passed together with the SAL user manager on the next line to the
	 * authenticated-access check in both doGet and doPost.
	 */
	private final UserManager _jiraUserManager;
	private final com.atlassian.sal.api.user.UserManager _userManager;
	private final LoginUriProvider _loginUriProvider;
	private final UrlHelper _urlHelper;
	private final ProjectSettingsService _projectSettingsService;
	private final TestPlanService  _testPlanService;
	private final ProjectManager _projectManager;
	private final PermissionAccessService _permissionAccess;
	/**
	 * Created in the constructor for this class and used to log the start, parameters, errors and
	 * end of each method.
	 */
	private final LoggerHelper loggerHelper;
	/**
	 * Holds the executions value, which is kept apart from the ProjectSettings entity: it is read
	 * by user key and project id in handleGet and written in handlePut.
	 */
	private final TestExecutionCacheService testExecutionCacheService;
	
    public ProjectSettingServlet(TemplateRenderer engine, UserManager jiraUserManager, 
            com.atlassian.sal.api.user.UserManager userManager, LoginUriProvider loginUriProvider,
            UrlHelper  urlHelper, ProjectSettingsService projectSettingsService,
            ProjectManager projectManager, TestPlanService testPlanService, 
            PermissionAccessService permissionAccess, TestExecutionCacheService testExecutionCacheService)
    {
    	_engine=engine;
    	_jiraUserManager=jiraUserManager;
    	_userManager=userManager;
    	_loginUriProvider=loginUriProvider;
    	_urlHelper=urlHelper;
    	_projectSettingsService=projectSettingsService;
    	_projectManager=projectManager;
    	_testPlanService=testPlanService;
    	_permissionAccess=permissionAccess;
    	this.testExecutionCacheService = testExecutionCacheService;
    	
    	loggerHelper = new LoggerHelper(ProjectSettingServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
    	// The access check runs before the license check, but its result is only acted on after
    	// the license check passes, so an unlicensed instance returns without redirecting.
    	loggerHelper.start("doGet");
    	loggerHelper.param(req, resp);
    	ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
                    
        if(!LicenseUtil.checkLicense(this._engine, resp))
                {
                	return;
                }

        // A non-null redirect means the caller is not authenticated; a GET sends the browser to
        // that address, while doPost answers with not-authorized instead.
        if (check.redirect != null)
        {
        	resp.sendRedirect (check.redirect);
        	return;
        }
        
        handleGet(check, req, resp);
    	loggerHelper.end("doGet");
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
    	loggerHelper.start("doPost");
    	loggerHelper.param(req, resp);
    	ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper, _jiraUserManager, _userManager);
                    
        if(!LicenseUtil.checkLicense(this._engine, resp))
                {
                	return;
                }

        if (check.redirect != null)
        {
        	ServletHelper.sendNotAuth(resp);
        	return;
        }
        
        // The operation is chosen by query parameter, and the matching JSON body is parsed before
        // the handler runs; any other or missing "op" value is treated as a full settings update.
        String op = req.getParameter("op");
        
        if (op != null && op.compareTo("treestate") == 0)
        {
        	handleTreeState(check, req, resp, getRequestTreeSaveData(req));
        }
        else if (op != null && op.compareTo("treeselected") == 0)
        {
        	handleTreeSelected(check, req, resp, getRequestTreeSelectedData(req));
        }
        else
        {
        	handlePut(check, resp, getRequestSettingsData(req));
        }
    	loggerHelper.end("doPost");
    }
    
    private void handleGet(ServletHelper.CheckResult check, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
    	loggerHelper.start("handleGet");
    	loggerHelper.param(check, req, resp);
    	try
    	{
        	try
        	{
        		// The project id comes from the "prj" query parameter. For example "prj=10000"
        		// parses to 10000, while a missing value or "abc" throws BadData and ends in a
        		// bad-request response.
        		String prjVal = req.getParameter(this.PRJ);
        		if (prjVal == null)
        			throw new BadData(); 
        		
        		long prjId;
        		
        		try
        		{            			
        			prjId = Long.parseLong(prjVal);
        		}
        		catch(Exception ex)
        		{
            		throw new BadData();
        		}

    	        Project prj = _projectManager.getProjectObj(prjId);
    	        if (prj == null)
    	        	throw new BadData(); 
    	        
    	        // Projects where the plugin is not activated are refused in the same way as
    	        // unknown ones, so the client cannot tell the two cases apart.
    	        if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
    	        {
            		throw new BadData();
    	        }

    	        if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.SETTINGS_READ))
    	        {
            		throw new BadData();
    	        }

    	        ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
    	        
    	        JSONObject jsonTop = new JSONObject();
    	        
    	        // Each stored flag goes through the service's isBooleanTrue with true as its
    	        // second argument before being written under the same key that the POST body uses.
    	        jsonTop.put(this.AUTO_NUM, _projectSettingsService.isBooleanTrue(settings.getAutoNumbering(), true));
    	        jsonTop.put(this.SHOW_TOOLTIPS, _projectSettingsService.isBooleanTrue(settings.getShowTreeTooltips(), true));
    	        jsonTop.put(this.LAST_POSITION, _projectSettingsService.isBooleanTrue(settings.getLastPosition(), true));
    	        // The executions value is looked up by the user's key and the numeric project id,
    	        // not from the ProjectSettings entity.
    	        jsonTop.put(ProjectSettingServlet.EXECUTIONS_STRING, testExecutionCacheService.getProjectExecutionSettings(check.appUser.getKey(), prjId));
    	        
    	        // The version is read inside the same try block, so a failed plugin lookup also
    	        // ends in a bad-request response.
    	        jsonTop.put(this.VERSION, getVersionString());
    	        
    	        ServletHelper.writeJsonBody(resp, jsonTop);
    	        
        	}
        	catch(Exception ex)
        	{
        		ServletHelper.sendBadRequest(resp);
        		loggerHelper.error(ex);
        	}	            		    					
    	}
    	finally
    	{
    		loggerHelper.end("handleGet");
    	}

    }

    private void handlePut(ServletHelper.CheckResult check, HttpServletResponse resp, RequestSettingsData data)
    {
    	loggerHelper.start("handlePut");
    	loggerHelper.param(check, resp, data);
    	try
    	{
        	try
        	{
        		// A null here means getRequestSettingsData failed to parse the body, for example
        		// because a required key was missing.
        		if (data == null)
        			throw new BadData();
        		
        		Project prj = _projectManager.getProjectObj(data.getProjectId());
        		if (prj == null)
        			throw new BadData();

    	        if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
    	        {
            		throw new BadData();
    	        }
    	        
    	        // Writing needs SETTINGS_WRITE, while handleGet only needs SETTINGS_READ.
    	        if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.SETTINGS_WRITE))
    	        {
            		throw new BadData();
    	        }
    	        
    	        ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);

    	        // The three booleans are converted back into the entity's stored form with
    	        // mapBoolean, which mirrors isBooleanTrue on the read side.
    	        settings.setAutoNumbering(_projectSettingsService.mapBoolean(data.isAutoNumbering()));
    	        settings.setShowTreeTooltips(_projectSettingsService.mapBoolean(data.isShowTooltips()));
    	        settings.setLastPosition(_projectSettingsService.mapBoolean(data.isLastPosition()));
    	        
    	        // The executions value is written before the project settings are stored, so if
    	        // storing then throws, the executions change has already been applied and the
    	        // client still gets a bad request.
    	        testExecutionCacheService.updateOrCreateExecutionsData(prj.getId(), check.appUser.getKey(), data.getExecutions());


    	        _projectSettingsService.storeProjectSettings(check.appUser, prj, settings);
    	        
            	// An empty JSON object is the success reply for every POST operation.
            	ServletHelper.writeJsonBody(resp, new JSONObject());    	        
        	}
        	catch(Exception ex)
        	{
            	ServletHelper.sendBadRequest(resp);
        		loggerHelper.error(ex);
        	}    		
    	}
    	finally
    	{
    		loggerHelper.end("handlePut");
    	}
    }
    
    private void handleTreeState(ServletHelper.CheckResult check, HttpServletRequest req, HttpServletResponse resp, RequestTreeSaveData data) throws IOException
    {
    	loggerHelper.start("handleTreeState");
    	loggerHelper.param(check, resp, data);
    	try
    	{
        	try
        	{
        		if (data == null)
        			throw new BadData();
        		
        		// The tree type comes from the request path, not from the body; see
        		// determineTreeType for the accepted forms.
        		TypeParam type = determineTreeType(req);
        		if (type == null)
        		{
        	    	// This failure sends the bad-request response directly and returns without
        	    	// logging an error, unlike the BadData paths below.
        	    	ServletHelper.sendBadRequest(resp);
        	    	return;            			
        		}
        		
        		Project prj = _projectManager.getProjectObj(data.projectId);
        		
        		if (prj == null)
        			throw new BadData();
        		
    	        if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
    	        {
            		throw new BadData();
    	        }
        		
    	        if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.SETTINGS_WRITE))
    	        {
            		throw new BadData();
    	        }
    	        
    	        ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
    	        // Plan trees keep their state in a separate per-plan settings record, fetched only
    	        // when the path named a plan.
    	        ProjectSettingsPerPlan settingsPlan = 
    	        		type.myType == ProjectTreeService.TYPE.PLAN ? 
    	        				_projectSettingsService.getProjectSettings(check.appUser, prj, type.plan) : null;
        		
    	        // A body without "opened" clears the saved structure; otherwise the JSON array is
    	        // stored as its string form, e.g. [1,5,9] is saved as "[1,5,9]".
    	        if (data.opened == null)
    	        {
    	        	if (type.myType == ProjectTreeService.TYPE.DEFINITION)
    	        	{
    	        		settings.setNodeStructureForDef(null);
    	        	}
    	        	else if (settingsPlan != null)
    	        	{
    	        		settingsPlan.setNodeStructure(null);
    	        	}
    	        }
    	        else
    	        {
    	        	if (type.myType == ProjectTreeService.TYPE.DEFINITION)
    	        	{
    	        		settings.setNodeStructureForDef(data.opened.toString());
    	        	}
    	        	else if (settingsPlan != null)
    	        	{
    	        		settingsPlan.setNodeStructure(data.opened.toString());
    	        	}
    	        }
    	        
    	        // The project-level settings are stored even for a plan tree, where they were not
    	        // changed; the per-plan record is stored after them when one exists.
    	        _projectSettingsService.storeProjectSettings(check.appUser, prj, settings);

    	        if (settingsPlan != null)
    	        {
    	        	_projectSettingsService.storeProjectSettings(check.appUser, prj, settingsPlan);
    	        }    	        
    	        
            	ServletHelper.writeJsonBody(resp, new JSONObject());     	
        	}
        	catch(Exception ex)
        	{
            	ServletHelper.sendBadRequest(resp);
        		loggerHelper.error(ex);
        	}    		    		
    	}
    	finally
    	{
    		loggerHelper.end("handleTreeState");
    	}
    	
    }

    private void handleTreeSelected(ServletHelper.CheckResult check, HttpServletRequest req, HttpServletResponse resp, RequestTreeSelectedData data) throws IOException
    {
    	loggerHelper.start("handleTreeSelected");
    	loggerHelper.param(check, resp, data);
    	try
    	{
        	try
        	{
        		if (data == null)
        			throw new BadData();

        		TypeParam type = determineTreeType(req);
        		if (type == null)
        			throw new BadData();
        		
        		Project prj = _projectManager.getProjectObj(data.projectId);
        		if (prj == null)
        			throw new BadData();
        		
    	        if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
    	        {
            		throw new BadData();
    	        }     
    	        
    	        if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.SETTINGS_WRITE))
    	        {
            		throw new BadData();
    	        }
        		
    	        ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
    	        ProjectSettingsPerPlan settingsPlan = 
    	        		type.myType == ProjectTreeService.TYPE.PLAN ? 
    	        				_projectSettingsService.getProjectSettings(check.appUser, prj, type.plan) : null;
    	        
    	        String value;
    	        // The service turns the id into a stored node value whose form depends on whether
    	        // the client selected a folder or an item, so the same id is kept apart for the
    	        // two kinds.
    	        if (data.isFolder)
    	        {
    	        	value = _projectSettingsService.formLastFolderNode(data.id);
    	        }
    	        else
    	        {
    	        	value = _projectSettingsService.formLastItemNode(data.id);
    	        
    	        }
    	        
    	        // Definition trees keep the last node on the project settings, plan trees on the
    	        // per-plan record; the storing order below matches handleTreeState.
    	        if (type.myType == ProjectTreeService.TYPE.DEFINITION)
    	        {
    	        	settings.setLastNodeForDef(value);
    	        }
    	        else if (settingsPlan != null)
    	        {
    	        	settingsPlan.setLastNode(value);
    	        }
    	        
    	        _projectSettingsService.storeProjectSettings(check.appUser, prj, settings);

    	        if (settingsPlan != null)
    	        {
    	        	_projectSettingsService.storeProjectSettings(check.appUser, prj, settingsPlan);
    	        }    	        
    	        
            	ServletHelper.writeJsonBody(resp, new JSONObject());             		
        	}
        	catch(Exception ex)
        	{
            	ServletHelper.sendBadRequest(resp);
        		loggerHelper.error(ex);
        	}            		    		
    	}
    	finally
    	{
    		loggerHelper.end("handleTreeSelected");
    	}
    }
    
    
    /**
     * Parses the full settings update from the JSON body, e.g.
     * {"prj":10000,"auto_num":true,"show_tooltips":false,"last_position":true,"executions":20}.
     * Every key is required: a missing key or wrong type makes the org.json getter throw, and the
     * method then logs the error and returns null, which handlePut rejects.
     */
    private RequestSettingsData getRequestSettingsData(HttpServletRequest req)
    {
    	loggerHelper.start("getRequestSettingsData");
    	loggerHelper.param(req);
    	try
    	{
        	try
        	{
    			RequestSettingsData result = new RequestSettingsData();
    			JSONObject obj = ServletHelper.readJsonBody(req);
    	        
    			result.setAutoNumbering(obj.getBoolean(this.AUTO_NUM));
    			result.setShowTooltips(obj.getBoolean(this.SHOW_TOOLTIPS));
    			result.setProjectId(obj.getLong(this.PRJ));
    			result.setLastPosition(obj.getBoolean(this.LAST_POSITION));

    			// The executions value is read as an int, so a boolean or non-numeric string in
    			// the body makes getInt throw and the whole parse returns null.
    			result.setExecutions(obj.getInt(ProjectSettingServlet.EXECUTIONS_STRING));
    			
    			return result;
        	}
        	catch(Exception ex)
        	{
        		loggerHelper.error(ex);
        		return null;
        	}
    	}
    	finally
    	{
    		loggerHelper.end("getRequestSettingsData");
    	}
    }
    
    /**
     * Parses the tree-state body; "prj" is required, while "opened" is optional and stays null
     * when absent, which handleTreeState treats as a request to clear the saved structure.
     */
    private RequestTreeSaveData getRequestTreeSaveData(HttpServletRequest req)
    {
    	loggerHelper.start("getRequestTreeSaveData");
    	loggerHelper.param(req);
    	try
    	{
    		try
            {
    	    	RequestTreeSaveData result = new RequestTreeSaveData();
    			JSONObject obj = ServletHelper.readJsonBody(req); 

    			result.projectId = obj.getLong(this.PRJ);
    			
    			if (obj.has("opened"))
    			{
    				result.opened = obj.getJSONArray("opened");
    			}
    			
    			return result;
             }
             catch(Exception ex)
             {
            	 loggerHelper.error(ex);
            	 return null;
             }    		
    	}
    	finally
    	{
    		loggerHelper.end("getRequestTreeSaveData");
    	}
    }

    /**
     * Parses the selection body, where "prj", "isFolder" and "id" are all required; any missing or
     * mistyped key yields null.
     */
    private RequestTreeSelectedData getRequestTreeSelectedData(HttpServletRequest req)
    {
    	loggerHelper.start("getRequestTreeSelectedData");
    	loggerHelper.param(req);
    	try
    	{
    		try
            {
    	    	RequestTreeSelectedData result = new RequestTreeSelectedData();
    			JSONObject obj = ServletHelper.readJsonBody(req); 

    			result.projectId = obj.getLong(this.PRJ);
    			result.isFolder = obj.getBoolean("isFolder");
    			result.id = obj.getLong("id");
    			
    			return result;
             }
             catch(Exception ex)
             {
            	 loggerHelper.error(ex);
            	 return null;
             }    		
    	}
    	finally
    	{
    		loggerHelper.end("getRequestTreeSelectedData");
    	}
    }
    
    
    
    
    /**
     * Holds the parsed tree-state body; a null opened array means the saved structure is cleared.
     */
    private class RequestTreeSaveData
    {
    	public long projectId;
    	public JSONArray opened;
    }
    
    /**
     * Holds the parsed selection body; isFolder decides which service method builds the stored
     * node value from id.
     */
    private class RequestTreeSelectedData
    {
    	public long projectId;
    	public boolean isFolder;
    	public long id;    	
    }
    
    /**
     * Returns the version of the plugin registered under the key below, or an empty string when
     * the plugin has no information object.
     */
    private String getVersionString()
    {
        PluginInformation pluginInformation = ComponentAccessor.getPluginAccessor().getPlugin("com.landetra.jira.plugins.testmanagement").getPluginInformation();
        if (pluginInformation == null)
            return "";
        
        return pluginInformation.getVersion();
    }    
    
    /**
     * Maps the servlet path info to a tree type. "/def" selects the definition tree. A path such
     * as "/plan/ABC/7" splits on "/" into "", "plan", "ABC" and "7", so the third part is the
     * project key and the fourth is the plan id looked up in that project. Fewer than four parts,
     * an unknown key, a non-numeric id or a missing plan all return null.
     */
    private  TypeParam determineTreeType(HttpServletRequest req)
    {
    	TypeParam result = new TypeParam();
    	String pathInfo = req.getPathInfo();
    	
    	if (pathInfo.equals("/def"))
    	{
    		result.myType = ProjectTreeService.TYPE.DEFINITION;
    		return result; 
    	}
    	else if (pathInfo.startsWith("/plan"))
    	{
    		result.myType = ProjectTreeService.TYPE.PLAN;

    		try
    		{
    			String[] parts = pathInfo.split("\\/");
    			if (parts.length < 4)
    				return null;
    			
    			Project prj = _projectManager.getProjectByCurrentKey(parts[2]);
    			if (prj == null)
    				return null;
    			
    			int planId = Integer.parseInt(parts[3]);
    			result.plan = _testPlanService.getTestPlan(prj, planId);
    			if (result.plan == null)
    			{
    				return null;
    			}
    			
    			return result;
    		}
    		catch(Exception ex)
    		{
    			return null;
    		}    			
    		
    	}
    	else
    		return null;
    }

    /**
     * JSON keys and the GET parameter name; "prj" is used both as the query parameter in handleGet
     * and as the body key in every POST.
     */
    private final String PRJ = "prj";
    private final String AUTO_NUM = "auto_num";
    private final String SHOW_TOOLTIPS = "show_tooltips";
    private final String VERSION = "version";
    private final String LAST_POSITION = "last_position";
    private static final String EXECUTIONS_STRING = "executions";
	private static final long serialVersionUID = 5L;

    /**
     * Thrown by the handlers for every failed check so that control reaches the shared catch,
     * which sends the bad-request response and logs the exception.
     */
    private class BadData extends Exception
    {

		private static final long serialVersionUID = 6L;    	
    }
    
}
