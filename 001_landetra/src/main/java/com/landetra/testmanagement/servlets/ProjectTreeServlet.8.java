package com.landetra.testmanagement.servlets;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.ProjectTreeAddIssueEnum;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Helpers for the project tree servlet: they turn request parameters or JSON bodies into holder
 * objects, filter tree items, and build the JSON the tree reads. Request parsers log any exception
 * and return null instead of throwing.
 */
public class ProjectTreeServlet extends HttpServlet {

	private final ProjectTreeOperationService _projectTreeOperationService;
	private final ProjectTreeService _projectTreeService;
	private final LoggerHelper loggerHelper;
	private final IssueManager _issueManager;
	private final UrlHelper _urlHelper;
	private final FilterHelper _filterHelper;
	private final IssueLinkTypeManager _linkTypeManager;
	private final TestStepService _testStepService;

	//region class to contain request parameters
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
	//endregion

	//=========================================================================
	//region common methods
	private interface FilterItemsGeneric {
		void useAll();
		void useByPossible(HashMap<String, Boolean> possible);
	};

	private class FilterOnTreeItem implements FilterItemsGeneric {
		//region members
		private List<ProjectTreeItem> _result;
		private List<ProjectTreeItem> _items;
		//endregion

		public FilterOnTreeItem(List<ProjectTreeItem> result, List<ProjectTreeItem> items) {
			_result = result;
			_items = items;
		}

		@Override
		public void useAll() {
			_result.addAll(_items);
		}

		@Override
		public void useByPossible(HashMap<String, Boolean> possible) {
			// Kept items stay in their original order; the map only decides membership.
			for(ProjectTreeItem item : _items) {
				// The possible-issue keys are issue ids as decimal strings, so item 10042 matches
				// only the key "10042".
				String itemId = String.valueOf(item.getItem());
				if (possible.containsKey(itemId)) {
					_result.add(item);
				}
			}
		}
	};

	private List<ProjectTreeItem> getFilteredItems(ApplicationUser appUser, FilterArg filterArg, List<ProjectTreeItem> items) throws Exception {
		List<ProjectTreeItem> result = new ArrayList<>();
		filterIssueItemsGeneric(appUser, filterArg, new FilterOnTreeItem(result, items));
		return result;
	}

	private void filterIssueItemsGeneric(ApplicationUser appUser, FilterArg filterArg, FilterItemsGeneric generic) throws Exception {
		HashMap<String, Boolean> issuesPossible = null;
		// A set filter whose lookup returns null falls through to the else branch and keeps every
		// item.
		if (FilterArg.isFilterSet(filterArg)) {
			issuesPossible = _filterHelper.getIssuesPossible(appUser, filterArg);
		}

		// -> we are filtering
		if (FilterArg.isFilterSet(filterArg) && issuesPossible != null) {
			generic.useByPossible(issuesPossible);
		}
		// -> we are not filtering: we take all items
		else {
			generic.useAll();
		}
	}
	//endregion

	//region common conversion methods
	private JSONObject createJsonFor(ProjectTreeFolder f, String prefix) throws JSONException {
		return createJsonFor(f, prefix, null, null);
	}

	private JSONObject createJsonFor(ProjectTreeFolder f, String prefix, Project prj, TypeParam typeParam) throws JSONException {
		String name = f.getName();
		String nameDisplay;
		if (prefix == null) {
			nameDisplay = name;
		}
		else {
			// For example, prefix "2" and name "Specs" give "2) Specs".
			nameDisplay = MessageFormat.format("{0}) {1}", prefix, name);
		}
		JSONObject jsonFolder = new JSONObject()
				.put("id", f.getID())
				.put("name", name)
				.put("name_display", nameDisplay)
				.put("parent", f.getParent())
				.put("prevParent", f.getPreviousParent())
				.put("description", f.getDescription())
				.put("position", f.getPosition())
				;
		// "hasChild" is added only when both project and type are given, so the two-argument
		// overload never sets it.
		if (prj != null && typeParam != null) {
			jsonFolder.put("hasChild", _projectTreeService.hasChildren(prj, f, typeParam.myType));
		}
		return jsonFolder;
	}

	private JSONObject createJsonFor(TypeParam typeParam, ApplicationUser appUser, ProjectTreeItem item) throws JSONException {
		return createJsonFor(typeParam, appUser, item, false);
	}

