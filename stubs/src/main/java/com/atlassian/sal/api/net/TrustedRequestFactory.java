// Stand-in for the host's shared-access trusted request factory, written from this project's calls.
package com.atlassian.sal.api.net;

/**
 * Creates trusted requests.
 */
public interface TrustedRequestFactory
{
    TrustedRequest createTrustedRequest(Request.MethodType methodType, String url);
}
