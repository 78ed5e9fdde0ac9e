/*
 * Active Objects entity for the Attachment table. Each getter and setter pair is bound to a column
 * by the name in its @Accessor or @Mutator annotation, so renaming a Java method leaves the column
 * alone, while editing an annotation string points the method at another column. @Preload has
 * every column fetched when a row is loaded. The Entity base adds the int ID.
 */
package com.landetra.testmanagement.model.ao;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("Attachment")
public interface Attachment extends Entity
{
    @Accessor("ProjectKey")
    String getProjectKey();

    @Mutator("ProjectKey")
    void setProjectKey(String projectKey);

    @Accessor("AttachmentId")
    String getAttachmentId();

    @Mutator("AttachmentId")
    void setAttachmentId(String attachmentId);

    @Accessor("AttachmentType")
    int getAttachmentType();

    @Mutator("AttachmentType")
    void setAttachmentType(int attachmentType);

    @Accessor("DisplayName")
    String getDisplayName();

    @Mutator("DisplayName")
    void setDisplayName(String displayName);

    /**
     * DisplayNameLC is its own column, set separately, and nothing here keeps it in step with
     * DisplayName.
     */
    @Accessor("DisplayNameLC")
    String getDisplayNameLC();

    @Mutator("DisplayNameLC")
    void setDisplayNameLC(String displayNameLC);

    @Accessor("Uuid")
    String getUuid();

    @Mutator("Uuid")
    void setUuid(String uuid);

    /**
     * FileSize is a long, so it can hold sizes beyond the int range.
     */
    @Accessor("FileSize")
    long getFileSize();

    @Mutator("FileSize")
    void setFileSize(long fileSize);

    @Accessor("ContentType")
    String getContentType();

    @Mutator("ContentType")
    void setContentType(String contentType);

    @Accessor("UploadedBy")
    String getUploadedBy();

    @Mutator("UploadedBy")
    void setUploadedBy(String uploadedBy);

    @Accessor("UploadDate")
    Date getUploadDate();

    @Mutator("UploadDate")
    void setUploadDate(Date uploadDate);
}
