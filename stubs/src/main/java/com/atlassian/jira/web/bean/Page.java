// Stand-in for the host's page of a paged list, written from this project's calls.
package com.atlassian.jira.web.bean;

/**
 * One page of a paged list: where it starts, its 1-based number, and whether it is the pager's
 * current page.
 */
public class Page
{
    private final int start;
    private final int pageNumber;
    private final boolean currentPage;

    public Page(int start, int pageNumber, boolean currentPage)
    {
        this.start = start;
        this.pageNumber = pageNumber;
        this.currentPage = currentPage;
    }

    @Override
    public String toString()
    {
        return "page " + pageNumber + " from " + start + (currentPage ? " (current)" : "");
    }
}
