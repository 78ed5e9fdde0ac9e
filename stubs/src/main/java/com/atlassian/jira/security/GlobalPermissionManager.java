// Stand-in for the host's global permission manager, written from this project's calls.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager
{
    boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);
}
