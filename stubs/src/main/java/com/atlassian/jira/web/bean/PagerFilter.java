// Stand-in for the host's pager (start index and page size of a search or list), written from this project's calls.
package com.atlassian.jira.web.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PagerFilter<T>
{
    private static final int DEFAULT_MAX = 20;

    private int start;
    private int max;

    public PagerFilter()
    {
        this(0, DEFAULT_MAX);
    }

    public PagerFilter(int start, int max)
    {
        this.start = Math.max(0, start);
        this.max = max;
    }

    /**
     * A pager that returns every hit.
     */
    public static <T> PagerFilter<T> getUnlimitedFilter()
    {
        return new PagerFilter<>(0, Integer.MAX_VALUE);
    }

    /**
     * A pager whose start is moved back to the beginning of the page of size max that holds it.
     */
    public static <T> PagerFilter<T> newPageAlignedFilter(int index, int max)
    {
        int alignedStart = max > 0 ? (Math.max(0, index) / max) * max : 0;
        return new PagerFilter<>(alignedStart, max);
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = Math.max(0, start);
    }

    public int getMax()
    {
        return max;
    }

    public void setMax(int max)
    {
        this.max = max;
    }

    /**
     * The part of the list that this pager shows; empty when the start lies past the end.
     */
    public List<T> getCurrentPage(List<T> items)
    {
        if (items == null || start >= items.size())
        {
            return new ArrayList<>();
        }
        long end = max <= 0 ? items.size() : Math.min((long) start + max, items.size());
        return new ArrayList<>(items.subList(start, (int) end));
    }

    /**
     * One page for every max items of the collection.
     */
    public List<Page> generatePages(Collection<?> items)
    {
        List<Page> pages = new ArrayList<>();
        if (items == null || items.isEmpty())
        {
            return pages;
        }
        int pageSize = max <= 0 ? items.size() : max;
        int pageNumber = 1;
        for (int pageStart = 0; pageStart < items.size(); pageStart += pageSize)
        {
            pages.add(new Page(pageStart, pageNumber++, start >= pageStart && start < pageStart + pageSize));
            if (pageStart > Integer.MAX_VALUE - pageSize)
            {
                break;
            }
        }
        return pages;
    }
}
