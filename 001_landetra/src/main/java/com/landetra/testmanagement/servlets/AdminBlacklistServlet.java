/*
 * Runs an admin page for managing a list of Jira fields kept by BlackListFieldService. Both
 * handlers first check authentication, then the license, then global ADMINISTER. GET redirects
 * users who fail, and POST answers them with a not-authorised response. GET with op=fields runs a
 * field picker, op=table renders a fragment of the listed fields, and no op renders the full page.
 * POST with op=saveField parses the JSON body into RequestFieldsSaveData, resolves the field
 * through FieldManager, and adds it to or removes it from the list, replying {"success": ...}.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.BlackListField;
import com.landetra.testmanagement.model.objects.BlackListFieldData;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.pickers.PickerFieldHandler;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdminBlacklistServlet extends HttpServlet {

	private static final long serialVersionUID = 7L;

	private final UserManager _jiraUserManager;
	private final com.atlassian.sal.api.user.UserManager _userManager;
	private final GlobalPermissionManager _globalPermissionManager;
	private final TemplateRenderer _engine;
	private final LoginUriProvider _loginUriProvider;
	private final UrlHelper _urlHelper;
	private final FieldManager _fieldManager;
	private final BlackListFieldService _blackListFieldService;
	private final LoggerHelper _loggerHelper;

	public AdminBlacklistServlet(UserManager jiraUserManager,
			com.atlassian.sal.api.user.UserManager userManager,
			GlobalPermissionManager globalPermissionManager,
			TemplateRenderer engine, LoginUriProvider loginUriProvider,
			UrlHelper urlHelper, FieldManager fieldManager, BlackListFieldService blackListFieldService) {
		this._jiraUserManager = jiraUserManager;
		this._userManager = userManager;
		this._globalPermissionManager = globalPermissionManager;
		this._engine = engine;
		this._loginUriProvider = loginUriProvider;
		this._urlHelper = urlHelper;
		this._fieldManager = fieldManager;
		this._blackListFieldService = blackListFieldService;
		this._loggerHelper = new LoggerHelper(AdminBlacklistServlet.class);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this._loggerHelper.start("doGet");
		this._loggerHelper.param(req, resp);
		// Check Authorisations
		ServletHelper.CheckResult check = ServletHelper
				.checkAuthenticatedAccess(req, this._loginUriProvider,
						this._urlHelper, this._jiraUserManager, this._userManager);

		if (!LicenseUtil.checkLicense(this._engine, resp))
			return;

		if (null != check.redirect) {
			resp.sendRedirect(check.redirect);
			return;
		}

		if (!this._globalPermissionManager.hasPermission(
				GlobalPermissionKey.ADMINISTER, check.appUser)) {
			resp.sendRedirect(check.notAuth);
			return;
		}

		// See if operation requested
		String op = req.getParameter("op");
		// The picker parameters term, page and key are read only inside the fields branch.
		if (null != op) {
			if (op.equals("fields")) {
				String term = req.getParameter("term");
				String page = req.getParameter("page");
				String key = req.getParameter("key");
				new PickerFieldHandler(this._fieldManager, this._blackListFieldService).handleFields(resp,
						term, page, key);
			} else if (op.equals("table")) {
				handleCreateFieldTable(check, resp);
			} else {
				ServletHelper.sendBadRequest(resp);
			}
		} else {
			handleDefaultContent(check, resp);
		}
		this._loggerHelper.end("doGet");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this._loggerHelper.start("doPost");
		this._loggerHelper.param(req, resp);
		// Check Authorisations
		ServletHelper.CheckResult check = ServletHelper
				.checkAuthenticatedAccess(req, this._loginUriProvider,
						this._urlHelper, this._jiraUserManager, this._userManager);

		if (!LicenseUtil.checkLicense(this._engine, resp))
			return;

		// Unlike GET, a failed check on POST is never redirected; it gets a not-authorised
		// response.
		if (null != check.redirect) {
			ServletHelper.sendNotAuth(resp);
			return;
		}

		if (!this._globalPermissionManager.hasPermission(
				GlobalPermissionKey.ADMINISTER, check.appUser)) {
			ServletHelper.sendNotAuth(resp);
			return;
		}

		// See if operation requested
		String op = req.getParameter("op");
		if (null != op) {
			if (op.equals("saveField")) {
				handleFieldSave(check, resp, getRequestFieldSaveData(req));
			} else {
				ServletHelper.sendBadRequest(resp);
			}
		} else {
			ServletHelper.sendBadRequest(resp);
		}
		this._loggerHelper.end("doPost");
	}

	private void handleDefaultContent(ServletHelper.CheckResult check,
			HttpServletResponse resp) throws IOException {
		this._loggerHelper.start("handleDefaultContent");
		this._loggerHelper.param(check, resp);
		HashMap<String, Object> model = new HashMap<String, Object>();
		String template = "templates/admin/blacklist.vm";

		// The template gets the same action strings that getRequestFieldSaveData matches, so
		// values the page sends back are recognised on save.
		model.put("actionAdd", BlacklistFieldAction.ADD.getValue());
		model.put("actionRemove", BlacklistFieldAction.REMOVE.getValue());

		// The full page gets the stored BlackListField entities directly, while the table fragment
		// gets BlackListFieldData built by createBlackListFieldData.
		model.put("selectedFields", this._blackListFieldService.getAllBlackListFields());

		ServletHelper.addHtmlResponseType(resp);
		this._engine.render(template, model, resp.getWriter());
		this._loggerHelper.end("handleDefaultContent");
	}

	/**
	 * An exception while rendering the fragment is only logged; no error response is written.
	 */
	private void handleCreateFieldTable(ServletHelper.CheckResult check,
			HttpServletResponse resp) {
		this._loggerHelper.start("handleCreateFieldTable");
		this._loggerHelper.param(check, resp);
		try { 
			HashMap<String, Object> model = new HashMap<String, Object>();
			String template = "templates/admin/blacklist-table-part.vm";
			model.put("selectedFields", this.createBlackListFieldData());
			ServletHelper.addHtmlResponseType(resp);
			this._engine.render(template, model, resp.getWriter());
		} catch (Exception ex) { 
			this._loggerHelper.error(ex);
		} finally {
			this._loggerHelper.end("handleCreateFieldTable");
		}
	}

	private void handleFieldSave(ServletHelper.CheckResult check,
			HttpServletResponse resp, RequestFieldsSaveData data)
			throws IOException {
		this._loggerHelper.start("handleFieldSave");
		this._loggerHelper.param(check, resp, data);
		try {
			// data is null when the body could not be read, a key was missing, or the action was
			// neither "add" nor "remove"; throwing BadData sends all of these to the bad-request
			// reply below.
			if (data == null) throw new BadData();

			Field field = this._fieldManager.getField(data.fieldId);
			// A field id that FieldManager does not know also ends as a bad request rather than a
			// success=false reply.
			if (field == null) throw new BadData();

			JSONObject json = new JSONObject();

			// For ADD, success means the service returned a new entity; for REMOVE, it is the
			// service's boolean result.
			if (data.action.equals(BlacklistFieldAction.ADD)) {
				BlackListField fieldAdded = this._blackListFieldService.addBlacklistField(field);
				json.put("success", fieldAdded != null);
			} else if (data.action
					.equals(BlacklistFieldAction.REMOVE)) {
				boolean removed = this._blackListFieldService.removeBlacklistField(field);
				json.put("success", removed);
			}
			ServletHelper.writeJsonBody(resp, json);
		} catch (Exception ex) { 
			this._loggerHelper.error(ex);
			ServletHelper.sendBadRequest(resp);
		} finally {
			this._loggerHelper.end("handleFieldSave");
		}
	}

	/**
	 * The string values are what clients send in the "action" key and what the page template
	 * receives.
	 */
	enum BlacklistFieldAction {
		ADD("add"), REMOVE("remove");

		BlacklistFieldAction(String value) {
			this.value = value;
		}

		String value;

		public String getValue() {
			return this.value;
		}
	}

	private class RequestFieldsSaveData {
		public BlacklistFieldAction action;
		public String fieldId;
	}

	/**
	 * BadData is used only to jump from invalid input into handleFieldSave's catch block.
	 */
	private class BadData extends Exception {

		private static final long serialVersionUID = 9L;

	}

	/**
	 * Returns null for an unrecognised action and for any exception, such as a malformed body or a
	 * missing key; {"action":"delete","fieldId":"x"} returns null before fieldId is read.
	 */
	private RequestFieldsSaveData getRequestFieldSaveData(
			HttpServletRequest req) {
		this._loggerHelper.start("getRequestFieldSaveData");
		this._loggerHelper.param(req);
		try {
			RequestFieldsSaveData result = new RequestFieldsSaveData();

			JSONObject obj = ServletHelper.readJsonBody(req);

			String action = obj.getString("action");
			if (action.equals(BlacklistFieldAction.ADD.getValue())) {
				result.action = BlacklistFieldAction.ADD;
			} else if (action.equals(BlacklistFieldAction.REMOVE.getValue())) {
				result.action = BlacklistFieldAction.REMOVE;
			} else {
				return null;
			}

			result.fieldId = obj.getString("fieldId");

			return result;
		} catch (Exception e) {
			this._loggerHelper.error(e);
		} finally {
			this._loggerHelper.end("getRequestFieldSaveData");
		}
		// Reached only when an exception was caught above, because both normal paths return inside
		// the try.
		return null;
	}
	private List<BlackListFieldData> createBlackListFieldData() {
		this._loggerHelper.start("createBlackListFieldData");
		List<BlackListFieldData> blackListFieldArrayList=new ArrayList<BlackListFieldData>();
		// Entries whose field id is null are skipped, so the fragment can list fewer rows than the
		// full page for the same data.
		for (BlackListField field : this._blackListFieldService.getAllBlackListFields() ) {
			if (null!=field.getFieldId()) {
				BlackListFieldData fields = new BlackListFieldData(field.getFieldId(),field.getFieldName());
				blackListFieldArrayList.add(fields);
			}
		}
		this._loggerHelper.end("createBlackListFieldData");
		return blackListFieldArrayList;
	}
}
