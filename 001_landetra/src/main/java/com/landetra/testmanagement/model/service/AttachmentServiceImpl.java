/*
 * Stores attachment metadata as ActiveObjects Attachment rows and keeps the attachment files on
 * disk in step through AttachmentUtil. Rows are matched on PROJECT_KEY, ATTACHMENT_ID and the
 * integer form of the AttachmentType, optionally narrowed by lowercased display name or by uuid.
 * Lookups pass their results through AoSanitizer, and the private finders getAttachmentWithUuid
 * and getAttachments feed the delete and re-key operations. Deletes remove both the rows and the
 * matching file or directory.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.QueryHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.EntityStreamCallback;

public class AttachmentServiceImpl implements AttachmentService {
    /**
     * Parameter names used as the InvalidParameterException message when a required argument is
     * null.
     */
    private final static String STR_PRJ_KEY = "prjKey";
    private final static String STR_ATTACHMENT_ID = "attachmentId";
    private final static String STR_ATTACHMENT_TYPE = "attachmentType";

    private final ActiveObjects ao;
    private final UserManager _userManager;
    private final UserBeanFactory _userBeanFactory;
    private final UrlHelper _urlHelper;

    public AttachmentServiceImpl(ActiveObjects ao, UserManager userManager, UserBeanFactory userBeanFactory, UrlHelper urlHelper) {
        this.ao = ao;
        this._userManager = userManager;
        this._userBeanFactory = userBeanFactory;
        this._urlHelper = urlHelper;
    }

    /**
     * Rejects a null in any object argument, then creates and saves one row; fileSize is a
     * primitive and is stored as given. The display name is also stored lowercased so the
     * display-name lookup can match case-insensitively, e.g. "Report.PDF" is found by
     * "report.pdf". The uploader is stored by user key and the upload date is the current time.
     */
    @Override
    public Attachment add(String prjKey, String attachmentId, AttachmentType attachmentType, String displayName, String uuid, long fileSize, String contentType, ApplicationUser uploadedBy) {
        if (prjKey == null) {
            throw new InvalidParameterException(STR_PRJ_KEY);
        }
        if (attachmentId == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_ID);
        }
        if (attachmentType == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_TYPE);
        }
        if (displayName == null) {
            throw new InvalidParameterException("displayName");
        }
        if (uuid == null) {
            throw new InvalidParameterException("uuid");
        }
        if (contentType == null) {
            throw new InvalidParameterException("contentType");
        }
        if (uploadedBy == null) {
            throw new InvalidParameterException("uploadedBy");
        }

        Attachment attachment = ao.create(Attachment.class);
        attachment.setProjectKey(prjKey);
        attachment.setAttachmentId(attachmentId);
        // The enum is persisted as its integer code, and the queries below compare ATTACHMENT_TYPE
        // against the same code.
        attachment.setAttachmentType(attachmentType.getAttachmentTypeInt());
        attachment.setDisplayName(displayName);
        attachment.setDisplayNameLC(displayName.toLowerCase());
        attachment.setUuid(uuid);
        attachment.setFileSize(fileSize);
        attachment.setContentType(contentType);
        attachment.setUploadedBy(uploadedBy.getKey());
        attachment.setUploadDate(new Date());
        attachment.save();

        return AoSanitizer.sanitize(attachment);
    }

    /**
     * Collects every row matching project, attachment id and type by streaming them into a list;
     * returns an empty list when nothing matches, not null.
     */
    @Override
    public List<Attachment> get(String prjKey, String attachmentId, AttachmentType attachmentType) {
        if (prjKey == null) {
            throw new InvalidParameterException(STR_PRJ_KEY);
        }
        if (attachmentId == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_ID);
        }
        if (attachmentType == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_TYPE);
        }

        final List<Attachment> attachmentList = new ArrayList<>();
        ao.stream(
                Attachment.class,
                QueryHelper
                        .select(Attachment.class)
                        .where("PROJECT_KEY = ? AND ATTACHMENT_ID = ? AND ATTACHMENT_TYPE = ?", prjKey, attachmentId, attachmentType.getAttachmentTypeInt()),
                new EntityStreamCallback<Attachment, Integer>() {
                    @Override
                    public void onRowRead(Attachment attachment) {
                        attachmentList.add(attachment);
                    }
                }
        );
        return AoSanitizer.sanitize(attachmentList);
    }
    
    /**
     * Lowercases the requested name to compare with DISPLAY_NAME_LC, so the match ignores case.
     * When several rows share the name only the first found is returned, and null when none.
     */
    @Override
    public Attachment get(String prjKey, String attachmentId, AttachmentType attachmentType, String displayName) {
        if (prjKey == null) {
            throw new InvalidParameterException(STR_PRJ_KEY);
        }
        if (attachmentId == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_ID);
        }
        if (attachmentType == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_TYPE);
        }
        if (displayName == null) {
            throw new InvalidParameterException("displayName");
        }

        Attachment[] attachments = ao.find(
            Attachment.class,
            QueryHelper
                .select(Attachment.class)
                .where("PROJECT_KEY = ? AND ATTACHMENT_ID = ? AND ATTACHMENT_TYPE = ? AND DISPLAY_NAME_LC = ?",
                       prjKey, attachmentId, attachmentType.getAttachmentTypeInt(), displayName.toLowerCase())
        );

        return attachments.length == 0 ? null : AoSanitizer.sanitize(attachments[0]);
    }
    
    /**
     * Finds the single file identified by its uuid within the attachment group, or null when
     * absent; used by the single-file delete.
     */
    private Attachment getAttachmentWithUuid(String prjKey, String attachmentId, AttachmentType attachmentType, String uuid) {
        if (prjKey == null) {
            throw new InvalidParameterException(STR_PRJ_KEY);
        }
        if (attachmentId == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_ID);
        }
        if (attachmentType == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_TYPE);
        }
        if (uuid == null) {
            throw new InvalidParameterException("uuid");
        }
        
        Attachment[] attachments = ao.find(
            Attachment.class,
            QueryHelper.select(Attachment.class)
                .where("PROJECT_KEY = ? AND ATTACHMENT_ID = ? AND ATTACHMENT_TYPE = ? AND UUID = ?",
                        prjKey, attachmentId, attachmentType.getAttachmentTypeInt(), uuid));

        return attachments.length == 0 ? null : AoSanitizer.sanitize(attachments[0]);
    }
    
    /**
     * Unlike the public list lookup, returns null rather than an empty array when nothing matches,
     * so callers check for null first.
     */
    private Attachment[] getAttachments(String prjKey, String attachmentId, AttachmentType attachmentType) {
        if (prjKey == null) {
            throw new InvalidParameterException(STR_PRJ_KEY);
        }
        if (attachmentId == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_ID);
        }
        if (attachmentType == null) {
            throw new InvalidParameterException(STR_ATTACHMENT_TYPE);
        }
        
        Attachment[] attachments = ao.find(
            Attachment.class,
            QueryHelper.select(Attachment.class)
                .where("PROJECT_KEY = ? AND ATTACHMENT_ID = ? AND ATTACHMENT_TYPE = ?",
                        prjKey, attachmentId, attachmentType.getAttachmentTypeInt()));

        return attachments.length == 0 ? null : AoSanitizer.sanitize(attachments);
    }

    /**
     * Returns false without touching the disk when no row matches. The row is deleted before the
     * file, with the same key parts and uuid locating the file.
     */
    @Override
    public boolean delete(String prjKey, String attachmentId, AttachmentType attachmentType, String uuid) {
        Attachment attachment = getAttachmentWithUuid(prjKey, attachmentId, attachmentType, uuid);
        
        if (attachment != null) {
            ao.delete(attachment);
            AttachmentUtil.deleteFileFromDirectory(prjKey, attachmentId, attachmentType, uuid);
            return true;
        }

        return false;
    }
    
    /**
     * Removes every row of the group in one call, then the whole directory for that project, id
     * and type rather than file by file; returns false when the group is empty.
     */
    @Override
    public boolean delete(String prjKey, String attachmentId, AttachmentType attachmentType) {
        Attachment[] attachments = getAttachments(prjKey, attachmentId, attachmentType);

        if (attachments != null && attachments.length > 0) {
            ao.delete(attachments);
            AttachmentUtil.deleteDirectory(prjKey, attachmentId, attachmentType);
            return true;
        }

        return false;
    }
    
    /**
     * Looks up by the primary key ID and returns the entity as found, without AoSanitizer, or
     * null.
     */
    @Override
    public Attachment getAttachmentById(long attachmentId) {
    	Attachment[] attachments = ao.find(
                Attachment.class,
                QueryHelper.select(Attachment.class)
                    .where("ID = ?", attachmentId));

     	return attachments.length > 0 ? attachments[0] : null;
    }
    
    /**
     * Does nothing when the id does not exist. The stored type int is mapped back to the enum to locate the file,
     * and the file goes before the record.
     */
    @Override
    public void deleteAttachmentById(String projectKey, long id) {
    	Attachment attachment = getAttachmentById(id);
    	if (attachment == null) {
    		return;
    	}
    	// The file path is built from the caller's projectKey, not from the row's stored project
    	// key.
    	AttachmentUtil.deleteFileFromDirectory(projectKey, attachment.getAttachmentId(),
    			AttachmentType.getAttachmentType(attachment.getAttachmentType()), attachment.getUuid());
        ao.delete(attachment);
    }

    /**
     * Sets every row stored under tempId to the decimal string of newId, e.g. tempId "tmp-7" and
     * newId 42 leave the rows under "42". Returns false when no row was under tempId.
     */
    @Override
    public boolean updateTemporaryAttachments(String prjKey, String tempId, long newId, AttachmentType type) {
        Attachment[] attachments = getAttachments(prjKey, tempId, type);
        
        if (null != attachments && 0 != attachments.length) {    
            String folderId = String.valueOf(newId);
            
            for (Attachment attachment : attachments) {
                attachment.setAttachmentId(folderId);
                attachment.save();
            }
            
            return true;
        } else {
            return false;
        }
    }
}
