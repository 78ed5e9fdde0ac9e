/*
 * Serves stored attachments over REST by id: it reads their metadata, streams their file content
 * and deletes them. Every handler follows the same order: authenticate via RestHelper, validate
 * configuration (and, for metadata, roles), parse the id, load the attachment through
 * AttachmentService, resolve its Jira project from the stored project key, then check project
 * permission before acting. Any failing step returns early with a ready-built Response. A
 * non-numeric id and an unknown id both give 404 with the same localized message.
 */
package com.landetra.testmanagement.rest.v2;

import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.enums.RoleEnum;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.RestHelper;
import com.landetra.testmanagement.util.RestHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;

@Path("attachments")
public class AttachmentREST {
	/**
	 * Created inline rather than injected; all three handlers use it to log the start, the
	 * parameter and the end.
	 */
	private final LoggerHelper _loggerHelper = new LoggerHelper(AttachmentREST.class);
	private final JiraAuthenticationContext _jiraAuthContext;
	private final I18nHelper _i18nHelper;
	private final PermissionsService _permissionsService;
	private final ProjectManager _projectManager;
	private final AttachmentService _attachmentService;
	private final UserManager _userManager;
	private final UserBeanFactory _userBeanFactory;
	private final UrlHelper _urlHelper;
	private final PermissionAccessService _permissionAccessService;

	/**
	 * All collaborators come from injection. The project manager, user manager and user bean
	 * factory serve only to resolve projects and build metadata beans.
	 */
	@Inject
	public AttachmentREST(JiraAuthenticationContext jiraAuthContext, I18nHelper i18nHelper,
			PermissionsService permissionsService, ProjectManager projectManager,
			AttachmentService attachmentService, UserManager userManager, UserBeanFactory userBeanFactory,
			PermissionAccessService permissionAccessService, UrlHelper urlHelper) {
		_jiraAuthContext = jiraAuthContext;
		_i18nHelper = i18nHelper;
		_permissionsService = permissionsService;
		_projectManager = projectManager;
		_attachmentService = attachmentService;
		_userManager = userManager;
		_userBeanFactory = userBeanFactory;
		_urlHelper = urlHelper;
		_permissionAccessService = permissionAccessService;
	}

	@Operation(summary = "Gets folder attachment information.", description = "Gets folder attachment information by attachment id.", tags = {
			"attachments" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(schema = @Schema(implementation = AttachmentJsonBean.class))),
			@ApiResponse(responseCode = "401", description = "Authentication failed."),
			@ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
			@ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
			@ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAttachment(
			@Parameter(description = "Attachment id.", required = true) @PathParam("id") String id) {
		_loggerHelper.start("getAttachment");
		_loggerHelper.param(id);

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		// Metadata access needs the DEFINITION role and then, separately, the PLAN role. The first
		// failing check is returned, so a caller must pass both.
		Response validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper,
				_permissionsService, RoleEnum.Role.DEFINITION);
		// Each RestHelper check returns null to mean pass; a non-null response is sent back
		// unchanged.
		if(validationResponse != null) {
			return validationResponse;
		}

		validationResponse = RestHelper.validateJiraConfigWithRole(checkUser, _i18nHelper, _permissionsService,
				RoleEnum.Role.PLAN);
		if(validationResponse != null) {
			return validationResponse;
		}

		long attachmentId;
		try {
			// Parsing up front turns inputs such as "abc", or values beyond the long range, into a
			// 404 instead of an exception.
			attachmentId = Long.parseLong(id);
		} catch (NumberFormatException nfe) {
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(_i18nHelper.getText(
							"com.landetra.testmanagement.rest.error.folder_attachment_id")))
					.build();
		}

		try {
			AttachmentJsonBean attachmentJsonBean = null;

			// Get attachment from id
			Attachment attachment = _attachmentService.getAttachmentById(attachmentId);
			// Unknown ids get the same 404 message as malformed ids, so the caller cannot tell the
			// two apart.
			if(attachment == null) {
				return Response.status(Status.NOT_FOUND)
						.entity(new ErrorMessage(_i18nHelper.getText(
								"com.landetra.testmanagement.rest.error.folder_attachment_id")))
						.build();
			}

			// The project is looked up from the key stored on the attachment, not from the
			// request, so permission is checked against the project that owns the attachment.
			Project prj = _projectManager
					.getProjectObjByKey(attachment.getProjectKey());

			Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj,
					_permissionsService, _permissionAccessService, _i18nHelper);
			// A non-null result means the user lacks permission on the owning project, and it is
			// returned before the attachment is exposed.
			if(projectPermission != null) {
				return projectPermission;
			}

