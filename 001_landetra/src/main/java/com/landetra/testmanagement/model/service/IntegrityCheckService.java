package com.landetra.testmanagement.model.service;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface to check data integrity
 *
 */
public interface IntegrityCheckService {

	/**
	 * fix wrong issue references
	 * @param user
	 */
	void fixIssueReferences(ApplicationUser user);

	/**
	 * fix wrong folder references
	 */
	void fixFolderParentReferences(ApplicationUser user);

	/**
	 * get all items with wrong references
	 * @return
	 */
	ArrayList<HashMap<String, Object>> getAllItemsToFixIssueRef(ApplicationUser user);

	/**
	 * get all items with wrong references
	 * @return
	 */
	ArrayList<HashMap<String, Object>> getAllItemsToFixFolderParentRef(ApplicationUser user);
}
