// Stand-in for the host's ORDER BY implementation, written from this project's calls.
package com.atlassian.query.order;

import java.util.List;
import java.util.stream.Collectors;

public class OrderByImpl implements OrderBy
{
    private final List<SearchSort> searchSorts;

    public OrderByImpl(SearchSort... searchSorts)
    {
        this.searchSorts = List.of(searchSorts);
    }

    @Override
    public List<SearchSort> getSearchSorts()
    {
        return searchSorts;
    }

    /**
     * The JQL form, "ORDER BY field [ASC|DESC], ..."; empty when there is no sort.
     */
    @Override
    public String toString()
    {
        if (searchSorts.isEmpty())
        {
            return "";
        }
        return searchSorts.stream().map(SearchSort::toString).collect(Collectors.joining(", ", "ORDER BY ", ""));
    }
}
