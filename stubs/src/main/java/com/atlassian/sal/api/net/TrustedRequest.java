// Stand-in for the host's shared-access trusted request, written from this project's calls.
package com.atlassian.sal.api.net;

/**
 * A request that can act for a user of this host towards a server that trusts this host.
 */
public interface TrustedRequest extends Request
{
    /** Acts for the user towards the given host (the request's server). */
    void addTrustedTokenAuthentication(String host, String username);
}
