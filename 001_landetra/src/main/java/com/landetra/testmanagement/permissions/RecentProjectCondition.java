/*
 * Web-fragment condition that is true when the user's recent project history holds at least one
 * project, other than the current one, on which the user has some test read access and for which
 * the permission service returns a project. The current project is resolved first. The history is
 * then scanned and matches are collected, and finally the current project is removed from the
 * matches. Both phases log their timing at debug level. An exception is logged, and the matches
 * collected so far are still used.
 */
package com.landetra.testmanagement.permissions;

import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.LoggerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecentProjectCondition implements Condition {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserProjectHistoryManager userHistory;
    private final PermissionAccessService _permissionAccess;
    private final LoggerHelper loggerHelper = new LoggerHelper(RecentProjectCondition.class);


    public RecentProjectCondition(JiraAuthenticationContext jiraAuthenticationContext, UserProjectHistoryManager userHistory, final PermissionAccessService permissionAccess) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userHistory = userHistory;
        _permissionAccess = permissionAccess;
    }

    /**
     * No parameters are read from the module configuration.
     */
    public void init(Map<String, String> stringStringMap) throws PluginParseException { }

    public boolean shouldDisplay(Map<String, Object> map) {
        loggerHelper.start("shouldDisplay");
        loggerHelper.param(map);
        final ApplicationUser appUser = jiraAuthenticationContext.getLoggedInUser();
        Project currentPrj = null;
        List<Project> projectsList = new ArrayList<Project>();
        try {
            // The current project is remembered only if the user has access to it, because only
            // then can it appear among the matches and need removing.
            if (null != userHistory.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, appUser)) {
                Date startDate = new Date();
                loggerHelper.debug("T4J Display | [userHasAccess] start date: " + startDate);
                Project prj = userHistory.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, appUser);
                if (userHasAccess(appUser, prj)) {
                    currentPrj = prj;
                }
                Date endDate = new Date();
                loggerHelper.debug("T4J Display | [userHasAccess] end date: " + endDate);
                loggerHelper.debug("T4J Display | [userHasAccess] time: " + (endDate.getTime() - startDate.getTime()) + "ms");
            }
            Date startDate = new Date();
            loggerHelper.debug("T4J Display | [getProject] start date: " + startDate);
            List<Project> projects = userHistory.getProjectHistoryWithPermissionChecks(ProjectAction.VIEW_ISSUES, appUser);
            loggerHelper.debug("T4J Display | [getProject] projects: " + projects.size());
            for (Project prj : projects) {
                if (userHasAccess(appUser, prj)) {
                    if (null != _permissionAccess.getProject(prj.getId())) {
                        projectsList.add(prj);
                        // Two matches are enough, because the later removal drops at most one.
                        // Example: history [A, B] with A current gives [A, B], then [B], so true;
                        // if only A qualifies the list becomes empty and the result is false.
                        if (projectsList.size() > 1) { break; }
                    }
                }
            }
            Date endDate = new Date();
            loggerHelper.debug("T4J Display | [getProject] end date: " + endDate);
            loggerHelper.debug("T4J Display | [getProject] time: " + (endDate.getTime() - startDate.getTime()) + "ms");
        } catch (Exception e) {
            loggerHelper.error(e);
        }

        if (null != currentPrj) {
            projectsList.remove(currentPrj);
        }
        loggerHelper.end("shouldDisplay");
        return projectsList.size() > 0;
    }

    /**
     * True when any of the four read accesses is granted; the checks short-circuit, so later ones
     * are skipped once one passes.
     */
    private boolean userHasAccess(ApplicationUser appUser, Project prj) {
        return _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)
                || _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ)
                || _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)
                || _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ);
    }
}
