/*
 * Filter picker variant whose comma-list key is matched against filter ids instead of names. For
 * example, "10000,10001" returns those two filters if the user can see them.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.issue.search.SearchRequest;
import com.landetra.testmanagement.util.ServletHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerFilterCoverageHandler extends PickerFilterHandler {

	@Override
	protected ArrayList<SearchRequest> handleFiltersGet(ServletHelper.CheckResult check, String[] titles) {
		if (titles == null || titles.length == 0)
			return null;

		List<SearchRequest> allFilters = this.getFilters(check.appUser);

		List<String> titlesList = Arrays.asList(titles);
		ArrayList<SearchRequest> filteredFilters = new ArrayList<SearchRequest>();

		for (SearchRequest filter : allFilters) {
			if (titlesList.contains(filter.getId().toString())) {
				// Skips a filter that is already in the list, judged by SearchRequest equality.
				if (!filteredFilters.contains(filter))
					filteredFilters.add(filter);
			}
		}

		return filteredFilters;
	}

}
