// Stand-in for the host's search query, written from this project's calls.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public interface Query
{
    Clause getWhereClause();

    OrderBy getOrderByClause();

    String getQueryString();
}
