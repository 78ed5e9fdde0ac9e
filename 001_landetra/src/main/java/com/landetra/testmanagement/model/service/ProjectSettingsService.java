package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.ao.TestPlan;

/**
 * User Settings per project Service
 */
public interface ProjectSettingsService {

	/**
	 * Settings for one user in one project. A row with defaults is created and returned when none
	 * exists.
	 */
	ProjectSettings getProjectSettings(ApplicationUser user, Project prj);

	/**
	 * Saves the given entity as it is. User and project must be non-null but are not written into
	 * it.
	 */
	void storeProjectSettings(ApplicationUser user, Project prj, ProjectSettings settings);

	/**
	 * Same as above, keyed also by test plan. All three arguments must be non-null.
	 */
	ProjectSettingsPerPlan getProjectSettings(ApplicationUser user, Project prj, TestPlan plan);

	/**
	 * Saves the per-plan entity as it is. All arguments must be non-null.
	 */
	void storeProjectSettings(ApplicationUser user, Project prj, ProjectSettingsPerPlan settings);

	/**
	 * Map String constant to boolean (null - default)
	 * 
	 * @param value
	 *            The value to check
	 * @param defaultValue
	 *            The default value to use if value is null
	 * @return The boolean value
	 */
	boolean isBooleanTrue(String value, boolean defaultValue);

	/**
	 * String constant to correspond the boolean value
	 * 
	 * @param value
	 *            The boolean value
	 * @return Yes or No
	 */
	String mapBoolean(boolean value);

	/**
	 * Forms the value of string for node id
	 * 
	 * @param id
	 *            The ID to form string value
	 * @return The string value to store in lastNode
	 */
	String formLastFolderNode(long id);

	/**
	 * Forms the value of string for item id
	 * 
	 * @param id
	 *            The ID to form the string value
	 * @return The string value to store in lastNode
	 */
	String formLastItemNode(long id);

	/**
	 * Check if lastNode is folder node
	 * 
	 * @param lastNode
	 *            The last node value
	 * @return true if last node is folder
	 */
	boolean isLastNodeFolder(String lastNode);

    /**
     * Retrieves node ID part from last node value
     *
     * @param lastNode
     *            The last node value
     * @return The node ID part
     */
    long getLastNodeId(String lastNode);
}
