/*
 * One entry of page navigation: a page number and flags for whether it is active and visible. The
 * values are set only in the constructor and are read-only afterwards through getters.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResultPage {

    int page;
    boolean active;
    boolean visible;

    public ProjectResultPage(int page, boolean active, boolean visible) {
        this.page = page;
        this.active = active;
        this.visible = visible;
    }

    public int getPage() {
        return page;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

}
