// Stand-in for the host's shared-access request failure, written from this project's calls.
package com.atlassian.sal.api.net;

/**
 * A request failed: it could not be sent, or the server answered with an error status.
 */
public class ResponseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
