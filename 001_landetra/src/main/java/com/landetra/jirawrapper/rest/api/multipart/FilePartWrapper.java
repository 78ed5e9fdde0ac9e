package com.landetra.jirawrapper.rest.api.multipart;

import com.atlassian.plugins.rest.api.multipart.FilePart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the REST library's FilePart, so the shared upload code depends only on this class.
 */
public class FilePartWrapper {
    private final FilePart filePart;

    public FilePartWrapper(FilePart filePart) {
        this.filePart = filePart;
    }

    public String getName() {
        return filePart.getName();
    }

    public InputStream getInputStream() throws IOException {
        return filePart.getInputStream();
    }

    public String getContentType() {
        return filePart.getContentType();
    }
}
