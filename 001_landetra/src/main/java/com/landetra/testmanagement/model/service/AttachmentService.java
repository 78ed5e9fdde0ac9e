/*
 * Defines the persistence operations for file attachment records. Each record is keyed by project
 * key, an attachment id string and an AttachmentType. A display name or uuid narrows the key to a
 * single file, and a separate numeric id addresses one record directly.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.enums.AttachmentType;

import java.util.List;

/**
 * Service interface for handling attachment AO objects
 */
public interface AttachmentService {
    Attachment add(String prjKey, String attachmentId, AttachmentType attachmentType, String displayName, String uuid, long fileSize, String contentType, ApplicationUser uploadedBy);
    List<Attachment> get(String prjKey, String attachmentId, AttachmentType attachmentType);
    Attachment get(String prjKey, String attachmentId, AttachmentType attachmentType, String displayName);
    boolean delete(String prjKey, String attachmentId, AttachmentType attachmentType, String uuid);
    boolean delete(String prjKey, String attachmentId, AttachmentType attachmentType);
    /**
     * Moves the records filed under a temporary id to the given numeric id.
     */
    boolean updateTemporaryAttachments(String prjKey, String tempId, long newId, AttachmentType type);
    Attachment getAttachmentById(long attachmentId);
	void deleteAttachmentById(String projectKey, long attachmentId);

}
