/*
 * Serves an attachments endpoint for projects: GET lists attachments, POST stores an uploaded
 * file, DELETE removes attachments by uuid. Each verb first runs
 * ServletHelper.checkAuthenticatedAccess and redirects when it returns a redirect, then checks the
 * license, then dispatches on the "op" parameter. Each handler receives request data parsed into a
 * small holder class. It requires the project to exist, be activated and be returned for the user
 * by the permissions service, and then calls AttachmentService. Results are written as JSON, and
 * any exception inside a handler becomes a bad-request response.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.fineuploader.RequestParser;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionsService;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.FineUploaderHandler;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.ServletHelper.BadData;
import com.landetra.testmanagement.util.ServletHelper.CheckResult;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentServlet extends HttpServlet
{
	/**
	 * Parameter names shared by all three parsers: query parameters for GET, uploader custom
	 * params for POST and JSON body fields for DELETE.
	 */
	private static final String STR_PRJ_KEY = "prjKey";
	private static final String STR_ATTACHMENT_ID = "attachmentId";
	private static final String STR_ATTACHMENT_TYPE_INT = "attachmentTypeInt";
	
	private final LoggerHelper loggerHelper;
	private final AttachmentService attachmentService;
	private final LoginUriProvider loginUriProvider;
	private final ProjectManager projectManager;
	private final TemplateRenderer templateRenderer;
	private final UrlHelper urlHelper;
	/**
	 * Both user managers are only handed to ServletHelper.checkAuthenticatedAccess in each verb
	 * method.
	 */
	private final com.atlassian.jira.user.util.UserManager jiraUserManager;
	private final com.atlassian.sal.api.user.UserManager userManager;
	/**
	 * Used by WarningUtil.isProjectActivated in the project gate that every handler applies.
	 */
	private final PermissionAccessService _permissionAccess;
	private final PermissionsService _permissionsService;

	public AttachmentServlet(AttachmentService attachmentService, LoginUriProvider loginUriProvider, ProjectManager projectManager, TemplateRenderer templateRenderer, UrlHelper urlHelper,  com.atlassian.jira.user.util.UserManager jiraUserManager, PermissionAccessService permissionAccess, com.atlassian.sal.api.user.UserManager userManager, PermissionsService permissionsService)
	{
		loggerHelper = new LoggerHelper(AttachmentServlet.class);
		this.attachmentService = attachmentService;
		this.loginUriProvider = loginUriProvider;
		this.projectManager = projectManager;
		this.templateRenderer = templateRenderer;
		this.urlHelper = urlHelper;
		this.jiraUserManager = jiraUserManager;
		_permissionAccess = permissionAccess;
		this.userManager = userManager;
		_permissionsService = permissionsService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		loggerHelper.start("doGet");
		loggerHelper.param(req, resp);
		
		// A non-null redirect ends the request after sending it; otherwise check.appUser is what
		// the handlers use for permission lookups and as the uploader.
		CheckResult check = ServletHelper.checkAuthenticatedAccess(req, loginUriProvider, urlHelper, jiraUserManager, userManager);
		
		if (check != null && check.redirect != null)
		{
			resp.sendRedirect(check.redirect);
			return;			
		}
		
		// When the license check fails, the request ends here without any further output from this
		// servlet.
		if (!this.isRespValid(req, resp))
		{
			return;				
		}
		
		String op = req.getParameter("op");
		
		// Only op=getattachments produces a body; a missing or different op just ends the request.
		// Parsing happens before the handler, and a null parse result is rejected inside it.
		if (null != op && op.equals("getattachments"))
		{
			handleGetAttachments(check, resp, req, this.getRequestDataGetAttachments(req));
		}

		loggerHelper.end("doGet");
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		loggerHelper.start("doPost");
		loggerHelper.param(req, resp);

		CheckResult check = ServletHelper.checkAuthenticatedAccess(req, loginUriProvider, urlHelper, jiraUserManager, userManager);

		if (check != null && null != check.redirect)
		{
			resp.sendRedirect(check.redirect);
			return;
		}
		
		if (!this.isRespValid(req, resp))
		{
			return;				
		}
		
		String op = req.getParameter("op");
		
		// Only op=uploadattachment is handled; the multipart body is parsed into
		// RequestDataUploadAttachment before the handler runs.
		if (null != op && op.equals("uploadattachment"))
		{
			handleUploadAttachment(check, resp, req, this.getRequestDataUploadAttachment(req));
		}
		
		loggerHelper.end("doPost");
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		loggerHelper.start("doDelete");
		loggerHelper.param(req, resp);

		CheckResult check = ServletHelper.checkAuthenticatedAccess(req, loginUriProvider, urlHelper, jiraUserManager, userManager);

		if (check != null && null != check.redirect)
		{
			resp.sendRedirect(check.redirect);
			return;
		}
		
		if (!this.isRespValid(req, resp))
		{
			return;				
		}

		String op = req.getParameter("op");

		// Only op=deleteattachment is handled; its parameters come from a JSON request body rather
		// than query parameters.
		if (null != op && op.equals("deleteattachment"))
		{
			handleDeleteAttachment(check, resp, req, getRequestDataDeleteAttachment(req));
		}
	
		loggerHelper.end("doDelete");
	}
	
	/**
	 * Validates the request data and the project, lets FineUploaderHandler read the upload, writes
	 * the file under a random name, then records it through AttachmentService and replies with its
	 * metadata.
	 */
	private void handleUploadAttachment(CheckResult check, HttpServletResponse resp, HttpServletRequest req, RequestDataUploadAttachment data) throws IOException
	{
		loggerHelper.start("handleUploadAttachment");
		loggerHelper.param(check, resp, req);
		
		FileOutputStream fos = null;

        try
        {
        	genericThrowBadDataIfObjectIsNull(data);
        	
        	// attachmentId becomes part of the storage directory path, so "." or ".." and names
        	// with '/' or '\' are rejected; a null id passes this check.
        	if (!isSinglePathName(data.attachmentId))
        	{
        		throw new BadData();
        	}
			
        	Project prj = this.projectManager.getProjectObjByKey(data.prjKey);
        	
        	genericThrowBadDataIfObjectIsNull(prj);
        	
    		// The same gate appears in all three handlers: the project must be activated and
    		// visible to the current user, or the request is a bad request.
    		if (!WarningUtil.isProjectActivated(_permissionAccess, prj) || _permissionsService.getProjectByKey(check.appUser, data.prjKey) == null)
    		{
    			throw new BadData();
    		}
        	
			FineUploaderHandler fineUploaderHandler = new FineUploaderHandler(req, data.requestParser);
			FineUploaderHandler.UploadInfo uploadInfo = fineUploaderHandler.upload();
			
			JSONObject jsonTop = new JSONObject();
		
			// When the upload is not successful or not yet finished, jsonTop stays empty and "{}"
			// is written.
			if (uploadInfo.isSuccess())
			{				
				if (uploadInfo.isFinished())
				{					
					String fileDirectoryPath = AttachmentUtil.getFilePath(data.prjKey, data.attachmentId, data.attachmentType);
					
					// The file on disk is named by a random UUID followed by the extension
					// FineUploaderHandler reports. The client's file name is only stored as the
					// display name.
					String uuidString = UUID.randomUUID().toString();
					
					File directory = new File(fileDirectoryPath);
					// The result of mkdirs is not checked; if the directory cannot be created,
					// opening the stream below throws and the catch sends a bad request.
					directory.mkdirs();
					
		            String uuid = uuidString + uploadInfo.getFileExtension();
					                    
		            File uploadFile = new File(directory, uuid);
		            
		            // The extension comes from the upload, so the canonical parent is compared
		            // with the target directory. A name that would resolve elsewhere is rejected
		            // before anything is written.
		            if (!directory.getCanonicalFile().equals(uploadFile.getCanonicalFile().getParentFile()))
		            {
		            	throw new BadData();
		            }
		            
		            fos = new FileOutputStream(uploadFile);
		            // The bytes are written to disk before the service record is added. If add
		            // throws, the catch still answers with a bad request.
		            uploadInfo.getOutput().writeTo(fos);
		            
		            Attachment attachment = this.attachmentService.add(data.prjKey, data.attachmentId, data.attachmentType, uploadInfo.getFileName(), uuid, uploadInfo.getSize(), uploadInfo.getContentType(), check.appUser);
		            
		            ByteArrayOutputStream contents = uploadInfo.getOutput();
		            
		            // A null record or missing buffered output produces {"success": false} instead
		            // of the metadata.
		            if (attachment != null && contents != null)
		            {
						jsonTop.put("name", uploadInfo.getFileName());
						jsonTop.put("size", uploadInfo.getSize());				
						// The file name is URL-encoded as UTF-8 before UrlHelper builds the
						// download URL from project, id, type and name.
						jsonTop.put("dataURL", this.urlHelper.createUrlFor(prj,  data.attachmentId,  data.attachmentType, URLEncoder.encode(uploadInfo.getFileName(), "UTF-8")));							
						jsonTop.put("uuid", uuid);
						jsonTop.put("attachmentId", data.attachmentId);
						jsonTop.put("attachmentType", data.attachmentType);
						jsonTop.put("prjKey", prj.getKey());
						jsonTop.put("mimeType", uploadInfo.getContentType());
		            	jsonTop.put("success", true);		            	
		            }
		            else
		            {
		            	jsonTop.put("success", false);
		            }
				}				
			}

			ServletHelper.writeJsonBody(resp, jsonTop);
        }
        catch (Exception e)
        {
            loggerHelper.error(e);
           	ServletHelper.sendBadRequest(resp);
        } 
        finally
        {
        	// Closed in finally so the file handle is released on every path; an IOException from
        	// close propagates out of the method.
        	if (null != fos)
        	{
        		fos.close();
        	}
 
            loggerHelper.end("handleUploadAttachment");			            
        }
	}
	
	/**
	 * Deletes each requested uuid through AttachmentService and replies with a JSON array of only
	 * those it reports as deleted. For example, a request for ["a","b"] where only "a" is removed
	 * yields ["a"].
	 */
	private void handleDeleteAttachment(CheckResult check, HttpServletResponse resp, HttpServletRequest req, RequestDataDeleteAttachment data ) throws IOException
	{
		loggerHelper.start("handleDeleteAttachment");
		loggerHelper.param(check, resp, req, data);
		
        try
        {
        	genericThrowBadDataIfObjectIsNull(data);
			
        	Project prj = this.projectManager.getProjectObjByKey(data.prjKey);
        	
        	genericThrowBadDataIfObjectIsNull(prj);
        	
    		if (!WarningUtil.isProjectActivated(_permissionAccess, prj) || _permissionsService.getProjectByKey(check.appUser, data.prjKey) == null)
    		{
    			throw new BadData();
    		}    		
            
    		JSONArray deleted = new JSONArray();    		
    		
    		for(String uuid : data.uuids)
    		{
    			boolean deleteAttachment = this.attachmentService.delete(data.prjKey, data.attachmentId, data.attachmentType, uuid);
    			
				if (deleteAttachment)
				{
	    			deleted.put(uuid);
				}    			
    		}

			ServletHelper.writeJsonBody(resp, deleted);
        }
        catch (Exception e)
        {
            loggerHelper.error(e);
           	ServletHelper.sendBadRequest(resp);
        } 
        finally
        {
            loggerHelper.end("handleDeleteAttachment");			            
        }
	}
	
	/**
	 * Lists the attachments stored for a project, attachment id and type as a JSON array, one
	 * object per attachment.
	 */
	private void handleGetAttachments(CheckResult check, HttpServletResponse resp, HttpServletRequest req, RequestDataGetAttachments data ) throws IOException
	{
		loggerHelper.start("handleGetAttachments");
		loggerHelper.param(check, req, resp, data);
					
        try
        {
        	genericThrowBadDataIfObjectIsNull(data);
			
        	Project prj = this.projectManager.getProjectObjByKey(data.prjKey);
        	
        	genericThrowBadDataIfObjectIsNull(prj);
        	
    		if (!WarningUtil.isProjectActivated(_permissionAccess, prj) || _permissionsService.getProjectByKey(check.appUser, data.prjKey) == null)
    		{
    			throw new BadData();
    		}    		
            
    		JSONArray result = new JSONArray();
    		
    		List<Attachment> attachments = attachmentService.get(data.prjKey, data.attachmentId, data.attachmentType);
    		
    		for(Attachment a : attachments)
    		{
    			// The stored type is mapped back to the enum. The response carries its lowercase
    			// string form, while the upload response puts the enum value itself.
    			AttachmentType attachmentType = AttachmentType.getAttachmentType(a.getAttachmentType());
    			
				JSONObject obj = new JSONObject();

				obj.put("name", a.getDisplayName());
				obj.put("size", a.getFileSize());
				obj.put("dataURL", this.urlHelper.createUrlFor(prj, a.getAttachmentId(), attachmentType, URLEncoder.encode(a.getDisplayName(), "UTF-8")));
				obj.put("uuid", a.getUuid());
				obj.put("attachmentId", a.getAttachmentId());
				obj.put("attachmentType", attachmentType.toLowercaseString());
				obj.put("prjKey", a.getProjectKey());
				obj.put("mimeType", a.getContentType());
				
				result.put(obj);    			
    		}

			ServletHelper.writeJsonBody(resp, result);
			
        }
		catch(Exception ex)
		{
            loggerHelper.error(ex);
           	ServletHelper.sendBadRequest(resp);
        } 
		
        finally
        {
            loggerHelper.end("handleGetAttachments");			
        }
	}
	
	/**
	 * The holder classes' fields stay null when the corresponding value is absent from the
	 * request.
	 */
	private class RequestDataUploadAttachment
	{
		private String prjKey;
		private String attachmentId;
		private AttachmentType attachmentType;
		private RequestParser requestParser;
	}
	
	private class RequestDataGetAttachments
	{
		private String prjKey;
		private String attachmentId;
		private AttachmentType attachmentType;
	}
	
	private class RequestDataDeleteAttachment
	{
		private String prjKey;
		private String attachmentId;
		private AttachmentType attachmentType;
		private List<String> uuids;
	}

	/**
	 * Builds upload data from the uploader's RequestParser custom params. Each field is optional
	 * here, and absent ones stay null for the handler's checks. Returns null when the parser
	 * cannot be created, the type code is unknown or any exception occurs.
	 */
	private RequestDataUploadAttachment getRequestDataUploadAttachment(HttpServletRequest req)
	{
		loggerHelper.start("getRequestDataUploadAttachment");
		loggerHelper.param(req);
		
		try
		{
			RequestParser requestParser = FineUploaderHandler.getRequestParser(req, getServletContext());
			
			if (requestParser == null)
			{
				return null;
			}
			
			RequestDataUploadAttachment result = new RequestDataUploadAttachment();
			
			Map<String, String> params = requestParser.getCustomParams();
			
			if (params.containsKey(STR_PRJ_KEY))
			{
				result.prjKey = params.get(STR_PRJ_KEY);
			}
			
			if (params.containsKey(STR_ATTACHMENT_ID))
			{
				result.attachmentId = String.valueOf(requestParser.getCustomParams().get(STR_ATTACHMENT_ID));
			}
			
	        if (params.containsKey(STR_ATTACHMENT_TYPE_INT))
	        {
				// A non-numeric type value throws here and ends in a null result through the
				// catch; a number with no matching AttachmentType also returns null.
				int attachmentTypeInt = Integer.valueOf(requestParser.getCustomParams().get(STR_ATTACHMENT_TYPE_INT));
				
				AttachmentType attachmentType = AttachmentType.getAttachmentType(attachmentTypeInt);
				
				if (attachmentType == null)
				{
					return null;
				}
				
				result.attachmentType = attachmentType;
	        }
	        
	        result.requestParser = requestParser;
			
			return result;
		}
		catch(Exception ex)
		{
			loggerHelper.error(ex);
			return null;
		}
		finally
		{
			loggerHelper.end("getRequestDataUploadAttachment");
		}
	}
	
	/**
	 * Builds list data from query parameters. String.valueOf turns a missing attachmentId into the
	 * text "null" rather than a null reference.
	 */
	private RequestDataGetAttachments getRequestDataGetAttachments(HttpServletRequest req)
	{
		loggerHelper.start("getRequestDataGetAttachments");
		loggerHelper.param(req);		
		
		try 
		{
 			RequestDataGetAttachments result = new RequestDataGetAttachments();
			
 			result.prjKey = req.getParameter(STR_PRJ_KEY);
 			result.attachmentId = String.valueOf(req.getParameter(STR_ATTACHMENT_ID));
				
			// A missing or non-numeric attachmentTypeInt makes Integer.valueOf throw, so the
			// method returns null and the handler sends a bad request.
			int attachmentTypeInt = Integer.valueOf(req.getParameter(STR_ATTACHMENT_TYPE_INT));
				
			AttachmentType attachmentType = AttachmentType.getAttachmentType(attachmentTypeInt);
				
			if (attachmentType == null)
			{
				return null;
			}
				
			result.attachmentType = attachmentType;

			return result;
		}
		catch(Exception ex)
		{
			loggerHelper.error(ex);
			return null;
		}
		finally
		{
			loggerHelper.end("getRequestDataGetAttachments");
		}
	}
	
	/**
	 * Builds delete data from the JSON request body. The org.json getters throw for missing or
	 * mistyped keys, and the catch turns that into a null result.
	 */
	private RequestDataDeleteAttachment getRequestDataDeleteAttachment(HttpServletRequest req)
	{
		loggerHelper.start("getRequestDataDeleteAttachment");
		loggerHelper.param(req);
		
		try 
		{
			RequestDataDeleteAttachment result = new RequestDataDeleteAttachment();
			
			JSONObject requestParams = ServletHelper.readJsonBody(req);
		
			result.prjKey = requestParams.getString(STR_PRJ_KEY);
			result.attachmentId = requestParams.getString(STR_ATTACHMENT_ID);
			
			int attachmentTypeInt = Integer.valueOf(requestParams.getInt(STR_ATTACHMENT_TYPE_INT));
				
			AttachmentType attachmentType = AttachmentType.getAttachmentType(attachmentTypeInt);
				
			if (attachmentType == null)
			{
				return null;
			}
				
			result.attachmentType = attachmentType;

			// The uuids are copied in order into a plain list; duplicates are kept and each is
			// passed to the service.
			JSONArray uuids = requestParams.getJSONArray("uuids");
			
			if (uuids == null)
				return result;
			
			List<String> uuidList = new ArrayList<String>();
			
			for(int i = 0; i < uuids.length(); i++)
			{
				uuidList.add(uuids.getString(i));
			}
			
			result.uuids = uuidList;
			
			return result;
		}
		catch(Exception ex)
		{
			loggerHelper.error(ex);
			return null;
		}
		finally
		{
			loggerHelper.end("getRequestDataDeleteAttachment");
		}
	}
	
	/**
	 * The request is only logged; the outcome depends solely on LicenseUtil.checkLicense, which
	 * also receives the response.
	 */
	private boolean isRespValid(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		loggerHelper.param(req, resp);
		
		return LicenseUtil.checkLicense(this.templateRenderer, resp);
	}
	
	/**
	 * Returns false for "." and "..", and for any name containing '/' or '\', so "a/b" fails and
	 * "42" passes. A null name returns true.
	 */
	private static boolean isSinglePathName(String name)
	{
		if (name == null)
		{
			return true;
		}
		
		return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
	
	/**
	 * Throws ServletHelper.BadData, which each handler's catch turns into a bad-request response.
	 * The end log line is skipped when it throws.
	 */
	private void genericThrowBadDataIfObjectIsNull(Object object) throws BadData
	{
		loggerHelper.start("genericThrowBadDataIfObjectIsNull");
		loggerHelper.param(object);
		
  		if (object == null)
		{
			throw new BadData();
		}
		
		loggerHelper.end("genericThrowBadDataIfObjectIsNull");
	}
}
