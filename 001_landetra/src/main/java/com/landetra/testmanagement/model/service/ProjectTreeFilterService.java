package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;

/**
 * Each call runs in an Active Objects transaction, so all writes made in one method commit or roll
 * back together. Implementations may create a default filter row on read, which then also runs
 * inside the transaction. Every method takes the user, the project and the tree type, and together
 * these select the stored filter.
 */
@Transactional
public interface ProjectTreeFilterService {

    /** Kind of the active filter */
    enum ActiveFilter {
        /**
         * Which of the two configured filters is active. switchActiveFilter changes this value.
         */
        BASIC,
        ADVANCED
    }

    /**
     * Gets the current filter for user
     *
     * @param user
     *            The user
     * @param prj
     *            The project
     * @param type
     *            The tree type to get filter for
     * @return Either stored filter or default for user
     */
    ProjectTreeFilter getFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE type);

    /**
     * Store all the parameters in the filter for the specified tree
     *
     * @param user
     *            The user
     * @param prj
     *            The project
     * @param type
     *            The filter type (plan tree or test case tree)
     * @param filterId
     *            The JIRA filter ID
     * @param filterName
     *            The JIRA filter name
     * @param jql
     *            The JQL string
     * @param activeFilter
     *            The active filter (basic or advanced)
     * @param submittedFilter
     *            The submitted filter (basic or advanced)
     * @return updated ProjectTreeFilter instance
     */
    ProjectTreeFilter saveFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE type, long filterId,
                                 String filterName, String jql, Enum<ActiveFilter> activeFilter, Enum<ActiveFilter> submittedFilter);

    /**
     * Save filter ID and name to the configuration
     *
     * @param user
     *            The user
     * @param prj
     *            The project
     * @param type
     *            The filter type (plan tree or test case tree)
     * @param filterId
     *            The JIRA filter ID
     * @param filterName
     *            The JIRA filter name
     * @return updated ProjectTreeFilter instance
     */
    ProjectTreeFilter saveFilterId(ApplicationUser user, Project prj, ProjectTreeService.TYPE type, long filterId,
                                   String filterName);

    /**
     * Save filter JQL to the configuration
     *
     * @param user
     *            The user
     * @param prj
     *            The project
     * @param type
     *            The filter type (plan tree or test case tree)
     * @param jql
     *            The JQL string
     * @return updated ProjectTreeFilter instance
     */
    ProjectTreeFilter saveFilterJQL(ApplicationUser user, Project prj, ProjectTreeService.TYPE type, String jql);

    /**
     * Switch the active filter
     *
     * @param user
     *            The user
     * @param prj
     *            The project
     * @param type
     *            The filter type (plan tree or test case tree)
     * @return updated ProjectTreeFilter instance
     */
    ProjectTreeFilter switchActiveFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE type);
}
