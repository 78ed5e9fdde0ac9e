/*
 * Pagination model for project results: the total page count, an ordered list of ProjectResultPage
 * entries, and flags for more pages before and after the shown range. It inherits render() from
 * Renderable, which turns the getter values into a map.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResultPages extends Renderable {

    int totalPages;
    List<ProjectResultPage> pages;
    boolean morePrev, moreNext;

    /**
     * Starts with no page entries and both flags false. Callers append entries with addPages in
     * display order and set the flags.
     */
    public ProjectResultPages(int totalPages) {
        this.totalPages = totalPages;
        this.pages = new ArrayList<>();

        this.morePrev = false;
        this.moreNext = false;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<ProjectResultPage> getPages() {
        return pages;
    }

    /**
     * Appends one entry without checking for duplicates.
     */
    public void addPages(ProjectResultPage page) {
        this.pages.add(page);
    }

    public boolean isMorePrev() {
        return morePrev;
    }

    public void setMorePrev(boolean morePrev) {
        this.morePrev = morePrev;
    }

    public boolean isMoreNext() {
        return moreNext;
    }

    public void setMoreNext(boolean moreNext) {
        this.moreNext = moreNext;
    }
}
