/*
 * Orders saved filters alphabetically by their names with case-sensitive String.compareTo; a null
 * name throws.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.search.SearchRequest;

import java.util.Comparator;

public class FilterComparator implements Comparator<SearchRequest> {
    @Override
    public int compare(SearchRequest o1, SearchRequest o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