	private JSONObject createJsonFor(TypeParam typeParam, final ApplicationUser appUser, final ProjectTreeItem item, boolean withDescription) throws JSONException {
		loggerHelper.start("createJsonFor");
		loggerHelper.param(appUser, item, withDescription);
		try {
			// The HTML variant is fetched only when descriptions are requested, because only then
			// are they written.
			final ProjectTreeDataIssue result = withDescription 
				? _projectTreeOperationService.getIssueDetailHtml(appUser, item, EnumConstants.DETAILS.NO)
				: _projectTreeOperationService.getIssueDetail(appUser, item, EnumConstants.DETAILS.NO);
			//region only exists if info could be retrieved
			JSONObject json = new JSONObject();
			json.put("key", result.key)
					.put("url", result.url)
					.put("issueId", result.issueId)
					.put("summary", result.summary)
					.put("icon_url", getIconUrlWithTestSteps(typeParam, Long.valueOf(result.issueId)))
					.put("issueType", result.issueType)
					.put("id", result.id)
					.put("position", item.getPosition())
					.put("positionTime", item.getPositionTime())
			;
			if (withDescription) {
				json.put("description", result.description).put("description_html", result.description_html);
			}
			return json;
			//endregion
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("createJsonFor");
		}
		return null;
	}

	private String getIconUrlWithTestSteps(TypeParam typeParam, Long issueId) {
		Issue issue = _issueManager.getIssueObject(issueId);

		String iconUrl;
		List<TestStep> testStep = _testStepService.getTestSteps(issue);

		// An issue with at least one test step gets the shared test-step icon from the resources
		// of its tree type. Otherwise the issue's own type icon is used.
		if (testStep != null && testStep.size() > 0) {
			// DEFINITION selects the definition tree resources; any other type selects the plan
			// tree resources.
			String planTreeUrl = typeParam.myType == ProjectTreeService.TYPE.DEFINITION ? "com.landetra.jira.plugins.testmanagement:definition.tree.resources" : "com.landetra.jira.plugins.testmanagement:plan.tree.resources";
			String rsrc = _urlHelper.getRelativeResourceUrl(planTreeUrl);
			iconUrl = rsrc + "images/icons/issuetypes/IssueWithTeststeps.png";
		}
		else {
			iconUrl = _urlHelper.createIconUrlFor(issue);
		}

		return iconUrl;
	}


	//region tree info conversion

	private JSONObject createJsonForTreeInfo(ApplicationUser appUser, ProjectTreeItem item) throws JSONException {
		// Lighter form with no url, summary or icon. Exceptions are not caught here and propagate
		// to the caller.
		final ProjectTreeDataIssue result = _projectTreeOperationService.getIssueDetail(appUser, item, EnumConstants.DETAILS.NO);
		JSONObject json = new JSONObject();
		//region only exists if info could be retrieved
		json.put("key", result.key)
				.put("issueId", result.issueId)
				.put("id", result.id)
				.put("position", item.getPosition())
				.put("positionTime", item.getPositionTime())
		;
		//endregion
		return json;
	}
	//endregion

	//region trace types

	/*
		lists the available trace types, each with its inward direction first
	 */

	private JSONArray createJsonForTraceTypes() throws JSONException {
		JSONArray jsonTop = new JSONArray();
		for( IssueLinkType t : _linkTypeManager.getIssueLinkTypes(true)) {
			String inName = t.getInward();
			String outName = t.getOutward();
			JSONObject jsonOut = null;
			JSONObject jsonIn = new JSONObject();
			jsonIn.put("id", t.getId()).put("name", inName);
			// When the inward and outward names are equal, e.g. "relates to" both ways, one
			// "inout" entry is emitted. Otherwise two entries are emitted, inward then outward,
			// under the same id.
			if (inName.compareTo(outName) == 0) {
				jsonIn.put("direction", "inout");
			}
			else {
				jsonIn.put("direction", "in");
				jsonOut = new JSONObject();
				jsonOut.put("id", t.getId()).put("name", t.getOutward()).put("direction", "out");
			}
			// -> always use inward first
			jsonTop.put(jsonIn);
			if (jsonOut != null) {
				jsonTop.put(jsonOut);
			}
		}
		return jsonTop;
	}
	//endregion

	//region get folder content operation

	private RequestDataFolderContents getFolderContentsRequestData(HttpServletRequest req, TypeParam typeParam) {
		loggerHelper.start("getFolderContentsRequestData");
		loggerHelper.param(req);
		try {
			RequestDataFolderContents result = new RequestDataFolderContents();
			String val = req.getParameter("prj");
			// Without "prj" there is nothing to list and the request is rejected.
			if (val == null) return null;
			// Ids are parsed as int, so a value outside int range fails parsing and the method
			// returns null.
			result.projectId = Integer.parseInt(val);
			String valKey = req.getParameter("initialKey");
			if (valKey != null) {
				result.issueKey = valKey;
			}
			val = req.getParameter("parent");
			// A missing or empty "parent" means the root of this tree type.
			if (StringUtils.isEmpty(val)) {
				result.parentId = typeParam.rootId;
			}
			else {
				result.parentId = Integer.parseInt(val);
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			return result;
		}
		catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		}
		finally {
			loggerHelper.end("getFolderContentsRequestData");
		}
	}
	//endregion

