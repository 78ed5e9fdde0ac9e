/*
 * Holds an in-memory list and serves one fixed-size slice of it by 1-based page number, with
 * totals for the whole list. The setters return the helper, so calls can be chained.
 */
package com.landetra.testmanagement.util;

import java.util.List;

public class PaginationHelper<E> {

    protected int pageNumber;
    protected int pageSize;
    protected List<E> entries;

    public PaginationHelper(List<E> entries, Integer page, int pageSize) {
    	this.entries = entries;
        // A null page means the first page, and setPageNumber also raises any value below 1 to 1.
        this.setPageNumber((null == page) ? 1 : page.intValue() );
        this.setPageSize(pageSize);
    }

    public PaginationHelper(List<E> entries, Integer pageSize) {
    	this(entries, 1, pageSize.intValue());
    }
    
    public PaginationHelper(List<E> entries) {
    	this(entries, 1, 50);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public PaginationHelper<E> setPageNumber(int page) {
        this.pageNumber = Math.max(1, page);
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public PaginationHelper<E> setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    protected int getOffset() {
        return (pageNumber - 1) * pageSize;
    }
    
    protected int getLimit() {
    	return Math.min(this.getOffset() + pageSize, entries.size());
    }
    
    public int getTotal() {
    	return entries.size();
    }
    
    public int getTotalPages() {
    	// Ceiling of entry count over page size, e.g. 23 entries at 10 per page gives ceil(2.3) =
    	// 3.
    	return (int) Math.ceil(entries.size() / ((double)getPageSize()));
    }

    public List<E> getPage() {
        // A page past the end comes back empty: 23 entries, page 5, size 10 gives offset 40 and
        // limit 23, so subList(23, 23).
        int limit = this.getLimit();
        return entries.subList(Math.min(this.getOffset(), limit), limit);
    }

}
