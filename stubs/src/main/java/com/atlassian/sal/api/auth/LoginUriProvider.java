// Stand-in for the host's login address provider, written from this project's calls.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider
{
    /** The address of the login page that returns to the given address after signing in. */
    URI getLoginUri(URI returnUri);
}
