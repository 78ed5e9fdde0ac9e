package com.landetra.testmanagement.util;

import com.landetra.fineuploader.MultipartUploadParser;
import com.landetra.fineuploader.RequestParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FineUploaderHandler {
    private final Logger logger = LoggerFactory.getLogger(FineUploaderHandler.class);

    private static final String FINEUPLOADER_PART_STRING = "exportmanagement-fineuploader-cache-{0}-{1}";
    private static final String CONTENT_LENGTH = "Content-Length";
    private HttpServletRequest req;
    private RequestParser requestParser;
    private HttpSession session;

    public FineUploaderHandler(HttpServletRequest req, RequestParser requestParser) {
        this.requestParser = requestParser;
        this.req = req;
        this.session = req.getSession();
    }

    public UploadInfo upload() {
        boolean clearPartsCache = false;
        try {
            if (ServletFileUpload.isMultipartContent(req)) {

                ByteArrayOutputStream output = writeFileForMultipartRequest();
                return createUploadInfo(requestParser.generateError() ? "Generated error" : null, clearPartsCache, output);
            } else {

                ByteArrayOutputStream output = writeFileForNonMultipartRequest(req);
                return createUploadInfo(requestParser.generateError() ? "Generated error" : null, clearPartsCache, output);
            }
        } catch (MergePartsException e) {
            /*
             * For partial failures, return an error and a flag to reset the upload.
             */
            logger.error("Problem handling upload request", e);
            cleanUp();
            clearPartsCache = true;
            return createUploadInfo(e.getMessage(), clearPartsCache, null);

        } catch (Exception e) {
            return createUploadInfo(e.getMessage(), clearPartsCache, null);
        }
    }

    /**
     * Transform a non-multipart request into an in-memory stream.
     */
    private ByteArrayOutputStream writeFileForNonMultipartRequest(HttpServletRequest req) throws IOException, MergePartsException {
        String contentLengthHeader = req.getHeader(CONTENT_LENGTH);
        long expectedFileSize = Long.parseLong(contentLengthHeader);
        ByteArrayOutputStream output;

        // Is this a chunked request?
        if (requestParser.getPartIndex() >= 0) {
            output = writeFile(req.getInputStream(), new ByteArrayOutputStream(), null);
            putPart(requestParser.getPartIndex(), output);
            /*
             * Based on the total number of chunks, determine if all of the chunks have
             * been uploaded yet.
             */
            if ((requestParser.getTotalParts() - 1) == requestParser.getPartIndex()) {
                output = new ByteArrayOutputStream();
                for (ByteArrayOutputStream part : getParts()) {
                    mergeFiles(output, part);
                }

                // All of the parts have been merged into the final file; clean up the chunks.
                cleanUp();
                // Check that the combined file size is correct
                assertCombinedFileIsValid(requestParser.getTotalFileSize(), output);
            }

        } else {
            // Not a chunked request, just copy it into memory.
            output = writeFile(req.getInputStream(), new ByteArrayOutputStream(), expectedFileSize);
        }

        return output;
    }

    /**
     * Transform a multipart request, such as a traditional form request, into an in-memory stream.
     */
    private ByteArrayOutputStream writeFileForMultipartRequest() throws IOException, MergePartsException {
        ByteArrayOutputStream output;
        // Is this a chunked request?
        if (requestParser.getPartIndex() >= 0) {
            output = writeFile(requestParser.getUploadItem().getInputStream(), new ByteArrayOutputStream(), null);
            putPart(requestParser.getPartIndex(), output);
            /*
             * Based on the total number of chunks, determine if all of the chunks have
             * been uploaded yet.
             */
            if ((requestParser.getTotalParts() - 1) == requestParser.getPartIndex()) {
                output = new ByteArrayOutputStream();
                for (ByteArrayOutputStream part : getParts()) {
                    mergeFiles(output, part);
                }

                // All of the parts have been merged into the final file; clean up the chunks.
                cleanUp();
                // Check that the combined file size is correct
                assertCombinedFileIsValid(requestParser.getTotalFileSize(), output);
            }

        } else {
            // Not a chunked request, just copy it into memory.
            output = writeFile(requestParser.getUploadItem().getInputStream(), new ByteArrayOutputStream(), null);
        }

        return output;
    }

    private void assertCombinedFileIsValid(long totalFileSize, ByteArrayOutputStream output) throws MergePartsException {
        if (totalFileSize != output.size()) {
            throw new MergePartsException("Incorrect combined file size!");
        }
    }

    /**
     * Acquire all of the chunks from the session.
     */
    private List<ByteArrayOutputStream> getParts() {
        List<ByteArrayOutputStream> parts = new ArrayList<ByteArrayOutputStream>();
        for (int partIndex = 0; partIndex < requestParser.getTotalParts(); partIndex++) {
            ByteArrayOutputStream part = (ByteArrayOutputStream) session.getAttribute(
                    MessageFormat.format(FINEUPLOADER_PART_STRING, requestParser.getUuid(), partIndex)
            );
            if (part != null) {
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * Reads data from one ByteArrayOutputStream and appends to another. This is used when merging file chunks.
     *
     * @param output the ByteArrayOutputStream containing all the combined data of the total amount of file chunks
     * @param part   the current ByteArrayOutputStream requested to be added to the accumulated data
     * @return the current combined ByteArrayOutputStream
     */
    private ByteArrayOutputStream mergeFiles(ByteArrayOutputStream output, ByteArrayOutputStream part) throws IOException {
        try {
            output.write(part.toByteArray());
        } finally {
            part.close();
        }

        return output;
    }

    /**
     * Reads data from one InputStream and writes to a ByteArrayOutputStream, optionally checking the
     * number of bytes written against the expected size.
     *
     * @return the resulting output stream
     */
    private ByteArrayOutputStream writeFile(InputStream in, ByteArrayOutputStream out, Long expectedFileSize) throws IOException {
        try {
            IOUtils.copy(in, out);
            if (expectedFileSize != null) {
                Long bytesWrittenToDisk = Long.valueOf(out.size());
                if (!expectedFileSize.equals(bytesWrittenToDisk)) {
                    logger.warn("Expected file to be {} bytes; file on disk is {} bytes", expectedFileSize, bytesWrittenToDisk);
                    throw new IOException(String.format("Unexpected file size mismatch. Actual bytes %s. Expected bytes %s.", bytesWrittenToDisk, expectedFileSize));
                }
            }
            in.close();
            return out;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void putPart(Integer partIndex, ByteArrayOutputStream part) {
        session.setAttribute(
                MessageFormat.format(FINEUPLOADER_PART_STRING, requestParser.getUuid(), partIndex),
                part
        );
    }

    private void cleanUp() {
        for (int partIndex = 0; partIndex < requestParser.getTotalParts(); partIndex++) {
            try {
                session.removeAttribute(
                        MessageFormat.format(FINEUPLOADER_PART_STRING, requestParser.getUuid(), partIndex)
                );
            } catch (Exception e) {
                // failures while removing cached parts are ignored
            }
        }
    }

    private UploadInfo createUploadInfo(String failureReason, boolean restartChunking, ByteArrayOutputStream output) {
        UploadInfo uploadInfo = new UploadInfo();
        if (failureReason == null) {
            uploadInfo.success = true;
            uploadInfo.finished = requestParser.getPartIndex() == requestParser.getTotalParts() - 1;
            uploadInfo.fileName = requestParser.getFilename();
            uploadInfo.output = output;
            uploadInfo.size = requestParser.getUploadItem().getSize();
            uploadInfo.contentType = requestParser.getUploadItem().getContentType();
            uploadInfo.fileExtension = AttachmentUtil.getFileExtension(requestParser.getFilename());
        } else {
            uploadInfo.error = failureReason;
            uploadInfo.reset = restartChunking;
        }
        return uploadInfo;
    }

    private class MergePartsException extends Exception {
        MergePartsException(String message) {
            super(message);
        }
    }

    public class UploadInfo {
        private boolean success = false;
        private boolean finished;
        private String error = "";
        private boolean reset = false;
        private String fileName;
        private ByteArrayOutputStream output;
        private long size;
        private String contentType;
        private String fileExtension;

        public boolean isSuccess() {
            return success;
        }

        public boolean isFinished() {
            return finished;
        }

        public String getError() {
            return error;
        }

        public boolean isReset() {
            return reset;
        }

        public String getFileName() {
            return fileName;
        }

        public ByteArrayOutputStream getOutput() {
            return output;
        }

        public long getSize() {
            return size;
        }

        public String getContentType() {
            return contentType;
        }

        public String getFileExtension() {
            return fileExtension;
        }
    }

    public static RequestParser getRequestParser(HttpServletRequest req, ServletContext servletContext) {
        try {
            if (ServletFileUpload.isMultipartContent(req)) {
                MultipartUploadParser multipartUploadParser = new MultipartUploadParser(req, servletContext);
                return RequestParser.getInstance(req, multipartUploadParser);
            } else {
                return RequestParser.getInstance(req, null);
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger(FineUploaderHandler.class).error("Problem parsing upload request", ex);
            return null;
        }
    }
}
