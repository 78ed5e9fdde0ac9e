// Stand-in for the host's file icon utility, written from this project's calls.
package com.atlassian.jira.web.util;

import java.util.List;
import java.util.Locale;

/**
 * Picks the icon for an attachment: by the ending of its file name first, then by its mime type.
 */
public class FileIconUtil
{
    private final List<FileIconBean.FileIcon> fileIcons;

    public FileIconUtil()
    {
        fileIcons = List.of(
                new FileIconBean.FileIcon(List.of(".pdf"), "application/pdf", "pdf.gif", "PDF File"),
                new FileIconBean.FileIcon(List.of(".doc", ".docx", ".odt", ".rtf"), "application/msword", "word.gif", "Word Document"),
                new FileIconBean.FileIcon(List.of(".xls", ".xlsx", ".ods", ".csv"), "application/vnd.ms-excel", "excel.gif", "Excel Spreadsheet"),
                new FileIconBean.FileIcon(List.of(".ppt", ".pptx", ".odp"), "application/vnd.ms-powerpoint", "powerpoint.gif", "PowerPoint Presentation"),
                new FileIconBean.FileIcon(List.of(".zip", ".gz", ".tgz", ".jar", ".7z", ".rar"), "application/zip", "zip.gif", "Compressed File"),
                new FileIconBean.FileIcon(List.of(".xml", ".xsl"), "text/xml", "xml.gif", "XML File"),
                new FileIconBean.FileIcon(List.of(".html", ".htm"), "text/html", "html.gif", "HTML File"),
                new FileIconBean.FileIcon(List.of(".java", ".js", ".css", ".sql", ".py"), "text/x-java", "java.gif", "Source File"),
                new FileIconBean.FileIcon(List.of(".txt", ".log"), "text/", "text.gif", "Text File"),
                new FileIconBean.FileIcon(List.of(".png", ".gif", ".jpg", ".jpeg", ".bmp", ".svg"), "image/", "image.gif", "Image File"));
    }

    /**
     * Null when neither the file name nor the mime type is known.
     */
    public FileIconBean.FileIcon getFileIcon(String fileName, String mimeType)
    {
        if (fileName != null)
        {
            String lowerName = fileName.toLowerCase(Locale.ROOT);
            for (FileIconBean.FileIcon fileIcon : fileIcons)
            {
                for (String fileEnding : fileIcon.getFileEndings())
                {
                    if (lowerName.endsWith(fileEnding))
                    {
                        return fileIcon;
                    }
                }
            }
        }
        if (mimeType != null)
        {
            String lowerMimeType = mimeType.toLowerCase(Locale.ROOT);
            for (FileIconBean.FileIcon fileIcon : fileIcons)
            {
                if (lowerMimeType.startsWith(fileIcon.getMimeTypePrefix()))
                {
                    return fileIcon;
                }
            }
        }
        return null;
    }
}
