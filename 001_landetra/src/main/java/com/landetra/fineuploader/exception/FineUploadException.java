/*
 * Declares a checked exception that adds no state or behaviour of its own and only passes message,
 * cause and stack-trace options to `Exception`.
 */
package com.landetra.fineuploader.exception;

public class FineUploadException extends Exception {
    public FineUploadException() {
    }

    public FineUploadException(String message) {
        super(message);
    }

    public FineUploadException(String message, Throwable cause) {
        super(message, cause);
    }

    public FineUploadException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses can turn off suppression or stack-trace capture.
     */
    protected FineUploadException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
