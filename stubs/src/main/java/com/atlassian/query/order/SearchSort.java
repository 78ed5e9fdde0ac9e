// Stand-in for the host's sort on one field, written from this project's calls.
package com.atlassian.query.order;

import standin.search.JqlText;

public class SearchSort
{
    private final String field;
    private final SortOrder order;

    /**
     * A null order means the field's default direction (ascending).
     */
    public SearchSort(String field, SortOrder order)
    {
        this.field = field;
        this.order = order;
    }

    public String getField()
    {
        return field;
    }

    public SortOrder getSortOrder()
    {
        return order;
    }

    @Override
    public String toString()
    {
        String name = field.matches("(?i)cf\\[\\d+\\]") ? field : JqlText.quoteIfNeeded(field);
        return order == null ? name : name + " " + order.name();
    }
}
