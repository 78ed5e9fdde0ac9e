/*
 * Finds the Jira ApplicationUser whose name matches a directory User, returning null instead of
 * throwing on any failure, including a null userIn.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

public class UserHelper
{
    public static ApplicationUser getJiraUser(UserManager jiraUserManager, User userIn)
    {
        try
        {
            return jiraUserManager.getUserByName(userIn.getName());
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
