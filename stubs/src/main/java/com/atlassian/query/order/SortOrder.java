// Stand-in for the host's sort direction, written from this project's calls.
package com.atlassian.query.order;

public enum SortOrder
{
    ASC,
    DESC
}
