/*
 * An immutable WebItem: the constructor takes all ten values in field order and each override
 * returns its field unchanged, so code can build a menu link for the host without any further
 * setup. Nothing is computed or checked, so null or empty values reach the host exactly as passed.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.plugin.web.api.WebItem;

import java.util.Map;

/**
 * A menu link built in code, for example by RecentProjectWebItemProvider. All values are set once
 * by the constructor.
 */
public class WebItemData implements WebItem {
    private final String completeKey;
    private final String label;
    private final String title;
    private final String styleClass;
    private final String id;
    private final Map<String, String> params;
    private final int weight;
    private final String section;
    private final String url;
    private final String accessKey;

    /**
     * Eight of the ten arguments are Strings, so swapping two of them, such as label and title,
     * still compiles; only the argument order tells them apart.
     */
    public WebItemData(String completeKey, String label, String title, String styleClass, String id, Map<String, String> params,
            int weight, String section, String url, String accessKey) {
        this.completeKey = completeKey;
        this.label = label;
        this.title = title;
        this.styleClass = styleClass;
        this.id = id;
        // The map is kept by reference, not copied, so later changes the caller makes to it show
        // through getParams.
        this.params = params;
        this.weight = weight;
        this.section = section;
        this.url = url;
        this.accessKey = accessKey;
    }

    @Override
    public String getCompleteKey() {
        return completeKey;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getStyleClass() {
        return styleClass;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }
}
