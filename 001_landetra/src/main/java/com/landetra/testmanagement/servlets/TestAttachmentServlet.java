/*
 * Serves an issue's attachments as JSON: GET with op=getAttachments lists an issue's attachments,
 * and POST with op=deleteAttachment removes one attachment and reports the outcome. Both verbs
 * first run the shared authentication check and the license check, then parse the request into a
 * small data holder, and a null holder means the input could not be parsed. Before touching
 * anything, the handlers check that the project is activated and that the issue or attachment
 * belongs to the requested project. Every failure becomes a logged bad-request response. One
 * helper decides delete rights, both to gate deletion and to flag each listed attachment for the
 * client.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.util.FileIconBean;
import com.atlassian.jira.web.util.FileIconUtil;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestAttachmentServlet extends HttpServlet {
    private static final long serialVersionUID = 3L;

    /**
     * Logs the start, parameters, errors and end of the handlers and parsers in this servlet.
     */
    private final LoggerHelper _loggerHelper;
    private final TemplateRenderer _engine;
    private final LoginUriProvider _loginUriProvider;
    private final UrlHelper _urlHelper;
    /**
     * Jira's user manager and SAL's user manager below are used only as arguments to the
     * authentication check.
     */
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    private final ProjectManager _projectManager;
    private final IssueOperationService _issueOperationService;
    private final PermissionManager _permissionManager;
    private final DateTimeFormatter _dateTimeFormatter;
    private final PermissionAccessService _permissionAccess;
    private final AttachmentManager _attachmentManager;
    private final FileIconUtil _fileIconUtil;

    public TestAttachmentServlet(TemplateRenderer engine, LoginUriProvider loginUriProvider,
            UrlHelper urUrlHelper, UserManager jiraUserManager,
            com.atlassian.sal.api.user.UserManager userManager,
            ProjectManager projectManager,
            IssueOperationService issueOperationService,
            PermissionManager permissionManager,
            DateTimeFormatter dateTimeFormatter,
            AttachmentManager attachmentManager,
            FileIconUtil fileIconUtil,
            PermissionAccessService permissionAccessService) {
        _engine = engine;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urUrlHelper;
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _projectManager = projectManager;
        _issueOperationService = issueOperationService;
        _permissionManager = permissionManager;
        _dateTimeFormatter = dateTimeFormatter;
        _attachmentManager = attachmentManager;
        _permissionAccess = permissionAccessService;
        _fileIconUtil = fileIconUtil;

        _loggerHelper = new LoggerHelper(TestAttachmentServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        // Authentication is computed first, but the license check runs before its result is used,
        // so an unlicensed instance stops here before any redirect, whoever the caller is.
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper,
                _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }
        // An unauthenticated GET is redirected to the URL the check returned.
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        // Only op=getAttachments is handled; any other value gets a bad request, and a missing op
        // leaves the response unwritten.
        String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("getAttachments")) {
                handleGetAttachments(check, resp, getRequestGetAttachmentsData(req));
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        }

        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper,
                _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }
        // Unlike doGet, an unauthenticated POST gets a not-authorized response instead of a
        // redirect.
        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        // Only op=deleteAttachment is handled; other values get a bad request, and a missing op
        // writes nothing.
        String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("deleteAttachment")) {
                handleDeleteAttachment(check, resp, getRequestDeleteAttachmentData(req));
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        }

        _loggerHelper.end("doPost");
    }

    /**
     * Writes {"attachments": [...], "attachments_download_url": ...} for one issue. The issue is
     * loaded through IssueOperationService with the caller passed along, and it is accepted only
     * if it lies in the project named by projectId. For example, projectId 10000 with an issue
     * whose project id is 10001 throws BadData. Any exception, whether BadData or a JSON or
     * service error, is logged and answered with a bad request.
     */
    private void handleGetAttachments(ServletHelper.CheckResult check, HttpServletResponse resp,
            RequestGetAttachmentsData data) throws IOException {
        _loggerHelper.start("handleGetAttachments");
        _loggerHelper.param(check, resp, data);

        try {
            // Null means getRequestGetAttachmentsData could not parse the query parameters.
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);
            // Projects that WarningUtil does not report as activated are rejected in the same way
            // as malformed input.
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            Issue issue = _issueOperationService.getIssueObject(data.issueKey, check.appUser);
            // Comparing project ids keeps a caller from listing an issue of another project by
            // naming a project id they chose; a null issue or project also ends here.
            if (issue == null || prj == null || !prj.getId().equals(issue.getProjectId())) {
                throw new BadData();
            }
            
            Collection<Attachment> attachments = issue.getAttachments();
            // Formatter bound to the logged-in user; createJSONFor derives two styled variants
            // from it for each attachment.
            DateTimeFormatter dateFormatter = _dateTimeFormatter.forLoggedInUser();
            
            JSONObject json = new JSONObject();

            json.put("attachments", createJSONForAttachments(attachments, prj, check.appUser, dateFormatter));
            json.put("attachments_download_url", _urlHelper.createAttachmentDownloadAllUrl(issue));
            
            ServletHelper.writeJsonBody(resp, json);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleGetAttachments");
        }
    }
   
    /**
     * Deletes the attachment named by fileId after the same activation check as the listing, plus
     * a check that the attachment's issue belongs to the named project. A caller without delete
     * rights gets a normal JSON body with a success entry of "false", not an error. Bad input, a
     * project mismatch or a failing delete all end in a logged bad request. On success the body
     * carries success true and the file name, read from the attachment object loaded before
     * deletion.
     */
    private void handleDeleteAttachment(ServletHelper.CheckResult check, HttpServletResponse resp,
            RequestDeleteAttachmentData data) throws IOException {
        _loggerHelper.start("handleDeleteAttachment");
        _loggerHelper.param(check, resp, data);

        try {
            if (data == null) {
                throw new BadData();
            }

            Project prj = _projectManager.getProjectObj(data.projectId);
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }
            
            Attachment attachment = _attachmentManager.getAttachment(data.fileId);
            if (attachment == null) {
                throw new BadData();
            }

            Issue attachmentIssue = attachment.getIssueObject();
            if (attachmentIssue == null || prj == null || !prj.getId().equals(attachmentIssue.getProjectId())) {
                throw new BadData();
            }
            
            JSONObject json = new JSONObject();
            // The permission check comes before deleteAttachment, so a denied request leaves the
            // attachment in place.
            if (!checkAttachmentDeletePermission(attachment, prj, check.appUser)) {
                json.put("success", "false");
                ServletHelper.writeJsonBody(resp, json);
                return;
            }
            
            _attachmentManager.deleteAttachment(attachment);

            json.put("success", true);
            json.put("filename", attachment.getFilename());
            
            ServletHelper.writeJsonBody(resp, json);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleDeleteAttachment");
        }
    }

    /**
     * True with DELETE_ALL_ATTACHMENTS in the project, or with DELETE_OWN_ATTACHMENTS when the
     * caller's user key equals the attachment's author key. For example, a user holding only the
     * own-attachments permission may delete a file they uploaded but not one uploaded by someone
     * else. Because of short-circuiting, the second permission and the author comparison are
     * evaluated only when the all-attachments permission is missing.
     */
    private boolean checkAttachmentDeletePermission(Attachment attachment, Project project, ApplicationUser appUser) {
        return _permissionManager.hasPermission(ProjectPermissions.DELETE_ALL_ATTACHMENTS, project, appUser) ||
                (_permissionManager.hasPermission(ProjectPermissions.DELETE_OWN_ATTACHMENTS, project, appUser) &&
                        appUser.getKey().equals(attachment.getAuthorKey()));
    }

    /**
     * Builds one JSON object per attachment in the collection's iteration order; an empty
     * collection yields an empty array.
     */
    private JSONArray createJSONForAttachments(Collection<Attachment> attachments, Project prj,
            ApplicationUser applicationUser, DateTimeFormatter dateFormatter) throws JSONException {
        JSONArray json = new JSONArray();
        
        for (Attachment attachment : attachments) {
            json.put(createJSONFor(attachment, prj, applicationUser, dateFormatter));
        }
        
        return json;
    }

    /**
     * Describes one attachment for the client: id, name, size made readable by FileSize.format,
     * download and icon URLs, uploader, upload time in two formats, and whether the current user
     * may delete it.
     */
    private JSONObject createJSONFor(Attachment attachment, Project prj, ApplicationUser applicationUser,
            DateTimeFormatter dateFormatter) throws JSONException {
        JSONObject json = new JSONObject();
        
        json.put("id", attachment.getId());
        json.put("fileName", attachment.getFilename());
        json.put("fileSize", FileSize.format(attachment.getFilesize()));
        json.put("downloadUrl", _urlHelper.createAttachmentUrl(attachment));
        
        FileIconBean.FileIcon fileIcon = _fileIconUtil.getFileIcon(attachment.getFilename(), attachment.getMimetype());
        json.put("fileIconUrl", _urlHelper.createFileIconUrl(fileIcon));
        // When FileIconUtil finds no icon for the name and MIME type, the title falls back to
        // "File", and the URL helper still receives the null icon.
        json.put("fileIconTitle", fileIcon != null ? fileIcon.getAltText() : "File");
 
        json.put("userKey", attachment.getAuthorKey());
        
        // userName is written only when the author resolves to a user, while userKey is put
        // whatever the lookup returns.
        ApplicationUser uploadUser = attachment.getAuthorObject();
        if (uploadUser != null) {
            json.put("userName", uploadUser.getDisplayName());
        }
        
        // Two renderings of the same creation time in the user's settings: ISO 8601 for parsing,
        // and the COMPLETE style for display.
        json.put("uploadTime", dateFormatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(attachment.getCreated()));
        json.put("uploadTimeFormatted", dateFormatter.withStyle(DateTimeStyle.COMPLETE).format(attachment.getCreated()));
        
        // Uses the same rule as deletion, so the per-file flag matches what handleDeleteAttachment
        // will allow for this user.
        json.put("delete_permission", checkAttachmentDeletePermission(attachment, prj, applicationUser));
        
        return json;
    }

    /**
     * Parsed GET input: the project id and the key of the issue whose attachments are listed.
     */
    private class RequestGetAttachmentsData {
        public long projectId;
        public String issueKey;
    }

    /**
     * Reads projectId and issueKey from the query string and returns null on any failure.
     * projectId goes through Integer.parseInt, so a missing or non-numeric value, or one beyond
     * int range such as "3000000000", throws, is logged and yields null. A missing issueKey also
     * yields null; an empty one is passed through.
     */
    private RequestGetAttachmentsData getRequestGetAttachmentsData(HttpServletRequest req) {
        _loggerHelper.start("getRequestGetAttachmentsData");
        _loggerHelper.param(req);

        try {
            RequestGetAttachmentsData result = new RequestGetAttachmentsData();
            result.projectId = Integer.parseInt(req.getParameter("projectId"));

            result.issueKey = req.getParameter("issueKey");
            if (result.issueKey != null) {
                return result;
            }
        } catch (Exception ex) {
            _loggerHelper.error(ex);
        } finally {
            _loggerHelper.end("getRequestGetAttachmentsData");
        }

        return null;
    }

    /**
     * Parsed POST input: the project id from the "prj" key and the attachment id from "fileId" in
     * the JSON body.
     */
    private class RequestDeleteAttachmentData {
        public long projectId;
        public long fileId;
    }
    
   
    /**
     * Reads the JSON request body and returns null when it cannot be read or when either key is
     * missing or not a long; handleDeleteAttachment answers that null with a bad request.
     */
    private RequestDeleteAttachmentData getRequestDeleteAttachmentData(HttpServletRequest req) {
        _loggerHelper.start("getRequestDeleteAttachmentData");
        _loggerHelper.param(req);

        try {
            JSONObject obj = ServletHelper.readJsonBody(req);
            RequestDeleteAttachmentData result = new RequestDeleteAttachmentData();
            result.projectId = obj.getLong("prj");
            result.fileId = obj.getLong("fileId");

            return result;
        } catch (Exception ex) {
            _loggerHelper.error(ex);
        } finally {
            _loggerHelper.end("getRequestDeleteAttachmentData");
        }

        return null;
    }

    /**
     * Thrown only to abort a handler; the catch blocks treat it like any other exception and
     * answer with a bad request.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 6L;
    }
}
