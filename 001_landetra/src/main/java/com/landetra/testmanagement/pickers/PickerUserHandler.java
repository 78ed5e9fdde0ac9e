/*
 * Serves user picker requests as JSON on top of PickerBase, whose handle method handleUser calls.
 * handleUser copies totalCount, maxResults and results from the map it gets back, and any JSON,
 * write or PickerException failure leads to a bad request. The class overrides PickerBase's
 * search, lookup and item-list methods. Searches go through UserSearchService, lookups resolve
 * keys or names through UserManager, and users become maps with key, name, display name and email.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserFilter;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.pickers.exception.PickerException;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PickerUserHandler extends PickerBase<ApplicationUser> {

	private final UserManager userManager;
	private final ProjectRoleManager projectRoleManager;

	public PickerUserHandler(UserSearchService userSearchService, UserManager userManager,
			ProjectRoleManager projectRoleManager) {

		this.userManager = userManager;
		this.userSearchService = userSearchService;
		this.projectRoleManager = projectRoleManager;
	}

	private class BadData extends Exception {
		private static final long serialVersionUID = 9L;
	}

	private final UserSearchService userSearchService;
	/**
	 * Page size constant for user results.
	 */
	protected static final int MAX_RESULTS = 50;

	/**
	 * A missing page is passed to handle as null rather than defaulted here. The optional project
	 * id is passed along unchanged.
	 */
	public void handleUser(ServletHelper.CheckResult check, HttpServletResponse resp, String term, String page, String key,
			Long project) {
		try {
			Map<String, Object> result = handle(term, key, page == null ? null : Integer.valueOf(page), project);
			JSONObject json = new JSONObject();
			json.put("totalCount", result.get("totalCount"));
			json.put("maxResults", result.get("maxResults"));
			json.put("results", result.get("results"));
			ServletHelper.writeJsonBody(resp, json);
		} catch (JSONException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (IOException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (PickerException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}

	@Override
	protected List<ApplicationUser> handleSearch(String term) {
		// A search without a term's project scope is the same as a search with a null project id.
		return handleSearch(term, null);
	}

	@Override
	protected List<ApplicationUser> handleSearch(String term, Long projectIds) {
		// A null term gives an empty list, not null.
		if (term == null) {
			return new ArrayList<>();
		}
		final List<Long> roles = new ArrayList<>();
		// When a project id is given, every project role id goes into the filter and the search is
		// limited to that project. Without one, the role list stays empty.
		if (projectIds != null) {
			for (final ProjectRole projectRole : projectRoleManager.getProjectRoles())
				roles.add(projectRole.getId());
		}
		final UserFilter userFilter = new UserFilter(true, roles, null);
		// Empty queries are allowed, emails can match, inactive users are left out, the permission
		// check stays on, and the results are sorted.
		final UserSearchParams userSearchParams = UserSearchParams.builder().allowEmptyQuery(true).canMatchEmail(true)
				.includeInactive(false).ignorePermissionCheck(false).sorted(true).filter(userFilter)
				.filterByProjectIds(projectIds == null ? null : Collections.singleton(projectIds)).build();
		return userSearchService.findUsers(term, userSearchParams);
	}

	@Override
	protected List<ApplicationUser> handleGet(String[] userNameOrKeys) {
		// A missing or empty array gives an empty list.
		if (userNameOrKeys == null || userNameOrKeys.length == 0) {
			return new ArrayList<>();
		}
		ArrayList<ApplicationUser> filteredUsers = new ArrayList<ApplicationUser>();

		for (String userNameOrKey : userNameOrKeys) {
			ApplicationUser user = findUserByNameOrKey(userNameOrKey);
			// Unknown entries are skipped and duplicates are dropped. For example, "alice,alice",
			// or a user's name and key together, yields one entry, in order of first appearance.
			if (user != null && !filteredUsers.contains(user)) {
				filteredUsers.add(user);
			}
		}

		return filteredUsers;
	}

	private ApplicationUser findUserByNameOrKey(String userNameOrKey) {
		// The key lookup comes first. If a string is one user's key and another user's name, the
		// user with that key is returned.
		ApplicationUser user = userManager.getUserByKey(userNameOrKey);
		if (user == null) {
			user = userManager.getUserByName(userNameOrKey);
		}
		return user;
	}

	@Override
	protected List<Map<String, Object>> createItemList(List<ApplicationUser> users) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (ApplicationUser user : users) {
			// Each user gets its own map. The item's "name" holds the user name and "key" the user
			// key.
			Map<String, Object> item = new HashMap<>();
			item.put("key", user.getKey());
			item.put("name", user.getName());
			item.put("displayname", user.getDisplayName());
			item.put("email", user.getEmailAddress());
			items.add(item);
		}
		return items;
	}

}