			// Map attachment to the return entity
			attachmentJsonBean = AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment,
					checkUser.appUser, _userBeanFactory, _userManager, _urlHelper, prj);
			return Response.ok(attachmentJsonBean).build();
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage()))
					.build();
		} finally {
			_loggerHelper.end("getAttachment");
		}
	}


	@Operation(summary = "Gets folder attachment stream.", description = "Gets folder attachment stream by attachment id.", tags = {
			"attachments" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Request has succeeded.", content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
			@ApiResponse(responseCode = "401", description = "Authentication failed."),
			@ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
			@ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
			@ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
	@GET
	@Path("/{id}/download")
	@Produces({ MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON })
	public Response downloadAttachment(
			@Parameter(description = "Attachment id.", required = true) @PathParam("id") String id) {
		_loggerHelper.start("downloadAttachment");
		_loggerHelper.param(id);

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		// Unlike getAttachment, download checks only configuration and project permission, with no
		// role checks.
		Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper,
				_permissionsService);
		if(validationResponse != null) {
			return validationResponse;
		}

		long attachmentId;
		try {
			attachmentId = Long.parseLong(id);
		} catch (NumberFormatException nfe) {
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(_i18nHelper.getText(
							"com.landetra.testmanagement.rest.error.folder_attachment_id")))
					.build();
		}

		Attachment attachment = _attachmentService.getAttachmentById(attachmentId);

		if(attachment == null) {
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(_i18nHelper.getText(
							"com.landetra.testmanagement.rest.error.folder_attachment_id")))
					.build();
		}

		Project prj = _projectManager
				.getProjectObjByKey(attachment.getProjectKey());

		Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj, _permissionsService,
				_permissionAccessService, _i18nHelper);
		if(projectPermission != null) {
			return projectPermission;
		}

		// The on-disk path is derived from the project key, attachment id, attachment type and
		// UUID; the display name is used only for the download header.
		String path = AttachmentUtil.getFilePath(prj.getKey(), attachment.getAttachmentId(),
				AttachmentType.getAttachmentType(attachment.getAttachmentType()), attachment.getUuid());
		File file = new File(path);
		// A record whose file is missing on disk yields a bare 404 with no error body.
		if(file.exists()) {
			try {
				// The file is opened only when the container writes the response body, after this
				// method has returned, so a read failure there is not caught by the catch below.
				// Try-with-resources closes the input stream after copying.
				StreamingOutput stream = new StreamingOutput() {
					@Override
					public void write(OutputStream outputStream) throws IOException, WebApplicationException {
						try (FileInputStream inputStream = new FileInputStream(file)) {
							IOUtils.copy(inputStream, outputStream);
						}
					}
				};

				// The content type is guessed from the file via Files.probeContentType, which can
				// return null when the type cannot be determined.
				String contentType = Files.probeContentType(file.toPath());

				// Content-Length is taken from the file size at this moment, while the body is
				// streamed later.
				ResponseBuilder responseBuilder = Response.ok(stream);
				responseBuilder.type(contentType);
				responseBuilder.header("Content-Length", String.valueOf(file.length()));
				// The filename uses the RFC 5987 filename* form. URLEncoder encodes for HTML
				// forms, so it turns spaces into '+' and leaves '*' as is; the replacements turn
				// these into %20 and %2A. For example, "test plan*.pdf" becomes
				// test%20plan%2A.pdf.
				responseBuilder.header("Content-Disposition",
						"inline; filename*=UTF-8''" + URLEncoder.encode(attachment.getDisplayName(), "UTF-8")
								.replace("+", "%20").replace("*", "%2A"));

				return responseBuilder.build();
			} catch (IOException e) {
				_loggerHelper.error(e);
				return Response.status(Status.INTERNAL_SERVER_ERROR)
						.entity(new ErrorMessage(e.getMessage()))
						.build();
			} finally {
				_loggerHelper.end("downloadAttachment");
			}
		} else {
			return Response.status(Status.NOT_FOUND).build();
		}
	}

	@Operation(summary = "Deletes folder attachment.", description = "Deletes folder attachment by attachment id.", tags = {
			"attachments" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "Request has succeeded and resource has been updated as a result."),
			@ApiResponse(responseCode = "401", description = "Authentication failed."),
			@ApiResponse(responseCode = "403", description = "License is invalid or expired; or Jira version is incompatible."),
			@ApiResponse(responseCode = "404", description = "Requested resource does not exist."),
			@ApiResponse(responseCode = "500", description = "Server has encountered a situation it doesn't know how to handle.") })
	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteAttachment(
			@Parameter(description = "Attachment id.", required = true) @PathParam("id") String id) {
		_loggerHelper.start("deleteAttachment");
		_loggerHelper.param(id);

		CheckResult checkUser = RestHelper.checkAuthenticatedAccess(_jiraAuthContext);
		Response validationResponse = RestHelper.validateJiraConfig(checkUser, _i18nHelper,
				_permissionsService);
		if(validationResponse != null) {
			return validationResponse;
		}

		long attachmentId;
		try {
			attachmentId = Long.parseLong(id);
		} catch (NumberFormatException nfe) {
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(_i18nHelper.getText(
							"com.landetra.testmanagement.rest.error.folder_attachment_id")))
					.build();
		}

		// The lookup, the permission check and the delete sit in one try, so a failure in any of
		// them, including the deletion itself, becomes a 500 with the exception message.
		try {
			// Get attachment from id
			Attachment attachment = _attachmentService.getAttachmentById(attachmentId);
			if(attachment == null) {
				return Response.status(Status.NOT_FOUND)
						.entity(new ErrorMessage(_i18nHelper.getText(
								"com.landetra.testmanagement.rest.error.folder_attachment_id")))
						.build();
			}

			Project prj = _projectManager
					.getProjectObjByKey(attachment.getProjectKey());

			Response projectPermission = RestHelper.checkProjectPermission(checkUser, prj,
					_permissionsService, _permissionAccessService, _i18nHelper);
			if(projectPermission != null) {
				return projectPermission;
			}

			// Delete the attachment
			_attachmentService.deleteAttachmentById(prj.getKey(), attachmentId);
			return Response.noContent().build();
		} catch (Exception ex) {
			_loggerHelper.error(ex);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ErrorMessage(ex.getMessage()))
					.build();
		} finally {
			_loggerHelper.end("deleteAttachment");
		}
	}
}
