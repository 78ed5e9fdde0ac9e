package com.landetra.testmanagement.servlets;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.ProjectTreeItemMoveResult;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.TreeExportData;
import com.landetra.testmanagement.model.objects.export.TreesExportData;
import com.landetra.testmanagement.model.service.ExportService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.TestPlanFilterService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ProjectTreeServlet extends HttpServlet {

	private final PermissionAccessService _permissionAccess;

	private final ProjectTreeService _projectTreeService;
	private final ProjectManager _projectManager;
	private final ProjectSettingsService _projectSettingsService;
	private final ExportService _exportService;
	private final LoggerHelper loggerHelper;
	private final TestPlanService _testPlanService;
	private final TestPlanFilterService _testPlanFilterservice;

	/**
	 * Payload for an export. A null planId or issueId means that option is absent.
	 */
	private class RequestDataExport {
		public long projectId;
		public Long folderId;
		public Long issueId;
		public Long planId;
		public FilterArg filterArg;
		public boolean allTrees;
	}

	/**
	 * Payload for one move. itemBeforeId of 0 means no sibling was given.
	 */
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

	/**
	 * Applies a batch of tree moves and returns one JSON result per entry, in request order.
	 */
	private void handleMoveItem (TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, List<RequestDataMoveItem> requestDataMoveItemList) throws IOException {

		loggerHelper.start("handleMoveItem");
		loggerHelper.param(check, resp, requestDataMoveItemList);

		try {

			JSONArray jsonArray = new JSONArray();

			for (RequestDataMoveItem data : requestDataMoveItemList) {
				
				// Any failing entry aborts the whole batch with a bad request. Moves already
				// applied for earlier entries stay in place.
				if (null == data) throw new BadData();
				
				Project prj = _projectManager.getProjectObj(data.projectId);
	
				if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();
	
				// Write access is checked per entry, and only for the DEFINITION and PLAN tree
				// types.
				if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION &&
						!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_WRITE)) throw new BadData();
				if (typeParam.myType == ProjectTreeService.TYPE.PLAN &&
						!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_WRITE)) throw new BadData();

				// The parent and position are captured before any move so the catch blocks can put
				// the folder or item back where it was.
				long prevParentBeforeMove;
				long prevPositionBeforeMove;
	
				if (data.isFromFolder) {
	
					ProjectTreeFolder folder = _projectTreeService.getFolder(prj, data.itemFromId);
					if (null == folder) throw new BadData();
	
					prevParentBeforeMove = folder.getPreviousParent();
					prevPositionBeforeMove = folder.getPosition();
	
				} else {
	
					ProjectTreeItem issue = _projectTreeService.getItem(prj, data.itemFromId);
					if (null == issue) throw new BadData();
	
					prevParentBeforeMove = issue.getPrevParentFolder();
					prevPositionBeforeMove = issue.getPosition();
	
				}

				JSONObject jsonResult = new JSONObject();
	
				// A non-zero itemBeforeId wins over itemToId, so 0 means "no sibling given". With
				// itemBeforeId 0 and itemToId 12 the target is 12; with itemBeforeId 30 it is 30.
				long toId = (data.itemBeforeId == 0) ? data.itemToId : data.itemBeforeId;
	
				boolean moveFailedDuplicate = false;
				
				if (data.isFromFolder && data.isToFolder) {
	
					// The folder is moved only when the duplicate check passes and it is not
					// dropped onto itself. Otherwise nothing moves and the result carries
					// moveFailedDuplicate.
					if (_projectTreeService.checkForDuplicateFolder(prj, data.itemToId, data.itemFromId, typeParam.myType) && (data.itemFromId != data.itemToId)) {
						if (data.byPosition) {
							_projectTreeService.moveFolderByPosition(prj, data.itemFromId, toId, typeParam.myType);
						} else {
							_projectTreeService.moveFolder(prj, data.itemFromId, toId, typeParam.myType);
						}
					} else {
						moveFailedDuplicate = true;
					}
	
					// Reloaded after the move so getParent() reflects the new location.
					ProjectTreeFolder folderMoved = _projectTreeService.getFolder(prj, data.itemFromId);
	
					try {
						
						ProjectTreeFolder folderMovedParent = _projectTreeService.getFolder(prj, folderMoved.getParent());

						ProjectSettings settings = _projectSettingsService.getProjectSettings(check.appUser, prj);
						
						// With auto numbering the whole tree is rebuilt from the root folder using
						// the computed prefix, not just the new parent.
						if (isAutoNumbering(settings)) {

							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, typeParam.rootFolder, data.jsonOpened, determineTreeNumberingPrefixFor(settings, prj, typeParam.rootFolder, typeParam), IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);

						} else if (data.byPosition) {
							
							// A positional move renders the new parent with an empty opened list
							// instead of the client's opened folders.
							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderMovedParent, new JSONArray(), null, IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);
							jsonResult.put("moved", true).put("parent", folderMoved.getParent());
							
						} else {
						
							jsonResult = createJsonForFolderContentsAndOpenedFolders(typeParam, check.appUser, prj, folderMovedParent, data.jsonOpened, null, IGNORE_ISSUES.YES, EXPAND_ALL.NO, data.filterArg);
							jsonResult.put("moved", true).put("parent", folderMoved.getParent());
							
						}
						
						jsonResult.put("moveFailedDuplicate", moveFailedDuplicate);

						jsonResult.put("movedFolder", createJsonFor(_projectTreeService.getFolder(prj, data.itemFromId), ""));

					} catch (Exception ex) {

						loggerHelper.error(ex);
						// Restores the parent and position read before the move, then answers with
						// a bad request.
						_projectTreeService.revertToPreviousParent(prj, folderMoved, null, prevParentBeforeMove, prevPositionBeforeMove);
						ServletHelper.sendBadRequest(resp, ex);
						
					}
	
				} else {
	
					ProjectTreeItem itemFrom = _projectTreeService.getItem(prj, data.itemFromId);
					ProjectTreeFolder folderFrom = _projectTreeService.getFolder(prj, itemFrom.getFolder());
	
					// A missing source folder is accepted only when the item's folder id is -1.
					if (null == itemFrom || (null == folderFrom && (itemFrom.getFolder() != -1)) ) throw new BadData();
	
					ProjectTreeItemMoveResult moveResult;
	
					if (data.isFromFolder || data.isToFolder || data.byPosition) {
	
						// The target folder is itemToId only when dropping onto a folder;
						// otherwise the service's invalid folder id is passed and toId gives the
						// position.
						moveResult = _projectTreeService.moveItemByPosition(prj, data.itemFromId, data.isToFolder ? data.itemToId : _projectTreeService.getInvalidFolderId(), toId, check.appUser, typeParam.myType);

					} else {
						// an item dropped onto another item is not moved; the result is flagged as invalid
						moveResult = new ProjectTreeItemMoveResult();
	
						ProjectTreeItem itemTo = _projectTreeService.getItem(prj, data.itemToId);
						ProjectTreeFolder folderTo = _projectTreeService.getFolder(prj, itemTo.getFolder());
	
						if (null == itemTo || null == folderTo) throw new BadData();
	
						moveResult.movedTo = folderTo;
						moveResult.movedToId = folderTo.getID();
						moveResult.movedFrom = folderFrom;
						moveResult.movedFromId = folderFrom.getID();
						
						jsonResult.put("moveFailedInvalid", true);
	
					}
					
					try {
	
						JSONArray jsonIssuesTo = new JSONArray();
	
						for (ProjectTreeItem i : _projectTreeService.getItemsInFolder(prj, moveResult.movedTo, typeParam.myType, check.appUser)) {
							// Sends the moved item, plus the item now at the target position when
							// the move repositioned something.
							if ( ((i.getPosition() == moveResult.positionTo) && moveResult.repositioned) || i.getID() == data.itemFromId ) {
								jsonIssuesTo.put(createJsonForTreeInfo(check.appUser, i));
							}
						}
	
						// Holds an empty array only when the item changed folder. A null value
						// makes org.json's put leave the issuesFrom key out.
						JSONArray jsonIssuesFrom = moveResult.movedFromId != moveResult.movedToId ? new JSONArray() : null;
	
						jsonResult.put("moved", true).put("movedIssue", createJsonFor(typeParam, check.appUser, _projectTreeService.getItem(prj, data.itemFromId))).put("parentFrom", moveResult.movedFromId).put("parentTo", moveResult.movedToId).put("issuesTo", jsonIssuesTo).put("issuesFrom", jsonIssuesFrom);
						
	
					} catch (Exception ex) {
	
						loggerHelper.error(ex);
						
						// Restores the item to the parent and position read before the move.
						_projectTreeService.revertToPreviousParent(prj, null, itemFrom, prevParentBeforeMove, prevPositionBeforeMove);
						ServletHelper.sendBadRequest(resp, ex);
	
					}
	
				}
				
				jsonArray.put(jsonResult);
				
			}

			// The response is written once, after every entry has been processed.
			ServletHelper.writeJsonBody(resp, jsonArray);

		} catch (Exception ex) {

			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
			
		} finally {
			loggerHelper.end("handleMoveItem");
		}

	}

	/**
	 * Builds the export data for one tree or several plans, renders it as XML, then transforms it
	 * to the requested format straight into the response.
	 */
	private void handleExport(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, EnumConstants.ExportOption exportOption, RequestDataExport data) throws IOException {

		loggerHelper.start("handleExport");
		loggerHelper.param(check, resp, data);
		
		try {
			if (data == null) throw new BadData();
			
			Project prj = _projectManager.getProjectObj(data.projectId);

			if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) throw new BadData();

			if (typeParam.myType == ProjectTreeService.TYPE.DEFINITION &&
					!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_EXPORT)) throw new BadData();
			if (typeParam.myType == ProjectTreeService.TYPE.PLAN&&
					!_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_EXPORT)) throw new BadData();
			

			TreesExportData treesExportData = new TreesExportData();
			treesExportData.prjKey = prj.getKey();
			treesExportData.tree = new ArrayList<TreeExportData>();

			// With allTrees and no planId, every plan matching the user's plan filter is exported;
			// a planId exports that plan alone; otherwise the single requested tree is exported.
			if (data.allTrees && data.planId == null) {
				TestPlanFilter filter = _testPlanFilterservice.getFilter(check.appUser, prj);
				List<TestPlan> plans = _testPlanService.getTestPlans(prj, filter);
				for (TestPlan plan: plans) {
					getPlanDetails(prj, plan, check, resp, treesExportData);
				}
			} else if (data.planId != null) {
				_testPlanFilterservice.getFilter(check.appUser, prj);
				TestPlan plan = _testPlanService.getTestPlan(prj, data.planId);
				getPlanDetails(prj, plan, check, resp, treesExportData);
			} else {
				treesExportData.tree.add(getTreeExportData(typeParam, check, data, prj, resp));
			}
			
			// Special characters are checked only for JSON, before the XML document is built.
			if (exportOption.equals(EnumConstants.ExportOption.JSON)) {
				_exportService.checkSpecialChar(treesExportData);
			}
			
			Document document = _exportService.createTreesXML(treesExportData);

			TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);

			// An empty string allows no protocol, so the transformer cannot load external DTDs or
			// stylesheets.
			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

			DOMSource source = new DOMSource(document);

			StreamResult output = new StreamResult(resp.getWriter());

			Transformer t;

			if (exportOption.equals(EnumConstants.ExportOption.XML)) {

				t = tf.newTransformer();

				resp.setContentType("text/xml; charset=UTF-8");
				resp.setHeader("Content-Disposition", "attachment;filename=report.xml");

			} else if (exportOption.equals(EnumConstants.ExportOption.EXCEL)) {

				InputStream input;

				// An issueId selects the per-issue stylesheet instead of the tree stylesheet.
				if (data.issueId != null) {
					input = getClass().getResourceAsStream("/xslt/tree-export-excel-issue.xsl");
				} else {
					input = getClass().getResourceAsStream("/xslt/tree-export-excel.xsl");
				}

				StreamSource xslStream = new StreamSource(input);
				t = tf.newTransformer(xslStream);

				resp.setContentType("application/vnd.ms-excel");
				resp.setHeader("Content-Disposition", "attachment;filename=report.xls");


			} else if (exportOption.equals(EnumConstants.ExportOption.WORD)) {

				InputStream input;

				if (data.issueId != null) {
					input = getClass().getResourceAsStream("/xslt/tree-export-word-issue.xsl");
				} else {
					input = getClass().getResourceAsStream("/xslt/tree-export-word.xsl");
				}

				StreamSource xslStream = new StreamSource(input);
				t = tf.newTransformer(xslStream);

				resp.setContentType("application/vnd.ms-word");
				resp.setHeader("Content-Disposition", "attachment;filename=report.doc");

			} else if (exportOption.equals(EnumConstants.ExportOption.JSON)) {

				InputStream input = getClass().getResourceAsStream("/xslt/tree-export-json.xsl");

				StreamSource xslStream = new StreamSource(input);
				t = tf.newTransformer(xslStream);
				
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date();
				
				resp.setContentType("application/json");
				// With planId 7 the file is named plan-7-<yyyyMMdd>.json. Without a plan the text
				// "null" is used.
				resp.setHeader("Content-Disposition", "attachment;filename=plan-" + data.planId + "-" + dateFormat.format(date) + ".json");

			} else {

				// An unknown option sends a bad request and nothing is transformed.
				ServletHelper.sendBadRequest(resp);
				return;

			}

			t.transform(source, output);

		} catch (Exception ex) {
			loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
			return;
		} finally  {
			loggerHelper.end("handleExport");
		}
	
	}
	
	/**
	 * Exports one plan from its root folder, with no filter and no single issue, and appends it to
	 * the combined export.
	 */
	private void getPlanDetails(Project prj, TestPlan plan, ServletHelper.CheckResult check, HttpServletResponse resp, TreesExportData treesExportData) throws IOException {
		
		RequestDataExport planData =  new RequestDataExport();

		ProjectTreeFolder projectTreeFolder = _projectTreeService.getRootFolderForTestPlan(prj, plan);

		planData.projectId = prj.getId();
		planData.filterArg = null;
		planData.folderId = (long) projectTreeFolder.getID();
		planData.issueId = null;
		
		TypeParam planTypeParam = new TypeParam();

		planTypeParam.myType = ProjectTreeService.TYPE.PLAN;
		planTypeParam.plan = plan;
		planTypeParam.rootFolder = projectTreeFolder;
		planTypeParam.rootId = projectTreeFolder.getID();		
		
		TreeExportData addTreeExportData = getTreeExportData(planTypeParam, check, planData, prj, resp);
		
		treesExportData.tree.add(addTreeExportData);
		
	}

	private enum IGNORE_ISSUES { YES, NO }
	private enum EXPAND_ALL { YES, NO }

	/**
	 * Thrown for rejected input or missing access; the handlers turn it into a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 4L;
	}
}
