// Stand-in for the host's search query implementation, written from this project's calls.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public class QueryImpl implements Query
{
    private final Clause whereClause;
    private final OrderBy orderByClause;
    private final String queryString;

    /**
     * The query string is the JQL text as given; when it is null, the text is written from the
     * clause and the order.
     */
    public QueryImpl(Clause whereClause, OrderBy orderByClause, String queryString)
    {
        this.whereClause = whereClause;
        this.orderByClause = orderByClause;
        this.queryString = queryString;
    }

    @Override
    public Clause getWhereClause()
    {
        return whereClause;
    }

    @Override
    public OrderBy getOrderByClause()
    {
        return orderByClause;
    }

    @Override
    public String getQueryString()
    {
        return queryString != null ? queryString : toString();
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        if (whereClause != null)
        {
            text.append(whereClause);
        }
        if (orderByClause != null && !orderByClause.getSearchSorts().isEmpty())
        {
            if (text.length() > 0)
            {
                text.append(' ');
            }
            text.append(orderByClause);
        }
        return text.toString();
    }
}
