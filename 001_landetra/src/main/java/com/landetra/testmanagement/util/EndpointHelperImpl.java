/*
 * Chooses the first endpoint the user may read in a project. It asks PermissionAccessService in a
 * fixed order: definition tree, plan tree, test runs, then coverage. The first granted access
 * decides the result.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.service.PermissionAccessService;

public class EndpointHelperImpl implements EndpointHelper {
    private final PermissionAccessService _permissionAccessService;

    public EndpointHelperImpl(PermissionAccessService permissionAccessService) {
        _permissionAccessService = permissionAccessService;
    }

    /**
     * At most four access checks run, and they stop at the first one granted, so a user with
     * several read rights always gets the earliest in the order.
     */
    @Override
    public UrlHelper.Endpoint getEndpoint(Project project, ApplicationUser user) {
        if(_permissionAccessService.hasAccess(user, project, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)) {
            return UrlHelper.Endpoint.DEFINITION;
        } else if(_permissionAccessService.hasAccess(user, project, PermissionAccessService.AccessByPrj.PLAN_TREE_READ)) {
            return UrlHelper.Endpoint.PLAN;
        } else if(_permissionAccessService.hasAccess(user, project, PermissionAccessService.AccessByPrj.TEST_RUN_READ)) {
            return UrlHelper.Endpoint.EXECUTION;
        } else if(_permissionAccessService.hasAccess(user, project, PermissionAccessService.AccessByPrj.COVERAGE_READ)) {
            return UrlHelper.Endpoint.COVERAGE;
        } else {
            // null when none of the four read rights is granted; callers must handle a missing
            // endpoint.
            return null;
        }
    }
}
