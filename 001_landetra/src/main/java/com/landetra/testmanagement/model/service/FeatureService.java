package com.landetra.testmanagement.model.service;

/**
 * Interface for feature service
 *
 */
public interface FeatureService {

	/**
	 * check if configuration should be enabled
	 * @return
	 */
	boolean enableConfiguration();

	/**
	 * check if the Jira Agile is active
	 * @return
	 */
	boolean enableJiraAgile();
}
