/*
 * Declares the permission checks: per-project actions from AccessByPrj, project-independent
 * actions from Access, lists of projects filtered for a user, and lookup, adding and removing of
 * PermissionProject records by project ID.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.PermissionProject;

import java.util.HashMap;
import java.util.List;

public interface PermissionAccessService {
    HashMap<String, Boolean> getActionBarEndpoints(ApplicationUser user, Project project);
    boolean hasAccess(ApplicationUser user, Project project, AccessByPrj action);
    /**
     * Same check as the ApplicationUser overload, but it accepts any subject object.
     */
    boolean hasAccess(Object subject, Project project, AccessByPrj action);
    boolean hasAccess(ApplicationUser user, Access action);
    /**
     * The overload without a permission takes no action argument.
     */
    List<Project> getAllProjects(ApplicationUser user, AccessByPrj permission);
    List<Project> getAllProjects(ApplicationUser user);

    PermissionProject getProject(Long projectId);
    /**
     * Works by project ID and returns a PermissionProject record, not a platform Project.
     */
    PermissionProject addProject(Long projectId);
    PermissionProject removeProject(Long projectId);


    Project getProjectByKey(String key);

    /**
     * Actions checked against one project, grouped by feature area with read, write, export,
     * modify and delete variants.
     */
    enum AccessByPrj {
        ISSUE_READ,
        PROJECT_READ,
        CREATE_ISSUE,
        PICKERS_READ,
        SETTINGS_READ,
        SETTINGS_WRITE,
        DEFINITION_TREE_READ,
        DEFINITION_TREE_WRITE,
        DEFINITION_TREE_EXPORT,
        DEFINITION_TREE_FOLDER_MODIFY,
        DEFINITION_TREE_FOLDER_DELETE,
        PARAMETER_READ,
        PARAMETER_WRITE,
        TESTSTEP_READ,
        TESTSTEP_WRITE,
        PLAN_TREE_READ,
        PLAN_TREE_WRITE,
        PLAN_TREE_EXPORT,
        PLAN_TREE_FOLDER_MODIFY,
        PLAN_TREE_FOLDER_DELETE,
        PLAN_READ,
        PLAN_WRITE,
        PLAN_DELETE,
        RESULT_READ,
        RESULT_WRITE,
        TEST_RUN,
        TEST_REPORT_READ,
        TEST_RUN_READ,
        COVERAGE_READ,
        COVERAGE_WRITE,
        COVERAGE_FILTER_READ,
        COVERAGE_FILTER_WRITE,
        COVERAGE_FILTER_DELETE,
        CONFIGURATION_EDITOR_READ,
        CONFIGURATION_EDITOR_WRITE
    }

    /**
     * Actions checked without a project, used by the hasAccess overload that takes only a user.
     */
    enum Access {
        PICKERS_READ,
        ANY
    }

}
