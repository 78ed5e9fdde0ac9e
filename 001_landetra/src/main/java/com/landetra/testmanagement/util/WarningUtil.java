/*
 * Static helpers that test whether the permission access service knows a project, and that read
 * the running Jira version string, logging entry and exit through a shared LoggerHelper.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.service.PermissionAccessService;

public class WarningUtil
{
    private static final LoggerHelper loggerHelper = new LoggerHelper(WarningUtil.class);

    public static boolean isProjectActivated(PermissionAccessService permissionAccessService, Project prj)
    {
        loggerHelper.start("isProjectActivated");

        if(prj == null)
        {
            loggerHelper.debug("Project is null/empty. ");
            loggerHelper.end("isActivatedProject");

            return false;
        }

        // A project counts as activated when the service returns a record for its id. A null
        // result means it is not activated.
        return permissionAccessService.getProject(prj.getId()) != null;

    }

    public static String getJiraVersion()
    {
        loggerHelper.start("getJiraVersion");

        String version = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.version");

        loggerHelper.end("getJiraVersion");

        return version;
    }
}
