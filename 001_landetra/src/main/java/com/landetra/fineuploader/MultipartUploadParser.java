package com.landetra.fineuploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads a multipart upload request once: its form fields become params (the first value of each
 * name wins) and its file parts become files, in request order. Large file parts are buffered in
 * the servlet container's temporary directory.
 */
public class MultipartUploadParser {
    private static final String SERVLET_TEMP_DIR = "javax.servlet.context.tempdir";
    private static final String ENCODING = "UTF-8";

    private final Map<String, String> params = new HashMap<String, String>();
    private final List<FileItem> files = new ArrayList<FileItem>();

    public MultipartUploadParser(HttpServletRequest request, ServletContext servletContext) throws FileUploadException, IOException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        Object tempDir = servletContext == null ? null : servletContext.getAttribute(SERVLET_TEMP_DIR);
        if (tempDir instanceof File) {
            factory.setRepository((File) tempDir);
        }

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding(ENCODING);
        List<FileItem> items = upload.parseRequest(request);
        for (FileItem item : items) {
            if (item.isFormField()) {
                if (!params.containsKey(item.getFieldName())) {
                    params.put(item.getFieldName(), item.getString(ENCODING));
                }
            } else {
                files.add(item);
            }
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The first file part, or null when the request has none.
     */
    public FileItem getFirstFile() {
        return files.isEmpty() ? null : files.get(0);
    }
}
