/*
 * Imports a JSON export of test folders and issues into a project, building either test plans or
 * the definition tree. handleImportPlan saves the uploaded file, and importPlanDetails parses it
 * and passes each top-level folder through create into the recursive createFolderPlanWithDetails.
 * That method reuses a matching issue found by getIssue or makes a new one with createIssue, then
 * adds links, test steps and parameters. Results and errors are gathered in the caller's jsonTop
 * object, which is written back as the response. The per-issue fields and errorMessages are
 * instance state shared across one import, and handleImportPlan is synchronized, so imports
 * entering through it run one at a time.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.landetra.fineuploader.RequestParser;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.WithTests;
import com.landetra.testmanagement.model.objects.ConfigurationData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.exception.NoWriteAccessException;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.FineUploaderHandler;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ImportTestServiceImpl implements ImportTestService {

	/**
	 * Keys in jsonTop: ERROR holds a single error code that later failures overwrite, while
	 * ERROR_DETAILS holds an array of readable messages that only grows during an import.
	 */
	private static final String ERROR = "error";
	private static final String ERROR_DETAILS = "error-details";

	private static final String FOLDER_DESCRIPTION = "description";
	private static final String ISSUE_DESCRIPTION = "description";
	private static final String TEST_STEP_DESCRIPTION = "description";
	
	private static final String ISSUE_TYPE = "issuetype";
	private static final String PRIORITY = "priority";
	
	/**
	 * Set from each issue object in createFolderPlanWithDetails before getIssue is called.
	 * getIssue reads issueSummary, issueIssueType and issueDescription from these fields rather
	 * than from its parameters, so the assignments must come before that call.
	 */
	private String issueKey;
	private String issueSummary;
	private String issueIssueType;
	private String issueDescription;
	private String issueStatus;
	private String priority;
	
	/**
	 * Messages already added to ERROR_DETAILS during the current import; reset at the start of
	 * handleImportPlan so addErrorDetail can drop duplicates.
	 */
	private List<String> errorMessages;

	private final FilterHelper _filterHelper;
	private final IssueLinkManager _issueLinkManager;
	private final IssueLinkTypeManager _issueLinkTypeManager;
	private final LoggerHelper _loggerHelper;
	private final ParameterService _parameterService;
	private final ProjectManager _projectManager;
	private final ProjectTreeService _projectTreeService;
	private final TestConfigurationService _testConfigurationService;
	private final TestConfigurationOperationService _testConfigurationOperationService;
	private final TestPlanOperationService _testPlanOperationService;
	private final TestPlanService _testPlanService;
	private final TestStepService _testStepService;
	private final UrlHelper _urlHelper;
	private final WikiRendererHelper _wikiRendererHelper;
	private final IssueService _issueService;
	private final IssueTypeManager _issueTypeManager;
	private final CustomFieldManager _customFieldManager;
	private final OptionsManager _optionsManager;
	private final PriorityManager _priorityManager;
	private final StatusManager _statusManager;
	private final UserSearchService _userSearchService;
	private final VersionManager _versionManager;
		
	/**
	 * Only stores the collaborators; the logger is built here for this class rather than passed
	 * in.
	 */
	public ImportTestServiceImpl(FilterHelper filterHelper, IssueLinkManager issueLinkManager,
			IssueLinkTypeManager issueLinkTypeManager,
			ParameterService parameterService, ProjectManager projectManager,
			ProjectTreeService projectTreeService, TestConfigurationService testConfigurationService,
			TestConfigurationOperationService testConfigurationOperationService, 
			TestPlanOperationService testPlanOperationService,
			TestPlanService testPlanService,
			TestStepService testStepService, UrlHelper urlHelper,
			WikiRendererHelper wikiRendererHelper, IssueService creator, IssueTypeManager issueTypeManager,
			CustomFieldManager customFieldManager, OptionsManager optionsManager, 
			PriorityManager priorityManager, StatusManager statusManager, UserSearchService userSearchService, 
			VersionManager versionManager) {

		this._filterHelper = filterHelper;
		this._issueLinkManager = issueLinkManager;
		this._issueLinkTypeManager = issueLinkTypeManager;
		this._loggerHelper = new LoggerHelper(ImportTestServiceImpl.class);
		this._parameterService = parameterService;
		this._projectManager = projectManager;
		this._projectTreeService = projectTreeService;
		this._testConfigurationService = testConfigurationService;
		this._testConfigurationOperationService = testConfigurationOperationService;
		this._testPlanOperationService = testPlanOperationService;
		this._testPlanService = testPlanService;
		this._testStepService = testStepService;
		this._urlHelper = urlHelper;
		this._wikiRendererHelper = wikiRendererHelper;
		this._issueService = creator;
		this._issueTypeManager = issueTypeManager;
		this._customFieldManager = customFieldManager;
		this._optionsManager = optionsManager;
		this._priorityManager = priorityManager;
		this._statusManager = statusManager;
		this._userSearchService = userSearchService;
		this._versionManager = versionManager;
	}
			
	/**
	 * Exceptions inside the try become a response in the catch block; IOException can still escape
	 * from the response writes in that block or from closing the stream.
	 */
	@Override
	public synchronized void handleImportPlan(
			ServletHelper.CheckResult check,
			HttpServletResponse resp,
			HttpServletRequest req,
			RequestImportPlanData data,
			JSONObject jsonTop, TypeParam tp) throws IOException {

		FileOutputStream fos = null;
		// A fresh list per request, so duplicate messages are filtered only within this import.
		this.errorMessages = new ArrayList<>();
		
		try {
			
			// A null data comes from getOperationImportRequestData failing. The BadData thrown
			// here reaches the catch below, which answers with a bad request because no error code
			// is set yet.
			if (data == null) {
				_loggerHelper.debug("Data is NULL");
				throw new ServletHelper.BadData();
			}
	
			// Checks only the file name's extension, case-sensitively: "plan.json" passes, while
			// "plan.JSON" or "plan.txt" gets the extension-not-json code.
			if(!"json".equals(FilenameUtils.getExtension(data.requestParser.getFilename()))) {
				jsonTop.put(ERROR, "extension-not-json");
				ServletHelper.writeJsonBody(resp, jsonTop);
				return;
			}
			
			FineUploaderHandler fineUploaderHandler = new FineUploaderHandler(req, data.requestParser);
			FineUploaderHandler.UploadInfo uploadInfo = fineUploaderHandler.upload();
			
			// When the upload is not both successful and finished, no import runs and nothing is
			// written to the response here.
			if (uploadInfo.isSuccess() && uploadInfo.isFinished()) {
				
				// The copy is stored under a random UUID name plus the upload's extension, so
				// repeated uploads of the same file do not overwrite one another.
				String fileDirectoryPath = AttachmentUtil.getFilePath("IMPORT", "json", AttachmentType.PLAN);
				String uuidString = UUID.randomUUID().toString();
				File directory = new File(fileDirectoryPath);
				directory.mkdirs();
				String uuid = uuidString + uploadInfo.getFileExtension();
				File uploadFile = new File(directory, uuid);
				fos = new FileOutputStream(uploadFile);
				uploadInfo.getOutput().writeTo(fos);
				// Parses and imports the saved copy; error codes it sets stay in jsonTop and are
				// part of the body written next.
				importPlanDetails(jsonTop, check, uploadFile, tp);
				ServletHelper.writeJsonBody(resp, jsonTop);
	
			}
			
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			// When the failing step put an error code into jsonTop, that code and its details are
			// sent as a JSON body; otherwise a plain bad request is returned.
			if (jsonTop.has(ERROR)) {
				ServletHelper.writeJsonBody(resp, jsonTop);
			} else {
				ServletHelper.sendBadRequest(resp);
			}
			return;
		} finally {
			// Closes the stream that wrote the upload copy, whether or not the import succeeded.
			if(fos!=null)
				fos.close();

			_loggerHelper.end("handleImportPlan");
		}
	}

	/**
	 * The file must hold an object "trees" with "prjKey" and an array "tree"; each tree has
	 * "folders", and each folder has "name", "description", nested "folders" and "issues". Only a
	 * missing file, I/O errors and JSON syntax errors are caught here. BadData, JSONException and
	 * runtime exceptions from casts propagate to the caller.
	 */
	@Override
	public void importPlanDetails(JSONObject jsonTop, ServletHelper.CheckResult check, File importFile, TypeParam tp) throws ServletHelper.BadData, JSONException {
				
		_loggerHelper.start("importPlanDetails");

	    JSONParser parser = new JSONParser();
	    // Shared by every create call of this import: folder id to the issues placed in it, folder
	    // id to its child folder ids, and the ids of the top-level folders.
	    Map<String, ArrayList<Issue>> createdIssuesByFolderId = new HashMap<String, ArrayList<Issue>>();
	    Map<Integer, ArrayList<Integer>> folderHierarchy = new HashMap<Integer, ArrayList<Integer>>();
	    ArrayList<Integer> createdFolderList = new ArrayList<Integer>();
	    
	    Project prj = null;
	    TestPlan importedPlan = null;

		try 
	    {
	    	org.json.simple.JSONObject obj;
	    	// try-with-resources closes the reader as soon as parsing is done.
	    	try (Reader reader = new FileReader(importFile)) {
	    		obj = (org.json.simple.JSONObject) parser.parse(reader);
	    	}
	        org.json.simple.JSONObject treesObj = (org.json.simple.JSONObject) obj.get("trees");
	        String prjKey = (String) treesObj.get("prjKey");
	        // A missing prjKey is handled like an unknown key; escapeHtml turns a null key into
	        // "null" in the message.
	        prj = prjKey != null ? _projectManager.getProjectObjByKey(prjKey) : null;
	        	        	        
	        if (prj == null) {
	        	_loggerHelper.debug("Project is NULL");
	    		jsonTop.put(ERROR, "project-not-exist");
	    		addErrorDetail(jsonTop, escapeHtml(prjKey)+" does not exist");
	    		throw new ServletHelper.BadData();	        	
	        }
	        
	        Configuration cfg = null;
	        List<Configuration> configs = _testConfigurationService.getConfigurations(prj);
	        
		    // Picks the first configuration returned by getTestConfigurations for the project, or
		    // none; every new plan is created with it.
		    if(!configs.isEmpty()) {
				
		    	List<ConfigurationData> result = _testConfigurationOperationService.getTestConfigurations(configs, prj);
				
		        if (!result.isEmpty()) {
		        	cfg = _testConfigurationService.getConfiguration(result.get(0).id.intValue());
		        }
		    }

	        JSONArray treeArray = (JSONArray) treesObj.get("tree");
	        
	        for ( Object tree : treeArray )
	        {
	           org.json.simple.JSONObject treeObj = (org.json.simple.JSONObject) tree;
	           JSONArray folders = (JSONArray) treeObj.get("folders");
	            
	                for ( Object folder : folders )
	                {
	                	// importedPlan is carried across folders, so after the loop it holds the plan
	                	// made from the last top-level folder.
	                	importedPlan = this.create(importedPlan, jsonTop, prj, check, cfg, createdIssuesByFolderId, folderHierarchy, createdFolderList, folder, tp);
		                // For a plan import, each top-level folder is imported a second time as a
		                // definition with no plan, so the same folders and issues also go into the
		                // definition tree. Both passes share the same maps and list.
		                if (ProjectTreeService.TYPE.PLAN.equals(tp.myType)) {
		                	this.create(null, jsonTop, prj, check, cfg, createdIssuesByFolderId, folderHierarchy, createdFolderList, folder,
		                			new TypeParam(ProjectTreeService.TYPE.DEFINITION));
		                }
	                }
	            
	        }
	        
			if (ProjectTreeService.TYPE.PLAN.equals(tp.myType)) {
				// Describes only the plan held in importedPlan, i.e. the one from the last top-level
				// folder.
				jsonTop.put("plan", createJsonFor(importedPlan, prj, WithTests.YES, check.appUser));
			}
	        
	        
		} catch (FileNotFoundException e)
		{
			// These errors are recorded in jsonTop and swallowed, so handleImportPlan still writes
			// the body as a normal response carrying the error code.
			jsonTop.put(ERROR, "file-not-found");
			addErrorDetail(jsonTop, "File not imported successfully");
			_loggerHelper.error(e);
		} catch (IOException e)
		{
			// Other I/O failures are only logged and leave no error code in jsonTop.
			_loggerHelper.error(e);
		} catch (ParseException e)
		{
			jsonTop.put(ERROR, "parse-exception");
			addErrorDetail(jsonTop, "JSON file consists of invalid characters");
			_loggerHelper.error(e);
		}
	      
		_loggerHelper.end("importPlanDetails");
	}
	
	/**
	 * Top-level entry for one folder. It starts the recursion with no existing folder and no
	 * parent, and returns the plan so importPlanDetails can pass it to the next folder. Any
	 * failure, including NoWriteAccessException, becomes BadData, which ends the whole import.
	 * Error codes already put into jsonTop are kept.
	 */
	private TestPlan create(TestPlan importedPlan, JSONObject jsonTop, Project prj, ServletHelper.CheckResult check, Configuration cfg,
            Map<String, ArrayList<Issue>> createdIssuesByFolderId, Map<Integer, ArrayList<Integer>> folderHierarchy,
            ArrayList<Integer> createdFolderList, Object folder, TypeParam tp) throws ServletHelper.BadData
	{
		
		_loggerHelper.start("create");
		_loggerHelper.param(importedPlan, jsonTop, prj, check, cfg, createdIssuesByFolderId,folderHierarchy, createdFolderList, folder, tp);

		try 
		{
			importedPlan = createFolderPlanWithDetails(jsonTop, prj, check, cfg, createdIssuesByFolderId, folderHierarchy, createdFolderList, folder,
					null, null, importedPlan, _issueLinkManager, _issueLinkTypeManager, tp);
		} catch (Exception e)
		{
			_loggerHelper.debug("Error in createFolderPlanWithDetails");
			throw new ServletHelper.BadData();
		}
		
		_loggerHelper.end("create");
		return importedPlan;
	}
	
	/**
	 * Imports one folder and, recursively, its subfolders, then its own issues, so a parent's
	 * issues are handled only after all its descendants are done. Returns the plan it was given
	 * or, for a top-level plan folder, the newly created plan. tp is shared and changed in place,
	 * so the tp.plan set at the top level is what subfolders see.
	 */
	private TestPlan createFolderPlanWithDetails(JSONObject jsonTop, Project prj, ServletHelper.CheckResult checkUser, Configuration cfg,
            Map<String, ArrayList<Issue>> createdIssuesByFolderId, Map<Integer, ArrayList<Integer>> folderHierarchy,
            ArrayList<Integer> createdFolderListOnTheSameLevel, Object folder, ProjectTreeFolder folderResult, ProjectTreeFolder parentFolder,
            TestPlan plan, IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager, TypeParam tp) throws Exception
	{
		_loggerHelper.start("createFolderPlanWithDetails");
		_loggerHelper.param(jsonTop, prj, checkUser, cfg, createdIssuesByFolderId,folderHierarchy, createdFolderListOnTheSameLevel, folder, folderResult, parentFolder, plan, issueLinkManager, issueLinkTypeManager, tp);

		org.json.simple.JSONObject folderJson = (org.json.simple.JSONObject) folder;
       	String folderName = (String) folderJson.get("name");
       	String folderDescription = (String) folderJson.get(FOLDER_DESCRIPTION);
    
       	// Looks for an existing folder with this name under the same parent; definition imports
       	// reuse it, while plan imports replace the result below.
       	folderResult = _projectTreeService.getFolderByName(prj, parentFolder, folderName);

       	if (ProjectTreeService.TYPE.PLAN.equals(tp.myType)) { 

       		// Subfolders of a plan: the parent exists and tp.plan was set when the top-level
       		// folder created the plan, so a new folder is added under the parent.
       		if (parentFolder != null && tp.plan != null) {

				// Points tp at the plan returned by the top-level call, so addFolder attaches the
				// folder to that plan.
				tp.plan = plan;

				folderResult = _projectTreeService.addFolder(prj, folderName, folderDescription, parentFolder, tp); 
			} 
			else {

				// 0 is passed when no configuration was found.
				long configurationIdOptional = cfg != null ? cfg.getID() : 0;
				
				// An error code recorded for an earlier skipped issue is set aside during the
				// check and put back afterwards.
				Object earlierError = jsonTop.remove(ERROR);
				// checkDataForErrors returns false whenever jsonTop holds any error key, hence the
				// removal above. For example, an earlier unknown priority leaves "priority-null",
				// which would otherwise make a valid plan name fail.
				if (!checkDataForErrors(jsonTop, prj, cfg, folderName, folderDescription, plan, configurationIdOptional)) {
					_loggerHelper.debug("checkDataForErrors - bad request");
					throw new ServletHelper.BadData();
				}
				// If the check failed, BadData was thrown before this point, so the check's own
				// code stays in jsonTop.
				if (earlierError != null) {
					jsonTop.put(ERROR, earlierError);
				}

				// Each top-level folder becomes a new test plan named after it; the plan's root
				// folder then receives the folder's subfolders and issues.
				plan = _testPlanService.createTestPlan(prj, folderName, folderDescription, false, cfg);
				folderResult = _projectTreeService.getRootFolderForTestPlan(prj, plan);
				tp.plan = plan;
			}
       	} else {

       		// Definition imports reuse a folder with the same name under the same parent; a new
       		// one is added only when none exists.
       		if (folderResult == null && (parentFolder == null || !parentFolder.equals(folderResult))) {

       			folderResult = _projectTreeService.addFolder(prj, folderName, folderDescription, parentFolder, tp);
       		}
       	}
       	
       	parentFolder = folderResult;
       	
       	// Records this folder among its siblings in the list the caller passed in; for top-level
       	// folders that is importPlanDetails's createdFolderList.
       	createdFolderListOnTheSameLevel.add(folderResult.getID());
       	
       	JSONArray subfolders = (JSONArray) folderJson.get("folders");
       	
       	// Subfolders are collected in a fresh list that is stored as this folder's children
       	createdFolderListOnTheSameLevel = new ArrayList<Integer>();
       	
       	_loggerHelper.debug("Start folder recursion");
       	for ( Object subfolder : subfolders )
        {
       		
       		// folderResult is passed into the child's folderResult parameter, which the child
       		// reassigns at once; parentFolder, now equal to folderResult, becomes the child's
       		// parent. Each child appends its id to the new list.
       		createFolderPlanWithDetails(jsonTop, prj, checkUser, cfg, createdIssuesByFolderId, folderHierarchy, createdFolderListOnTheSameLevel,
                    subfolder, folderResult, parentFolder, plan, issueLinkManager, issueLinkTypeManager, tp);

        }
       	_loggerHelper.debug("End folder recursion");

       	JSONArray issuesJson = (JSONArray) folderJson.get("issues");
       	
       	ArrayList<Issue> createdIssues = new ArrayList<Issue>();        	
       	// Counters for this folder only; for definition imports they are added to running totals
       	// in jsonTop at the end.
       	int createdIssuesAlreadyInTree = 0;
       	int newIssues = 0;
       	
       	_loggerHelper.debug("Start issues JSON");
       	for ( Object issueObj : issuesJson )
        {
        
        	org.json.simple.JSONObject issue = (org.json.simple.JSONObject) issueObj;
        	Issue createdIssue = null;

    		// These assignments feed getIssue, which reads the fields rather than the issue object
    		// for summary, type and description.
    		issueKey = (String) issue.get("key");
    		issueSummary = (String) issue.get("summary");
    		issueIssueType = (String) issue.get("issueType");
    		issueDescription = (String) issue.get(ISSUE_DESCRIPTION);
    		issueStatus = (String) issue.get("status");
    		priority = (String) issue.get("priority");
            // A non-null result is an existing project issue with the same summary, type,
            // description and test steps, which is reused instead of creating a new one.
            Issue issueToAdd = getIssue(prj, checkUser, issue);

            if (issueToAdd != null) {
            	
            	_loggerHelper.debug("Issue to Add: " + issueToAdd.getKey());
            	
            	createdIssue = issueToAdd;
            	List<Issue> issuesInTree = _projectTreeService.getAllIssuesForTree(prj, checkUser.appUser, tp.myType);
            	// Only definition imports check whether the issue is already in the tree; in plan
            	// imports contains is always false, so every matched issue is added to the plan's
            	// folder.
            	boolean contains = tp.myType.equals(ProjectTreeService.TYPE.DEFINITION) && issuesInTree.contains(createdIssue);
            	
				if (contains) {
					_loggerHelper.debug("Contains: true");
					// Counted but not added: an issue already in the definition tree stays where
					// it is, though it is still listed in createdIssues below.
					createdIssuesAlreadyInTree++;
				} else {
					_loggerHelper.debug("Contains: false");
					_projectTreeService.addItem(prj, folderResult, createdIssue.getId(), checkUser.appUser, tp);				    
					newIssues++;
					_loggerHelper.debug("New Issues count: " + newIssues);
				}
            	
            } else {
            	
            	_loggerHelper.debug("No Issue to Add");
            	
            	// Only a new issue needs its attributes, links, test steps and parameters, so
            	// these sections are read only in this branch.
            	org.json.simple.JSONObject attributes = (org.json.simple.JSONObject) issue.get("attributes");
            	JSONArray attributesJson = (JSONArray) attributes.get("attribute");
                
                HashMap<String, String> attributeMap = new HashMap<String, String>();
                    
                for ( Object attribute : attributesJson )
                 {
                    org.json.simple.JSONObject attributeJson = (org.json.simple.JSONObject) attribute;
                    String attributeName = (String) attributeJson.get("name");
                    String attributeValue = (String) attributeJson.get("value");
                    
                    // Assignee, Updated, Reporter, Resolution and Created are dropped; createIssue
                    // sets reporter and assignee to the importing user itself.
                    if (!"Assignee".equals(attributeName) &&
                    	!"Updated".equals(attributeName) && 
                    	!"Reporter".equals(attributeName) && 
                    	!"Resolution".equals(attributeName) && 
                    	!"Created".equals(attributeName)) {
                    	
                    	attributeMap.put(attributeName, attributeValue);
                    	_loggerHelper.debug("Attribute Name: " + attributeName);
                    	_loggerHelper.debug("Attribute Value: " + attributeValue);
                    }
                 }
                
                _loggerHelper.debug("Start createIssue");
                createdIssue = createIssue(jsonTop, prj, checkUser, issueIssueType, issueSummary, issueDescription, priority, issueStatus, attributeMap);
                _loggerHelper.debug("End createIssue");

                // createIssue returns null after recording an error code and detail for an unknown
                // type, priority or status, or for a failed validation. The issue is then skipped,
                // not counted and not added to createdIssues, and the import goes on.
                if (createdIssue == null)
					continue;


				newIssues++;
				_projectTreeService.addItem(prj, folderResult, createdIssue.getId(), checkUser.appUser, tp);

            	issueToAdd = createdIssue;
            	org.json.simple.JSONObject links = (org.json.simple.JSONObject) issue.get("links");
            	
            	JSONArray linksJson = (JSONArray) links.get("link");

                	for (Object link : linksJson) {
                		org.json.simple.JSONObject linkJson = (org.json.simple.JSONObject) link;
                		String linkName = (String) linkJson.get("linkName");
                		String linkSummary = (String) linkJson.get("issueSummary");
                		String linkPriority = (String) linkJson.get("priority");
                		String status = (String) linkJson.get("status");
                		boolean inward = Boolean.parseBoolean((String)linkJson.get("inward"));
                		
                		// The other end of a link is found by summary, status name and priority
                		// name among all project issues. Issues without a priority never match,
                		// and when several match, any one of them may be used. When none matches,
                		// the link is skipped without an error.
                		Issue source = _filterHelper.getAllIssuesForProject(prj, checkUser.appUser).stream()
            				.filter(i -> i.getSummary().equals(linkSummary) 
        	                && i.getStatus().getName().equals(status) 
        	                && i.getPriority() != null
        	                && i.getPriority().getName().equals(linkPriority)
        	                )
                			.findAny().orElse(null);
                		
                		// The link name is compared with the inward or outward name of every link
                		// type, depending on the inward flag. That flag is parsed from a string:
                		// "true" in any letter case gives true, and anything else, including null,
                		// gives false.
                		IssueLinkType linkType = issueLinkTypeManager.getIssueLinkTypes().stream()
				                .filter(l -> inward ? linkName.equals(l.getInward()) : linkName.equals(l.getOutward()))
				                .findAny().orElse(null);
                		
                        // An unknown link type aborts the whole import, unlike an unknown priority
                        // or status, which only skips the issue.
                        if (linkType == null) {							
							_loggerHelper.debug("linkType is NULL");
				    		jsonTop.put(ERROR, "link-type-null");
				    		addErrorDetail(jsonTop, "Project does not have access for Link Type " + escapeHtml(linkName));
				    		throw new ServletHelper.BadData();	        	
                        }
                        
                		if (source != null) {
                			
                			// Outward links run from the new issue to the found one and inward
                			// links the other way, so the stored direction matches the name that
                			// was matched; 1L is passed as the link's sequence.
                			if (!inward) {
                                issueLinkManager.createIssueLink(createdIssue.getId(), source.getId(), linkType.getId(), 1L, checkUser.appUser);
                			} else {
                				issueLinkManager.createIssueLink(source.getId(), createdIssue.getId(), linkType.getId(), 1L, checkUser.appUser);
                			}
                		}
                		
					}
            		
				    org.json.simple.JSONObject teststeps = (org.json.simple.JSONObject) issue.get("teststeps");
				    JSONArray teststepsJson = (JSONArray) teststeps.get("teststep");

                	// One createTestStep call per array element, in array order.
                	for (Object teststep : teststepsJson) {
                		org.json.simple.JSONObject teststepJson = (org.json.simple.JSONObject) teststep;
                		String testStepName = (String) teststepJson.get("name");
                		String testStepDescription = (String) teststepJson.get(TEST_STEP_DESCRIPTION);
						String testStepResult = (String) teststepJson.get("result");
                		
						_testStepService.createTestStep(createdIssue, testStepName, testStepDescription, testStepResult);
                	}
                	
				    org.json.simple.JSONObject parameters = (org.json.simple.JSONObject) issue.get("parameters");
				    JSONArray parametersJson = (JSONArray) parameters.get("parameter");

                	for (Object parameter : parametersJson) {
                		org.json.simple.JSONObject parameterJson = (org.json.simple.JSONObject) parameter;
                		String parameterKey = (String) parameterJson.get("key");
                		String parameterValue = (String) parameterJson.get("value");
                		
                		// Each parameter is created as a new record and then attached to the new
                		// issue by id.
                		Parameter createdParameter = _parameterService.createParameter(parameterKey, parameterValue);
                		_parameterService.addParameter(createdParameter.getID(), createdIssue.getId());
                	}
                	
				    
            }
            
            // Both reused and new issues are collected for the folder, including those already in
            // the definition tree.
            createdIssues.add(createdIssue);
        }
       	_loggerHelper.debug("End issues JSON");
       	
       	// Both maps are keyed by the folder's id, so a folder imported twice replaces its earlier
       	// entry. For example, two sibling folders of the same name in a definition import share
       	// one folder, and only the later one's issues remain here.
       	createdIssuesByFolderId.put(String.valueOf(folderResult.getID()), createdIssues);
       	folderHierarchy.put(folderResult.getID(), createdFolderListOnTheSameLevel);
       	
       	if (tp.myType.equals(ProjectTreeService.TYPE.DEFINITION)) {
       		// The keys of each folder's issues: org.json would walk an issue object's getters, and
       		// through its attachments and comments back to the issue without end.
       		JSONObject issuesAdded = new JSONObject();
       		// The whole map gathered so far is rewritten on every folder, so after the last folder
       		// IssuesAdded holds every folder of the import, keyed by folder id as a string, e.g.
       		// {"12": ["PRJ-1", "PRJ-2"]}.
       		for (Map.Entry<String, ArrayList<Issue>> folderIssues : createdIssuesByFolderId.entrySet()) {
       			issuesAdded.put(folderIssues.getKey(), folderIssues.getValue().stream().map(Issue::getKey).collect(Collectors.toList()));
       		}
       		jsonTop.put("IssuesAdded", issuesAdded);

       		// The totals are increased only when jsonTop already holds them; nothing here creates
       		// them, so they appear only if the caller put in starting values.
       		if (jsonTop.has("TotalIssuesAdded")) {
       			jsonTop.put("TotalIssuesAdded", (Integer)jsonTop.get("TotalIssuesAdded") + createdIssues.size());
       		}
       		
       		if (jsonTop.has("TotalNewIssues")) {
       			jsonTop.put("TotalNewIssues", (Integer)jsonTop.get("TotalNewIssues") + newIssues);
       		}

       		if (jsonTop.has("TotalIssuesAlreadyInTree")) {
               	jsonTop.put("TotalIssuesAlreadyInTree", (Integer)jsonTop.get("TotalIssuesAlreadyInTree") + createdIssuesAlreadyInTree);
       		}
       		
       		// Maps each folder id to the ids of its direct subfolders; a folder with no subfolders
       		// maps to an empty list.
       		jsonTop.put("folderHierarchy", folderHierarchy);       		
       	}
		
       	_loggerHelper.end("createFolderPlanWithDetails");
       	return plan;
	}
       	
	/**
	 * Builds and validates a new issue in the project from the exported fields. Returns null,
	 * after recording an error code and detail, when the issue type, priority or status name is
	 * unknown or validation fails. Throws NoWriteAccessException when validation reports
	 * FORBIDDEN.
	 */
	private Issue createIssue(JSONObject jsonTop, Project prj, ServletHelper.CheckResult checkUser, String issueType,
            String summary, String description, String priority, String status, HashMap<String, String> attributeMap) throws JSONException, NoWriteAccessException
	{
		
		_loggerHelper.start("createIssue");
		_loggerHelper.param(jsonTop, prj, checkUser, issueType, summary, description, priority, status, attributeMap);
		
		IssueInputParameters issueIP = _issueService.newIssueInputParameters();
		issueIP.setProjectId(prj.getId());
		// The importing user becomes both reporter and assignee of every imported issue.
		issueIP.setReporterId(checkUser.user.getName());
		issueIP.setAssigneeId(checkUser.user.getName());
		
		// The issue type is matched by exact name among all issue types that the manager returns.
		// A type the project does not allow is left to validateCreate, whose issuetype error is
		// reworded below.
		IssueType it = this._issueTypeManager.getIssueTypes().stream()
                .filter(candidateType -> issueType.equals(candidateType.getName()))
                .findAny().orElse(null);

		if (it == null) {
			jsonTop.put(ERROR, "issue-type-null");
			addErrorDetail(jsonTop, "Issue Type: <b>"+escapeHtml(issueType)+"</b> is not supported in this project.");
    		return null;
		} else {
			issueIP.setIssueTypeId(it.getId());
		}
		
		issueIP.setSummary(summary);
		
		issueIP.setDescription(description);

		for (Map.Entry<String, String> entry : attributeMap.entrySet())
		{
			_loggerHelper.debug("Entry Key: " + entry.getKey());
			_loggerHelper.debug("Entry Value: " + entry.getValue());
			
			// Labels go to the "labels" field. Every other attribute name is looked up as a custom
			// field name, and names with no such field are ignored.
			if ("Labels".equals(entry.getKey())) {
				// Split on the ", " that the export joins the labels with: "a, b" gives "a" and "b".
				issueIP.addCustomFieldValue("labels", entry.getValue().split(", "));
	    	} else {
	        	
	    		CustomFieldManager customFieldManager = ComponentAccessor.getComponent(CustomFieldManager.class);
	    		
	            Collection<CustomField> customFields = customFieldManager.getCustomFieldObjectsByName(entry.getKey());
	            
	            // When several custom fields share the name, the first one returned gets the
	            // value; null or empty values are not set.
	            if (!customFields.isEmpty()) {
	            	_loggerHelper.debug("Custom Field ID: " + customFields.iterator().next().getId());
	            	if (null != entry.getValue() && !entry.getValue().equals("")) {
	            		issueIP.addCustomFieldValue(customFields.iterator().next().getId(), new String[] {entry.getValue()});	            		
	            	}
	            }
	    	}
		}
		
    	// Priority and status are matched by exact name like the issue type. The first unknown
    	// name ends the call, so an unknown priority means the status is never checked.
    	Priority prio = this._priorityManager.getPriorities().stream()
                .filter(candidatePriority -> priority.equals(candidatePriority.getName()))
                .findAny().orElse(null);

		if (prio == null) {
			jsonTop.put(ERROR, "priority-null");
			addErrorDetail(jsonTop, "Priority: <b>"+escapeHtml(priority)+"</b> is not supported in this project.");
    		return null;
		} else {
			issueIP.setPriorityId(prio.getId());
		}
		
		Status stat = this._statusManager.getStatuses().stream()
                .filter(candidateStatus -> status.equals(candidateStatus.getName()))
                .findAny().orElse(null);

		if (stat == null) {
			jsonTop.put(ERROR, "status-null");
			addErrorDetail(jsonTop, "Status: <b>"+escapeHtml(status)+"</b> is not supported in this project.");
    		return null;
		} else {
			issueIP.setStatusId(stat.getId());
		}
		
		IssueService.CreateValidationResult issue = _issueService.validateCreate(checkUser.appUser, issueIP);

		ErrorCollection errors = issue.getErrorCollection();
		// A FORBIDDEN reason ends the import through NoWriteAccessException before the individual
		// errors are read.
		checkUserForbidden(jsonTop, errors);

		if (issue.getErrorCollection() != null && issue.getErrorCollection().hasAnyErrors()) {
			// Each validation error becomes a detail. Errors on the issuetype and priority keys
			// are reworded to name the imported value; others keep the validator's own text.
			for (Map.Entry error : issue.getErrorCollection().getErrors().entrySet()) {
				
				String errorMessage = error.getValue().toString();
				
				switch (error.getKey().toString()) {
					case ISSUE_TYPE:
						errorMessage = "Issue Type: <b>"+escapeHtml(issueType)+"</b> is not supported in this project.";
						break;
					case PRIORITY:
						errorMessage = "Priority: <b>"+escapeHtml(priority)+"</b> is not supported in this project.";
						break;
				}
				 
				addErrorDetail(jsonTop, errorMessage);
			}
			// Set after the details, so creation-error replaces any code left by an earlier issue.
			jsonTop.put(ERROR, "creation-error");
			return null;
		}

		_loggerHelper.end("createIssue");
		return _issueService.create(checkUser.appUser, issue).getIssue();
	}	
	
	/**
	 * Finds an existing project issue that matches the imported one, or returns null. Summary,
	 * type and description come from the issueSummary, issueIssueType and issueDescription fields,
	 * while the test steps come from the issue object. An empty imported description matches an
	 * issue with no description.
	 */
	private Issue getIssue(Project prj, ServletHelper.CheckResult checkUser,
			org.json.simple.JSONObject issue) throws Exception {
		
		_loggerHelper.start("getIssue");
		_loggerHelper.param(prj, checkUser, issue);
		
		Issue issueToAdd = null;
				
		_loggerHelper.debug("Start getIssueList");
		List<Issue> issueList = 
				_filterHelper.getAllIssuesForProject(prj, checkUser.appUser).stream()
				.filter(listed -> listed.getSummary().equals(issueSummary) 
				&& listed.getIssueType().getName().equals(issueIssueType)
				&& ("".equals(issueDescription) && listed.getDescription() == null ||
				listed.getDescription() != null && listed.getDescription().equals(issueDescription))
				).collect(Collectors.toList());
		_loggerHelper.debug("IssueList size: " + issueList.size());
		_loggerHelper.debug("End getIssueList");
		
	    org.json.simple.JSONObject teststeps = (org.json.simple.JSONObject) issue.get("teststeps");
	    JSONArray teststepsJson = (JSONArray) teststeps.get("teststep");		
	    
        // A candidate must have exactly as many test steps as the JSON lists, and each named step
        // must exist on it with the same name, description and result; steps with a null or empty
        // name are counted but not compared. For example, JSON with two steps skips a candidate
        // with three, and rejects a two-step candidate whose second step has a different result.
        for (Issue i : issueList) {
        	
        	if (_testStepService.getTestStepAmount(i) != teststepsJson.size()) {
        		continue;
        	}
        	
        	issueToAdd = i;
        	
        	_loggerHelper.debug("Start teststepsJson");
        	for (Object teststep : teststepsJson) {
        		org.json.simple.JSONObject teststepJson = (org.json.simple.JSONObject) teststep;
        		String testStepName = (String) teststepJson.get("name");
        		String testStepDescription = (String) teststepJson.get(TEST_STEP_DESCRIPTION);
				String testStepResult = (String) teststepJson.get("result");
        		
        		if (null != testStepName && !testStepName.equals("")) {
        			TestStep testStep = _testStepService.getTestStep(i, testStepName, testStepDescription, testStepResult);
		        
        			if (testStep == null) {
        				_loggerHelper.debug("Null Test Step");
        				issueToAdd = null;
        				break;
        			}
        		}
        	}
        	_loggerHelper.debug("End teststepsJson");
        	// The first full match ends the search; later candidates are not checked.
        	if (issueToAdd != null) {
        		break;
        	}
        }
        
        _loggerHelper.end("getIssue");
        return issueToAdd;
	}
	
	/**
	 * Only the FORBIDDEN reason is handled here; other errors are left to the loop in createIssue.
	 */
	private void checkUserForbidden(JSONObject jsonTop, ErrorCollection errors) throws NoWriteAccessException, JSONException {

		if (errors != null && errors.getReasons() != null) {
			if (errors.getReasons().contains(ErrorCollection.Reason.FORBIDDEN)) {
				jsonTop.put(ERROR, "creation-error");
				addErrorDetail(jsonTop, "User has no write access");
				throw new NoWriteAccessException();
			}
		}
	}
	
	/**
	 * null becomes "null". & is replaced first so the entities added afterwards are not escaped
	 * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
	 */
	private static String escapeHtml(String text) {
		return String.valueOf(text)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
	
	/**
	 * Appends {"message": errorValue} to the ERROR_DETAILS array, creating the array on first use,
	 * unless the same text was already added in this import. For example, two issues with the same
	 * unknown priority yield one detail.
	 */
	private void addErrorDetail(JSONObject jsonTop, String errorValue) throws JSONException {
		
		if (!errorMessages.contains(errorValue)) {
			errorMessages.add(errorValue);
			JSONObject errorDetail = new JSONObject();
            errorDetail.put("message", errorValue);
            jsonTop.put(ERROR_DETAILS, jsonTop.has(ERROR_DETAILS) ? ((org.json.JSONArray) jsonTop.get(ERROR_DETAILS)).put(errorDetail) : new org.json.JSONArray().put(errorDetail));
		}
	}
	
	/**
	 * Builds a JSON summary of a plan, with its description also rendered to HTML. truncatable is
	 * true when the description is longer than 40 characters, and a null description counts as
	 * empty. configName appears only for a configuration id above 0 that still resolves, and tests
	 * only with WithTests.YES and a non-null user. valid is true only when the plan is neither
	 * copying nor failed copying.
	 */
	@Override
	public JSONObject createJsonFor(TestPlan plan, Project prj, WithTests withTests, ApplicationUser appUser) 
			throws JSONException 
	{
	
		JSONObject json = new JSONObject();
		json.put("name", plan.getName());
		json.put("id", plan.getID());
		json.put("description", plan.getDescription());
		json.put("descriptionHtml", _wikiRendererHelper.getHtmlForText(plan.getDescription()));
		json.put("truncatable", Objects.toString(plan.getDescription(), "").length() > 40);
		json.put("url", _urlHelper.createUrlFor(prj, plan));
		json.put("configId", plan.getConfiguration());
		json.put("allowSkip", plan.getAllowSkip());
		if (plan.getConfiguration() > 0) {
			Configuration configuration = _testConfigurationService.getConfiguration(plan.getConfiguration());
			if (configuration != null) {
				json.put("configName", configuration.getName());
			}
		}
		if(withTests == WithTests.YES && appUser != null)
			json.put("tests", createJsonForTests(plan, appUser, prj));
		json.put("copying", plan.getCopying());
		json.put("copyFailed", plan.getCopyingFailed());
		json.put("valid", !plan.getCopying() && !plan.getCopyingFailed());
		return json;
	}
	
	/**
	 * Counts each entry of the plan's test map once and sums the lengths of the step lists, so a
	 * null list counts as a test with no steps. For example, {1: [a, b], 2: null} gives tests 2
	 * and steps 2.
	 */
	@Override
	public JSONObject createJsonForTests(TestPlan plan, ApplicationUser appUser, Project prj) throws JSONException 
	{
		int tests = 0;
		int steps = 0;
	
		Map<Long, List<TestStep>> testsAndSteps = _testPlanOperationService.getTestsAndSteps(prj, appUser, plan);
		
		for (List<TestStep> stepList : testsAndSteps.values()) {
			
			tests += 1;
			
			if(stepList != null)
				steps += stepList.size();
		}
		
		JSONObject json = new JSONObject();
		json.put("tests", tests);
		json.put("steps", steps);
		
		return json;
	}

	/**
	 * Turns the service's check result into an error code in jsonTop. It returns true only when
	 * jsonTop has no "error" key afterwards, so an error left there by any earlier step also makes
	 * it return false. Check results other than the five handled add nothing.
	 */
	@Override
	public boolean checkDataForErrors(
			JSONObject jsonTop,
			Project prj,
			Configuration cfg,
			String name,
			String description,
			TestPlan plan,
			Long configurationId) throws JSONException
	{

		_loggerHelper.start("checkDataForErrors");
		_loggerHelper.param(jsonTop, prj, cfg, name, description, plan, configurationId);
		
		EnumConstants.TESTPLANCHECK checkResult = _testPlanService.checkTestPlanDataForErrorsEnum(prj, cfg, name, description, plan, configurationId);
			
		if(checkResult.equals(EnumConstants.TESTPLANCHECK.NAMEEMPTY))
		{
			jsonTop.put("error", "name-empty");
			_loggerHelper.debug("Data error - name-empty");
		}
		else if(checkResult.equals(EnumConstants.TESTPLANCHECK.NAMELENGTH))
		{
			jsonTop.put("error", "name-too-long");
			jsonTop.put("errorLength", 450);
			_loggerHelper.debug("Data error - name-too-long");
		}
		else if(checkResult.equals(EnumConstants.TESTPLANCHECK.EXISTS))
		{
			jsonTop.put("error", "name-exists");
			_loggerHelper.debug("Data error - name-exists");
		}
		else if (checkResult.equals(EnumConstants.TESTPLANCHECK.DESCRIPTIONLENGTH))
		{
			jsonTop.put("error", "description-too-long");
			jsonTop.put("errorLength", ServiceConstants.DESCRIPTION_LENGTH);
			_loggerHelper.debug("Data error - description-too-long");
		}
		else if (checkResult.equals(EnumConstants.TESTPLANCHECK.CONFIG))
		{
			jsonTop.put("error", "config-invalid");
			_loggerHelper.debug("Data error - config-invalid");
		}
		
		_loggerHelper.end("checkDataForErrors");
		return !jsonTop.has("error");
	}
	
	/**
	 * Wraps the upload's RequestParser for handleImportPlan. Any failure is logged and yields
	 * null, which handleImportPlan answers with a bad request.
	 */
	@Override
	public RequestImportPlanData getOperationImportRequestData(HttpServletRequest req, ServletContext servletContext)
	{
		_loggerHelper.start("getOperationImportRequestData");
		_loggerHelper.param(req);
		
		try
		{
			RequestParser requestParser = FineUploaderHandler.getRequestParser(req, servletContext);
				
			RequestImportPlanData result = new RequestImportPlanData();
			result.requestParser = requestParser;			
				
			return result;
		}		
		catch (Exception ex)
		{
			_loggerHelper.error(ex);
		}
		finally
		{
			_loggerHelper.end("getOperationSaveFilterRequestData");
		}

		return null;
	}
	

	/**
	 * An inner class, so each instance is tied to an ImportTestServiceImpl. It carries the parsed
	 * upload whose file name and content handleImportPlan uses.
	 */
	public class RequestImportPlanData
	{		
		public RequestParser requestParser;
	}
}
