// Stand-in for the host's web item (a link that a web item provider adds to a menu), written from this project's calls.
package com.atlassian.plugin.web.api;

import java.util.Map;

/**
 * A menu link. The menu shows the items of a section ordered by weight, each as its label linking
 * to its url.
 */
public interface WebItem {

    /** The key of the module that supplies the item; may be empty. */
    String getCompleteKey();

    String getLabel();

    /** The tooltip. */
    String getTitle();

    String getStyleClass();

    /** The id of the link element. */
    String getId();

    /** Extra values for the link, for example "iconUrl". */
    Map<String, String> getParams();

    /** Lower weights come first. */
    int getWeight();

    /** The menu section the item belongs to. */
    String getSection();

    String getUrl();

    String getAccessKey();
}
