/*
 * Serves the test-management UI's issue-link dialog over HTTP: GET returns the selectable link
 * types for a project or delegates issue-key search to a picker, and POST creates links from one
 * issue to several others or replaces the type of an existing link. Both verbs run the same gate:
 * an authentication check, then the license check, then any login redirect, then dispatch on the
 * "op" parameter. Each operation has a parser that turns the request into a small data holder, or
 * null on any parse failure, and a handler that validates it against Jira managers and writes a
 * JSON body. Every validation failure is raised as BadData, and each handler's catch answers it
 * with a bad request.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.service.IssueTraceService.ISSUELINK_DIRECTION;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.pickers.PickerIssueHandlerAddLink;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only injected managers and a logger assigned once in the constructor, so requests share no
 * mutable per-request state through the servlet.
 */
public class IssueLinkServlet extends HttpServlet {
    private static final long serialVersionUID = 9L;

    // IMMUTABLE SERVICES INJECTED BY CONSTRUCTOR
    private final TemplateRenderer _engine;
    private final UserManager _jiraUserManager;
    /**
     * A second, SAL-level user manager, passed alongside the Jira one to
     * ServletHelper.checkAuthenticatedAccess.
     */
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    private final IssueManager _issueManager;
    private final ProjectManager _projectManager;
    private final PermissionManager _permissionManager;
    private final PermissionAccessService _permissionsService;
    private final IssueLinkTypeManager _issueLinkTypeManager;
    private final IssueLinkManager _linkManager;
    private final LoggerHelper loggerHelper;

