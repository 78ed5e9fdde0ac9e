package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.enums.RoleEnum;

public interface PermissionsService {

    /**
     * True when the user holds the global administer permission.
     */
    Boolean isUserAdmin(ApplicationUser applicationUser);

    /**
     * Check if user has specified role
     *
     * @param applicationUser User to check for roles
     * @param role            Role to check for
     * @return True if user has role
     */
    Boolean hasPermission(ApplicationUser applicationUser, RoleEnum.Role role);

    /**
     * Check if user has at least one role assigned
     *
     * @param applicationUser User to check for roles
     * @return True if user has at least one role assigned
     */
    Boolean hasUserPermission(ApplicationUser applicationUser);

    Project getProjectByKey(ApplicationUser user, String projectKey);

    /**
     * The id is the numeric project ID in string form.
     */
    Project getProjectByID(ApplicationUser applicationUser, String id);
}
