/*
 * Picks which UrlHelper endpoint a user should land on for a project.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface EndpointHelper {
    UrlHelper.Endpoint getEndpoint(Project project, ApplicationUser user);
}
