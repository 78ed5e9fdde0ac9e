// Stand-in for the host's file icon bean, written from this project's calls.
package com.atlassian.jira.web.util;

import java.util.List;

/**
 * The icons that attachments show by their file kind.
 */
public class FileIconBean
{
    private FileIconBean()
    {
    }

    /**
     * One kind of file: the endings of its file names, the start of its mime types, its icon image
     * (under the host's attachment icons) and the icon's text.
     */
    public static class FileIcon
    {
        private final List<String> fileEndings;

        private final String mimeTypePrefix;

        private final String icon;

        private final String altText;

        public FileIcon(List<String> fileEndings, String mimeTypePrefix, String icon, String altText)
        {
            this.fileEndings = List.copyOf(fileEndings);
            this.mimeTypePrefix = mimeTypePrefix;
            this.icon = icon;
            this.altText = altText;
        }

        public List<String> getFileEndings()
        {
            return fileEndings;
        }

        public String getMimeTypePrefix()
        {
            return mimeTypePrefix;
        }

        public String getIcon()
        {
            return icon;
        }

        public String getAltText()
        {
            return altText;
        }
    }
}