    public IssueLinkServlet(TemplateRenderer engine, UserManager jiraUserManager,
            com.atlassian.sal.api.user.UserManager userManager, IssueLinkTypeManager issueLinkTypeManager,
            IssueManager issueManager, LoginUriProvider loginUriProvider, UrlHelper urlHelper,
            ProjectManager projectManager, PermissionManager permissionManager,
            PermissionAccessService permissionsService, IssueLinkManager issueLinkManager) {
        this._engine = engine;
        this._jiraUserManager = jiraUserManager;
        this._issueLinkTypeManager = issueLinkTypeManager;
        this._issueManager = issueManager;
        this._userManager = userManager;
        this._loginUriProvider = loginUriProvider;
        this._urlHelper = urlHelper;
        this._projectManager = projectManager;
        this._permissionManager = permissionManager;
        this._permissionsService = permissionsService;
        this._linkManager = issueLinkManager;
        // The logger is built here, not injected, and is bound to this class for the
        // start/param/end/error traces every method writes.
        this.loggerHelper = new LoggerHelper(IssueLinkServlet.class);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        this.loggerHelper.start("doGet");
        this.loggerHelper.param(req, resp);
        // The access check runs before the license check, but its redirect is only acted on once
        // the license check passes; when checkLicense returns false the method returns without
        // redirecting.
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, this._loginUriProvider, this._urlHelper,
                this._jiraUserManager, this._userManager); // do not continue if user is not logged in or redirect is
                                                           // initialized!
        if (!LicenseUtil.checkLicense(this._engine, resp)) {
            return;
        }
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }
        // Only "linkissueinit" and "searchkeys" are accepted on GET; a missing or unknown op gets
        // a bad request.
        final String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("linkissueinit")) {
                this.handleGetIssueLinkTypes(check, resp, this.getRequestIssueLinkTypesData(req));
            } else if (op.equals("searchkeys")) {
                this.handleSearchKeys(check, resp, this.getRequestSearchIssueData(req));
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }
        this.loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        this.loggerHelper.start("doPost");
        this.loggerHelper.param(req, resp);
        final CheckResult check = ServletHelper.checkAuthenticatedAccess(req, this._loginUriProvider, this._urlHelper,
                this._jiraUserManager, this._userManager); // do not continue if user is not logged in or redirect is
                                                           // initialized!
        if (!LicenseUtil.checkLicense(this._engine, resp)) {
            return;
        }
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }
        // POST accepts "linkissue" and "linktypechange", both of which read a JSON body; any other
        // op, or none, gets a bad request.
        final String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("linkissue")) {
                this.handleCreateIssueLinks(check, resp, this.getRequestCreateIssueLinkData(req));
            } else if (op.equals("linktypechange")) {
                this.handleLinktypeChange(check, resp, this.getRequestIssueLinktypeChangeData(req));
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }
        this.loggerHelper.end("doPost");
    }

    /**
     * Answers with {"linktypes": [...]}, listing one entry per direction that can be offered for
     * each link type of an activated project; a null parse result, unknown project id or inactive
     * project gives a bad request.
     */
    private void handleGetIssueLinkTypes(final CheckResult check, final HttpServletResponse resp,
            final RequestIssueLinkTypesData data) throws IOException {
        this.loggerHelper.start("handleGetIssueLinkTypes");
        this.loggerHelper.param(check, resp, data);
        try {
            // ***** check input *****
            if (data == null) {
                throw new BadData();
            }
            final Project prj = this._projectManager.getProjectObj(data.projectId);
            if (prj == null) {
                throw new BadData();
            }
            if (!WarningUtil.isProjectActivated(this._permissionsService, prj)) {
                throw new BadData();
            }
            // ***** send result *****
            final JSONObject jsonTop = new JSONObject();
            final JSONArray jsonLinkTypes = new JSONArray();
            jsonTop.put("linktypes", jsonLinkTypes);
            // fill array with issue link types
            // system link types are excluded
            for (final IssueLinkType issueLinkType : this._issueLinkTypeManager.getIssueLinkTypes(true)) {
                // The inward and outward descriptions decide the entry count. For example, a type
                // whose inward and outward names are both "relates to" yields one INOUT entry,
                // while one with "is blocked by" and "blocks" yields an IN entry followed by an
                // OUT entry, both carrying the same id. The client returns the chosen direction,
                // which the create handler uses to orient the link.
                final String inName = issueLinkType.getInward();
                final String outName = issueLinkType.getOutward();
                JSONObject jsonOut = null;
                final JSONObject jsonIn = new JSONObject();
                jsonIn.put("id", issueLinkType.getId());
                jsonIn.put("name", inName);
                // compareTo is case-sensitive, so names that differ only in letter case are
                // treated as distinct and give two entries.
                if (inName.compareTo(outName) == 0) {
                    jsonIn.put("direction", ISSUELINK_DIRECTION.INOUT.toString());
                } else {
                    jsonIn.put("direction", ISSUELINK_DIRECTION.IN.toString());

                    jsonOut = new JSONObject();
                    jsonOut.put("id", issueLinkType.getId());
                    jsonOut.put("name", outName);
                    jsonOut.put("direction", ISSUELINK_DIRECTION.OUT.toString());
                }
                jsonLinkTypes.put(jsonIn);
                if (jsonOut != null) {
                    jsonLinkTypes.put(jsonOut);
                }
            }
            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (final Exception ex) {
            ServletHelper.sendBadRequest(resp);
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("handleGetIssueLinkTypes");
        }
    }

    /**
     * Validates only that parsing succeeded (excludedKey present); searching, paging and writing
     * the response are left entirely to PickerIssueHandlerAddLink, built fresh for each request
     * with the key to exclude.
     */
    private void handleSearchKeys(final CheckResult check, final HttpServletResponse resp,
            final RequestSearchIssueData data) throws IOException {
        this.loggerHelper.start("handleSearchKeys");
        this.loggerHelper.param(check, resp, data);
        try {
            // ***** check input *****
            if (data == null) {
                throw new BadData();
            }
            new PickerIssueHandlerAddLink(this._urlHelper, this._permissionsService, this._projectManager,
                    data.excludedKey).handleIssues(check, resp, data.term, data.page, data.key);
        } catch (final Exception ex) {
            ServletHelper.sendBadRequest(resp);
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("handleSearchKeys");
        }
    }

    /**
     * Links one source issue to every listed target with one link type. Permission is
     * all-or-nothing: if the user may not link any one target's project, no link is created and
     * the reply is {"error": {"insufficient_permission": true}}.
     */
    private void handleCreateIssueLinks(final CheckResult check, final HttpServletResponse resp,
            final RequestCreateIssueLinkData data) throws IOException {
        this.loggerHelper.start("handleCreateIssueLinks");
        this.loggerHelper.param(check, resp, data);
        try {
            // ***** check input *****
            if (data == null) {
                throw new BadData();
            }
            final Project prj = this._projectManager.getProjectObj(data.projectId);
            if (prj == null) {
                throw new BadData();
            }
            if (!WarningUtil.isProjectActivated(this._permissionsService, prj)) {
                throw new BadData();
            }
            // ***** Check if the key from the UI is valid in JIRA
            final Issue issueSource = this._issueManager.getIssueObject(data.issueKeyFrom);
            if (issueSource == null) {
                throw new BadData();
            }
            boolean validLinkType = false;
            // The requested id must match one of the types returned by getIssueLinkTypes(true),
            // the same list offered by handleGetIssueLinkTypes, so an id the dialog never listed
            // is rejected.
            for (final IssueLinkType issueLinkType : this._issueLinkTypeManager.getIssueLinkTypes(true)) { // loop over
                                                                                                           // all the
                                                                                                           // link
                                                                                                           // types
                if (issueLinkType.getId() == data.linkTypeId){ // check if the linktypeid is in the list of valid ids
                    validLinkType = true;
                }
            }
            if (!validLinkType) {
                throw new BadData();
            }
            // Collects only resolved targets whose project passed the permission check; it is both
            // the set of links to create and the "to" list of the response.
            final ArrayList<Issue> issuesTo = new ArrayList<Issue>();
            boolean canLink = true;
            if (!this._permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES,
                    issueSource.getProjectObject(), check.appUser)) { // Check if the user has permission to link from
                                                                      // the key
                canLink = false;
            } else {
                // check if you can link to every one of the keys passed
                for (final String issueKey : data.issueKeyTo) {
                    // A target key that does not resolve gives null here, and the getProjectObject
                    // call on it then throws, so the whole request ends as a bad request before
                    // anything is saved.
                    final Issue issueTarget = this._issueManager.getIssueObject(issueKey);
                    if (!this._permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES,
                            issueTarget.getProjectObject(), check.appUser)) {// Check if the user has permission to link
                                                                             // TO the key
                        canLink = false;
                    } else {
                        issuesTo.add(issueTarget);
                    }
                }
            }
            final JSONObject jsonTop = new JSONObject();
            final JSONObject jsonError = new JSONObject();
            // Links are only written after every permission check has passed, so a refusal leaves
            // no partial set of links behind.
            if (canLink) {
                // ***** save data *****
                for (final Issue issueTarget : issuesTo) {
                    // A target equal to the source is skipped, so no self-link is made, but that
                    // issue still appears in the "to" list below.
                    if ((issueTarget != null) && (!issueTarget.getId().equals(issueSource.getId()))) {
                        // For IN and INOUT the target becomes the link's source and the chosen
                        // issue its destination; for OUT it is the reverse. For example, with
                        // source A-1, target A-2 and direction IN, the link created runs from A-2
                        // to A-1. Each call passes sequence 1.
                        if (data.direction.equals(ISSUELINK_DIRECTION.IN.toString()) ||
                                data.direction.equals(ISSUELINK_DIRECTION.INOUT.toString())) {
                            this._linkManager.createIssueLink(issueTarget.getId(), issueSource.getId(), data.linkTypeId,
                                    (long) 1, check.appUser);
                        } else if (data.direction.equals(ISSUELINK_DIRECTION.OUT.toString())) {
                            this._linkManager.createIssueLink(issueSource.getId(), issueTarget.getId(), data.linkTypeId,
                                    (long) 1, check.appUser);
                        }
                    }
                }
                // ***** send result *****
                jsonTop.put("success", true);
                final JSONObject jsonFrom = new JSONObject();
                jsonFrom.put("key", issueSource.getKey());
                jsonFrom.put("summary", issueSource.getSummary());
                jsonFrom.put("url", this._urlHelper.createUrlFor(issueSource));
                jsonTop.put("from", jsonFrom);
                final JSONArray jsonTo = new JSONArray();
                for (final Issue issue : issuesTo) {
                    final JSONObject jsonIssue = new JSONObject();
                    jsonIssue.put("key", issue.getKey());
                    jsonIssue.put("url", this._urlHelper.createUrlFor(issue));
                    jsonTo.put(jsonIssue);
                }
                jsonTop.put("to", jsonTo);
            } else {
                jsonError.put("insufficient_permission", true);
                jsonTop.put("error", jsonError);
            }
            ServletHelper.writeJsonBody(resp, jsonTop);
        } catch (final Exception ex) {
            ServletHelper.sendBadRequest(resp);
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("handleCreateIssueLinks");
        }
    }

    /**
     * Replaces the type of one existing link between two issues. The issues, project and new type
     * are validated first, then the link id must name a link joining exactly these two issues in
     * either orientation. On success the reply is an empty JSON object; without permission it
     * carries the insufficient_permission error.
     */
    private void handleLinktypeChange(final CheckResult check, final HttpServletResponse resp,
            final RequestIssueLinktypeChange data) throws IOException {
        this.loggerHelper.start("handleLinktypeChange");
        this.loggerHelper.param(check, resp, data);
        try {
            // ***** check input *****
            if (data == null) {
                throw new BadData();
            }
            // check if data from project is valid
            final Project prj = this._projectManager.getProjectObj(data.projectId);
            if (prj == null) {
                throw new BadData();
            }
            if (!WarningUtil.isProjectActivated(this._permissionsService, prj)) {
                throw new BadData();
            }
            // Both keys are resolved before either is null-checked, so an unknown source or
            // destination key gives the same bad request.
            final Issue issueSource = this._issueManager.getIssueObject(data.issueSourceKey);
            final Issue issueDestination = this._issueManager.getIssueObject(data.issueDestinationKey);
            if (issueSource == null) {
                throw new BadData();
            }
            if (issueDestination == null) {
                throw new BadData();
            }
            boolean validLinkType = false;
            // check that the input link type is valid
            for (final IssueLinkType issueLinkType : this._issueLinkTypeManager.getIssueLinkTypes(true)) {
                if ((issueLinkType.getId() == data.linktypeId)) {
                    validLinkType = true;
                }
            }
            if (!validLinkType) {
                throw new BadData();
            }
            // The user needs link permission in the projects of both issues; the result is only
            // consulted after the link has been checked, so a mismatched link id still gives a bad
            // request rather than the permission error.
            boolean canLink = true;
            // Check if the user can link and relink issues
            if (!this._permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES,
                    issueSource.getProjectObject(), check.appUser) ||
                    !this._permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES,
                            issueDestination.getProjectObject(), check.appUser)) {
                canLink = false;
            }
            final IssueLink issueLink = this._linkManager.getIssueLink(data.linkId);
            if (issueLink == null) {
                throw new BadData();
            }
            // check that the link connects the given source and destination issues
            final Long linkSourceId = issueLink.getSourceId();
            final Long linkDestinationId = issueLink.getDestinationId();
            // Either orientation is accepted because the client may name the issues in the
            // opposite order to the stored link. For example, stored link 10 → 20 matches source
            // 20 and destination 10 as well as source 10 and destination 20.
            final boolean linkMatchesIssues = (issueSource.getId().equals(linkSourceId)
                    && issueDestination.getId().equals(linkDestinationId))
                    || (issueSource.getId().equals(linkDestinationId)
                            && issueDestination.getId().equals(linkSourceId));
            if (!linkMatchesIssues) {
                throw new BadData();
            }
            final JSONObject jsonTop = new JSONObject();
            final JSONObject jsonError = new JSONObject();
            // If you have permission:
            if (canLink) {
                // If this is not self connect check if this is the inward side of the relation
                if (!(issueDestination.getId().equals(issueSource.getId()))) {
                    // The issues are passed in swapped order for IN/INOUT, so the new link runs
                    // from the destination issue to the source issue; for OUT it runs from source
                    // to destination. A direction matching none of the three values changes
                    // nothing, and the empty success body is still written.
                    if (data.direction.equals(ISSUELINK_DIRECTION.IN.toString()) ||
                            data.direction.equals(ISSUELINK_DIRECTION.INOUT.toString())) {
                        // Delete old link and create new linktype
                        removeOldLinkAndCreateLink(issueSource, issueDestination, data, check.appUser, issueLink);
                    } else if (data.direction.equals(ISSUELINK_DIRECTION.OUT.toString())) { // if is outward
                        removeOldLinkAndCreateLink(issueDestination, issueSource, data, check.appUser, issueLink);
                    }
                } else {
                    throw new BadData();
                }

            } else { // If No permission
                jsonError.put("insufficient_permission", true);
                jsonTop.put("error", jsonError);
            }
            ServletHelper.writeJsonBody(resp, jsonTop);

        } catch (final Exception ex) {
            ServletHelper.sendBadRequest(resp);
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("handleLinktypeChange");
        }
    }

    /**
     * Reads the "prj" query parameter as a long; a missing or non-numeric value makes parseLong
     * throw, so null is returned and the handler answers with a bad request.
     */
    private RequestIssueLinkTypesData getRequestIssueLinkTypesData(final HttpServletRequest req) {
        this.loggerHelper.start("getRequestIssueLinkTypesData");
        this.loggerHelper.param(req);
        try {
            final RequestIssueLinkTypesData result = new RequestIssueLinkTypesData();
            result.projectId = Long.parseLong(req.getParameter("prj"));
            return result;
        } catch (final Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("getRequestIssueLinkTypesData");
        }
        return null;
    }

    /**
     * Every field is read with a getter that throws when the key is missing or has the wrong type,
     * so any incomplete body yields null instead of a partly filled object. The direction value is
     * not checked here; handleLinktypeChange compares it itself.
     */
    private RequestIssueLinktypeChange getRequestIssueLinktypeChangeData(final HttpServletRequest req) {
        this.loggerHelper.start("getRequestIssueLinktypeChangeData");
        this.loggerHelper.param(req);
        try {
            final JSONObject obj = ServletHelper.readJsonBody(req);
            final RequestIssueLinktypeChange result = new RequestIssueLinktypeChange();
            result.projectId = obj.getLong("prj");
            result.linktypeId = obj.getLong("linkTypeId");
            result.linkId = obj.getLong("linkId");
            result.issueSourceKey = obj.getString("issueSourceKey");
            result.issueDestinationKey = obj.getString("issueDestinationKey");
            result.direction = obj.getString("direction");
            return result;
        } catch (final Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("getRequestIssueLinktypeChangeData");
        }
        return null;
    }

    /**
     * Only "excludedKey" is required and must be non-empty; "term", "page" and "key" may be null
     * and are passed on to the picker unchanged.
     */
    private RequestSearchIssueData getRequestSearchIssueData(final HttpServletRequest req) {
        this.loggerHelper.start("getRequestSearchIssueData");
        this.loggerHelper.param(req);
        try {
            final RequestSearchIssueData result = new RequestSearchIssueData();
            result.excludedKey = req.getParameter("excludedKey");
            if ((result.excludedKey == null) || (result.excludedKey.isEmpty())) {
                throw new BadData();
            }
            result.term = req.getParameter("term");
            result.page = req.getParameter("page");
            result.key = req.getParameter("key");
            return result;
        } catch (final Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("getRequestSearchIssueData");
        }
        return null;
    }

    /**
     * Parses the create body: "prj", "issueKeyToLinkTo" (the source key, required non-empty),
     * "linkTypeId", "linkTypeDirection" and the "issueKeys" array of target keys. The direction
     * must be one of IN, OUT or INOUT, so handleCreateIssueLinks can rely on one of its two
     * branches being taken. Any failure returns null.
     */
    private RequestCreateIssueLinkData getRequestCreateIssueLinkData(final HttpServletRequest req) {
        this.loggerHelper.start("getRequestCreateIssueLinkData");
        this.loggerHelper.param(req);
        try {
            final RequestCreateIssueLinkData result = new RequestCreateIssueLinkData();
            final JSONObject obj = ServletHelper.readJsonBody(req);

            result.projectId = obj.getLong("prj"); // Get the current project ID
            result.issueKeyFrom = obj.getString("issueKeyToLinkTo"); // Get the key passed
            if ((result.issueKeyFrom == null) || (result.issueKeyFrom.length() == 0)) {
                throw new BadData();
            }
            // get link type info
            result.linkTypeId = obj.getLong("linkTypeId");
            result.direction = obj.getString("linkTypeDirection");
            // get issue keys
            result.issueKeyTo = new ArrayList<String>();
            final JSONArray jsonIssueKeys = obj.getJSONArray("issueKeys");
            // Keys are copied in array order without de-duplication, so a key listed twice is
            // linked and reported twice.
            for (int i = 0; i < jsonIssueKeys.length(); i++) {
                result.issueKeyTo.add(jsonIssueKeys.getString(i));
            }
            if (!(result.direction.equals(ISSUELINK_DIRECTION.IN.toString()) ||
                    result.direction.equals(ISSUELINK_DIRECTION.OUT.toString()) ||
                    result.direction.equals(ISSUELINK_DIRECTION.INOUT.toString()))) {
                throw new BadData();
            }
            return result;
        } catch (final Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("getRequestCreateIssueLinkData");
        }
        return null;
    }

    /**
     * Raw picker parameters, passed on unchanged.
     */
    private class RequestSearchIssueData {
        public String excludedKey;
        public String term;
        public String page;
        public String key;
    }

    /**
     * Parsed "linktypechange" body; linkId names the existing link to replace and linktypeId the
     * type it should get.
     */
    private class RequestIssueLinktypeChange {
        public long projectId;
        public String issueSourceKey;
        public String issueDestinationKey;
        public long linktypeId;
        public long linkId;
        public String direction;
    }

    private class RequestIssueLinkTypesData {
        public long projectId;
    }

    /**
     * Parsed "linkissue" body; issueKeyFrom is the single source and issueKeyTo the targets, in
     * request order.
     */
    private class RequestCreateIssueLinkData {
        public long projectId;
        public String issueKeyFrom;
        public long linkTypeId;
        public String direction;
        public ArrayList<String> issueKeyTo;
    }

    /**
     * A checked exception used only to jump to a handler's catch block, which turns every rejected
     * input into the same bad-request response.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 9L;
    }

    /**
     * The old link is removed before the new one is created. If creation fails after the removal,
     * the old link is created again. Any exception from either step is logged and rethrown, so the
     * caller answers with a bad request.
     */
    private void removeOldLinkAndCreateLink(Issue issueDestination, Issue issueSource, RequestIssueLinktypeChange data,
            ApplicationUser appUser, IssueLink issueLink) {
        // The new link runs from the second argument to the first, so callers pass the issues in
        // reverse of the desired link direction. The rollback recreates the removed link with its
        // own source, destination, type and sequence. If that rollback call itself throws, its
        // exception reaches the outer catch instead of the original one, and either way the
        // wrapped IllegalStateException ends in handleLinktypeChange's catch as a bad request.
        try {
            this._linkManager.removeIssueLink(issueLink, appUser);
            try {
                this._linkManager.createIssueLink(issueSource.getId(), issueDestination.getId(), data.linktypeId, (long) 1,
                        appUser);
            } catch (Exception e) {
                this._linkManager.createIssueLink(issueLink.getSourceId(), issueLink.getDestinationId(),
                        issueLink.getLinkTypeId(), issueLink.getSequence(), appUser);
                throw e;
            }
        } catch (Exception e) {
            this.loggerHelper.error(e);
            throw new IllegalStateException(e);
        }
    }
}
