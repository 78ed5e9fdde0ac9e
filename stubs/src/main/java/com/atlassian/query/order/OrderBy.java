// Stand-in for the host's ORDER BY part of a query, written from this project's calls.
package com.atlassian.query.order;

import java.util.List;

public interface OrderBy
{
    List<SearchSort> getSearchSorts();
}
