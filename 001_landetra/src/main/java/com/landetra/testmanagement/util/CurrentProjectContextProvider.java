/*
 * Supplies the template context for a menu that shows the user's current project. It reads the
 * project from the user's project history. It then checks the user's read access in a fixed order
 * (definition tree, plan tree, coverage, test runs). The first view the user may read becomes the
 * endpoint and makes the project eligible for the menu. The map always receives a display name, an
 * avatar URL and a URL argument, falling back to placeholder values when no project qualifies.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.landetra.testmanagement.model.service.PermissionAccessService;

import java.util.HashMap;
import java.util.Map;

/**
 * Jira calls getContextMap with the current user; the keys below are what the menu template reads.
 */
public class CurrentProjectContextProvider extends AbstractJiraContextProvider {

    private final UserProjectHistoryManager _userHistory;
    private final AvatarService avatarService;
    private final PermissionAccessService _permissionAccess;

    private static final String CURRENT_URL = "currentProjectUrlArg";
    private static final String CURRENT_NAME = "currentProjectName";
    private static final String CURRENT_NAME_EXT = "currentProjectNameExt";
    private static final String CURRENT_AVATAR_URL = "currentAvatarUrl";
    private static final String CURRENT_ENDPOINT = "currentEndpoint";

    public CurrentProjectContextProvider(UserProjectHistoryManager userHistory, AvatarService avatarService,
                                         PermissionAccessService permissionAccess) {
        _userHistory = userHistory;
        this.avatarService = avatarService;
        _permissionAccess = permissionAccess;
    }

    /**
     * Legacy overload taking a crowd User: it converts it with ApplicationUsers.from and
     * delegates, so both overloads give the same map.
     */
    public Map<String, Object> getContextMap(User user, JiraHelper jiraHelper) {
        return getContextMap(ApplicationUsers.from(user), jiraHelper);
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        HashMap<String, Object> result = new HashMap<>();
        Project prjForMenu = null;
        try {

            // The history lookup runs twice, once to test for null and once to fetch the project;
            // permission key 10 comes from Constants.
            if (_userHistory.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, user) != null) {
                Project prj = _userHistory.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, user);
                //check if user has access to plugin features for prj
                if(_permissionAccess.hasAccess(user, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)) {
                    prjForMenu = prj;
                    result.put(CURRENT_ENDPOINT, "definition");
                } else if(_permissionAccess.hasAccess(user, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ)) {
                    prjForMenu = prj;
                    result.put(CURRENT_ENDPOINT, "plan");
                } else if(_permissionAccess.hasAccess(user, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
                    prjForMenu = prj;
                    result.put(CURRENT_ENDPOINT, "coverage");
                } else if(_permissionAccess.hasAccess(user, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
                    prjForMenu = prj;
                    result.put(CURRENT_ENDPOINT, "execution");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        if(prjForMenu != null) {
        	result.put(CURRENT_NAME, prjForMenu.getName());
            // For a project named "Demo" with key "DEM" this stores "Demo (DEM)".
            result.put(CURRENT_NAME_EXT, prjForMenu.getName() + " (" +prjForMenu.getKey() + ")");
            result.put(CURRENT_AVATAR_URL, avatarService.getProjectAvatarURL(prjForMenu, Avatar.Size.NORMAL).toString());
            result.put(CURRENT_URL, prjForMenu.getKey());
        } else {
        	result.put(CURRENT_NAME_EXT, "No current Project" );
            result.put(CURRENT_AVATAR_URL, avatarService.getProjectDefaultAvatarURL(Avatar.Size.NORMAL).toString());
            result.put(CURRENT_URL, "");
        }
        
        return result;
    }

}
