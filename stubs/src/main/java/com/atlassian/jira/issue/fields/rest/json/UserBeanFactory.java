// Stand-in for the host's user bean factory, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json;

import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Builds the REST beans of users.
 */
public interface UserBeanFactory
{
    /**
     * The user's bean as the logged-in user sees it; null for no user.
     */
    UserJsonBean createBean(ApplicationUser user, ApplicationUser loggedInUser);
}
