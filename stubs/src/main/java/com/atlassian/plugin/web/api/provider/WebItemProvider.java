// Stand-in for the host's web item provider, written from this project's calls.
package com.atlassian.plugin.web.api.provider;

import com.atlassian.plugin.web.api.WebItem;

import java.util.Map;

/**
 * Gives the items of a menu section at display time, from the section's context (the current user
 * under "user", an ApplicationUser or null).
 */
public interface WebItemProvider
{
    Iterable<WebItem> getItems(Map<String, Object> context);
}
