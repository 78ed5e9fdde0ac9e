/*
 * Serves a filter picker. The filters a user can see are gathered by visiting every
 * SearchRequestEntity and reloading each one through SearchRequestManager for that user. That set
 * is then narrowed by a name search, a single numeric id or a comma list of names. handleFields
 * picks the lookup, pages the result at 50 per page and writes totalCount, maxResults and results
 * as JSON; a null list, a JSON error or an IO error becomes a bad request. The protected lookups
 * can be overridden, and the list-based ones draw their candidates from getFilters.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestEntity;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Visitor;
import com.landetra.testmanagement.util.FilterComparator;
import com.landetra.testmanagement.util.PaginationHelper;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerFilterHandler {

	/**
	 * Fetched once from ComponentAccessor in the constructor and shared by getFilters, the visitor
	 * and the id lookup.
	 */
	private SearchRequestManager searchRequestManager;

	protected static final int MAX_RESULTS = 50;
	
	public PickerFilterHandler() {
		this.searchRequestManager = ComponentAccessor.getComponent(SearchRequestManager.class);
	}

	public void handleFields(ServletHelper.CheckResult check, HttpServletResponse resp, String q, String page, String key) {
		try {
			List<SearchRequest> filters = new ArrayList<>();

			if (q != null) {
				filters = this.handleFiltersSearch(check, q);
			} else if (key != null) {
				// A purely numeric key such as "10100" is looked up as one filter id. Anything
				// else, including "10100,10200" because of the comma, is split and handled by
				// handleFiltersGet(String[]).
				if (StringUtils.isNumeric(key)) {
					filters = this.handleFiltersGet(check, Long.valueOf(key));
				} else {
					String[] keys = key.split(",");
					filters = this.handleFiltersGet(check, keys);
				}
			}

			if (filters != null) {
				PaginationHelper<SearchRequest> pagination = new PaginationHelper<>(filters, page == null ? 1 : Integer.valueOf(page), MAX_RESULTS);
				JSONObject json = new JSONObject();

				json.put("totalCount", pagination.getTotal());
				json.put("maxResults", pagination.getPageSize());
				json.put("results", createFiltersJSON(pagination.getPage()));

				ServletHelper.writeJsonBody(resp, json);
			} else {
				throw new BadData();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (IOException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (BadData e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}

	/**
	 * Does a case-insensitive substring match on the filter name. When several visible filters
	 * share a name, only the first one visited is kept, so two filters both named "Open bugs"
	 * appear once. The result is sorted with FilterComparator.
	 */
	protected ArrayList<SearchRequest> handleFiltersSearch(ServletHelper.CheckResult check, String term) {
		if (term == null)
			return null;

		List<SearchRequest> allFilters = this.getFilters(check.appUser);

		ArrayList<SearchRequest> filteredFilters = new ArrayList<SearchRequest>();

		HashMap<String, Boolean> used = new HashMap<String, Boolean>();

		for (SearchRequest filter : allFilters) {
			if (filter.getName().toLowerCase().contains(term.toLowerCase())) {
				String filterName = filter.getName();
				if (!used.containsKey(filterName)) {
					filteredFilters.add(filter);
					used.put(filterName, true);
				}
			}
		}

		Collections.sort(filteredFilters, new FilterComparator());
		return filteredFilters;
	}

	/**
	 * Matches names exactly and case-sensitively. It keeps the visiting order and one filter per
	 * name, so a repeated name in the key list adds nothing.
	 */
	protected ArrayList<SearchRequest> handleFiltersGet(ServletHelper.CheckResult check, String[] fieldNames) {
		if (fieldNames == null || fieldNames.length == 0)
			return null;

		List<SearchRequest> allFilters = this.getFilters(check.appUser);

		List<String> filterNamesList = Arrays.asList(fieldNames);
		ArrayList<SearchRequest> filteredFilters = new ArrayList<SearchRequest>();
		HashMap<String, Boolean> used = new HashMap<String, Boolean>();

		for (SearchRequest filter : allFilters) {
			if (filterNamesList.contains(filter.getName())) {
				String filterName = filter.getName();
				if (!used.containsKey(filterName)) {
					filteredFilters.add(filter);
					used.put(filterName, true);
				}
			}
		}

		return filteredFilters;
	}

	/**
	 * Returns a list of zero or one filter and never null. When the manager returns null for the
	 * user, the response is an empty result instead of a bad request.
	 */
	protected ArrayList<SearchRequest> handleFiltersGet(ServletHelper.CheckResult check, long filterId) {
		ArrayList<SearchRequest> filters = new ArrayList<>();

		SearchRequest filter = searchRequestManager.getSearchRequestById(check.appUser, filterId);

		if (filter != null)
			filters.add(filter);

		return filters;
	}

	/**
	 * Each filter becomes {id, name}. A JSONException ends the loop and is printed, and the partly
	 * built array is returned.
	 */
	public static JSONArray createFiltersJSON(List<SearchRequest> filters) {
		JSONArray filtersJSON = new JSONArray();

		try {
			for (SearchRequest filter : filters) {
				JSONObject filterJSON = new JSONObject();

				filterJSON.put("id", filter.getId());
				filterJSON.put("name", filter.getName());

				filtersJSON.put(filterJSON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return filtersJSON;

	}

	private class BadData extends Exception {
		private static final long serialVersionUID = 9L;
	}

	/**
	 * A null user throws InvalidParameterException before any visiting takes place. Otherwise the
	 * visitor's own result list is returned.
	 */
	protected List<SearchRequest> getFilters(ApplicationUser appUser) {
		if (appUser == null)
			throw new InvalidParameterException("appUser");
		FilterVisitor v = new FilterVisitor(appUser, searchRequestManager);
		searchRequestManager.visitAll(v);
		return v.getResult();
	}

	/**
	 * During one visitAll pass, collects the SearchRequest that getSearchRequestById returns for
	 * the user for each entity. A fresh visitor is built on each call, so results never carry over
	 * between requests.
	 */
	private class FilterVisitor implements Visitor<SearchRequestEntity> {

		private final SearchRequestManager _searchManager;
		private final String _userName;
		final private ArrayList<SearchRequest> _result;
		private final ApplicationUser appUser;

		FilterVisitor(ApplicationUser appUser, SearchRequestManager searchManager) {
			this._searchManager = searchManager;
			this._userName = appUser.getKey();
			this.appUser = appUser;
			this._result = new ArrayList<SearchRequest>();
		}

		public List<SearchRequest> getResult() {
			return _result;
		}

		/**
		 * Adds the search request of every entity that the user can see to _result.
		 */
		@Override
		public void visit(SearchRequestEntity e) {
			if (e == null)
				return;

			// return SearchRequest that user can view
			SearchRequest req = _searchManager.getSearchRequestById(appUser, e.getId());

			if (req != null)
				_result.add(req);
		}
	}
}
