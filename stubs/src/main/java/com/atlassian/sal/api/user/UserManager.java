// Stand-in for the host's shared-access user manager, written from this project's calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    String getRemoteUsername(HttpServletRequest request);
}
