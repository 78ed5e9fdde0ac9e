/*
 * Static helpers for plugin attachment files under the Jira home directory: building and checking
 * file paths, deleting files and directories, renaming a temporary upload directory to a saved ID,
 * and mapping an Attachment entity to Jira's REST AttachmentJsonBean. Every file-system helper
 * builds its path through getFilePath, which throws IllegalArgumentException when the normalized
 * path leaves the attachments base directory or equals it. The delete helpers catch that exception
 * and return false, while renameTempDirectory lets it reach the caller.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.AttachmentJsonBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.enums.AttachmentType;

import java.io.Closeable;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AttachmentUtil {

    private static final LoggerHelper _logger = new LoggerHelper(AttachmentUtil.class);

    private AttachmentUtil() {
    }

    /**
     * Returns the extension including its dot, for example "report.final.pdf" gives ".pdf"; no
     * dot, or a dot only at index 0 as in ".hidden", gives "", and a null name throws
     * NullPointerException, which is logged and also gives "".
     */
    public static String getFileExtension(String filename) {
        _logger.start("getFileExtension");
        _logger.param(filename);
        String extension = "";

        try {
            int i = filename.lastIndexOf('.');

            if (i > 0) {
                extension = filename.substring(i);
            }

        } catch (Exception ex) {
            _logger.error(ex);
        } finally {
            _logger.end("getFileExtension");
        }

        return extension;
    }

    public static String getFilePath(String prjKey, String attachmentId, AttachmentType attachmentType) {
        return getFilePath(prjKey, attachmentId, attachmentType, null);
    }

    /**
     * Builds <home>/data/ease.testmanagement.files/attachments/<prjKey>/<type in lower
     * case>/<attachmentId with dots as slashes>[/filename]; for example, ID "5.2" with filename
     * "a.png" ends in "/5/2/a.png".
     */
    public static String getFilePath(String prjKey, String attachmentId, AttachmentType attachmentType, String filename) {
        _logger.start("getFilePath");
        _logger.param(prjKey, attachmentId, attachmentType, filename);
        // Needs Jira's component container, because the home path comes from ComponentAccessor.
        String homePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getAbsolutePath();
        String baseDir = homePath + "/data/ease.testmanagement.files/attachments/";
        String dir = baseDir + prjKey + "/" + attachmentType.toLowercaseString() + "/" + attachmentId.replace(".", "/");

        _logger.end("getFilePath");

        // Without a filename the directory path itself is checked, and because the base is
        // rejected too it must lie strictly below the base.
        if (filename == null) {
            return requireWithinDirectory(baseDir, dir);
        } else {
            return requireWithinDirectory(baseDir, dir + "/" + filename);
        }
    }

    /**
     * Compares absolute normalized paths, so ".." is resolved first: prjKey ".." with ID "1"
     * resolves above the base and throws, while filename "../../x" under
     * ".../attachments/PRJ/t/17" resolves to ".../attachments/PRJ/x" and passes. Path.startsWith
     * compares whole name elements, so a sibling "attachments2" does not count as inside. The
     * original string is returned, not the normalized one.
     */
    private static String requireWithinDirectory(String baseDir, String path) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path resolved = Paths.get(path).toAbsolutePath().normalize();

        if (resolved.equals(base) || !resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside the attachments directory: " + path);
        }

        return path;
    }

    public static boolean deleteFileFromDirectory(String prjKey, String attachmentId, AttachmentType attachmentType, String filename) {
        _logger.start("deleteFileFromDirectory");
        _logger.param(prjKey, attachmentId, attachmentType, filename);

        try {
            File file = new File(getFilePath(prjKey, attachmentId, attachmentType, filename));
            // File.delete returns false when the file is missing or cannot be deleted, and then
            // the directory is left alone.
            boolean ret = file.delete();

            if (!ret) {
                return ret;
            }

            // Remove the directory if empty
            File fileDir = new File(getFilePath(prjKey, attachmentId, attachmentType));

            if (fileDir.exists() && fileDir.isDirectory() && ArrayUtils.isEmpty(fileDir.list())) {
                _logger.debug("Removing empty directory `" + fileDir.getAbsolutePath() + "`.");
                return fileDir.delete();
            }

            return ret;

        } catch (Exception ex) {
            _logger.error(ex);
            return false;
        } finally {
            _logger.end("deleteFileFromDirectory");
        }
    }

    public static boolean deleteDirectory(String prjKey, String attachmentId, AttachmentType attachmentType) {
        _logger.start("deleteDirectory");
        _logger.param(prjKey, attachmentId, attachmentType);

        try {
            // Deletes the directory recursively through Commons IO; an IOException or a rejected
            // path gives false.
            File file = new File(getFilePath(prjKey, attachmentId, attachmentType));
            FileUtils.deleteDirectory(file);
            return true;

        } catch (Exception ex) {
            _logger.error(ex);
            return false;
        } finally {
            _logger.end("deleteDirectory");
        }
    }

    /**
     * Accepts null, and close failures are swallowed.
     */
    public static void closeStreamQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // We don't care.
            }
        }
    }

    /**
     * The author is looked up by the stored user key, and the content and self URLs come from
     * UrlHelper using the attachment's database ID. The thumbnail URL uses the project, the
     * attachment's own attachmentId and type, and the display name URL-encoded as UTF-8, where a
     * space becomes "+".
     */
    public static AttachmentJsonBean mapAttachmentToAttachmentJsonBean(Attachment attachment, ApplicationUser appUser, UserBeanFactory userBeanFactory, UserManager userManager, UrlHelper urlHelper, Project prj) throws UnsupportedEncodingException {
        AttachmentType attachmentType = AttachmentType.getAttachmentType(attachment.getAttachmentType());
        AttachmentJsonBean attachmentJsonBean = new AttachmentJsonBean();

        attachmentJsonBean.setAuthor(userBeanFactory.createBean(userManager.getUserByKey(attachment.getUploadedBy()), appUser));
        attachmentJsonBean.setContent(urlHelper.createUrlForDownloadAttachment(attachment.getID()));
        attachmentJsonBean.setCreated(attachment.getUploadDate());
        attachmentJsonBean.setFilename(attachment.getDisplayName());
        attachmentJsonBean.setId(String.valueOf(attachment.getID()));
        attachmentJsonBean.setMimeType(attachment.getContentType());
        attachmentJsonBean.setSelf(urlHelper.createUrlForAttachment(attachment.getID()));
        attachmentJsonBean.setSize(attachment.getFileSize());
        attachmentJsonBean.setThumbnail(urlHelper.createUrlFor(prj, attachment.getAttachmentId(), attachmentType, URLEncoder.encode(attachment.getDisplayName(), "UTF-8")));

        return attachmentJsonBean;
    }

    /**
     * Rename the temp directory where we store the new uploaded file into the created or saved ID
     *
     * @param prjKey The project key
     * @param tempId The temp ID
     * @param newId The new ID we're going to rename with
     * @param type The attachment type
     * @return Renamed successful?
     */
    public static boolean renameTempDirectory(String prjKey, String tempId, long newId, AttachmentType type) {
        _logger.start("renameTempDirectory");
        _logger.param(prjKey, tempId, newId);
        // Exceptions from getFilePath are not caught here, so a rejected path reaches the caller.
        String folderDirectoryPath = getFilePath(prjKey, tempId, type);
        File folderDirectory = new File(folderDirectoryPath);

        if (folderDirectory.exists() && folderDirectory.isDirectory()) {
            String newFolderDirectoryPath = getFilePath(prjKey, String.valueOf(newId), type);
            File newFolderDirectory = new File(newFolderDirectoryPath);
            // File.renameTo reports failure by returning false rather than throwing; for example,
            // newId 42 targets ".../<prjKey>/<type>/42".
            boolean isRenamed = folderDirectory.renameTo(newFolderDirectory);

            _logger.debug("Renamed directory from " + tempId + " to " + newId + "? " + isRenamed + ".");
            _logger.end("renameTempDirectory");
            return isRenamed;
        }

        _logger.debug("ID " + tempId + " doesn't exist or not a directory.");
        // Returned when the temporary path is absent or is a plain file.
        return false;
    }
}
