package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.ImportTestService;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet {
	/**
	 * Thrown only to leave a handler early; every handler catches it, like any other exception,
	 * and answers with a bad request.
	 */
	private class BadData extends Exception {
		private static final long	serialVersionUID	= 4L;
	}

	private final ProjectTreeService _projectTreeService;
	private final LoggerHelper loggerHelper;
	private final ProjectManager _projectManager;
	private final ImportTestService _importTestService;	
	private final IssueFactory _issueFactory;
	private final IssueManager _issueManager;
	private final UrlHelper _urlHelper;
	private final ProjectSettingsService _projectSettingsService;
	private final IssueLinkTypeManager _linkTypeManager;
	private final IssueLinkManager _linkManager;	
	private final PermissionAccessService _permissionAccess;
	private final ProjectTreeFilterService _projectTreeFilterService;
	private final IssueOperationService _issueOperationService;

	private class RequestDataCreateIssueInit {
		public long projectId;
		public AddIssueSessionData sessionData;
	}

	private class RequestDataCreateIssue {
		public long projectId;
		public long issueProjectId;
		public String issueType;
		public String summary;
		public String description;
		/**
		 * Compared with typeParam.rootId first, so the root folder is reached without a lookup.
		 */
		public long folderId;      
		public String sourceIssueKey = null;
		/**
		 * Values of zero or below mean no link; only a positive id is looked up.
		 */
		public long linkTypeId = -1;
		public FilterArg filterArg;
	}   

	private class RequestDataCreateIssueIssueTypes {
		public long projectId;
	}

	private class RequestDataLinkIssue {
		public long projectId;
		public String issueKeyToLinkTo;
		public long linkTypeId;
		public String linkTypeDirection;
		public ArrayList<String> issueKeys;
	}    
	
	private class RequestDataDeleteLink {
		public long projectId;
		public String sourceKey;
		public String destinationKey;
		public long linkTypeId;
		public long linkId;
	}

	/**
	 * Lists every project where the user may create issues, but the issue types come from the tree
	 * project only; issueTypes can fetch those of another project.
	 */
	private void handleCreateIssueInit(ServletHelper.CheckResult check, HttpServletResponse resp, 
			TypeParam typeParam, RequestDataCreateIssueInit data) throws IOException {
		loggerHelper.start("handleCreateIssueInit");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			ArrayList<Project> projects = new ArrayList<Project>();
			Iterator<Project> it = _projectManager.getProjectObjects().iterator();
			while (it.hasNext()) {
				Project p = it.next();
				if (_permissionAccess.hasAccess(check.appUser, p, PermissionAccessService.AccessByPrj.CREATE_ISSUE))
					projects.add(p);
			}

			Collection<IssueType> issueTypes = prj.getIssueTypes();

			JSONObject json = createCreateIssueInitJsonFor(projects, issueTypes);

			// Session data is echoed back only when the request sent it.
			if (data.sessionData != null)
				json.put("sessionData", createJSONForSessionData(data.sessionData));

			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssueInit");
		}
	}

	/**
	 * The tree project (projectId) and the project that receives the new issue (issueProjectId)
	 * may differ, so the tree write right and the create right are checked separately.
	 */
	private void handleCreateIssue(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, RequestDataCreateIssue data) throws IOException {
		loggerHelper.start("handleCreateIssue");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			Project prjNewIssue = _projectManager.getProjectObj(data.issueProjectId);
			if (prjNewIssue == null)
				throw new BadData();

			if (!_permissionAccess.hasAccess(check.appUser, prjNewIssue, PermissionAccessService.AccessByPrj.CREATE_ISSUE))
				throw new BadData();

			ProjectTreeFolder folder;
			if (data.folderId == typeParam.rootId)
				folder = typeParam.rootFolder;
			else {
				folder = _projectTreeService.getFolder(prj, data.folderId);
				if (folder == null)
					throw new BadData();
			}

			IssueType issueType = null;
			// Issue types are matched by their id string within the target project, so a type from
			// the tree project that the target lacks is rejected.
			Iterator<IssueType> it =prjNewIssue.getIssueTypes().iterator();
			while (it.hasNext()) {
				IssueType cmp = it.next();

				if ((cmp.getId().compareTo(data.issueType)) == 0) {
					issueType = cmp;
				}
			}
			if (issueType == null)
				throw new BadData();

			IssueLinkType linkType = null;
			if (data.linkTypeId > 0) {
				Iterator<IssueLinkType> itLink = _linkTypeManager.getIssueLinkTypes().iterator();
				while (itLink.hasNext()) {
					IssueLinkType l = itLink.next();
					if (l.getId().longValue() == data.linkTypeId)
						linkType = l;
				}
				if (linkType == null)
					throw new BadData();
			}

			Issue issueSource = null;
			// A key that resolves to no issue leaves issueSource null, which later means no link
			// is made rather than a failure.
			if (data.sourceIssueKey != null)
				issueSource = _issueOperationService.getIssueObject(data.sourceIssueKey, check.appUser);

			MutableIssue issueBuilder = _issueFactory.getIssue();
			issueBuilder.setProjectObject(prjNewIssue);
			issueBuilder.setIssueTypeObject(issueType);
			issueBuilder.setSummary(data.summary);
			issueBuilder.setReporter(check.appUser);
			if (data.description != null && data.description.length() > 0)
				issueBuilder.setDescription(data.description.replaceAll("\r", ""));

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("issue", issueBuilder);
			// The issue exists from here on; if adding the tree item or building the reply fails,
			// the issue stays and the client still gets a bad request.
			Issue issueNew = _issueManager.createIssueObject(check.appUser, values);

			ProjectTreeItem item = _projectTreeService.addItem(prj, folder, issueNew.getId().longValue(), check.appUser, typeParam);

			// Without a complete link the whole folder content is returned so the client can
			// redraw it; with a link only the new item is returned.
			if (data.sourceIssueKey == null || issueSource == null || linkType == null) {
				List<ProjectTreeFolder> folders = _projectTreeService.getChildrenFolders(prj, folder, typeParam.myType);
				List<ProjectTreeItem> items = _projectTreeService.getItemsInFolder(prj, folder, typeParam.myType, check.appUser);
				ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);

				JSONObject jsonTop = createJsonForFolderContents(prj, typeParam, check.appUser, folders, getFilteredItems(check.appUser, data.filterArg, items),
						determineTreeNumberingPrefixFor(settings, prjNewIssue, folder, typeParam));
				jsonTop.put("createdIssue", createJsonFor(typeParam, check.appUser, item));
				ServletHelper.writeJsonBody(resp, jsonTop);
			} else {
				// The source issue is the link's source and the new issue its destination.
				_linkManager.createIssueLink(issueSource.getId(), issueNew.getId(), linkType.getId(), 1L, check.appUser);

				JSONArray jsonIssues = new JSONArray();
				jsonIssues.put(createJsonFor(typeParam, check.appUser, item));

				JSONObject jsonTop = new JSONObject();
				jsonTop.put("issues", jsonIssues);
				jsonTop.put("createdIssue", createJsonFor(typeParam, check.appUser, item));
				ServletHelper.writeJsonBody(resp, jsonTop);
			}

		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssue");
		}
	}

	private void handleCreateIssueIssueTypes(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataCreateIssueIssueTypes data) throws IOException {
		loggerHelper.start("handleCreateIssueIssueTypes");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE))
					throw new BadData();

			JSONObject jsonTop = new JSONObject();
			jsonTop.put("issueTypes", createJsonFor(prj.getIssueTypes()));

			ServletHelper.writeJsonBody(resp, jsonTop);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleCreateIssueIssueTypes");
		}
	}   

	private void handleImportPlan(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleImportPlan");
		loggerHelper.param(check, resp, req);
		
		JSONObject jsonTop = new JSONObject();
		try {
			// Counters start at zero so the reply carries them even when the import adds nothing.
			jsonTop.put("TotalIssuesAdded", 0);
			jsonTop.put("TotalNewIssues", 0);
			jsonTop.put("TotalIssuesAlreadyInTree", 0);

			_importTestService.handleImportPlan(check, resp, req, _importTestService.getOperationImportRequestData(req, getServletContext()),
					jsonTop, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
		} catch (Exception ex) {
			loggerHelper.error(ex);
			// The import service may have put an error message into jsonTop; that reply is sent in
			// place of a bare bad request.
			if (jsonTop.has("error"))
				ServletHelper.writeJsonBody(resp, jsonTop);
			else
				ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleImportPlan");
		}
	}	
		
	private void handleLinkIssue(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataLinkIssue data) throws IOException {
		loggerHelper.start("handleLinkIssue");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			// Linking is refused for the plan tree.
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				throw new BadData();

			JSONObject json = new JSONObject();

			Issue issueToLinkTo = _issueOperationService.getIssueObject(data.issueKeyToLinkTo, check.appUser);
			if (issueToLinkTo == null)
				throw new BadData();

			// Links are made one key at a time, so a bad key later in the list fails the request
			// after the earlier links already exist.
			for (String issueKey: data.issueKeys) {
				Issue issue = _issueOperationService.getIssueObject(issueKey, check.appUser);			
				if (issue == null)
					throw new BadData();

				// An issue is never linked to itself.
				if (issue.getId().equals(issueToLinkTo.getId()))
					continue;

				// "in" and "inout" both make a single link with the listed issue as source; "out"
				// reverses it. Any other direction makes no link but still answers with success
				// data.
				if (data.linkTypeDirection.equals("in") || data.linkTypeDirection.equals("inout")) {
					_linkManager.createIssueLink(issue.getId(), issueToLinkTo.getId(), data.linkTypeId, 1L, check.appUser);
				}
				else if (data.linkTypeDirection.equals("out")) {
					_linkManager.createIssueLink(issueToLinkTo.getId(), issue.getId(), data.linkTypeId, 1L, check.appUser);
				}
			}

			json.put("issueKey", issueToLinkTo.getKey());
			json.put("issueSummary", issueToLinkTo.getSummary());
			json.put("issueURL", _urlHelper.createUrlFor(issueToLinkTo));
			StringBuilder issueKeys = new StringBuilder();
			// Lists every requested key, skipped ones included, joined with ", ", e.g. "A-1, A-2".
			for (int i=0; i<data.issueKeys.size(); ++i) {
				issueKeys.append(data.issueKeys.get(i));
				if (i < data.issueKeys.size()-1)
					issueKeys.append(", ");
			}
			json.put("issueKeys", issueKeys);
			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleLinkIssue");
		}
	}

	private void handleDeleteLink(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataDeleteLink data) throws IOException {
		loggerHelper.start("handleDeleteLink");
		loggerHelper.param(check, resp, data);

		try {
			if (data == null)
				throw new BadData();

			Project prj = _projectManager.getProjectObj(data.projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION)
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE))
					throw new BadData();

			// Deleting links is refused for the plan tree.
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN)
				throw new BadData();

			IssueLink issueLink = _linkManager.getIssueLink(data.linkId);			
			if (issueLink == null)
				throw new BadData();

			if (data.sourceKey == null || data.destinationKey == null)
				throw new BadData();

			Issue issueSource = _issueOperationService.getIssueObject(data.sourceKey, check.appUser);
			Issue issueDestination = _issueOperationService.getIssueObject(data.destinationKey, check.appUser);
			if (issueSource == null || issueDestination == null)
				throw new BadData();

			// The keys sent must name the link's own source and destination, so a link id cannot
			// be paired with unrelated issues.
			if (!issueSource.getId().equals(issueLink.getSourceId()) || !issueDestination.getId().equals(issueLink.getDestinationId()))
				throw new BadData();

			// The link permission is checked on the source issue only.
			if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.LINK_ISSUES, issueSource, check.appUser))
				throw new BadData();

			_linkManager.removeIssueLink(issueLink, check.appUser);			

			JSONObject json = new JSONObject();
			json.put("success", true);

			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleDeleteLink");
		}
	}
	private void handleSaveFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleSaveFilter");
		loggerHelper.param(check, resp, req);

		try {
			JSONObject obj = ServletHelper.readJsonBody(req);
            long projectId = obj.getLong("prj");
            
            Project prj = _projectManager.getProjectObj(projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			
			JSONObject json = new JSONObject();
			
			// filterId wins when both filterId and filterJQL are sent; a body with neither is
			// rejected.
			if (obj.has("filterId")) {
				long jiraFilterId = obj.getLong("filterId");
				String jiraFilterName = "";
				// An id of zero or below is saved with an empty name and no filter lookup.
				if (jiraFilterId > 0) {
					SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
					SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, jiraFilterId);
					// A filter the user cannot see or that does not exist ends in a bad request
					// here.
					jiraFilterName = searchRequest.getName();
				}
				_projectTreeFilterService.saveFilterId(check.appUser, prj, typeParam.myType, jiraFilterId, jiraFilterName);
				
				json.put("success", true);
				json.put("filterName", jiraFilterName);
				
			} else if (obj.has("filterJQL")) {
				_projectTreeFilterService.saveFilterJQL(check.appUser, prj, typeParam.myType, obj.getString("filterJQL"));
				
				json.put("success", true);
			} else {
				throw new BadData();
			}
            ServletHelper.writeJsonBody(resp, json);
			
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleSaveFilter");
		}
	}

	private void handleLoadFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		loggerHelper.start("handleLoadFilter");
		loggerHelper.param(check, resp, req);

		try {
			// A missing or non-numeric prj parameter throws and ends in a bad request.
			long projectId = Long.valueOf(req.getParameter("prj"));
			Project prj = _projectManager.getProjectObj(projectId);
			if (!WarningUtil.isProjectActivated(_permissionAccess, prj))
				throw new BadData();
			
			ProjectTreeFilter filter = _projectTreeFilterService.getFilter(check.appUser, prj, typeParam.myType);
			
			JSONObject json = new JSONObject();
			json.put("user", filter.getUser());
			json.put("projectId", filter.getProject());
			json.put("activeFilter", filter.getActiveFilter());
			json.put("submittedFilter", filter.getSubmittedFilter());
			json.put("filterId", filter.getFilterId());
			json.put("filterName", filter.getFilterName());
			json.put("filterJQL", filter.getFilterJQL());
            ServletHelper.writeJsonBody(resp, json);
			
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleLoadFilter");
		}
	}
}
