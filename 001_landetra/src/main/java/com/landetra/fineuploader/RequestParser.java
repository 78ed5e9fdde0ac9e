package com.landetra.fineuploader;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

/**
 * Reads the fields that the Fine Uploader client sends with an upload. A multipart upload carries
 * them as form fields beside the file; an upload whose body is the file itself carries them in the
 * query string. A chunked upload sends one request per part with qqpartindex (from 0),
 * qqtotalparts and qqtotalfilesize; a plain upload sends no part index, so getPartIndex is -1 and
 * getTotalParts 0. Every other field is a custom parameter of the page.
 */
public class RequestParser {
    private static final String FILE_PARAM = "qqfile";
    private static final String FILENAME_PARAM = "qqfilename";
    private static final String UUID_PARAM = "qquuid";
    private static final String PART_INDEX_PARAM = "qqpartindex";
    private static final String TOTAL_PARTS_PARAM = "qqtotalparts";
    private static final String TOTAL_FILE_SIZE_PARAM = "qqtotalfilesize";
    private static final String UPLOADER_PARAM_PREFIX = "qq";
    private static final String GENERATE_ERROR_PARAM = "generateError";

    private String filename;
    private String uuid;
    private int partIndex = -1;
    private int totalParts = 0;
    private long totalFileSize = 0;
    private boolean generateError;
    private FileItem uploadItem;
    private final Map<String, String> customParams = new HashMap<String, String>();

    private RequestParser() {
    }

    /**
     * multipartUploadParser is the already read multipart request, or null when the request body
     * is the file itself.
     */
    public static RequestParser getInstance(HttpServletRequest request, MultipartUploadParser multipartUploadParser) {
        RequestParser requestParser = new RequestParser();
        Map<String, String> params;

        if (multipartUploadParser == null) {
            params = new HashMap<String, String>();
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                params.put(name, request.getParameter(name));
            }
            requestParser.filename = params.get(FILE_PARAM);
        } else {
            params = multipartUploadParser.getParams();
            requestParser.uploadItem = multipartUploadParser.getFirstFile();
            // Some browsers send the whole client path as the file name.
            requestParser.filename = FilenameUtils.getName(requestParser.uploadItem.getName());
        }

        // A chunk's own name is not the file's name, so the original name wins when it is sent.
        if (params.get(FILENAME_PARAM) != null) {
            requestParser.filename = params.get(FILENAME_PARAM);
        }
        requestParser.uuid = params.get(UUID_PARAM);
        if (params.get(PART_INDEX_PARAM) != null) {
            requestParser.partIndex = Integer.parseInt(params.get(PART_INDEX_PARAM));
        }
        if (params.get(TOTAL_PARTS_PARAM) != null) {
            requestParser.totalParts = Integer.parseInt(params.get(TOTAL_PARTS_PARAM));
        }
        if (params.get(TOTAL_FILE_SIZE_PARAM) != null) {
            requestParser.totalFileSize = Long.parseLong(params.get(TOTAL_FILE_SIZE_PARAM));
        }
        requestParser.generateError = Boolean.parseBoolean(params.get(GENERATE_ERROR_PARAM));

        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().startsWith(UPLOADER_PARAM_PREFIX) && !param.getKey().equals(GENERATE_ERROR_PARAM)) {
                requestParser.customParams.put(param.getKey(), param.getValue());
            }
        }

        return requestParser;
    }

    public String getFilename() {
        return filename;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The index of this part, from 0, or -1 for an upload that is not chunked.
     */
    public int getPartIndex() {
        return partIndex;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    /**
     * True when the request asks for a failed upload (generateError=true), so a client can try its
     * error handling.
     */
    public boolean generateError() {
        return generateError;
    }

    /**
     * The file part of a multipart upload; null when the request body is the file itself.
     */
    public FileItem getUploadItem() {
        return uploadItem;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
