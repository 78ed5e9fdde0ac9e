// Stand-in for the host's shared-access outgoing request, written from this project's calls.
package com.atlassian.sal.api.net;

/**
 * An HTTP request to another server, sent by execute.
 */
public interface Request
{
    void setRequestBody(String requestBody);

    /** Sets the header to the value, replacing an earlier value. */
    void setHeader(String name, String value);

    /**
     * Sends the request and gives the response body.
     *
     * @throws ResponseException when the request cannot be sent or the answer's status is not 2xx
     */
    String execute() throws ResponseException;

    /**
     * The HTTP method of a request.
     */
    enum MethodType
    {
        POST
    }
}
