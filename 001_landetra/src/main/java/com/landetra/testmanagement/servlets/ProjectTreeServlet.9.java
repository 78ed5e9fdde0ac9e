package com.landetra.testmanagement.servlets;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.PermissionProject;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.enums.ProjectTreeAddIssueEnum;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.ProjectTreeDataParentFolder;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet {
	private final ProjectTreeService _projectTreeService;
	private final LoggerHelper loggerHelper;
	private final ProjectManager _projectManager;
	private final FilterHelper _filterHelper;
	private final PermissionManager _permissionManager;
	private final PermissionAccessService _permissionAccess;
	private final TestPlanService _testPlanService;

	/**
	 * Returns null when any required field ("prj", "id", "isFolder") is missing or has the wrong
	 * type; the cause is only logged.
	 */
	private RequestDataDeleteItem parseOperationDeleteItemRequestData(HttpServletRequest req, JSONObject obj) {
		loggerHelper.start("parseOperationDeleteItemRequestData");
		loggerHelper.param(req);
		try {
			// Starts empty so jsonOpened is never null, even when "treeSetting" or its "opened"
			// array is absent.
			JSONArray jsonOpened = new JSONArray();
			RequestDataDeleteItem result = new RequestDataDeleteItem();
			result.projectId = obj.getInt("prj");
			result.itemId = obj.getInt("id");
			String IS_FOLDER = "isFolder";
			result.isFolder = obj.getBoolean(IS_FOLDER);
			if (obj.has("treeSetting")) {
				JSONObject objTree = obj.getJSONObject("treeSetting");
				if (objTree.has("opened")) {
					jsonOpened = objTree.getJSONArray("opened");
				}
			}
			result.jsonOpened = jsonOpened;
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("parseOperationDeleteItemRequestData");
		}
	}

	/**
	 * Every failure, including null data, ends in a bad request with no partial JSON body.
	 */
	private void handleLinkIssueInit(ServletHelper.CheckResult check, HttpServletResponse resp, TypeParam typeParam, RequestDataLinkIssueInit data) throws IOException {
		loggerHelper.start("handleTraceTypes");
		loggerHelper.param(check, resp, data);
		try {
			if (data == null) {
				throw new BadData();
			}
			Project prj = _projectManager.getProjectObj(data.projectId);
			PermissionProject permissionProject = _permissionAccess.getProject(data.projectId);
			if (prj == null || permissionProject == null) {
				throw new BadData();
			}

			// Definition trees need tree write access; plan trees are always refused; other types
			// pass on the project checks alone.
			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION) {
				if (!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) {
					throw new BadData();
				}
			}
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN) {
				throw new BadData();
			}

			JSONObject json = new JSONObject();
			json.put("linktypes", createJsonForTraceTypes());
			
			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			loggerHelper.end("handleTraceTypes");
		}
	}

	/**
	 * Logic of this method:
	 * - find the REAL issue keys that are not in the tree currently, so we want to add them
	 * - those are the IDs to be added
	 */
	private ArrayList<String> getDistinctIssueIds(List<String> treeIssues, List<String> newIssues) {
		ArrayList<String> distinctNewIssues = new ArrayList<String>(newIssues);
		distinctNewIssues.removeAll(treeIssues);
		return distinctNewIssues;
	}

	private enum IGNORE_ISSUES {
		YES,
		NO
	}

	private enum EXPAND_ALL {
		YES,
		NO
	}

	/**
	 * Marker exception with no message; thrown and caught in this servlet to turn input errors
	 * into a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 4L;
	}

	private class RequestDataFolderContents {
		public long projectId;
		public long parentId;
		public String issueKey;
		public FilterArg filterArg;
	}

	private class RequestDataRenameFolder {
		public long projectId;
		public long folderId;
		public String name;
		public String description;
		public FilterArg filterArg;
	}

	private class RequestDataExport {
		public long projectId;
		public Long folderId;
		public Long issueId;
		public Long planId;
		public FilterArg filterArg;
		public boolean allTrees;
	}

	private class RequestDataDeleteItem {
		public long projectId;
		public long itemId;
		public boolean isFolder;
		public JSONArray jsonOpened;
		public FilterArg filterArg;
	}

	/**
	 * Returns null for any path that is not "/def" or a complete, resolvable plan path.
	 */
	private TypeParam determineTreeType(HttpServletRequest req) {
		TypeParam result = new TypeParam();
		String pathInfo = req.getPathInfo();
		if (pathInfo.equals("/def")) {
			result.myType = ProjectTreeService.TYPE.DEFINITION;
			result.rootId = _projectTreeService.getNoParentId();
			// Definition trees have no root folder object, only the service's no-parent id.
			result.rootFolder = null;
			return result;
		} else {
			if (pathInfo.startsWith("/plan")) {
				result.myType = ProjectTreeService.TYPE.PLAN;
				try {
					// A leading slash gives an empty first element, so "/plan/ABC/7" splits into
					// ["", "plan", "ABC", "7"] and needs at least four parts.
					String[] parts = pathInfo.split("\\/");
					// expected: /plan/{projectKey}/{planId}
					if (parts.length < 4) {
						// no plan data given
						return null;
					}

					Project prj = _projectManager.getProjectByCurrentKey(parts[2]);
					if (prj == null) {
						return null;
					}
					// A non-numeric plan id throws and falls into the catch below, which returns
					// null.
					int planId = Integer.parseInt(parts[3]);
					result.plan = _testPlanService.getTestPlan(prj, planId);
					if (result.plan == null) {
						return null;
					}

					ProjectTreeFolder folder = _projectTreeService.getRootFolderForTestPlan(prj, result.plan);
					// A plan without a root folder drops to the final return null.
					if (folder != null) {
						result.rootId = folder.getID();
						result.rootFolder = folder;
						return result;
					}
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}

	private class RequestDataNewFolder {
		public long projectId;
		public String name;
		public String description;
		public long parentId;
		public FilterArg filterArg;
		public String tempFolderId;
	}

	private class RequestDataAddIssue {
		public ProjectTreeAddIssueEnum.Mode mode;
		public long projectId;
		public long folderId;
		public String issueKey;
		public String filterId;
		public String jql;
		public FilterArg filterArg;
	}

	private class RequestDataAddUnusedIssues {
		public long projectId;
		public long folderId;
		public FilterArg filterArg;
	}

	private RequestDataCreateIssueInit getOperationCreateIssueInitRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationCreateIssueInitRequestData");
		loggerHelper.param(req);
		try {
			AddIssueSessionData sessionData;
			RequestDataCreateIssueInit result = new RequestDataCreateIssueInit();
			result.projectId = getRequiredNumberValue(req, "prj");
			try {
				// The key is built per tree project. MessageFormat inserts a long with locale
				// grouping, so project 12345 gives "...data-12,345" in an English locale; the
				// writer in getOperationCreateIssueRequestData builds it the same way, so both
				// match.
				sessionData = (AddIssueSessionData) req.getSession().getAttribute(MessageFormat.format(SESSION_KEY_ADD_ISSUE_DATA, result.projectId));
				if (sessionData == null) {
					throw new Exception();
				}
			} catch (Exception ex) {
				sessionData = new AddIssueSessionData();
				sessionData.projectId = 0;
				sessionData.issueType = "";
			}
			result.sessionData = sessionData;
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationCreateIssueInitRequestData");
		}
	}

	private RequestDataFolderIssuesDetail getOperationFolderIssuesDetailRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationFolderIssuesDetailRequestData");
		loggerHelper.param(req);
		try {
			RequestDataFolderIssuesDetail result = new RequestDataFolderIssuesDetail();
			String val = req.getParameter("prj");
			if (val == null) {
				return null;
			}
			// Integer.parseInt limits ids to the int range even though the fields are long; larger
			// or non-numeric values make this method return null.
			result.projectId = Integer.parseInt(val);
			val = req.getParameter("folder");
			if (val == null) {
				return null;
			}
			result.folderId = Integer.parseInt(val);
			result.filterArg = _filterHelper.getFilterArgBy(req);
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationFolderIssuesDetailRequestData");
		}
	}

	private RequestDataCreateIssueIssueTypes getOperationCreateIssueIssueTypesRequestData(HttpServletRequest req) throws IOException {
		// Shares the init parsing, so a bad or missing "prj" also yields null here; only the
		// project id is kept.
		RequestDataCreateIssueInit init = this.getOperationCreateIssueInitRequestData(req);
		if (init != null) {
			RequestDataCreateIssueIssueTypes result = new RequestDataCreateIssueIssueTypes();
			result.projectId = init.projectId;
			return result;
		}
		return null;

	}

	private RequestDataCreateIssue getOperationCreateIssueRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationCreateIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataCreateIssue result = new RequestDataCreateIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.issueProjectId = obj.getInt("issuePrj");
			result.issueType = obj.getString("issueType");
			result.summary = obj.getString("summary");
			result.description = obj.getString("description");
			result.folderId = obj.getInt("folder");
			// "issue" and "linktype" are optional; without them sourceIssueKey stays null and
			// linkTypeId stays -1.
			if (obj.has("issue")) {
				result.sourceIssueKey = obj.getString("issue");
			}
			if (obj.has("linktype")) {
				result.linkTypeId = obj.getLong("linktype");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);

			// save specified data in the session so the user is able to re-use it
			AddIssueSessionData sessionData = new AddIssueSessionData();
			sessionData.projectId = result.issueProjectId;
			sessionData.issueType = result.issueType;
			try {
				req.getSession().setAttribute(MessageFormat.format(SESSION_KEY_ADD_ISSUE_DATA, result.projectId), sessionData);
			} catch (Exception ex) {
				loggerHelper.start("Reuse get data error details");
				loggerHelper.error(ex);
				loggerHelper.end("Reuse get data error details");
			}

			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationCreateIssueRequestData");
		}
	}

	private RequestDataLinkIssueInit getOperationLinkIssueInitRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationLinkIssueInitRequestData");
		loggerHelper.param(req);
		try {
			RequestDataLinkIssueInit result = new RequestDataLinkIssueInit();
			result.projectId = getRequiredNumberValue(req, "prj");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationLinkIssueInitRequestData");
		}
	}

	private RequestDataLinkIssue getOperationLinkIssueRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationLinkIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataLinkIssue result = new RequestDataLinkIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("prj");
			result.issueKeyToLinkTo = obj.getString("issueKeyToLinkTo");
			result.linkTypeId = obj.getLong("linkTypeId");
			result.linkTypeDirection = obj.getString("linkTypeDirection");
			result.issueKeys = new ArrayList<>();
			// "issueKeys" must be present as an array, but it may be empty.
			JSONArray issueKeys = obj.getJSONArray("issueKeys");
			for (int i = 0; i < issueKeys.length(); i++) {
				result.issueKeys.add(issueKeys.getString(i));
			}
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationLinkIssueRequestData");
		}
	}

	private RequestDataDeleteLink getOperationDeleteLinkRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationDeleteLinkRequestData");
		loggerHelper.param(req);
		try {
			RequestDataDeleteLink result = new RequestDataDeleteLink();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getLong("prj");
			result.sourceKey = obj.getString("sourceKey");
			result.destinationKey = obj.getString("destinationKey");
			result.linkTypeId = obj.getLong("linkTypeId");
			result.linkId = obj.getLong("linkId");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationDeleteLinkRequestData");
		}
	}

	private RequestDataCopyFolderStatus getCopyFolderRequestData(HttpServletRequest req) {
		loggerHelper.start("getOperationReuseCopyStatusRequestData");
		loggerHelper.param(req);
		try {
			RequestDataCopyFolderStatus result = new RequestDataCopyFolderStatus();
			// Both parameters are required; a missing or non-numeric value makes the whole result
			// null.
			result.projectId = getRequiredNumberValue(req, "prj");
			result.toFolderId = getRequiredNumberValue(req, "folder");
			return result;
		} catch (Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationReuseCopyStatusRequestData");
		}
	}

	private class RequestDataLinkIssueInit {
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

	private class RequestDataMoveItem {
		public ProjectTreeService.TYPE source;
		public long projectId;
		public long itemFromId;
		public boolean isFromFolder;
		public long itemToId;
		public boolean isToFolder;
		public boolean byPosition;
		public long itemBeforeId;
		public JSONArray jsonOpened;
		public FilterArg filterArg;
	}

	private class RequestDataCreateIssueIssueTypes {
		public long projectId;
	}

	private class RequestDataCreateIssueInit {
		/**
		 * Filled from the session or, if none is usable, with project 0 and an empty issue type.
		 */
		public long projectId;
		public AddIssueSessionData sessionData;
	}

	private class RequestDataFolderIssuesDetail {
		public long projectId;
		public long folderId;
		public FilterArg filterArg;
	}

	private class AddIssueSessionData {
		public long projectId;
		public String issueType;
	}

	private class RequestDataCreateIssue {
		public long projectId;
		public long issueProjectId;
		public String issueType;
		public String summary;
		public String description;
		public long folderId;
		public String sourceIssueKey = null;
		/**
		 * -1 stands for "no link type given".
		 */
		public long linkTypeId = -1;
		public FilterArg filterArg;

		public RequestDataCreateIssue() {}
	}

	private class CopyData {
		public long projectId;
		public ProjectTreeDataIssue issue = null;
		public ProjectTreeDataParentFolder parent = null;
		public ProjectTreeDataFolder folder = null;

		public CopyData() {}
	}

	private class RequestDataCopyFolderStatus {
		public long projectId;
		public long toFolderId;
	}

	/**
	 * A missing parameter and an unparsable one are reported the same way, as BadData.
	 */
	private long getRequiredNumberValue(HttpServletRequest req, String name) throws BadData {
		try {
			String val = req.getParameter(name);
			if (val == null) {
				throw new BadData();
			} else {
				return Long.parseLong(val);
			}
		} catch (Exception ex) {
			throw new BadData();
		}
	}

	/**
	 * Returns null only on SUCCESS; any other result gives a non-null object, empty if the result
	 * matches none of the branches below.
	 */
	private JSONObject checkFolderDataForErrorsJson(String name, String description, ProjectTreeFolder folderParent, Project prj, ProjectTreeService.TYPE type, ProjectTreeFolder existingFolder) throws JSONException {
		ProjectTreeService.FolderValidationResult checkResult = _projectTreeService.checkFolderDataForErrorsEnum(name, description, folderParent, existingFolder, prj, type);
		JSONObject error = new JSONObject();
		if (checkResult.equals(ProjectTreeService.FolderValidationResult.SUCCESS)) {
			return null;
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMEEMPTY)) {
			error.put("nameEmpty", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMELENGTH)) {
			// 250 and 450 are the limits reported to the client; the check itself is done by the
			// service.
			error.put("nameLength", 250);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.INVALIDPARENT)) {
			error.put("invalidParentFolder", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.TYPEMISMATCH)) {
			error.put("folderTypeMismatch", true);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.DESCRIPTIONLENGTH)) {
			error.put("descriptionLength", 450);
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.NAMEINVALIDCHARS)) {
			error.put("nameInvalidChars", _projectTreeService.getInvalidFolderChars());
		} else if (checkResult.equals(ProjectTreeService.FolderValidationResult.EXISTS)) {
			error.put("exists", true);
		}
		return error;
	}

	private void addPermissionValuesToJsonResult(Project project, ApplicationUser applicationUser, JSONObject resultJson) throws JSONException {
		// Adds three boolean flags under the PERMISSION_* keys, each checked against the given
		// project for this user.
		resultJson.put(PERMISSION_CREATE_ISSUE, _permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, applicationUser));

		resultJson.put(PERMISSION_EDIT_ISSUE, _permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, project, applicationUser));

		resultJson.put(PERMISSION_LINK, _permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, project, applicationUser));
	}

	private final String SESSION_KEY_COPYFOLDER = "com.landetra.testmanagement.project.projecttreeservlet.copyfolder";
	private final String SESSION_KEY_COPYFOLDER_PROGRESS = "com.landetra.requirements.project.projecttreeservlet.copyfolder.progress";
	/**
	 * {0} is filled with the tree project id through MessageFormat.format.
	 */
	private final String SESSION_KEY_ADD_ISSUE_DATA = "com.landetra.testmanagement.definitiontreeservlet.add.issue.data-{0}";
	private final String PERMISSION_CREATE_ISSUE = "permission_create_issue";
	private final String PERMISSION_EDIT_ISSUE = "permission_edit_issue";
	private final String PERMISSION_LINK = "permission_link";
}
