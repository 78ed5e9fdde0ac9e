/*
 * Supplies web items linking to the user's recently visited projects. It reads project history
 * filtered for issue viewing. It drops the project the user is currently in when that project
 * grants any test-management read access, and it drops projects the permission service no longer
 * returns. Each remaining project links to the first test area the user may read. At most five
 * items are returned, in history order.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.web.api.WebItem;
import com.atlassian.plugin.web.api.provider.WebItemProvider;
import com.landetra.testmanagement.model.objects.WebItemData;
import com.landetra.testmanagement.model.service.PermissionAccessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentProjectWebItemProvider implements WebItemProvider {

    private final UserProjectHistoryManager userHistoryManager;
    private final AvatarService avatarService;
    private final UrlHelper urlHelper;
    private final PermissionAccessService _permissionAccess;
    private final UserManager _userManager;

    /**
     * The cap is applied after skipped projects are removed, so up to five remain even if history
     * holds more.
     */
    public static final int MAX_RECENT_PROJECTS_TO_SHOW = 5;

    public RecentProjectWebItemProvider (UserProjectHistoryManager userHistoryManager
    		, AvatarService avatarService, UrlHelper urlHelper, PermissionAccessService permissionAccess
    		, UserManager userManager) {
        this.userHistoryManager = userHistoryManager;
        this.avatarService = avatarService;
        this.urlHelper = urlHelper;
        _permissionAccess = permissionAccess;
        _userManager = userManager;
    }

    public Iterable<WebItem> getItems(Map<String, Object> context) {

        ProjectAction projectAction = ProjectAction.VIEW_ISSUES;
        // The user comes from the web-fragment context under key "user"; a missing entry is passed
        // on as null.
        ApplicationUser appUser = (ApplicationUser) context.get("user");

        List<Project> projectList;
        try {
            // If the history lookup throws, null is returned rather than an empty list.
            projectList = userHistoryManager.getProjectHistoryWithPermissionChecks(projectAction, appUser);
        } catch (Exception ex) {
            return null;
        }

        List<WebItem> links = new ArrayList<WebItem>();

        // Empty history skips all lookups and yields an empty list.
        if (!projectList.isEmpty()) {
            
        	// Get current project
        	Project currentProject = null;
        	
        	// Errors here are printed and leave currentProject null, so no history entry is
        	// skipped as current.
        	try {
	            if (null != userHistoryManager.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, appUser)) {
		            Project prj = userHistoryManager.getCurrentProject(Constants.BROWSE_PROJECT_PERMISSION_KEY, appUser);
		            // The current project is excluded only when any of these four read accesses
		            // holds; otherwise it stays in the list.
		            if (_permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)
		            		|| _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.PLAN_TREE_READ) 
		            		|| _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.TEST_RUN_READ) 
		            		|| _permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
		            	currentProject = prj;
		            }
	            }
        	}
        	catch (Exception e) {
	            e.printStackTrace();
            }
        	
            // Every item gets the same weight; it is never changed in the loop.
            int weight = 10;

            for (Project project : projectList) {
            	
            	// Skip current project
            	if (project.equals(currentProject)) continue;
            	// Project deleted
            	if (null == _permissionAccess.getProject(project.getId())) continue;

                final Long projectId = project.getId();
                final String name = project.getName();
                final String key = project.getKey();

                String url;
                // The target is chosen in fixed order: definition, plan, execution, coverage. A
                // user with none of these reads gets the landing page.
                if (_permissionAccess.hasAccess(appUser, project, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)) {
        		    url = urlHelper.createUrlFor(project, UrlHelper.Endpoint.DEFINITION.getValue());
        	    } else if (_permissionAccess.hasAccess(appUser, project, PermissionAccessService.AccessByPrj.PLAN_TREE_READ)) {
        	    	url = urlHelper.createUrlFor(project, UrlHelper.Endpoint.PLAN.getValue());
        	    } else if (_permissionAccess.hasAccess(appUser, project, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
        		    url = urlHelper.createUrlFor(project, UrlHelper.Endpoint.EXECUTION.getValue());
        	    } else if (_permissionAccess.hasAccess(appUser, project, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
        	    	url = urlHelper.createUrlFor(project, UrlHelper.Endpoint.COVERAGE.getValue());
        	    } else {
        	    	url = urlHelper.createLandingPage(null);
        	    }
                
                final Map<String, String> params = new HashMap<String, String>();
                // The avatar URL is passed to the item as its icon through params.
                params.put("iconUrl", avatarService.getProjectAvatarURL(project, Avatar.Size.NORMAL).toString());

                //actual web item
                String escapedName = name + " (" + key + ")";
                // The label is "Name (KEY)", and the id carries the project id so each project's
                // link differs, e.g. proj_lnk_10000.
                WebItemData webItem = new WebItemData("", escapedName, escapedName, "", "proj_lnk_"+ projectId, params, weight,
                        "testmanagement/testmanagement_links_recentproject", url, "");
                links.add(webItem);
            }
        }

        // subList returns a view of links truncated to MAX_RECENT_PROJECTS_TO_SHOW entries, e.g. 8
        // built items give the first 5.
        return links.subList(0, Math.min(MAX_RECENT_PROJECTS_TO_SHOW, links.size()));
    }
}