	//region operation move item operation

	private List<RequestDataMoveItem> getOperationMoveItemRequestData(HttpServletRequest req) {
		loggerHelper.end("getOperationMoveItemRequestData");
		loggerHelper.param(req);
		try {
			List<RequestDataMoveItem> result = new ArrayList<>();
			JSONObject obj = ServletHelper.readJsonBody(req);
			// The body holds either one move or a "data" array of moves. A missing or empty "data"
			// array means the top-level object itself is the single move.
			if (!obj.has("data") || obj.getJSONArray("data").length() <= 0) {
				result.add(parseOperationMoveItemRequestData(req, obj));
			}
			else {
				JSONArray arr = obj.getJSONArray("data");
				for(int i=0; i<arr.length(); i++) {
					JSONObject arrObj = arr.getJSONObject(i);
					// A failed element is stored as null rather than skipped, so the list has
					// exactly one entry per element and may hold nulls.
					result.add(parseOperationMoveItemRequestData(req, arrObj));
				}
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("getOperationMoveItemRequestData");
		}
		// Reached only when reading the body fails; then the whole result is null, not an empty
		// list.
		return null;
	}

	private RequestDataMoveItem parseOperationMoveItemRequestData(HttpServletRequest req, JSONObject obj) {
		loggerHelper.end("parseOperationMoveItemRequestData");
		loggerHelper.param(req);
		try {
			RequestDataMoveItem result = new RequestDataMoveItem();
			JSONArray jsonOpened = new JSONArray();
			result.projectId = obj.getInt("prj");
			String ITEM_FROM_ID = "from";
			result.itemFromId = obj.getInt(ITEM_FROM_ID);
			result.isFromFolder = obj.getBoolean("isFromFolder");
			String ITEM_TO_ID = "to";
			result.itemToId = obj.getInt(ITEM_TO_ID);
			result.isToFolder = obj.getBoolean("isToFolder");
			// A missing "before" gives 0.
			result.itemBeforeId = obj.optInt("before");
			if (obj.has("treeSetting")) {
				JSONObject objTree = obj.getJSONObject("treeSetting");
				if (objTree.has("opened")) {
					jsonOpened = objTree.getJSONArray("opened");
				}
			}
			// Defaults to an empty array when no opened-node list was sent.
			result.jsonOpened = jsonOpened;
			// Defaults to false when absent.
			if (obj.has("byPosition")) {
				result.byPosition = obj.getBoolean("byPosition");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			// Any source other than "plan", including a missing one, is treated as a definition
			// tree.
			result.source = obj.optString("source", "definition").equals("plan") ? ProjectTreeService.TYPE.PLAN : ProjectTreeService.TYPE.DEFINITION;
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("parseOperationMoveItemRequestData");
		}
	}
	//endregion

	//region new folder operation

	private RequestDataNewFolder getOperationNewFolderRequestData(HttpServletRequest req, TypeParam typeParam) {
		loggerHelper.start("getOperationNewFolderRequestData");
		loggerHelper.param(req);
		try {
			RequestDataNewFolder result = new RequestDataNewFolder();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			// isNull is also true when the key is absent, so both a missing and a null parent map
			// to the root.
			if (obj.isNull("parent")) {
				result.parentId = typeParam.rootId;
			}
			else {
				result.parentId = obj.getInt("parent");
			}
			result.filterArg = _filterHelper.getFilterArgBy(req);
			// "name", "description" and "tempFolderId" are all required; if any one is missing,
			// the whole request is rejected.
			result.tempFolderId = obj.getString("tempFolderId");
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationNewFolderRequestData");
		}
	}
	//endregion

	//region add issue operation

	private RequestDataAddIssue getOperationAddIssueRequestData(HttpServletRequest req, TypeParam typeParam) {
		loggerHelper.end("getOperationAddIssueRequestData");
		loggerHelper.param(req);
		try {
			RequestDataAddIssue result = new RequestDataAddIssue();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.mode = ProjectTreeAddIssueEnum.Mode.fromValue(obj.getString("mode"));
			// Only the field for the chosen mode is filled. A filter arg is read only in STANDARD
			// mode and stays null otherwise.
			if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.FILTER)) {
				// The filter id arrives as a JSON number inside "filter" and is kept as its
				// decimal string.
				result.filterId = Integer.toString(obj.getJSONObject("filter").getInt("id"));
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.JQL)) {
				result.jql = obj.getString("jql");
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.SEARCH)) {
				result.issueKey = getIssueKeyFromJSONObject(obj);
			}
			else if (result.mode.equals(ProjectTreeAddIssueEnum.Mode.STANDARD)) {
				result.issueKey = getIssueKeyFromJSONObject(obj);
				result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			}
			// As with new folders, a missing or null parent targets the root.
			if (obj.isNull("parent")) {
				result.folderId = typeParam.rootId;
			}
			else {
				result.folderId = obj.getInt("parent");
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationAddIssueRequestData");
		}
	}

	private String getIssueKeyFromJSONObject(JSONObject jsonObject) {
		loggerHelper.start("getIssueKeyFromJSONObject");
		loggerHelper.param(jsonObject);
		String issueKey = null;
		try {
			// An array of keys is kept as its JSON text, e.g. ["ABC-1","ABC-2"] stays that literal
			// string. A single key is taken as is.
			if (jsonObject.get("issue") instanceof JSONArray) {
				JSONArray issueKeyArray = jsonObject.getJSONArray("issue");
				issueKey = issueKeyArray.toString();
			} else {
				issueKey = jsonObject.getString("issue");
			}
		} catch (Exception e) {
			loggerHelper.error(e);
		} finally {
			loggerHelper.end("getIssueKeyFromJSONObject");
		}

		return issueKey;
	}

	//endregion

	//region add unused issues operation

	private RequestDataAddUnusedIssues getOperationAddUnusedIssues(HttpServletRequest req) {
		loggerHelper.end("getOperationAddUnusedIssues");
		loggerHelper.param(req);
		try {
			JSONObject obj = ServletHelper.readJsonBody(req);
			RequestDataAddUnusedIssues result = new RequestDataAddUnusedIssues();
			result.projectId = obj.getInt("prj");
			result.folderId = obj.getInt("folder");
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationAddUnusedIssues");
		}
	}
	//endregion

	//region edit folder operation

	private RequestDataRenameFolder getOperationEditFolderRequestData(HttpServletRequest req) {
		loggerHelper.end("getOperationEditFolderRequestData");
		loggerHelper.param(req);
		try {
			RequestDataRenameFolder result = new RequestDataRenameFolder();
			JSONObject obj = ServletHelper.readJsonBody(req);
			result.projectId = obj.getInt("prj");
			result.folderId = obj.getInt("folder");
			result.name = obj.getString("name");
			result.description = obj.getString("description");
			if (result.name == null) {
				return null;
			}
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getOperationEditFolderRequestData");
		}
	}
	//endregion

	//region export operation

	private RequestDataExport getExportRequestData(HttpServletRequest req) {
		loggerHelper.start("getExportRequestData");
		loggerHelper.param(req);
		try {
			RequestDataExport result = new RequestDataExport();
			// Export data comes as a JSON string in the "data" query parameter, not in the body.
			JSONObject obj = new JSONObject(req.getParameter("data"));
			// Folder, issue and plan id stay null when absent so later code can tell which scope
			// was requested.
			if (obj.has("folder")) {
				result.folderId = obj.getLong("folder");
			}
			else {
				result.folderId = null;
			}
			if (obj.has("issue")) {
				result.issueId = obj.getLong("issue");
			}
			else {
				result.issueId = null;
			}
			if (obj.has("planId")) {
				result.planId = obj.getLong("planId");
			}
			else {
				result.planId = null;
			}
			// allTrees is true only when "withDetails" is present and true.
			result.allTrees = obj.has("withDetails") && obj.getBoolean("withDetails");
			result.projectId = obj.getLong("prj");
			result.filterArg = _filterHelper.getFilterArgBy(req, obj);
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
			return null;
		} finally {
			loggerHelper.end("getExportRequestData");
		}
	}
	//endregion

	//region delete operation

	private List<RequestDataDeleteItem> getOperationDeleteItemRequestData(HttpServletRequest req) {
		loggerHelper.end("getOperationDeleteItemRequestData");
		loggerHelper.param(req);
		try {
			List<RequestDataDeleteItem> result = new ArrayList<>();
			JSONObject obj = ServletHelper.readJsonBody(req);
			// Same body shape as move: a single object, or a non-empty "data" array of objects.
			if (!obj.has("data") || obj.getJSONArray("data").length() <= 0) {
				result.add(parseOperationDeleteItemRequestData(req, obj));
			}
			else {
				JSONArray arr = obj.getJSONArray("data");
				for(int i=0; i<arr.length(); i++) {
					JSONObject arrObj = arr.getJSONObject(i);
					// A failed element becomes a null entry in the list.
					result.add(parseOperationDeleteItemRequestData(req, arrObj));
				}
			}
			return result;
		} catch(Exception ex) {
			loggerHelper.error(ex);
		} finally {
			loggerHelper.end("getOperationDeleteItemRequestData");
		}
		// Unlike the move parser, a failure here yields an empty list, never null.
		return Collections.emptyList();
	}
	//endregion

	//endregion
}
