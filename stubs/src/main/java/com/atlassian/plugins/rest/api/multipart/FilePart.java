// Stand-in for the host's REST multipart file part, written from this project's calls.
package com.atlassian.plugins.rest.api.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * One uploaded file of a multipart form request.
 */
public interface FilePart {

    /** The file name that the client sent. */
    String getName();

    /** The file's content. */
    InputStream getInputStream() throws IOException;

    /** The content type that the client sent for the file; may be null. */
    String getContentType();
}
